/*
 * Reports a status switch. It carries a switch type (accepted, rejected or by server) and the id
 * of the status concerned. Both values are written as signed integers in that order and read back
 * in the same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSwitchStatusMessage extends PTTPrebuiltPacket 
{
	/**
	 * Values for switchType. The fields are public, and nothing here keeps switchType within 1 to
	 * 3.
	 */
	public static final int SWITCH_ACCEPTED = 1;
	public static final int SWITCH_REJECTED = 2; 
	public static final int SWITCH_BY_SERVER = 3;

	public int switchType;	
	public int statusId;
	
	public PTTSwitchStatusMessage()
	{
		
	}
	
	public PTTSwitchStatusMessage(int switchType, int statusId)
	{
		this.switchType = switchType;
		this.statusId = statusId;
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_SWITCH_STATUS_MESSAGE;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		switchType = WireReader.readSignedVarInt(iStream);
		statusId = WireReader.readSignedVarInt(iStream);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeSInt32(oStream, switchType);
		StreamEncoder.writeSInt32(oStream, statusId);
	}

}
