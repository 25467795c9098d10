/*
 * Tile source for a map view: it is told which tiles a new layout needs, returns each tile's
 * bytes, and can clear its cache.
 */
package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.geo.Tile;

import java.util.Vector;

public interface MapSupplier {
	public void onMapViewChanged(Vector tiles);
	public void setMapView(MapView mapView);
	public byte[] getTile(Tile tile);
	void clearCache();
	
}
