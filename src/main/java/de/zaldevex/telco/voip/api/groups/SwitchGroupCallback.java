package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;

/**
 * Result of a group switch request.
 */
public interface SwitchGroupCallback extends PTTApiCallback {
	/**
	 * @param success	true when the server switched the group
	 */
	void onGroupSwitchResponse(boolean success);
}
