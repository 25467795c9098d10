/*
 * Stand-in for com.google.android.maps.MyLocationOverlay of the Google Maps v1 add-on, which is
 * not served: follows the GPS and network location providers while enabled and draws the last
 * fix as a blue dot. It has no compass.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final MapView mapView;
	private volatile Location lastFix;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			lastFix = location;
			mapView.postInvalidate();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** @return true when at least one location provider delivers to this overlay */
	public boolean enableMyLocation() {
		boolean enabled = false;
		for (String provider : PROVIDERS) {
			if (locationManager.getAllProviders().contains(provider)) {
				try {
					locationManager.requestLocationUpdates(provider, 1000, 0, listener);
					enabled = true;
				} catch (SecurityException e) {
					// no location permission: nothing to show
				}
			}
		}
		return enabled;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(listener);
	}

	/** @return false: this stand-in has no compass */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = lastFix;
		if (shadow || fix == null) {
			return;
		}
		Point at = mapView.getProjection().toPixels(new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6)), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF1E88E5);
		canvas.drawCircle(at.x, at.y, 8, paint);
	}
}
