package com.elvirix.awesome.android.gui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AppTestBase;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.UserlistActivity;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.j2seapi.InMemoryClient;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The chat tab: one-to-one and group chat, sent and received. */
public class ChatTest extends AppTestBase {

	/** "alias: text" of the messages the peer got of the type. */
	private static List<String> got(InMemoryClient peer, MessageType type) {
		GenericMessageTypeHandler handler = peer.getMessageController(type);
		List<String> r = new ArrayList<String>();
		for (Object o : handler.listRoots(type)) {
			GenericMessage m = (GenericMessage) o;
			if (m.getSenderId() != peer.getUserId())
				try {
					r.add(m.getSenderAlias() + ": " + m.getTextBody().getText());
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
		}
		return r;
	}

	private static String text(ChatActivity chat, int id) {
		return ((TextView) chat.findViewById(id)).getText().toString();
	}

	private static void send(ChatActivity chat, String text) {
		((TextView) chat.findViewById(R.id.ChatViewInput)).setText(text);
		chat.findViewById(R.id.ChatViewButtonOkay).performClick();
	}

	private static ChatActivity shownChat(ChatActivityGroup group) {
		await("a chat shown", () -> group.getLocalActivityManager().getActivity("show_chat") != null);
		return (ChatActivity) group.getLocalActivityManager().getActivity("show_chat");
	}

	@Test(timeout = 60000)
	public void oneToOneChatFromTheUserList() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		// A notification of a type that has no handler yet is dropped, so bob's is made first.
		bob.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE);
		ElvirixTabActivity main = login("alice", "secret");
		UserlistActivity users = openTab(main, 0, UserlistActivity.class);
		ListView list = (ListView) users.findViewById(R.id.userlist);
		await("bob listed", () -> list.getAdapter().getCount() == 2);
		shadowOf(tapUser(list, "Bob")).clickOnItem(1);
		await("chat tab", () -> main.getTabHost().getCurrentTab() == 3);

		ChatActivityGroup chats = openTab(main, 3, ChatActivityGroup.class);
		ChatActivity chat = shownChat(chats);
		send(chat, "hello bob");
		await("bob got it", () -> got(bob, PTTMessageConstants.DIRECT_CHAT_TYPE).equals(List.of("Alice: hello bob")));

		Chat toAlice = new Chat(bob, service.getClient().getClientDescriptor());
		toAlice.setTypeHandler(bob.getMessageController(PTTMessageConstants.DIRECT_CHAT_TYPE));
		assertEquals(null, toAlice.submitMessage("hi alice"));
		await("alice reads it", () -> "Bob: hi alice".equals(text(chat, R.id.ChatLastMessage)));
		ListView conversation = (ListView) chat.findViewById(R.id.ChatListView);
		assertEquals("Alice: hello bob", conversation.getAdapter().getItem(0));
	}

	@Test(timeout = 60000)
	public void groupChatWithTheCurrentGroup() throws Exception {
		InMemoryClient bob = peer("bob", "secret");
		// A notification of a type that has no handler yet is dropped, so bob's is made first.
		bob.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE);
		ElvirixTabActivity main = login("alice", "secret");
		ChatActivityGroup chats = openTab(main, 3, ChatActivityGroup.class);
		ChatListActivity chatList = (ChatListActivity) chats.getLocalActivityManager().getActivity("ChatListActivity");
		ListView rows = (ListView) chatList.findViewById(R.id.chatlist);
		await("the group chat listed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		TextView name = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.chatname);
		assertEquals(main.getString(R.string.chat_groupchat), name.getText().toString());
		rows.performItemClick(null, 0, 0);

		ChatActivity chat = shownChat(chats);
		send(chat, "hello lobby");
		await("bob got it", () -> got(bob, PTTMessageConstants.GROUP_CHAT_TYPE).equals(List.of("Alice: hello lobby")));

		Chat toGroup = new Chat(bob);
		toGroup.setTypeHandler(bob.getMessageController(PTTMessageConstants.GROUP_CHAT_TYPE));
		assertEquals(null, toGroup.submitMessage("hi all"));
		await("alice reads it", () -> "Bob: hi all".equals(text(chat, R.id.ChatLastMessage)));
	}
}
