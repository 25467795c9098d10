/*
 * Asks for the group list of one customer, sending customerID as the only payload, a signed int.
 * customerID is public, and the no-argument constructor leaves it at 0 until setPayload or a
 * caller sets it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupListRequest extends PTTPrebuiltPacket
{
	public PTTGroupListRequest()
	{
	}
	
	public PTTGroupListRequest(int customerId)
	{
		this.customerID = customerId;
	}
	
	public int customerID;
	
	public int getCode()
	{
		return PTTProtocol.PTT_GROUP_LIST_REQUEST;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		customerID = WireReader.readSignedVarInt(in);
	}

	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out,customerID);
	}
}
