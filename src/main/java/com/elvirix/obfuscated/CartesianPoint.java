package com.elvirix.obfuscated;

/**
 * A fixed point; x is the longitude, y the latitude.
 */
public class CartesianPoint implements PositionSource {

	private final double x;
	private final double y;

	public CartesianPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
