package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Requests a single user by id, answered by PTTUserResponse. The id is exchanged as a signed
 * varint.
 */
public class PTTUserRequest extends PTTPrebuiltPacket {

	private int userId;

	public PTTUserRequest() {
	}

	public PTTUserRequest(int userId) {
		this.userId = userId;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_USER_REQUEST;
	}

	@Override
	public void setPayload(SegmentedInputStream payload) throws IOException {
		userId = WireReader.readSignedVarInt(payload);
	}

	@Override
	public void writePayload(OutputStream payload) throws IOException {
		StreamEncoder.writeSInt32(payload, userId);
	}
}
