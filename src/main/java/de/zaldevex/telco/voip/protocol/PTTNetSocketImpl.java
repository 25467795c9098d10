/*
 * Wraps a connected TCP socket, can upgrade it in place to TLS, and can open a companion UDP
 * socket to the same remote host. After startTls the socket field points at an SSLSocket layered
 * over the original connection while plainSocket keeps the raw TCP socket, so the stream getters
 * and isClosed follow the upgrade and close tears down both layers plus any UDP socket. Trust
 * rests on one CA certificate embedded as DER bytes: the client trusts only it during the
 * handshake and then matches the leaf CN's resolved address against the peer. Both sides also
 * check every peer certificate against the CA key once the handshake completes, and cipher suites
 * are filtered once and shared by all instances through a static cache.
 */
package de.zaldevex.telco.voip.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PTTNetSocketImpl implements PTTNetSocket {
	/**
	 * Nagle's algorithm is switched off so small protocol messages go out at once; both socket
	 * fields start as the same plain socket, and startTls later replaces only socket.
	 */
	public PTTNetSocketImpl(Socket socket) throws IOException {
		this.socket = socket;
		this.socket.setTcpNoDelay(true);
		plainSocket = socket;
	}

	/** 
	 * closes the socket
	 */
	public void close() throws IOException {
		// Each step runs in its own try block so a failure on one layer does not keep the others
		// open; errors are logged or dropped and not rethrown, although the signature allows
		// IOException.
		log.debug("NetSocket.close() started: "+getRemoteSocketAddress());
		try {
			plainSocket.close();
		} catch (Exception e) {
			log.debug("NetSocket.close()",e);
		}
		// The TLS layer is created with autoClose false, so closing the plain socket does not
		// close it; it is closed separately once startTls has replaced socket.
		if (socket!=plainSocket) {
			try {
				socket.close();
			} catch (Exception ignore) {}
		} 
		if (datagramSocket!=null) {
			try {
				datagramSocket.close();
			} catch (Exception ignore) {}
		}
		log.debug("NetSocket.close() finished: "+getRemoteSocketAddress());
	}

	/** 
	 * gets the input stream for this socket
	 */
	public InputStream getInputStream() throws IOException {
		// Streams come from the current socket, so a caller must fetch them again after startTls;
		// streams taken before the upgrade read and write unencrypted bytes on the raw connection.
		return socket.getInputStream();
	}


	/** 
	 * gets the output stream for this socket
	 */
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public String getRemoteSocketAddress() {
		SocketAddress addr = socket.getRemoteSocketAddress();
		String rem = null;
		if (addr != null) {
			rem = addr.toString();
			if (rem.startsWith("/"))
				rem = rem.substring(1);
		} else {
			rem = "NotConnected";
		}
		return rem;
	}

	/** 
	 * checks, if this socket is already closed
	 */
	public boolean isClosed() {
		return socket.isClosed();
	}

	/**
	 * The server path only configures the SSL layer and lets the handshake start on the first read
	 * or write, while the client path runs the handshake and the host check before returning.
	 * Client failures of any type reach the caller as IOException with the cause attached.
	 */
	public void startTls(boolean isServer) throws IOException {
		log.debug("Trying to start TLS socket for " + getRemoteSocketAddress());
		if (isServer)
			try {
				// The wait is a whole number of seconds: Math.random()*50 plus 10000/1000 = 10,
				// truncated, so 10 to 59; a draw of 0.5 gives 35 seconds. If no permit frees up in
				// time, acquired is false and the server setup still runs, but no permit is
				// released afterwards.
				boolean acquired = tlsLock.tryAcquire((long)(Math.random()*MAX_AVAILABLE+TLS_TIMEOUT/1000), TimeUnit.SECONDS);
				try {
					startTlsServer();
				} finally {
					if (acquired)
						tlsLock.release();
				}
			} catch (InterruptedException e) {
				// Interruption is reported as an IOException carrying only the message.
				throw new IOException(e.getMessage());
			} catch (IOException e) {
				throw e;
			}
		else {
			try {
				startTlsClient();
			}
			catch (Exception e) {
				throw new IOException("Proplems starting SSL socket: "+e.getMessage(),e);
			}
		}
	}

	private void startTlsServer() throws IOException {
		SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		// Server key material comes from the default SSL context; the SSL socket is layered over
		// the already connected one, and autoClose false leaves the plain socket open when the SSL
		// socket closes.
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, "127.0.0.1", 12345, false);
		log.debug("sslsocket started");
		// From here on socket is the SSL layer. Client certificates are neither required nor
		// requested, so the peer normally sends none and the validator only logs the resulting
		// SSLPeerUnverifiedException.
		socket = sslSocket;
		((SSLSocket)socket).setUseClientMode(false);
		log.debug("sslsocket switched to server mode");
		((SSLSocket)socket).setNeedClientAuth(false);
		((SSLSocket)socket).setWantClientAuth(false);
		// Suites are restricted to the shared filtered list before the listener is added; no
		// handshake is started here.
		getUsableCipherSuites((SSLSocket)socket);
		((SSLSocket)socket).setEnabledCipherSuites(cipherSuites);
		((SSLSocket)socket).addHandshakeCompletedListener(new HandshakeCertValidator());
	}

	/**
	 * The client trusts only the embedded CA: an empty in-memory keystore gets that single entry,
	 * and the default trust manager built from it is wrapped so the server chain can be read after
	 * the handshake.
	 */
	private void startTlsClient() throws SSLException, Exception {
		int oldTimeout;
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null) initialises an empty keystore, which must happen before setCertificateEntry
		// can be called.
		trustStore.load(null);
		trustStore.setCertificateEntry("ptt-ca", getCaCert());
		
		SSLContext context = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStore);
		
		// The first trust manager of the factory is used and cast to X509TrustManager before being
		// wrapped.
		X509TrustManager x509tm = (X509TrustManager)tmf.getTrustManagers()[0];
		PeerCertCapturingTrustManager pcctm = new PeerCertCapturingTrustManager(x509tm);
		
		// No key managers are passed, so the client presents no certificate, in line with the
		// server side that does not ask for one.
		context.init(null,new TrustManager[] {pcctm}, null);
		SSLSocketFactory factory = context.getSocketFactory();
		SSLSocket sslSocket = (SSLSocket)factory.createSocket(socket, "127.0.0.1", 12345, false);
		try {
			log.debug("Starting SSL handshake...");
			socket = sslSocket;
			oldTimeout = socket.getSoTimeout();
			// The read timeout is set to TLS_TIMEOUT (10000 ms) only for the handshake and
			// restored after the host check passes; if an exception escapes, the socket keeps the
			// handshake timeout.
			socket.setSoTimeout(TLS_TIMEOUT);
			getUsableCipherSuites((SSLSocket)socket);
			((SSLSocket)socket).setEnabledCipherSuites(cipherSuites);
			((SSLSocket) socket).addHandshakeCompletedListener(new HandshakeCertValidator());
			((SSLSocket)socket).startHandshake();
			// peerChain was filled by checkServerTrusted during startHandshake; element 0 is the
			// server's own certificate, whose subject DN is passed to the verifier where a
			// hostname would normally go.
			X509Certificate[] chain = pcctm.peerChain;
			CertNameHostnameVerifier hv = new CertNameHostnameVerifier();
			if (!hv.verify(chain[0].getSubjectDN().getName(), ((SSLSocket)socket).getSession())) {
				log.error("certificate not valid -- host mismatch!");
				// A mismatch aborts with SSLException; the SSL socket is already assigned to
				// socket, so close still reaches it.
				throw new SSLException("certificate not valid -- host mismatch!");
			}
			socket.setSoTimeout(oldTimeout);
		} catch (SocketException e) {
			log.error(e);
			throw e;
		} 		
	}

	/**
	 * Builds the filtered list from the first socket that arrives and caches it; synchronized on
	 * the class so concurrent first calls build it only once. The regex keeps names holding three
	 * or more consecutive digits: TLS_RSA_WITH_AES_128_CBC_SHA stays because of 128, while
	 * SSL_RSA_WITH_3DES_EDE_CBC_SHA has no such run and is dropped. The array follows HashSet
	 * iteration order, not the socket's preference order.
	 */
	private static synchronized void getUsableCipherSuites(SSLSocket sslSocket) {
		if (cipherSuites==null) {
			log.debug("creating cipher suites array");
			Set<String> cipherSuites1 = new HashSet<String>();
			String[] CipherSuites = sslSocket.getEnabledCipherSuites();
			Pattern gewoenschteBetriebsModi = Pattern.compile(".*[0-9]{3,}.*");
			for (int i=0; i<CipherSuites.length; i++) {
				String string = CipherSuites[i];
				if (gewoenschteBetriebsModi.matcher(string).matches()) {
					//verschlüsselung mit niedriger länge ausschließen
					cipherSuites1.add(string);
					log.debug(string + " added");
				}
			}
			
			cipherSuites = cipherSuites1.toArray(new String[cipherSuites1.size()]);
		}
	}
	
	/**  the static certificate of the PTT CA */
	private static Certificate caCert = null;
	/**  the public static certificate of the PTT CA */
	public static Certificate getCaCert() {
		// Parses the embedded certificate on first use; if parsing fails the error is logged, null
		// is returned, and the next call tries again.
		if (caCert==null) {
			try {
				initCaCert();
			} catch (Exception e) {
				log.error(e.getMessage());
			}
		}
		return caCert;
	}

	/**
	 * Decodes caCertEnc through the standard X.509 CertificateFactory; the repeated null check
	 * keeps direct calls from parsing twice, and failures are logged and rethrown to getCaCert.
	 */
	private static void initCaCert() throws Exception {
		if (caCert==null) {
			try {
				InputStream caCertIS = new ByteArrayInputStream(caCertEnc);
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				caCert = cf.generateCertificate(caCertIS);
				caCertIS.close();
			} catch (Exception e) {
				log.error("Cannot load certificate! " + e.getMessage());
				throw e;
			}
		}
	}

	/**
	 * Exposes the embedded DER revocation list; nothing in this class parses or checks it.
	 */
	public static byte[] getCaCrlEnc() {
		return caCrlEnc;
	}

	public void sendUdpPacket(byte[] packetData) throws IllegalStateException, IOException {
		// setUdpPort must have run first; the datagram socket is connected, so the whole array
		// goes as one datagram to that remote port.
		if (datagramSocket==null)
			throw new IllegalStateException();
		DatagramPacket packet = new DatagramPacket(packetData, 0, packetData.length);
		datagramSocket.send(packet);
	}

	public void setUdpPort(int remotePort) throws IOException {
		// Binds to any free local port and connects to the host of the TCP connection, read from
		// plainSocket so it works before and after the TLS upgrade.
		datagramSocket = new DatagramSocket();
		datagramSocket.connect(plainSocket.getInetAddress(), remotePort);
	}


	/** the underlying socket*/
	private Socket socket;
	/** unencrypted version of the socket*/
	private Socket plainSocket;
	/** the underlying udp socket*/
	private DatagramSocket datagramSocket;
	/** The logger */
	private static Log log = LogFactory.getLog(PTTNetSocketImpl.class);

	/** 
	 * checks the peer certificate chain against the PTT CA once the handshake is done
	 */
	class HandshakeCertValidator implements HandshakeCompletedListener {

		/**
		 * Runs when a handshake completes, on client and server alike. Every certificate in the
		 * peer chain, not only the leaf, must verify against the CA public key and be within its
		 * validity dates; any failure closes the socket, except SSLPeerUnverifiedException, raised
		 * when the peer sent no certificate, which is only logged and leaves the connection open.
		 */
		public void handshakeCompleted(HandshakeCompletedEvent event) {
			log.debug("Handshake successful!");
			log.debug("Using cipher suite: " + event.getCipherSuite());
			try {
				javax.security.cert.X509Certificate[] chain = event.getPeerCertificateChain();
				for (int i=0; i < chain.length; i++) {
					javax.security.cert.X509Certificate cert = chain[i];
					// Each certificate must be signed directly by the CA key, so a chain with an
					// intermediate certificate is rejected; a null CA certificate ends in a
					// NullPointerException, which the generic catch also turns into a rejection.
					cert.verify(getCaCert().getPublicKey());
					cert.checkValidity();
				}
			} catch (CertificateExpiredException e) {
				log.error(e.getMessage());
				rejectPeer(event);
			} catch (CertificateNotYetValidException e) {
				log.error(e.getMessage());
				rejectPeer(event);
			} catch (SSLPeerUnverifiedException e) {
				log.debug(e.getMessage());
			} catch (Exception e) {
				log.error(e.getMessage());
				rejectPeer(event);
			}
		}

		/**
		 * Closing the socket taken from the event ends the connection for both the handshake and
		 * the caller; a close error is only logged.
		 */
		private void rejectPeer(HandshakeCompletedEvent event) {
			try {
				event.getSocket().close();
			} catch (IOException e) {
				log.debug(e.getMessage());
			}
		}
	}

	/** 
	 * remembers the server chain and delegates the trust check
	 */
	class PeerCertCapturingTrustManager implements X509TrustManager {

		PeerCertCapturingTrustManager(X509TrustManager delegate) {
			this.delegate = delegate;
		}

		public X509Certificate[] getAcceptedIssuers() {
			throw new UnsupportedOperationException();
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The chain is stored before delegating, so it is recorded even when the delegate
			// rejects it; startTlsClient reads it after startHandshake returns.
			this.peerChain = chain;
			delegate.checkServerTrusted(chain, authType);
		}

		/**
		 * Only the server-check path is used, since this manager is installed solely by the client
		 * side.
		 */
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			throw new UnsupportedOperationException();
		}

		private X509Certificate[] peerChain;
		private final X509TrustManager delegate;
	}

	/** 
	 * compares the address of the certificate's common name with the peer address
	 */
	class CertNameHostnameVerifier implements HostnameVerifier {

		/**
		 * The hostname parameter receives a subject DN. The greedy leading .* makes the last CN=
		 * in the string win, and the capture ends before a following comma and space: for "O=Org,
		 * CN=peer.example.org, C=DE" certName is peer.example.org. Without a CN the literal
		 * unknown is looked up.
		 */
		public boolean verify(String hostname, SSLSession session) {
			String certName = "unknown";
			// cannot rely, that certs common name is at the beginning of subjectDN
			// searching all elements within dn string for the common name
			Pattern p = Pattern.compile(".*CN=([\\S]+)(?:,.*|$)");
			Matcher m = p.matcher(hostname);
			if (m.matches()) {
				certName = m.group(1);
				log.info("certname: " + certName);
			}
			// Resolve cert name to IP address
			// and compare it with the actual ip address of the partner
			boolean isValid = false;
			try {
				// Only the first address returned by getByName is compared; InetAddress.equals
				// compares raw addresses, and socket is the outer SSL socket, whose peer address
				// is that of the TCP connection. A failed lookup makes the check false.
				InetAddress add1 = InetAddress.getByName(certName);
				log.debug("inet addr: " + add1.getHostAddress());
				log.debug("matches to: " + socket.getInetAddress().getHostAddress());
				isValid = add1.equals(socket.getInetAddress());								
			} catch (UnknownHostException e) {
				isValid = false;
			}
			return isValid;
		}
	}

	/**
	 * Shared filtered suite list, null until the first TLS start fills it through
	 * getUsableCipherSuites.
	 */
	private static String[] cipherSuites = null;
	
	
	/** the static CA certificate of the PTT CA, encoded in DER */ 
	private static final byte[] caCertEnc ={ 48, -126, 4, -68, 48, -126, 3, -92, -96, 3, 2, 1, 2, 2, 9, 0, -40, -14, -120, 69, 103, -25, 37, -113, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 48, -127, -109, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 68, 69, 49, 28, 48, 26, 6, 3, 85, 4, 8, 19, 19, 78, 111, 114, 100, 114, 104, 101, 105, 110, 45, 87, 101, 115, 116, 102, 97, 108, 101, 110, 49, 20, 48, 18, 6, 3, 85, 4, 7, 19, 11, 68, 117, 101, 115, 115, 101, 108, 100, 111, 114, 102, 49, 12, 48, 10, 6, 3, 85, 4, 10, 19, 3, 80, 83, 73, 49, 17, 48, 15, 6, 3, 85, 4, 11, 19, 8, 84, 114, 97, 110, 115, 99, 111, 109, 49, 18, 48, 16, 6, 3, 85, 4, 3, 19, 9, 80, 83, 73, 112, 116, 116, 45, 67, 65, 49, 27, 48, 25, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 1, 22, 12, 116, 101, 108, 99, 111, 64, 112, 115, 105, 46, 100, 101, 48, 30, 23, 13, 48, 57, 48, 49, 50, 48, 49, 54, 49, 53, 53, 51, 90, 23, 13, 50, 57, 48, 49, 49, 53, 49, 54, 49, 53, 53, 51, 90, 48, -127, -109, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 68, 69, 49, 28, 48, 26, 6, 3, 85, 4, 8, 19, 19, 78, 111, 114, 100, 114, 104, 101, 105, 110, 45, 87, 101, 115, 116, 102, 97, 108, 101, 110, 49, 20, 48, 18, 6, 3, 85, 4, 7, 19, 11, 68, 117, 101, 115, 115, 101, 108, 100, 111, 114, 102, 49, 12, 48, 10, 6, 3, 85, 4, 10, 19, 3, 80, 83, 73, 49, 17, 48, 15, 6, 3, 85, 4, 11, 19, 8, 84, 114, 97, 110, 115, 99, 111, 109, 49, 18, 48, 16, 6, 3, 85, 4, 3, 19, 9, 80, 83, 73, 112, 116, 116, 45, 67, 65, 49, 27, 48, 25, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 1, 22, 12, 116, 101, 108, 99, 111, 64, 112, 115, 105, 46, 100, 101, 48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -72, -108, -64, 22, 32, 11, 12, -65, -13, -86, -68, -96, 119, 55, 6, 49, -64, 57, 63, 113, 80, -80, -50, -31, 124, 52, -27, 52, -41, 8, -19, 107, -93, -98, -116, -110, 104, -11, 22, 112, 20, -52, 94, 74, -58, 59, 112, 25, -103, 14, 30, 13, 26, -42, -52, 97, -66, 48, -123, 97, -51, -118, -49, 33, 64, 12, -18, 43, -62, 41, 110, 83, 36, 40, -67, 41, 47, -34, 109, -94, -32, 96, -1, 99, 90, 6, 66, -26, -2, 114, -65, -1, -25, 22, 105, -47, -51, -73, 92, -101, 22, 61, 119, -106, -91, -88, -102, 112, 121, -53, -17, 104, 121, -19, 110, -37, 24, -106, 79, -109, -76, -111, 23, 99, -26, 19, -8, -103, -77, 114, -117, -54, -113, -110, -71, -74, 37, 61, 4, 65, -124, 111, -68, -70, -113, 67, 16, 106, 90, 12, 125, 80, 33, 68, -44, 100, -2, 116, 31, -105, -57, 15, 113, -30, -33, 58, 120, 100, -84, 78, -117, -12, -25, -106, 90, -4, 60, 88, 85, 69, 70, 78, -117, -45, -16, -128, 63, 97, 64, -45, 53, 18, 97, -26, 50, -104, 26, -117, 34, -92, 41, 107, -53, -119, -124, -26, -63, -97, -75, -90, -9, 99, 87, 24, 63, 120, 68, -12, -19, -24, -6, -59, 50, -64, -85, -62, 26, -60, -121, -49, -97, 92, -49, 56, -98, 45, -36, 114, 50, -89, -105, 20, 4, -76, -53, 38, 70, 28, 36, -32, 46, -90, 122, -126, -119, -49, 2, 3, 1, 0, 1, -93, -126, 1, 15, 48, -126, 1, 11, 48, 29, 6, 3, 85, 29, 14, 4, 22, 4, 20, 10, 94, -69, 103, -27, 61, 86, 82, -107, 61, -50, -105, 122, 65, 84, 81, -91, 18, 1, 40, 48, -127, -56, 6, 3, 85, 29, 35, 4, -127, -64, 48, -127, -67, -128, 20, 10, 94, -69, 103, -27, 61, 86, 82, -107, 61, -50, -105, 122, 65, 84, 81, -91, 18, 1, 40, -95, -127, -103, -92, -127, -106, 48, -127, -109, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 68, 69, 49, 28, 48, 26, 6, 3, 85, 4, 8, 19, 19, 78, 111, 114, 100, 114, 104, 101, 105, 110, 45, 87, 101, 115, 116, 102, 97, 108, 101, 110, 49, 20, 48, 18, 6, 3, 85, 4, 7, 19, 11, 68, 117, 101, 115, 115, 101, 108, 100, 111, 114, 102, 49, 12, 48, 10, 6, 3, 85, 4, 10, 19, 3, 80, 83, 73, 49, 17, 48, 15, 6, 3, 85, 4, 11, 19, 8, 84, 114, 97, 110, 115, 99, 111, 109, 49, 18, 48, 16, 6, 3, 85, 4, 3, 19, 9, 80, 83, 73, 112, 116, 116, 45, 67, 65, 49, 27, 48, 25, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 1, 22, 12, 116, 101, 108, 99, 111, 64, 112, 115, 105, 46, 100, 101, -126, 9, 0, -40, -14, -120, 69, 103, -25, 37, -113, 48, 12, 6, 3, 85, 29, 19, 4, 5, 48, 3, 1, 1, -1, 48, 17, 6, 9, 96, -122, 72, 1, -122, -8, 66, 1, 1, 4, 4, 3, 2, 2, 4, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 3, -126, 1, 1, 0, 70, 125, -70, 15, -126, -62, -49, 73, 7, 75, 57, 116, 11, 80, -108, 68, 34, 55, 11, -78, 40, 11, 35, -111, -13, -54, -111, 122, 61, -15, -28, -10, 52, -42, 58, -52, 114, 113, -115, 37, 45, 56, 18, -61, -120, 0, -66, 101, -2, -124, 71, -122, -54, -11, 96, 4, 76, 44, 40, 98, -35, -47, 94, -50, 1, 60, -103, -122, 113, 96, 76, 68, -117, 83, -72, 75, -29, 58, -103, -50, -17, -77, -107, -124, 71, -63, -103, 121, -25, 15, 39, -80, 40, 84, 24, 102, 71, -64, -95, 51, 49, 120, 70, 105, -19, -121, -76, 53, -63, -36, -44, -51, -90, 18, 108, -37, 83, 87, -29, 44, 55, 27, -122, -121, -52, -108, -54, 19, -119, 98, 44, -99, 98, 35, 80, -19, -4, -83, -17, 76, -47, 9, 105, -18, 15, -40, 102, 50, 82, 31, 111, 107, 26, 26, -36, 39, 37, 42, -100, 69, 19, 82, 41, -44, -89, 68, 54, -103, 73, -41, -39, -66, -68, -18, 103, 30, -82, -42, -119, -120, -31, 103, 106, -56, 104, 34, 8, 37, -11, 84, -75, 75, 33, 60, 41, -82, 115, -31, 52, -54, -106, 6, 46, -16, 0, -41, 121, -26, 80, 119, -95, 5, -71, 125, -7, -128, 109, -52, 49, -121, 13, -50, -37, 40, -67, 73, 38, -39, -95, -117, 106, 99, -120, 46, -9, 20, -70, -115, -72, -74, 108, -38, -59, 94, -24, 60, 51, 52, -112, -56, -23, -62, 67, 15, 18, -13 };
    /** the CA certificate revocation list, encoded in DER */ 
	private static final byte[] caCrlEnc ={ 48, -126, 2, 106, 48, -126, 1, 82, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 48, -127, -109, 49, 11, 48, 9, 6, 3, 85, 4, 6, 19, 2, 68, 69, 49, 28, 48, 26, 6, 3, 85, 4, 8, 19, 19, 78, 111, 114, 100, 114, 104, 101, 105, 110, 45, 87, 101, 115, 116, 102, 97, 108, 101, 110, 49, 20, 48, 18, 6, 3, 85, 4, 7, 19, 11, 68, 117, 101, 115, 115, 101, 108, 100, 111, 114, 102, 49, 12, 48, 10, 6, 3, 85, 4, 10, 19, 3, 80, 83, 73, 49, 17, 48, 15, 6, 3, 85, 4, 11, 19, 8, 84, 114, 97, 110, 115, 99, 111, 109, 49, 18, 48, 16, 6, 3, 85, 4, 3, 19, 9, 80, 83, 73, 112, 116, 116, 45, 67, 65, 49, 27, 48, 25, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 1, 22, 12, 116, 101, 108, 99, 111, 64, 112, 115, 105, 46, 100, 101, 23, 13, 48, 57, 48, 52, 48, 56, 48, 57, 50, 54, 53, 50, 90, 23, 13, 48, 57, 48, 53, 48, 56, 48, 57, 50, 54, 53, 50, 90, 48, -127, -116, 48, 18, 2, 1, 7, 23, 13, 48, 57, 48, 52, 48, 55, 49, 51, 49, 51, 49, 50, 90, 48, 18, 2, 1, 8, 23, 13, 48, 57, 48, 52, 48, 55, 49, 51, 48, 57, 52, 49, 90, 48, 18, 2, 1, 9, 23, 13, 48, 57, 48, 52, 48, 55, 49, 51, 49, 48, 48, 52, 90, 48, 18, 2, 1, 14, 23, 13, 48, 57, 48, 52, 48, 56, 48, 57, 50, 54, 52, 50, 90, 48, 18, 2, 1, 15, 23, 13, 48, 57, 48, 52, 48, 55, 49, 51, 49, 50, 48, 52, 90, 48, 18, 2, 1, 23, 23, 13, 48, 57, 48, 52, 48, 55, 49, 51, 49, 49, 48, 49, 90, 48, 18, 2, 1, 24, 23, 13, 48, 57, 48, 52, 48, 55, 49, 51, 49, 49, 49, 50, 90, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 5, 5, 0, 3, -126, 1, 1, 0, 120, 37, 52, 63, 30, -116, -52, 96, 23, -91, -21, 88, -84, -28, -52, -3, -99, -125, -123, -76, 119, 89, -119, -123, -89, 114, 110, -114, -96, 127, -48, 83, 10, -62, 71, 33, 49, -9, -36, -94, 36, -41, -67, 106, -11, 35, 70, 94, -112, 126, -53, 48, -41, 116, 27, 15, -45, -61, -16, 78, 111, 39, -118, -24, 82, -69, -24, 81, -1, -5, -115, 118, 94, 89, -68, 43, 124, 47, 35, 18, -83, -77, -15, 31, -71, -66, -18, -10, 104, -61, 92, 116, 48, 15, 53, 99, -22, 50, -77, -101, 105, 32, 110, 36, 36, -106, -26, 107, 53, -46, 84, 19, -101, -30, -120, 3, 125, 28, 48, -14, -104, -37, 52, 50, 59, 9, 119, 61, 56, 70, 48, -34, -103, -9, 50, -49, 7, -112, -51, 91, -106, -82, 107, 100, -65, -26, 117, -38, 104, -98, 82, -66, 79, -118, 30, 23, -14, -49, 43, 58, 27, 24, -111, 50, -95, -62, -80, 113, -49, 27, 111, 68, -9, 49, 99, -36, 78, -122, 72, 80, -41, -95, 35, -65, -56, 47, 73, 116, -22, -72, -127, 64, -42, 85, -108, -125, -107, 19, -83, -38, 90, 87, 2, -107, -46, -103, 58, 1, 17, -28, 16, -111, -98, -61, 88, 81, -70, 72, 24, -63, -15, -51, -119, 29, 82, 76, -110, -96, -39, -6, 119, 117, -43, -97, 78, 12, -73, 115, -35, -54, -2, -35, 63, 106, -64, 42, 72, -25, -35, 89, 18, 11, 126, -126, -88, 66 };

	/**
	 * Client handshake read timeout in milliseconds; divided by 1000 it is also the 10-second
	 * floor of the server's permit wait.
	 */
	private static final int TLS_TIMEOUT = 10000;
	/**
	 * Permit count of tlsLock and the span, in seconds, of the random part of the server's wait.
	 */
	private static final int MAX_AVAILABLE = 50;
	/**
	 * Fair semaphore shared by all instances, allowing at most 50 server-side TLS setups to hold a
	 * permit at once; fairness hands freed permits to waiting threads in arrival order.
	 */
	private static final Semaphore tlsLock = new Semaphore(MAX_AVAILABLE, true);
	
	
}
