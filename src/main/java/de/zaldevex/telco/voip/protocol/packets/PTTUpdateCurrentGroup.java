/*
 * Tells the peer which group is current by sending one group descriptor as its whole payload.
 * Decoding replaces the held descriptor with a new instance filled from the stream.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateCurrentGroup extends PTTPrebuiltPacket
{
	public GroupDescriptor descriptor;

	public PTTUpdateCurrentGroup()
	{
		
	}
	
	public PTTUpdateCurrentGroup(GroupDescriptor descriptor)
	{
		this.descriptor = descriptor;
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_UPDATE_CURRENT_GROUP;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		// A new descriptor is made on each decode, so a descriptor passed in earlier through the
		// constructor is left unchanged.
		descriptor = new GroupDescriptor();
		WireReader.readDescriptor(iStream, descriptor);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeDescriptorBlock(oStream, descriptor);
	}

}
