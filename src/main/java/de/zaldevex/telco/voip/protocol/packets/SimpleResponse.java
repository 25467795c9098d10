/*
 * Generic response whose packet code is chosen per instance through the constructor and whose
 * payload is one signed result value. The constructors that take a request id link the response to
 * its request through setRequestId. result is -1 when none is given, and isOk counts only 0 and 1
 * as success.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A simple response packet with error codes.
 * 
 * @see PTTErrorCodes
 */
public class SimpleResponse extends PTTPrebuiltPacket implements PTTErrorCodes {
	
	private int code;
	/**
	 * With the default of -1, a response built without a result reports isOk false until setResult
	 * or setPayload changes it.
	 */
	private int result = -1;
	
	public SimpleResponse (int code) {
		super();
		this.code = code;
	}	

	public SimpleResponse (int code, int requestId) {
		super();
		this.code = code;
		this.setRequestId(requestId);
	}
	
	public SimpleResponse (int code, int requestId, int result) {
		super();
		this.code = code;
		this.setRequestId(requestId);
		this.result = result;
	}

	/**
	 * @return the result
	 */
	public int getResult() {
		return result;
	}

	/**
	 * @param result the result to set
	 */
	public void setResult(int result) {
		this.result = result;
	}
	
	/**
	 * @return isOK
	 */
	public boolean isOk() {
		// Both 0 and 1 count as success, and any other value, including the default -1, does not.
		return this.result == 0 || this.result == 1; 
	}
	
	/**
	 * 
	 * @see PTTPrebuiltPacket#writePayload(OutputStream)
	 */
	@Override
	public void writePayload(OutputStream stream) throws IOException {
		StreamEncoder.writeSInt32	( stream, result );
	}

	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#getCode()
	 */
	@Override
	public int getCode() {
		// The code comes from the constructor rather than a constant, so this one class can answer
		// many request types.
		return this.code;
	}
	
	/**
	 * 
	 * @see PTTPrebuiltPacket#setPayload(SegmentedInputStream)
	 */
	@Override
	public void setPayload(SegmentedInputStream input) throws IOException {
		// Reads back the single signed value that writePayload emits.
		this.result = WireReader	.readSignedVarInt	( input );
	}

        @Override
        public String toString() {
            return "<SimpleResponse code=\"" + this.code + "\" result=\"" + this.result + "\" />";
        }
}
