/*
 * Answers a client list request with a group id and, for each client, a ClientDescriptor paired
 * with a GroupRightsDescriptor. clients and rights are parallel vectors filled only through
 * addClient, so getClient(i) and getRights(i) belong to the same client. The payload is the group
 * id as a signed int, an unsigned pair count, then each client block followed by its rights block.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTClientListResponse extends PTTPrebuiltPacket
{
	private Vector clients = new Vector();
	private Vector rights = new Vector();
	
	private int groupId;
	
	public PTTClientListResponse()
	{
	}
	
	public PTTClientListResponse(int groupId)
	{
		this.groupId = groupId;
	}
	
	public int getGroupId()
	{
		return groupId;
	}

	public int getCount()
	{
		return clients.size();
	}
	
	public ClientDescriptor getClient(int i)
	{
		return (ClientDescriptor) clients.elementAt(i);	
	}
	
	public GroupRightsDescriptor getRights(int i)
	{
		return (GroupRightsDescriptor) rights.elementAt(i);
	}
	
	public void addClient(ClientDescriptor client, GroupRightsDescriptor rights)
	{
		clients.addElement(client);
		// this.rights is needed because the parameter named rights hides the field.
		this.rights.addElement(rights);
	}
	
	public int getCode()
	{
		return PTTProtocol.PTT_CLIENT_LIST_RESPONSE; 
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		groupId = WireReader.readSignedVarInt(in);
		int c = WireReader.readVarInt(in);
		for (int i=0;i<c;i++)
		{
			// readDescriptor's result is cast to the type of the fresh descriptor passed to it.
			// Each pair is read client first, then rights, matching writePayload.
			ClientDescriptor cd = (ClientDescriptor) WireReader.readDescriptor(in, new ClientDescriptor());
			GroupRightsDescriptor grd = (GroupRightsDescriptor) WireReader.readDescriptor(in, new GroupRightsDescriptor());
			addClient(cd, grd);
		}
	}

	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out, groupId);
		StreamEncoder.writeUInt32(out, clients.size());
		for (int i=0;i<clients.size();i++)
		{
			StreamEncoder.writeDescriptorBlock(out,getClient(i));
			StreamEncoder.writeDescriptorBlock(out,getRights(i));
		}
	}	
}
