/*
 * Stand-in for the JSpeex SpeexDecoder as the code uses it, shadowing the class of
 * the same name in the served jar (com.tianscar.javasound:javasound-speex:0.9.8),
 * which has no pushData(), a void processData(boolean) and no mode 4. The codec
 * work is handed to the jar's narrowband decoder (NbDecoder) reading the jar's Bits.
 *
 * Each pushData() call is one packet of narrowband frames packed back to back (as
 * SpeexEncoder.getProcessedData() emits them). processData(false) decodes one frame
 * per call and returns 1 once no frame is left; the packet ends at a terminator
 * (mode 15), when fewer than 5 bits remain, or when only zero padding is left in
 * the last byte. Decoded 16-bit little-endian PCM collects until getProcessedData().
 */
package org.xiph.speex;

import java.util.ArrayDeque;

public class SpeexDecoder {

	/** Bytes of zeros after each packet, so a truncated frame is caught instead of overrunning. */
	private static final int SLACK = 128;

	private NbDecoder decoder;
	private float[] frame;
	private final ArrayDeque<byte[]> packets = new ArrayDeque<byte[]>();
	private CountingBits current;
	private int currentBits;
	private int lastByte;
	private byte[] pcm = new byte[0];
	private int pcmSize;

	public SpeexDecoder() {
	}

	/**
	 * @return false unless mode is narrowband (0 or 4, see SpeexEncoder) and channels is 1
	 */
	public boolean init(int mode, int sampleRate, int channels, boolean enhanced) {
		if ((mode != 0 && mode != SpeexEncoder.PROJECT_NB_MODE) || channels != 1) {
			return false;
		}
		decoder = new NbDecoder();
		decoder.nbinit();
		decoder.setPerceptualEnhancement(enhanced);
		frame = new float[decoder.getFrameSize()];
		packets.clear();
		current = null;
		pcmSize = 0;
		return true;
	}

	/** Queues a copy of data[offset..offset+len) as one packet. */
	public void pushData(byte[] data, int offset, int len) {
		byte[] packet = new byte[len];
		System.arraycopy(data, offset, packet, 0, len);
		packets.add(packet);
	}

	/**
	 * Decodes one frame, or with lost = true conceals one lost frame.
	 *
	 * @return 0 when a frame was added to the processed data, 1 when no frame is left
	 */
	public int processData(boolean lost) throws StreamCorruptedException {
		if (lost) {
			decoder.decodeLost(frame);
			appendFrame();
			return 0;
		}
		while (true) {
			if (current == null || packetEnded()) {
				current = null;
				byte[] packet = packets.poll();
				if (packet == null) {
					return 1;
				}
				current = new CountingBits(packet);
				currentBits = packet.length * 8;
				lastByte = packet.length > 0 ? packet[packet.length - 1] & 0xff : 0;
				continue;
			}
			int result;
			try {
				result = decoder.decode(current, frame);
			} catch (java.io.StreamCorruptedException e) {
				current = null;
				throw new StreamCorruptedException(e.getMessage(), e);
			} catch (RuntimeException e) {
				current = null;
				throw new StreamCorruptedException("undecodable speex frame", e);
			}
			if (current.count > currentBits) {
				current = null;
				throw new StreamCorruptedException("speex frame runs past the end of its packet");
			}
			if (result == 1) {
				current = null; // terminator: the rest of the packet is padding
				continue;
			}
			appendFrame();
			return 0;
		}
	}

	private boolean packetEnded() {
		int remaining = currentBits - current.count;
		if (remaining < 5) {
			return true;
		}
		// zero bits filling up the last byte are padding, not a frame
		return remaining < 8 && (lastByte & ((1 << remaining) - 1)) == 0;
	}

	private void appendFrame() {
		int need = pcmSize + 2 * frame.length;
		if (need > pcm.length) {
			byte[] grown = new byte[Math.max(need, 2 * pcm.length)];
			System.arraycopy(pcm, 0, grown, 0, pcmSize);
			pcm = grown;
		}
		for (int i = 0; i < frame.length; i++) {
			int s = Math.round(frame[i]);
			s = Math.max(-32768, Math.min(32767, s));
			pcm[pcmSize++] = (byte) s;
			pcm[pcmSize++] = (byte) (s >> 8);
		}
	}

	/** Bytes of PCM decoded since the last getProcessedData(). */
	public int getProcessedDataByteSize() {
		return pcmSize;
	}

	/**
	 * Copies the decoded PCM to buf at offset and clears it.
	 *
	 * @return number of bytes copied
	 */
	public int getProcessedData(byte[] buf, int offset) {
		int size = pcmSize;
		System.arraycopy(pcm, 0, buf, offset, size);
		pcmSize = 0;
		return size;
	}

	/** The jar's Bits over one packet, counting the bits the decoder consumes. */
	private static final class CountingBits extends Bits {
		int count;

		CountingBits(byte[] packet) {
			setBuffer(new byte[packet.length + SLACK]);
			read_from(packet, 0, packet.length);
		}

		@Override
		public int unpack(int nbBits) {
			count += nbBits;
			return super.unpack(nbBits);
		}

		@Override
		public void advance(int n) {
			count += n;
			super.advance(n);
		}
	}
}
