/*
 * Answers a group update with a result code, a flags word and, when its flag bit is set, a group
 * descriptor. setGroup keeps the flag in step with the group: it sets the bit for a non-null group
 * and clears it for null. The descriptor is therefore written only when a group is held. Both
 * constructors start result at -1, which isOk treats as not ok.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateGroupResponse extends PTTPrebuiltPacket implements PTTErrorCodes
{
	/**
	 * Result codes. isOk is true only for RESULT_OK, so RESULT_AWAITING_CONFIRMATION counts as not
	 * ok.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_AWAITING_CONFIRMATION = 1;
	public static final int FLAG_GROUP_DESCRITOR_SET = 1;
	
	private int result;
	private int flags;
	private GroupDescriptor group;

	public PTTUpdateGroupResponse()
	{
		this.result = -1;
		this.group = null;
	}
	
	public PTTUpdateGroupResponse(int requestId)
	{
		this.result = -1;
		this.group = null;
		// Links the response to the request it answers.
		setRequestId(requestId);
	}

	public GroupDescriptor getGroup() 
	{
		return group;
	}

	public void setGroup(GroupDescriptor group) 
	{
		if(group != null)
		{
			setFlag(FLAG_GROUP_DESCRITOR_SET);
			this.group = group;
		}
		else
		{
			unsetFlag(FLAG_GROUP_DESCRITOR_SET);
			this.group = null;
		}
	}

	public int getResult()
	{
		return result;
	}
	
	public boolean isOk()
	{
		return (result == RESULT_OK);
	}

	public void setResult(int result)
	{
		this.result = result;
	}

	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_UPDATE_GROUP_RESPONSE;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		result = WireReader.readSignedVarInt(iStream);
		// flags comes before the optional descriptor and decides whether it is read; if the bit is
		// missing, group keeps its current value, which is null on a fresh instance.
		flags = WireReader.readVarInt(iStream);
		if(hasFlag(FLAG_GROUP_DESCRITOR_SET))
			group = (GroupDescriptor)WireReader.readDescriptor(iStream, new GroupDescriptor());
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeSInt32(oStream, result);
		StreamEncoder.writeSInt32(oStream, flags);
		if(hasFlag(FLAG_GROUP_DESCRITOR_SET))
			StreamEncoder.writeDescriptorBlock(oStream, group);
	}

	/**
	 * Returns true only when every bit in flag is set.
	 */
	public boolean hasFlag(int flag)
	{
		return ((flags & flag) == flag);
	}

	public void setFlag(int flag)
	{
		flags |= flag;	
	}
	
	public void unsetFlag(int flag)
	{
		flags &= ~flag;	
	}	
}
