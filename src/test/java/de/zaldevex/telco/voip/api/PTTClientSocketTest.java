package de.zaldevex.telco.voip.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The reply timeout armed by a request (5 s) counts from the request, also after a quiet spell
 * longer than that: a request must not be taken for an unanswered one at once.
 */
public class PTTClientSocketTest {

	@Test(timeout = 60000)
	public void requestAfterQuietSpellGetsItsFullReplyTime() throws Exception {
		final CountDownLatch end = new CountDownLatch(1);
		// a peer that never answers and a line that never sends, so only the timers act
		PTTNetSocket line = new PTTNetSocket() {
			public InputStream getInputStream() {
				return new InputStream() {
					public int read() throws IOException {
						await(end);
						return -1;
					}
				};
			}

			public OutputStream getOutputStream() {
				return new OutputStream() {
					public void write(int b) throws IOException {
						await(end);
						throw new IOException("closed");
					}
				};
			}

			public void close() {
				end.countDown();
			}

			public String getRemoteSocketAddress() {
				return "test";
			}

			public void startTls(boolean flag) {
			}

			public void sendUdpPacket(byte[] data) {
			}

			public void setUdpPort(int port) {
			}
		};
		final CountDownLatch closed = new CountDownLatch(1);
		PTTClientSocket socket = new PTTClientSocket(line, null, 0, null) {
			@Override
			public void close() {
				closed.countDown();
				end.countDown();
			}
		};
		try {
			Thread.sleep(5500);
			socket.sendPacket(new PTTSearchGroupRequest("lobby", false));
			assertFalse("closed at once after a request", closed.await(2, TimeUnit.SECONDS));
			// no reply, no keepalive answer: closed 5 s after the request plus 5 s after the probe
			assertTrue("not closed without a reply", closed.await(10, TimeUnit.SECONDS));
		} finally {
			end.countDown();
		}
	}

	static void await(CountDownLatch latch) throws IOException {
		try {
			latch.await();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}
}
