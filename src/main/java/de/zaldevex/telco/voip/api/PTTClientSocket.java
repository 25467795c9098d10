package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.BufferedInput;
import com.elvirix.obfuscated.PacketConnection;
import com.elvirix.obfuscated.PacketException;
import com.elvirix.obfuscated.PacketFragment;
import com.elvirix.obfuscated.PacketReadException;
import com.elvirix.obfuscated.TimeoutListener;
import com.elvirix.obfuscated.UdpPacket;
import com.elvirix.obfuscated.Watchdog;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncAck;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * A socket dedicated to protocol-level communication.
 */ 
public class PTTClientSocket extends PacketConnection implements TimeoutListener {
	private static Log log = LogFactory.getLog(PTTClientSocket.class);
	
	/** platform reported in the login request */
	private PTTPlatform platform;
	/** client version reported in the login request */
	private int clientVersion;
	/** client type reported in the login request */
	private PTTClientType clientType;
	/** the clientId given by the server in its greeting */
	private int clientId;
	
	/** the time difference (serverTime - clientTime) in ms measured during {@link PTTClientSocket#doTimesync()} */
	private long timeDiff;
	
	// timeouts
	private long lastReceivedTime = System.currentTimeMillis();				 // time of last received packet
	/**
	 * In milliseconds. A PTTConfigureParameter with code 0 replaces it with a value given in
	 * seconds.
	 */
	private int keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL_MODERATE; // interval at which keepalive packets are send to telco server
	private int idleTimeout = keepAliveInterval;					 // timeout when no packet is send to telco server
	/**
	 * In milliseconds. This is how long a reply may take once a request or keepalive probe is
	 * queued.
	 */
	private int probeTimeout = 5000;     				             // timeout when waiting for keep alive probe packet

	private Watchdog watchdog = null;
	private boolean closing = false;
	/**
	 * Volatile because the watchdog callback and the packet callbacks both read and write it.
	 */
	private volatile boolean keepAliveProbePending = false;

	public PTTClientSocket(PTTNetSocket sock, PTTPlatform platform, int aClientVersion, PTTClientType aClientType) throws IOException {
		super(sock);
		this.platform = platform;
		if (this.platform == null)
			this.platform = PTTPlatform.PLATTFORM_UNKNOWN;
		this.clientVersion = aClientVersion;
		this.clientType = aClientType;
		if (this.clientType == null)
			this.clientType = PTTClientType.UNKNOWN_CLIENT;
		
		// The watchdog calls timedout() when it is not reset within the current timeout. Starting
		// it here runs keepalives from construction on.
		watchdog = new Watchdog(keepAliveInterval, this);
		watchdog.start();
	}

	@Override
	protected void onFragmentSent(PacketFragment pf) {
		// While a probe is pending, outgoing traffic must not push back its deadline. Only a
		// received packet clears it.
		if (!keepAliveProbePending) {  
			watchdog.reset();
		}
	}

	@Override
	protected void onFragmentRead(PacketFragment pf) {
	}

	@Override
	protected void onPacketRead(PTTPacket packet) {
		lastReceivedTime = System.currentTimeMillis();
		if (packet instanceof PTTConfigureParameter) {
			PTTConfigureParameter ptcp = (PTTConfigureParameter) packet;
			if (ptcp.code == PTTConfigure.KEEPALIVE_TIMEOUT) {  // keep alive interval parameter
				// For example, value "30" gives 30000 ms. A non-numeric value throws
				// NumberFormatException from this callback.
				keepAliveInterval = Integer.parseInt(ptcp.value) * 1000;  // seconds to millis
			}
		}
		if (packet.getCode() == PTTProtocol.PTT_KEEPALIVE_RESPONSE) {  // keep alive response
			keepAliveProbePending = false;
		}
		if (!keepAliveProbePending) {  // only when no probe was sent the timer is restarted with the keep alive interval
			setIdleTimeoutValue(keepAliveInterval);
		}
	}

	@Override
	protected void onPacketQueued(PTTPacket packet) {
		log.debug("onPacketQueued " + packet.toString());

		// Queuing one of these codes arms the short probeTimeout, so a missing reply is noticed
		// quickly. Any received packet restores keepAliveInterval.
		switch (packet.getCode()) {
		case PTTProtocol.PTT_LOGIN_REQUEST:
		case PTTProtocol.PTT_STARTCALL_REQUEST:
		case PTTProtocol.PTT_GROUP_SWITCH_REQUEST:
		case PTTProtocol.PTT_SESSION_REQUEST:
		case PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST: 
		case PTTProtocol.PTT_SEARCH_GROUP_REQUEST: 
		case PTTProtocol.PTT_GROUP_REQUEST: 
		case PTTProtocol.PTT_SEARCH_USER_REQUEST:
			// Leaves the timer of a pending probe as it is.
			if (!keepAliveProbePending) {
				watchdog.reset();
				setIdleTimeoutValue(probeTimeout);
				log.debug("onPacketQueued: new timer set");
			}
			break;
		case PTTProtocol.PTT_KEEPALIVE_REQUEST:  // keep alive request
			keepAliveProbePending = true;
			watchdog.reset();
			setIdleTimeoutValue(probeTimeout);
			log.debug("onPacketQueued: new timer set for PTT_KEEPALIVE_RESPONSE");
			break;
		default:
			break;
		}
	}

	@Override
	public void close() {
		// Second and later calls only log, because timedout() may call close() on a socket that is
		// already closing.
		if (closing) {
			log.warn("Socket already closing down...");
			return;
		}
		closing = true;
		// Stops the watchdog before the base connection closes, so no keepalive is sent on a
		// closing socket.
		try {
			if (watchdog.isAlive())
				watchdog.interrupt();
		} catch (Exception e) {
			log.error("close", e);
		}
		
		log.warn("Socket to be closed: Disconnect in write thread");
		super.close();
		log.warn("Socket closed: Disconnect in write thread");
	}

	private void applyIdleTimeout() {
		watchdog.setTimeout(idleTimeout);
	}

	public void setIdleTimeoutValue(int sockTimeOutMs) {
		this.idleTimeout = sockTimeOutMs;
		applyIdleTimeout();
	}

	public boolean isTimedOut() {
		return lastReceivedTime + watchdog.getDeadline() < System
				.currentTimeMillis();
	}

	@Override
	public void timedout() {
		try {
			if (keepAliveProbePending) {  // are we already waiting for the PTT_KEEPALIVE_RESPONSE packet? 
				keepAliveProbePending = false;  // last time we send a PTT_KEEPALIVE_REQUEST and we get no response !!!
				throw new IOException("PTT Timeout by PTT_KEEPALIVE_REQUEST probe");
			}
			log.debug("PTT_KEEPALIVE_REQUEST will be send");
			// Queuing this request (code 3) marks the probe pending and arms probeTimeout. If the
			// next timeout finds it still pending, the socket closes.
			this.sendPacket(new PTTKeepAliveRequest());
		} catch (IOException e) {
			// Both a failed send and a missing probe reply end here.
			log.error("Connection lost detected by timeout PTT_KEEPALIVE_REQUEST ran into IOException: " + e.getMessage());
			close();
		}
	}
	
	/**
	 * Wrap the underlying input stream to read more data per network read
	 * operation.
	 */
	public synchronized void allowBufferedInput() {
		in = new BufferedInput(in, 4048);
	}

	
	/* PTT PROTOCOL HELPER FUNCTIONS */

	public synchronized PTTServerGreeting readGreetingMessage() throws IOException, PacketException, PacketReadException {
		// Must be the first packet read on the connection. Its clientId is kept for getClientId().
		PTTPacket packet = readPacket();
		if (packet.getCode() != PTTProtocol.PTT_SERVER_GREETING)  // PTT_HELLO
			throw new PacketException("Protocol error. Server did not send PTT_HELLO");
		PTTServerGreeting helloPacket = (PTTServerGreeting) packet;
		clientId = helloPacket.clientId;
		return helloPacket;
	}
	
	public synchronized PTTLoginResponse sendLogin(String username, String password,
			String reconnectSession, String reconnectPublicName,
			int reconnectSocketId, int reconnectUdpId, long lastPacketTimestamp, int aKickClientid) throws IOException,
			PacketException, PacketReadException {
		PTTLoginRequest request = new PTTLoginRequest(username, password,
				reconnectSession, reconnectPublicName, reconnectSocketId,
				reconnectUdpId);
		request.setClientInfo(platform, clientVersion, clientType);
		request.setLastTimestamp(lastPacketTimestamp);
		request.setKickClientId(aKickClientid);
		sendPacket(request);

		// The very next packet must be the login response. Any other packet aborts the login.
		PTTPacket packet = readPacket();
		if (packet.getCode() != PTTProtocol.PTT_LOGIN_RESPONE) {  // login response
			throw new PacketException("Unexpected login response. got code: "
					+ packet.getCode());
		}
		return (PTTLoginResponse) packet;
	}

	public int getClientId() {
		return clientId;
	}

	public void setUdpPort(int udpPort) throws IOException {
		socket.setUdpPort(udpPort);
	}
	
	public void sendPacket(UdpPacket packet) throws IllegalStateException,	IOException {
		// Serializes and hands the bytes directly to the socket's UDP send.
		byte[] data = packet.serialize();
		socket.sendUdpPacket(data);
	}

	public long getTimeDiffMs() {
		return timeDiff;
	}

	/**
	 * Perform the timesync protocol operation.
	 * 
	 * @throws IOException
	 * @throws PacketException
	 * @return {@link PTTClientSocket#getTimeDiffMs()}
	 */
	public long doTimesync() throws IOException, PacketException {
		long minTimeoutMs = 500L;

		// Up to 10 attempts. The accepted round trip grows by 500 ms per attempt up to 4000: 500,
		// 1000, ... 3500, then 4000 three times.
		for (long i=0; i<10; i++, minTimeoutMs=Math.min(minTimeoutMs + 500, 4000)) {
			sendPacket(new PTTTimesyncRequest());
			long reqSend = System.currentTimeMillis();
			PTTPacket packet = readPacket();
			// Any other packet aborts the sync instead of being skipped.
			if (packet.getCode() != PTTProtocol.PTT_TIMESYNC_RESPONSE)
				throw new PacketException("Try to read PTT_TIMESYNC_RESPONSE (code 8). got: " + packet.getCode());
			PTTTimesyncResponse response = (PTTTimesyncResponse) packet;
			long now = System.currentTimeMillis();
			long transferTimeMs = now - reqSend;  // round trip time of request and response
			if (transferTimeMs < minTimeoutMs) { // early accept the timesync when round trip very short
				//  assume an equal delay in both directions :
				timeDiff = response.serverTime - (reqSend + (transferTimeMs / 2)); // received timestamp minus current system time
				sendPacket(new PTTTimesyncAck(transferTimeMs));  // return the server the rtt value measured								
				return timeDiff;
			}
		}

		// Reached when all 10 round trips were too slow.
		throw new PacketException("Timesync cannot be acquired. Too many re-tries (very bad connection). Aborting.");
	}

}
