package de.zaldevex.telco.voip.api.calls;

/**
 * Told when a call enters or leaves the history.
 */
public interface IncomingCallHistoryListener {
	void onCallAdded(IncomingCallData call);

	void onCallRemoved(IncomingCallData call);
}
