/*
 * Decodes Speex data into PCM written to an output stream. start creates and initializes the
 * decoder, so it must precede processData; each processData call pushes the bytes, decodes until
 * processData(false) returns 1, and writes the PCM produced. stop logs timing and closes the
 * stream.
 */
package de.zaldevex.telco.voip.api.audio;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xiph.speex.SpeexDecoder;
import org.xiph.speex.StreamCorruptedException;

public class SpeexDecoderImpl implements Decoder {

	private static final Log log = LogFactory.getLog(SpeexDecoderImpl.class);
	private int frames;
	private SpeexDecoder dec;
	private long cpu;
	private int mode = 4;
	private OutputStream out;

	public SpeexDecoderImpl(OutputStream outs) {
		this.out = outs;
	}

	public void processData(byte[] data, int len) {
		long t0 = System.currentTimeMillis();
		dec.pushData(data, 0, len);
		try {
			while (dec.processData(false) != 1) {
				frames++;
			}
		} catch (StreamCorruptedException e) {
			log.error("processData", e);
			return;
		}
		cpu += System.currentTimeMillis() - t0;
		int l = dec.getProcessedDataByteSize();
		byte[] pcm = new byte[l];
		dec.getProcessedData(pcm, 0);
		// After a failed write the stream is closed and dropped, so later chunks are still decoded
		// but discarded.
		if (out != null) {
			try {
				out.write(pcm);
			} catch (IOException e) {
				log.error("processData", e);
				try {
					out.close();
				} catch (IOException e1) {
				}
				out = null;
			}
		}
	}

	public void start() {
		dec = new SpeexDecoder();
		dec.init(mode, 8000, 1, true);
		frames = 0;
		cpu = 0;
	}

	public void stop() {
		// With 40 ms of decoding over 20 frames this logs 10% CPU.
		if (frames > 0) {
			log.debug("Decoder: "
					+ cpu * 5 / frames + "% CPU (" + frames + " frames)");

		} else {
			log.debug("Decoder: 0 frames");
		}

		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
			out = null;
		}
	}

}
