/*
 * Asks for the client list of one group, identified by groupId, which is the whole payload and
 * travels as a signed int. groupId is public, so callers may also set it directly instead of
 * through the constructor.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTClientListRequest extends PTTPrebuiltPacket
{
	public PTTClientListRequest()
	{
	}
	
	public PTTClientListRequest(int groupId)
	{
		this.groupId = groupId;
	}
	
	public int groupId;
	
	public int getCode()
	{
		return PTTProtocol.PTT_CLIENT_LIST_REQUEST;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		groupId = WireReader.readSignedVarInt(in);
	}
	
	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out, groupId);
	}
}
