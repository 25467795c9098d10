package de.zaldevex.telco.voip.api.map;

/**
 * helper class to reduce implementation blocks for GeoClientCallback
 */
public class AbstractGeoClientCallback implements GeoClientCallback {
	/**
	 * All callbacks are no-ops; subclasses override only what they need.
	 */
	@Override
	public void onGeoClientViewChanged(double centerLon, double centerLat, int zoom) {}
	@Override
	public void onGeoClientOpened() {}
	@Override
	public void onGeoClientClosed() {}
}
