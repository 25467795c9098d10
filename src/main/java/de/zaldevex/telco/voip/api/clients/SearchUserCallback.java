package de.zaldevex.telco.voip.api.clients;

import de.zaldevex.telco.voip.api.PTTApiCallback;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;

/**
 * The callback interface for receiving the response of PTTSearch requests.
 */
public interface SearchUserCallback extends PTTApiCallback {
    /**
     * Called with the results of a successful search. Failures go to onRequestFailed instead.
     */
    public void onResult(SearchUserResultDescriptor[] result);
}
