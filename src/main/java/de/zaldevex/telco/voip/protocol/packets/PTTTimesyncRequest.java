/*
 * Asks for time synchronisation. The request carries only its code and no payload, so both payload
 * methods read and write nothing.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTTimesyncRequest extends PTTPrebuiltPacket 
{
	public PTTTimesyncRequest()
	{
		
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_TIMESYNC_REQUEST;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		
	}

}
