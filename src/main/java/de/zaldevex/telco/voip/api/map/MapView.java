package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.geo.Tile;

/**
 * Shows the map tiles a MapSupplier delivers.
 */
public interface MapView {
	void onMapTileReceived(Tile tile);
}
