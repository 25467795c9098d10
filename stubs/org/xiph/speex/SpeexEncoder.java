/*
 * Stand-in for the JSpeex SpeexEncoder as the code uses it, shadowing the class of
 * the same name in the served jar (com.tianscar.javasound:javasound-speex:0.9.8),
 * whose init() rejects the project's mode 4. The codec work is handed to the jar's
 * narrowband encoder (NbEncoder) and bit packer (Bits).
 *
 * Modes 0 and 4 both mean narrowband: 8 kHz mono, 160-sample frames, fed as
 * 320 bytes of 16-bit little-endian PCM per frame. Successive frames are packed
 * back to back into one bit stream; getProcessedData() pads it to a whole byte
 * with the Speex terminator (a 0 bit then 1 bits) and starts a new stream, so one
 * packet holds several frames that SpeexDecoder reads one by one.
 *
 * Complexity 0 (the project's default) makes the served encoder search zero
 * pitch and codebook candidates, which yields near-silence; it is taken as 1.
 */
package org.xiph.speex;

public class SpeexEncoder {

	/** Narrowband mode number the project uses (SpeexEncoderImpl.SPEEX_MODE). */
	public static final int PROJECT_NB_MODE = 4;

	private NbEncoder encoder;
	private CountingBits bits;
	private float[] frame;

	public SpeexEncoder() {
	}

	/**
	 * @return false unless mode is narrowband (0 or 4) and channels is 1
	 */
	public boolean init(int mode, int quality, int sampleRate, int channels) {
		if ((mode != 0 && mode != PROJECT_NB_MODE) || channels != 1) {
			return false;
		}
		encoder = new MinComplexityNbEncoder();
		encoder.nbinit();
		encoder.setQuality(quality);
		encoder.setSamplingRate(sampleRate);
		frame = new float[encoder.getFrameSize()];
		bits = new CountingBits();
		return true;
	}

	public Encoder getEncoder() {
		return encoder;
	}

	/**
	 * Encodes the 16-bit little-endian PCM in data[offset..offset+len) as whole
	 * frames; a trailing part frame is filled up with silence.
	 */
	public boolean processData(byte[] data, int offset, int len) {
		int samples = len / 2;
		for (int start = 0; start < samples; start += frame.length) {
			int n = Math.min(frame.length, samples - start);
			for (int i = 0; i < frame.length; i++) {
				if (i < n) {
					int p = offset + 2 * (start + i);
					frame[i] = (short) ((data[p] & 0xff) | (data[p + 1] << 8));
				} else {
					frame[i] = 0f;
				}
			}
			encoder.encode(bits, frame);
		}
		return true;
	}

	/** Bytes the frames encoded since the last getProcessedData() take up. */
	public int getProcessedDataByteSize() {
		return (bits.count + 7) / 8;
	}

	/**
	 * Copies the encoded frames, padded to a whole byte with the terminator, to
	 * buf at offset and starts a new packet.
	 *
	 * @return number of bytes copied
	 */
	public int getProcessedData(byte[] buf, int offset) {
		int rest = (8 - bits.count % 8) % 8;
		if (rest > 0) {
			bits.pack(0, 1);
			bits.pack((1 << (rest - 1)) - 1, rest - 1);
		}
		int size = bits.getBufferSize();
		System.arraycopy(bits.getBuffer(), 0, buf, offset, size);
		bits = new CountingBits();
		return size;
	}

	/** The jar's NbEncoder, with a complexity of at least 1. */
	private static final class MinComplexityNbEncoder extends NbEncoder {
		@Override
		public void setComplexity(int complexity) {
			super.setComplexity(Math.max(1, complexity));
		}
	}

	/** The jar's Bits, counting the bits the encoder packs. */
	private static final class CountingBits extends Bits {
		int count;

		CountingBits() {
			init();
		}

		@Override
		public void pack(int data, int nbBits) {
			super.pack(data, nbBits);
			count += nbBits;
		}
	}
}
