/*
 * Notified when a geo client opens, closes, or changes its view center and zoom.
 */
package de.zaldevex.telco.voip.api.map;

public interface GeoClientCallback {
	public void onGeoClientViewChanged(double centerLon, double centerLat, int zoom);
	public void onGeoClientOpened();
	public void onGeoClientClosed();
}
