/*
 * Delivers buddy information as pairs of a ClientDescriptor and a BuddyDescriptor, with a flag
 * saying whether the list is a partial update. Two parallel vectors hold the pairs, and addBuddy
 * appends to both, so index i in users always matches index i in buddies. On the wire the flag
 * comes first, then an unsigned pair count, then each pair's client block followed by its buddy
 * block.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.BuddyDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTBuddyNotification extends PTTPrebuiltPacket
{
	/**
	 * users and buddies must stay the same length. Only addBuddy adds to them, and getCount looks
	 * at users alone.
	 */
	private Vector users = new Vector();
	private Vector buddies = new Vector();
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
		return users.size();
	}
	
	public ClientDescriptor getUser(int i)
	{
		return (ClientDescriptor) users.elementAt(i);	
	}
	
	public BuddyDescriptor getBuddy(int i)
	{
		return (BuddyDescriptor) buddies.elementAt(i);
	}
	
	public void addBuddy(ClientDescriptor user, BuddyDescriptor buddy)
	{
		users.addElement(user);
		buddies.addElement(buddy);
	}
	
	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeBoolean(out, partialUpdate);
		StreamEncoder.writeUInt32(out, users.size());
		
		for (int i=0;i<users.size();i++)
		{
			StreamEncoder.writeDescriptorBlock(out, getUser(i));
			StreamEncoder.writeDescriptorBlock(out, getBuddy(i));
		}
	}

	public int getCode()
	{
		return PTTProtocol.PTT_BUDDY_NOTIFICATION;
	}

	/**
	 * Reads in write order: the flag, the count, then client and buddy for each pair. A count of
	 * zero leaves both vectors unchanged.
	 */
	public void setPayload(SegmentedInputStream in) throws IOException
	{
		partialUpdate = WireReader.readBoolean(in);
		int c = WireReader.readVarInt(in);
		for (int i=0;i<c;i++)
		{
			ClientDescriptor cd = new ClientDescriptor();
			WireReader.readDescriptor(in, cd);
			BuddyDescriptor bd = new BuddyDescriptor();
			WireReader.readDescriptor(in, bd);
			addBuddy(cd, bd);
		}
	}
}
