/*
 * Simulates one push-to-talk user as a state machine over a TCP socket: connect, log in with a
 * salted MD5 password, then switch groups, send position updates and make calls that stream
 * Speex-encoded audio from wave files. Each send method builds a packet and hands it to
 * sendPacket, which queues it in sendQueue and queues this client on the shared PacketWriter queue
 * so another thread can drain it through pollOutgoing. Incoming data goes from readPacket into
 * receivedPackets, and the listener is told so it can pull packets with pollReceived. start sets
 * the initial state and creates the timed actions, and scheduleNextTransition runs the earliest
 * action of the current state.
 */
package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.audio.SpeexEncoderImpl;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.stresstest.awesome.AwesomeTest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.Vector;

public class VoipClient implements VoipClientReadyListener {
	private String host = null;
	private int port = -1;
	public String customer = null;
	public int userId;
	public String user = null;
	public String password = null;
	/**
	 * socket, in and out are set by connect and cleared by disconnect, both under this object's
	 * monitor.
	 */
	public Socket socket = null;
	public InputStream in = null;
	public OutputStream out = null;

	/**
	 * Map <Integer, ByteArrayOutputStream> with buffers for incomming packets
	 */
	private HashMap<Integer, ByteArrayOutputStream> inputBuffers = new HashMap<Integer,  ByteArrayOutputStream>();
	/**
	 * FIFO of decoded incoming packets, guarded by its own monitor; queueReceived appends and
	 * pollReceived removes.
	 */
	public LinkedList<VoipClientPacket> receivedPackets = null;
	/**
	 * FIFO of outgoing packets, guarded by its own monitor; sendPacket appends and pollOutgoing
	 * removes.
	 */
	public LinkedList<VoipClientPacket> sendQueue = null; 
	VoipClientReadyListener listener = null;
	/**
	 * Null until start runs, and setState locks on this object, so start must come before any
	 * setState call.
	 */
	public VoipClientState state = null;
	int sequence = 0;
	
	// States
	public VoipClientState disconnectedState = new VoipClientState("disconnected");
	public VoipClientState connectedState = new VoipClientState("connected");
	public VoipClientState loggedInState = new VoipClientState("loged in");
	
	// Intermediate states
	public VoipClientState waitLogInState = new VoipClientState("wait for log in response");
	public VoipClientState waitSwitchGroupState = new VoipClientState("wait for switch group response");
	public VoipClientState waitStartCallState = new VoipClientState("wait for start call response");
	public VoipClientState speakingState = new VoipClientState("speaking");
	
	PacketWriter context;

	private Vector<BaseAction> transitions;
	
	private Vector<Integer> groups;

	
	public VoipClient(String host, int port, String customer, String user, String password, VoipClientReadyListener listener, PacketWriter context, Vector<Integer> groups){
		this.host = host;
		this.port = port;
		this.customer = customer;
		this.user = user;
		this.password = password;
		this.receivedPackets = new LinkedList<VoipClientPacket>();
		this.sendQueue = new LinkedList<VoipClientPacket>();		
		this.listener = listener;
		this.context = context;
		this.transitions = new Vector<BaseAction>();
		this.groups = groups; 
	}
	
	/**
	 * Requires a prior successful connect, because the streams are used without a null check. If
	 * one close throws, the later closes are skipped, but finally still clears all three
	 * references and disconnectedState is returned either way.
	 */
	public VoipClientState disconnect() {
		synchronized (this) {
			try {
				in.close();
				out.close();
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				in = null;
				out = null;
				socket = null;
			}
		}
		return disconnectedState;
	}

	/**
	 * Returns connectedState only when the socket and both buffered streams were created; any
	 * failure is printed and yields disconnectedState.
	 */
	public VoipClientState connect() {
		System.out.println(user + ": open socket");

		synchronized (this) {
			try {
				socket = new Socket(host, port);
				in = new BufferedInputStream(socket.getInputStream());
				out = new BufferedOutputStream(socket.getOutputStream());

			} catch (UnknownHostException e) {
				e.printStackTrace();
				return disconnectedState;
			} catch (IOException e) {
				e.printStackTrace();
				return disconnectedState;
			} 
		}

		return connectedState;
	}

	/**
	 * A status of 1 means success, after which one unused varint is skipped and the user id is
	 * read. Any other status, or a read error, leaves the client in connectedState.
	 */
	public VoipClientState handleLogInResponse(VoipClientPacket response) {
		try {
			int status = WireReader.readSignedVarInt(response.inBuffer);
			if (status != 1) {
				System.out.println("Authentication failed or user already logged in.");
				return connectedState;
			}
			
			// error message reference, not used
			WireReader.readVarInt(response.inBuffer);
			
			userId = WireReader.readSignedVarInt(response.inBuffer);
			System.out.println(user + " logged in with userId: " + userId);
		} catch (IOException e) {
			e.printStackTrace();
			return connectedState;
		}
		
		return loggedInState;
	}

	/**
	 * The input packet's fields must be read in wire order to reach the salt: a string, three
	 * signed varints, then the salt, then a varlong. On a read or write error the client stays in
	 * connectedState; otherwise it waits in waitLogInState for the response.
	 */
	public VoipClientState sendLogInRequest(VoipClientPacket input) {
		try {
			// fields before the salt are not used
			WireReader.readString(input.inBuffer);
			
			WireReader.readSignedVarInt(input.inBuffer);
			WireReader.readSignedVarInt(input.inBuffer);
			WireReader.readSignedVarInt(input.inBuffer);
						
			int salt = WireReader.readSignedVarInt(input.inBuffer);
			WireReader.readVarLong(input.inBuffer);
			
			System.out.println(user + ": send login packet");
			VoipClientPacket packet = new VoipClientPacket(PTTProtocol.PTT_LOGIN_REQUEST);
			StreamEncoder.writeSInt32(packet.outBuffer, 0x02);
			StreamEncoder.writeSInt32(packet.outBuffer, 0x00);
			StreamEncoder.writeSInt32(packet.outBuffer, 0x1e);
			StreamEncoder.writeSInt32(packet.outBuffer,	0x01);
			StreamEncoder.writeSInt64(packet.outBuffer, 0x13);

			StreamEncoder.writeSInt32(packet.outBuffer, 0x1);

			StreamEncoder.writeSInt32(packet.outBuffer, 3);

			StreamEncoder.writeString(packet.outBuffer,	customer);
			StreamEncoder.writeString(packet.outBuffer,	user);
			// password is sent as MD5 of password and salt
			StreamEncoder.writeString(packet.outBuffer,
					MD5.getMD5HexAscii(password + salt));

			sendPacket(packet);

		} catch (IOException ex) {
			ex.printStackTrace();
			return connectedState;
		}
		
		return waitLogInState;
	}


	/**
	 * A null result from the codec queues nothing and notifies no one; inputBuffers is handed over
	 * on every call, so the codec keeps its buffers here between calls.
	 */
	public void readPacket() throws IOException {
		VoipClientPacket packet = VoipClientPacketCodec.readPacket(in, inputBuffers);

		if (packet != null){
			queueReceived(packet);
		}
	}
	
	public void queueReceived(VoipClientPacket packet){
		synchronized (receivedPackets) {
			receivedPackets.add(packet);
		}
		// Called after the list lock is released, once for each queued packet.
		listener.onReady(this);
	}

	/**
	 * The client implements the listener interface but does nothing with its own callbacks.
	 */
	@Override
	public void onReady(VoipClient client) {
	}

	/**
	 * Returns null when no packet is waiting.
	 */
	public VoipClientPacket pollReceived() {
		VoipClientPacket packet = null;
		synchronized (receivedPackets) {
			if (!receivedPackets.isEmpty()) {
				packet = receivedPackets.getFirst();
				receivedPackets.removeFirst();
			}
		}
		return packet;
	}

	/**
	 * The client is added to context.queue once per packet, so a consumer that calls pollOutgoing
	 * once per entry finds exactly one packet each time. The two locks are taken one after the
	 * other, never nested.
	 */
	private void sendPacket(VoipClientPacket packet) {
		
		synchronized (sendQueue) {
			sendQueue.add(packet);
		}
		synchronized (context.queue) {
			context.queue.add(this);
			context.queue.notifyAll();
		}
	}

	/**
	 * On an empty queue, getFirst throws NoSuchElementException, so a caller must only poll after
	 * a matching sendPacket.
	 */
	public VoipClientPacket pollOutgoing() {
		VoipClientPacket packet = null;
		synchronized (sendQueue) {
			packet = sendQueue.getFirst();
			sendQueue.removeFirst();
		}
		return packet;
	}

	public boolean isState(VoipClientState state) {
		return state.equals(this.state);
	}

	/**
	 * Picks the action with the smallest nextRunTime, and on a tie keeps the earlier one. For
	 * example, a position update due in 2 minutes beats a start call due in 4. Each nextRunTime is
	 * drawn once per call and then used as the absolute Date. If the state has no actions, nothing
	 * is scheduled.
	 */
	public void scheduleNextTransition(Timer timer) {
		if (!state.transitions.isEmpty()){
			BaseAction nextAction = null;
			long nextRun = Long.MAX_VALUE;
			
			for (BaseAction action : state.transitions){
				long nextActionTime = action.nextRunTime();
				if (nextRun > nextActionTime){
					nextRun = nextActionTime;
					nextAction = action;
				}
			}
			
			timer.schedule(nextAction.createTask(this), new Date(nextRun));
		}
	}
		
	public VoipClientState sendPositionUpdate() {
		System.out.println(user + ": send position update");
		try {
			VoipClientPacket posPacket = new VoipClientPacket(PTTProtocol.PTT_POSITION_UPDATE);
			int unknown1 = 1;
			long clientTime = System.currentTimeMillis();
			int positionStamp = 4;
			StreamEncoder.writeSInt32(posPacket.outBuffer, unknown1);
			StreamEncoder.writeLong(posPacket.outBuffer, clientTime);
			StreamEncoder.writeLong(posPacket.outBuffer, positionStamp);
			
			// descriptor block with position data
			double longitude = 12.0 + (Math.random()*100.0);
			double latitude =  40.0 + (Math.random()*30);
			PositionDescriptor position = new PositionDescriptor(1, longitude, latitude);
			
			StreamEncoder.writeDescriptorBlock(posPacket.outBuffer, position);
			
			sendPacket(posPacket);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
		// The state never changes here, even when writing fails.
		return this.state;
	}

	public VoipClientState sendStartCallRequest() {
		System.out.println(user + ": sends startcallrequest");
		try {
			VoipClientPacket packet = new VoipClientPacket(PTTProtocol.PTT_STARTCALL_REQUEST);
			StreamEncoder.writeSInt32(packet.outBuffer, 0);
			StreamEncoder.writeSInt32(packet.outBuffer, 0);
			
			sendPacket(packet);
		} catch (IOException ex) {
			ex.printStackTrace();
			return this.state;
		}
		// On success the client waits for the response; on failure it keeps its current state.
		return this.waitStartCallState;
	}

	/**
	 * Locks on the current state object rather than on the client, so the state must be non-null.
	 */
	public void setState(VoipClientState newState) {
		synchronized (state) {
			System.out.println(user + " switch from " + this.state + " to " + newState);
			state = newState;
		}
	}

	
	public VoipClientState handleGroupSwitchResponse(VoipClientPacket response) {
		try {
			int success = WireReader.readSignedVarInt(response.inBuffer);
			// Here 0 means success, unlike the login status, where 1 means success. The result is
			// only printed, and the client returns to loggedInState in every case.
			if (success == 0){
				System.out.println(user + " switched group");
			} else {
				System.out.println(user + " groupswitch not successed.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return this.loggedInState;
	}
	
	/**
	 * Counts 1, 2, … 16383 and then wraps: 16384 & 0x3fff gives 0.
	 */
	synchronized int nextSequence(){
		sequence ++;
		sequence = sequence & 0x3fff;
		return sequence;
	}

	/**
	 * When the call is accepted, each frame from the encoder goes out as a voice packet with the
	 * next sequence number until getNextPacket returns null. After the encoder stops, a
	 * call-finished packet with group 0 and flags 0 is sent. Whether the call is accepted, refused
	 * or fails, the client returns to loggedInState.
	 */
	public VoipClientState handleStartCallResponse(VoipClientPacket response) {
		try {
			int success = WireReader.readSignedVarInt(response.inBuffer);
			if (success == 1){
				System.out.println(user + " call accepted");
				
				// send some CF-Data
				
				File waveFile = AwesomeTest.waveFiles[(int)((AwesomeTest.waveFiles.length -1)*Math.random())];
				
				FileInputStream fin = new FileInputStream(waveFile);
				SpeexEncoderImpl encoder = new SpeexEncoderImpl(fin);
				byte[] package_bytes = encoder.getNextPacket();
				while (package_bytes != null){
					VoipClientPacket packet = new VoipClientPacket(PTTProtocol.PTT_VOICEDATA, nextSequence(), -1);
					StreamEncoder.writeSInt32(packet.outBuffer, 0);
					StreamEncoder.writeBytes(packet.outBuffer, package_bytes);					
					
					sendPacket(packet);
					package_bytes = encoder.getNextPacket();
				}
				encoder.stopEncoder();
				
				
				VoipClientPacket packet = new VoipClientPacket(PTTProtocol.PTT_CALL_FINISHED);
				int groupId = 0;
				StreamEncoder.writeSInt32(packet.outBuffer, groupId);
				int flags = 0;
				StreamEncoder.writeSInt32(packet.outBuffer, flags);
				
				sendPacket(packet);

				
			} else {
				System.out.println(user + " call refused.");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return this.loggedInState;
	}

	public VoipClientState sendGroupSwitch() {
		System.out.println(user + ": switch group");
		try {
			// choose random group
			int groupNr = (int)(Math.random()*this.groups.size());
			VoipClientPacket p = new VoipClientPacket(PTTProtocol.PTT_GROUP_SWITCH_REQUEST);
			StreamEncoder.writeSInt32(p.outBuffer, groups.get(groupNr));
		

			sendPacket(p);
			
			return this.waitSwitchGroupState;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only when writing fails, which leaves the state unchanged.
		return this.state;
	}

	public void start(Timer timer) {
		// Set before the actions are created, so the client starts out disconnected.
		state = disconnectedState;

		// Each action is given the state it applies to: connect from disconnected, disconnect from
		// connected, and group switch, position update and start call from logged in.
		new VoipClientConnectTask(this,
				"connect", timer, this, disconnectedState);
		new DisconnectTask(this,
				"disconnect", timer, this, connectedState);
		new VoipClientGroupSwitchTask(this,
				"groupswitch", timer, this, loggedInState);
		new VoipClientPositionUpdateTask(this,
				"position update", timer, this, loggedInState);
		new StartCallTask(this,
				"send start call request", timer, this, loggedInState);
	}


}
