/*
 * Supplies a two-dimensional position as X and Y coordinates.
 */
package com.elvirix.obfuscated;

public interface PositionSource {
	double getX();
	double getY();
}
