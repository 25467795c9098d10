/*
 * Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on, which is not
 * served: places points on the MapView with the Web Mercator projection, 256 << zoom pixels
 * around the world, the map centre in the middle of the view.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double world = 256.0 * (1 << mapView.zoom);
		GeoPoint centre = mapView.centre;
		out.x = (int) Math.round((x(in) - x(centre)) * world) + mapView.getWidth() / 2;
		out.y = (int) Math.round((y(in) - y(centre)) * world) + mapView.getHeight() / 2;
		return out;
	}

	/** 0 at 180° west to 1 at 180° east. */
	private static double x(GeoPoint p) {
		return p.longitudeE6 / 1E6 / 360.0 + 0.5;
	}

	/** 0 at the north edge to 1 at the south edge of the Mercator square. */
	private static double y(GeoPoint p) {
		double lat = Math.toRadians(p.latitudeE6 / 1E6);
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}
}
