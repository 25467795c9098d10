/*
 * Answers a time synchronisation request with the server time. That time, written as a single
 * 64-bit value, is the whole payload.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTTimesyncResponse extends PTTPrebuiltPacket
{
	/**
	 * Public so the sender can fill it directly; the unit is left to the code that sets it.
	 */
	public long serverTime;
	
	public PTTTimesyncResponse()
	{
		
	}
	
	public PTTTimesyncResponse(long serverTime)
	{
		this.serverTime = serverTime;
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_TIMESYNC_RESPONSE;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		serverTime = WireReader.readVarLong(iStream);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeSInt64(oStream, serverTime);
	}
}
