// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import com.elvirix.obfuscated.PacketConnection;
import com.elvirix.obfuscated.PacketFragment;

import de.zaldevex.telco.voip.protocol.PTTNetSocketImpl;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: one client
 * connection on the project's own framing, with the state of its session. Its thread only reads
 * and dispatches; everything it sends goes through the connection's queues.
 */
public class ServerConnection extends PacketConnection implements Runnable {
	private static final Log log = LogFactory.getLog(ServerConnection.class);

	final PttServer server;
	/** from the greeting: password salt, UDP id, kick id */
	public final int clientId;
	/** null until logged in */
	public Directory.User user;
	public int groupId = 0;
	public int statusId;
	/** the notification subscription mask (32), see PTTChangeNotificationSubscription */
	public int subscriptions = 0;
	/**
	 * Raw stress clients (login without status fields) read only greeting, login, start-call and
	 * group-switch replies and leave everything else unread in their socket.
	 */
	public boolean raw = false;
	/** set once the session is cleaned up, so a late read error does nothing more */
	boolean ended = false;

	ServerConnection(PttServer server, Socket socket, int clientId) throws IOException {
		super(new PTTNetSocketImpl(socket));
		this.server = server;
		this.clientId = clientId;
		in = new BufferedInputStream(in, 4096);
	}

	public boolean isLoggedIn() {
		return user != null && !ended;
	}

	public ClientDescriptor descriptor() {
		return new ClientDescriptor(user.id, user.customer.id, groupId, statusId, user.username, user.alias);
	}

	/**
	 * Queues a packet. The payload is built here first, so a packet that can't be written is
	 * dropped with a log line instead of killing the write thread.
	 */
	public void send(PTTPacket packet) {
		if (packet == null || (ended && packet.getCode() != 6))
			return;
		if (raw && !isRawCode(packet.getCode()))
			return;
		try {
			if (packet instanceof PTTPrebuiltPacket)
				((PTTPrebuiltPacket) packet).getPayloadBytes();
			sendPacket(packet);
		} catch (IOException e) {
			log.debug("send to " + clientId + ": " + e.getMessage());
		} catch (RuntimeException e) {
			log.error("unsendable packet " + packet.getCode() + " to " + clientId, e);
		}
	}

	private static boolean isRawCode(int code) {
		return code == 0 || code == 2 || code == 13 || code == 28;
	}

	public void run() {
		try {
			while (true)
				server.dispatch(this, readPacket());
		} catch (Exception e) {
			log.debug("connection " + clientId + " ends: " + e);
		}
		server.connectionLost(this);
	}

	/** Closes off the caller's thread: close() waits for the queues to drain. */
	void closeLater() {
		Thread t = new Thread("close " + clientId) {
			@Override
			public void run() {
				close();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@Override
	protected void onPacketQueued(PTTPacket packet) {
	}

	@Override
	protected void onPacketRead(PTTPacket packet) {
	}

	@Override
	protected void onFragmentRead(PacketFragment fragment) {
	}

	@Override
	protected void onFragmentSent(PacketFragment fragment) {
	}
}
