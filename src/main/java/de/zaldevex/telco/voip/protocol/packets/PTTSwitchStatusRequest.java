/*
 * Asks to switch to a status, given by id, with an optional text. The id is written before the
 * text and read back in the same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSwitchStatusRequest extends PTTPrebuiltPacket 
{
	public int statusId;
	public String statusText;
	
	public PTTSwitchStatusRequest()
	{
		
	}
	
	/**
	 * Leaves statusText null, and writePayload passes that null to the string encoder as it is.
	 */
	public PTTSwitchStatusRequest(int statusId)
	{
		this.statusId = statusId;
	}
	
	public PTTSwitchStatusRequest(int statusId, String statusText)
	{
		this.statusId = statusId;
		this.statusText = statusText;
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_SWITCH_STATUS_REQUEST;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		statusId = WireReader.readSignedVarInt(iStream);
		statusText = WireReader.readString(iStream);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeSInt32(oStream, statusId);
		StreamEncoder.writeString(oStream, statusText);
	}

}
