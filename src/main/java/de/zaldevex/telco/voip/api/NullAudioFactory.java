/*
 * Acts as an audio factory that records and plays nothing. getCapabilities reports 0, and
 * createRecorder and createPlayer return objects whose methods do nothing. createRecorder,
 * createPlayer and playTone each call warnOnce first, so the first use of an instance logs one
 * warning and later uses stay silent.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NullAudioFactory implements PTTAudioFactory {
	private static final Log log = LogFactory.getLog(NullAudioFactory.class);
	private boolean firstUse = true;

	@Override
	public int getCapabilities() {
		return 0;
	}

	@Override
	public EncodingRecorder createRecorder() throws IOException {
		warnOnce();
		// getNextPacket and getCodec return null, so callers get no audio data and no codec from
		// this recorder.
		return new EncodingRecorder() {
			@Override
			public void stopRecorder() {}
			@Override
			public void startRecorder() throws IOException {}
			@Override
			public byte[] getNextPacket() { return null;}
			@Override
			public PTTCodec getCodec() {return null;}
		};
	}

	/**
	 * The codec, codec info, initial data and channel map are ignored and not checked for null.
	 */
	@Override
	public DecodingPlayer createPlayer(PTTCodec codec, String codecInfo, byte[] initialData, byte[] channelMap)
			throws IOException {
		warnOnce();
		return new DecodingPlayer() {
			@Override
			public void waitPlayerCompleted() throws InterruptedException {}
			@Override
			public void stopDecoder() { }
			@Override
			public void startPlayer() {}
			@Override
			public void processData(byte[] packetData, int packetNr) {}
			@Override
			public void cancelPlayer() {}				
		};
	}

	@Override
	public void playTone(byte[] toneData, boolean asAttention) {
		warnOnce();
	}

	/**
	 * firstUse is never set back to true, so each instance warns at most once.
	 */
	private void warnOnce() {
		if (firstUse) {
			log.warn("No audiofactory defined. using NullAudioFactory ");
			firstUse = false;
		}
	}
}
