/*
 * Delivers buddy requests as ClientDescriptor entries, each paired with an int status, plus a
 * partial-update flag. buddies and statusList are parallel vectors kept in step by addBuddy, so
 * getBuddy(i) and getBuddyStatus(i) describe the same entry. The payload is the flag, an unsigned
 * count, then for each entry a descriptor block followed by its status as a signed int. setPayload
 * decodes in that same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTBuddyRequestNotification extends PTTPrebuiltPacket
{
	private Vector buddies = new Vector();
	private Vector statusList = new Vector();
	private boolean partialUpdate;
	
	public boolean isPartialUpdate()
	{
		return partialUpdate;
	}

	public void setPartialUpdate(boolean partialUpdate)
	{
		this.partialUpdate = partialUpdate;
	}

	public int getCount()
	{
		return buddies.size();
	}
	
	public ClientDescriptor getBuddy(int i)
	{
		return (ClientDescriptor) buddies.elementAt(i);	
	}
	
	/**
	 * The status is stored boxed as an Integer and is unboxed here on return.
	 */
	public int getBuddyStatus(int i)
	{
		return (Integer) statusList.elementAt(i);
	}
	
	public void addBuddy(ClientDescriptor cd, int status)
	{
		buddies.addElement(cd);
		// Wrapping the int keeps statusList index-aligned with buddies, since a Vector holds only
		// objects.
		statusList.addElement(new Integer(status));
	}
	
	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeBoolean(out, partialUpdate);
		StreamEncoder.writeUInt32(out, buddies.size());
		
		for (int i=0;i<buddies.size();i++)
		{
			StreamEncoder.writeDescriptorBlock(out, getBuddy(i));
			StreamEncoder.writeSInt32(out, getBuddyStatus(i));
		}
	}

	public int getCode()
	{
		return PTTProtocol.PTT_BUDDY_REQUEST_NOTIFICATION;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		partialUpdate = WireReader.readBoolean(in);
		int c = WireReader.readVarInt(in);
		for (int i=0;i<c;i++)
		{
			ClientDescriptor cd = new ClientDescriptor();
			WireReader.readDescriptor(in, cd);
			int status = WireReader.readSignedVarInt(in);
			addBuddy(cd, status);
		}
	}
}
