package de.zaldevex.telco.util;

import com.elvirix.obfuscated.WireReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

	/**
	 * Reads until len bytes are read or the stream ends.
	 *
	 * @return the number of bytes read, -1 if the stream ended before the first byte
	 */
	public static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		int n = 0;
		while (n < len) {
			int r = in.read(b, off + n, len - n);
			if (r < 0) {
				return n == 0 ? -1 : n;
			}
			n += r;
		}
		return n;
	}

	/** Reads the rest of the stream. */
	public static byte[] readAll(InputStream in) throws IOException {
		return WireReader.readAll(in);
	}

	/** Reads exactly n bytes, or throws EOFException. */
	public static byte[] readAtLeast(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		if (n > 0 && readFully(in, b, 0, n) != n) {
			throw new EOFException();
		}
		return b;
	}

	/** Skips exactly n bytes, or throws EOFException. */
	public static void skipAtLeast(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				s = 1;
			}
			n -= s;
		}
	}

	/** Copies in to out until in ends; closes neither. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[4096];
		int r;
		while ((r = in.read(b)) >= 0) {
			out.write(b, 0, r);
		}
	}

	/** Copies in to out until in ends, then closes both. */
	public static void copyNclose(InputStream in, OutputStream out) throws IOException {
		try {
			copy(in, out);
		} finally {
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}
}
