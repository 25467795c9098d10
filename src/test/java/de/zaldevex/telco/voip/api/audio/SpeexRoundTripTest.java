package de.zaldevex.telco.voip.api.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * A tone encoded by SpeexEncoderImpl (project defaults: mode 4, quality 2,
 * complexity 0) and decoded by SpeexDecoderImpl comes back as the same tone.
 */
public class SpeexRoundTripTest {

	private static final int TONE_HZ = 880;

	@Test
	public void toneSurvivesEncodeAndDecode() {
		// one second of 880 Hz, 8 kHz mono 16-bit little endian
		byte[] input = ToneGenerator.generateTone(new int[] { 1000, TONE_HZ });
		short[] in = samples(input);

		SpeexEncoderImpl encoder = new SpeexEncoderImpl(new ByteArrayInputStream(input));
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		SpeexDecoderImpl decoder = new SpeexDecoderImpl(decoded);
		decoder.start();
		int packets = 0;
		int encodedBytes = 0;
		byte[] packet;
		while ((packet = encoder.getNextPacket()) != null) {
			packets++;
			encodedBytes += packet.length;
			decoder.processData(packet, packet.length);
		}
		decoder.stop();
		short[] out = samples(decoded.toByteArray());

		assertEquals(in.length / 1600, packets);
		assertTrue("compressed: " + encodedBytes, encodedBytes < input.length / 10);
		assertEquals(in.length, out.length);

		// skip the first two frames, where the codec is still settling
		int skip = 320;
		double rmsIn = rms(in, skip);
		double rmsOut = rms(out, skip);
		assertTrue("decoded rms " + rmsOut + " vs input " + rmsIn, rmsOut > 0.25 * rmsIn);
		int peak = dominantFrequency(out, skip);
		assertTrue("dominant frequency " + peak + " Hz", Math.abs(peak - TONE_HZ) <= 20);
	}

	private static short[] samples(byte[] pcm) {
		short[] s = new short[pcm.length / 2];
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		}
		return s;
	}

	private static double rms(short[] s, int from) {
		double sum = 0;
		for (int i = from; i < s.length; i++) {
			sum += (double) s[i] * s[i];
		}
		return Math.sqrt(sum / (s.length - from));
	}

	/** Frequency in 10 Hz steps from 100 to 3900 Hz with the most power. */
	private static int dominantFrequency(short[] s, int from) {
		int best = 0;
		double bestPower = -1;
		for (int f = 100; f < 4000; f += 10) {
			double w = 2 * Math.PI * f / 8000.0;
			double re = 0, im = 0;
			for (int i = from; i < s.length; i++) {
				re += s[i] * Math.cos(w * i);
				im += s[i] * Math.sin(w * i);
			}
			double power = re * re + im * im;
			if (power > bestPower) {
				bestPower = power;
				best = f;
			}
		}
		return best;
	}
}
