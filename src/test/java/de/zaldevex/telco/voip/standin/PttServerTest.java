package de.zaldevex.telco.voip.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.OutgoingCall;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageAttributes;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTInvokeResult;
import de.zaldevex.telco.voip.protocol.packets.PTTMessageNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallResponse;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The project's own client (InMemoryClient, TLS off) against the stand-in PTT server started on a
 * free port with the accounts of pttserver.properties.
 */
public class PttServerTest {

	/** A client with what it was told: start-call replies and the disconnect reason. */
	static class Client {
		final InMemoryClient sdk = new InMemoryClient();
		final ScriptedAudioFactory audio = new ScriptedAudioFactory();
		final List<PTTStartCallResponse> callReplies = new ArrayList<PTTStartCallResponse>();
		volatile int disconnectReason = -1;
		volatile int otherClientId = -1;

		Client() {
			sdk.setAudioFactory(audio);
			sdk.addConnectorListener(new PTTConnectorListener() {
				@Override
				public void onPTTPacketReceived(PTTPacket packet) {
					if (packet instanceof PTTStartCallResponse)
						synchronized (callReplies) {
							callReplies.add((PTTStartCallResponse) packet);
						}
				}

				@Override
				public void onPTTDisconnected(boolean byServer, int errorCode, String errorInfo, int other) {
					otherClientId = other;
					disconnectReason = errorCode;
				}
			});
		}

		PTTStartCallResponse lastCallReply() {
			synchronized (callReplies) {
				return callReplies.isEmpty() ? null : callReplies.get(callReplies.size() - 1);
			}
		}

		int callReplyCount() {
			synchronized (callReplies) {
				return callReplies.size();
			}
		}

		boolean sees(Client other) {
			return sdk.getClientListController().getClient(other.sdk.getUserId()) != null;
		}

		int groupId() {
			return sdk.getCurrentGroup() == null ? -1 : sdk.getCurrentGroup().getGroupId();
		}
	}

	private PttServer server;
	private int port;
	private final List<Client> clients = new ArrayList<Client>();

	@Before
	public void startServer() throws Exception {
		Properties settings = Directory.loadSettings(null);
		// no registration port: nothing here posts to it
		settings.setProperty("register.port", "-1");
		server = new PttServer(settings);
		port = server.start(0)[0];
	}

	@After
	public void stopAll() {
		for (Client c : clients)
			c.sdk.stopClient();
		server.stop();
	}

	private Client login(String customer, String user, String password) {
		return login(new Client(), customer, user, password);
	}

	private Client login(Client c, String customer, String user, String password) {
		clients.add(c);
		c.sdk.startClient();
		c.sdk.setAccount(new PTTConnectData("127.0.0.1", port, false), new PTTLoginData(customer, user, password));
		return c;
	}

	private Client loggedIn(String customer, String user, String password) throws InterruptedException {
		return loggedIn(new Client(), customer, user, password);
	}

	private Client loggedIn(final Client c, String customer, String user, String password) throws InterruptedException {
		login(c, customer, user, password);
		assertTrue(user + " connects", c.sdk.waitUntilConnected(5000));
		await(user + " gets its group", () -> c.sdk.getCurrentGroup() != null);
		return c;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out: " + what);
			Thread.sleep(20);
		}
	}

	@Test(timeout = 20000)
	public void twoClientsSeeEachOtherAndTheirGroup() throws Exception {
		final Client ptt = loggedIn("demo", "ptt", "<password>");
		final Client test = loggedIn("DEMO", "test", "<password>");
		await("each sees the other", () -> ptt.sees(test) && test.sees(ptt));
		assertTrue(ptt.sees(ptt));
		assertEquals("lobby", ptt.sdk.getCurrentGroup().getGroupName());
		assertEquals(ptt.groupId(), test.groupId());
		assertEquals(ptt.groupId(), ptt.sdk.getClientDescriptor().currentGroupId);
		MyGroup lobby = test.sdk.getGroupListController().getMyGroup(test.groupId());
		assertNotNull("lobby in the group list", lobby);
		assertEquals(3, lobby.rights.getStatus());
		assertEquals("PTT Example", test.sdk.getClientListController().getClient(ptt.sdk.getUserId()).alias);
		assertTrue(test.sdk.getStatusList().length > 0);
		assertTrue("status allows calls", test.sdk.isPttActive());
	}

	@Test(timeout = 20000)
	public void groupSwitchesMoveTheClientLists() throws Exception {
		final Client alice = loggedIn("demo", "alice", "secret");
		final Client bob = loggedIn("demo", "bob", "secret");
		final Client ptt = loggedIn("demo", "ptt", "<password>");
		await("all in the lobby", () -> alice.sees(bob) && bob.sees(alice) && alice.sees(ptt));
		final int lobby = alice.groupId();
		final int privateGroup = alice.sdk.getGroupListController().getMyGroup("private").group.getGroupId();

		assertTrue(alice.sdk.groupSwitchRequest(privateGroup));
		await("alice in private, alone", () -> alice.groupId() == privateGroup && !alice.sees(bob) && alice.sees(alice));
		await("bob no longer sees alice", () -> !bob.sees(alice) && bob.sees(ptt));

		assertTrue(bob.sdk.groupSwitchRequest(privateGroup));
		await("both in private", () -> alice.sees(bob) && bob.sees(alice) && !bob.sees(ptt));
		await("ptt sees neither", () -> !ptt.sees(alice) && !ptt.sees(bob));
		assertEquals(2, bob.sdk.getCurrentGroup().getonlineMemberCount());

		assertFalse("ptt may not enter a private group", ptt.sdk.groupSwitchRequest(privateGroup));
		assertEquals(lobby, ptt.groupId());

		assertTrue(bob.sdk.groupSwitchRequest(0));
		await("bob in no group", () -> bob.groupId() == 0 && !bob.sees(alice) && !alice.sees(bob));
	}

	@Test(timeout = 20000)
	public void groupCallReachesTheOtherPlayerFrameForFrame() throws Exception {
		final Client ptt = loggedIn("demo", "ptt", "<password>");
		final Client test = loggedIn("demo", "test", "<password>");
		await("same group", () -> ptt.sees(test) && test.sees(ptt));
		List<byte[]> frames = new ArrayList<byte[]>();
		for (int i = 0; i < 6; i++) {
			byte[] f = new byte[30 + 7 * i];
			for (int j = 0; j < f.length; j++)
				f[j] = (byte) (i * 31 + j);
			frames.add(f);
		}
		ptt.audio.script = frames;

		assertTrue(ptt.sdk.getCallController().startGroupCall());
		assertTrue("playback ends", test.audio.playbacks.tryAcquire(5, TimeUnit.SECONDS));
		// the talker's listener may hear the reply after the call has been relayed
		await("ptt's call accepted", () -> ptt.lastCallReply() != null && ptt.lastCallReply().isOK());
		assertEquals(frames.size(), test.audio.heard.size());
		for (int i = 0; i < frames.size(); i++)
			assertArrayEquals("frame " + i, frames.get(i), test.audio.heard.get(i));
		assertEquals(ptt.sdk.getUserId(), test.sdk.getCallController().getStandaloneCalls().getCallHistory()
				.getCall(0).getOriginator().userId);
		assertTrue("the talker hears nothing", ptt.audio.heard.isEmpty());
	}

	@Test(timeout = 20000)
	public void aCallWhoseRecorderFailsToStartDoesNotBlockTheNext() throws Exception {
		final Client ptt = loggedIn("demo", "ptt", "<password>");
		final Client test = loggedIn("demo", "test", "<password>");
		await("same group", () -> ptt.sees(test) && test.sees(ptt));
		ptt.audio.failStart = true;
		assertFalse(ptt.sdk.getCallController().startGroupCall());
		ptt.audio.failStart = false;
		ptt.audio.script = List.of(new byte[] { 1, 2, 3 });

		assertTrue("the next call starts", ptt.sdk.getCallController().startGroupCall());
		assertTrue("test hears ptt", test.audio.playbacks.tryAcquire(5, TimeUnit.SECONDS));
		assertArrayEquals(new byte[] { 1, 2, 3 }, test.audio.heard.get(0));
	}

	/** alice talked in a session with bob, then talks to the group: bob leaving the session leaves that call alone. */
	@Test(timeout = 20000)
	public void aSessionThatCompletesLeavesALaterGroupCallAlone() throws Exception {
		final Client alice = loggedIn("demo", "alice", "secret");
		final Client bob = loggedIn("demo", "bob", "secret");
		final Client ptt = loggedIn("demo", "ptt", "<password>");
		await("all in the lobby", () -> alice.sees(bob) && alice.sees(ptt) && bob.sees(alice));
		final AtomicReference<SessionController> aliceSession = sessionOf(alice);
		final AtomicReference<SessionController> bobSession = sessionOf(bob);
		assertTrue(alice.sdk.getCallController().createSession(0, bob.sdk.getUserId(), true, null));
		await("bob is in the session", () -> bobSession.get() != null && aliceSession.get() != null
				&& aliceSession.get().hasReadyCient());
		final CountDownLatch completed = new CountDownLatch(1);
		aliceSession.get().addListener(new SessionControllerListener() {
			public void onSessionCompleted() {
				completed.countDown();
			}

			public void onClientStateChanged(ClientDescriptor descriptor, int state) {
			}
		});
		alice.audio.script = List.of(new byte[] { 1, 2, 3 });
		assertTrue(aliceSession.get().startCall());
		assertTrue("bob hears alice in the session", bob.audio.playbacks.tryAcquire(5, TimeUnit.SECONDS));
		aliceSession.get().stopCall();

		alice.audio.script = List.of(new byte[] { 4, 5, 6 });
		alice.audio.holdFloor = true;
		// refused until alice's client has the reply to the session call
		await("alice talks to the group", () -> alice.sdk.getCallController().startGroupCall());
		await("ptt hears alice", () -> !ptt.audio.heard.isEmpty());
		bobSession.get().leaveSession();
		assertTrue("alice's session completes", completed.await(5, TimeUnit.SECONDS));
		assertFalse("the group call was stopped", ptt.audio.playbacks.tryAcquire(1, TimeUnit.SECONDS));
		alice.sdk.getCallController().stopCall();
		assertTrue("ptt's playback ends", ptt.audio.playbacks.tryAcquire(5, TimeUnit.SECONDS));
	}

	/** The session a client is asked into, once its request arrives. */
	private static AtomicReference<SessionController> sessionOf(Client c) {
		final AtomicReference<SessionController> session = new AtomicReference<SessionController>();
		c.sdk.getCallController().addListener(new CallControllerListener() {
			public void onSessionRequest(SessionController s) {
				session.set(s);
			}

			public void onSessionAccepted(SessionController s) {
			}

			public void onPlaybackStarted(IncomingCallData call) {
			}

			public void onPlaybackCompleted(IncomingCallData call) {
			}
		});
		return session;
	}

	@Test(timeout = 20000)
	public void secondTalkerIsRefusedWhileTheFloorIsTaken() throws Exception {
		final Client ptt = loggedIn("demo", "ptt", "<password>");
		final Client test = loggedIn("demo", "test", "<password>");
		await("same group", () -> ptt.sees(test) && test.sees(ptt));
		ptt.audio.script = List.of(new byte[] { 1, 2, 3 });
		ptt.audio.holdFloor = true;
		test.audio.script = List.of(new byte[] { 4, 5, 6 });

		assertTrue(ptt.sdk.getCallController().startGroupCall());
		await("ptt holds the floor", () -> ptt.lastCallReply() != null && ptt.lastCallReply().isOK());
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertTrue(test.sdk.getCallController().startGroupCall());
		await("test is refused", () -> test.lastCallReply() != null);
		assertFalse(test.lastCallReply().isOK());
		assertEquals(PTTStartCallResponse.REASON_GROUP_BUSY, test.lastCallReply().getReason());

		// stopping before ptt's sender has read its frame would end the call without it
		await("test hears ptt", () -> !test.audio.heard.isEmpty());
		ptt.sdk.getCallController().stopCall();
		assertTrue("test's playback of ptt ends", test.audio.playbacks.tryAcquire(5, TimeUnit.SECONDS));
		assertArrayEquals(new byte[] { 1, 2, 3 }, test.audio.heard.get(0));
		// the sender thread of the refused call, as it ends, stops whatever call is current then
		await("the refused call's sender ends", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getClass().getName().startsWith(OutgoingCall.class.getName() + "$")));
		await("test's refused call is over", () -> test.sdk.getCallController().startGroupCall());
		await("test talks now", () -> test.callReplyCount() == 2);
		assertTrue(test.lastCallReply().isOK());
		assertTrue("ptt hears test", ptt.audio.playbacks.tryAcquire(5, TimeUnit.SECONDS));
		assertArrayEquals(new byte[] { 4, 5, 6 }, ptt.audio.heard.get(0));
	}

	@Test(timeout = 20000)
	public void refusedLoginsGiveTheirReason() throws Exception {
		final Client wrong = login("demo", "ptt", "not the password");
		await("wrong password refused", () -> wrong.disconnectReason != -1);
		assertEquals(PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED, wrong.disconnectReason);
		assertEquals("Authentication failed", PTTProtocol.getReasonText(wrong.disconnectReason));
		assertFalse(wrong.sdk.isConnected());

		final Client unknown = login("demo", "nobody", "secret");
		await("unknown user refused", () -> unknown.disconnectReason != -1);
		assertEquals(PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED, unknown.disconnectReason);

		Client first = loggedIn("demo", "bob", "secret");
		final Client second = login("demo", "BOB", "secret");
		await("second login of bob refused", () -> second.disconnectReason != -1);
		assertEquals(PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN, second.disconnectReason);
		assertEquals(first.sdk.getConnection().getClientId(), second.otherClientId);
		assertTrue(first.sdk.isConnected());
		assertNull(second.sdk.getClientDescriptor());
	}

	@Test(timeout = 20000)
	public void chatMessageReachesAUserWhoLogsInLaterAndTheReceiveDateComesBack() throws Exception {
		Client alice = loggedIn("demo", "alice", "secret");
		GenericMessageTypeHandler aliceChats = alice.sdk.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE);
		final BlockingQueue<SearchUserResultDescriptor[]> found = new ArrayBlockingQueue<SearchUserResultDescriptor[]>(1);
		alice.sdk.getClientListController().searchUsers("BOB", false, new SearchUserCallback() {
			public void onResult(SearchUserResultDescriptor[] result) {
				found.offer(result);
			}

			public void onRequestFailed(int type, int code, String message) {
			}
		});
		SearchUserResultDescriptor[] hits = found.poll(5, TimeUnit.SECONDS);
		assertEquals(1, hits.length);
		final ClientDescriptor bob = hits[0].client;
		assertEquals("offline", 0, bob.currentStatusId);
		Chat chat = new Chat(alice.sdk, bob);
		chat.setTypeHandler(aliceChats);
		assertNull(chat.submitMessage("hello bob"));

		Client bobClient = new Client();
		final GenericMessageTypeHandler bobChats = bobClient.sdk.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE);
		loggedIn(bobClient, "demo", "bob", "secret");
		await("bob gets the message", () -> bobChats.listRoots(PTTMessageConstants.DIRECT_CHAT_TYPE).size() == 1);
		GenericMessage received = (GenericMessage) bobChats.listRoots(PTTMessageConstants.DIRECT_CHAT_TYPE).get(0);
		assertEquals("hello bob", received.getPart(PTTMessageConstants.PART_TEXT_BODY).getText());
		assertEquals(alice.sdk.getUserId(), received.getSender().getUserId());

		final GenericMessage sent = (GenericMessage) aliceChats.listRoots(PTTMessageConstants.DIRECT_CHAT_TYPE).get(0);
		assertEquals(sent.getRootId(), received.getRootId());
		// the sent message learns its recipients from the server, with the date
		await("alice learns the receive date",
				() -> sent.findRecipient(bob.userId) != null && sent.findRecipient(bob.userId).getReceiveDate() != null);
		assertEquals(received.getReceiveDate().getTime() / 1000, sent.findRecipient(bob.userId).getReceiveDate().getTime() / 1000);
	}

	/** A stored reply whose parent was deleted is left out; the rest of the store loads. */
	@Test(timeout = 10000)
	public void storedReplyWithoutParentDoesNotStopTheLoad() throws Exception {
		InMemoryClient bob = new InMemoryClient();
		ObjectStore store = bob.getStore("user.messages." + PTTMessageConstants.DIRECT_CHAT_TYPE);
		// the keys GenericMessage saves: root id, message id, parent id, type, subtype
		StoredObject root = store.newObject();
		root.setIntValue("r", 4);
		root.setIntValue("m", 1);
		StoredObject orphan = store.newObject();
		orphan.setIntValue("r", 5);
		orphan.setIntValue("m", 2);
		orphan.setIntValue("p", 1);
		for (StoredObject o : List.of(root, orphan)) {
			o.setIntValue("t", PTTMessageConstants.DIRECT_CHAT_TYPE.getType());
			o.setIntValue("s", PTTMessageConstants.DIRECT_CHAT_TYPE.getSubType());
		}

		GenericMessageTypeHandler chats = bob.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE);
		List<?> roots = chats.listRoots(PTTMessageConstants.DIRECT_CHAT_TYPE);
		assertEquals(1, roots.size());
		assertEquals(4, ((GenericMessage) roots.get(0)).getRootId());
	}

	/** An update replaces the attributes; a param it no longer has is not saved (and loaded) again. */
	@Test(timeout = 10000)
	public void paramDroppedByAnUpdateIsNotSavedAgain() throws Exception {
		InMemoryClient bob = new InMemoryClient();
		GenericMessageTypeHandler chats = bob.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE);
		MessageAttributes first = new MessageAttributes();
		first.setTextParam(7, "first");
		for (MessageAttributes attributes : List.of(first, new MessageAttributes())) {
			MessageDescriptor d = new MessageDescriptor(4, 1, PTTMessageConstants.DIRECT_CHAT_TYPE, 0, 0);
			d.setAttributes(attributes);
			chats.onMessageNotification(new PTTMessageNotification(PTTMessageNotification.TYPE_NEW_OR_CHANGED, null, d));
			chats.save();
		}
		StoredObject saved = (StoredObject) bob.getStore("user.messages." + PTTMessageConstants.DIRECT_CHAT_TYPE).listAll().get(0);
		assertEquals(4, saved.getIntValue("r", -1));
		assertFalse(saved.hasParam("P-7"));
	}

	/** A reply may only hold what the remote interfaces return. */
	@Test(timeout = 10000)
	public void remoteReplyWithAClassNoInterfaceReturnsIsRefused() throws Exception {
		final ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try (ObjectOutputStream o = new ObjectOutputStream(reply)) {
			o.writeObject(new File("users"));
		}
		InMemoryClient client = new InMemoryClient() {
			@Override
			public PTTPacket sendRequest(PTTPacket request) {
				return new PTTInvokeResult(request.getId(), 1, reply.toByteArray());
			}
		};
		try {
			client.getUserEditor().getAllUsers();
			fail("the reply was read");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof InvalidClassException);
		}
	}

	@Test(timeout = 20000)
	public void adminCreatesListsAndDeletesAUserAndAPlainUserIsRefused() throws Exception {
		Client admin = loggedIn("demo", "admin", "secret");
		assertTrue(admin.sdk.getUserSession().getRightCodes().contains(1));
		UserEditor editor = admin.sdk.getUserEditor();
		UserTO carol = new UserTO();
		carol.setUsername("carol");
		carol.setAlias("Carol");
		// what the stress tests give: the password as the clients keep it
		carol.setPassword(MD5.getMD5HexAscii("pw" + "carol"));
		carol.setActiveGroupId(admin.groupId());
		int id = editor.createUser(carol);
		assertTrue(usernames(editor.getAllUsers()).contains("carol"));

		final Client carolClient = loggedIn("demo", "carol", "pw");
		assertEquals(id, carolClient.sdk.getUserId());
		assertEquals(admin.groupId(), carolClient.groupId());
		editor.deleteUser(id);
		assertFalse(usernames(editor.getAllUsers()).contains("carol"));
		await("carol's session ends", () -> !carolClient.sdk.isConnected());

		Client bob = loggedIn("demo", "bob", "secret");
		assertFalse(bob.sdk.getUserSession().getRightCodes().contains(1));
		try {
			bob.sdk.getUserEditor().getAllUsers();
			fail("a plain user lists the users");
		} catch (AccessDeniedException expected) {
		}
	}

	private static List<String> usernames(List<UserTO> users) {
		List<String> r = new ArrayList<String>();
		for (UserTO u : users)
			r.add(u.getUsername());
		return r;
	}

	@Test(timeout = 20000)
	public void positionReachesASubscriberInTheGroup() throws Exception {
		Client watcher = new Client();
		watcher.sdk.setSubscription(PTTChangeNotificationSubscription.SUBSCRIBE_GROUP_POSITION);
		final Client test = loggedIn(watcher, "demo", "test", "<password>");
		final Client ptt = loggedIn("demo", "ptt", "<password>");
		await("same group", () -> test.sees(ptt));

		// as the Android app sends it: longitude, then latitude
		ptt.sdk.sendPacket(new PTTPositionUpdate(false, 1, 8.682127, 50.110924));
		final ClientData seen = test.sdk.getClientListController().getClientData(ptt.sdk.getUserId());
		await("the watcher gets the position", () -> seen.hasPosition());
		assertEquals(8.682127, seen.getLongitude(), 1e-6);
		assertEquals(50.110924, seen.getLatitude(), 1e-6);
	}
}
