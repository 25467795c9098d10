package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.api.audio.Encoder;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.SpeexEncoderImpl;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;

/**
 * Recorder that Speex-encodes the owner's input stream, read through a DelayedInputStream.
 */
class SpeexRecorder implements EncodingRecorder {

	SpeexRecorder(final ClientAudioFactory aFactory) {
		factory = aFactory;
	}

	final ClientAudioFactory factory;

	@Override
	public PTTCodec getCodec() {
		return PTTCodec.DEFAULT_CODEC;
	}

	private Encoder encoder;
	DelayedInputStream output;

	@Override
	public byte[] getNextPacket() {
		return encoder.getNextPacket();
	}

	@Override
	public void startRecorder() throws IOException {
		// Reads are paced to speechRateBytes per speechRateMs, by default 1600 bytes per 100 ms.
		output = new DelayedInputStream(//
				factory.owner.getInputStream(), //
				factory.owner.config.speechRateBytes, //
				factory.owner.config.speechRateMs//
				);
		this.encoder = new SpeexEncoderImpl(output);
	}

	@Override
	public void stopRecorder() {
		// Stopping before start does nothing, and close errors are ignored.
		if (output != null) {
			try {
				output.close();
			} catch (final IOException e) {
			}
		}
	}
}
