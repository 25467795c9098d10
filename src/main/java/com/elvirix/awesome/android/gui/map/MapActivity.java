/*
 * Shows a Google map with the device's own location overlay and one titled marker for each client
 * that has a position, taken from the client list controller of a bound PTTService. The service is
 * started and bound in onCreate or onStart and unbound in onStop. Once connected, a list listener
 * is registered, the markers are built and the map is centred. Every add, change or remove event
 * rebuilds all markers on the UI thread. Tapping a marker offers call, chat or follow; while
 * following, each rebuild recentres the map on the followed client, falling back to the device's
 * last known GPS or network fix.
 */
package com.elvirix.awesome.android.gui.map;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.gui.ElvirixTabActivity;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.clients.ClientListListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MapActivity extends com.google.android.maps.MapActivity {

	/**
	 * Items live in mOverlays; after each change populate() is called so the base class re-reads
	 * size() and createItem().
	 */
	private class ElvirixOverlay extends ItemizedOverlay<ElvirixOverlayItem> {

		private ArrayList<ElvirixOverlayItem> mOverlays = new ArrayList<ElvirixOverlayItem>();
		public ElvirixOverlay(Drawable marker) {

			// boundCenterBottom anchors the bottom centre of the icon on the geo point; populate()
			// on the empty list starts the overlay with zero items.
			super(boundCenterBottom(marker));
			populate();
		}
		public void addOverlay(ElvirixOverlayItem overlay) {
			mOverlays.add(overlay);
			// Clearing the focused index before populate keeps it from referring to an item of the
			// previous list.
			setLastFocusedIndex(-1);
			populate();
		}
		public void clear() {
			mOverlays.clear();
			// View removal is posted to the UI thread with runOnUiThread, which runs it at once
			// when already on that thread.
			MapActivity.this.runOnUiThread(new Runnable() {					
				@Override
				public void run() {
					MapActivity.this.mapView.removeAllViews();
				}
			});
			setLastFocusedIndex(-1);
			populate();
		}

		@Override
		protected ElvirixOverlayItem createItem(int i) {
			return mOverlays.get(i);
		}


		@Override
		public int size() {
			return mOverlays.size();
		}
		
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			if (null == canvas || null == mapView) {
			    return;
			}

			// draw the title of each marker below its position
			ElvirixOverlayItem[] markers = mOverlays.toArray(new ElvirixOverlayItem[mOverlays.size()]);
			for (ElvirixOverlayItem marker : markers) {
				if (null == marker) {
					Log.i(TAG, "overlayitem was null");
					continue;
				}
				// Each title is centred on the marker's screen point with its baseline 16 px
				// lower, e.g. a point at (100, 200) puts the text baseline at (100, 216).
				Point screenPts = new Point();
				mapView.getProjection().toPixels(marker.getPoint(), screenPts);
				int TEXT_SIZE = 16;

				Paint paint = new Paint();

		        paint.setTextSize(TEXT_SIZE);
		        paint.setTextAlign(Paint.Align.CENTER);
		        paint.setTypeface(Typeface.DEFAULT_BOLD);
		        paint.setAntiAlias(true);
		        paint.setShadowLayer(3, 0, 0, Color.BLACK);
		        paint.setARGB(255, 255, 255, 255);

				canvas.drawText(marker.getTitle(), screenPts.x, screenPts.y+TEXT_SIZE, paint);
			}
			// The base draw paints the marker icons after the titles, so icons lie over any text
			// they overlap; an exception there is logged and dropped.
			try {
			super.draw(canvas, mapView, shadow);
			} catch (Exception e) {
				Log.e(TAG, "draw exeption");
			}
			  super.setLastFocusedIndex(-1);
			  mapView.invalidate();

		}
		@Override
		protected boolean onTap(int index) {
			
			// The tapped index maps to the client through its user id; if the controller no longer
			// knows that id, the tap is consumed and no dialog opens.
			ElvirixOverlayItem item = mOverlays.get(index);		
			

			final int userId = item.getUserId();				
			final ClientData client = clientListController.getClientData(userId);
			if (client == null)
				return true;
			
			Resources res = MapActivity.this.getApplication().getResources();
			ArrayList<CharSequence> itemsList = new ArrayList<CharSequence>();
			itemsList.add(String.format(res.getString(R.string.users_context_menu_call), client.getAlias()));
			itemsList.add(res.getString(R.string.users_context_menu_chat));
			// The third entry reads unfollow only when following is on and this client is the one
			// being followed, the same test case 2 uses to choose its action.
			if(followUser && userId == pttService.getUserIdToFollow())
				itemsList.add(res.getString(R.string.users_context_menu_unfollow));
			else
				itemsList.add(res.getString(R.string.users_context_menu_follow));


			final CharSequence[] items = itemsList.toArray(new CharSequence[itemsList.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
			builder.setTitle(item.getTitle()+" "+item.getStatus());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {				
					// Positions match the order of itemsList: 0 starts a session, 1 opens chat, 2
					// toggles following. Unfollow stores id 0 and clears the flag; follow stores
					// this id and recentres the map at once.
					switch(item) {
					case 0:	// call
						pttService.startSession(client.getUserId());
						break;
					case 1: // chat
						ElvirixTabActivity.getInstance().startChat(client);
						break;
					case 2: // follow
						if(pttService.getUserIdToFollow() == client.getUserId() && followUser) {
							pttService.setUserIdToFollow(0);
							followUser = false;
						}
						else {
							pttService.setUserIdToFollow(client.getUserId());
							followUser = true;
							setMapPosition();
						}
						break;
					}
				}
			});
			AlertDialog groupOptions = builder.create();
			groupOptions.show();


			return true;

		}
	}

	private ElvirixOverlay positions;
	private ElvirixTabActivity parent;
	private MapView mapView;
	private FixedMyLocationOverlay myLocation;

	private ClientListController clientListController;
	private final String TAG = MapActivity.class.getName();

	private PTTService pttService = null;
	/**
	 * Guards against binding twice when onCreate and onStart both run; onStop resets it so the
	 * next onStart binds again.
	 */
	private boolean serviceBound = false;
	private boolean followUser = false;
	/**
	 * Initial zoom applied in onCreate; built-in controls can change it afterwards.
	 */
	private int zoomLevel = 14;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			pttService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Casting to LocalBinder gets the service object directly, then the listener is
			// registered and the map positioned.
			pttService = ((PTTService.LocalBinder) service).getService();
			bindListeners();
			setMapPosition();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		if (!serviceBound) {
			// startService keeps the service running after this activity unbinds; bindService
			// delivers it through serviceConnection.
			getApplicationContext().startService(new Intent(this, PTTService.class));
			getApplicationContext().bindService(new Intent(this, PTTService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}

		parent = (ElvirixTabActivity) getParent();

		setContentView(R.layout.map);

		mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);

		MapController mapController = mapView.getController();
		mapController.setZoom(zoomLevel);

		List<Overlay> mapOverlays = mapView.getOverlays();
		// Overlays draw in list order, so the client markers added next are painted over the
		// own-location overlay.
		myLocation = new FixedMyLocationOverlay(this, mapView);		
		mapOverlays.add(myLocation);
		positions = new ElvirixOverlay(getResources().getDrawable(R.drawable.map_icon));     
		mapOverlays.add(positions);

	}
	
	@Override
	protected void onStart(){
		
		super.onStart();
		if (!serviceBound) {
			getApplicationContext().startService(new Intent(this, PTTService.class));
			getApplicationContext().bindService(new Intent(this, PTTService.class), serviceConnection, Context.BIND_AUTO_CREATE);
			serviceBound = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Location updates and the compass run only while resumed; onPause turns both off again.
		myLocation.enableMyLocation();
		myLocation.enableCompass();
		// pttService stays null until the connection callback, which positions the map itself.
		if (pttService != null)
			setMapPosition();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		myLocation.disableCompass();
		myLocation.disableMyLocation();
	}

	@Override
	protected void onStop(){
		
		super.onStop();
		if (serviceBound) {
			getApplicationContext().unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	@Override
	protected void onDestroy() {
		// The controller is set only in bindListeners, so no listener was added if the service
		// never connected.
		if (clientListController != null)
			clientListController.removeListener(clientListListener);
		super.onDestroy();
	}

	private void bindListeners() {

		clientListController = pttService.getClientListController();

		// The same listener each time, so a new connection adds no second one.
		clientListController.addListener(clientListListener);

		updateOverlay();

	}

	private ClientListListener clientListListener = new ClientListListener() {

		@Override
		public void onClientRemoved(Vector m_clients) {
			postUpdateOverlay();

		}

		@Override
		public void onClientChanged(Vector m_clients) {
			postUpdateOverlay();
		}

		@Override
		public void onClientAdded(Vector m_clients) {
			postUpdateOverlay();
		}
	};

	/**
	 * Listener callbacks are moved to the UI thread before the overlay is rebuilt.
	 */
	private void postUpdateOverlay() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateOverlay();
			}
		});
	}

	/**
	 * Rebuilds every marker from scratch: clear, then add one item per client that has a position.
	 * Degrees become integer microdegrees for GeoPoint, e.g. latitude 48.137154 gives 48137154.
	 * The status name is empty when no descriptor exists for the client's status id.
	 */
	private void updateOverlay() {

		if (clientListController != null && positions != null) {
			positions.clear();
			Vector<ClientData> allUsers = clientListController.getAllClients();

			for (ClientData c : allUsers) {
				if (c.hasPosition()) {
					int lat = (int) (c.getLatitude() * 1E6);
					int lng = (int) (c.getLongitude() * 1E6);
					GeoPoint point = new GeoPoint(lat, lng);

					String status ="";
					if(pttService.getStatusDescriptor(c.getStatusId()) != null)
						status = pttService.getStatusDescriptor(c.getStatusId()).name;
					ElvirixOverlayItem feature = new ElvirixOverlayItem(point, c.getAlias(), "Status: "+ status +"\n");
					feature.setStatus(status);
					feature.setUserId(c.getUserId());
					positions.addOverlay(feature);
				}
			}
		}
		// While following, each rebuild recentres on the followed client's latest position.
		if(followUser) {
			setMapPosition();
		}
	}

	/**
	 * Sets followUser, then centres on the followed client if its id is nonzero and known;
	 * otherwise stores follow id 0 and centres on the device's last known fix.
	 */
	private void setMapPosition()
	{
		followUser = true;
		int followID = this.pttService.getUserIdToFollow();
		if(followID != 0)
		{
			ClientData c = this.clientListController.getClientData(followID);
			if(c != null) {			
				navigateTo(new GeoPoint((int) (c.getLatitude() * 1E6), (int) (c.getLongitude() * 1E6)));
				return;
			}
		} this.pttService.setUserIdToFollow(0);

		// fall back to the device's own last known location
		Location loc = ((LocationManager)this.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// With no GPS fix the network provider is tried; if it has none either, the map stays
		// where it is.
		if(loc == null)
		{
			loc = ((LocationManager)this.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if(loc == null) return;
		}	
		navigateTo(new GeoPoint((int)(loc.getLatitude()*1E6), (int)(loc.getLongitude()*1E6)));
	}

	/**
	 * The point is copied to a final local so the Runnable can capture it; the animation and
	 * redraw run on the UI thread.
	 */
	private void navigateTo(GeoPoint point){
		final GeoPoint finalGP = point;
		runOnUiThread(new Runnable() {					
			@Override
			public void run() {
				MapController mapController = mapView.getController();
				mapController.animateTo(finalGP);
				mapView.invalidate();
			}
		});
	}

}
