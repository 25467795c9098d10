/*
 * Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on, which is not
 * served: sets the zoom and centre of its MapView.
 */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** @return the zoom level set, within 1..21 */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	/** Centres the map on point at once; this stand-in does not animate. */
	public void animateTo(GeoPoint point) {
		mapView.centre = point;
		mapView.invalidate();
	}
}
