package com.elvirix.obfuscated;

/**
 * Coordinate2D is an interface for lat/lon or other points which can be scaled
 */
public interface Coordinate2D {

	/**
	 * Use the returned point; the interface does not say whether this one changes.
	 */
	public Coordinate2D scale(double factor);

	public double getX();
	
	public double getY();

}
