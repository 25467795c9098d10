/*
 * Carries one buddy descriptor as its whole payload. Decoding builds a new descriptor and fills it
 * from the stream. Encoding writes the held descriptor as one block.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.BuddyDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateBuddyRequest extends PTTPrebuiltPacket
{
	/**
	 * Null until setBuddy or setPayload assigns it, because no constructor takes a buddy.
	 */
	private BuddyDescriptor buddy;
	
	public BuddyDescriptor getBuddy()
	{
		return buddy;
	}

	public void setBuddy(BuddyDescriptor buddy)
	{
		this.buddy = buddy;
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException
	{
		StreamEncoder.writeDescriptorBlock(oStream, buddy);
	}

	@Override
	public int getCode()
	{
		return PTTProtocol.PTT_UPDATE_BUDDY_REQUEST;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		buddy = new BuddyDescriptor();
		WireReader.readDescriptor(iStream, buddy);
	}
}
