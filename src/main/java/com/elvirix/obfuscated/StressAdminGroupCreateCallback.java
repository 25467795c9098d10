package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.groups.UpdateGroupCallback;

class StressAdminGroupCreateCallback implements UpdateGroupCallback {
	final StressAdminClient owner;
	StressAdminGroupCreateCallback(StressAdminClient owner) {	super(); this.owner = owner; }
	
	public void onRequestFailed(int requestId, int errorCode, String errorMessage) {
			System.out.println("request failed: "+errorMessage);
	}

	public void onUpdateGroupResponse(int operation) {
		switch (operation) {
		// Only operation 0 counts toward the wait in createTempGroups. The increment and notifyAll
		// happen under the lock that waiter holds. Failures and operations 1 and 2 only log.
		case 0: {
			synchronized( owner.countLock ) {
				owner.createdGroupCount++;
				owner.countLock.notifyAll();
			}
			break;
		}
		case 1: {
			System.out.println("Cant join directly. Group Admin/Owner will be notified.");
			break;
		}
		case 2: {
			System.out.println("Joining group failed. Rejected");
			break;
		}
		}
	}
}
