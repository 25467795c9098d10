/*
 * Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on, which is not
 * served: something MapView draws on top of the map and offers taps to.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at the given view pixel; true when this overlay handled it. */
	boolean onTap(Point tap, MapView mapView) {
		return false;
	}
}
