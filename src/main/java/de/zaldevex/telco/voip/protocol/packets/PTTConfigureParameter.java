package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A configuration value (codes in PTTConfigure). On the wire the code comes first as a signed
 * varint, then the value; a null value is written as empty.
 */
public class PTTConfigureParameter extends PTTPrebuiltPacket {

	public int code;
	public String value;

	public PTTConfigureParameter() {
	}

	public PTTConfigureParameter(int code, String value) {
		this.code = code;
		this.value = value;
	}

	public int getConfigureCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_CONFIGURE_PARAMETER;
	}

	@Override
	public void setPayload(SegmentedInputStream payload) throws IOException {
		code = WireReader.readSignedVarInt(payload);
		value = WireReader.readString(payload);
	}

	@Override
	public void writePayload(OutputStream payload) throws IOException {
		StreamEncoder.writeSInt32(payload, code);
		StreamEncoder.writeString(payload, value);
	}
}
