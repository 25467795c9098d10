package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

/**
 * Result of a change to another member's rights.
 */
public interface UpdateGroupMemberCallback extends PTTApiCallback {
	/**
	 * @param result	0 done, 1 failed
	 */
	void onUpdateGroupMemberResponse(int result);
}
