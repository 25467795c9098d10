/*
 * Callback for searchGroups: onResult receives the found groups as an array of search result
 * descriptors.
 */
package de.zaldevex.telco.voip.api.groups;

import de.zaldevex.telco.voip.api.PTTApiCallback;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;

public interface SearchGroupCallback extends PTTApiCallback {
	public void onResult(SearchGroupResultDescriptor[] result);
}
