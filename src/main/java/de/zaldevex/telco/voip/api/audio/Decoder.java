/*
 * Takes encoded audio in chunks between start and stop calls.
 */
package de.zaldevex.telco.voip.api.audio;

public interface Decoder {
	void processData(byte[] data, int len);

	void start();

	void stop();
}
