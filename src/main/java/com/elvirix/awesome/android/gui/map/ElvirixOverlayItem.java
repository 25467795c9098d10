package com.elvirix.awesome.android.gui.map;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * A client on the map: the overlay item with the client's user id and status name.
 */
public class ElvirixOverlayItem extends OverlayItem {

	private String status;
	private int userId;

	public ElvirixOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}
}
