package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.StressTest;

/**
 * Thread whose only work is one call to StressTest.cleanup.
 */
public final class CleanupThread extends Thread
{
	@Override
    public void run()
	{
		StressTest.cleanup();
	}
}
