/*
 * Passes a request's outcome into a one-slot array shared with a waiting thread, then wakes one
 * thread waiting on that array's monitor. The slot receives either the response packet or an
 * IOException.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.PacketConnection;

import java.io.IOException;

public class PTTSocketCallback implements PTTResponseCallback {

	final PacketConnection packetConnection;
	final Object[] result;

	public PTTSocketCallback(PacketConnection packetConnection, Object[] result) {
		this.packetConnection = packetConnection;
		this.result = result;
	}

	@Override
	public void onRequestFailed(int seq, int error, String data) {

		synchronized(result){
			// The data text is appended directly after the code with no separator, so error 5 with
			// data "x" yields "Error 5x".
			result[0] = new IOException("Error "+error+(null==data?"":data));
			result.notify();
		}

	}

	@Override
	public void onResponseReceived(PTTPacket pckt) {
		synchronized(result){	
			result[0] = pckt;
			result.notify();
		}

	}

}
