package com.elvirix.awesome.android.audio;

import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Supplies the Android audio pieces to the shared factory: raw PCM player and recorder threads,
 * plus Speex encoding recorders and decoding players built on top of them. createPlayer ignores
 * codec and username and always decodes Speex, wrapping the given start and stop bytes around the
 * decoded stream.
 */
public class AndroidAudioFactory extends CommonAudioFactory {

	public AndroidAudioPlayer player	= null;

	@Override
	public AndroidAudioPlayer getPlatformAudioPlayer (InputStream in) {
		return new AndroidAudioPlayer(in);
	}

	@Override
	public AudioRecorder getPlatformAudioRecorder (OutputStream out) {
		return new AndroidAudioRecorder(out);
	}

	@Override
	public EncodingRecorder createRecorder () throws IOException {
		return new AndroidSpeexRecorder(this);
	}

	@Override
	public DecodingPlayer createPlayer (PTTCodec codec, String username, byte[] start, byte[] stop) throws IOException {
		return new AndroidSpeexPlayer(this,start,stop);
	}
}
