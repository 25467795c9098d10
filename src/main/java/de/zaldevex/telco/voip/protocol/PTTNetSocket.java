package de.zaldevex.telco.voip.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection to the PTT server: a stream socket that can switch to TLS, plus a datagram path
 * to the server's UDP port.
 */
public interface PTTNetSocket {

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;

	String getRemoteSocketAddress();

	void startTls(boolean flag) throws IOException;

	void sendUdpPacket(byte[] data) throws IllegalStateException, IOException;

	void setUdpPort(int port) throws IOException;
}
