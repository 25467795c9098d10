package com.elvirix.awesome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;

import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.j2seapi.audio.WAVAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.standin.Directory;
import de.zaldevex.telco.voip.standin.PttServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The app from its own start against the stand-in PTT server, started for each test on a free
 * port with the accounts of pttserver.properties (the registration test: on ports 4374 and 8080,
 * where a registration leaves the app). The host names the app uses (ptt-server.example,
 * pttserver.example) must resolve to this machine: the test run sets
 * -Djdk.net.hosts.file=src/test/resources/hosts.
 * <p>
 * Robolectric neither creates bound services nor starts tab or embedded activities: the service
 * is built here and handed to every bindService, tab activities are started from their tab's
 * intent with the tab activity as parent ({@link #openTab}), the TabWidget gets indicators
 * ({@link TabHostWithIndicators}) and embedded activities start through
 * {@link StartingLocalActivityManager}. The main looper is paused: client threads post to it,
 * {@link #await} runs what they posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabHostWithIndicators.class, StartingLocalActivityManager.class })
public abstract class AppTestBase {

	protected static final String CUSTOMER = "demo";
	protected static final String HOST = "ptt-server.example";

	protected PttServer server;
	protected int port;
	protected Application app;
	protected ServiceController<PTTService> serviceController;
	protected PTTService service;
	private final List<InMemoryClient> peers = new ArrayList<InMemoryClient>();
	private final Map<InMemoryClient, List<PTTPacket>> received = new HashMap<InMemoryClient, List<PTTPacket>>();

	@Before
	public void startServerAndService() throws Exception {
		Properties settings = Directory.loadSettings(null);
		// no sign-up over HTTP unless a test asks for it (registerServer)
		settings.setProperty("register.port", "-1");
		server = new PttServer(settings);
		port = server.start(0)[0];
		app = RuntimeEnvironment.getApplication();
		// as on a device: unbinding does not call onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		createService();
	}

	private void createService() {
		serviceController = Robolectric.buildService(PTTService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PTTService.class), service.onBind(null));
	}

	/** The app starts again: the service is destroyed and created anew on the same preferences. */
	protected void restartService() {
		serviceController.destroy();
		idle();
		createService();
	}

	/**
	 * Starts the stand-in again as a registration leaves the app: on the default port 4374, with
	 * its sign-up on HTTP port 8080 (the register_url string).
	 */
	protected void registerServer() throws Exception {
		server.stop();
		server = new PttServer(Directory.loadSettings(null));
		port = server.start(PTTProtocol.PTTSERVER_LISTEN_PORT)[0];
		assertEquals(8080, server.getRegistrationPort());
	}

	@After
	public void stopAll() {
		for (InMemoryClient peer : peers)
			peer.stopClient();
		serviceController.destroy();
		server.stop();
		idle();
	}

	/** Runs what other threads posted to the main looper. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits up to 20 s for the condition, running the main looper meanwhile. A condition that
	 * throws (views read while a client thread replaces an adapter's data) is asked again.
	 */
	protected static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			RuntimeException failure = null;
			try {
				if (condition.getAsBoolean())
					return;
			} catch (RuntimeException e) {
				failure = e;
			}
			if (System.currentTimeMillis() > end) {
				AssertionError timedOut = new AssertionError("timed out: " + what);
				if (failure != null)
					timedOut.initCause(failure);
				throw timedOut;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The app's start: the launcher activity. */
	protected LoginActivity startLogin() {
		return start(LoginActivity.class, new Intent(app, LoginActivity.class));
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Fills the login form (the advanced fields too) and presses connect. */
	protected void connect(LoginActivity login, String user, String password, boolean remember) {
		setText(login, R.id.login_customer, CUSTOMER);
		setText(login, R.id.login_username, user);
		setText(login, R.id.login_password, password);
		setText(login, R.id.login_server, HOST);
		setText(login, R.id.login_port, "" + port);
		((CheckBox) login.findViewById(R.id.login_autoLogin)).setChecked(remember);
		login.findViewById(R.id.login_connect).performClick();
	}

	protected static void setText(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Logs in through the login screen and opens the tab activity the login starts. */
	protected ElvirixTabActivity login(String user, String password) {
		LoginActivity login = startLogin();
		connect(login, user, password, false);
		return awaitMainScreen();
	}

	/** Waits for the connect and starts the activity the app started for it: the main screen. */
	protected ElvirixTabActivity awaitMainScreen() {
		await("connected", () -> service.isConnected());
		Intent next = awaitStarted(ElvirixTabActivity.class);
		ElvirixTabActivity main = start(ElvirixTabActivity.class, next);
		await("group known", () -> service.getGroupListController().getCurrentMyGroup() != null);
		return main;
	}

	/** The next activity start the app asked for, which must be of the given class. */
	protected Intent awaitStarted(Class<? extends Activity> type) {
		final Intent[] next = new Intent[1];
		await(type.getSimpleName() + " started", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** The next activity start for a result the app asked for, which must be of the given class. */
	protected ShadowActivity.IntentForResult awaitStartedForResult(Activity from, Class<? extends Activity> type) {
		awaitStarted(type);
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/**
	 * Selects a tab and starts its activity from the tab's intent, as a child of the tab
	 * activity (created, started, resumed; its window is part of the tab activity's).
	 */
	protected <T extends Activity> T openTab(ElvirixTabActivity main, int index, Class<T> type) {
		TabHost host = main.getTabHost();
		host.setCurrentTab(index);
		ShadowTabHost tabs = Shadow.extract(host);
		Intent intent = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getCurrentTabSpec())).getContentAsIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> child = Robolectric.buildActivity(type, intent);
		shadowOf(child.get()).setParent(main);
		child.create().start().postCreate(null).resume();
		idle();
		return child.get();
	}

	/** Another client of the stand-in (the project's own SDK client, TLS off), logged in. */
	protected InMemoryClient peer(String user, String password) throws Exception {
		InMemoryClient peer = new InMemoryClient();
		WAVAudioFactory audio = new WAVAudioFactory();
		audio.setSourceFile("src/test/resources/wave/tone-8k-16bit-mono.wav");
		peer.setAudioFactory(audio);
		peers.add(peer);
		final List<PTTPacket> packets = Collections.synchronizedList(new ArrayList<PTTPacket>());
		received.put(peer, packets);
		peer.addConnectorListener(new PTTConnectorListener() {
			@Override
			public void onPTTPacketReceived(PTTPacket packet) {
				packets.add(packet);
			}
		});
		peer.startClient();
		peer.setAccount(new PTTConnectData("127.0.0.1", port, false), new PTTLoginData(CUSTOMER, user, password));
		await(user + " connected", () -> peer.isConnected() && peer.getCurrentGroup() != null);
		return peer;
	}

	/** The packets of the given class the peer received so far. */
	protected <P extends PTTPacket> List<P> received(InMemoryClient peer, Class<P> type) {
		List<P> r = new ArrayList<P>();
		synchronized (received.get(peer)) {
			for (PTTPacket p : received.get(peer))
				if (type.isInstance(p))
					r.add(type.cast(p));
		}
		return r;
	}

	/** The dialog shown last, or null. */
	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a dialog other than the one shown before. */
	protected static AlertDialog awaitDialog(AlertDialog before) {
		await("a dialog", () -> latestDialog() != null && latestDialog() != before);
		return latestDialog();
	}

	/** Clicks the preference with the key in the screen's list, as a user taps it. */
	/** Taps the user with that alias in the user list, once listed, and returns the dialog it opens. */
	protected static AlertDialog tapUser(ListView list, String alias) {
		int[] row = { -1 };
		await(alias + " listed", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (alias.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.username)).getText().toString()))
					row[0] = i;
			return row[0] >= 0;
		});
		AlertDialog before = latestDialog();
		list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
		return awaitDialog(before);
	}

	protected static void clickPreference(PreferenceActivity screen, String key) {
		idle();
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no preference " + key);
	}

	protected static String itemsOf(AlertDialog dialog) {
		return String.join("|", toStrings(shadowOf(dialog).getItems()));
	}

	private static List<String> toStrings(CharSequence[] items) {
		List<String> r = new ArrayList<String>();
		for (CharSequence c : items)
			r.add(c.toString());
		return r;
	}
}
