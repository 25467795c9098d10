package com.elvirix.obfuscated;

/**
 * Told by a {@link Watchdog} that it was not reset in time.
 */
public interface WatchdogListener {
	void timedout();
}
