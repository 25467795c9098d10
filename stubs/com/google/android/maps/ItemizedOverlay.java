/*
 * Stand-in for com.google.android.maps.ItemizedOverlay of the Google Maps v1 add-on, which is
 * not served: draws one marker per item at the item's point and hands a tap on a marker to
 * onTap(index).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable marker;
	/** Replaced as a whole by populate(), which may run off the UI thread. */
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/** Puts the marker's anchor at the middle of its bottom edge. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	/** Reads the items through createItem(0..size()-1). */
	protected final void populate() {
		List<Item> read = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			read.add(createItem(i));
		}
		items = read;
	}

	/** This stand-in keeps no focused item. */
	protected void setLastFocusedIndex(int index) {
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point at = new Point();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	boolean onTap(Point tap, MapView mapView) {
		List<Item> current = items;
		Point at = new Point();
		for (int i = current.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(current.get(i).getPoint(), at);
			Rect bounds = new Rect(marker.getBounds());
			bounds.offset(at.x, at.y);
			if (bounds.contains(tap.x, tap.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
