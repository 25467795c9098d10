package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.Vector;

/**
 * This Class is the connection to the server. In order to do this it uses the java.nio class {@link SocketChannel}.
 * 
 */
public class ClientConnection implements ReadyListener {

    private String host = null;
    
    private int port = -1;
    
    public String customer = null;
    
    public String user = null;
    
    public String password = null;

    public Socket socket = null;

    public InputStream in = null;

    public OutputStream out = null;

    /**
     * Reassembly buffers keyed by message id, filled from onBytesReceived on the selector thread.
     */
    private HashMap<Integer, ByteArrayOutputStream> fragmentBuffers = new HashMap<Integer, ByteArrayOutputStream>();

    public LinkedList<Packet> incomingPackets = null;

    public LinkedList<Packet> outgoingPackets = null;

    public int userId;

    ReadyListener listener = null;

    public SelectionKey selectionKey;

    public State currentState = null;

    public SocketChannel channel = null;

    int retryCount = 0;

    public long lastActivity = 0;

    Vector<Vector<byte[]>> voiceData = null;
    
    public ByteBuffer pendingWrite = null;

    /**
     * Each connection has its own State instances, but equals compares names, so the same state of
     * any connection is equal.
     */
    public State disconnected = new State("disconnected");
    public State connected = new State("connected");
    public State loggedIn = new State("loged in");
    public State waitLoginResponse = new State("wait for log in response");
    public State waitGroupSwitchResponse = new State("wait for switch group response");
    public State waitStartCallResponse = new State("wait for start call response");
    public State speaking = new State("speaking");

    PacketWriteThread writeThread = null;
    private Vector<TimedAction> transitions;
    private Vector<Integer> groups;

    /**
     * Holds bytes received but not yet parsed; readBufferLength counts the valid bytes.
     */
    byte[] readBuffer = new byte[2048];

    int readBufferLength = 0;

    int messageCounter = 0;

    ChannelSelectorThread selectorThread = null;

    public ClientConnection(String host, int port, String customerId, String userId,
            String password, ReadyListener l, PacketWriteThread pwt, ChannelSelectorThread selectorThread , Vector<Integer> groups, Vector<Vector<byte[]>> voicedata){
        this.host = host;
        this.port = port;
        this.customer = customerId;
        this.user = userId;
        this.password = password;

        this.incomingPackets = new LinkedList<Packet>();
        this.outgoingPackets = new LinkedList<Packet>();
        this.listener = l;
        this.writeThread = pwt;
        this.transitions = new Vector<TimedAction>();
        this.groups = groups;
        this.selectorThread = selectorThread;
        this.voiceData = voicedata;
        
        if(voicedata == null)
        	throw new RuntimeException("predefined voice data is null");
    }

    /**
     * Registration takes place while the selector thread is paused. The key's attachment is this
     * connection, which the selector thread casts back.
     */
    public State connect() {
    	
    	synchronized (this) {

        	InetAddress hostIP;
			try {
				// Create a non-blocking socket channel
				hostIP = InetAddress.getByName(host);
				channel = SocketChannel.open();
				channel.configureBlocking(false);
				channel.connect(new InetSocketAddress(hostIP, port));
				this.selectorThread.pause();
				selectionKey = this.channel.register(ClientManager.selector,
						SelectionKey.OP_READ | SelectionKey.OP_CONNECT, this);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				
				return disconnected;
			} catch (IOException e) {
				e.printStackTrace();
				return disconnected;
			}
    	}
    	this.selectorThread.unpause();
        return connected;
    }

    

    /**
     * Status 1 means logged in: the next value is skipped and the one after it is the user id. Any
     * other status keeps the connection in connected.
     */
    public State handleLoginResponse(Packet p) {
        State res = connected;

        try {
            // Process response and set next state

            int chal = WireReader.readSignedVarInt(p.input);
            if ((chal) != 1) {
                System.out.println("Authentication failed or user already logged in.");
                return connected;
            } else {
                // logged in
                WireReader.readVarInt(p.input);
                this.userId = WireReader.readSignedVarInt(p.input);
                res = loggedIn;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Of the challenge fields only the fifth value is used. The reply sends fixed fields, then
     * customer, user and the hashed password, and the result waits for the login response.
     */
    public State handleChallenge(Packet p) {
        State res = connected;
        try {
            // Process challenge and send the login request
            WireReader.readString(p.input);
            WireReader.readSignedVarInt(p.input);
            WireReader.readSignedVarInt(p.input);
            WireReader.readSignedVarInt(p.input);
            int chal = WireReader.readSignedVarInt(p.input); // (challenge)

            long timeSync = WireReader.readVarLong(p.input);
            Packet pac = new Packet(PTTProtocol.PTT_LOGIN_REQUEST);
            StreamEncoder.writeSInt32(pac.output, 2);
            StreamEncoder.writeSInt32(pac.output, 0);
            StreamEncoder.writeSInt32(pac.output, 30);
            StreamEncoder.writeSInt32(pac.output, 1);
            StreamEncoder.writeSInt64(pac.output, 19L);
            StreamEncoder.writeSInt32(pac.output, 1);
            StreamEncoder.writeSInt32(pac.output, 3);
            StreamEncoder.writeString(pac.output, customer);
            StreamEncoder.writeString(pac.output, user);

            // password hashed together with the challenge
            String hashPW = MD5.getMD5HexAscii((password + chal));

            StreamEncoder.writeString(pac.output, hashPW);
            enqueueOutgoing(pac);
        } catch (IOException e) {
            e.printStackTrace();
            return connected;
        }

        res = waitLoginResponse;
        return res;
    }

    public void onBytesReceived(byte[] data, int len) throws IOException {

        // The buffer grows to exactly the needed size. Example: 2048 bytes with 2000 held and 100
        // arriving becomes 2100.
        if (readBuffer.length - readBufferLength < len) {
            byte[] oldBuf = readBuffer;
            readBuffer = new byte[readBufferLength + len];
            System.arraycopy(oldBuf, 0, readBuffer, 0, readBufferLength);
        }

        System.arraycopy(data, 0, readBuffer, readBufferLength, len);

        readBufferLength += len;
        ByteArrayInputStream is = new ByteArrayInputStream(readBuffer, 0, readBufferLength);

        // Unread bytes move to the front. When no frame was complete, nothing is consumed and all
        // bytes wait for the next read.
        if (parseFrames(is)) {
            System.arraycopy(readBuffer, readBufferLength - is.available(), readBuffer, 0, is
                    .available());
            readBufferLength = is.available();
        }
    }

    /**
     * Each call marks its own frame start, so an incomplete frame, even in a recursive call,
     * rewinds to its first byte. Returns true if at least this frame was consumed.
     * ByteArrayInputStream ignores the mark read limit.
     */
    private boolean parseFrames(ByteArrayInputStream is) throws IOException {
        boolean parsed;

        is.mark(0);
        int nCode = 0;
        int nLen = 0;
        try {
            nCode = WireReader.readVarInt(is);
            nLen = WireReader.readVarInt(is);
        } catch (EOFException e) {
            // A length prefix cut off by the end of the data is treated as incomplete.
            is.reset();
            return false;
        }

        if (is.available() < nLen) {
            is.reset();
            parsed = false;
        } else {
            Packet p = PacketCodec.decodeFrame(nCode, nLen, is, fragmentBuffers);
            if (p != null) {
                this.enqueueIncoming(p);

                if (is.available() > 0) {
                    parseFrames(is);
                }
            }
            parsed = true;
        }

        return parsed;
    }

    public void enqueueIncoming(Packet p) {
        synchronized (incomingPackets) {
            this.incomingPackets.add(p);
        }
        // The listener is told once per packet.
        this.listener.onReady(this);
    }

    @Override
    public void onReady(ClientConnection con) {
        // nothing to do for a single connection
    }

    public Packet pollIncoming() {
        Packet p = null;
        synchronized (incomingPackets) {
            if (!incomingPackets.isEmpty()) {
                p = this.incomingPackets.getFirst();
                this.incomingPackets.removeFirst();
            }
        }
        return p;
    }

    private void enqueueOutgoing(Packet p) {
        synchronized (outgoingPackets) {
            this.outgoingPackets.add(p);
        }

        // The connection is queued once per packet, so the write thread takes one packet per
        // entry.
        synchronized (writeThread.writeQueue) {
            writeThread.writeQueue.add(this);
            writeThread.writeQueue.notifyAll();
        }
    }

    public Packet pollOutgoing() {
        Packet p = null;
        synchronized (outgoingPackets) {
            if (outgoingPackets.isEmpty()) {
                p = null;
            } else {
                p = outgoingPackets.getFirst();

                outgoingPackets.removeFirst();
            }
        }
        return p;
    }

    public boolean isInState(State state) {
        return state.equals(currentState);
    }

	/**
	 * getDelay returns an absolute time in epoch milliseconds, and each call draws a new random
	 * value. The earliest draw is scheduled. States without transitions schedule nothing.
	 */
	public synchronized void scheduleNext(Timer timer) {
        synchronized (currentState.transitions) {
            if (!currentState.transitions.isEmpty()) {
                TimedAction selected = null;
                long minTime = Long.MAX_VALUE;
                for (TimedAction ta : currentState.transitions) {
                    long time = ta.getDelay();
                    if (minTime > time) {
                        minTime = time;
                        selected = ta;
                    }
                }
                
                timer.schedule(selected.createTask(this), new Date(minTime));
            }
        }
    }

    /**
     * Returns currentState, so the update does not change state. Coordinates fall in 12 to 112 and
     * 40 to 70.
     */
    public State sendPositionUpdate() {
        try {
            Packet p = new Packet(PTTProtocol.PTT_POSITION_UPDATE);
            StreamEncoder.writeSInt32(p.output, 1);
            StreamEncoder.writeLong(p.output, System.currentTimeMillis());
            StreamEncoder.writeUInt32(p.output, 4);

            // random position
            PositionDescriptor pos = new PositionDescriptor(1, 12.0 + Math.random() * 100.0, 40.0 + Math.random() * 30.0);

            StreamEncoder.writeDescriptorBlock(p.output, pos);
            enqueueOutgoing(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return currentState;
    }

    /**
     * Sends a start call request.
     */
    public State sendStartCall() {
        try {
            Packet p = new Packet(PTTProtocol.PTT_STARTCALL_REQUEST);
            StreamEncoder.writeSInt32(p.output, 0);
            StreamEncoder.writeSInt32(p.output, 0);
            enqueueOutgoing(p);
        } catch (IOException e) {
            e.printStackTrace();
            return currentState;
        }
        return waitStartCallResponse;
    }

    /**
     * Locks on the old state object, so currentState must already be non-null; createTasks sets
     * it.
     */
    public void setState(State newState) {
        synchronized (currentState) {
            currentState = newState;
        }
    }

    public State handleGroupSwitchResponse(Packet p) {
        try {
            WireReader.readSignedVarInt(p.input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loggedIn;
    }

    /**
     * The counter runs 1 to 16383 and then wraps: 16383 + 1 masked with 0x3FFF gives 0.
     */
    synchronized int nextMessageId() {
        messageCounter = ++messageCounter & 0x00003FFF;
        return messageCounter;
    }

    /**
     * The environment will have a couple of voice packets to select randomly from to send package to the VoIP server.
     */
    public State handleStartCallResponse(Packet p) {

        try {
            int status = WireReader.readSignedVarInt(p.input);

            if (status == 1) {
                // The index runs from 0 to size minus 2, and is always 0 when there is one entry.
                Vector<byte[]> voice = voiceData.get((int) ((voiceData.size() - 1) * Math.random()));

                for (byte[] bs : voice) {
                    // Each chunk goes in its own code-14 packet with a fresh message id and no
                    // request id (-1). A code-15 packet follows the chunks.
                    Packet pac = new Packet(PTTProtocol.PTT_VOICEDATA, nextMessageId(), -1);
                    StreamEncoder.writeSInt32(pac.output, 0);

                    StreamEncoder.writeBytes(pac.output, bs);
                    enqueueOutgoing(pac);
                }

                Packet pac = new Packet(PTTProtocol.PTT_CALL_FINISHED);

                StreamEncoder.writeSInt32(pac.output, 0);
                StreamEncoder.writeSInt32(pac.output, 0);

                enqueueOutgoing(pac);
            } else {
                System.out.println(user + " call refused.");
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Returns loggedIn whatever the status was.
        return loggedIn;
    }

    public State sendGroupSwitch() {

        State state;
        try {
            // pick a random group
            int groupIndex = (int) (Math.random() * groups.size());

            Packet p = new Packet(PTTProtocol.PTT_GROUP_SWITCH_REQUEST);
            StreamEncoder.writeSInt32(p.output, groups.get(groupIndex));
            enqueueOutgoing(p);
            state = waitGroupSwitchResponse;
        } catch (IOException e) {
            e.printStackTrace();
            state = currentState;
        }

        return state;
	}

	/**
	 * Sets the initial state to disconnected. It must run before setState or scheduleNext is
	 * called.
	 */
	public void createTasks(Timer timer) {
        currentState = disconnected;
        new ConnectTask(this, "connect", timer, this, disconnected);
        new ConnectionGroupSwitchTask(this, "groupswitch", timer, this, loggedIn);
        new ConnectionPositionUpdateTask(this, "position update", timer, this, loggedIn);
        new RandomDelayAction(this, "send start call request", timer, this, loggedIn);
    }

}
