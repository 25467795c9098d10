package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;
import de.zaldevex.telco.voip.stresstest.StressTest;

public final class StressTestGroupCreateCallback implements UpdateGroupCallback {
	public StressTestGroupCreateCallback() {
	}

	@Override
	public void onRequestFailed(final int id, final int errorCode, final String errorMessage) {
		System.out.println("request failed: " + errorMessage);
	}

	/**
	 * Only response 0 counts. It increments StressTest.createdGroups under StressTest.lock and
	 * wakes every thread waiting on that lock; other codes are only logged or ignored.
	 */
	@Override
	public void onUpdateGroupResponse(final int response) {
		switch (response) {
		case 0:
			synchronized (StressTest.lock) {
				StressTest.createdGroups++;
				StressTest.lock.notifyAll();
			}
			break;
		case 1:
			System.out.println("Cant join directly. Group Admin/Owner will be notified.");
			break;
		case 2:
			System.out.println("Joining group failed. Rejected");
			break;
		default:
			break;
		}
	}
}
