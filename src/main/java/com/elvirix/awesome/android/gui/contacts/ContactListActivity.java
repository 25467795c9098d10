/*
 * Contacts tab: a search field above a list that shows stored favourites while the field is empty
 * and server search results otherwise. Typing is debounced on a single-thread scheduler. Each
 * change to the trimmed text, compared without case, cancels the pending update and schedules a
 * new one a second later, and the keyboard hides 2.5 seconds after the last edit. Tapping a row
 * opens ContactActivity with request code 11. When it returns RESULT_OK, the parent tab activity
 * starts a chat with the remembered selection. onResume refreshes the list from the current field
 * text, and onDestroy stops the scheduler.
 */
package com.elvirix.awesome.android.gui.contacts;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTServiceActivity;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.SearchUserCallback;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ContactListActivity extends PTTServiceActivity {
	private final String TAG = getClass().getName();
	private ContactAdapter contactAdapter = null;
	private ClientListController clientListController = null;
	/**
	 * One thread runs both the delayed search and the keyboard hiding, so these tasks never
	 * overlap each other.
	 */
	private ScheduledExecutorService executor = Executors
			.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> updateHandler = null;
	private ScheduledFuture<?> hideKeyboardHandler = null;
	private TextView textView = null;
	private boolean longItemPress = false;
	private ElvirixTabActivity parent = null;
	private ClientData currentSelection = null;
	/**
	 * The delayed update reads this field when it runs, not when it was scheduled, so it always
	 * searches the latest accepted text.
	 */
	private String lastNeedle = "";
	private ObjectStore store = null;
	private StoredObject storedObject = null;

	@Override
	public void onResume() {
		super.onResume();
		// Before the service is bound or the layout is set there is nothing to refresh; once both
		// exist, the list is rebuilt from whatever text the field holds.
		if (getService() != null && textView != null) {
			String needle = textView.getText().toString().trim();
			if (needle.length() > 0) {
				performSearch(needle);
			} else {
				getUsersFromObjectStore();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// shutdownNow drops pending search and keyboard tasks so they do not run against a
		// destroyed activity.
		executor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void onCreateNoService() {
		setContentView(R.layout.contactlist);

		textView = (TextView) findViewById(R.id.searchUser);
		textView.addTextChangedListener(textWatcher);

		// The cast fails unless this activity is hosted in a ElvirixTabActivity.
		this.parent = (ElvirixTabActivity) this.getParent();
	}

	@Override
	public void onCreateService() {
		clientListController = getService().getClientListController();
		this.contactAdapter = new ContactAdapter(this, getService());

		ListView searchUserResultListView = (ListView) findViewById(R.id.searchUserResults);
		searchUserResultListView.setAdapter(contactAdapter);
		searchUserResultListView
				.setOnItemClickListener(listItemClickListener);

		// getUsersFromObjectStore needs both store and contactAdapter, which are only set in this
		// method.
		store = getStore(Contact.STORE_NAME);
		// generate list at instantiation
		getUsersFromObjectStore();
	}

	private TextWatcher textWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable searchString) {
			// Each edit cancels the pending hide, so the keyboard disappears 2.5 seconds after the
			// last keystroke.
			if (hideKeyboardHandler != null)
				hideKeyboardHandler.cancel(true);

			String needle = searchString.toString().trim();
			// Edits that only change case or surrounding spaces, e.g. "Anna" to "anna ", neither
			// cancel nor reschedule the search.
			if (!needle.equalsIgnoreCase(lastNeedle)) {
				if (updateHandler != null)
					updateHandler.cancel(true);
				lastNeedle = needle;
				Runnable doUpdate = new Runnable() {
					public void run() {
						if (lastNeedle.length() > 0) {
							// The search is started from the scheduler thread; its result comes
							// back through the callback, which posts the adapter update to the UI
							// thread.
							performSearch(lastNeedle);
						} else {
							// the adapter may only be updated on the UI thread
							runOnUiThread(new Runnable() {
								public void run() {
									getUsersFromObjectStore();
								}
							});
						}
					}
				};
				// Each differing change cancels the pending update above, so a search runs only
				// after one second without typing.
				updateHandler = executor.schedule(doUpdate, 1,
						TimeUnit.SECONDS);
			}
			
			// Hide keyboard 
			Runnable hideKeyboard = new Runnable() {
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					EditText et = (EditText) findViewById(R.id.searchUser);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
				}
			};
			
			hideKeyboardHandler = executor.schedule(hideKeyboard, 2500, TimeUnit.MILLISECONDS);
		}
	};

	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (longItemPress) {
				getService().stopCall();
				longItemPress = false;
			} else {
				ClientData client = (ClientData) contactAdapter
						.getItem(position);
				Log.i(TAG, "user clicked " + client.getAlias());
				Intent intent = new Intent(
						ContactListActivity.this,
						ContactActivity.class);
				intent.putExtra("clientId", client.getUserId());
				intent.putExtra("userName", client.getUsername());

				// Remembered so onActivityResult knows whom to chat with once ContactActivity
				// returns.
				currentSelection = client;
				// Open ContactActivity
				startActivityForResult(intent, 11);

			}
		}
	};

	/**
	 * Rebuilds the list from store object 0, creating it if absent. Each part is deserialized as a
	 * Contact and turned into a ClientDescriptor, and unreadable parts are logged and skipped. An
	 * empty store gives an empty list. It touches the adapter, so it must run on the UI thread.
	 */
	private void getUsersFromObjectStore() {
		
		ArrayList<ClientDescriptor> userList = new ArrayList<ClientDescriptor>();
		
		if (this.store.hasObject(0) == false) {
			store.newObject();
		}
		this.storedObject = store.getObject(0);

		int[] listParts = this.storedObject.listParts();
		for (int i = 0; i < listParts.length; i++) {
			int liveId = listParts[i];
			try {
				Contact contact = (Contact) this.storedObject
						.getPartSerializeable(liveId);
				// The stored username fills both name fields and the other numeric fields are 0.
				userList.add(new ClientDescriptor(contact.userid, 0, 0, 0,
						contact.username, contact.username));
			} catch (IOException e) {
				Log.e(TAG, "IOError while generating userlist: " + e.getMessage());
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "ClassError while generating userlist: " + e.getMessage());
			}
		}

		this.contactAdapter.setData(userList);
		this.contactAdapter.notifyDataSetChanged();
	}

	private void performSearch(String needle) {
		clientListController.searchUsers(needle, false,
				new SearchUserCallback() {

					public void onRequestFailed(int errorId, int errorCode,
							String error) {
						// A failed search is only logged; the list keeps its previous contents.
						Log.e(TAG, "SearchRequestFailed (ID: " + errorId
								+ " ErrorCode: " + errorCode + " Details: "
								+ error);
					}

					public void onResult(
							final SearchUserResultDescriptor[] results) {
						// The adapter may only be updated on the UI thread, so the results are
						// posted there.
						runOnUiThread(new Runnable() {
							public void run() {
								contactAdapter.setData(results);
								contactAdapter.notifyDataSetChanged();
							}
						});
					}
				});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 11 is the request code used when ContactActivity is started from a row tap.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			parent.startChat(this.currentSelection);
			
		}
	};

}
