package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.UdpPacket;

import de.zaldevex.telco.voip.protocol.PTTPacket;

import java.io.IOException;

/**
 * Public interface of a PTT connection. All PTT packets can be send over the connection.
 */
public interface PTTConnection {
	/**
	 * Returns the client ID of this connection.
	 * 
	 * @return the client ID of this connection
	 */
	int getClientId();
	
	/**
	 * Checks if this connection is connected at the moment.
	 * 
	 * @return <code>true</code> when connected
	 */
	boolean isConnected();
	
	/**
	 * Separate overloads for protocol packets and UdpPacket. Only the UdpPacket one declares
	 * IllegalStateException.
	 */
	void sendPacket(PTTPacket p) throws IOException;
	void sendPacket(UdpPacket p) throws IllegalStateException, IOException;
}
