/*
 * Carries a single long timestamp. writePayload writes it with StreamEncoder.writeLong and
 * setPayload reads it back with WireReader.readLong, and getPriority returns 2, the same value
 * PTTUpdateMyProfileRequest returns.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateTimestamp extends PTTPrebuiltPacket {

	/**
	 * Stays 0 until setTimestamp or setPayload assigns it; no unit or range is checked here.
	 */
	private long timestamp;
	
	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket#PTTPrebuiltPacket()
	 */
	public PTTUpdateTimestamp() {
		super();
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket#writePayload(java.io.OutputStream)
	 */
	@Override
	public void writePayload(OutputStream stream) throws IOException {
		StreamEncoder.writeLong(stream, timestamp);
	}

	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#getCode()
	 */
	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_TIMESTAMP;
	}

	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#getPriority()
	 */
	@Override
	public int getPriority() {
		return 2;
	}

	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#setPayload(com.elvirix.obfuscated.SegmentedInputStream)
	 */
	@Override
	public void setPayload(SegmentedInputStream input) throws IOException {
		// Overwrites any value set earlier with the one read from the wire.
		timestamp = WireReader.readLong(input);
	}

}
