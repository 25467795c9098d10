/*
 * Requests one group by id. groupId is the whole payload, written and read as a signed int. The
 * int constructor goes through setGroupId, and the no-argument constructor leaves the id at 0
 * until setPayload or setGroupId fills it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupRequest extends PTTPrebuiltPacket
{
	private int groupId;
	
	public PTTGroupRequest()
	{
	}
	
	public PTTGroupRequest(int groupId)
	{
		setGroupId(groupId);		
	}

	public int getGroupId()
	{
		return groupId;
	}

	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}

	public int getCode()
	{
		return PTTProtocol.PTT_GROUP_REQUEST;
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
