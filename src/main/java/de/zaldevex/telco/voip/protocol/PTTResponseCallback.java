package de.zaldevex.telco.voip.protocol;

/**
 * Receives the reply to a request, matched by request id, on the connection's read thread.
 */
public interface PTTResponseCallback {

	void onResponseReceived(PTTPacket packet);

	/**
	 * @param requestId	id of the request
	 * @param reason	1 connection closed, 2 corrupt or unknown reply, 3 reassembly failed, 4 closed
	 * 					while the request was pending
	 * @param message	details, may be null
	 */
	void onRequestFailed(int requestId, int reason, String message);
}
