package com.elvirix.obfuscated;

/**
 * A position that does not move.
 */
public class FixedPosition extends CartesianPoint {

	public FixedPosition(double x, double y) {
		super(x, y);
	}
}
