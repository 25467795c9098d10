/*
 * Hosts the main tabbed screen after login: five tabs, a push-to-talk button and a status bar line
 * that follow the PTTService connection. onStart starts and binds the service. Once it is bound,
 * the connection callback registers connectorListener on the service's client and refreshes the
 * status bar, the first tab's title and the chat tab title. It also reopens the session dialog if
 * a session is active. Connector callbacks post their view updates through runOnUiThread, and
 * onStop removes the listener and unbinds. The options menu handles exit, logout, settings, about
 * and a status selector that sends a status switch request on a worker thread.
 */
package com.elvirix.awesome.android.gui;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.AndroidPTTClient;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.chat.ChatActivityGroup;
import com.elvirix.awesome.android.gui.contacts.ContactListActivity;
import com.elvirix.awesome.android.gui.groups.GroupsActivity;
import com.elvirix.awesome.android.gui.map.MapActivity;
import com.elvirix.awesome.android.gui.preferences.SettingsActivity;

import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;

import java.io.IOException;
import java.util.ArrayList;

///< Main view of logged in user
public class ElvirixTabActivity extends TabActivity {

	/**
	 * Debug switch; every log call guarded by if(D) is skipped while it is false.
	 */
	private static final Boolean D = false;
	
	private final String TAG = ElvirixTabActivity.class.getName();
	
	/**
	 * activity should be started for result
	 */
	public static final int CONTACT_ACTIVITY = 11;
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, so the PTT button,
	 * startChat, onPause and the menu handlers check it before use.
	 */
	private PTTService pttService = null;
	//!< service reference

	private Context mContext = null;
	//!< stored reference to activity's context
	
	private boolean serviceBound = false;
	//!< serviceBound is true if we are bound to a service
	
	private boolean isInForeground = false;
	//!< isInForeground is true if activity is in foreground 
	
	/**
	 * establish connection to service
	 */
    private ServiceConnection serviceConnection = new ServiceConnection() {

		// Only clears the reference; the connector listener stays registered on the client until
		// onStop.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			pttService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to PTTService.LocalBinder, which assumes the service runs in this
			// process and hands out that binder type.
			pttService = ((PTTService.LocalBinder)service).getService();
			// Lets connection and status events update this screen; onStop removes the same
			// listener before unbinding.
			pttService.getClient().addConnectorListener(connectorListener);
			
			ElvirixTabActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					if(pttService.isConnected()) {
						if(D) Log.i(TAG, "service - connected");
						// Looks up the descriptor for the client's current status id and pushes
						// its name into the service notification.
						pttService.updateStatusNotification(pttService.getClient().getStatusDescriptor(pttService.getClient().getStatusId()).name);
						// Tab 0 shows the name of the current group when one is set; otherwise it
						// keeps its title.
						if(pttService.getGroupListController().getCurrentMyGroup() != null)
							setTabTitle(pttService.getGroupListController().getCurrentMyGroup().group.getGroupName(), 0);
					
						TextView tv = (TextView)findViewById(R.id.statusbar_text);
						tv.setText(getResources().getString(R.string.statusbar_connected));
					} 
					else {
						if(D) Log.i(TAG, "service - disconnected");
						TextView tv = (TextView)findViewById(R.id.statusbar_text);
				        tv.setText(getResources().getString(R.string.statusbar_disconnected));
					}
				}
			});
			
			// Runs right after binding so unread counts from chats opened before this activity
			// existed appear in the chat tab title.
			updateChatTab();
			
			// An active session brings SessionDialogActivity forward. FLAG_ACTIVITY_SINGLE_TOP
			// reuses that activity if it is already on top instead of stacking a second copy.
			if(pttService.getCurrentSession() != null) {
				Intent intent = new Intent(ElvirixTabActivity.this, SessionDialogActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			
		}
    };
    
    /**
     * Receives connection events from the client; each handler only touches views inside
     * runOnUiThread.
     */
    private PTTConnectorListener connectorListener = new PTTConnectorListener() {

		@Override
		public void onPTTConnected(PTTClientSocket socket, ClientDescriptor clientDescriptor) {
			ElvirixTabActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(D) Log.i(TAG, "connectorListener - connected");
					TextView tv = (TextView)findViewById(R.id.statusbar_text);
			        tv.setText(getResources().getString(R.string.statusbar_connected));
				}
			});
		}

		@Override
		public void onPTTDisconnected(boolean wasConnected, final int reason, final String details, int otherClientId) {
			ElvirixTabActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(D) Log.i(TAG, "connectorListener - disconnected");
					if(D) Log.i(TAG, "DISCONNECTED: reason=" + reason + " details=" + details);
					TextView tv = (TextView)findViewById(R.id.statusbar_text);
			        tv.setText(getResources().getString(R.string.statusbar_disconnected));
				}
			});
		}
		
		@Override
		public void onPTTStatusChanged(final int newStatusId) {
			if(D) Log.i(TAG, "+++ Status is now: " + newStatusId);
			ElvirixTabActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					StatusDescriptor list[] = pttService.getClient().getStatusList();
					for(StatusDescriptor statusDescriptor : list) {
						if(statusDescriptor.statusId == newStatusId) {
							Toast.makeText(ElvirixTabActivity.this, getResources().getText(R.string.status_changed) + statusDescriptor.name, Toast.LENGTH_SHORT).show();
							break;
						}
					}
				}
			});
		}
    }; 
    
    /**
     * Set in the constructor, so getInstance returns the most recently constructed activity, or
     * null before the first one.
     */
    private static ElvirixTabActivity INSTANCE = null;
    //!< instance of this activity
    
    /**
     * get this activity's instance
     * @return instance
     */
    public static ElvirixTabActivity getInstance() {
    	return INSTANCE;
    }
    
    /**
     * Adds up getUnreadCount over all open chats and writes it into tab 3, the chat tab. With two
     * chats holding 2 and 3 unread messages, the title becomes the chat title followed by " (5)";
     * with 0, the plain title is used. Nothing happens while the service is not bound.
     */
    public void updateChatTab() {
    	if(null == pttService) {
			if(D) Log.i(TAG, "can not update tabtitle, service is null");
		} else {
			Resources res = getResources();
			int unreadMessages = 0;
			
			for(Chat c: pttService.getOpenChats().values())
				unreadMessages += c.getUnreadCount();
			
			if(unreadMessages != 0)
				setTabTitle(res.getString(R.string.tabs_chat_title) + " (" + unreadMessages + ")", 3);
			else
				setTabTitle(res.getString(R.string.tabs_chat_title), 3);
			
			if(D) Log.i(TAG, "updating Chat Tab Title, " + unreadMessages + " unread messages");
		}
    }
    
    /**
     * initialize an instance
     */
	public ElvirixTabActivity() {
		super();
		INSTANCE = this;
	}
	
	/**
	 * bind to {@link PTTService}
	 */
	@Override
    protected void onStart() {
		super.onStart();
    	// The flag keeps a repeated onStart from binding twice before onStop unbinds. startService
    	// comes first so the service keeps running after unbinding; only the exit menu item stops
    	// it.
    	if(!serviceBound) {
    		// mContext is set in onCreate, which runs before onStart, so it is non-null here.
    		Intent intent = new Intent(mContext, PTTService.class);
    		startService(intent);
    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    		serviceBound = true;
    	}
	}
	
	/**
	 * unbind from {@link PTTService}, remove connector listener
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(serviceBound) {
			if(pttService != null) {
	    		// The listener is removed before unbinding so a later event cannot reach this
	    		// stopped activity through it. If the service never connected, there is nothing to
	    		// remove.
	    		pttService.getClient().removeConnectorListener(connectorListener);
	    	}
			else if(D) {
				Log.d(TAG, "pttService is null while calling ElvirixTabActivity.onStop()");
			}
			mContext.unbindService(serviceConnection);
			serviceBound = false;
		}
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// Leaving the foreground ends any push-to-talk transmission still held open by the button.
    	if(pttService != null)
    		pttService.stopCall();
    	isInForeground = false;
    }
	
	@Override
    protected void onResume() {
		super.onResume();
    	isInForeground = true;
    }
	
	/**
	 * True between onResume and onPause.
	 */
	public boolean isInForeground() {
		return isInForeground;
	}
	
	/** 
	 * Called when the activity is first created.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before onStart, which builds the service intent with it.
        mContext = this;

        setContentView(R.layout.elvirix);
        
        // Hardware volume keys adjust the voice-call stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        
        final Button pttButton = (Button)findViewById(R.id.button_ptt);
        // ACTION_DOWN starts a call and ACTION_UP stops it; other actions such as ACTION_MOVE are
        // ignored. The touch does nothing while the service is unbound. Returning false leaves the
        // event unconsumed, so the button still gets its own touch handling.
        pttButton.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
        		if(pttService != null) {
        			if(event.getAction() == MotionEvent.ACTION_DOWN) {
        				pttService.startCall();
        				pttButton.setText(getString(R.string.button_ptt_on));
        			} else if(event.getAction() == MotionEvent.ACTION_UP) {
        				pttService.stopCall();
        				pttButton.setText(getString(R.string.button_ptt));
        			}
        		}
        		return false;
        	}
        });
        
		Resources res = getResources(); // Resource object to get Drawables
    	TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
    	Intent intent;  // Reusable Intent for each tab
	  
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, UserlistActivity.class);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(getResources().getString(R.string.TabNameUserlist))
		.setIndicator(res.getString(R.string.tabs_userlist_title),
				res.getDrawable(R.drawable.tab_icon_userlist))
				.setContent(intent);
		// Tab order fixes the indexes used by setTabTitle, switchTab and updateChatTab: 0 user
		// list, 1 map, 2 groups, 3 chat, 4 direct call. Inserting or reordering tabs shifts them.
		tabHost.addTab(spec);
    
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, MapActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(getResources().getString(R.string.TabNameMap)).setIndicator(res.getString(R.string.tabs_map_title),
				res.getDrawable(R.drawable.tab_icon_map))
				.setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, GroupsActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(getResources().getString(R.string.TabNameGroups)).setIndicator(res.getString(R.string.tabs_groups_title),
				res.getDrawable(R.drawable.tab_icon_groups))
				.setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, ChatActivityGroup.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(getResources().getString(R.string.TabNameChat)).setIndicator(res.getString(R.string.tabs_chat_title),
				res.getDrawable(R.drawable.tab_icon_chat))
				.setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, ContactListActivity.class);
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(getResources().getString(R.string.TabNameDirectCall)).setIndicator(res.getString(R.string.tabs_dc_title),
				res.getDrawable(R.drawable.tab_icon_chat))
				.setContent(intent);

		tabHost.addTab(spec);

		// Opens on the user list tab.
		tabHost.setCurrentTab(0);
		
		// release gps reminder dialog
        SharedPreferences prefs = getSharedPreferences(AndroidPTTClient.PREFS_NAME, Context.MODE_PRIVATE);
    	// The reminder appears only when the preference is stored as true; a missing entry counts
    	// as false.
    	if(prefs.getBoolean("pref_gps_reminder", false))
    		showGPSReminder();
    }//end onCreate
	
	/**
	 * Shows a dialog only when the GPS provider is disabled. The dialog cannot be dismissed with
	 * Back, so the user must pick "yes", which opens the system location settings, or "cancel".
	 */
	private void showGPSReminder() {
		 Resources res = getResources();
	     LocationManager locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	     boolean enabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	     if(!enabled) {
	    	
	    	AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(this);
	   
	    	// set dialog message
	    	alertDialogBuilder
	    		.setMessage(res.getString(R.string.gps_disabled_warning))
	    		.setCancelable(false)
	    		.setPositiveButton(res.getString(R.string.button_yes),
	    				new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id) {
	    				Intent callGPSSettingIntent = new Intent(
	                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                    startActivity(callGPSSettingIntent);
	    			}
	    		  });
	    	alertDialogBuilder.setNegativeButton(res.getString(R.string.button_cancel),
	    			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog,int id) {
	    			dialog.cancel();
	    		}
	    	});
	    	   
	    	// create alert dialog
	    	AlertDialog alertDialog = alertDialogBuilder.create();
	   
	    	// show it
	    	alertDialog.show();
 
	     }
	     
	}
	
	/**
	 * opens a chat with the given client and switches to the chat tab
	 * @param clientData {@link ClientData} of the chat partner
	 */
	public void startChat(ClientData clientData) {
		// With no chat partner or no bound service, no chat is opened and the tab stays unchanged.
		if(null == clientData || null == pttService)
			return;
		
		int clientId = clientData.getUserId();
		// Open chats are keyed by user id, so an existing chat with this client is reused instead
		// of being replaced.
		Chat chat = pttService.getOpenChats().get(clientId);
		if(null == chat) {
			try {
				Chat newChat = new Chat (pttService.getClient(), clientData.getDescriptor());
				newChat.setTypeHandler(pttService.getMessageTypeHandler(new MessageType(3, 1)));
				pttService.getOpenChats().put(clientId, newChat);
			} catch(Exception e) {
				Log.e(TAG, "failed to start chat " + e);
				return;
			}
		}
		// The service's chat user is set before switching to tab 3, so the chat tab can show this
		// partner.
		pttService.setChatUser(clientId);
		
		// switch to ChatActivityGroup
		switchTab(3);
	}
	
	/**
	 * sets the tabtitle of specific tab
	 * @param newTitle
	 * @param tabId
	 */
	public void setTabTitle(final String newTitle, final int tabId) {
		// Runs on the UI thread so service callbacks can call it from any thread. tabId must be an
		// existing tab index from 0 to 4, or the tab view lookup yields nothing to cast and set.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)getTabHost().getTabWidget().getChildTabViewAt(tabId).findViewById(android.R.id.title)).setText(newTitle);	
			}
		});
	}
	
	/**
	 * set current tab
	 * @param tabId
	 */
	public void switchTab(final int tabId) {
		// Posted to the UI thread like setTabTitle, so startChat can call it after touching
		// service state.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TabHost tabHost = getTabHost();
				tabHost.setCurrentTab(tabId);
			}
		});
	}

	/**
	 * initialize option menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	/**
	 * handle activation of menu items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Exit stops the client and the service, then closes this screen. Without a bound service,
	    // it only closes the screen.
	    if (item.getItemId() == R.id.menu_exit) {
	    	if(pttService != null) {
	    		pttService.getClient().stopClient();
	    		mContext.stopService(new Intent(mContext, PTTService.class));
	    	}
	    	finish();
	    	return true;
	    }
	    else if (item.getItemId() == R.id.menu_logout) {
	    	Intent login = new Intent(this, LoginActivity.class);
	    	
	    	if(D) Log.i(TAG, "Doing Logout");
	    	
	    	if(pttService != null) {
	    		if(D) Log.i(TAG, "Doing Logout service available");
	    		// Logout clears the client's account. The "logout" extra tells LoginActivity why
	    		// it was opened, and finish removes this screen from the back stack.
	    		pttService.getClient().setAccount(null, null);
	    		
	    	}
	    	// login received "logout" intent
	    	login.putExtra("logout", true);
	    	
	    	startActivity(login);
	    	finish();
	    	
	    	return true;
	    }
	    else if (item.getItemId() == R.id.menu_settings) {	    	
	    	startActivity(new Intent(this, SettingsActivity.class));
	    	return true;
	    }
	    else if(item.getItemId() == R.id.menu_about) {

	    	// With a service, alias, customer and IMSI come from the client. Without one, only the
	    	// alias "not logged in" is sent, so AboutActivity still takes its alias branch with no
	    	// customer or IMSI extras.
	    	Intent intent = new Intent(this, AboutActivity.class);

	    	// put UserData into intent
	    	if(pttService != null) {
		    	intent.putExtra("alias", pttService.getClient().getClientDescriptor().alias);
		    	intent.putExtra("customer", pttService.getClient().getProperty("ptt.customer"));
		    	intent.putExtra("imsi", pttService.getClient().getProperty("ptt.imsi"));
		    	if(D) Log.i(TAG, pttService.getClient().getProperty("ptt.imsi", "keine imsi"));
	    	}
	    	else {
	    		if(D) Log.i(TAG, "pttService equals null ... ");
	    		intent.putExtra("alias", "not logged in");
	    	}
	    	
	    	startActivity(intent);
	    	
	    	return true;
	    }
	    else if (item.getItemId() == R.id.menu_status) {	    	
	    	showStatusSelector();
	    	return true;

	    }
	    // Unhandled items return false so default menu handling can proceed.
	    return false;
	}
	
	/**
	 * displays a status selector
	 */
	private void showStatusSelector() {
    	// The selector only opens while connected; otherwise a toast reports the disconnected
    	// state.
    	if(pttService != null && pttService.isConnected()) {
	    	// -1 means no item is preselected, which happens when the current status is not
	    	// selectable.
	    	int selection = -1;
	    	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item);
	    	final ArrayList<StatusDescriptor> selectable = new ArrayList<StatusDescriptor>();
	    	StatusDescriptor result[] = pttService.getClient().getStatusList();
	    	/* fill spinner-adapter with selectable statuses */
	    	for(StatusDescriptor statusDescriptor : result) {
	    		if(statusDescriptor.isSelectable()) {
		    		// The preselection is an index into the filtered list, not the full one. For
		    		// statuses [A not selectable, B, C] with C current, selection becomes 1.
		    		if(pttService.getClient().getStatusId() == statusDescriptor.statusId)
		    			selection = selectable.size();
		    		adapter.add(statusDescriptor.name);
	    			// The adapter and selectable are filled together, so the clicked position
	    			// which maps directly to selectable.get(which).
	    			selectable.add(statusDescriptor);
	    		}
	    		
	    	}
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(getResources().getString(R.string.status_dialog_title));
	    	builder.setSingleChoiceItems(adapter, selection, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// sendRequest can block and throws IOException or InterruptedException, so it
					// runs on a new thread off the UI thread. Failures are only logged when D is
					// set.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								pttService.getClient().sendRequest(new PTTSwitchStatusRequest(selectable.get(which).statusId));
							} catch (IOException e) {
								if(D) Log.e(TAG, "IOException when sending SwitchStatusRequest " + e.getMessage());
							} catch (InterruptedException e) {
								if(D) Log.e(TAG, "InterruptedException when sending SwitchStatusRequest " + e.getMessage());
							}	
						}
					}).start();
					// The dialog closes right away, without waiting for the request. Any
					// confirmation toast comes later through onPTTStatusChanged.
					dialog.dismiss();					
				}
			});
	    	builder.create().show();
    	} else {
    		Toast.makeText(this, getResources().getString(R.string.status_dialog_disconnected), Toast.LENGTH_SHORT).show();
    	}
	}

}
