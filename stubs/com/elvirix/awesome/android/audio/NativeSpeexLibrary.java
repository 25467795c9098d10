/*
 * Stand-in for the app's JNI binding to the native Speex library (libspeex), which cannot be
 * had: the same calls in pure Java, handing the codec work to org.xiph.speex, that is to the
 * narrowband SpeexEncoder and SpeexDecoder stand-ins in stubs/org/xiph/speex and through them to
 * the served jar's NbEncoder, NbDecoder and Bits. Narrowband: 8 kHz, frames of 160 samples;
 * a block is one packet of frames packed back to back, ended by the Speex terminator.
 *
 * The native library hands out pointers as long handles; here a handle names a Java codec.
 */
package com.elvirix.awesome.android.audio;

import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.SpeexEncoder;
import org.xiph.speex.StreamCorruptedException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NativeSpeexLibrary {

	private static final int MODE = SpeexEncoder.PROJECT_NB_MODE;
	private static final int SAMPLE_RATE = 8000;

	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Long, SpeexDecoder> decoders = new ConcurrentHashMap<Long, SpeexDecoder>();
	private static final Map<Long, SpeexEncoder> encoders = new ConcurrentHashMap<Long, SpeexEncoder>();

	public NativeSpeexLibrary() {
	}

	public long decoderNew() {
		SpeexDecoder decoder = new SpeexDecoder();
		decoder.init(MODE, SAMPLE_RATE, 1, true);
		long handle = nextHandle.getAndIncrement();
		decoders.put(handle, decoder);
		return handle;
	}

	public void decoderDelete(long decoder) {
		decoders.remove(decoder);
	}

	/** Takes one packet, whose frames decoderReadFrame then returns one by one. */
	public void decoderStartBlock(long decoder, byte[] block) {
		decoders.get(decoder).pushData(block, 0, block.length);
	}

	/**
	 * Decodes the next frame of the block into samples.
	 *
	 * @return the number of samples (160), or -1 when the block has no frame left or is corrupt
	 */
	public int decoderReadFrame(long decoder, short[] samples) {
		SpeexDecoder speex = decoders.get(decoder);
		try {
			if (speex.processData(false) != 0) {
				return -1;
			}
		} catch (StreamCorruptedException e) {
			return -1;
		}
		byte[] pcm = new byte[speex.getProcessedDataByteSize()];
		speex.getProcessedData(pcm, 0);
		int count = Math.min(samples.length, pcm.length / 2);
		for (int i = 0; i < count; i++) {
			samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		}
		return count;
	}

	/** @param complexity 0..10; the encoder searches with at least 1 */
	public long encoderNew(int quality, int complexity) {
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(MODE, quality, SAMPLE_RATE, 1);
		encoder.getEncoder().setComplexity(complexity);
		long handle = nextHandle.getAndIncrement();
		encoders.put(handle, encoder);
		return handle;
	}

	public void encoderDelete(long encoder) {
		encoders.remove(encoder);
	}

	/** Starts a new packet, dropping frames that were not fetched. */
	public void encoderStartBlock(long encoder) {
		SpeexEncoder speex = encoders.get(encoder);
		speex.getProcessedData(new byte[speex.getProcessedDataByteSize() + 1], 0);
	}

	/** Adds one frame of 160 samples to the packet. */
	public void encoderEncodeFrame(long encoder, short[] samples) {
		byte[] pcm = new byte[2 * samples.length];
		for (int i = 0; i < samples.length; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		encoders.get(encoder).processData(pcm, 0, pcm.length);
	}

	/** @return the size in bytes of the packet, terminator included */
	public int encoderPackBytes(long encoder) {
		return encoders.get(encoder).getProcessedDataByteSize();
	}

	/** Copies the packet into bytes, which must hold encoderPackBytes() bytes, and starts a new one. */
	public void encoderGetBytes(long encoder, byte[] bytes) {
		encoders.get(encoder).getProcessedData(bytes, 0);
	}
}
