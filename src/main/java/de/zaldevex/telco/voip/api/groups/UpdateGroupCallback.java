package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

/**
 * Result of a create, update or delete group request.
 */
public interface UpdateGroupCallback extends PTTApiCallback {
	/**
	 * @param result	0 done, 1 waiting for confirmation, 2 failed
	 */
	void onUpdateGroupResponse(int result);
}
