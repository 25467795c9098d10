/*
 * Hosts the chat screens of the tab as a stack of views inside one ActivityGroup, with
 * ChatListActivity as the root. replaceView pushes a child's view and back pops it, finishing the
 * group when only the root is left. The static group field lets the child activities reach it, and
 * it holds the ChatAdapter shared between the list and the chat screen.
 */
package com.elvirix.awesome.android.gui.chat;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.elvirix.awesome.android.PTTService;

import java.util.ArrayList;

public class ChatActivityGroup extends ActivityGroup {

	private ArrayList<View> history;

	public static ChatActivityGroup group;

	private ChatAdapter chatAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		history = new ArrayList<View>();
		group = this;
		// Start the root activity within the group and get its view
		View view = getLocalActivityManager()
				.startActivity(
						"ChatListActivity",
						new Intent(this, ChatListActivity.class)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
				.getDecorView();

		// Replace the view of this ActivityGroup
		replaceView(view);
	}

	public void replaceView(View v) {
		// Adds the new view to history
		history.add(v);
		// Changes this Groups View to the new View.
		setContentView(v);
	}

	/**
	 * Popping leaves the chat screen, so the "show_chat" activity is marked inactive and the list
	 * is refreshed for new unread counts.
	 */
	public void back() {
		if (history.size() > 1) {
			history.remove(history.size() - 1);
			setContentView(history.get(history.size() - 1));
			((ChatActivity)this.getLocalActivityManager().getActivity(
					"show_chat")).setInactive();
			ChatListActivity.list.updateList();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		ChatActivityGroup.group.back();
		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.back();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public void setChatAdapter(ChatAdapter ca) {
		this.chatAdapter = ca;
	}

	public ChatAdapter getChatAdapter() {
		return this.chatAdapter;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A non-zero chat user means a chat must be opened: any open chat screen is popped first,
		// then the list opens the pending one.
		if (PTTService.getInstance().getChatUser() != 0) {
			if (history.size() > 1) {
				back();
			}
			ChatListActivity.list.startChatWindow();
		}
	}

}
