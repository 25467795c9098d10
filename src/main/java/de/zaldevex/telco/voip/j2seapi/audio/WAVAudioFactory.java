/*
 * Audio factory that feeds a WAV file in place of a microphone and plays nothing. Recorders are
 * WAVReaders on the file chosen by setSourceFile, and players are the shared SilentPlayer.
 * setSourceFile must run before getPlatformAudioRecorder, since WAVReader rejects a null file. The
 * latest recorder is kept so that waitForEndOfFile can block until its file input is closed.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.AudioRecorder;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WAVAudioFactory extends CommonAudioFactory implements NoObfuscate {
	private File file;
	private WAVReader recorder = null;

	@Override
	public AudioPlayer getPlatformAudioPlayer(InputStream playbackStream) {
		return SilentPlayer.INSTANCE;
	}

	@Override
	public AudioRecorder getPlatformAudioRecorder(OutputStream recordStream) {
		// Each call replaces the remembered recorder, so waitForEndOfFile waits only on the newest
		// one.
		return recorder = new WAVReader(file, recordStream);
	}

	public void setSourceFile(String filename) throws IOException {
		File f = new File(filename);
		if (!f.exists()) {
			throw new FileNotFoundException(filename);
		}
		if (!f.canRead()) {
			throw new IOException(filename);
		}
		file = f;
	}
	
	public void waitForEndOfFile() throws InterruptedException {
		if (recorder != null) {
			recorder.waitForEndOfFile();
		}
	}

}
