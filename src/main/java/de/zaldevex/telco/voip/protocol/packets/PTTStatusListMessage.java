/*
 * Carries a version number for the status definitions plus an array of status descriptors. On the
 * wire the version comes first, followed by a count and that many descriptor blocks. setPayload
 * rebuilds the array from that count, and writePayload hands the whole array to the encoder.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PTTStatusListMessage extends PTTPrebuiltPacket 
{
	public int statusDefVersion;
	public StatusDescriptor[] statusList;
	
	public PTTStatusListMessage()
	{
		
	}
	
	public PTTStatusListMessage(int statusDefVersion, StatusDescriptor[] statusList)
	{
		this.statusDefVersion = statusDefVersion;
		this.statusList = statusList;
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_STATUS_LIST_MESSAGE;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		statusDefVersion = WireReader.readSignedVarInt(iStream);
		// A negative count is rejected before any descriptor is read; a count of zero gives an
		// empty array, not null.
		int length = WireReader.readVarInt(iStream);
		if(length < 0)
			throw new IOException("invalid status list length: " + length);
		List<StatusDescriptor> list = new ArrayList<StatusDescriptor>();
		for(int i=0; i<length; i++)
		{
			// Each descriptor is read into a new instance, so entries in the array never share
			// state.
			StatusDescriptor desc = new StatusDescriptor();
			WireReader.readDescriptor(iStream, desc);
			list.add(desc);
		}
		statusList = list.toArray(new StatusDescriptor[list.size()]);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeSInt32(oStream, statusDefVersion);
		StreamEncoder.writeDescriptorBlocks(oStream, statusList);
	}
}
