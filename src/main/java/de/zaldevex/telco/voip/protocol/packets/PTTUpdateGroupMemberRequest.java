/*
 * Asks for a group member to be updated; the payload is one member descriptor block. It can also
 * build a generic response that carries the update-group-member response code and this request's
 * id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateGroupMemberRequest extends PTTPrebuiltPacket 
{
	/**
	 * Starts as an empty descriptor so that setPayload has an object to fill.
	 */
	private GroupMemberDescriptor member = new GroupMemberDescriptor();

	public PTTUpdateGroupMemberRequest()
	{
		
	}

	public PTTUpdateGroupMemberRequest(GroupMemberDescriptor member)
	{
		this.member = member;
	}

	public GroupMemberDescriptor getMember()
	{
		return member;
	}

	public void setMember(GroupMemberDescriptor member)
	{
		this.member = member;
	}

	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_UPDATE_GROUP_MEMBER_REQUEST;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		// Reads into the current member object rather than a new one, so a descriptor passed to
		// the constructor or to setMember is filled in place.
		WireReader.readDescriptor(iStream, member);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeDescriptorBlock(oStream, member);
	}
	
	public SimpleResponse newResponse(int result)
	{
		// The response carries this request's id so the requester can match it to the request.
		SimpleResponse res = new SimpleResponse(PTTProtocol.PTT_UPDATE_GROUP_MEMBER_RESPONSE, getId());
		res.setResult(result);
		return res;
	}
}
