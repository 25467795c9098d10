/*
 * Plays 8 kHz 16-bit signed little-endian mono PCM from an input stream on a Java Sound output
 * line, on its own thread. The setters only matter if called before startPlayer. startPlayer wraps
 * the stream between the start and stop signal bytes, opens a line from the given or default mixer
 * unless one was supplied, and starts the thread. run writes a leading generated tone, copies the
 * stream, writes a trailing tone, then drains and closes the line and the stream.
 * waitPlayerCompleted joins the thread, and cancelPlayer closes the line.
 */
package de.zaldevex.telco.voip.j2seapi.audio;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.api.audio.AudioPlayer;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AudioPlayerImpl extends Thread implements NoObfuscate, AudioPlayer {
	public final static int BUFFER_SIZE = 1600;
	public final static Log log = LogFactory.getLog(AudioPlayerImpl.class);
	/**
	 * Written to the line before any stream data; the array below is written after the data, ahead
	 * of drain().
	 */
	private final static byte[] J2SE_PLAYBACK_START_MILLIS = ToneGenerator.generateTone(new int[] { 250, 0 });
	private final static byte[] J2SE_PLAYBACK_DRAIN_MILLIS = ToneGenerator.generateTone(new int[] { 250, 0 });

	private InputStream in;
	private SourceDataLine line;
	/**
	 * Empty by default, so the chained stream adds nothing around the audio unless a setter
	 * supplies bytes.
	 */
	private byte[] startSignal = new byte[] {};
	private byte[] stopSignal = new byte[] {};
	private Mixer mixer;

	public AudioPlayerImpl(Mixer mix, InputStream playbackStream) {
		mixer = mix;
		in = playbackStream;
	}

	public AudioPlayerImpl(SourceDataLine l, InputStream playbackStream) {
		in = playbackStream;
		line = l;
	}

	public AudioPlayerImpl(InputStream playbackStream) {
		this((Mixer) null, playbackStream);
	}

	@Override
	public void run() {
		try {
			line.start();
			line.write(J2SE_PLAYBACK_START_MILLIS, 0, J2SE_PLAYBACK_START_MILLIS.length);
			int count = 0;
			log.debug("Playback PCM data");
			if (in != null) {
				// 1600 bytes are 800 two-byte samples, which at 8000 samples per second is the 100
				// ms noted.
				byte buffer[] = new byte[BUFFER_SIZE]; // 100 ms
				do {
					try {
						count = in.read(buffer, 0, buffer.length);
					} catch (IOException e) {
						log.error("IOException during audio playback");
						break;
					}

					// A read of 0 ends the loop after an empty write, and -1 ends it with no
					// write. A read error breaks out, but the line is still drained and closed.
					if (count >= 0) {
						line.write(buffer, 0, count);
					}
				} while (count > 0);
			}
			// notify end of data
			line.write(J2SE_PLAYBACK_DRAIN_MILLIS, 0, J2SE_PLAYBACK_DRAIN_MILLIS.length);
			log.debug("Closing line");
			line.drain();
			line.stop();
			line.close();
			log.debug("Done");
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		} catch (Throwable e) {
			log.error("Audio player", e);
		}
	}

	/**
	 * Returns an opened line, or null on failure; a null line makes close() throw, which is
	 * swallowed.
	 */
	private SourceDataLine tryOpenLine() {
		SourceDataLine l = null;
		final AudioFormat PCM_FORMAT = new AudioFormat(8000, 16, 1, true, false); // 128kbit/s
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, PCM_FORMAT);
		try {
			if (mixer == null) {
				// try default mixer
				l = (SourceDataLine) AudioSystem.getLine(info);
			} else {
				// try special mixer
				l = (SourceDataLine) mixer.getLine(info);
			}
			l.open(PCM_FORMAT);
		} catch (Exception e) {
			log.error("Audio player", e);
			try {
				l.close();
			} catch (Exception e1) {
			}
			l = null;
		}
		return l;
	}

	@Override
	public void waitPlayerCompleted() throws InterruptedException {
		join();
	}

	public void setInputStream(InputStream playbackStream) {
		this.in = playbackStream;
	}

	@Override
	public void startPlayer() {
		// A finished player passes this check, but start() below then throws
		// IllegalThreadStateException, because a Thread runs only once.
		if (isAlive()) {
			throw new IllegalStateException("Player already started");
		}
		in = new ChainedInputStream(new InputStream[] { new ByteArrayInputStream(startSignal), in, new ByteArrayInputStream(stopSignal) });

		if (line == null) {
			line = tryOpenLine();
			// There is one retry after 200 ms. If both attempts fail, the wrapped stream is closed
			// and the thread never starts, so waitPlayerCompleted returns at once.
			if (line == null) {
				// second try
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				line = tryOpenLine();
			}
			if (line == null) {
				log.error("Can't open line");
				try {
					in.close();
				} catch (IOException e) {
				}
				return;
			}
		}
		start();
	}

	public void setStartSignal(byte[] startSignal) {
		if (startSignal != null) {
			this.startSignal = startSignal;
		}
	}

	public void setStopSignal(byte[] stopSignal) {
		if (stopSignal != null) {
			this.stopSignal = stopSignal;
		}
	}

	@Override
	public void cancelPlayer() {
		// Does nothing before a line exists, and the stream is not closed here.
		if (line != null) {
			line.close();
		}
	}
}
