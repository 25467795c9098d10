/*
 * Announces that a user has left, with the user's id as the only payload, written and read as a
 * signed int. The no-argument constructor leaves userId at 0 until setPayload fills it in.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTClientLeft extends PTTPrebuiltPacket
{
	public int userId;
	
	public PTTClientLeft()
	{
	}
	
	public PTTClientLeft(int userId)
	{
		this.userId = userId;
	}
	
	public int getCode()
	{
		return PTTProtocol.PTT_USER_LEFT;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		userId = WireReader.readSignedVarInt(in);
	}
	
	public void writePayload(OutputStream out) throws IOException 
	{
		StreamEncoder.writeSInt32(out, userId);
	}
}
