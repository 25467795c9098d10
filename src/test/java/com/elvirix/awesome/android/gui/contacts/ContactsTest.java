package com.elvirix.awesome.android.gui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestBase;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;

import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.packets.PTTSessionRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The contacts tab: user search, and a user's screen (favourite, call, chat, invite). */
public class ContactsTest extends AppTestBase {

	private static List<String> aliases(ListView list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			r.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.username)).getText().toString());
		return r;
	}

	private static List<String> items(ListView list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			r.add(list.getAdapter().getItem(i).toString());
		return r;
	}

	@Test(timeout = 60000)
	public void contactsFindUsersAndOfferTheirActions() throws Exception {
		InMemoryClient ptt = peer("ptt", "<password>");
		ElvirixTabActivity main = login("alice", "secret");
		// alice goes to the group she owns, where she may invite
		int privateId = service.getGroupListController().getMyGroup("private").group.getGroupId();
		service.getGroupListController().switchGroup(privateId, null);
		await("in private", () -> service.getGroupListController().getCurrentMyGroup().group.getGroupId() == privateId);

		ContactListActivity contacts = openTab(main, 4, ContactListActivity.class);
		ListView results = (ListView) contacts.findViewById(R.id.searchUserResults);
		assertEquals("no favourites yet", 0, results.getAdapter().getCount());
		setText(contacts, R.id.searchUser, "PTT");
		await("ptt found", () -> aliases(results).equals(List.of("PTT Example")));

		results.performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult started = awaitStartedForResult(main, ContactActivity.class);
		ContactActivity contact = start(ContactActivity.class, started.intent);
		assertEquals("ptt", ((TextView) contact.findViewById(R.id.ContactUserName)).getText().toString());
		ListView actions = (ListView) contact.findViewById(R.id.ContactControl);
		assertEquals(List.of("Call ptt", "Chat", contact.getString(R.string.users_context_menu_invite)), items(actions));

		((CheckBox) contact.findViewById(R.id.ContactFavoriteMarker)).setChecked(true);
		StoredObject favourites = service.getClient().getStore(Contact.STORE_NAME).getObject(0);
		assertEquals(1, favourites.listParts().length);
		assertEquals(ptt.getUserId(), ((Contact) favourites.getPartSerializeable(favourites.listParts()[0])).userid);

		actions.performItemClick(null, 2, 2);
		await("ptt is invited", () -> {
			MyGroup g = ptt.getGroupListController().getMyGroup(privateId);
			return g != null && g.rights.getStatus() == 2;
		});

		actions.performItemClick(null, 0, 0);
		awaitStarted(SessionDialogActivity.class);
		await("ptt is called", () -> received(ptt, PTTSessionRequest.class).size() == 1);

		actions.performItemClick(null, 1, 1);
		assertTrue(contact.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(contact).getResultCode());
		shadowOf(contacts).receiveResult(started.intent, Activity.RESULT_OK, null);
		await("chat tab", () -> main.getTabHost().getCurrentTab() == 3);
		assertEquals(ptt.getUserId(), service.getChatUser());
		assertTrue(service.getOpenChats().containsKey(ptt.getUserId()));

		// without a search text the list shows the favourites
		setText(contacts, R.id.searchUser, "");
		await("the favourite listed", () -> aliases(results).equals(List.of("ptt")));
	}

	@Test(timeout = 60000)
	public void searchRunsWhenOnlyASpaceFollows() throws Exception {
		peer("ptt", "<password>");
		ElvirixTabActivity main = login("alice", "secret");
		ContactListActivity contacts = openTab(main, 4, ContactListActivity.class);
		ListView results = (ListView) contacts.findViewById(R.id.searchUserResults);
		setText(contacts, R.id.searchUser, "PTT");
		setText(contacts, R.id.searchUser, "PTT ");
		await("ptt found", () -> aliases(results).equals(List.of("PTT Example")));
	}
}
