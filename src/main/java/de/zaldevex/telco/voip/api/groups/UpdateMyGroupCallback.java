package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

/**
 * Result of a change to the user's own membership (leave, request access, accept an invite, favourite).
 */
public interface UpdateMyGroupCallback extends PTTApiCallback {
	/**
	 * @param result	the server's result: 0, 1 or 2
	 */
	void onUpdateMyGroupResponse(int result);
}
