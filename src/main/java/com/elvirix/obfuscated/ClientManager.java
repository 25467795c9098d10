package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

/**
 * This Clas creates multiple instances of ClientConnection. This enables the parallel communication of several TelcoServer users.
 */
public class ClientManager implements ReadyListener, Runnable {

    private Vector<Integer> groupIds = null;
    private Vector<UserTO> users = null;
    private boolean stopped = false;
    private Thread thread = null;
    private ClientConnection[] connections = null;
    private int userCount = 0;
    private LinkedList<ClientConnection> pendingQueue = null;
    /**
     * Shared by every ClientManager; only the first one opens it.
     */
    public static Selector selector = null;
    private ChannelSelectorThread selectorThread = null;
    PacketWriteThread writeThread = null;
    private Timer timer = null;
    Vector<Vector<byte[]>> voiceData = null;
    private Properties properties;

    /**
     * This method is the constructor. It starts the thread that drives all connections.
     * 
     * @param users
     * @param groups
     * @param props
     * @param voices
     */
    public ClientManager(Vector<UserTO> users, Vector<Integer> groups, Properties props, Vector<Vector<byte[]>> voices) {
        this.groupIds = groups;
        this.users = users;
        this.userCount = users.size();
        this.properties = props;
        this.timer = new Timer("Timer Task");
        this.pendingQueue = new LinkedList<ClientConnection>();
        this.voiceData = voices;

        try {
            if (selector == null) {
                selector = SelectorProvider.provider()
                        .openSelector();
            }
        } catch (IOException e) {
            // If opening fails, selector stays null and the ChannelSelectorThread constructor
            // throws on the manager thread.
            e.printStackTrace();
        }

        // All remaining setup and the dispatch loop run on this thread, so the constructor returns
        // at once.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void run() {
        // Both threads must exist before createConnections, because each connection keeps
        // references to them.
        selectorThread = new ChannelSelectorThread(selector);
        writeThread = new PacketWriteThread();

        createConnections();

        // createTasks sets each connection's initial state. It must run before scheduleNext, which
        // reads currentState.transitions.
        for (int i = 0; i < userCount; i++) {
            this.connections[i].createTasks(timer);
        }

        for (ClientConnection c : connections) {
            c.scheduleNext(timer);
        }

        while (!stopped) {

            ClientConnection con = pollPending();
            if (con != null) {
                // A connection is queued once per received packet, so each entry is matched by one
                // queued packet.
                Packet p = con.pollIncoming();
                // Packets with codes not listed here are dropped and the state is unchanged.
                switch (p.getCode()) {
                case PTTProtocol.PTT_SERVER_GREETING: // challenge
                    con.setState(con.handleChallenge(p));
                    con.scheduleNext(timer);
                    break;
                case PTTProtocol.PTT_LOGIN_RESPONE: // login response
                    con.setState(con.handleLoginResponse(p));
                    con.scheduleNext(timer);
                    break;
                case PTTProtocol.PTT_GROUP_SWITCH_RESPONSE:
                    con.setState(con.handleGroupSwitchResponse(p));
                    con.scheduleNext(timer);
                    break;
                case PTTProtocol.PTT_STARTCALL_RESPONSE: // start call response
                    con.setState(con.handleStartCallResponse(p));
                    con.scheduleNext(timer);
                    break;
                }
            }

            synchronized (pendingQueue) {
                // Waits only when nothing is pending. onReady and shutdown both notify.
                if (pendingQueue.isEmpty()) {
                    try {
                        pendingQueue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void createConnections() {
        String host = properties.getProperty("host");
        int port = Integer.parseInt(properties.getProperty("port"));
        String customer = properties.getProperty("customer");
        connections = new ClientConnection[userCount];

        for (int i = 0; i < userCount; i++) {
            connections[i] = new ClientConnection(host, port, customer, users.elementAt(i)
                    .getUsername(), users.elementAt(i)
                    .getPassword(), this, writeThread, selectorThread, groupIds, voiceData);
        }
    }

    @Override
    public void onReady(ClientConnection con) {
        // Called from the selector thread, once for each packet received.
        synchronized (pendingQueue) {
            pendingQueue.add(con);
            pendingQueue.notifyAll();
        }
    }

    /**
     * stopped is set under the queue lock, so the dispatch loop sees it as soon as the notify
     * wakes it. cancel() discards all scheduled timer tasks.
     */
    public void shutdown() {
        selectorThread.interrupt();
        writeThread.interrupt();
        synchronized (pendingQueue) {
            stopped = true;
            pendingQueue.notifyAll();
        }
        this.timer.cancel();
    }

    /**
     * Returns null when nothing is pending.
     */
    private ClientConnection pollPending() {
        ClientConnection con = null;
        synchronized (pendingQueue) {
            if (!pendingQueue.isEmpty()) {
                con = pendingQueue.getFirst();
                pendingQueue.removeFirst();
            }
        }
        return con;
    }
}
