package com.elvirix.awesome.android.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestBase;
import com.elvirix.awesome.android.gui.contacts.Contact;

import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The user list tab and the dialog of a user in it. */
public class UsersTest extends AppTestBase {

	/** "alias status" per row, sorted. */
	private static List<String> rows(ListView list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			r.add(((TextView) row.findViewById(R.id.username)).getText() + " " + ((TextView) row.findViewById(R.id.statusfield)).getText());
		}
		Collections.sort(r);
		return r;
	}

	@Test(timeout = 60000)
	public void userListShowsTheGroupAndOffersItsActions() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		ElvirixTabActivity main = login("alice", "secret");
		UserlistActivity users = openTab(main, 0, UserlistActivity.class);
		ListView list = (ListView) users.findViewById(R.id.userlist);
		await("alice and bob listed", () -> rows(list).equals(List.of("Alice Online", "Bob Online")));

		AlertDialog dialog = tapUser(list, "Bob");
		assertEquals("Bob", shadowOf(dialog).getTitle().toString());
		assertEquals("Call Bob|Chat|Show position|Add to contacts", itemsOf(dialog));
		shadowOf(dialog).clickOnItem(3);
		await("contacts tab", () -> main.getTabHost().getCurrentTab() == 4);
		StoredObject contacts = service.getClient().getStore(Contact.STORE_NAME).getObject(0);
		assertEquals(1, contacts.listParts().length);
		assertEquals(bob.getUserId(), ((Contact) contacts.getPartSerializeable(contacts.listParts()[0])).userid);

		dialog = tapUser(list, "Bob");
		assertEquals("a contact already", "Call Bob|Chat|Show position", itemsOf(dialog));
		shadowOf(dialog).clickOnItem(2);
		await("map tab", () -> main.getTabHost().getCurrentTab() == 1);
		assertEquals(bob.getUserId(), service.getUserIdToFollow());

		shadowOf(tapUser(list, "Bob")).clickOnItem(1);
		await("chat tab", () -> main.getTabHost().getCurrentTab() == 3);
		assertEquals(bob.getUserId(), service.getChatUser());
		assertTrue(service.getOpenChats().containsKey(bob.getUserId()));

		bob.stopClient();
		await("bob gone", () -> rows(list).equals(List.of("Alice Online")));
	}
}
