/*
 * Callback for readGroupRights: onResult receives an array of client descriptors and an array of
 * group rights descriptors.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;

public interface GroupRightsCallback extends PTTApiCallback {
	public void onResult(ClientDescriptor clients[], GroupRightsDescriptor rights[]);

}
