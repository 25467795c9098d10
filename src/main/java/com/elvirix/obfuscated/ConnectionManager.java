package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.util.LinkedList;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

public class ConnectionManager implements VoipClientReadyListener, Runnable {

	private Vector<Integer> groupIds = null;
	private Vector<UserTO> users = null;
	
	private boolean stopped = false;
	
	private Thread thread = null;
	
	private VoipClient[] connections = null;
	
	private int userCount = 0;
	
	private LinkedList<VoipClient> pendingQueue = null;
	
	private InputPollingThread reader = null;
	
	private Timer timer = null;
	
	private Properties props;
	
	public ConnectionManager(Vector<UserTO> users, Vector<Integer> groupIds, Properties props ) {
		super();
		
		this.groupIds = groupIds;
		this.users = users;
		
		this.userCount = users.size();
		
		this.props = props;
		
		timer = new Timer("Timer Task");
		
		pendingQueue = new LinkedList<VoipClient>();
		
		thread = new Thread(this);
		// The thread starts in the constructor, so connection setup begins as soon as the object
		// exists.
		thread.start();
	}
	
	public void run() {
		createConnections();
		
		reader = new InputPollingThread(connections);
		
		// Every client is started before any transition is scheduled.
		for (int i = 0; i < userCount; i++) {
			connections[i].start(timer);
		}
		
		for (VoipClient connection : connections) {
			connection.scheduleNextTransition(timer);
		}
		
		while(!stopped) {
			VoipClient pending = pollPending();
			
			if (pending != null) {
				VoipClientPacket pkt = pending.pollReceived();
							
				// One received packet is handled per ready notification. Codes other than 0, 2, 13
				// and 28 are dropped, and the client is not rescheduled.
				switch (pkt.getCode()) {
				case PTTProtocol.PTT_SERVER_GREETING: {
					pending.setState(pending.sendLogInRequest(pkt));
					pending.scheduleNextTransition(timer);
					break;
				}
				case PTTProtocol.PTT_LOGIN_RESPONE: {
					pending.setState(pending.handleLogInResponse(pkt));
					pending.scheduleNextTransition(timer);
					break;
				}
				case PTTProtocol.PTT_STARTCALL_RESPONSE: {
					pending.setState(pending.handleStartCallResponse(pkt));
					pending.scheduleNextTransition(timer);
					break;
				}
				case PTTProtocol.PTT_GROUP_SWITCH_RESPONSE: {
					pending.setState(pending.handleGroupSwitchResponse(pkt));
					pending.scheduleNextTransition(timer);
					break;
				}
				}
			}
			
			/* only pause the thread if the pending queue is really empty */
			synchronized( pendingQueue ) {			
				// The thread waits only when the queue was seen empty; onReady and shutdown wake
				// it.
				if (!pendingQueue.isEmpty()) {
					continue;
				}
			}
			synchronized(this) {
				try {
					wait();
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
			}
		}
	}
	
	private void createConnections() {
		String host = props.getProperty("host");
		int port = Integer.parseInt(props.getProperty("port"));
		String customerId = props.getProperty("customer");
		
		
		connections = new VoipClient[userCount];
		
		PacketWriter writer = new PacketWriter();
		
		for (int i = 0; i < userCount; i++) {
			// One client per user, using that user's name and password. Every client gets the same
			// writer and group list.
			connections[i] = new VoipClient(host, port, customerId, users.elementAt(i).getUsername(), users.elementAt(i).getPassword(), this, writer, groupIds);
		}
	}
	
	public void onReady(VoipClient client) {
		synchronized(pendingQueue) {
			pendingQueue.add(client);
		}
		synchronized(this) {
			notifyAll();
		}
	}
	
	public void shutdown() {
		reader.interrupt();
		synchronized(this) {
			stopped = true;
			notifyAll();
		}
	}
	
	private VoipClient pollPending() {
		VoipClient result = null;
		synchronized(pendingQueue) {
			if (!pendingQueue.isEmpty()) {
				result = pendingQueue.getFirst();
				pendingQueue.removeFirst();
			}
		}
		return result;
	}
}
