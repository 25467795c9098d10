// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import com.elvirix.obfuscated.UdpPacket;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRightsResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdateResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTTimesyncResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMessageResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had. It speaks the
 * protocol the clients of this project expect with the project's own packet
 * classes, over plain TCP only: clients must run with TLS off (ptt.notls=true, or
 * new PTTConnectData(host, port, false)). Its state lives in memory, seeded from
 * pttserver.properties beside this class or from a settings file given as argument.
 * <p>
 * Run: {@code PttServer [settings-file] [port ...]} (default port 4374). Every packet is
 * dispatched by its code to one handler (see {@link #on}) under one lock; replies and
 * notifications only go into the connections' send queues. Here: login, presence, status;
 * GroupHandlers: groups; CallHandlers: group and session calls; SessionHandlers: 1:1 sessions;
 * MessageHandlers: chat; PositionHandlers: positions, map tiles, user search; InvokeHandlers:
 * the admin calls; Registration: the sign-up over HTTP.
 */
public class PttServer implements PTTErrorCodes {
	private static final Log log = LogFactory.getLog(PttServer.class);

	/** Handles one received packet; runs under the server lock and must not block. */
	public interface Handler {
		void handle(ServerConnection from, PTTPacket packet);
	}

	/** Guards all state: the directory, the sessions and the calls. */
	final Object lock = new Object();
	final Properties settings;
	final Directory directory;
	final GroupHandlers groups;
	final CallHandlers calls;
	final SessionHandlers sessions;
	final MessageHandlers messages;
	final PositionHandlers positions;
	final InvokeHandlers invokes;
	final Registration registration;

	private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
	final List<ServerConnection> connections = new ArrayList<ServerConnection>();
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private DatagramSocket udp;
	private final AtomicInteger clientIds = new AtomicInteger();
	/** one counter for server call ids: an id never comes back, not even after a reconnect */
	private final AtomicInteger callIds = new AtomicInteger();
	private final AtomicInteger sessionIds = new AtomicInteger();
	private volatile boolean running = false;

	public PttServer(Properties settings) {
		this.settings = settings;
		this.directory = new Directory(settings);
		on(1, this::login);
		on(4, (c, p) -> { });
		on(5, this::configure);
		on(6, this::bye);
		on(7, (c, p) -> c.send(new PTTTimesyncResponse(System.currentTimeMillis())));
		on(9, (c, p) -> { });
		on(20, this::clientListRequest);
		on(22, this::groupListRequest);
		on(52, this::switchStatus);
		groups = new GroupHandlers(this);
		calls = new CallHandlers(this);
		sessions = new SessionHandlers(this);
		messages = new MessageHandlers(this);
		positions = new PositionHandlers(this);
		invokes = new InvokeHandlers(this);
		registration = new Registration(this);
	}

	/** Registers the handler of a packet code; the last one registered for a code wins. */
	public void on(int code, Handler handler) {
		handlers.put(code, handler);
	}

	public Directory getDirectory() {
		return directory;
	}

	public Object getLock() {
		return lock;
	}

	/**
	 * Starts listening: TCP on each port (0 = a free port; none given = the "ports" setting or
	 * 4374), UDP on the "udp.port" setting and the registration's HTTP port (see Registration).
	 * @return the TCP ports bound, in order
	 */
	public synchronized int[] start(int... ports) throws IOException {
		if (running)
			throw new IllegalStateException("already started");
		if (ports == null || ports.length == 0)
			ports = parsePorts(settings.getProperty("ports", "" + PTTProtocol.PTTSERVER_LISTEN_PORT));
		running = true;
		try {
			udp = new DatagramSocket(Integer.parseInt(settings.getProperty("udp.port", "0").trim()));
			daemon("udp " + udp.getLocalPort(), this::udpLoop);
			int[] bound = new int[ports.length];
			for (int i = 0; i < ports.length; i++) {
				ServerSocket ss = new ServerSocket();
				ss.setReuseAddress(true);
				ss.bind(new InetSocketAddress(ports[i]));
				listeners.add(ss);
				bound[i] = ss.getLocalPort();
				daemon("accept " + bound[i], () -> acceptLoop(ss));
			}
			registration.start();
			log.info("stand-in PTT server: TCP " + Arrays.toString(bound) + ", UDP " + udp.getLocalPort());
			return bound;
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	public int getUdpPort() {
		return udp == null ? -1 : udp.getLocalPort();
	}

	/** The HTTP port of the registration, -1 when it is off. */
	public int getRegistrationPort() {
		return registration.getPort();
	}

	/** Closes the ports and every connection. */
	public synchronized void stop() {
		running = false;
		registration.stop();
		for (ServerSocket ss : listeners)
			try {
				ss.close();
			} catch (IOException e) {
			}
		listeners.clear();
		if (udp != null)
			udp.close();
		List<ServerConnection> all;
		synchronized (lock) {
			all = new ArrayList<ServerConnection>(connections);
			for (ServerConnection c : all) {
				c.send(new PTTBye(PTTBye.BYE_SERVER_SHUTDOWN, "server shutting down"));
				endSession(c);
			}
		}
		for (ServerConnection c : all)
			c.closeLater();
	}

	static int[] parsePorts(String s) {
		String[] parts = s.trim().split("[\\s,]+");
		int[] r = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			r[i] = Integer.parseInt(parts[i]);
		return r;
	}

	private static void daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop(ServerSocket ss) {
		while (running) {
			try {
				Socket s = ss.accept();
				ServerConnection c = new ServerConnection(this, s, clientIds.incrementAndGet());
				synchronized (lock) {
					connections.add(c);
					c.send(new PTTServerGreeting(PTTProtocol.PTT_VERSIONMAJOR, PTTProtocol.PTT_VERSIONMINOR,
							PTTProtocol.PTT_VERSIONBUILD, c.clientId, System.currentTimeMillis()));
				}
				daemon("client " + c.clientId, c);
			} catch (IOException e) {
				if (running)
					log.warn("accept on " + ss.getLocalPort() + ": " + e);
			}
		}
	}

	/** The UDP pings of call starts are read and dropped. */
	private void udpLoop() {
		byte[] buf = new byte[1500];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (log.isDebugEnabled())
					log.debug("UDP from " + p.getSocketAddress() + ": " + UdpPacket.parse(buf, p.getLength()));
			} catch (Exception e) {
				if (running)
					log.debug("udp: " + e);
			}
		}
	}

	/* ---- dispatch ---- */

	/** Codes a connection may send before it is logged in. */
	private static boolean isOpenCode(int code) {
		return code == 1 || code == 4 || code == 5 || code == 6 || code == 7 || code == 9;
	}

	void dispatch(ServerConnection c, PTTPacket p) {
		synchronized (lock) {
			if (c.ended)
				return;
			Handler h = handlers.get(p.getCode());
			if (!c.isLoggedIn() && !isOpenCode(p.getCode())) {
				c.send(refusal(c, p, ERROR_PERMISSION_DENIED));
				return;
			}
			if (h == null) {
				PTTPacket refusal = refusal(c, p, ERROR_NOT_IMPLEMETED);
				if (refusal != null)
					log.info("not supported by the stand-in: packet " + p.getCode() + " from " + c.clientId);
				c.send(refusal);
				return;
			}
			try {
				h.handle(c, p);
			} catch (RuntimeException e) {
				log.error("packet " + p.getCode() + " from " + c.clientId, e);
				c.send(refusal(c, p, ERROR_INTERNAL_ERROR));
			}
		}
	}

	/**
	 * The failure reply a client waits for after the given request, of the class it casts the
	 * reply to; null when nothing is awaited.
	 */
	PTTPacket refusal(ServerConnection c, PTTPacket req, int error) {
		int id = req.getId();
		switch (req.getCode()) {
		case 1:
			return new PTTLoginResponse(PTTLoginResponse.RESULT_WRONG_USER);
		case 7:
			return new PTTTimesyncResponse(System.currentTimeMillis());
		case 11:
			PTTStartCallResponse call = new PTTStartCallResponse(false, ((PTTStartCallRequest) req).type);
			call.setReason(PTTStartCallResponse.REASON_DENIED);
			return call;
		case 20:
			return answer(req, new PTTClientListResponse(((PTTClientListRequest) req).groupId));
		case 22:
			return new PTTGroupListResponse(id, c.user == null ? 0 : c.user.customer.id, new GroupDescriptor[0]);
		case 27:
			return simple(28, req, error);
		case 35:
			// the reply needs a request id to be written
			return ((PTTPositionUpdate) req).needsResponse() && req.hasPacketId() ? new PTTPositionUpdateResponse(id, null) : null;
		case 40:
			return new PTTInvokeResult(id, PTTInvokeResult.RESULT_EXCEPTION,
					serialize(new PTTRemoteException("not supported by the stand-in PTT server")));
		case 42:
			if (c.user == null)
				return null;
			// the answer for an unreachable partner: an empty session for the originator alone
			PTTSessionRequest session = new PTTSessionRequest(0, nextSessionId(), c.descriptor());
			session.setEmptySession();
			session.setAutoAccept(true);
			return session;
		case 52:
			return answer(req, new PTTSwitchStatusMessage(PTTSwitchStatusMessage.SWITCH_REJECTED, c.statusId));
		case 70:
			return req.hasPacketId() ? ((PTTMapRequest) req).newResponse(PTTMapResponse.CODE_ERROR) : null;
		case 81:
		case 88:
		case 89:
			return new PTTUpdateMessageResponse(Math.max(id, 0), error, "not supported by the stand-in PTT server");
		case 100:
			return ((PTTUpdateGroupRequest) req).newResponse(error);
		case 102:
			return new PTTSearchGroupResponse(id);
		case 104:
			PTTGroupResponse group = new PTTGroupResponse(id);
			group.setGroup(new GroupDescriptor(((PTTGroupRequest) req).getGroupId(), 0, ""));
			return group;
		case 106:
			// the clients read 1 as "refused" (CLI callbacks), other codes are not reported
			return ((PTTUpdateMyGroupRequest) req).newResponse(1);
		case 109:
			return answer(req, new PTTGroupRightsResponse());
		case 111:
			return ((PTTUpdateGroupMemberRequest) req).newResponse(error);
		case 120:
			return new PTTSearchUserResponse(id);
		default:
			return null;
		}
	}

	static byte[] serialize(Object o) {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bo);
			out.writeObject(o);
			out.close();
			return bo.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Marks reply as the answer to req when req came as a request (with an id). */
	static PTTPacket answer(PTTPacket req, PTTPacket reply) {
		if (req.hasPacketId())
			reply.setRequestId(req.getId());
		return reply;
	}

	static PTTPacket simple(int code, PTTPacket req, int result) {
		SimpleResponse r = new SimpleResponse(code);
		r.setResult(result);
		return answer(req, r);
	}

	int nextCallId() {
		return callIds.incrementAndGet();
	}

	int nextSessionId() {
		return sessionIds.incrementAndGet();
	}

	/* ---- sessions ---- */

	private void login(ServerConnection c, PTTPacket p) {
		PTTLoginRequest req = (PTTLoginRequest) p;
		if (c.user != null) {
			PTTLoginResponse again = new PTTLoginResponse(PTTLoginResponse.RESULT_ALREADY_LOGGED_IN);
			again.setLoggedInClientId(c.clientId);
			c.send(again);
			return;
		}
		Directory.User u = null;
		String hash = null;
		if (req.hasFlag(PTTLoginRequest.FLAG_USERNAME)) {
			boolean named = req.hasFlag(PTTLoginRequest.FLAG_CUSTOMER) && req.customer != null && req.customer.length() > 0;
			u = directory.findUser(directory.findCustomer(named ? req.customer : PTTProtocol.PUBLIC_CUSTOMER), req.username);
			hash = u == null ? null : u.passwordHash;
		} else if (req.hasFlag(PTTLoginRequest.FLAG_ID)) {
			u = directory.findUserByImsi(req.id);
			hash = u == null ? null : u.imsiPasswordHash;
		}
		String who = req.customer + "/" + (req.username != null ? req.username : req.id);
		if (u == null || hash == null || req.password == null
				|| !MD5.getMD5HexAscii(hash + c.clientId).equalsIgnoreCase(req.password)) {
			log.info("login refused for " + who + (u == null ? ": unknown user" : ": wrong password"));
			c.send(new PTTLoginResponse(PTTLoginResponse.RESULT_WRONG_USER));
			return;
		}
		if (req.versionMajor < 2) {
			c.send(new PTTLoginResponse(PTTLoginResponse.RESULT_CLIENT_TOO_OLD));
			return;
		}
		ServerConnection other = online(u.id);
		if (other != null) {
			// only the client that held that session may take it over
			if (req.getKickClientId() != other.clientId) {
				log.info("login refused for " + who + ": already logged in as client " + other.clientId);
				PTTLoginResponse busy = new PTTLoginResponse(PTTLoginResponse.RESULT_ALREADY_LOGGED_IN);
				busy.setLoggedInClientId(other.clientId);
				c.send(busy);
				return;
			}
			log.info("client " + c.clientId + " takes over the session of client " + other.clientId);
			other.send(new PTTBye(PTTBye.BYE_KICKED, "logged in again"));
			endSession(other);
			other.closeLater();
		}
		c.user = u;
		c.raw = !req.hasFlag(PTTLoginRequest.FLAG_STATUS);
		if (req.hasFlag(PTTLoginRequest.FLAG_STATUS) && directory.status(req.favoredStatusId) != null)
			c.statusId = req.favoredStatusId;
		else if (directory.status(u.lastStatusId) != null)
			c.statusId = u.lastStatusId;
		else
			c.statusId = directory.defaultStatus();
		u.lastStatusId = c.statusId;
		c.groupId = directory.startGroup(u);
		log.info("login " + u.customer.name + "/" + u.username + " as client " + c.clientId + ", group " + c.groupId);
		c.send(new PTTLoginResponse(c.descriptor(), u.customer.name, getUdpPort(), null));

		c.send(new PTTStatusListMessage(directory.statusVersion, directory.statusList()));
		groups.sendMyGroups(c);
		groups.sendRequests(c);
		int group = c.groupId;
		c.groupId = 0;
		enterGroup(c, group);
		showGroup(c);
		messages.deliverPending(c);
	}

	private void configure(ServerConnection c, PTTPacket p) {
		if (((PTTConfigureParameter) p).code == PTTConfigure.START_TLS) {
			// the client starts a TLS handshake next, which the stand-in can't answer
			log.warn("client " + c.clientId + " asks for TLS; the stand-in speaks plain TCP only (ptt.notls=true)");
			endSession(c);
			c.closeLater();
		}
	}

	private void bye(ServerConnection c, PTTPacket p) {
		log.info("bye from client " + c.clientId);
		endSession(c);
		c.closeLater();
	}

	/** After a read error or the end of the stream. */
	void connectionLost(ServerConnection c) {
		synchronized (lock) {
			endSession(c);
		}
		c.close();
	}

	/** Drops the session's presence; the stored user, groups and memberships stay. */
	void endSession(ServerConnection c) {
		if (c.ended)
			return;
		// ended first: the others hear of it, the leaving session gets nothing more
		c.ended = true;
		if (c.user != null) {
			log.info("logout " + c.user.username + " (client " + c.clientId + ")");
			int group = c.groupId;
			leaveGroup(c, 0);
			sessions.leaving(c);
			c.user.lastGroupId = group;
			c.user.lastStatusId = c.statusId;
		}
		connections.remove(c);
	}

	/** The logged-in session of the user, or null. */
	public ServerConnection online(int userId) {
		for (ServerConnection c : connections)
			if (c.isLoggedIn() && c.user.id == userId)
				return c;
		return null;
	}

	/** Logged-in sessions whose current group it is. */
	public List<ServerConnection> membersOf(int groupId) {
		List<ServerConnection> r = new ArrayList<ServerConnection>();
		if (groupId != 0)
			for (ServerConnection c : connections)
				if (c.isLoggedIn() && c.groupId == groupId)
					r.add(c);
		return r;
	}

	/** Logged-in sessions that have the group in their group list. */
	public List<ServerConnection> listing(Directory.Group g) {
		List<ServerConnection> r = new ArrayList<ServerConnection>();
		for (ServerConnection c : connections)
			if (c.isLoggedIn() && g.members.containsKey(c.user.id))
				r.add(c);
		return r;
	}

	public GroupDescriptor describe(Directory.Group g) {
		GroupDescriptor d = new GroupDescriptor(g.id, g.customer.id, g.name);
		d.setOwnerId(g.ownerId);
		d.type = g.type;
		d.isVoiceModerated = g.voiceModerated;
		d.isTextModerated = g.textModerated;
		d.isPositionModerated = g.positionModerated;
		d.isTemporary = g.temporary;
		d.isAwesome = g.awesome;
		d.onlineMemberCount = membersOf(g.id).size();
		return d;
	}

	/** The session's current group; group 0 is "no group". */
	GroupDescriptor currentGroup(ServerConnection c) {
		Directory.Group g = directory.group(c.user.customer, c.groupId);
		return g == null ? new GroupDescriptor(0, c.user.customer.id, "") : describe(g);
	}

	/** A user as the others see it: with its session's group and status, or offline. */
	public ClientDescriptor describeUser(int userId) {
		ServerConnection c = online(userId);
		if (c != null)
			return c.descriptor();
		Directory.User u = directory.user(userId);
		return new ClientDescriptor(u.id, u.customer.id, 0, 0, u.username, u.alias);
	}

	GroupRightsDescriptor rightsIn(int groupId, int userId) {
		Directory.Group g = directory.groups.get(groupId);
		Directory.Member m = g == null ? null : g.member(userId);
		return m != null ? m.rights() : new Directory.Member(userId).rights();
	}

	PTTClientListResponse clientList(int groupId) {
		PTTClientListResponse list = new PTTClientListResponse(groupId);
		for (ServerConnection o : membersOf(groupId))
			list.addClient(o.descriptor(), rightsIn(groupId, o.user.id));
		return list;
	}

	/** Sends the session its current group, that group's client list and the known positions there. */
	void showGroup(ServerConnection c) {
		c.send(new PTTUpdateCurrentGroup(currentGroup(c)));
		c.send(clientList(c.groupId));
		positions.sendKnown(c);
	}

	/**
	 * Takes the session out of its group: its call ends (the talker hears the reason when it is
	 * not 0), the others see it leave.
	 */
	void leaveGroup(ServerConnection c, int interruptReason) {
		int old = c.groupId;
		calls.leaving(c, interruptReason);
		if (old == 0)
			return;
		c.groupId = 0;
		for (ServerConnection o : membersOf(old))
			o.send(new PTTClientLeft(c.user.id));
		sendCount(old);
	}

	/** Puts the session (in no group) into the group and tells the others there. */
	void enterGroup(ServerConnection c, int groupId) {
		c.groupId = groupId;
		c.user.lastGroupId = groupId;
		if (groupId == 0)
			return;
		for (ServerConnection o : membersOf(groupId)) {
			if (o == c)
				continue;
			PTTUserChanged joined = new PTTUserChanged();
			joined.setUserId(c.user.id);
			joined.setClientDescriptor(c.descriptor());
			o.send(joined);
		}
		sendCount(groupId);
	}

	/** The online count of a group, to those that list it. */
	void sendCount(int groupId) {
		Directory.Group g = directory.groups.get(groupId);
		if (g == null)
			return;
		int count = membersOf(groupId).size();
		for (ServerConnection o : listing(g)) {
			PTTGroupChanged changed = new PTTGroupChanged();
			changed.setGroupId(groupId);
			changed.setNoUsersOnline(count);
			o.send(changed);
		}
	}

	/** Moves the session to another group (or 0) with all notifications. */
	void moveTo(ServerConnection c, int groupId, int interruptReason) {
		if (c.groupId != groupId) {
			leaveGroup(c, interruptReason);
			enterGroup(c, groupId);
		}
		showGroup(c);
	}

	private void switchStatus(ServerConnection c, PTTPacket p) {
		PTTSwitchStatusRequest req = (PTTSwitchStatusRequest) p;
		int type = PTTSwitchStatusMessage.SWITCH_REJECTED;
		if (directory.status(req.statusId) != null) {
			type = PTTSwitchStatusMessage.SWITCH_ACCEPTED;
			c.statusId = req.statusId;
			c.user.lastStatusId = req.statusId;
			for (ServerConnection o : membersOf(c.groupId)) {
				if (o == c)
					continue;
				PTTUserChanged changed = new PTTUserChanged();
				changed.setUserId(c.user.id);
				changed.setStatus(c.statusId);
				o.send(changed);
			}
		}
		c.send(answer(req, new PTTSwitchStatusMessage(type, c.statusId)));
	}

	private void clientListRequest(ServerConnection c, PTTPacket p) {
		int groupId = ((PTTClientListRequest) p).groupId;
		boolean known = directory.group(c.user.customer, groupId) != null;
		c.send(answer(p, known ? clientList(groupId) : new PTTClientListResponse(groupId)));
	}

	private void groupListRequest(ServerConnection c, PTTPacket p) {
		List<Directory.Group> list = directory.groups(c.user.customer);
		GroupDescriptor[] d = new GroupDescriptor[list.size()];
		for (int i = 0; i < d.length; i++)
			d[i] = describe(list.get(i));
		c.send(new PTTGroupListResponse(p.getId(), c.user.customer.id, d));
	}

	/**
	 * Arguments: an optional settings file (default: pttserver.properties from the class path)
	 * and the TCP ports (default: the "ports" setting, else 4374).
	 */
	public static void main(String[] args) throws Exception {
		String settingsFile = null;
		List<Integer> ports = new ArrayList<Integer>();
		for (String a : args) {
			if (a.matches("\\d+"))
				ports.add(Integer.valueOf(a));
			else
				settingsFile = a;
		}
		logToConsole();
		PttServer server = new PttServer(Directory.loadSettings(settingsFile));
		int[] p = new int[ports.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = ports.get(i);
		int[] bound = server.start(p);
		System.out.println("Stand-in PTT server on TCP " + Arrays.toString(bound) + ", UDP " + server.getUdpPort()
				+ "; plain TCP only: clients need ptt.notls=true");
		if (server.getRegistrationPort() >= 0)
			System.out.println("Registration: POST http://<host>:" + server.getRegistrationPort() + server.registration.getPath());
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}

	/** INFO to the console unless log4j is configured already. */
	private static void logToConsole() {
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		if (System.getProperty("log4j.configuration") == null && !root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new org.apache.log4j.ConsoleAppender(new org.apache.log4j.PatternLayout("%d{HH:mm:ss} %-5p %c{1} - %m%n")));
			root.setLevel(org.apache.log4j.Level.INFO);
		}
	}
}
