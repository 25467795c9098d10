package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

public final class ArmageddonStopThread extends Thread {
	/**
	 * Calls Test.stop with the Test.cleanupOnStop setting on this thread.
	 */
	public void run() {
		Test.stop(Test.cleanupOnStop);
	}
}
