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

public class StressAdminClient extends InMemoryClient {

	int createdGroupCount = 0;
	
	Object countLock = new Object();
	
	private String prefix;

	public StressAdminClient(String name, Properties props, String prefix) {
		super();

		memoryProps = props;
		
		this.prefix = prefix;
	}
	
	public Vector<Integer> createTempGroups(int maxGroups) throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException {
		System.out.println("creating " + maxGroups + " temproary groups");
		Vector<Integer> groupIds = new Vector<Integer>();
		for (int i = 0; i < maxGroups; i++) {
			String groupName = this.prefix + "_GROUP_"+ i;
			GroupTO group = new GroupTO();
			group.setName( groupName );
		
			StressAdminGroupCreateCallback callback = new StressAdminGroupCreateCallback( this );
		
			getGroupListController().createNewGroup(group.getDescriptor(), callback );
		}	
		
		// Only successful creations counted by StressAdminGroupCreateCallback raise createdGroupCount. This
		// wait ends once maxGroups of them have arrived, and interrupts do not end it.
		synchronized( countLock ) {
			while( createdGroupCount < maxGroups ) {
				try {
					countLock.wait();					
				} catch (InterruptedException e) {
					// doesnt matter
				}
			}
		}
		
		// This matches with contains, so every own group whose name holds the prefix pattern is
		// returned, not only the ones created in this call.
		for (int i = 0; i < getGroupListController().getMyGroups().size(); i++) {
			if (((MyGroup)getGroupListController().getMyGroups().elementAt(i)).group.getGroupName().contains(this.prefix + "_GROUP_")) {
				groupIds.add( new Integer( ((MyGroup)getGroupListController().getMyGroups().elementAt(i)).group.getGroupId() ) );	
			}
		}
		
		return groupIds;
	}

	public void cleanup() {

		System.out.println(" --- cleaning up... --- ");

		try {
			//delete users
			System.out.println("delete users");
			for (UserTO user : getUserEditor().getAllUsers()) {
				if (user.getUsername().startsWith(prefix + "_USER_")) {
					// A missing user is logged and skipped; other errors end the whole cleanup in
					// the outer handlers.
					try {
						System.out.println("delete user: "+user.getUsername());
						getUserEditor().deleteUser(user.getUserId());
					} catch (ObjectNotExistsException e) {
						System.out.println(" --- stresstest user cleanup error: "+user.getUsername()+ " --- ");
						e.printStackTrace();
					}
				}
			}
			// wait until all users are deleted
			boolean userRemaining = true;
			// Polls every 100 ms until no user with the prefix is listed; there is no time limit.
			while(userRemaining){
				userRemaining = false;
				for (ListIterator<UserTO> iterator = getUserEditor().getAllUsers().listIterator(); iterator.hasNext(); ) {
					if (iterator.next().getUsername().startsWith(prefix + "_USER_")) {
						Thread.sleep(100);
						userRemaining = true;
						break;
					}
				}
			}
			System.out.println("users deleted");

			//delete groups
			System.out.println("delete groups");
			// Groups are deleted only after all prefixed users are gone. Each temporary user has
			// one of these groups as its active group.
			for (MyGroup myGroup : (Vector<MyGroup>) getGroupListController().getMyGroups())
				if (myGroup.group.getGroupName().startsWith(prefix + "_GROUP_")) {
					System.out.println("delete group: " + myGroup.group.getGroupName());
					getGroupListController().deleteGroup(myGroup.group.getGroupId(), null);
				}
			System.out.println("groups deleted");

		} catch (InterruptedException e) {
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 1 ###");
			e.printStackTrace();
		} catch (PTTRemoteException e) {
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 2 ###");
			e.printStackTrace();
		} catch (AccessDeniedException e) {
			System.out.println("### ERROR: could not connect admin interface for server cleanup. 3 ###");
			e.printStackTrace();
		}
	}
	
	public void connectAdmin(long timeout) {
		System.out.println("connect admin");
		
		startClient();
		
		String host = getProperty("host");
		int port = Integer.parseInt(getProperty("port"));
		String customer = getProperty("customer");
		String username = getProperty("user");
		String password = getProperty("password");
	
		PTTConnectData connectData = new PTTConnectData(host, port, false);
		PTTLoginData loginData = new PTTLoginData(customer,username, password);
		
		setAccount(connectData, loginData);
	
		try {
			// The process exits with status 1 on timeout or session error, and with 0 on
			// interrupt.
			boolean connected = waitUntilConnected(timeout);
			
			if (!connected) {
				System.out.println("Cant connect to Server!");
				System.exit(1);
			}
			
		} catch (InterruptedException e) {
			System.exit(0);
		}
		
		Set<Integer> rights = null;
		try {
			rights = getUserSession().getRightCodes();
		} catch (PTTRemoteException e) {
			System.out.println(e.getMessage());
			System.exit(1);
		}
		
		
		// Right code 1 is required; without it the process exits.
		if ( rights.contains(AccessRightCodes.ADMIN_USER) == false) {
			System.out.println("Error: Given user is not admin");
			System.exit(1);
		}
		
		System.out.println("admin connected");
	}

	public Vector<UserTO> createTempUsers(Vector<Integer> groupIds) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException {		
		Vector<UserTO> users = new Vector<UserTO>();
		
		System.out.println("creating " + memoryProps.getProperty("users", "100") + " temporary users");
		
		// The user count comes from the "users" property, default 100.
		for (int i = 0; i < Integer.parseInt( memoryProps.getProperty("users", "100") ); i++) {
			UserTO user = new UserTO();
			
			user.setUsername( this.prefix + "_USER_"+ i );
			user.setAlias( this.prefix + "_USER_"+ i );
			// The password is the MD5 hex of the lower-cased username; for prefix "T", user 0 gets
			// the hash of "t_user_0".
			user.setPassword( MD5.getMD5HexAscii( ""+(this.prefix + "_USER_"+ i).toLowerCase() ) );

			// Groups are assigned round robin: with 3 groups, user 4 gets index 1. An empty
			// groupIds throws ArithmeticException.
			user.setActiveGroupId( groupIds.elementAt( i % groupIds.size() ).intValue() );
			user.setUserId( getUserEditor().createUser(user) );
			
			users.add(i, user);
		}		
		
		return users;
	}

	public void stop() {
		System.out.println("stop admin");
		if (isConnected())
			stopClient();
	}
}
