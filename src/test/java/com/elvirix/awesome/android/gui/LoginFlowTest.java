package com.elvirix.awesome.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestBase;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.preferences.SettingsActivity;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Login, logout and exit against the stand-in server. */
public class LoginFlowTest extends AppTestBase {

	private static String text(android.app.Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test(timeout = 60000)
	public void logoutReturnsToTheRememberedAccount() {
		LoginActivity login = startLogin();
		connect(login, "alice", "secret", true);
		ElvirixTabActivity main = awaitMainScreen();
		assertEquals("alice", service.getClient().getUsername());
		PTTClient client = service.getClient();
		assertEquals("alice", client.getProperty("ptt.user"));
		assertEquals(CUSTOMER, client.getProperty("ptt.customer"));
		assertEquals(HOST, client.getProperty("ptt.host"));
		assertEquals("" + port, client.getProperty("ptt.port"));
		assertEquals(MD5.getMD5HexAscii("secretalice"), client.getProperty("ptt.password"));

		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_logout));
		assertTrue(main.isFinishing());
		await("logged out", () -> !service.isConnected());
		Intent again = awaitStarted(LoginActivity.class);
		assertTrue(again.getBooleanExtra("logout", false));
		LoginActivity form = start(LoginActivity.class, again);
		assertEquals(View.VISIBLE, form.findViewById(R.id.layout_inputform).getVisibility());
		assertEquals("alice", text(form, R.id.login_username));
		assertEquals("        ", text(form, R.id.login_password));
		assertEquals(HOST, text(form, R.id.login_server));
		assertFalse("stays logged out", service.isConnected());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test(timeout = 60000)
	public void exitAndRestartLogInAutomatically() {
		LoginActivity login = startLogin();
		connect(login, "alice", "secret", true);
		ElvirixTabActivity main = awaitMainScreen();

		// auto-login is switched on in the settings
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		SettingsActivity settings = start(SettingsActivity.class, awaitStarted(SettingsActivity.class));
		clickPreference(settings, "pref_autologin");
		assertTrue(app.getSharedPreferences("elvirix", 0).getBoolean("pref_autologin", false));

		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_exit));
		assertTrue(main.isFinishing());
		assertEquals(PTTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(service.getClient().isStarted());

		// the app starts again and logs in with the stored account, nothing typed
		restartService();
		startLogin();
		ElvirixTabActivity again = awaitMainScreen();
		assertEquals("alice", service.getClient().getUsername());
		assertFalse(again.isFinishing());
	}

	@Test(timeout = 60000)
	public void wrongPasswordShowsTheReasonAndExitStops() {
		LoginActivity login = startLogin();
		connect(login, "alice", "not the password", false);
		String reason = PTTProtocol.getReasonText(PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED);
		await("refusal shown", () -> reason.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(service.isConnected());
		assertEquals(View.VISIBLE, login.findViewById(R.id.layout_inputform).getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());

		assertTrue(shadowOf(login).clickMenuItem(R.id.menu_exit));
		assertTrue(login.isFinishing());
		assertEquals(PTTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test(timeout = 60000)
	public void loginTakesOverTheSessionOfAnotherDevice() throws Exception {
		InMemoryClient other = peer("alice", "secret");
		LoginActivity login = startLogin();
		connect(login, "alice", "secret", false);
		AlertDialog question = awaitDialog(latestDialog());
		assertEquals(login.getString(R.string.LOGIN_DIALOG_ALREADY_LOGGED_IN), shadowOf(question).getMessage().toString());
		assertFalse(service.isConnected());

		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		awaitMainScreen();
		assertEquals("alice", service.getClient().getUsername());
		await("the other device is logged out", () -> !other.isConnected());
	}

	@Test(timeout = 60000)
	public void registeredUserIsStoredAndLoggedIn() throws Exception {
		registerServer();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
		idle();
		login.get().findViewById(R.id.login_register).performClick();
		ShadowActivity.IntentForResult started = awaitStartedForResult(login.get(), RegisterActivity.class);
		login.pause().stop();

		RegisterActivity register = start(RegisterActivity.class, started.intent);
		setText(register, R.id.register_username, "carol");
		setText(register, R.id.register_password, "carols secret");
		setText(register, R.id.register_email, "carol@example.org");
		register.findViewById(R.id.register_create).performClick();
		await("registered", register::isFinishing);
		assertEquals("User created", ShadowToast.getTextOfLatestToast());
		PTTClient client = service.getClient();
		assertEquals("carol", client.getProperty("ptt.user"));
		assertEquals("ptt-server.example", client.getProperty("ptt.host"));
		assertEquals("4374", client.getProperty("ptt.port"));

		// back on the login screen, the app connects with the new account by itself
		login.restart().resume();
		awaitMainScreen();
		assertEquals("carol", client.getUsername());
		assertEquals("welcome", service.getGroupListController().getCurrentMyGroup().group.getGroupName());
	}

	/** The form is made anew, as on a rotation: only the new one answers the login. */
	@Test(timeout = 60000)
	public void loginFromARecreatedFormOpensTheMainScreenOnce() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup();
		idle();
		login.recreate();
		idle();
		connect(login.get(), "alice", "secret", false);
		awaitMainScreen();
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test(timeout = 60000)
	public void portTooLargeForAnIntFallsBackToTheDefault() {
		LoginActivity login = startLogin();
		setText(login, R.id.login_customer, CUSTOMER);
		setText(login, R.id.login_username, "alice");
		setText(login, R.id.login_password, "secret");
		setText(login, R.id.login_server, HOST);
		setText(login, R.id.login_port, "99999999999");
		login.findViewById(R.id.login_connect).performClick();
		assertEquals("connecting", View.INVISIBLE, login.findViewById(R.id.layout_inputform).getVisibility());
	}
}
