/*
 * Ends a session, carrying a numeric type and a free-text info string. The type is one of the BYE_
 * constants and is written as a signed int before the info string; setPayload reads them back in
 * that order. getReason turns the type into a readable message.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTBye extends PTTPrebuiltPacket
{
	public static final int BYE_LOG_OUT =         0x00;
	public static final int BYE_SERVER_SHUTDOWN = 0x01;
	public static final int BYE_CONNECTION_TIMEOUT = 0x02;
	public static final int BYE_PROTOCOL_ERROR =  0x03;
	public static final int BYE_UNKNOWN_ERROR  =  0x04;
	public static final int BYE_KICKED         =  0x05;
	
	public int type;
	public String info;
	
	public PTTBye()
	{
	}
	
	public PTTBye(int type, String info)
	{
		this.type = type;
		this.info = info;
	}
	
	public int getCode()
	{
		return PTTProtocol.PTT_BYE;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		type = WireReader.readSignedVarInt(in);
		info = WireReader.readString(in);
	}

	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out, type);
		StreamEncoder.writeString(out, info);
	}

	/**
	 * Maps type to a fixed message, and info appears only for BYE_KICKED; for example, type 5 with
	 * info "spam" gives "kicked by operator: spam". BYE_UNKNOWN_ERROR (4) has no case of its own,
	 * so it falls to "unknown reason" like any value outside 0 to 5.
	 */
	public String getReason()
	{
		String result;
		switch (type)
		{
			case BYE_LOG_OUT : result = "user logged out"; break;
			case BYE_SERVER_SHUTDOWN : result = "server shutting down"; break;
			case BYE_CONNECTION_TIMEOUT : result = "connection timed out"; break;
			case BYE_PROTOCOL_ERROR : result = "protocol error"; break;
			case BYE_KICKED : result = "kicked by operator: " + info; break;
			default : result = "unknown reason";
		}
		return result;
	}

	public int getType()
	{
		return type;
	}

	public String getInfo()
	{
		return info;
	}
}
