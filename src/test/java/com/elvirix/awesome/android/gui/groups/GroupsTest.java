package com.elvirix.awesome.android.gui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestBase;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.MyGroup;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/**
 * The groups tab: search, create, join, leave, details, settings, delete; the dialogs for an
 * access request and an invitation.
 */
public class GroupsTest extends AppTestBase {

	private ElvirixTabActivity main;
	private GroupsActivity groups;

	private void openGroups(String user, String password) {
		main = login(user, password);
		groups = openTab(main, 2, GroupsActivity.class);
	}

	private GroupListController controller() {
		return service.getGroupListController();
	}

	private String currentGroup() {
		MyGroup g = controller().getCurrentMyGroup();
		return g == null ? null : g.group.getGroupName();
	}

	private String tabTitle(int tab) {
		return ((TextView) main.getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.title)).getText().toString();
	}

	/** The names in the list in its order, as it shows them without the count ("lobby (2)"). */
	private List<String> rows() {
		ListView list = (ListView) groups.findViewById(R.id.groupsResults);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.groupItemName);
			r.add(name.getText().toString().replaceAll(" \\(\\d+\\)$", ""));
		}
		return r;
	}

	/** The names in the list, sorted. */
	private List<String> names() {
		List<String> r = rows();
		Collections.sort(r);
		return r;
	}

	private void search(String text) {
		((TextView) groups.findViewById(R.id.groupFindname)).setText(text);
	}

	/** Taps the group's row and returns the options dialog. */
	private AlertDialog options(String group) {
		ListView list = (ListView) groups.findViewById(R.id.groupsResults);
		int row = rows().indexOf(group);
		if (row < 0)
			fail(group + " not listed: " + rows());
		AlertDialog before = latestDialog();
		list.performItemClick(null, row, row);
		return awaitDialog(before);
	}

	private void choose(String group, int option) {
		AlertDialog dialog = options(group);
		shadowOf(dialog).clickOnItem(option);
		idle();
	}

	@Test(timeout = 60000)
	public void searchListsMatchingGroupsAndAllowsNewNames() {
		openGroups("alice", "secret");
		assertEquals(List.of("lobby", "private"), names());
		Button create = (Button) groups.findViewById(R.id.groupButton);

		search("PRIV");
		await("private found", () -> names().equals(List.of("private")));
		assertTrue(create.isEnabled());
		search("Private");
		await("the name is taken", () -> !create.isEnabled());
		search("team");
		await("nothing found", () -> rows().isEmpty());
		assertTrue(create.isEnabled());
		search("");
		assertEquals(List.of("lobby", "private"), names());
	}

	@Test(timeout = 60000)
	public void createdGroupBecomesTheCurrentGroup() {
		openGroups("alice", "secret");
		search("team");
		Button create = (Button) groups.findViewById(R.id.groupButton);
		await("nothing found", () -> rows().isEmpty() && create.isEnabled());
		AlertDialog before = latestDialog();
		create.performClick();
		AlertDialog confirm = awaitDialog(before);
		assertEquals(groups.getString(R.string.groups_confirm_create) + " team ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		await("in the new group", () -> "team".equals(currentGroup()));
		await("its name on the first tab", () -> "team".equals(tabTitle(0)));
		assertEquals(alice(), controller().getMyGroup("team").group.getOwnerId());
	}

	private int alice() {
		return service.getClient().getUserId();
	}

	@Test(timeout = 60000)
	public void groupIsCreatedUnderTheNameTypedJustBefore() {
		openGroups("alice", "secret");
		search("team");
		AlertDialog before = latestDialog();
		groups.findViewById(R.id.groupButton).performClick();
		AlertDialog confirm = awaitDialog(before);
		assertEquals(groups.getString(R.string.groups_confirm_create) + " team ?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("in the new group", () -> "team".equals(currentGroup()));
	}

	@Test(timeout = 60000)
	public void joinAndLeave() {
		openGroups("bob", "secret");
		assertEquals("lobby", currentGroup());
		main.getTabHost().setCurrentTab(2);
		choose("private", 0);
		await("in private", () -> "private".equals(currentGroup()));
		await("its name on the first tab", () -> "private".equals(tabTitle(0)));
		assertEquals("back on the first tab", 0, main.getTabHost().getCurrentTab());

		choose("lobby", 1);
		await("lobby left", () -> controller().getMyGroup("lobby") == null);
		await("the list shows what is left", () -> names().equals(List.of("private")));
		assertEquals("private", currentGroup());
	}

	@Test(timeout = 60000)
	public void optionActsOnTheTappedGroupAfterTheListChanged() {
		openGroups("alice", "secret");
		assertEquals("lobby", currentGroup());
		AlertDialog options = options("private");
		search("lobby");
		await("private no longer listed", () -> !rows().isEmpty() && !rows().contains("private"));
		shadowOf(options).clickOnItem(0);
		await("in private", () -> "private".equals(currentGroup()));
	}

	@Test(timeout = 60000)
	public void detailsDescribeTheGroup() {
		openGroups("alice", "secret");
		assertEquals("a member sees no owner options", 3, shadowOf(options("lobby")).getItems().length);
		AlertDialog owned = options("private");
		assertEquals(5, shadowOf(owned).getItems().length);
		shadowOf(owned).clickOnItem(2);
		AlertDialog details = awaitDialog(owned);
		String text = shadowOf(details).getMessage().toString();
		assertTrue(text, text.contains(groups.getString(R.string.group_details_group) + "private"));
		assertTrue(text, text.contains(groups.getString(R.string.group_prefs_mode) + ": Private"));
		assertTrue(text, text.contains(groups.getString(R.string.group_details_status_owner)));
	}

	@Test(timeout = 60000)
	public void ownerChangesTheGroupSettings() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		openGroups("alice", "secret");
		int privateId = controller().getMyGroup("private").group.getGroupId();
		choose("private", 3);
		ShadowActivity.IntentForResult started = awaitStartedForResult(main, GroupsPreferences.class);
		GroupsPreferences prefs = start(GroupsPreferences.class, started.intent);
		assertFalse(((CheckBox) prefs.findViewById(R.id.voicemoderated)).isChecked());
		assertEquals(1, ((Spinner) prefs.findViewById(R.id.spinner)).getSelectedItemPosition());
		((CheckBox) prefs.findViewById(R.id.voicemoderated)).setChecked(true);
		((Spinner) prefs.findViewById(R.id.spinner)).setSelection(2);
		prefs.findViewById(R.id.btn_save).performClick();
		assertTrue(prefs.isFinishing());

		// the result goes back to the groups tab, which sends the change
		shadowOf(groups).receiveResult(started.intent, shadowOf(prefs).getResultCode(), shadowOf(prefs).getResultIntent());
		await("bob sees the change", () -> {
			MyGroup g = bob.getGroupListController().getMyGroup(privateId);
			return g != null && g.group.isVoiceModerated() && g.group.getType() == 2;
		});
	}

	@Test(timeout = 60000)
	public void ownerDeletesTheCurrentGroup() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		openGroups("alice", "secret");
		int privateId = controller().getMyGroup("private").group.getGroupId();
		await("bob lists private", () -> bob.getGroupListController().getMyGroup(privateId) != null);
		choose("private", 0);
		await("in private", () -> "private".equals(currentGroup()));

		AlertDialog options = options("private");
		shadowOf(options).clickOnItem(4);
		AlertDialog confirm = awaitDialog(options);
		assertEquals(groups.getString(R.string.groups_confirm_delete) + " private?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("in no group", () -> controller().getCurrentMyGroup() == null && !"private".equals(tabTitle(0)));
		await("gone from the list", () -> names().equals(List.of("lobby")));
		await("gone for bob", () -> bob.getGroupListController().getMyGroup(privateId) == null);
	}

	@Test(timeout = 60000)
	public void accessRequestIsAccepted() throws Exception {
		InMemoryClient ptt = peer("ptt", "<password>");
		openGroups("alice", "secret");
		int privateId = controller().getMyGroup("private").group.getGroupId();
		AlertDialog before = latestDialog();
		ptt.getGroupListController().requestGroup(privateId, null);

		AlertDialog request = awaitDialog(before);
		assertEquals(String.format(groups.getString(R.string.group_join_request_message), "ptt", "private"), shadowOf(request).getMessage().toString());
		request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("ptt is a member", () -> {
			MyGroup g = ptt.getGroupListController().getMyGroup(privateId);
			return g != null && g.rights.getStatus() == 3;
		});
	}

	@Test(timeout = 60000)
	public void invitationIsAccepted() throws Exception {
		InMemoryClient alice = peer("alice", "secret");
		openGroups("ptt", "<password>");
		assertNull(controller().getMyGroup("private"));
		int privateId = alice.getGroupListController().getMyGroup("private").group.getGroupId();
		AlertDialog before = latestDialog();
		alice.getGroupListController().inviteGroupMember(privateId, service.getClient().getUserId(), null);

		AlertDialog invitation = awaitDialog(before);
		assertEquals(String.format(groups.getString(R.string.group_invite_title), "private"), shadowOf(invitation).getTitle().toString());
		invitation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("in private", () -> "private".equals(currentGroup()));
		await("a member", () -> controller().getMyGroup(privateId).rights.getStatus() == 3);
	}

	@Test(timeout = 60000)
	public void invitationIsDeclined() throws Exception {
		InMemoryClient alice = peer("alice", "secret");
		openGroups("ptt", "<password>");
		int privateId = alice.getGroupListController().getMyGroup("private").group.getGroupId();
		AlertDialog before = latestDialog();
		alice.getGroupListController().inviteGroupMember(privateId, service.getClient().getUserId(), null);

		AlertDialog invitation = awaitDialog(before);
		await("invited", () -> controller().getMyGroup(privateId) != null);
		invitation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await("the invitation is dropped", () -> controller().getMyGroup(privateId) == null);
		assertEquals("lobby", currentGroup());
	}
}
