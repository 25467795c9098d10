package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;

/**
 * Counts successful group creations for AdminClient.createGroups. Only response 0 increments the
 * count and wakes the waiter; other codes are logged or ignored.
 */
class AdminGroupCreateCallback implements UpdateGroupCallback {
	final AdminClient admin;

	AdminGroupCreateCallback(final AdminClient adminClient) {
		admin = adminClient;
	}

	@Override
	public void onRequestFailed(final int id, final int errorCode, final String errorMessage) {
		System.out.println("request failed: " + errorMessage);
	}

	@Override
	public void onUpdateGroupResponse(final int response) {
		switch (response) {
		case 0:
			synchronized (admin.countLock) {
				admin.createdGroupCount++;
				admin.countLock.notifyAll();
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
