/*
 * Encodes raw PCM from an input stream into Speex, one packet per getNextPacket call. Each call
 * reads up to 3200 bytes, encodes only whole 320-byte frames and returns the encoder's output;
 * once input ends, fails, yields no full frame or stopEncoder has run, finish logs statistics,
 * closes the input and returns null.
 */
package de.zaldevex.telco.voip.api.audio;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xiph.speex.SpeexEncoder;

public class SpeexEncoderImpl implements Encoder {

	public static final int AUDIO_PACKET_SIZE = 3200;
	public static final int SPEEX_FRAME_SIZE = 320;
	private static final Log log = LogFactory.getLog(SpeexEncoderImpl.class);

	/**
	 * Mutable statics: the one-argument constructor reads them, so changes affect only later
	 * instances, and SPEEX_MODE is also read by both constructors and finish.
	 */
	public static int SPEEX_QUALITY = 2;
	public static int SPEEX_MODE = 4;
	public static int SPEEX_COMPLEXITY = 0;

	private byte[] buf = new byte[AUDIO_PACKET_SIZE];
	private SpeexEncoder enc = new SpeexEncoder();
	private boolean stop = false;
	private boolean eof = false;
	private InputStream inputStream;
	private int frames = 0;
	private long cpu = 0;
	private int quality;
	private int complexity;

	public SpeexEncoderImpl(InputStream is, int speexQuality, int speexComplexity) {
		this.inputStream = is;
		this.quality = speexQuality;
		this.complexity = speexComplexity;
		enc.init(SPEEX_MODE, speexQuality, 8000, 1);
		enc.getEncoder().setComplexity(speexComplexity);
	}
	public SpeexEncoderImpl(InputStream is) {
		this(is,SPEEX_QUALITY,SPEEX_COMPLEXITY);
	}

	public void stopEncoder() {
		stop = true;
	}

	public void setInputStream(InputStream is) {
		this.inputStream = is;
	}

	public byte[] getNextPacket() {
		// Every call after the end repeats finish, closing the stream and logging again.
		if (eof || stop)
			return finish();
		buf = new byte[AUDIO_PACKET_SIZE];
		int l = 0, x;
		try {
			// Reading 1000 bytes before end of input yields three frames, 960 bytes; the last 40
			// are dropped and eof makes the next call return null.
			for (l = 0; l < AUDIO_PACKET_SIZE; l += x) {
				x = inputStream.read(buf, l, AUDIO_PACKET_SIZE - l);
				if (x < 0) {
					eof = true;
					break;
				}
			}
		} catch (IOException e) {
			// Zeroing l discards any bytes already read into buf.
			eof = true;
			l = 0;
		}
		byte[] encoded;
		if ((l = l / SPEEX_FRAME_SIZE) > 0) {
			frames += l;
			long t0 = System.currentTimeMillis();
			for (int k = 0; k < l; k++) {
				try {
					enc.processData(buf, k * SPEEX_FRAME_SIZE, SPEEX_FRAME_SIZE);
				} catch (RuntimeException e) {
					log.error("speex encoder", e);
				}
			}
			l = enc.getProcessedDataByteSize();
			encoded = new byte[l];
			enc.getProcessedData(encoded, 0);
			cpu += System.currentTimeMillis() - t0;
			return encoded;
		}
		return finish();
	}

	// logs the encoder statistics and closes the input stream
	private byte[] finish() {
		String info = "Encoder(m=" + SPEEX_MODE + ", q="+quality+", c="+complexity+")";
		if (frames > 0) {
			log.debug(info + ": " + (cpu * 5 / frames) + "% CPU (" + frames + " frames)");
		} else {
			log.debug(info + ": 0 frames");
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			log.error("IOException when trying to close audio inputstream");
		}
		return null;
	}

}
