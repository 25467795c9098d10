package com.elvirix.obfuscated;

/**
 * Random walk of a position inside fix ± maxVariation on each axis.
 */
public class PositionSimulator {

	public double fixLongitude = 10;
	public double fixLatitude = 53;
	public double longitudeMaxVariation = 0.6;
	public double latitudeMaxVariation = 0.3;
	public double longitudeVariation = 0.01;
	public double latitudeVariation = 0.01;

	public double currentLongitude = fixLongitude;
	public double currentLatitude = fixLatitude;

	private int stepCounter = -1;
	private double latitudeDirection;
	private double longitudeDirection;

	public PositionSimulator(final double aFixLongitude, final double aFixLatitude, final double aLongitudeMaxVariation,
			final double aLatitudeMaxVariation, final double aLongitudeVariation, final double aLatitudeVariation) {
		fixLongitude = aFixLongitude;
		fixLatitude = aFixLatitude;
		longitudeMaxVariation = aLongitudeMaxVariation;
		latitudeMaxVariation = aLatitudeMaxVariation;
		longitudeVariation = aLongitudeVariation;
		latitudeVariation = aLatitudeVariation;

		currentLongitude = fixLongitude;
		currentLatitude = fixLatitude;
	}

	/**
	 * Longitude lands within half of longitudeMaxVariation, latitude within the full
	 * latitudeMaxVariation. The defaults give 9.7..10.3 and 52.7..53.3.
	 */
	public void randomizePosition() {
		if (Math.random() > 0.5) {
			currentLongitude = fixLongitude + ((Math.random() * longitudeMaxVariation) / 2);
		} else {
			currentLongitude = fixLongitude - ((Math.random() * longitudeMaxVariation) / 2);
		}
		if (Math.random() > 0.5) {
			currentLatitude = fixLatitude + (Math.random() * latitudeMaxVariation);
		} else {
			currentLatitude = fixLatitude - (Math.random() * latitudeMaxVariation);
		}
	}

	/**
	 * Each direction value means move down (below 0.33), move up (above 0.66) or stay. A step that
	 * would leave fix ± maxVariation goes the other way instead.
	 */
	public void step() {
		stepCounter--;
		// stepCounter starts at -1, so the first call picks directions. A direction then holds for
		// 1 to 20 steps.
		if (stepCounter < 0) {
			latitudeDirection = Math.random();
		}
		if (latitudeDirection < 0.33) {
			if (currentLatitude - latitudeVariation >= fixLatitude - latitudeMaxVariation) {
				currentLatitude -= latitudeVariation;
			} else {
				currentLatitude += latitudeVariation;
			}
		} else if (latitudeDirection > 0.66) {
			if (currentLatitude + latitudeVariation <= fixLatitude + latitudeMaxVariation) {
				currentLatitude += latitudeVariation;
			} else {
				currentLatitude -= latitudeVariation;
			}
		}

		if (stepCounter < 0) {
			longitudeDirection = Math.random();
		}
		if (longitudeDirection < 0.33) {
			if (currentLongitude - longitudeVariation >= fixLongitude - longitudeMaxVariation) {
				currentLongitude -= longitudeVariation;
			} else {
				currentLongitude += longitudeVariation;
			}
		} else if (longitudeDirection > 0.66) {
			if (currentLongitude + longitudeVariation <= fixLongitude + longitudeMaxVariation) {
				currentLongitude += longitudeVariation;
			} else {
				currentLongitude -= longitudeVariation;
			}
		}
		if (stepCounter < 0) {
			stepCounter = ((int) (Math.random() * 100)) % 20;
		}
	}

	/**
	 * Copies only the settings. The copy starts at the fixed point with a fresh step counter.
	 */
	public PositionSimulator copy() {
		return new PositionSimulator(fixLongitude, fixLatitude, longitudeMaxVariation, latitudeMaxVariation,
				longitudeVariation, latitudeVariation);
	}
}
