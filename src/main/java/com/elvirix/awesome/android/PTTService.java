/*
 * Android background service that owns the push-to-talk client and its list, message and call
 * controllers, and keeps a foreground status notification in step with the connection state.
 * onCreate builds and starts the client, wires the controllers and listeners, and registers
 * location, preference and broadcast listeners; onDestroy undoes the same registrations. A phone
 * state listener rebuilds GSM cell descriptors into a shared, synchronized vector, and the
 * location listener attaches the fresh ones to each position update it sends. Messages from the
 * Bluetooth headset service arrive on a handler and start or stop a call. Activities reach the
 * service through the static getInstance or the LocalBinder.
 */
package com.elvirix.awesome.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioFactory;
import com.elvirix.awesome.android.audio.AndroidAudioPlayer;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.elvirix.awesome.android.gui.LoginActivity;
import com.elvirix.awesome.android.gui.SessionDialogActivity;
import com.elvirix.awesome.android.gui.bluetooth.PTTBluetoothService;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.messaging.Chat;
import de.zaldevex.telco.voip.api.messaging.GenericMessage;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageListener;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.protocol.PTTMessageConstants;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.descriptors.ObjectIdDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The constructor stores each new instance in the static INSTANCE, so getInstance returns the most
 * recently constructed service, or null before the first one exists.
 */
public class PTTService extends Service {

	private final String TAG = PTTService.class.getName(); 
	private final boolean debug = false;
	private AndroidPTTClient pttClient = null;
	private PTTBluetoothService mPTTBluetoothService = null;
	private ClientListController clientlistController = null;
	private GroupListController grouplistController = null;
	private CallController callController = null;
	private SessionController currentSession = null;
	private GenericMessageController messageController = null;
	private TelephonyManager telephonyManager = null;
	private LocationManager locationManager = null;
	private NotificationManager mNotificationManager = null;
	/**
	 * Millisecond time of the last cell data rebuild. The starting value of -1 also makes the
	 * 30-second freshness check in the location listener fail until the first rebuild.
	 */
	private long lastObservedObjectTimestamp = -1;
	/**
	 * Filled by the phone state listener and read by the location listener; both lock on this
	 * vector itself.
	 */
	private Vector<ObservedObjectDescriptor> lastObservedObjects = new Vector<ObservedObjectDescriptor>();

	/**
	 * Chats opened by incoming messages, keyed by the sender's user id and handed out unchanged by
	 * getOpenChats.
	 */
	private HashMap<Integer, Chat> openChats = new HashMap<Integer, Chat>();
	/**
	 * Written by the phone-state broadcast receiver: true while ringing or off hook, false when
	 * idle.
	 */
	public static Boolean CALL_ACTIVE = false;
	private int userIdToFollow = 0;
	private int chatUser = 0;
	/**
	 * Millisecond time of the last chat alert, used to hold alerts at least 250 ms apart.
	 */
	private long playMessageSound = 0;
	
	/**
	 * Last built status notification; onStartCommand reuses it for startForeground so the
	 * foreground notification shows the latest status.
	 */
	private Notification notification;
	/**
	 * Fix time of the last GPS position sent. It is saved as client property last.gps.timestamp
	 * and read back in onCreate, so repeated or older fixes are dropped even after a restart.
	 */
	private long lastGpsTimestamp = 0;
	
	private static PTTService INSTANCE = null;
	private final IBinder serviceBinder = new LocalBinder();
	/**
	 * Created during construction, so it posts to the thread that built the service; listener
	 * callbacks use it for toasts and location requests.
	 */
	private Handler serviceHandler = new Handler();
	
	private String mConnectedDeviceName;
	
	/**
	 * Registered by registerLocationUpdates and silenced by removeLocationUpdates, so all three
	 * callbacks below stop when positioning is switched off.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		public void onDataConnectionStateChanged(int state) {
			Log.d(TAG, "onDataConnectionStateChanged: " + state);
			
			// Loss or suspension of mobile data makes the client reconnect; other data states are
			// ignored.
			if(TelephonyManager.DATA_DISCONNECTED == state || TelephonyManager.DATA_SUSPENDED == state) {
				if(pttClient != null) {
					pttClient.reconnect(false);
				}
			}
		}
		
		@Override
		public void onSignalStrengthChanged(int asu) {
			synchronized (lastObservedObjects) {
				// Cell data is rebuilt at most once every 10 seconds. The initial timestamp of -1
				// makes the first signal event build it at once.
				if ((System.currentTimeMillis() - lastObservedObjectTimestamp) >= (10 * 1000)) {
					lastObservedObjectTimestamp = System.currentTimeMillis();

					// The list is cleared before the cell checks, so a missing or non-GSM cell
					// location leaves it empty rather than stale.
					lastObservedObjects.clear();
					
					if (telephonyManager.getCellLocation() != null) {
						CellLocation cellLocation = telephonyManager.getCellLocation();
						

						if (telephonyManager.getCellLocation() instanceof GsmCellLocation) {
							GsmCellLocation gsmLocation = (GsmCellLocation) cellLocation;
							
							ObjectIdDescriptor objectId = new ObjectIdDescriptor(1);
							objectId.setCellId(gsmLocation.getCid());
							objectId.setCellLac(gsmLocation.getLac());
							
							int mcc, mnc;
							String mccMnc = telephonyManager.getNetworkOperator();
							// An operator string of at least five characters is split: the
							// first three digits are the MCC and the rest is the MNC. For example
							// "262012" gives MCC 262 and MNC 12.
							if(mccMnc != null && mccMnc.length() >= 5) {
								mcc = Integer.parseInt(mccMnc.substring(0, 3));
								mnc = Integer.parseInt(mccMnc.substring(3));
							
								// override getResources().getConfiguration() with correct values from telephony manager
								objectId.setCellMcc(mcc);
								objectId.setCellMnc(mnc);
							} else {
								// In this fallback the values from the resource configuration go
								// only to the neighbour descriptors; the serving cell descriptor
								// gets MCC and MNC only in the branch above.
								mcc = getResources().getConfiguration().mcc;
								mnc = getResources().getConfiguration().mnc;
							}
							ObservedObjectDescriptor observedObject = new ObservedObjectDescriptor(objectId);
							// ASU 99 means the strength is unknown and is sent as 127. Other
							// values are scaled to percent of 31 and truncated, e.g. asu 16 gives
							// 16/31*100 = 51.6, sent as 51.
							if (asu == 99) {
								observedObject.cellSignalStrenght = 127;
							} else {
								observedObject.cellSignalStrenght = (int) ((asu / 31.0F) * 100);
							}
							lastObservedObjects.add(observedObject);

							// Neighbours whose cell id is -1 (unknown) are skipped. Each neighbour
							// that is kept borrows the serving cell's LAC and the MCC and MNC
							// found above, and its RSSI is scaled the same way as asu.
							for (NeighboringCellInfo neighbor : telephonyManager.getNeighboringCellInfo()) {
								if (neighbor.getCid() != -1) {
									ObjectIdDescriptor objectId1 = new ObjectIdDescriptor(1);
									objectId1.setCellId(neighbor.getCid());
									objectId1.setCellLac(gsmLocation.getLac());
									
									// append mcc, mnc
									objectId1.setCellMnc(mnc);
									objectId1.setCellMcc(mcc);
									
									observedObject = new ObservedObjectDescriptor(objectId1);
									if (neighbor.getRssi() == 99) {
										observedObject.cellSignalStrenght = 127;
									} else {
										observedObject.cellSignalStrenght = (int) ((neighbor.getRssi() / 31.0F) * 100);
									}
									
									lastObservedObjects.add(observedObject);
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Any call state change, including a return to idle, stops the current push-to-talk
			// transmission.
			stopCall();
		};
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding clients receive a LocalBinder whose getService hands back this instance
		// directly.
		return serviceBinder;
	}

	/**
	 * Returns null until a service has been constructed.
	 */
	public static PTTService getInstance() {
		return INSTANCE;
	}

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onLocationChanged(Location location) {
			//send gps and/or network position
			if(getClient().isConnected()) {
				// 3: network position, 1: GPS position
				int locationMethod = 3;
				if(location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
					// Only strictly newer GPS fixes pass: if the last one sent was stamped 1000,
					// another fix at 1000 is dropped, while one at 1001 is sent and becomes the
					// new baseline.
					if(location.getTime() <= lastGpsTimestamp) {
						return;
					}
					lastGpsTimestamp = location.getTime();
					getClient().setProperty("last.gps.timestamp", "" + lastGpsTimestamp);
					locationMethod = 1;
				}
				PTTPositionUpdate positionUpdate = new PTTPositionUpdate(false, locationMethod, location.getLongitude(), location.getLatitude());
				if(locationMethod == 1) {
					positionUpdate.setTimestamp(lastGpsTimestamp);
				} else {
					positionUpdate.setTimestamp(getClient().serverTime().getTime());
				}
				
				// if we have gsm positional information, get it and append it
				synchronized (lastObservedObjects) {
					// discard lastObservedObject Array, if we have not received one for 30 seconds
					if ((System.currentTimeMillis() - lastObservedObjectTimestamp) < (30 * 1000)) {
						if (lastObservedObjects != null) {
							Iterator<ObservedObjectDescriptor> observedObjectIterator = lastObservedObjects.iterator();
							while (observedObjectIterator.hasNext()) {
								ObservedObjectDescriptor observedObjectDescriptor = observedObjectIterator.next();
								positionUpdate.addObject(observedObjectDescriptor);
							}
						}
					}
				}
				
				// The connection is checked again because it may have dropped while the update was
				// built; a failed send is dropped, not retried.
				try {
					if(getClient().isConnected()) {
						pttClient.sendPacket(positionUpdate);	
					}					
				} catch (IOException e) {
					// nothing
				}
			}
		}
	};
	
	/**
	 * Lets components in the same process get the service object from the binder returned by
	 * onBind.
	 */
	public class LocalBinder extends Binder {
        public PTTService getService() {
            return PTTService.this;
        }
    }

	private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the positioning key matters; a missing value counts as enabled, which matches
			// the default used in onCreate.
			if (key.equalsIgnoreCase("pref_positioning")) {
				if(sharedPreferences.getBoolean(key, true)) {
					registerLocationUpdates();
				} else {
					removeLocationUpdates();
				}
			}
		}
	};

	private CallControllerListener callControllerListener = new CallControllerListener() {
	
		@Override
		public void onSessionRequest(SessionController session) {
			// An empty session is left at once, and the user is told by toast and error tone that
			// the target is offline.
			if(session.isEmptySession() ) {
				session.leaveSession();
				
				serviceHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(PTTService.getInstance(), getResources().getString(R.string.user_offline), Toast.LENGTH_LONG).show();
					}
				});
				
				getClient().getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
				
			} else {
				// Only one session is shown at a time. A request for another session while one is
				// current is ignored; a repeat request for the current one shows its dialog again
				// and adds one more completion listener.
				if(getCurrentSession() == null) {
					setCurrentSession(session);
					
					Intent intent = new Intent(PTTService.this, SessionDialogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PTTService.this.startActivity(intent);
					
					registerSessionListener(session);
					
				} else {
					if(session == getCurrentSession()) {
						// show the session dialog again for the current session
						Intent intent = new Intent(PTTService.this, SessionDialogActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PTTService.this.startActivity(intent);
						
						registerSessionListener(session);
					}
				}
			}
		}

		@Override
		public void onSessionAccepted(SessionController session) {
		}

		@Override
		public void onPlaybackStarted(final IncomingCallData incomingCall) {
			// Brings the app forward and posts a toast with the caller's alias to the service
			// thread.
			bringToForeground();
			serviceHandler.post(new Runnable(){

				@Override
				public void run() {
					Toast.makeText(PTTService.getInstance(), 
							getInstance().getResources().getText(R.string.incoming_call_message) + 
							incomingCall.getOriginator().alias, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		@Override
		public void onPlaybackCompleted(IncomingCallData incomingCall) {
		}
	};

	private GenericMessageListener mGenericMessageListener = new GenericMessageListener() {
		
		// At most one pending chat tab refresh. Each new unread message cancels the old timer and
		// schedules a fresh one, so a burst of messages less than 500 ms apart produces a single
		// refresh.
		private Timer msgTimer = null;
		
		@Override
		public void onMessageDeleted(GenericMessage message, boolean ownAction) {
		}
		
		@Override
		public void onMessageCreatedOrChanged(final GenericMessage message, boolean ownAction) {
			// A subtype 1 message from another user opens a Chat the first time that sender is
			// seen; the chat gets the message immediately so it is not missed.
			if(message.getType().getSubType() == 1) {
				if(!openChats.containsKey(message.getSenderId()) && 
					message.getSenderId() != getClient().getUserId()) {
					final int id = message.getSender().getUserId();
					
					Chat newChat = new Chat(getClient(), message);
					newChat.setTypeHandler(getMessageTypeHandler(new MessageType(3, 1)));
					newChat.onMessageCreatedOrChanged(message);
					openChats.put(id, newChat);
				}
			}
	
			// Unread messages that the user did not cause bring the app forward and schedule a
			// chat tab refresh; the sound and vibration have further conditions below.
			if(!message.isRead() && ownAction != true) {
				Boolean playSound = getClient().getBoolProperty("ptt.sound.message");
				
				bringToForeground();
				
				// The 250 ms gate is measured from the last qualifying message, not from the last
				// alert: messages at 0, 100 and 300 ms alert only at 0, because each message
				// resets playMessageSound. The toast still shows for every one of them.
				if(playSound && ownAction != true && !message.isRead() && message.getSenderId() != getClient().getUserId()) {
					long currentTimeStamp = System.currentTimeMillis();
					if(currentTimeStamp - playMessageSound > 250) {
						Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			            // Vibrate 3 times for 300ms, with a 200ms pause between each
			            long[] pattern = { 0, 300, 200, 300, 200, 300};
			            // Repeat index -1 plays the pattern once.
			            v.vibrate(pattern, -1);
			            
			            Log.i(TAG, "playing getMessagetone");
			            getClient().getAudioFactory().playTone(ToneGenerator.getMessageTone(), false);
					}
		            
					serviceHandler.post(new Runnable(){
						@Override
						public void run() {
							Toast.makeText(PTTService.getInstance(), 
									getResources().getString(R.string.chat_message_from) + message.getSenderAlias(), 
									Toast.LENGTH_LONG).show();
						}
					});
					
					playMessageSound = currentTimeStamp;
				}
				
				
				if(msgTimer != null) {
					msgTimer.cancel();
				}
				msgTimer = new Timer();
				// Runs on the timer's thread 500 ms later and refreshes the chat tab only if the
				// tab activity exists.
				msgTimer.schedule(new TimerTask(){
					@Override
					public void run() {
						if(ElvirixTabActivity.getInstance() != null) {
							ElvirixTabActivity.getInstance().updateChatTab();
						}
					}
					
				}, 500);
			}
		}
		
		@Override
		public void onControllerLoadOrReset() {
		}
	};

	public PTTService() {
		INSTANCE = this;
	}
	
	/**
	 * When the session completes the current session is cleared, so the next session request is
	 * shown as a new one.
	 */
	private void registerSessionListener(SessionController session) {
		session.addListener(new SessionControllerListener() {
			
			@Override
			public void onSessionCompleted() {
				setCurrentSession(null);
			}
			
			@Override
			public void onClientStateChanged(ClientDescriptor client, int state) {
			}
		});
	}

	/**
	 * Starts the Bluetooth service only when an adapter exists, it is enabled and no service is
	 * running. With autostart set, it connects to each bonded device whose address matches the
	 * stored last known device, ignoring case.
	 */
	private void startBluetoothService() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mPTTBluetoothService == null) {
			mPTTBluetoothService = new PTTBluetoothService(this, bluetoothHandler);
			mPTTBluetoothService.start();
			if(getClient().getBoolProperty("ptt.bluetooth.autostart")) {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				for(BluetoothDevice pairedDevice: pairedDevices) {
					if(pairedDevice.getAddress().toString().equalsIgnoreCase(getClient().getProperty("bluetooth.last.known.device"))) {
						mPTTBluetoothService.setCurrentDevice(pairedDevice);
						mPTTBluetoothService.connect(pairedDevice);
					}
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(startId > 1 && !pttClient.isConnected() && !logoutFlag) {
			getClient().getAudioFactory().playTone(ToneGenerator.getConnectionLostTone(), true);
			
			if(pttClient.getProperty("ptt.user", null) != null) {
				PTTLoginData loginData = new PTTLoginData(
						pttClient.getProperty("ptt.customer", "public"), 
						pttClient.getProperty("ptt.user"), 
						pttClient.getProperty("ptt.password"));
				
				String host = pttClient.getProperty("ptt.host", "ptt-server.example");
				if(host.equalsIgnoreCase("")) {
					host = "ptt-server.example";
				}
				PTTConnectData connectData = new PTTConnectData(host, pttClient.getIntProperty("ptt.port", 4374), false);
				pttClient.setAccount(connectData, loginData);
			}
		} 
		// Id 4711 is the id used by all status notifications, so later updates replace the
		// foreground one. Without a built notification, a fallback that opens the login screen is
		// used; it is not kept in the field.
		if(notification != null) {
			startForeground(4711, notification);
		} else {
			int icon = R.drawable.icon_mask;
			Notification notification = new Notification(icon, "", 0);
			CharSequence contentTitle = getResources().getString(R.string.app_name);
			Intent notificationIntent = new Intent(this, LoginActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, contentTitle, "", contentIntent);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
			startForeground(4711, notification);
		}
		// Asks the system to recreate the service after it is killed; such a restart goes through
		// onStartCommand again.
		return START_STICKY; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		pttClient = new AndroidPTTClient(this);
		pttClient.setSubscription(2);
		pttClient.startClient();
		clientlistController = new ClientListController(pttClient);
		grouplistController = new GroupListControllerImpl(pttClient);
		messageController = new GenericMessageController(pttClient);
		callController = new CallController(pttClient, clientlistController, 1);

		messageController.getHandler(PTTMessageConstants.DIRECT_CHAT_TYPE).addListener(mGenericMessageListener);
		messageController.getHandler(PTTMessageConstants.GROUP_CHAT_TYPE).addListener(mGenericMessageListener);
		
		callController.addListener(callControllerListener);
		
		
		lastGpsTimestamp = this.getClient().getLongProperty("last.gps.timestamp", 0);
		
		SharedPreferences mPrefs = getSharedPreferences(AndroidPTTClient.PREFS_NAME, Context.MODE_PRIVATE);
    	if(mPrefs.getBoolean("pref_positioning", true)) {
    		registerLocationUpdates();
    	}
    	mPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		updateStatusNotification("Service is running");
		
		pttClient.addConnectorListener(mPTTConnectorListener);
		// packet type 5 carries configuration parameters
		pttClient.addPacketHandler(PTTProtocol.PTT_CONFIGURE_PARAMETER, mPTTPacketHandler);
		
		// One receiver handles both Bluetooth adapter state and phone call state and is
		// unregistered once in onDestroy.
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(mReceiver, filter);
		
		IntentFilter filter2 = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(mReceiver, filter2);
	}

	@Override
	public void onDestroy() {
		SharedPreferences prefs = getSharedPreferences("elvirix", Context.MODE_PRIVATE);
		// Marks the service as stopped in preferences before the teardown steps.
		prefs.edit().putBoolean("ptt.service.running", false).commit();
		
		super.onDestroy();
		
		callController.removeListener(callControllerListener);
		removeLocationUpdates();
		
		pttClient.removeConnectorListener(mPTTConnectorListener);
		pttClient.stopClient();
		mNotificationManager.cancelAll();
		
		if(mPTTBluetoothService != null) {
			mPTTBluetoothService.stop();
		}
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Set by the connector listener on every disconnect and true only for a logout; onStartCommand
	 * reads it to skip reconnecting.
	 */
	private Boolean logoutFlag = false;
	
	/**
	 * Relaunches the tab activity only if it exists, is not in the foreground and the client
	 * property ptt.app.to.foreground is set.
	 */
	public void bringToForeground() {
		if(ElvirixTabActivity.getInstance() != null && !ElvirixTabActivity.getInstance().isInForeground() && getClient().getBoolProperty("ptt.app.to.foreground")) {
			Intent launchIntent = new Intent(this, ElvirixTabActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchIntent);
		}
	}
	
	/**
	 * Rebuilds the notification with the given status text and a tap target of the tab activity,
	 * stores it for onStartCommand and posts it under id 4711.
	 */
	public void updateStatusNotification(String statusText) {
	    int icon = R.drawable.icon_mask;
	    notification = new Notification(icon, "", 0);
		CharSequence contentTitle = getResources().getString(R.string.app_name);
		Intent notificationIntent = new Intent(this, ElvirixTabActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.setLatestEventInfo(this, contentTitle, statusText, contentIntent);
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
	    mNotificationManager.notify(4711, notification);
	}
	
	/**
	 * Called from onCreate, on a preference change and on every configuration packet. Removing the
	 * listener first stops repeated calls from stacking registrations. The request itself is
	 * posted so it runs on the service handler's thread, whose looper delivers the updates, even
	 * when the caller is a network callback.
	 */
	private void registerLocationUpdates() {
		if(telephonyManager == null) {
			telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		}
		
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_CALL_STATE);
		
		if(locationManager == null) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		}
		locationManager.removeUpdates(locationListener);

		serviceHandler.post(new Runnable(){

			@Override
			public void run() {
				// The interval comes from user.lbs.locateInterval in milliseconds (default 15000)
				// and the distance from user.lbs.gpsDelta in metres (default 50). A non-numeric
				// value throws from the parse inside the posted runnable.
				long location_min_time = 15*1000; // once every 15 seconds min
				if(pttClient.getProperty("user.lbs.locateInterval") == null) {
					location_min_time = 15*1000; // once every 15 seconds min
				} else {
					location_min_time = Long.parseLong(pttClient.getProperty("user.lbs.locateInterval"));
				}
				int location_min_dist = 50; // and 50 meters min interval
				if(pttClient.getProperty("user.lbs.gpsDelta") == null) {
					location_min_dist = 50; // and 50 meters min interval
				} else {
					location_min_dist = Integer.parseInt(pttClient.getProperty("user.lbs.gpsDelta"));
				}
				// Both providers share the same thresholds; the listener tells them apart by
				// provider name.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, location_min_time, location_min_dist, locationListener);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, location_min_time, location_min_dist, locationListener);				
			}
		});
	}
	
	/**
	 * Also silences the phone state listener, so cell data, reconnect on data loss and the stop on
	 * call state change all pause while positioning is off.
	 */
	private void removeLocationUpdates() {
		if(locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		if(telephonyManager != null) {
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	public PTTClient getClient() {
		return pttClient;
	}
	
	public ClientListController getClientListController() {
		return clientlistController;
	}
	
	public GroupListController getGroupListController() {
		return grouplistController;
	}
	
	public CallController getCallController() {
		return callController;
	}
	
	public StatusDescriptor getStatusDescriptor(int statusId) {
		return pttClient.getStatusDescriptor(statusId);
	}
	
	public HashMap<Integer, Chat> getOpenChats() {
		return openChats;
	}
	
	public GenericMessageTypeHandler getMessageTypeHandler(MessageType messageType) {
		return messageController.getHandler(messageType);
	}
	
	public GenericMessageController getMessageController() {
		return messageController;
	}
	
	/**
	 * Without an open session a call goes to the group; stopCall ends whatever call the controller
	 * has.
	 */
	public void startCall() {
		callController.startGroupCall();
	}
	
	public void stopCall() {
		callController.stopCall();
	}
	
	public boolean isConnected() {
		return pttClient.isConnected();
	}
	
	public LocationManager getLocationManager() {
		return locationManager;
	}
	
	public SessionController getCurrentSession() {
		return currentSession;
	}
	
	public void setCurrentSession(SessionController session) {
		currentSession = session;
	}
	
	public void setUserIdToFollow(int userId) {
		userIdToFollow = userId;
	}
	
	public int getUserIdToFollow() {
		return userIdToFollow;
	}	
	
	public void setChatUser(int clientId) {
		chatUser = clientId;
	}
	
	public int getChatUser() {
		return chatUser;
	}
	
	public Handler getBluetoothHandler() {
		return bluetoothHandler;
	}
	
	public void setPTTBluetoothService(PTTBluetoothService mBluetoothService) {
		mPTTBluetoothService = mBluetoothService;
	}
	
	public PTTBluetoothService getPTTBluetoothService() {
		return mPTTBluetoothService;
	}
	
	/**
	 * Clears the current session first so that a session request arriving afterwards is taken as
	 * new instead of ignored.
	 */
	public void startSession(int userId) {
		setCurrentSession(null);
		getCallController().createSession(0, userId, true, "");
	}
	
    // The Handler that gets information back from the PTTBluetoothService
    private Handler bluetoothHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1: // state change
                // States 0, 2 and 3 show a toast; any other state is ignored.
                switch (msg.arg1) {
                case 0:
                	Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_msg_not_connected), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                	Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_msg_connecting), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                	Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_msg_connected_to_device)+mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
            case 2: // data read from the device
                byte[] readBuf = (byte[]) msg.obj;
                // construct a string from the valid bytes in the buffer
                String readMessage = new String(readBuf, 0, msg.arg1);
                // The string +PTT=P, in any letter case, starts talking; any other data stops it.
                // An open session gets the command, otherwise it goes to the group call.
                if(readMessage.equalsIgnoreCase("+PTT=P")) {
                	if(getCurrentSession() == null) {
                		startCall(); // this will start call in groupcall mode
                	} else {
                		getCurrentSession().startCall();
                	}
                } else {
                	if(getCurrentSession() == null) {
                		stopCall();
                	} else {
                    	getCurrentSession().stopCall();
                	}
                }
                break;
            case 3: // device name
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString("device_name");
            	Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_msg_connected_to_device)+mConnectedDeviceName, Toast.LENGTH_SHORT).show();

            case 4: // toast
            	// The toast text comes from the bundle key toast; a null text shows nothing.
            	String toastMsg = msg.getData().getString("toast");
            	if(toastMsg != null) {
            		Toast.makeText(getApplicationContext(), 
            					msg.getData().getString("toast"), 
            					Toast.LENGTH_SHORT).show();            		
            	}
                break;
            }
        }
    };
    
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            	// STATE_ON starts the Bluetooth service. TURNING_OFF stops it and clears the
            	// field, which startBluetoothService needs to be null before it creates a new one.
            	switch ( intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE) ) {
            	case BluetoothAdapter.STATE_ON:
            		startBluetoothService();
            	    break;
            	case BluetoothAdapter.STATE_TURNING_OFF:
            		if(mPTTBluetoothService != null) {
            			mPTTBluetoothService.stop();
            			mPTTBluetoothService = null;
            		}
            		break;
            	}
            } else if(TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            	if(telephonyManager == null) {
            		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            	}
            	switch (telephonyManager.getCallState()) {
        	    case TelephonyManager.CALL_STATE_RINGING:
        	        // Called when the phone state is "ringing state" 
        	        // i.e., there is an incoming call that is ringing.
        	    	CALL_ACTIVE = true;
        	    	// A ringing phone cancels audio playback; the cast needs the client's audio
        	    	// factory to be an AndroidAudioFactory.
        	    	AndroidAudioPlayer player = ((AndroidAudioFactory) getClient().getAudioFactory()).player;
        	    	if(player != null) {
        	    		player.cancelPlayer();
        	    	}
                    break;
                    
        	    case TelephonyManager.CALL_STATE_IDLE:
        	        // Called when the phone state is "idle" such that there is no call. 
        	        // It can either be when no call has happened, or when one call has completed.
        	    	CALL_ACTIVE = false;
                    break;
                    
        	    case TelephonyManager.CALL_STATE_OFFHOOK:
        	        // Called when the phone state is "offhook" 
        	        // i.e., when a call is answered.
        	    	CALL_ACTIVE = true;
                    break;
                    
        	    default:
        	        Log.e(TAG, "weird and unknown");
            	}
            }
        }
    };
	
	private PTTConnectorListener mPTTConnectorListener = new PTTConnectorListener() {
		
		@Override
		public void onPTTStatusListUpdate(StatusDescriptor[] statuses) {
			// The notification is updated only for a stored status id above zero; the default of
			// -1 leaves it unchanged.
			int statusId = pttClient.getIntProperty("user.ptt.status", -1);
			if(statusId > 0) {
				updateStatusNotification(getClient().getStatusDescriptor(statusId).name);
			}
		}
		
		@Override
		public void onPTTStatusChanged(int newStatus) {
			updateStatusNotification(getClient().getStatusDescriptor(newStatus).name);
		}

		@Override
		public void onPTTDisconnected(boolean wasConnected, int reason, String details, int otherClientId) {
			// with reason 2 onStartCommand does not reconnect
			if(reason == PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT) {
				// Every disconnect overwrites the flag, so a later disconnect for another reason
				// allows reconnecting again.
				logoutFlag = true;
			} else {
				logoutFlag = false;
			}
			
			// The disconnected notification opens the login screen and is stored in the field, so
			// the next onStartCommand makes it the foreground notification.
			Resources res = getResources(); 
		    int icon = R.drawable.icon_mask;
		    notification = new Notification(icon, "", 0);
			CharSequence contentTitle = getResources().getString(R.string.app_name);
			Intent notificationIntent = new Intent(PTTService.this, LoginActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(PTTService.this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(PTTService.this, contentTitle, res.getString(R.string.statusbar_title) + " " + res.getString(R.string.statusbar_disconnected), contentIntent);
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			notification.flags |= Notification.FLAG_NO_CLEAR;
		    mNotificationManager.notify(4711, notification);
		}

		@Override
		public void onPTTConnected(PTTClientSocket mPTTsocket, ClientDescriptor client) {
			int statusId = pttClient.getIntProperty("user.ptt.status", -1);
			if(statusId > 0) {
				updateStatusNotification(getClient().getStatusDescriptor(statusId).name);
			}
			
			// Posting runs startBluetoothService on the service thread, the same thread as the
			// broadcast receiver, so the two never run at the same time.
			serviceHandler.post(new Runnable() {
				@Override
				public void run() {
					startBluetoothService();
				}
			});
		}
		
	};
	
	private PTTPacketHandler mPTTPacketHandler = new PTTPacketHandler() {
		
		@Override
		public void processPacket(PTTPacket packet) throws IOException {
			// Any configuration packet registers location updates again, so new user.lbs interval
			// and distance values take effect.
			if(packet instanceof PTTConfigureParameter) {
				registerLocationUpdates();
			}
		}
	};
	
}
