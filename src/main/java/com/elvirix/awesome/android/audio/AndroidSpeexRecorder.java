/*
 * Joins a microphone recorder and a Speex encoder through a java.io pipe. The recorder thread
 * writes PCM into the write end, and each getNextPacket call reads from the read end and returns
 * one encoded packet. Once stopRecorder has closed the pipe and the buffered data is used up,
 * getNextPacket returns null.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.Encoder;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class AndroidSpeexRecorder implements EncodingRecorder {

	private final String	TAG					= AndroidSpeexRecorder.class.getName ();

	AudioRecorder recorder						= null;
	Encoder encoder								= null;

	public AndroidSpeexRecorder (CommonAudioFactory factory) throws IOException {
		// The default java.io pipe buffer is 1024 bytes, so the recorder thread blocks whenever
		// the encoder falls behind.
		PipedInputStream pin    = new PipedInputStream();
		PipedOutputStream pout  = new PipedOutputStream(pin);
		try {
			encoder		= new AndroidSpeexEncoderImpl(pin);
		}
		catch (Exception ex) {
			Log.e(TAG, "Error during initialisation of AndroidSpeexRecorder.");
			throw new IOException("Error during initialisation of AndroidSpeexRecorder.", ex);
		}
		recorder        		= factory.getPlatformAudioRecorder(pout);
	}

	@Override
	public PTTCodec getCodec () {
		return new PTTCodec(PTTCodec.CODEC_SPEEX);
	}

	@Override
	public byte[] getNextPacket () {
		return encoder.getNextPacket();
	}

	@Override
	public void startRecorder () throws IOException {
		recorder.startRecorder();
	}

	@Override
	public void stopRecorder () {
		recorder.stopRecorder();
	}
}
