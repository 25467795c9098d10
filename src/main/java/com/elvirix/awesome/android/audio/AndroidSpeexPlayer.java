/*
 * Joins a Speex decoder and a PCM player through a 3200-byte pipe. processData decodes into the
 * pipe, and the player thread reads a chain built from the optional start bytes, then the pipe,
 * then the optional stop bytes. stopDecoder closes the pipe's write end so the chain can move past
 * it, and waitPlayerCompleted joins the player thread.
 */
package com.elvirix.awesome.android.audio;

import android.util.Log;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class AndroidSpeexPlayer implements DecodingPlayer {

	private final String	TAG				= AndroidSpeexPlayer.class.getName ();

	AndroidAudioPlayer player				= null;
	AndroidSpeexDecoderImpl decoder			= null;

	public AndroidSpeexPlayer (AndroidAudioFactory factory, byte[] start, byte[] stop) throws IOException {
		PipedInputStream pin    = new PipedInputStream(3200);
		PipedOutputStream pout  = new PipedOutputStream(pin);
		ChainedInputStream input= new ChainedInputStream();
		
		if(start!=null) input.appenInputStream(new ByteArrayInputStream(start));
		input.appenInputStream(pin);
		if(stop!=null) input.appenInputStream(new ByteArrayInputStream(stop));
		player                  = factory.getPlatformAudioPlayer(input);
		
		try {
			decoder         = new AndroidSpeexDecoderImpl(pout);
		}
		catch (Exception ex) {
			Log.e(TAG, "Error during initialisation of AndroidSpeexPlayer.");
			throw new IOException("Error during initialisation of AndroidSpeexPlayer.", ex);
		}
		// The decoder is started here, so processData works even before startPlayer is called.
		decoder.start();
	}

	@Override
	public void cancelPlayer () {
		player.cancelPlayer();
	}

	@Override
	public void processData (byte[] data, int len) {
		decoder.processData(data,len);
	}

	@Override
	public void startPlayer () {
		player.startPlayer();
	}

	@Override
	public void stopDecoder () {
		decoder.stop();
	}

	@Override
	public void waitPlayerCompleted () throws InterruptedException {
		player.waitPlayerCompleted();
	}
}
