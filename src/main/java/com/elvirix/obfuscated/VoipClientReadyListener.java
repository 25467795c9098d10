package com.elvirix.obfuscated;

public interface VoipClientReadyListener {

	/**
	 * ConnectionManager queues the client and later handles one received packet from it.
	 */
	void onReady(VoipClient client);
}
