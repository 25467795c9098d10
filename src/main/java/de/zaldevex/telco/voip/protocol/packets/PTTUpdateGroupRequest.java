/*
 * Asks for a group to be created, updated or deleted. It carries an action code followed by a
 * group descriptor. The action is written and read first, then the descriptor block. newResponse
 * builds the matching update-group response for this request.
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

public class PTTUpdateGroupRequest extends PTTPrebuiltPacket
{
	/**
	 * Action codes; nothing here checks that action holds one of these values.
	 */
	public static final int ACTION_NEW = 0;
	public static final int ACTION_UPDATE = 1;
	public static final int ACTION_DELETE = 2;
	
	private int action;
	private GroupDescriptor group;

	public PTTUpdateGroupRequest()
	{
		
	}
	
	public PTTUpdateGroupRequest(int action, GroupDescriptor group)
	{
		this.action = action;
		this.group = group;
	}
	
	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public GroupDescriptor getGroup()
	{
		return group;
	}

	public void setGroup(GroupDescriptor group)
	{
		this.group = group;
	}

	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_UPDATE_GROUP_REQUEST;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		action = WireReader.readSignedVarInt(iStream);
		// A new descriptor is made on each decode, so a group set earlier is replaced, not
		// changed.
		group = new GroupDescriptor();
		WireReader.readDescriptor(iStream, group);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeSInt32(oStream, action);
		StreamEncoder.writeDescriptorBlock(oStream, group);
	}
	
	public PTTUpdateGroupResponse newResponse(int result)
	{
		// The response's result stays at -1 until setResult replaces it; the request id links the
		// response to this packet.
		PTTUpdateGroupResponse res = new PTTUpdateGroupResponse(getId());
		res.setResult(result);
		return res;
	}
}
