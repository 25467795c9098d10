/*
 * Supplies encoded packets, one per call, from a replaceable input stream.
 */
package de.zaldevex.telco.voip.api.audio;

import java.io.InputStream;

public interface Encoder {
	void setInputStream(InputStream is);
	byte[] getNextPacket();
}
