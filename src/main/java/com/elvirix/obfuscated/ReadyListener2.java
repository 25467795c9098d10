package com.elvirix.obfuscated;

public interface ReadyListener2 {

	/**
	 * ConnectionManager queues the client and later handles one received packet from it.
	 */
	void onReady(VoipClient client);
}
