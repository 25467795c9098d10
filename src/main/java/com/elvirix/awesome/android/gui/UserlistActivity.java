/*
 * Lists the clients known to the service's client list controller and offers actions for each one.
 * Once the service is bound, the adapter is created and attached, and a listener refreshes the
 * list on the UI thread whenever clients are added, changed or removed. Tapping a row opens a menu
 * to call, chat, show the position on the map or, when the user is not yet a contact, save a
 * Contact. Contacts live as serialized parts of object 0 in the contacts store, which
 * isInContacList creates if it is missing.
 */
package com.elvirix.awesome.android.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTServiceActivity;
import com.elvirix.awesome.android.gui.contacts.Contact;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Activity for User activity
 */
public class UserlistActivity extends PTTServiceActivity {
	private final String TAG = this.getClass().getName();

	// -------------------------------------------------------------------------
	// Dienst und Listener Handles
	// -------------------------------------------------------------------------

	private ClientListController clientlistController;

	// -------------------------------------------------------------------------
	// UI Handles
	// -------------------------------------------------------------------------

	private ElvirixTabActivity parent = null;

	private Resources res = null;

	private UserlistAdapter userAdapter = null;

	/**
	 * All three callbacks ignore the passed vector and just ask the adapter to reload from the
	 * controller.
	 */
	private ClientListListener clientlistListener = new ClientListListener() {
		@Override
		public void onClientRemoved(Vector clients) {
			rebuildUserList();
		}

		@Override
		public void onClientChanged(Vector clients) {
			rebuildUserList();
		}

		@Override
		public void onClientAdded(Vector clients) {
			rebuildUserList();
		}
	};

	/**
	 * Listener, der beim Antippen eines Users ein Kontextmenu anzeigt.
	 */
	private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> clickParent, View v, int position, long id) {
			// The position indexes straight into the adapter's data vector.
			final ClientData client = (ClientData) userAdapter.getItem(position);

			// Liste fuellen
			List<CharSequence> itemsList = new ArrayList<CharSequence>();

			itemsList.add(String.format(res.getString(R.string.users_context_menu_call), client.getAlias()));
			itemsList.add(res.getString(R.string.users_context_menu_chat));
			itemsList.add(res.getString(R.string.users_context_menu_show_position));

			// The add entry is last and is added only for non-contacts, so index 3 in the switch
			// below exists only then. This call also creates object 0 when it is absent, which
			// case 3 relies on.
			if (!isInContacList(client.getUserId()))
				itemsList.add(res.getString(R.string.users_context_menu_add_buddy));

			// Liste in ein Array umbauen
			CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);

			// Auswahlmenu bauen
			AlertDialog.Builder builder = new AlertDialog.Builder(UserlistActivity.this);
			builder.setTitle(client.getAlias());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						// Call Button
						getService().startSession(client.getUserId());
						break;
					case 1:
						// Chat Button
						parent.startChat(client);
						break;
					case 2:
						// Show Position on Map
						getService().setUserIdToFollow(client.getUserId());
						// Stores the user to follow in the service before switching to the tab at
						// index 1.
						parent.switchTab(1);
						break;
					case 3:
						// Object 0 exists here because isInContacList ran while the menu was being
						// built.
						StoredObject data = getStore("contacts").getObject(0);
						int key = 0;
						try {
							// The new key is one more than the last listed key: parts 0, 1, 4 give
							// key 5, and an empty list keeps key 0.
							if (data.listParts().length != 0)
								key = data.listParts()[data.listParts().length - 1]+1;
							data.addPartSerializeable(key, new Contact(client.getUserId(), client.getUsername(), client.getAlias()));
							// The change is persisted only by saveObject; if writing fails, the
							// error is logged and the tab is not switched.
							data.saveObject();
							parent.switchTab(4);
						} catch (IOException e) {
							Log.e(TAG, "Error adding object to store: ");
							e.printStackTrace();
						}
						break;
					}
				}
			});
			// ContextMenu anzeigen
			AlertDialog groupOptions = builder.create();
			groupOptions.show();
		}
	};

	/**
	 * Returns true as soon as a stored Contact has the same user id; a missing object 0 is created
	 * empty and counts as not found. Parts that cannot be read are logged and skipped, so one bad
	 * entry does not hide the rest.
	 */
	private boolean isInContacList(int userId) {
		ObjectStore store = getStore("contacts");
		if (!store.hasObject(0)) {
			store.newObject();
			return false;
		}

		StoredObject data = store.getObject(0);
		int keys[] = data.listParts();
		for (int i = 0; i < keys.length; i++) {
			try {
				int key = keys[i];
				Serializable object = data.getPartSerializeable(key);
				Contact contact = (Contact) object;
				if (contact.userid == userId) {
					return true;
				}

			} catch (IOException e) {
				Log.e(TAG, "IO Error while reading contact data: " + e.getMessage());
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "ClassNotFound Error while reading contact data: " + e.getMessage());
			}

		}
		return false;
	}

	// -------------------------------------------------------------------------
	// Binden der Dienste
	// -------------------------------------------------------------------------
	@Override
	public void onCreateNoService() {
		// The activity runs inside an ElvirixTabActivity, whose startChat and switchTab the menu
		// uses; the cast throws ClassCastException under any other parent.
		parent = (ElvirixTabActivity) getParent();
		res = this.getResources();
	}

	@Override
	public void onCreateService() {
		this.bindListeners();
	}

	/**
	 * Needs a bound service, so it is called only from onCreateService.
	 */
	private void bindListeners() {

		clientlistController = getService().getClientListController();

		ListView list = (ListView) findViewById(R.id.userlist);
		userAdapter = new UserlistAdapter(this, this.getService());

		list.setAdapter(userAdapter);

		clientlistController.addListener(clientlistListener);
		// Refreshes once after registering so clients that arrived before the listener existed are
		// shown.
		rebuildUserList();

		// ClickListener fuer die Userliste setzen
		list.setOnItemClickListener(listItemClickListener);
	}

	private void rebuildUserList() {
		// The listener callbacks all go through here, so the refresh is posted to the UI thread
		// whatever thread calls it.
		runOnUiThread(new Runnable() {
			public void run() {
				userAdapter.notifyDataSetChanged();
			}
		});
	}

	// -------------------------------------------------------------------------
	// Activity-Methoden
	// -------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout provides the userlist view that bindListeners looks up.
		setContentView(R.layout.userlist);
	}

	@Override
	protected void onDestroy() {
		// The controller is null when the service was never bound; otherwise the listener is
		// removed so it stops refreshing a destroyed activity.
		if (clientlistController != null)
			clientlistController.removeListener(clientlistListener);
		super.onDestroy();
	}

}
