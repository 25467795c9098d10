package de.zaldevex.telco.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of a pipe: writes go to the {@link PipedInputStream} without blocking; close
 * lets the reader reach the end of the stream.
 */
public class PipedOutputStream extends OutputStream {

	private final PipedInputStream sink;

	public PipedOutputStream(PipedInputStream sink) throws IOException {
		this.sink = sink;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		sink.receive(b, off, len);
	}

	public void close() {
		sink.writerClosed();
	}
}
