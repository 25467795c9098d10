package de.zaldevex.telco.voip.api.audio;

import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * factory interface to create platform dependent Player and Recorder
 *
 */
public interface PTTAudioFactory {

	/**
	 * @param fileName nullable
	 * @param extraData can be null
	 */
	DecodingPlayer createPlayer(PTTCodec codec, String fileName, byte[] headerData, byte[] extraData) throws IOException;
	EncodingRecorder createRecorder() throws IOException;
	
	/**
	 * checks wether the current device/platform supports AMR / SPEEX / TONES
	 * @return capability flags
	 */
	int getCapabilities();
	void playTone(byte[] pcm, boolean startStop);
}
