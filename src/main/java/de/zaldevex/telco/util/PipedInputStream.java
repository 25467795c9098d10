package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reading end of a pipe. Its buffer grows as needed, so a writer never blocks; a reader
 * blocks until data arrives or the writer closes.
 */
public class PipedInputStream extends InputStream {

	private byte[] buffer;
	private int start;
	private int count;
	private boolean writerClosed;
	private boolean closed;

	public PipedInputStream() {
		this(1024);
	}

	public PipedInputStream(int size) {
		buffer = new byte[Math.max(size, 1)];
	}

	synchronized void receive(byte[] b, int off, int len) throws IOException {
		if (closed || writerClosed) {
			throw new IOException("Pipe closed");
		}
		if (count + len > buffer.length) {
			byte[] grown = new byte[Math.max(buffer.length * 2, count + len)];
			for (int i = 0; i < count; i++) {
				grown[i] = buffer[(start + i) % buffer.length];
			}
			buffer = grown;
			start = 0;
		}
		for (int i = 0; i < len; i++) {
			buffer[(start + count + i) % buffer.length] = b[off + i];
		}
		count += len;
		notifyAll();
	}

	synchronized void writerClosed() {
		writerClosed = true;
		notifyAll();
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		while (count == 0) {
			if (closed) {
				throw new IOException("Pipe closed");
			}
			if (writerClosed) {
				return -1;
			}
			try {
				wait();
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException();
			}
		}
		int n = Math.min(len, count);
		for (int i = 0; i < n; i++) {
			b[off + i] = buffer[(start + i) % buffer.length];
		}
		start = (start + n) % buffer.length;
		count -= n;
		return n;
	}

	public synchronized int available() {
		return count;
	}

	public synchronized void close() {
		closed = true;
		count = 0;
		notifyAll();
	}
}
