package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

/**
 * Result of a request for one group.
 */
public interface GroupRequestCallback extends PTTApiCallback {
	void onGroupResponse(GroupDescriptor group);
}
