/*
 * Feeds the chat list. Position 0 always holds the group chat, and the open chats follow in the
 * map's iteration order, with the item id equal to the position. ChatActivity finds its chat by
 * that position through the parent group. Each row shows the chat name, or a fixed label for the
 * group chat, and its unread count.
 */
package com.elvirix.awesome.android.gui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;

import de.zaldevex.telco.voip.api.messaging.Chat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ChatAdapter extends BaseAdapter {

	private Vector<Chat> data = new Vector<Chat>();
	private Context context = null;

	public ChatAdapter(Context context, PTTService pttService) {
		this.context = context;
	}

	public void setGroupChat(Chat groupchat) {
		this.data.set(0, groupchat);
	}

	public void setData(Chat groupChat, HashMap<Integer, Chat> openChats) {
		this.addChats(groupChat, openChats);
	}

	/**
	 * Rebuilds the list while keeping the group chat already at position 0, so the two-argument
	 * setData must have been called first.
	 */
	public void setData(HashMap<Integer, Chat> openChats) {
		Chat groupChat = data.elementAt(0);
		this.addChats(groupChat, openChats);
	}

	private void addChats(Chat groupChat, HashMap<Integer, Chat> openChats) {
		data.clear();
		data.add(groupChat);
		Chat c = null;
		for (Iterator<Chat> it = openChats.values().iterator(); it.hasNext();) {
			c = it.next();
			if (c != null) {
				try {
					// The name is read only as a test; a chat whose getName throws is left out of
					// the list.
					c.getName();
				} catch (Exception e) {
					continue;
				}
				data.add(c);
			}
		}
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater chatListInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View cell = chatListInflater.inflate(R.layout.chatlist_item, null);

		Chat chat = data.get(position);

		TextView chatName = (TextView) cell.findViewById(R.id.chatname);
		TextView chatStatus = (TextView) cell.findViewById(R.id.chatstatus);

		if (!chat.isGroupChat()) {
			chatName.setText(chat.getName());
		} else {
			chatName.setText(context.getResources().getString(
					R.string.chat_groupchat));
		}

		int num = chat.getUnreadCount();
		if (num > 0) {
			// Example: 3 unread messages show as 3 followed by the unread text resource, while 0
			// leaves the status empty.
			chatStatus.setText(num + context.getResources().getString(
					R.string.chat_unread_messages));
		} else {
			chatStatus.setText("");
		}

		return cell;
	}

}
