/*
 * Decorates a PTTNetSocket by delegating each socket operation to the wrapped socket. Its input
 * and output streams are wrapped in counting streams that receive this instance. getAndReset reads
 * and clears the running byte total in one synchronized step.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.CountingInputStream;
import com.elvirix.obfuscated.CountingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TrafficCounter implements PTTNetSocket {

	/**
	 * Byte total since the last getAndReset, guarded by this object's monitor through the two
	 * synchronized methods.
	 */
	private int counter;
	private PTTNetSocket socket;

	public TrafficCounter(PTTNetSocket socket) {
		if (socket == null) {
			throw new IllegalArgumentException("socket is null");
		}
		this.socket = socket;
	}

	/**
	 * get the current traffic counter and reset it.
	 */
	public synchronized int getAndReset() {
		int tmp = counter;
		counter = 0;
		return tmp;
	}

	/** add bytes to the traffic counter. */
	public synchronized void addBytes(int bytes) {
		counter += bytes;
	}

	/**
	 * Each call wraps a newly obtained socket stream, so repeated calls create several wrappers
	 * that all feed this same counter.
	 */
	public InputStream getInputStream() throws IOException {
		InputStream is = socket.getInputStream();
		return new CountingInputStream(this, is);
	}

	public OutputStream getOutputStream() throws IOException {
		OutputStream os = socket.getOutputStream();
		return new CountingOutputStream(this, os);
	}

	public void close() throws IOException {
		socket.close();
	}

	public String getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	public void startTls(boolean tlsClientMode) throws IOException {
		socket.startTls(tlsClientMode);
	}

	/**
	 * This method does not call addBytes itself; it passes the data straight to the wrapped
	 * socket.
	 */
	public void sendUdpPacket(byte[] data) throws IllegalStateException,
			IOException {
		socket.sendUdpPacket(data);
	}

	public void setUdpPort(int udpPort) throws IOException {
		socket.setUdpPort(udpPort);
	}

}
