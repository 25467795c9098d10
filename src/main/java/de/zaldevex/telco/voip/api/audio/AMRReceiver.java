/*
 * Turns packed AMR packets back into a single-file AMR stream: start writes the "#!AMR\n" header,
 * then each processData call parses the packet's table of contents and writes one header byte plus
 * payload per frame. It reads the layout AMRSender.packFrames writes. A write failure logs and
 * nulls the stream, after which processData returns at once.
 */
package de.zaldevex.telco.voip.api.audio;

import com.elvirix.obfuscated.BitReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AMRReceiver implements AMRConstants, Decoder {

	private static final Log log = LogFactory.getLog(AMRReceiver.class);
	private OutputStream outputStream;

	public AMRReceiver(OutputStream output) {
		if (output == null)
			throw new IllegalArgumentException("output is null");
		this.outputStream = output;
	}

	public void start() {
		try {
			outputStream.write("#!AMR\n".getBytes());
		} catch (IOException e) {
			log.error("amr", e);
			outputStream = null;
		}
	}

	public void stop() {
		outputStream = null;
	}

	public void processData(byte[] data, int len) {
		if (outputStream == null) return;
		BitReader bitReader = new BitReader(data, len);
		int k;
		int[] f_ft = new int[10];
		int[] f_q = new int[10];
		int frames = 0;
		try {
			bitReader.readBits(4); // 1111
			{
				int t = 1;
				// Each entry is a continue bit, a 4-bit frame type and a quality bit; an eleventh
				// entry throws.
				while (t == 1) {
					if (frames >= f_ft.length)
						throw new IllegalArgumentException("wrong AMR data");
					t = bitReader.readBits(1);
					f_ft[frames] = bitReader.readBits(4);
					f_q[frames] = bitReader.readBits(1);
					frames++;
				}
			}
			byte[] buffer = new byte[31];
			for (k = 0; k < frames; k++) {
				int ft = f_ft[k];
				int q = f_q[k];
				outputStream.write(ft << 3 | q << 2);
				int bits = amr_bits_count[ft];
				bitReader.readBytes(buffer, bits);
				// Payload bits round up to whole bytes, so 95 bits would write 12 bytes.
				int m = bits >> 3;
				if ((bits & 7) > 0)
					m++;
				outputStream.write(buffer, 0, m);
				outputStream.flush();
			}
		} catch (EOFException e) {
			throw new IllegalArgumentException("wrong AMR data");
		} catch (IOException e) {
			log.error("amr", e);
			outputStream = null;
		}
	}
}
