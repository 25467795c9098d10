package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.StressTest;

import java.util.Properties;

public class StressTestConfig {
	/**
	 * Leaves every field at its default and position null. copy uses this.
	 */
	public StressTestConfig() {

	}

	public StressTestConfig(final Properties p) {
		properties = p;
		// Malformed numbers make this constructor throw NumberFormatException.
		loadProperties(p);
	}

	/**
	 * activity and groupSwitchRate come from StressTest.properties, not p. Keys such as
	 * fixLonglitude and speachRateMS are read exactly as spelled here.
	 */
	private void loadProperties(final Properties p) {
		position = new PositionSimulator(//
				Double.parseDouble(p.getProperty("fixLonglitude", "10")), //
				Double.parseDouble(p.getProperty("fixLatitude", "53")), //
				Double.parseDouble(p.getProperty("longlitudeMaxVariation", "0.6")), //
				Double.parseDouble(p.getProperty("latitudeMaxVariation", "0.3")), //
				Double.parseDouble(p.getProperty("longlitudeVariation", "0.01")), //
				Double.parseDouble(p.getProperty("latitudeVariation", "0.01")));
		activity = Double.parseDouble(StressTest.properties.getProperty("activity", "0.5"));
		groupSwitchRate = Double.parseDouble(StressTest.properties.getProperty("groupswitchrate", "1.0"));
		positionUpdatesPerMinute = Double.parseDouble(p.getProperty("positionUpdatesPerMinute", "3"));
		waitUntilStartMs = Long.parseLong(p.getProperty("waitUpToMSUntilStartActions", "10000"));
		speechRateBytes = Integer.parseInt(p.getProperty("speachRateBytes", "1600"));
		speechRateMs = Long.parseLong(p.getProperty("speachRateMS", "100"));
	}

	public long waitUntilStartMs;
	public double activity = 0;
	public double groupSwitchRate = 0;
	public double positionUpdatesPerMinute = 0;
	public PositionSimulator position = null;
	private Properties properties = null;
	public int speechRateBytes = 0;
	public long speechRateMs = 0;

	/**
	 * position is copied anew so each copy can randomize and step on its own. properties is
	 * shared.
	 */
	public StressTestConfig copy() {

		final StressTestConfig aCopy = new StressTestConfig();
		aCopy.activity = activity;
		aCopy.groupSwitchRate = groupSwitchRate;
		aCopy.positionUpdatesPerMinute = positionUpdatesPerMinute;
		aCopy.waitUntilStartMs = waitUntilStartMs;
		aCopy.speechRateBytes = speechRateBytes;
		aCopy.speechRateMs = speechRateMs;

		if (position != null) {
			aCopy.position = position.copy();
		} else {
			aCopy.position = null;
		}
		aCopy.properties = properties;
		return aCopy;
	}

	/**
	 * Returns a value in [value*(1-ratio), value*(1+ratio)). For example, value 1000 and ratio 0.2
	 * give 800 up to below 1200.
	 */
	public static long jitter(final long value, final double ratio) {

		final long raw = (long) (value * ratio * 2 * Math.random());
		return (long) (raw + (value - value * ratio));
	}

}
