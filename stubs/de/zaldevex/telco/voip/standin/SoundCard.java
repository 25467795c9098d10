/*
 * Stand-in for a sound card on machines that have none: a javax.sound mixer provider (registered
 * in stubs/META-INF/services) with one mixer that has a capture line and a playback line, both
 * 8 kHz, 16-bit, mono, signed, little-endian.
 *
 * The capture line delivers a 440 Hz tone in real time (160 samples per 20 ms); the playback line
 * takes PCM at the same pace and drops it. The mixer is offered only with -Dstandin.soundcard=true,
 * so that it never displaces a real sound card.
 */
package de.zaldevex.telco.voip.standin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCard extends MixerProvider {
	static final AudioFormat FORMAT = new AudioFormat(8000, 16, 1, true, false);
	/** 16 bytes a millisecond: one byte takes 62500 ns. */
	static final long NANOS_PER_BYTE = 62500;
	/** Half a second of sound. */
	static final int BUFFER_SIZE = 8000;
	static final DataLine.Info CAPTURE = new DataLine.Info(TargetDataLine.class, FORMAT);
	static final DataLine.Info PLAYBACK = new DataLine.Info(SourceDataLine.class, FORMAT);
	static final Mixer.Info INFO = new Mixer.Info("Stand-in sound card", "stand-in", "tone in, nothing out", "1") {
	};
	static final Mixer MIXER = new StandInMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return Boolean.getBoolean("standin.soundcard") ? new Mixer.Info[] { INFO } : new Mixer.Info[0];
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO || !Boolean.getBoolean("standin.soundcard"))
			throw new IllegalArgumentException("no such mixer: " + info);
		return MIXER;
	}

	/** What a line and the mixer share: open state, no controls, no events. */
	abstract static class BaseLine implements Line {
		final Line.Info info;
		volatile boolean open;

		BaseLine(Line.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() {
			return info;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static class StandInMixer extends BaseLine implements Mixer {
		StandInMixer() {
			super(new Line.Info(Mixer.class));
		}

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { PLAYBACK };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[] { CAPTURE };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return PLAYBACK.matches(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return CAPTURE.matches(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return CAPTURE.matches(info) || PLAYBACK.matches(info);
		}

		public Line getLine(Line.Info info) {
			if (CAPTURE.matches(info))
				return new Capture();
			if (PLAYBACK.matches(info))
				return new Playback();
			throw new IllegalArgumentException("not supported: " + info);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/**
	 * A line whose clock runs while it is started: bytes counts what went through it, and the clock
	 * says how many bytes real time has let through by now.
	 */
	abstract static class Stream extends BaseLine implements DataLine {
		long bytes;
		private long clockAtStart;
		private long startedAt;
		private volatile boolean running;

		Stream(Line.Info info) {
			super(info);
		}

		public void open(AudioFormat format, int bufferSize) {
			open(format);
		}

		public void open(AudioFormat format) {
			if (!format.matches(FORMAT))
				throw new IllegalArgumentException("only " + FORMAT);
			open();
		}

		synchronized long clock() {
			return running ? clockAtStart + (System.nanoTime() - startedAt) / NANOS_PER_BYTE : clockAtStart;
		}

		/** Sets the clock to value from now on. */
		synchronized void resetClock(long value) {
			clockAtStart = value;
			startedAt = System.nanoTime();
		}

		public synchronized void start() {
			if (!running)
				resetClock(clockAtStart);
			running = true;
		}

		public synchronized void stop() {
			clockAtStart = clock();
			running = false;
		}

		@Override
		public void close() {
			stop();
			super.close();
		}

		/** Whether the line may go on moving bytes. */
		boolean flowing() {
			return running && isOpen();
		}

		static void pause() {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public void drain() {
		}

		public void flush() {
		}

		public AudioFormat getFormat() {
			return FORMAT;
		}

		public int getBufferSize() {
			return BUFFER_SIZE;
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public long getLongFramePosition() {
			return bytes / 2;
		}

		public long getMicrosecondPosition() {
			return bytes * NANOS_PER_BYTE / 1000;
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}

	/** Delivers the tone as real time produces it; a reader that lags loses what overflows the buffer. */
	static class Capture extends Stream implements TargetDataLine {
		Capture() {
			super(CAPTURE);
		}

		public synchronized int available() {
			return (int) Math.min(BUFFER_SIZE, clock() - bytes) & ~1;
		}

		public int read(byte[] b, int off, int len) {
			len &= ~1;
			int done = 0;
			while (done < len) {
				int n;
				synchronized (this) {
					if (clock() - bytes > BUFFER_SIZE)
						bytes = clock() - BUFFER_SIZE & ~1;
					n = Math.min(available(), len - done);
					for (int i = 0; i < n; i += 2, bytes += 2) {
						short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (bytes / 2) / 8000));
						b[off + done + i] = (byte) s;
						b[off + done + i + 1] = (byte) (s >> 8);
					}
				}
				done += n;
				if (done < len) {
					if (!flowing())
						break;
					pause();
				}
			}
			return done;
		}
	}

	/** Takes PCM at the pace it would be played and drops it. */
	static class Playback extends Stream implements SourceDataLine {
		Playback() {
			super(PLAYBACK);
		}

		/** Bytes played so far: never more than were written. */
		private synchronized long played() {
			if (clock() > bytes)
				resetClock(bytes);
			return clock();
		}

		public synchronized int available() {
			return (int) (BUFFER_SIZE - (bytes - played()));
		}

		public int write(byte[] b, int off, int len) {
			int done = 0;
			while (done < len && isOpen()) {
				int n = Math.min(available(), len - done) & ~1;
				synchronized (this) {
					bytes += n;
				}
				done += n;
				if (done < len) {
					if (!flowing() && available() <= 0)
						break;
					pause();
				}
			}
			return done;
		}

		@Override
		public void drain() {
			while (flowing() && played() < bytes)
				pause();
		}
	}
}
