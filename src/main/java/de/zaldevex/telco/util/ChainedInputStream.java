package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads its parts one after the other; null parts are skipped.
 */
public class ChainedInputStream extends InputStream {

	private final Vector parts = new Vector();

	public ChainedInputStream() {
	}

	public ChainedInputStream(InputStream a, InputStream b) {
		this(new InputStream[] { a, b });
	}

	public ChainedInputStream(InputStream[] streams) {
		for (int i = 0; i < streams.length; i++) {
			appenInputStream(streams[i]);
		}
	}

	public synchronized void appenInputStream(InputStream in) {
		if (in != null) {
			parts.addElement(in);
		}
	}

	public synchronized int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (!parts.isEmpty()) {
			int r = ((InputStream) parts.firstElement()).read(b, off, len);
			if (r > 0) {
				return r;
			}
			if (r < 0) {
				((InputStream) parts.remove(0)).close();
			}
		}
		return -1;
	}

	public synchronized int available() throws IOException {
		return parts.isEmpty() ? 0 : ((InputStream) parts.firstElement()).available();
	}

	public synchronized void close() throws IOException {
		while (!parts.isEmpty()) {
			((InputStream) parts.remove(0)).close();
		}
	}
}
