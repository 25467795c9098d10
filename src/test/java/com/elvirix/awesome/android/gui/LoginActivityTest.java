package com.elvirix.awesome.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTApplication;
import com.elvirix.awesome.android.PTTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The app starts under Robolectric: PTTApplication, then the launcher LoginActivity with its
 * layout (compiled by aapt with the ids of the committed R.java) and its options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginActivityShowsFormAndMenu() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof PTTApplication);

		// Robolectric's bindService only records the call: hand the activity a real service
		PTTService service = Robolectric.buildService(PTTService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PTTService.class), service.onBind(null));

		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(activity.findViewById(R.id.login_username) instanceof EditText);
		assertTrue(activity.findViewById(R.id.login_password) instanceof EditText);
		assertTrue(activity.findViewById(R.id.login_autoLogin) instanceof CheckBox);
		assertEquals(activity.getString(R.string.login_connect), ((Button) activity.findViewById(R.id.login_connect)).getText().toString());
		assertTrue(activity.findViewById(R.id.login_register) instanceof Button);
		// the service connected and the form is shown; the advanced fields wait for the menu
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_inputform).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.login_server).getVisibility());

		// LoginActivity does not call super.onCreateOptionsMenu, where Robolectric keeps the menu
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(5, menu.size());
		assertNotNull(menu.findItem(R.id.menu_advanced));
		assertNotNull(menu.findItem(R.id.menu_imsi_login));
		assertNotNull(menu.findItem(R.id.menu_create_account));
		assertNotNull(menu.findItem(R.id.menu_about));
		assertNotNull(menu.findItem(R.id.menu_exit));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_advanced));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_server).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_port).getVisibility());
	}
}
