/*
 * Shows the list of chats, group chat first, and opens a chat screen when a row is picked.
 * onCreateService creates the group chat, fills a ChatAdapter from the service's open chats, hands
 * that adapter to the parent ChatActivityGroup and registers for direct and group chat messages. A
 * click starts ChatActivity under the id "show_chat" with the row position as extra and pushes its
 * view onto the group. The static list field lets the group call updateList and startChatWindow.
 */
package com.elvirix.awesome.android.gui.chat;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTServiceActivity;

import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

public class ChatListActivity extends PTTServiceActivity implements
		GenericMessageListener {

	/**
	 * Set in onCreateNoService so ChatActivityGroup can reach the current list activity.
	 */
	public static ChatListActivity list = null;

	private final String TAG = ChatListActivity.class.getName();

	private ChatAdapter chatAdapter = null;
	private Chat groupChat = null;

	// Item clicked in ListView -> start chat activity
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> clickparent, View v,
				int position, long id) {

			// The fixed id "show_chat" is the one the group's back() looks up to mark the chat
			// screen inactive.
			Intent intent = new Intent(ChatListActivity.this,
					ChatActivity.class);
			intent.putExtra("activeChat", position);
			View view = ChatActivityGroup.group
					.getLocalActivityManager()
					.startActivity(
							"show_chat",
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
			ChatActivityGroup.group.replaceView(view);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// chatAdapter is only set in onCreateService, so a resume before the service is ready does
		// nothing.
		if (this.chatAdapter != null) {
			this.updateList();
		}
	}

	@Override
	protected void onDestroy() {
		// Listeners are added only after chatAdapter is set in onCreateService, so a null adapter
		// means there is nothing to remove.
		if (this.chatAdapter != null && this.getService() != null) {
			this.getService()
					.getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE)
					.removeListener(this);
			this.getService()
					.getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE)
					.removeListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onCreateNoService() {
		list = this;
		setContentView(R.layout.chatlist);
	}

	@Override
	public void onCreateService() {
		this.groupChat = new Chat(this.getService().getClient());
		this.groupChat.setTypeHandler(this.getService().getMessageTypeHandler(
 new MessageType(3, 2)));
		ListView list = (ListView) findViewById(R.id.chatlist);
		this.chatAdapter = new ChatAdapter(this, this.getService());
		list.setAdapter(this.chatAdapter);
		// The adapter is shared through the parent group before any chat screen is opened, since
		// ChatActivity reads its chat from it.
		chatAdapter.setData(this.groupChat, getService().getOpenChats());
		((ChatActivityGroup) this.getParent()).setChatAdapter(this.chatAdapter);

		// Listen for direct and group chat messages
		this.getService()
				.getMessageTypeHandler(PTTMessageConstants.DIRECT_CHAT_TYPE)
				.addListener(this);
		this.getService()
				.getMessageTypeHandler(PTTMessageConstants.GROUP_CHAT_TYPE)
				.addListener(this);

		list.setOnItemClickListener(listItemClickListener);
		this.startChatWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ChatActivityGroup.group.back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onControllerLoadOrReset() {
	}

	@Override
	public void onMessageCreatedOrChanged(GenericMessage message,
			boolean ownAction) {
		if (message.getSender() == null) {
			Log.e(TAG, "received message from sender 'null' ");
		} else {
			// Only messages from other users refresh the list, to update unread counts; own
			// messages are ignored.
			if (message.getSenderId() != this.getService().getClient()
					.getUserId()) {
				updateList();
			}
		}
	}

	@Override
	public void onMessageDeleted(GenericMessage message, boolean ownAction) {
	}

	public void startChatWindow() {
		// when a new chat window needs to be started
		if (getService() != null) {
			// A non-zero chat user id is a pending request to open that user's chat.
			int userId = getService().getChatUser();
			if (userId != 0) {
				if (getService().getOpenChats().containsKey(userId)) {
					// Starts at 1 to skip the group chat; the row is matched by name, ignoring
					// case, against that user's open chat, and a click on its position is
					// simulated.
					for (int i = 1; i < this.chatAdapter.getCount(); i++) {
						if (((Chat) this.chatAdapter.getItem(i))
								.getName()
								.equalsIgnoreCase(
										getService().getOpenChats()
												.get(userId).getName())) {
							this.listItemClickListener.onItemClick(null, null,
									i, i);
							// Reset to 0 so the same chat is opened only once; if no row matches,
							// the request stays pending.
							getService().setChatUser(0);
							break;
						}
					}
				}
			}
		}
	}

	public void updateList() {
		// The data is rebuilt and the change notice is sent on the UI thread.
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Rebuilding keeps the group chat at position 0 and replaces the rest from the
				// service's open chats.
				chatAdapter.setData(getService().getOpenChats());
				chatAdapter.notifyDataSetChanged();
			}
		});
	}

}
