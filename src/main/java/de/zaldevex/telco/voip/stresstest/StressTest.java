package de.zaldevex.telco.voip.stresstest;

import com.elvirix.obfuscated.ActionLoop;
import com.elvirix.obfuscated.CleanupThread;
import com.elvirix.obfuscated.ClientConnectedListener;
import com.elvirix.obfuscated.SilentAudioFactory;
import com.elvirix.obfuscated.StressTestConfig;
import com.elvirix.obfuscated.StressTestGroupCreateCallback;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessRightCodes;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DataFieldFormatException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupTO;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UniqueKeyViolationException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the more or less the entry point class for Stresstest
 * 
 * It starts with an in memory client and creates users and temporary groups to use during this test
 * Thereafter it creates a number of dummy clients and runs an action loop for each of them.
 * When the test is finished, the temporary users and groups are removed from the server again.
 */
public class StressTest{
	
	private static InMemoryClient adminClient;
		
	public static ExecutorService threadPool;
	
	static StressTestConfig clientProvider;
	
	public static String propertiesFile = "./stresstest.properties";
	
	public static int testMinutes = -1;
	
	public static String PREFIX = "STRESSTEST";
	
	public static Properties properties = new Properties();
	
	// values given as command-line options; these take precedence over the properties file
	private static Properties argProperties = new Properties();
	
	private static boolean cleanupMode = false;
	
	// our temporary datastructures
	static Map<Integer, GroupTO> groups = new HashMap<Integer, GroupTO>();
	static Map<Integer, UserTO> users = new HashMap<Integer, UserTO>();
	
	// client controller
	static Map<Integer, InMemoryClient> clients = new HashMap<Integer, InMemoryClient>();
	static Map<Integer, ActionLoop> runners = new HashMap<Integer, ActionLoop>();
	
	public static Vector<Integer> groupIds = new Vector<Integer>();
	
	// wav files used for simulated recordings
	public static File[] waveFiles = null;
	
	private static final Log log = LogFactory.getLog(StressTest.class);
	
	public static ClientDescriptor clientDescriptor = null;
	
	// set when the test ends; the cleanup then stops the admin client
	private static boolean finished = false;
	
	private static int userCount = -1;
	
	public static int createdGroups = 0;
	
	public static Object lock = new Object();
	
	
	
	public static void main(String[] args) {
		
		// we need an in memory client for getting the right and making account changes
		adminClient = new InMemoryClient();
		parseArgs(adminClient, args);
		
		loadConfig();
		properties.putAll(argProperties);
		
		// we add the prefix from properties file to the STRESSTEST_ string
		// so we can use different config sets here
		if(!cleanupMode && properties.getProperty("prefix") != null) {
			// The prefix is extended only outside cleanup mode. Cleanup mode then matches
			// "STRESSTEST_" and so removes the users of every config set, e.g. both
			// STRESSTEST_A_USER_0 and STRESSTEST_USER_0.
			PREFIX += "_" + properties.getProperty("prefix");
		}
		
		adminClient.addConnectorListener(new ClientConnectedListener());
		
		System.out.println("start client");
		adminClient.startClient();

		adminClient.setAccount(
				new PTTConnectData(properties.getProperty( "host"), Integer.parseInt(properties.getProperty( "port")), false), 
				new PTTLoginData(properties.getProperty( "customer"), properties.getProperty( "user"), properties.getProperty( "password"))
		);

		try{
			// wait for the admin client to be connected
			if(!adminClient.waitUntilConnected(5000)){
				log.error("Cant connect to Server!");
				System.exit(1);
			};
		}catch (InterruptedException e) {
			System.exit(0);
		}
		
		// make sure user is an admin (right code 1)
		Set<Integer> rights=null;
		try{
			rights = adminClient.getUserSession().getRightCodes();
		} catch(PTTRemoteException pttre){
			log.error(pttre.getMessage());
			System.exit(1);
		}
		if(!rights.contains(AccessRightCodes.ADMIN_USER)) {
			log.error("Error: Given user is not admin");
			System.exit(1);
		}
		
		// when Cleanup mode was chosen, only do this and quit
		if(cleanupMode) {
			// This is set first so that runCleanupMode stops the admin client when it is done.
			finished = true;
			runCleanupMode();
			
			System.exit(0);
		}
		
		// --- delete users and groups IM memory map is empty, but they may exist on the Server!, 
		cleanup();
		
		// if aborted by strg+c shutdown hook will be caled
		Runtime.getRuntime().addShutdownHook(new CleanupThread());
		
		// get list of wave files to be played as recordings
		String[] names = (new File(properties.getProperty( "wavedir", "."))).list();
		if(names==null){
			System.out.println(" ### Specified WAV_DIR does not exist or is not a directory. ### ");
			System.exit(1);
		}
		
		
		List<File> waveList = new LinkedList<File>();
		for (int i=0; i < names.length; i++){
			File testfile = new File(properties.getProperty( "wavedir", ".")+"/" + names[i] );
			// Only regular files whose names end in lower-case "wav" are taken.
			if (testfile.exists() && testfile.isFile() && testfile.getName().endsWith("wav")){
				waveList.add(testfile);
			}
		}
		//extract to Array
		waveFiles = new File[waveList.size()];
		waveFiles = waveList.toArray(waveFiles);
		
		if(waveFiles==null|| waveFiles.length < 1 ){
			log.error(" ### ERROR no wave files loaded. aborting ### ");
			// Nothing has been created on the server yet at this point.
			System.exit(1);
		}
		
		try{
			// here sequential creating groups and user
			createGroups();
			createUsers();
			
			
		} catch (Exception e){
			log.error(" --- ERROR on creating group or users. Cleaning up --- ");
			e.printStackTrace();
		
			return;
		}
		// The admin client is stopped while the test runs. connectAdmin starts it again for the
		// cleanup, since it reconnects only a stopped client.
		adminClient.stopClient();
		
		// and start all the logged in clients		
		
		System.out.println( " --- Starting " + users.size() + " Clients --- ");
		boolean startupAborted = false;
				
		for (int nextIndex : users.keySet()){
			InMemoryClient dummy = new InMemoryClient();
			dummy.setAudioFactory(new SilentAudioFactory());
			dummy.startClient();
			dummy.setAccount(
					new PTTConnectData(properties.getProperty( "host"), Integer.parseInt(properties.getProperty( "port")), false),
					new PTTLoginData(properties.getProperty( "customer"), PREFIX + "_USER_" + nextIndex , "")
			);
			clients.put(nextIndex, dummy);
			
			try {
				// those clients need to be connected before we can run the actionloops
				if(dummy.waitUntilConnected(10000)) { // 10 sek timeout here
					// give system 10 msecs after each connection for recovery
					Thread.sleep(10); 
				} else {
					System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
					System.out.println(" ### Error connecting client. Server or load generator overloaded. aborting ### ");
					System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
					startupAborted = true;
					// Clients already connected keep running, no action loops are started, and
					// main goes straight to finishing.
					break;
				}
				
			} catch (InterruptedException ie) {
				System.out.println(" ### Interupted Connection attempt. Initiating shutdown ### ");
				startupAborted = true;
				break;
			}
			
		}
		
		if(!startupAborted) {
			startClients();
			
			// With the default of -1, or 0, the test runs until Return is pressed.
			if(testMinutes > 0) {
				System.out.println(" --- Testing for the next " + testMinutes + " minutes --- ");
				try {
					// The product is an int. For example, 30 minutes gives 1,800,000 ms, and
					// values up to 35791 minutes fit.
					Thread.sleep(testMinutes * 60 * 1000); // this is milliseconds
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
				System.out.println(" --- Press return to finish the test --- ");
				System.out.println(" \n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n ");
					
				// wait until return is pressed
				BufferedReader console  = new BufferedReader(new InputStreamReader(System.in));
				try {
					console.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		System.out.println( " --- finishing test --- ");
		
		// This must be set before System.exit, which runs the registered shutdown hooks, so that a
		// cleanup during shutdown also stops the admin client.
		finished = true;
		
		
		System.exit(0);

	}

	/**
	 * Loads the Config to our local var
	 */
	private static void loadConfig() {
		try {
			// A missing or unreadable file is only printed. Loading continues with defaults, but
			// main then fails parsing a null "port" unless -p gives one.
			FileInputStream in = new FileInputStream(propertiesFile);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(properties.getProperty("timelimit") != null) {
			// A "timelimit" in the properties file overrides any -t option, because loadConfig
			// runs after parseArgs.
			testMinutes = Integer.parseInt(properties.getProperty("timelimit"));
		}
		
		if(properties.getProperty("cleanupModus") != null) {
			cleanupMode = Boolean.parseBoolean(properties.getProperty("cleanupModus"));
		}
		
		userCount = Integer.parseInt(properties.getProperty( "users", "100" ));
		
		// The pool has one thread per configured user. Executors rejects a user count of 0 or less
		// with an IllegalArgumentException.
		threadPool = Executors.newFixedThreadPool(userCount);
		
		clientProvider = new StressTestConfig(properties);
	}

	/**
	 * Parses the command line arguments.
	 * 
	 * @param args
	 */
	private static void parseArgs(J2SEClient client, String[] args) {
		for (int i = 0; i < args.length; i++) {
			// Help is printed, but parsing continues and the program still runs.
			if (args[i].equals("-?") || args[i].equals("--help")) {

				System.out.println("Usage: \n    java -jar pttstresstest.jar -P <properties_file> -h <host> -p <port>"
						+ " -c <customer> -u <admin_user> -x <admin_password> -t <minutes>\n" + " All params optional. defaults:\n"
						+ "    -P : \t" + propertiesFile + "\n" + "    -h : \tpttserver.example\n" + "    -p : \t4374\n"
						+ "    -t : \tunlimited\n" + " --- \n\n");
			}
			
			// A flag with no value after it is ignored. A matched flag consumes its value through
			// i++.
			if (args[i].equals("-P") && args.length > (i + 1)) {
				propertiesFile = args[i + 1];
				System.out.println("Using " + args[i+1] + " as stresstest.properties");
				i++;
			}
			
			if (args[i].equals("-h") && args.length > (i + 1)) {
				client.setProperty("ptt.host", args[i+1]);
				argProperties.setProperty("host", args[i+1]);
				System.out.println("Using " + args[i+1] + " as PTTServer");
				i++;
			}
			if (args[i].equals("-p") && args.length > (i + 1)) {
				client.setProperty("ptt.port", args[i+1]);
				argProperties.setProperty("port", args[i+1]);
				System.out.println("Using " + args[i+1] + " as PTTServer port");
				i++;
			}
			if (args[i].equals("-c") && args.length > (i + 1)) {
				client.setProperty("ptt.customer", args[i+1]);
				argProperties.setProperty("customer", args[i+1]);
				i++;
			}
			if (args[i].equals("-u") && args.length > (i + 1)) {
				client.setProperty("ptt.user", args[i+1]);
				argProperties.setProperty("user", args[i+1]);
				i++;
			}
			if (args[i].equals("-x") && args.length > (i + 1)) {
				client.setProperty("ptt.password", args[i+1]);
				argProperties.setProperty("password", args[i+1]);
				i++;
			}
			if (args[i].equals("-t") && args.length > (i + 1)) {
				testMinutes = Integer.parseInt(args[i+1]);
				i++;
			}
		}
	}
	
	
	/**
	 * create the action loop threads
	 */
	private static void startClients() {
		for (int id : clients.keySet()) {
				InMemoryClient client=clients.get(id);
				// Each loop gets its own copy of the config.
				ActionLoop runner = new ActionLoop(client, clientProvider.copy());
				(new Thread(runner)).start();
				runners.put(id, runner);
			
		}
		
	}

	/**
	 * Creates the temporary groups and waits until the callbacks have reported all of them,
	 * then collects the ids of the created groups.
	 * 
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws UniqueKeyViolationException
	 */
	static void createGroups() throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException {
		int groupCount = Integer.parseInt( properties.getProperty( "groups", "10"));
		GroupTO newGroup =null;
		
		System.out.println("creating " + groupCount + " temproary groups");
		for (int i = 0; i < groupCount; i++) {
			String nextName = PREFIX+"_GROUP_" + i;
		
			newGroup = new GroupTO();
			newGroup.setName(nextName);
			StressTestGroupCreateCallback callback = new StressTestGroupCreateCallback();
			adminClient.getGroupListController().createNewGroup(newGroup.getDescriptor(), callback);
			groups.put(i, newGroup);
		}
		
		// we wait until all StressTestGroupCreateCallback added the new temporary Group
		synchronized (lock) {
			// Interrupts are swallowed and the wait resumes, so this returns only once
			// createdGroups reaches groupCount. With groupCount 0 it does not wait at all.
			while(createdGroups < groupCount){
				try {
					lock.wait();
				} catch (InterruptedException e) {
					//nothing should happen here 
				}
			}
		}
		
		// Groups are picked up by name from the admin's list in list order, so groupIds need not
		// follow the creation index.
		for (int i = 0 ; i < adminClient.getGroupListController().getMyGroups().size(); i++) {
			
			if (( (MyGroup)adminClient.getGroupListController().getMyGroups().elementAt(i)).group.getGroupName().contains(PREFIX +"_GROUP_" )){
				groupIds.add(new Integer(( (MyGroup)adminClient.getGroupListController().getMyGroups().elementAt(i)).group.getGroupId())) ;
			}
		}
		
	}

	/**
	 * we create the users here
	 * 
	 * @throws ObjectNotExistsException 
	 * @throws PTTRemoteException 
	 * @throws DataFieldFormatException 
	 * @throws UniqueKeyViolationException 
	 * @throws AccessDeniedException 
	 */
	static void createUsers()  throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException, UniqueKeyViolationException, DataFieldFormatException  {
		
		System.out.println("creating " + properties.getProperty( "users", "100") + " temporary users");
		// The count is re-read on every pass with the same default of 100 that loadConfig uses for
		// userCount.
		for (int i = 0; i < Integer.parseInt(properties.getProperty( "users", "100")); i++) {
			UserTO to = new UserTO();
			to.setUsername(PREFIX + "_USER_" + i);
			to.setAlias(PREFIX + "_USER_" + i);
			// The stored password is the MD5 hex of the lower-cased user name.
			to.setPassword(MD5.getMD5HexAscii("" + (PREFIX + "_USER_" + i).toLowerCase()));
			// At least one group must have been collected, or the modulo divides by zero. Users
			// are assigned round-robin: with 10 groups, user 13 gets groupIds[3].
			to.setActiveGroupId(groupIds.elementAt(i % groupIds.size()));
			to.setUserId(adminClient.getUserEditor().createUser(to));
			users.put(i, to);
	
		}
		
	}
	
	/**
	 * This deletes all users whose names start with the prefix and all groups of the admin
	 */
	static void runCleanupMode(){
		log.info(" --- cleanup modus --- ");
		try {
			connectAdmin(10000);
		
			
			log.info("delete users");
			List<UserTO> currentUsers = adminClient.getUserEditor().getAllUsers();
			for(UserTO uto : currentUsers) {
				if(uto.getUsername().startsWith(PREFIX+"_")) {
					try{
						log.info("delete user: " + uto.getUsername());
						adminClient.getUserEditor().deleteUser(uto.getUserId());
					} catch(ObjectNotExistsException onee) {
						log.error(" --- stresstest user cleanup error: " + uto.getUsername() + " --- ");
						onee.printStackTrace();
					} 
				}
			}
			// wait until the server no longer lists any of the deleted users
			boolean recheck = true;
			// This polls every 100 ms with no upper bound until the server lists no user with the
			// prefix.
			while(recheck) {
				recheck = false;
				
				ListIterator<UserTO> li = adminClient.getUserEditor().getAllUsers().listIterator();
				while(li.hasNext()) {
					UserTO toState = li.next();
					if(toState.getUsername().startsWith(PREFIX+"_")) {
						Thread.sleep(100);
						recheck = true;
						break;
					}
				}
			}
			log.info("users deleted");
			
			Vector<MyGroup> myGroups = adminClient.getGroupListController().getMyGroups();
			log.info("delete groups");
			// Unlike cleanup(), this deletes every group in the admin's list, whatever its name.
			for(MyGroup group : myGroups) {
				log.info("delete group: " + group.group.getGroupName());
				adminClient.getGroupListController().deleteGroup(group.group.getGroupId(), null);
				
			}
			log.info("groups deleted");
			
			if(finished) {
				adminClient.stopClient();
			}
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
	
	
	/**
	 * This reconnects the admin account if it is not started
	 * 
	 * @param timeoutMilliseconds
	 * @throws InterruptedException 
	 * @throws AccessDeniedException 
	 */
	static void connectAdmin(long timeoutMilliseconds) throws InterruptedException, AccessDeniedException {
		 if(!adminClient.isStarted()){
			log.info("admin is not connected");
			if(properties.getProperty( "user" )!=null){
				adminClient.setProperty( "ptt.user", properties.getProperty( "user" ));
			}
			if(properties.getProperty( "password" )!=null){
				// The value stored is the MD5 of password followed by user name, not the raw
				// password.
				adminClient.setProperty( "ptt.password", MD5.getMD5HexAscii( properties.getProperty( "password" )+properties.getProperty( "user" )));
			}

			log.info("connect admin");
			adminClient.startClient();
			adminClient.setAccount(
					new PTTConnectData(properties.getProperty( "host"), Integer.parseInt(properties.getProperty( "port")), false),
					new PTTLoginData(properties.getProperty( "customer"), properties.getProperty( "user"), properties.getProperty( "password"))
					);
			if( !adminClient.waitUntilConnected(timeoutMilliseconds) ) {
				// A timeout is reported as InterruptedException, so callers handle it in their
				// first catch branch.
				throw new InterruptedException(" --- Admin interface connect timeout --- ");
			}
		}
		 
	}
	

	/**
	 * Stops all action loops and clients and deletes the test users and groups from the server.
	 */
	public static void cleanup(){
		log.info(" --- cleaning up... --- ");
	
	
		// Action loops are stopped before any client is stopped.
		for(ActionLoop runner : runners.values()) {
			if(runner!=null){
				runner.stop();
			}
		}
		
		
		Iterator<InMemoryClient> iClients = clients.values().iterator();
		while(iClients.hasNext()) {
			J2SEClient client = iClients.next();
			
			if(client.isStarted()) {
				client.stopClient();
			}
		}
		
		
		// delete all from memory first
		users.clear();
		groups.clear();
		try {
			connectAdmin(10000);
		
			
			log.info("delete users");
			List<UserTO> currentUsers = adminClient.getUserEditor().getAllUsers();
			for(UserTO uto : currentUsers) {
				if(uto.getUsername().startsWith(PREFIX + "_USER_")) {
					try{
						log.info("delete user: " + uto.getUsername());
						adminClient.getUserEditor().deleteUser(uto.getUserId());
					} catch(ObjectNotExistsException onee) {
						log.error(" --- stresstest user cleanup error: " + uto.getUsername() + " --- ");
						onee.printStackTrace();
					}
				}
			}
			// wait until the server no longer lists any of the deleted users
			boolean recheck = true;
			// This polls every 100 ms with no upper bound until no PREFIX_USER_ entry is listed.
			while(recheck) {
				recheck = false;
				
				ListIterator<UserTO> li = adminClient.getUserEditor().getAllUsers().listIterator();
				while(li.hasNext()) {
					UserTO toState = li.next();
					if(toState.getUsername().startsWith(PREFIX + "_USER_")) {
						Thread.sleep(100);
						recheck = true;
						break;
					}
				}
			}
			log.info("users deleted");
			
			Vector<MyGroup> myGroups = adminClient.getGroupListController().getMyGroups();
			log.info("delete groups");
			for(MyGroup group : myGroups) {
				// Only groups of the current prefix are removed, unlike runCleanupMode.
				if(group.group.getGroupName().startsWith(PREFIX + "_GROUP_")) {
					log.info("delete group: " + group.group.getGroupName());
					adminClient.getGroupListController().deleteGroup(group.group.getGroupId(), null);
				}
			}
			log.info("groups deleted");
			log.info("wait a sec until disconnect...");
			
			// This waits two seconds after the group deletions before the admin client may be
			// stopped.
			Thread.sleep(2000);
			
			if(finished) {
				adminClient.stopClient();
			}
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
	
		
}
