/*
 * Shows one user's page: a favourite checkbox and a list of actions (call, chat, and invite when
 * the viewer owns the current group). onCreateNoService reads the user id and name from the intent
 * extras and builds the first two action labels. onCreateService then adds the invite label, scans
 * store object 0 for a saved Contact with this user id, and wires up the views. Ticking the box
 * serializes a new Contact into a fresh part and saves; unticking deletes the remembered part.
 * Choosing chat registers a Chat with the service and finishes with RESULT_OK, so the caller can
 * open it.
 */
package com.elvirix.awesome.android.gui.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTServiceActivity;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;

import java.io.IOException;
import java.util.ArrayList;

public class ContactActivity extends PTTServiceActivity {
	private final String TAG = getClass().getName();
	/**
	 * Stays -1 when the "clientId" extra is missing.
	 */
	private int userId = -1;
	private String username = "unknown user";
	/**
	 * The list index of each label is the position handled in onItemClickListener: 0 is call, 1 is
	 * chat, 2 is invite. onCreateService appends to this list, so it must run after
	 * onCreateNoService has created it.
	 */
	private ArrayList<String> buttonsNames = null;
	private ObjectStore store = null;
	private StoredObject storedObject = null;
	private Contact contact = null;
	/**
	 * Part number of this user's stored Contact, or -1 while the user is not a favourite;
	 * unticking deletes a part only when this is not -1.
	 */
	private int contactId = -1;
	private GroupListController groupListController = null;
	private int currentGroupId = -1;

	@Override
	public void onCreateNoService() {
		setContentView(R.layout.contact);

		Bundle extras = getIntent().getExtras();
		this.userId = extras.getInt("clientId", -1);
		this.username = extras.getString("userName");

		this.buttonsNames = new ArrayList<String>();
		this.buttonsNames.add(String.format(
				getResources().getString(R.string.users_context_menu_call),
				this.username));
		this.buttonsNames.add(getResources().getString(
				R.string.users_context_menu_chat));

	}

	@Override
	public void onCreateService() {

		this.groupListController = getService().getGroupListController();
		// The invite action is offered only when a current group is known and its owner id equals
		// the own client's userId.
		if (this.groupListController != null
				&& this.groupListController.getCurrentMyGroup() != null
				&& this.groupListController.getCurrentMyGroup().group != null) {
			currentGroupId = this.groupListController.getCurrentMyGroup().group
					.getGroupId();
			if (this.groupListController.getMyGroup(currentGroupId).group
					.getOwnerId() == getService().getClient()
					.getClientDescriptor().userId) {
				this.buttonsNames.add(getResources().getString(
						R.string.users_context_menu_invite));
			}
		}

		this.store = getStore(Contact.STORE_NAME);
		// Object 0 is created if it does not exist yet, so getObject(0) always has a target and an
		// empty store simply yields no parts.
		if (store.hasObject(0) == false) {
			store.newObject();
		}
		storedObject = store.getObject(0);

		int[] listParts = storedObject.listParts();
		// The loop does not stop at the first match, so if several parts hold this user the last
		// one listed wins. Parts that fail to deserialize are logged and skipped.
		for (int i = 0; i < listParts.length; i++) {
			int cur = listParts[i];
			try {
				Contact contact = (Contact) storedObject.getPartSerializeable(cur);
				if (contact.userid == this.userId) {
					this.contact = contact;
					this.contactId = cur;
				}
			} catch (IOException e) {
				Log.e(TAG, "IO Error while reading contact data: " + e.getMessage());
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "ClassNotFound Error while reading contact data: " + e.getMessage());
			}
		}
		
		CheckBox checkbox = (CheckBox) findViewById(R.id.ContactFavoriteMarker);
		TextView username_tv = (TextView) findViewById(R.id.ContactUserName);
		username_tv.setText(this.username);
		// The box is checked before the listener is attached, so restoring the saved state does
		// not trigger another save.
		if (this.contact != null) {
			checkbox.setChecked(true);
		}
		checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
		
		ListView listview = (ListView) findViewById(R.id.ContactControl);
		listview.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, buttonsNames));
		listview.setOnItemClickListener(onItemClickListener);
	}
	
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				ContactActivity.this.contact = new Contact();
				ContactActivity.this.contact.userid = ContactActivity.this.userId;
				ContactActivity.this.contact.username = ContactActivity.this.username;
				try {
					// The new part number is one past the last entry returned by listParts, or 0
					// when there are none; for parts [0, 2, 5] it becomes 6.
					ContactActivity.this.contactId = 0;
					if (ContactActivity.this.storedObject.listParts().length != 0) {
						int[] listParts = ContactActivity.this.storedObject.listParts();
						ContactActivity.this.contactId = ContactActivity.this.storedObject.listParts()[listParts.length - 1] + 1;
					}
					ContactActivity.this.storedObject.addPartSerializeable(ContactActivity.this.contactId, ContactActivity.this.contact);
					ContactActivity.this.storedObject.saveObject();
				} catch (IOException e) {
					Log.e(TAG, "Error adding object to store: " + e.getMessage());
					// A failed save reverts the checkbox so it does not show the user as a
					// favourite.
					buttonView.setChecked(false);
				}
				
			} else {
				if (ContactActivity.this.contactId != -1) {
					try {
						ContactActivity.this.storedObject.deletePart(ContactActivity.this.contactId);
					} catch (IOException e) {
						Log.e(TAG, "Error while deleting part from objectstore: " + e.getMessage() );
					}
				}
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			switch (position) {
			case 0: // Start session
				getService().startSession(userId);
				break;

			case 1: // Chat with user
				startChat();
				break;

			case 2: // Invite to group
				ContactActivity.this.groupListController.inviteGroupMember(
						ContactActivity.this.currentGroupId, userId, null);
				break;

			}
		}

	};

	/**
	 * Open chats are kept by the service in a map keyed by user id, so reopening a chat with the
	 * same user reuses the existing Chat and its history. A new one gets a descriptor built from
	 * the id with the name in both name fields.
	 */
	private void startChat() {
		// If a chat with this user already exists, we just use that existing
		// chat. Otherwise a new chat is created
		Chat chat = getService().getOpenChats().get(userId);
		if (chat == null) {
			ClientDescriptor client = new ClientDescriptor(userId, 0, 0, 0,
					username, username);
			chat = new Chat(getService().getClient(), client);
			chat.setTypeHandler(getService().getMessageTypeHandler(
					new MessageType(3, 1)));
			getService().getOpenChats().put(userId, chat);
		}

		// RESULT_OK tells ContactListActivity's onActivityResult to open the chat with this user.
		setResult(Activity.RESULT_OK);
		finish();
	}
}
