package de.zaldevex.telco.voip.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.standin.Directory;
import de.zaldevex.telco.voip.standin.PttServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of PTTCli's usage, typed into PTTCli as main runs it (options parsed by parseArguments,
 * then run()), against the stand-in server started on a free port, with a second user online where
 * the job needs one. Seed users (pttserver.properties): alice, bob, admin, password "secret";
 * group lobby (public, all three), group private (alice owner, bob member).
 */
public class PTTCliTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PttServer server;
	private int port;
	private String home;
	private final List<User> users = new ArrayList<User>();

	/** One PTTCli with its own console, home folder and command-loop thread. */
	class User {
		final LineChannel io = new LineChannel();
		final PTTCli cli;
		final Thread main;

		User(String name, String... args) throws Exception {
			// the client keeps its files in <user.home>/.ptt/: one temporary home per user
			System.setProperty("user.home", tmp.newFolder(name).getPath());
			cli = new PTTCli(io);
			PTTCli.parseArguments(cli.getClient().getProps(), args);
			cli.getClient().getProps().setValue("ptt.notls", "true", false);
			main = new Thread(cli, "PTTCli " + name);
			main.start();
			users.add(this);
		}

		/** Types a command line and waits for a text in the output. */
		String does(String line, String expected) throws InterruptedException {
			io.type(line);
			return io.expect(expected);
		}

		/** Waits until the server's group list push gave this user the membership status. */
		void waitForStatus(String group, int status) throws InterruptedException {
			for (int i = 0; i < 100; i++) {
				MyGroup g = cli.getClient().getGroupListController().getMyGroup(group);
				if (g != null && g.rights != null && g.rights.getStatus() == status)
					return;
				Thread.sleep(100);
			}
			throw new AssertionError("status of " + group + " is not " + status);
		}

		void exit() throws InterruptedException {
			io.type("/exit");
			main.join(10000);
			assertFalse("command loop still running after /exit", main.isAlive());
		}
	}

	@Before
	public void startServer() throws Exception {
		home = System.getProperty("user.home");
		server = new PttServer(Directory.loadSettings(null));
		port = server.start(0)[0];
	}

	@After
	public void stopServer() throws Exception {
		for (User u : users)
			if (u.main.isAlive())
				u.exit();
		server.stop();
		System.setProperty("user.home", home);
	}

	/** Starts PTTCli with -h -p -c -u -x, as a user does, and connects with /connect. */
	User online(String name) throws Exception {
		User u = new User(name, "-h", "127.0.0.1", "-p", "" + port, "-c", "demo", "-u", name, "-x", "secret");
		u.does("/connect", "Connected to Elvirix PTT server");
		u.io.expect("Changed Group: lobby");
		return u;
	}

	@Test
	public void connectDisconnectExitAndHelp() throws Exception {
		User alice = new User("alice");
		alice.io.expect("/rights"); // the usage is printed at start
		alice.does("/connect 127.0.0.1:" + port + " demo alice secret", "Connected to Elvirix PTT server");
		alice.io.expect("Changed Group: lobby");
		alice.does("/disconnect", "Disconnected");
		alice.does("/connect", "Connected to Elvirix PTT server");
		alice.does("/help", "Usage:");
		alice.exit();
		assertFalse(alice.cli.getClient().isStarted());

		// end of input ends the command loop as /exit does
		User bob = online("bob");
		bob.io.close();
		bob.main.join(10000);
		assertFalse(bob.main.isAlive());
	}

	@Test
	public void connectWithAMixedCasePassword() throws Exception {
		Directory d = server.getDirectory();
		d.findUser(d.findCustomer("demo"), "bob").setPassword("SeCret");
		User bob = new User("bob");
		bob.io.expect("/rights");
		bob.does("/connect 127.0.0.1:" + port + " demo bob SeCret", "Connected to Elvirix PTT server");
		bob.io.expect("Changed Group: lobby");
	}

	@Test
	public void createJoinLeave() throws Exception {
		User alice = online("alice");
		User bob = online("bob");
		alice.does("/create team", "Changed Group: team");
		// an open group found by search
		bob.does("/join team", "Changed Group: team");
		alice.io.expect("Client joined: Bob");
		// a name nobody has: created, then joined
		bob.does("/join newroom", "Changed Group: newroom");
		// a group of my own list
		bob.does("/join private", "Changed Group: private");
		// no name: the null group
		bob.does("/join", "You are now in the NULL group.");
		bob.does("/join newroom", "Changed Group: newroom");
		bob.does("/leave", "Left group: newroom");
		bob.io.expect("You are now in the NULL group.");
		bob.does("/leave team", "Left group: team");
		String list = bob.does("/list", "Avaiable Channels:");
		assertFalse(list, list.contains("team"));
		assertFalse(list, list.contains("newroom"));
		assertTrue(list, list.contains("lobby"));
	}

	@Test
	public void accessRequestAcceptAndReject() throws Exception {
		User alice = online("alice");
		User admin = online("admin");
		alice.does("/join private", "Changed Group: private");
		// a private group: the join sends an access request, shown to the owner when it arrives
		admin.does("/join private", "Private group. sending access request");
		String request = alice.io.expect("Got request from: Administrator for group: private");
		assertTrue(request, request.contains("send /accept Administrator") && request.contains("send /reject Administrator"));
		alice.does("/accept administrator", "Accepted group request from administrator");
		admin.waitForStatus("private", 3);
		admin.does("/join private", "Changed Group: private");
		alice.io.expect("Client joined: Administrator");

		admin.does("/leave", "Left group: private");
		admin.does("/join private", "Private group. sending access request");
		alice.io.expect("Got request from: Administrator for group: private");
		alice.does("/reject administrator", "Rejected group request from administrator");
		admin.waitForStatus("private", 4);
		// rejected means banned: the client itself refuses the next join
		admin.does("/join private", "Failed, you are banned in group: private !");
	}

	@Test
	public void acceptWithoutANameIsAnErrorAndTheCliGoesOn() throws Exception {
		User alice = online("alice");
		alice.does("/accept", "Error, no username given: /accept username");
		alice.does("/accept bob", "Error, no pending request in current group found for: bob");
	}

	@Test
	public void listNamesAndSearch() throws Exception {
		User alice = online("alice");
		online("bob");
		alice.io.expect("Client joined: Bob");
		String mine = alice.does("/list", "Avaiable Channels:");
		assertTrue(mine, mine.contains("  - lobby") && mine.contains("  - private"));
		String found = alice.does("/list priv", "Search Result:");
		assertTrue(found, found.contains("  - private [") && found.contains("(Owner: alice)"));
		assertFalse(found, found.contains("lobby"));
		String names = alice.does("/names", "Current users:");
		assertTrue(names, names.contains("  - Alice") && names.contains("  - Bob"));
	}

	@Test
	public void searchUsers() throws Exception {
		User alice = online("alice");
		String users = alice.does("/search bo", "Search User Result (Username - Alias):");
		assertTrue(users, users.contains("  - bob - Bob"));
		assertFalse(users, users.contains("alice"));
	}

	@Test
	public void status() throws Exception {
		User alice = online("alice");
		String list = alice.does("/status", "Available status:");
		assertTrue(list, list.contains("20 - Online") && list.contains("21 - In Bearbeitung"));
		alice.does("/status 21", "New status: In Bearbeitung");
		alice.does("/status bestaetigt", "New status: Bestaetigt");
		alice.does("/status nosuchstatus", "Error: status not found");
	}

	@Test
	public void favouriteAndGroupSettings() throws Exception {
		User alice = online("alice");
		alice.does("/fav", "Set favourite on group: lobby");
		alice.does("/fav", "UnSet favourite on group: lobby");
		alice.does("/fav private", "Set favourite on group: private");
		alice.does("/create team", "Changed Group: team");
		String settings = alice.does("/group", "GroupSettings of \"team\":");
		assertTrue(settings, settings.contains("Modus: public") && settings.contains("Temporary: true"));
		alice.does("/group type private persistent on voice on text yes position 1", "Update Group: ");
		settings = alice.does("/group", "GroupSettings of \"team\":");
		assertTrue(settings, settings.contains("Modus: private") && settings.contains("Temporary: false"));
		assertTrue(settings, settings.contains("Voice/Text/Position Moderated: true/true/true"));
	}

	@Test
	public void rights() throws Exception {
		User alice = online("alice");
		User bob = online("bob");
		alice.does("/join private", "Changed Group: private");
		bob.does("/join private", "Changed Group: private");
		alice.does("/rights bob", "Rights of bob in \"private\": status 3, operator false, moderator false, muted false, owner false");
		// a member without operator right can't change rights
		bob.does("/rights alice muted on", "Changing rights of alice failed");
		alice.does("/rights alice", "Rights of alice in \"private\": status 3, operator true, moderator false, muted false, owner true");
		alice.does("/rights bob moderator on muted yes", "Changed rights of bob in group: private");
		alice.does("/rights bob", "operator false, moderator true, muted true, owner false");
		alice.does("/rights bob operator 1 muted off", "Changed rights of bob in group: private");
		alice.does("/rights bob", "operator true, moderator true, muted false, owner false");
		alice.does("/rights nobody", "Error: nobody is no member of group: private");
	}

	@Test
	public void rightsOwner() throws Exception {
		User alice = online("alice");
		online("bob");
		alice.does("/join private", "Changed Group: private");
		// owner: a group update naming the new owner (GroupDescriptor.newOwnerId)
		alice.does("/rights bob owner yes", "Update Group");
		String rights = alice.does("/rights bob", "Rights of bob in \"private\"");
		assertTrue(rights, rights.contains("owner true"));
		alice.does("/rights alice", "owner false");
	}

	/**
	 * alice's /ptt records through the CLI's own audio factory from the stand-in sound card
	 * (-Dstandin.soundcard=true in surefire's argLine): the call stays open until /pts.
	 */
	@Test
	public void groupCall() throws Exception {
		User alice = online("alice");
		User bob = online("bob");
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch completed = new CountDownLatch(1);
		final List<IncomingCallData> calls = new ArrayList<IncomingCallData>();
		bob.cli.getClient().getCallController().addListener(new CallControllerListener() {
			public void onSessionRequest(SessionController session) {
			}

			public void onSessionAccepted(SessionController session) {
			}

			public void onPlaybackStarted(IncomingCallData call) {
				calls.add(call);
				started.countDown();
			}

			public void onPlaybackCompleted(IncomingCallData call) {
				completed.countDown();
			}
		});

		alice.io.type("/ptt");
		assertTrue("bob's client received no call", started.await(10, TimeUnit.SECONDS));
		assertEquals("alice", calls.get(0).getOriginator().username);
		assertFalse("the call ended before /pts", completed.await(1500, TimeUnit.MILLISECONDS));
		alice.io.type("/pts");
		assertTrue("bob's call did not end", completed.await(10, TimeUnit.SECONDS));
	}
}
