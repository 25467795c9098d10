/*
 * Recorder that also hands out encoded packets and reports the codec that produced them.
 */
package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

public interface EncodingRecorder {

	void startRecorder() throws IOException;
	void stopRecorder();
	byte[] getNextPacket();
	PTTCodec getCodec();

}
