/*
 * Supplies the Java Sound versions to the shared audio factory. Each request builds a new player
 * or recorder on the default mixer around the given stream, and the recorder's line opens during
 * construction.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class J2SEAudioFactory extends CommonAudioFactory {

	@Override
	public AudioPlayer getPlatformAudioPlayer(InputStream playbackStream) {
		return new AudioPlayerImpl(playbackStream);
	}

	@Override
	public AudioRecorder getPlatformAudioRecorder(OutputStream recordStream) {
		return new AudioRecorderImpl(recordStream);
	}

}
