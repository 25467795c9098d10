package de.zaldevex.telco.voip.standin;

import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.audio.EncodingRecorder;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.protocol.PTTCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Semaphore;

/**
 * Headless audio for call tests: the recorder hands out given packets (and with holdFloor keeps
 * the call open until stopped), the player keeps every packet it is given.
 */
class ScriptedAudioFactory implements PTTAudioFactory {
	/** packets the next recording sends, in order */
	volatile List<byte[]> script = new ArrayList<byte[]>();
	/** keep recording (the call open) after the script until the call is stopped */
	volatile boolean holdFloor = false;
	/** the next recorders fail to start, as without a microphone */
	volatile boolean failStart = false;
	/** packets played, over all calls */
	final List<byte[]> heard = Collections.synchronizedList(new ArrayList<byte[]>());
	/** one permit per finished playback */
	final Semaphore playbacks = new Semaphore(0);

	public DecodingPlayer createPlayer(PTTCodec codec, String fileName, byte[] headerData, byte[] extraData) {
		return new DecodingPlayer() {
			public void startPlayer() {
			}

			public void cancelPlayer() {
			}

			public void waitPlayerCompleted() {
			}

			public void processData(byte[] audio, int len) {
				heard.add(Arrays.copyOf(audio, len));
			}

			public void stopDecoder() {
				playbacks.release();
			}
		};
	}

	public EncodingRecorder createRecorder() {
		final List<byte[]> packets = new ArrayList<byte[]>(script);
		final boolean hold = holdFloor;
		final boolean fail = failStart;
		final CountDownLatch stopped = new CountDownLatch(1);
		return new EncodingRecorder() {
			private int next = 0;

			public void startRecorder() throws IOException {
				if (fail)
					throw new IOException("no microphone");
			}

			public void stopRecorder() {
				stopped.countDown();
			}

			public byte[] getNextPacket() {
				if (stopped.getCount() == 0)
					return null;
				if (next < packets.size())
					return packets.get(next++);
				if (hold) {
					try {
						stopped.await(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				return null;
			}

			public PTTCodec getCodec() {
				return PTTCodec.DEFAULT_CODEC;
			}
		};
	}

	public int getCapabilities() {
		return 3;
	}

	public void playTone(byte[] pcm, boolean startStop) {
	}
}
