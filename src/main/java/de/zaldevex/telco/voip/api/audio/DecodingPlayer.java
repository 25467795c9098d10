/*
 * Player fed encoded chunks, with decoder shutdown kept separate from cancellation.
 */
package de.zaldevex.telco.voip.api.audio;

public interface DecodingPlayer {
		
	void startPlayer();
	void cancelPlayer();
	void waitPlayerCompleted() throws InterruptedException;

	void processData(byte[] audio, int len);

	void stopDecoder();

}
