// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessRightCodes;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DataFieldFormatException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: the admin calls
 * over the PTT connection (40 → 41, as ProxyFactory makes them: Java-serialised argument array,
 * result or exception). Only the calls the project makes are there, on the stand-in's own users
 * of the caller's customer: UserSession.getRightCodes for everyone, and UserEditor.createUser,
 * getAllUsers, deleteUser and getWaypoints for users with right code 1 (else
 * AccessDeniedException). Any other call is answered with a PTTRemoteException.
 */
class InvokeHandlers {
	private static final Log log = LogFactory.getLog(InvokeHandlers.class);

	private final PttServer server;
	private final Directory directory;

	InvokeHandlers(PttServer server) {
		this.server = server;
		this.directory = server.directory;
		server.on(40, this::invoke);
	}

	private void invoke(ServerConnection c, PTTPacket p) {
		PTTInvokeRequest req = (PTTInvokeRequest) p;
		String call = req.intf + "." + req.method;
		int result = PTTInvokeResult.RESULT_NORMAL;
		Object value;
		try {
			value = call(c, call, readArgs(req.args));
		} catch (PTTRemoteException | AccessDeniedException | ObjectNotExistsException | UniqueKeyViolationException
				| DataFieldFormatException e) {
			result = PTTInvokeResult.RESULT_EXCEPTION;
			value = e;
		} catch (IOException | ClassNotFoundException | RuntimeException e) {
			// unreadable or mistyped arguments: the one exception every remote method declares
			result = PTTInvokeResult.RESULT_EXCEPTION;
			value = new PTTRemoteException(call + " failed on the stand-in PTT server: " + e);
		}
		log.info(c.user.username + " calls " + call + ": " + (result == PTTInvokeResult.RESULT_NORMAL ? "done" : value));
		c.send(new PTTInvokeResult(req.hasPacketId() ? req.getId() : 0, result, PttServer.serialize(value)));
	}

	private Object call(ServerConnection c, String call, Object[] args) throws PTTRemoteException, AccessDeniedException,
			ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException {
		switch (call) {
		case "UserSession.getRightCodes":
			arg(call, args, -1, 0, Object.class);
			return new TreeSet<Integer>(c.user.rightCodes);
		case "UserEditor.createUser":
			requireAdmin(c, call);
			return createUser(c, arg(call, args, 0, 1, UserTO.class));
		case "UserEditor.getAllUsers":
			arg(call, args, -1, 0, Object.class);
			requireAdmin(c, call);
			List<UserTO> all = new ArrayList<UserTO>();
			for (Directory.User u : directory.users(c.user.customer))
				all.add(describe(u));
			return all;
		case "UserEditor.deleteUser":
			requireAdmin(c, call);
			deleteUser(c, arg(call, args, 0, 1, Integer.class));
			return null;
		case "UserEditor.getWaypoints":
			requireAdmin(c, call);
			Directory.User u = user(c, arg(call, args, 0, 3, Integer.class));
			return server.positions.waypoints(u.id, arg(call, args, 1, 3, Date.class), arg(call, args, 2, 3, Date.class));
		default:
			throw new PTTRemoteException("not supported by the stand-in PTT server: " + call);
		}
	}

	/** The i-th of count arguments (i = -1: only checks the count); null stays null. */
	private static <T> T arg(String call, Object[] args, int i, int count, Class<T> type) throws PTTRemoteException {
		if (args.length != count || (i >= 0 && args[i] != null && !type.isInstance(args[i])))
			throw new PTTRemoteException("wrong arguments for " + call);
		return i < 0 ? null : type.cast(args[i]);
	}

	private static void requireAdmin(ServerConnection c, String call) throws AccessDeniedException {
		if (!c.user.rightCodes.contains(AccessRightCodes.ADMIN_USER))
			throw new AccessDeniedException(call + " needs the administrator right");
	}

	/** The argument array. */
	static Object[] readArgs(byte[] data) throws IOException, ClassNotFoundException {
		if (data == null || data.length == 0)
			return new Object[0];
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		Object args = in.readObject();
		// ProxyFactory writes null for a method without parameters
		return args == null ? new Object[0] : (Object[]) args;
	}

	/** A user of the caller's customer. */
	private Directory.User user(ServerConnection c, Integer id) throws ObjectNotExistsException {
		Directory.User u = id == null ? null : directory.user(id);
		if (u == null || u.customer != c.user.customer)
			throw new ObjectNotExistsException(ObjectNotExistsException.USER, "no user " + id);
		return u;
	}

	static UserTO describe(Directory.User u) {
		UserTO to = new UserTO();
		to.setUserId(u.id);
		to.setUsername(u.username);
		to.setAlias(u.alias);
		to.setImsi(u.imsi);
		to.setEmail(u.email);
		to.setActiveGroupId(u.lastGroupId > 0 ? u.lastGroupId : -1);
		to.setHomeLon(u.homeLon);
		to.setHomeLat(u.homeLat);
		if (!u.rightCodes.isEmpty())
			to.addRightCodes(u.rightCodes);
		return to;
	}

	/**
	 * A new user of the caller's customer. The password is taken as the clients keep it
	 * (MD5hex(password + lower(username))) when it is an MD5 string, else as the plain password. The
	 * active group, if given, becomes a membership and the group of the first login.
	 */
	private int createUser(ServerConnection c, UserTO to) throws ObjectNotExistsException, UniqueKeyViolationException,
			DataFieldFormatException {
		String name = to == null || to.getUsername() == null ? "" : to.getUsername().trim();
		if (!Directory.isValidUsername(name))
			throw new DataFieldFormatException(DataFieldFormatException.USER_USERNAME);
		if (directory.findUser(c.user.customer, name) != null)
			throw new UniqueKeyViolationException(UniqueKeyViolationException.USER_NAME);
		String imsi = to.getImsi() == null || to.getImsi().trim().length() == 0 ? null : to.getImsi().trim();
		if (imsi != null && directory.findUserByImsi(imsi) != null)
			throw new UniqueKeyViolationException(UniqueKeyViolationException.IMSI);
		Directory.Group group = null;
		if (to.getActiveGroupId() > 0) {
			group = directory.group(c.user.customer, to.getActiveGroupId());
			if (group == null)
				throw new ObjectNotExistsException(ObjectNotExistsException.GROUP, "no group " + to.getActiveGroupId());
		}
		String alias = to.getAlias() == null || to.getAlias().trim().length() == 0 ? name : to.getAlias().trim();
		Directory.User u = directory.addUser(c.user.customer, name, alias);
		u.imsi = imsi;
		String password = to.getPassword() == null ? "" : to.getPassword();
		if (MD5.isMD5String(password))
			u.passwordHash = password;
		else
			u.setPassword(password);
		String imsiPassword = to.getPasswordImsi();
		if (imsi != null && imsiPassword != null && imsiPassword.length() > 0)
			u.imsiPasswordHash = MD5.isMD5String(imsiPassword) ? imsiPassword : MD5.getMD5HexAscii(imsiPassword + imsi.toLowerCase());
		u.rightCodes.addAll(to.getRightCodes());
		u.email = to.getEmail();
		u.homeLon = to.getHomeLon();
		u.homeLat = to.getHomeLat();
		if (group != null) {
			directory.join(group, u.id, 3);
			u.lastGroupId = group.id;
		}
		log.info(c.user.username + " creates user " + u.id + " " + name + (group == null ? "" : " in group " + group.name));
		return u.id;
	}

	/** Effective at once: its session ends, its memberships, messages and positions go. */
	private void deleteUser(ServerConnection c, Integer id) throws ObjectNotExistsException, AccessDeniedException {
		Directory.User u = user(c, id);
		if (u == c.user)
			throw new AccessDeniedException("a user can't delete itself");
		ServerConnection session = server.online(u.id);
		if (session != null) {
			session.send(new PTTBye(PTTBye.BYE_KICKED, "account deleted"));
			server.endSession(session);
			session.closeLater();
		}
		List<Directory.Group> requested = new ArrayList<Directory.Group>();
		for (Directory.Group g : directory.groupsOf(u))
			if (g.member(u.id).status == 1)
				requested.add(g);
		directory.removeUser(u);
		for (Directory.Group g : requested)
			server.groups.refreshRequests(g);
		server.messages.forget(u.id);
		server.positions.forget(u.id);
		log.info(c.user.username + " deletes user " + u.id + " " + u.username);
	}
}
