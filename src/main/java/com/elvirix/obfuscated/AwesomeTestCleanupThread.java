package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.awesome.AwesomeTest;

/**
 * Runs AwesomeTest.cleanup on its own thread once started.
 */
public final class AwesomeTestCleanupThread extends Thread {
	
	@Override
	public void run() {
		AwesomeTest.cleanup();
	}
}
