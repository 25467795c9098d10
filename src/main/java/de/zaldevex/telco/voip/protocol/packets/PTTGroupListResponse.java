/*
 * Answers a group list request with a customer id and an array of GroupDescriptor. The
 * three-argument constructor passes requestId to setRequestId, and getPriority returns a fixed 2
 * for every instance. On read, descriptors are collected into a Vector and then copied into an
 * array of exactly the decoded count.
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
import java.util.Vector;

public class PTTGroupListResponse extends PTTPrebuiltPacket
{
	public int customerId;
	public GroupDescriptor[] descriptors;
	
	public PTTGroupListResponse()
	{
	}
	
	public PTTGroupListResponse(int requestId, int customerId, GroupDescriptor[] descriptors)
	{
		this.customerId = customerId;
		this.descriptors = descriptors;
		setRequestId(requestId);
	}
	
	public int getCode()
	{
		return PTTProtocol.PTT_GROUP_LIST_RESPONSE;
	}

	public int getPriority()
	{
		return 2;
	}
	
	public void setPayload(SegmentedInputStream in) throws IOException
	{
		customerId = WireReader.readSignedVarInt(in);
		int noDescriptors = WireReader.readVarInt(in);
		// A count that decodes as negative is rejected with an IOException. Without this check the
		// loop would simply skip and yield an empty array.
		if (noDescriptors < 0)
			throw new IOException("invalid number of group descriptors: " + noDescriptors);
		Vector list = new Vector();
		for (int i=0;i<noDescriptors;i++)
		{
			GroupDescriptor gd = new GroupDescriptor();
			WireReader.readDescriptor(in, gd);
			list.addElement(gd);
		}
		descriptors = new GroupDescriptor[list.size()];
		list.copyInto(descriptors);
	}

	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out, customerId);
		StreamEncoder.writeDescriptorBlocks(out, descriptors);
	}
}
