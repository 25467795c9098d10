/*
 * Acknowledges a time synchronisation. Its whole payload is a round-trip time written as a single
 * 64-bit value.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTTimesyncAck extends PTTPrebuiltPacket 
{
	/**
	 * Public so a sender can fill it directly. The unit is not set by this class; the value is
	 * only passed through.
	 */
	public long rtt;
	
	public PTTTimesyncAck()
	{
		
	}
	
	public PTTTimesyncAck(long rtt)
	{
		this.rtt = rtt;
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_TIMESYNC_ACK;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		rtt = WireReader.readVarLong(iStream);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeSInt64(oStream, rtt);
	}

}
