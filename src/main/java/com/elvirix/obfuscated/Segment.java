package com.elvirix.obfuscated;

/**
 * Both endpoints are fixed positions set once at construction; primary is (x1, y1).
 */
public class Segment implements ParamsProvider {

	private PositionSource primary;
	private PositionSource secondary;
	
	public Segment(double x1, double y1, double x2, double y2) {
		primary = new FixedPosition(x1, y1);
		secondary = new FixedPosition(x2, y2);
	}
	
	@Override
	public PositionSource getPrimary() {
		return primary;
	}
	
	@Override
	public PositionSource getSecondary() {
		return secondary;
	}
}
