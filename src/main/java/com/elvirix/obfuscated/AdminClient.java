package com.elvirix.obfuscated;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessRightCodes;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DataFieldFormatException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Admin session that creates and deletes a run's temporary users and groups, named prefix_USER_n
 * and prefix_GROUP_n.
 */
public class AdminClient extends InMemoryClient {
	int createdGroupCount = 0;

	Object countLock = new Object();
	private String prefix;

	public AdminClient(final String name, final Properties memoryProps, final String prefix) {
		super();
		this.memoryProps = memoryProps;
		this.prefix = prefix;
	}

	/**
	 * Blocks until count creations are confirmed through AdminGroupCreateCallback. Only successful
	 * responses count toward count.
	 */
	public Vector<Integer> createGroups(final int count)
			throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException {
		System.out.println("creating " + count + " temproary groups");
		final Vector<Integer> groupIds = new Vector<Integer>();

		for (int n = 0; n < count; n++) {
			final String groupname = prefix + "_GROUP_" + n;
			final GroupTO cg = new GroupTO();
			cg.setName(groupname);
			final AdminGroupCreateCallback cb = new AdminGroupCreateCallback(this);
			getGroupListController().createNewGroup(cg.getDescriptor(), cb);
		}
		synchronized (countLock) {
			while (createdGroupCount < count) {

				try {
					// Interrupts are ignored; the loop keeps waiting until enough confirmations
					// arrive.
					countLock.wait();
				} catch (final InterruptedException e) {
				}
			}
		}

		// Collects every group of this admin whose name contains prefix_GROUP_, not only those
		// made by this call.
		for (int i = 0; i < getGroupListController().getMyGroups().size(); i++) {
			if (((MyGroup) getGroupListController().getMyGroups().elementAt(i)).group.getGroupName()
					.contains(prefix + "_GROUP_")) {
				groupIds.add(((MyGroup) getGroupListController().getMyGroups().elementAt(i)).group.getGroupId());

			}
		}
		return groupIds;
	}

	/**
	 * Users are deleted first, and groups only once the server lists no prefixed user. Errors are
	 * printed and not thrown.
	 */
	public void cleanup() {
		System.out.println(" --- cleaning up... --- ");
		try {

			// delete user1...n
			System.out.println("delete users");
			for (final UserTO u : getUserEditor().getAllUsers()) {
				if (u.getUsername().startsWith(prefix + "_USER_")) {
					try {
						System.out.println("delete user: " + u.getUsername());
						getUserEditor().deleteUser(u.getUserId());
					} catch (final ObjectNotExistsException e) {
						System.out.println(" --- stresstest user cleanup error: " + u.getUsername() + " --- ");
						e.printStackTrace();
					}
				}
			}

			// check every 100 ms if there are still temporary users
			// if => sleep a while
			// if not end loop
			boolean tempUserFound = true;
			// Polls every 100 ms and leaves only when no prefixed user is listed.
			while (tempUserFound) {
				tempUserFound = false;
				final ListIterator<UserTO> i = getUserEditor().getAllUsers().listIterator();
				while (i.hasNext()) {
					final UserTO temp = i.next();
					if (temp.getUsername().startsWith(prefix + "_USER_")) {
						tempUserFound = true;
						Thread.sleep(100);
						break;
					}
				}
			}

			System.out.println("users deleted");

			// delete group1...n
			System.out.println("delete groups");
			for (final MyGroup g : (Vector<MyGroup>) getGroupListController().getMyGroups()) {
				if (g.group.getGroupName().startsWith(prefix + "_GROUP_")) {
					System.out.println("delete group: " + g.group.getGroupName());
					// With a null callback, the deletion results are not awaited.
					getGroupListController().deleteGroup(g.group.getGroupId(), null);
				}
			}

			System.out.println("groups deleted");
		} catch (final InterruptedException ex) {
			System.out
					.println("### ERROR: could not connect admin interface for server cleanup. 1 ###");
			ex.printStackTrace();
		} catch (final PTTRemoteException e) {
			System.out
					.println("### ERROR: could not connect admin interface for server cleanup. 2 ###");
			e.printStackTrace();
		} catch (final AccessDeniedException e) {
			System.out
					.println("### ERROR: could not connect admin interface for server cleanup. 3 ###");
			e.printStackTrace();
		}
	}

	/**
	 * Exits the JVM with status 1 on timeout, on a session error or for a user without right code
	 * 1. Interruption exits with 0.
	 */
	public void connect(final long connectionTimeout) {
		System.out.println("connect admin");
		this.startClient();
		setAccount(//
				new PTTConnectData(getProperty("host"), Integer.parseInt(getProperty("port")), false), //
				new PTTLoginData(getProperty("customer"), getProperty("user"), getProperty("password")));
		try {
			final boolean finished = waitUntilConnected(connectionTimeout);
			if (!finished) {
				System.out.println("Cant connect to Server!");
				System.exit(1);
			}
		} catch (final InterruptedException e) {
			System.exit(0);
		}

		Set<Integer> codes = null;
		try {
			codes = getUserSession().getRightCodes();
		} catch (final PTTRemoteException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}

		// right code 1 marks an admin
		if (!codes.contains(AccessRightCodes.ADMIN_USER)) {
			System.out.println("Error: Given user is not admin");
			System.exit(1);
		}

		System.out.println("admin connected");

	}

	/**
	 * Creates the number of users given by property users, default 100. User n gets groupIds[n mod
	 * size] as active group, so with 3 groups, users 0, 3 and 6 share the first. An empty groupIds
	 * throws ArithmeticException.
	 */
	public Vector<UserTO> createUsers(final Vector<Integer> groupIds)
			throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException,
			DataFieldFormatException {
		final Vector<UserTO> users = new Vector<>();
		System.out.println("creating " + getProperty("users", "100") + " temporary users");
		for (int n = 0; n < Integer.parseInt(getProperty("users", "100")); n++) {
			final UserTO tempUser = new UserTO();
			tempUser.setUsername(prefix + "_USER_" + n);
			tempUser.setAlias(prefix + "_USER_" + n);
			// The password is the MD5 hex of the lowercased user name.
			tempUser.setPassword(MD5.getMD5HexAscii("" + (prefix + "_USER_" + n).toLowerCase()));
			tempUser.setActiveGroupId(groupIds.elementAt(n % groupIds.size()));
			tempUser.setUserId(getUserEditor().createUser(tempUser));
			users.add(n, tempUser);
		}
		return users;
	}

	public void stop() {
		System.out.println("stop admin");
		// The client is stopped only if it is connected.
		if (this.isConnected()) {
			this.stopClient();
		}
	}

}
