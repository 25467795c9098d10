package com.elvirix.awesome.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestBase;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.bluetooth.DeviceListActivity;
import com.elvirix.awesome.android.gui.preferences.SettingsActivity;
import com.elvirix.awesome.android.gui.preferences.SoundSettingsActivity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.IncomingCallHistory;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/**
 * The main tab screen: tabs and status bar, status menu, about, settings and sound settings, the
 * Bluetooth device list, the PTT button and an incoming group call.
 */
public class MainScreenTest extends AppTestBase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String tabTitle(ElvirixTabActivity main, int tab) {
		return ((TextView) main.getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title)).getText().toString();
	}

	private static void touch(Button button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	@Test(timeout = 60000)
	public void tabsShowTheGroupAndTheConnection() {
		ElvirixTabActivity main = login("alice", "secret");
		TabWidget tabs = main.getTabWidget();
		assertEquals(5, tabs.getTabCount());
		assertEquals(0, main.getTabHost().getCurrentTab());
		await("group name on the first tab", () -> "lobby".equals(tabTitle(main, 0)));
		assertEquals(main.getString(R.string.tabs_map_title), tabTitle(main, 1));
		assertEquals(main.getString(R.string.tabs_groups_title), tabTitle(main, 2));
		assertEquals(main.getString(R.string.tabs_chat_title), tabTitle(main, 3));
		assertEquals(main.getString(R.string.tabs_dc_title), tabTitle(main, 4));
		assertEquals(main.getString(R.string.statusbar_connected), text(main, R.id.statusbar_text));

		server.stop();
		await("disconnect shown", () -> main.getString(R.string.statusbar_disconnected).equals(text(main, R.id.statusbar_text)));
	}

	@Test(timeout = 60000)
	public void statusMenuSwitchesTheStatus() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		ElvirixTabActivity main = login("alice", "secret");
		int alice = service.getClient().getUserId();
		await("bob sees alice", () -> bob.getClientListController().getClientData(alice) != null);

		AlertDialog before = latestDialog();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_status));
		AlertDialog selector = awaitDialog(before);
		assertEquals(main.getString(R.string.status_dialog_title), shadowOf(selector).getTitle().toString());
		ListView choices = selector.getListView();
		int busy = -1;
		for (int i = 0; i < choices.getAdapter().getCount(); i++)
			if ("Busy".equals(choices.getAdapter().getItem(i).toString()))
				busy = i;
		assertEquals("the four statuses from 20 on", 4, choices.getAdapter().getCount());
		shadowOf(selector).clickOnItem(busy);

		await("status switched", () -> service.getClient().getStatusId() == 23);
		await("switch shown", () -> "Status changed to Busy".equals(ShadowToast.getTextOfLatestToast()));
		await("bob sees alice busy", () -> bob.getClientListController().getClientData(alice).getStatusId() == 23);
	}

	@Test(timeout = 60000)
	public void aboutShowsTheAccount() {
		LoginActivity login = startLogin();
		assertTrue(shadowOf(login).clickMenuItem(R.id.menu_about));
		AboutActivity anonymous = start(AboutActivity.class, awaitStarted(AboutActivity.class));
		assertEquals(0, ((android.view.ViewGroup) anonymous.findViewById(R.id.about_alias)).getChildCount());
		assertEquals(PTTProtocol.VERSION_IMPL.getVersionString(), text(anonymous, R.id.about_clientapi_data));

		connect(login, "alice", "secret", true);
		ElvirixTabActivity main = awaitMainScreen();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_about));
		AboutActivity about = start(AboutActivity.class, awaitStarted(AboutActivity.class));
		assertEquals("Alice", text(about, R.id.about_alias_data));
		assertEquals(CUSTOMER, text(about, R.id.about_customer_data));
		assertEquals(PTTProtocol.VERSION_IMPL.getVersionString(), text(about, R.id.about_clientapi_data));
		assertEquals("10068", text(about, R.id.about_revision_data));
	}

	@Test(timeout = 60000)
	public void settingsWriteWhatTheAppReads() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ElvirixTabActivity main = login("alice", "secret");
		PTTClient client = service.getClient();
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		SettingsActivity settings = start(SettingsActivity.class, awaitStarted(SettingsActivity.class));
		assertFalse(client.getBoolProperty("ptt.app.to.foreground", false));
		clickPreference(settings, "ptt.app.to.foreground");
		assertTrue(client.getBoolProperty("ptt.app.to.foreground", false));
		// positioning off: the service stops its location updates
		clickPreference(settings, "pref_positioning");
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		// GPS reminder on: the next main screen asks to switch GPS on
		clickPreference(settings, "pref_gps_reminder");
		AlertDialog before = latestDialog();
		start(ElvirixTabActivity.class, new Intent(app, ElvirixTabActivity.class));
		assertEquals(main.getString(R.string.gps_disabled_warning), shadowOf(awaitDialog(before)).getMessage().toString());

		clickPreference(settings, "pref_sound_settings");
		SoundSettingsActivity sound = start(SoundSettingsActivity.class, awaitStarted(SoundSettingsActivity.class));
		assertTrue(client.getBoolProperty("ptt.sound.connected", true));
		clickPreference(sound, "ptt.sound.connected");
		assertFalse(client.getBoolProperty("ptt.sound.connected", true));
		((EditTextPreference) sound.findPreference("pref_ptt_volume")).setText("40");
		assertEquals(40, client.getIntProperty("pref_ptt_volume", 100));
	}

	@Test(timeout = 60000)
	public void bluetoothDeviceListUsesTheChosenButton() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice button = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC");
		shadowOf(button).setName("PTT button");
		shadowOf(adapter).setBondedDevices(Collections.singleton(button));
		ElvirixTabActivity main = login("alice", "secret");

		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
		SettingsActivity settings = start(SettingsActivity.class, awaitStarted(SettingsActivity.class));
		clickPreference(settings, "pref_bluetooth");
		DeviceListActivity devices = start(DeviceListActivity.class, awaitStarted(DeviceListActivity.class));
		ListView paired = (ListView) devices.findViewById(R.id.paired_devices);
		assertEquals(1, paired.getAdapter().getCount());
		assertEquals("PTT button\n00:11:22:AA:BB:CC", paired.getAdapter().getItem(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);

		assertTrue(devices.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		assertEquals("00:11:22:AA:BB:CC", shadowOf(devices).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertEquals("00:11:22:AA:BB:CC", service.getClient().getProperty("bluetooth.last.known.device"));
		assertNotNull(service.getPTTBluetoothService());
	}

	@Test(timeout = 60000)
	public void pttButtonTalksToTheGroup() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		ElvirixTabActivity main = login("alice", "secret");
		int alice = service.getClient().getUserId();
		await("bob sees alice", () -> bob.getClientListController().getClientData(alice) != null);

		Button ptt = (Button) main.findViewById(R.id.button_ptt);
		touch(ptt, MotionEvent.ACTION_DOWN);
		assertEquals(main.getString(R.string.button_ptt_on), ptt.getText().toString());
		await("bob gets alice's call", () -> !received(bob, PTTStartCallRequest.class).isEmpty());
		assertEquals(alice, received(bob, PTTStartCallRequest.class).get(0).originatorId);
		await("bob gets her voice", () -> !received(bob, PTTVoiceData.class).isEmpty());
		touch(ptt, MotionEvent.ACTION_UP);
		assertEquals(main.getString(R.string.button_ptt), ptt.getText().toString());
		await("the call ends for bob", () -> !received(bob, PTTStopCall.class).isEmpty());
		IncomingCallHistory heard = bob.getCallController().getStandaloneCalls().getCallHistory();
		assertEquals(alice, heard.getCall(0).getOriginator().userId);
	}

	@Test(timeout = 60000)
	public void incomingGroupCallIsPlayed() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		ElvirixTabActivity main = login("alice", "secret");
		await("alice sees bob", () -> service.getClientListController().getClientData(bob.getUserId()) != null);

		assertTrue(bob.getCallController().startGroupCall());
		await("the call is announced", () -> (main.getString(R.string.incoming_call_message) + "Bob").equals(ShadowToast.getTextOfLatestToast()));
		bob.getCallController().stopCall();
		IncomingCallHistory calls = service.getCallController().getStandaloneCalls().getCallHistory();
		IncomingCallData call = calls.getCall(0);
		assertEquals(bob.getUserId(), call.getOriginator().userId);
		await("played", () -> call.hasBeenPlayed());
	}

	@Test(timeout = 60000)
	public void phoneCallEndsThePttCall() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		ElvirixTabActivity main = login("alice", "secret");
		int alice = service.getClient().getUserId();
		await("bob sees alice", () -> bob.getClientListController().getClientData(alice) != null);
		touch((Button) main.findViewById(R.id.button_ptt), MotionEvent.ACTION_DOWN);
		await("bob gets her voice", () -> !received(bob, PTTVoiceData.class).isEmpty());
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		await("the call ends for bob", () -> !received(bob, PTTStopCall.class).isEmpty());
	}

	@Test(timeout = 60000)
	public void phoneCallIsNoticedWithPositioningOff() {
		app.getSharedPreferences("elvirix", Context.MODE_PRIVATE).edit().putBoolean("pref_positioning", false).commit();
		restartService();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			idle();
			assertTrue(PTTService.CALL_ACTIVE);
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
			idle();
			assertFalse(PTTService.CALL_ACTIVE);
		} finally {
			PTTService.CALL_ACTIVE = false;
		}
	}
}
