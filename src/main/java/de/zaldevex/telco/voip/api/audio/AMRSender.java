/*
 * Reads a single-file AMR stream and repacks it into packets of up to ten frames. The constructor
 * consumes and checks the 6-byte header; each getNextPacket call then validates frame header bytes
 * against the configured mode, appends payload bits to the shared BitWriter and, at ten frames or
 * end of input, prefixes a table of contents via packFrames. It returns null when nothing remains
 * or on any error.
 */
package de.zaldevex.telco.voip.api.audio;

import com.elvirix.obfuscated.BitWriter;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AMRSender implements AMRConstants, Encoder {

	private String header;
	private Log log = LogFactory.getLog(AMRSender.class);;
	private byte[] buf = new byte[31];
	private int pos = 0;
	private int count = 0;
	private BitWriter w = new BitWriter();
	private int[] f_ft = new int[10];
	private InputStream inputStream;
	private int amr_mode = 0;
	
	public AMRSender(InputStream inputStream, int mode) throws IOException {
		if (inputStream == null)
			throw new IllegalArgumentException("AMR sender");
		this.inputStream = inputStream;
		this.amr_mode = mode;
		init();
	}

	public void setInputStream(InputStream is) {
		this.inputStream = is;
	}

	private void init() throws IOException {
		if (readBytes(buf, 6) ==  -1) {
			throw new IOException("Can't read amr header");
		}
		header = new String(buf, 0, 6);
		if(!"#!AMR\n".equals(header)) throw new IOException("not AMR header: " + header);
	}

	private byte[] packFrames(int frames, int[] ftypes, BitWriter data) throws IOException {
		BitWriter w = new BitWriter();
		// Mirrors AMRReceiver.processData: the continue bit is 1 for all but the last frame, so
		// three frames give 1, 1, 0, and the quality bit is always set.
		w.addBits(15, 4); // 1111
		for (int k = 0; k < frames; k++) {
			boolean t = k < frames - 1;
			w.addBits(t ? 1 : 0, 1); // more frames
			w.addBits(ftypes[k], 4);
			w.addBits(1, 1); // q - 1
		}
		w.append(data);
		return w.toByteArray();
	}

	/** Packs the frames read so far and starts the next packet empty. */
	private byte[] packBufferedFrames() throws IOException {
		byte[] packet = packFrames(count, f_ft, w);
		count = 0;
		w.reset();
		return packet;
	}

	/**
	 * Loops because read may deliver fewer bytes than asked; at end of input it returns -1 even
	 * after a partial read.
	 */
	public int readBytes(byte[] b, int len) throws IOException {
		int total = len;
		while (total > 0) {
			int need = inputStream.read(b, len - total, total);
			if (need < 0) {
				len = -1;
				break;
			}
			total -= need;
		}
		return len;
	}

	public byte[] getNextPacket() {
		int ft;
		try {
			while (true) {
				int l;
				if ((l = inputStream.read()) < 0) {
					return count > 0 ? packBufferedFrames() : null;
				}
				// Among bit 7 and bits 0 to 2 only bit 2 may be set; for frame type 7 the byte is
				// 60, 60 & 0x87 is 4, and 60 >> 3 gives 7.
				int v = l & 0x87;
				if (v != 4) {
					throw new Exception("Wrong frame: " + l);
				}
				ft = l >> 3;
				if (ft != amr_mode) {
					throw new Exception("Unexpected AMR mode: " + ft);
				}
				if (amr_bytes_count[ft] < 0) {
					throw new Exception("Wrong frame: " + l + " FT=" + ft);
				}
				if (readBytes(buf, amr_bytes_count[ft]) == -1)
					return count > 0 ? packBufferedFrames() : null;
				f_ft[count] = ft;
				int bits = amr_bits_count[ft];
				w.addBytes(buf, bits);
				count++;
				pos++;
				if (count == 10) {
					return packBufferedFrames();
				}
			}
		} catch (Exception e) {
			log.error("AMRSender", e);
		}
		return null;
	}
}
