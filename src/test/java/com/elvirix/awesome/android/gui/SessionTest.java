package com.elvirix.awesome.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestBase;

import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTStopCall;
import de.zaldevex.telco.voip.protocol.packets.PTTVoiceData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A 1:1 session from the user list with SessionDialogActivity: ring, talk, hang up. */
public class SessionTest extends AppTestBase {

	private static void touch(View button, int action) {
		button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
	}

	/** Taps the user in the user list and chooses "Call". */
	private void call(ElvirixTabActivity main, String alias) {
		UserlistActivity users = openTab(main, 0, UserlistActivity.class);
		ListView list = (ListView) users.findViewById(R.id.userlist);
		shadowOf(tapUser(list, alias)).clickOnItem(0);
	}

	@Test(timeout = 60000)
	public void sessionFromTheUserListRingsTalksAndHangsUp() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		ElvirixTabActivity main = login("alice", "secret");
		int alice = service.getClient().getUserId();
		call(main, "Bob");

		Intent started = awaitStarted(SessionDialogActivity.class);
		assertTrue("started from the service", (started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		SessionDialogActivity dialog = start(SessionDialogActivity.class, started);
		TextView state = (TextView) dialog.findViewById(R.id.session_text);
		Button talk = (Button) dialog.findViewById(R.id.session_call);
		await("bob's phone rings", () -> received(bob, PTTSessionRequest.class).size() == 1);
		assertEquals(alice, received(bob, PTTSessionRequest.class).get(0).originator.userId);
		await("bob is ready", () -> ("Bob " + dialog.getString(R.string.session_dialog_ready)).equals(state.getText().toString()));
		assertTrue(talk.isEnabled());

		touch(talk, MotionEvent.ACTION_DOWN);
		await("bob hears alice in the session", () -> {
			for (PTTStartCallRequest r : received(bob, PTTStartCallRequest.class))
				if (r.type == PTTStartCallRequest.TYPE_SESSION_BROADCAST && r.originatorId == alice)
					return !received(bob, PTTVoiceData.class).isEmpty();
			return false;
		});
		touch(talk, MotionEvent.ACTION_UP);
		await("the talk ends", () -> !received(bob, PTTStopCall.class).isEmpty());

		dialog.findViewById(R.id.session_hangup).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(service.getCurrentSession());
		await("bob hears the hang-up", () -> {
			for (PTTSessionNotification n : received(bob, PTTSessionNotification.class))
				if (n.userId == alice && n.notification == PTTSessionNotification.RESPONSE_HANGUP)
					return true;
			return false;
		});
	}

	@Test(timeout = 60000)
	public void callingAnOfflineUserSaysSo() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		ElvirixTabActivity main = login("alice", "secret");
		UserlistActivity users = openTab(main, 0, UserlistActivity.class);
		ListView list = (ListView) users.findViewById(R.id.userlist);
		await("bob listed", () -> list.getAdapter().getCount() == 2);
		android.app.AlertDialog menu = tapUser(list, "Bob");
		bob.stopClient();
		await("bob gone", () -> service.getClientListController().getClientData(bob.getUserId()) == null);
		shadowOf(menu).clickOnItem(0);
		await("offline shown", () -> main.getString(R.string.user_offline).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(service.getCurrentSession());
	}
}
