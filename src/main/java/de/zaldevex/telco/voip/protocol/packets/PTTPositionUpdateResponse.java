/*
 * Answers a position request with a result code and, when the result is 0, the resolved position.
 * The constructor links the answer to a request id and picks result 0 or the error code 40,
 * depending on whether a position is given. setPayload and writePayload both treat result 0 as the
 * only case that carries a position descriptor.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTPositionUpdateResponse extends PTTPrebuiltPacket implements
		PTTErrorCodes {

	private int result;
	private PositionDescriptor position;

	public PTTPositionUpdateResponse() {
		super();
	}

	public PTTPositionUpdateResponse(int requestId, PositionDescriptor position) {
		super();
		setRequestId(requestId);

		if (position == null)
			result = 40;
		else {
			result = 0;
			this.position = position;
		}
	}

	public int getCode() {
		return PTTProtocol.PTT_POSITION_UPDATE_RESP;
	}

	public void setPayload(SegmentedInputStream s) throws IOException {
		result = WireReader.readSignedVarInt(s);

		if (result == 0) {
			position = new PositionDescriptor();
			WireReader.readDescriptor(s, position);
		}
	}

	/**
	 * Serialising is refused with IllegalStateException unless the base class reports this as a
	 * response packet.
	 */
	public void writePayload(OutputStream w) throws IOException {
		if (!isResponsePacket())
			throw new IllegalStateException();

		StreamEncoder.writeSInt32(w, result);

		if (result == 0)
			StreamEncoder.writeDescriptorBlock(w, position);
	}

	public PositionDescriptor getPosition() {
		return position;
	}
}
