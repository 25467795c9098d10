/*
 * Reports a change to one group, with optional fields switched on by a flags mask. The group id
 * and flags are always sent. A user-online count follows only when FLAG_NOUSERSONLINE is set, and
 * a GroupDescriptor block only when FLAG_GROUPDESCRIPTOR is set, in that order. The setters for
 * those fields set their flags and the getters check them, so the presence of each field is tied
 * to its flag.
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

public class PTTGroupChanged extends PTTPrebuiltPacket
{
	private int groupId;
	public static final int FLAG_NOUSERSONLINE    = 0x01;
	public static final int FLAG_GROUPDESCRIPTOR  = 0x02;
	
	private int flags;
	private int noUsersOnline;
	private GroupDescriptor group;

	public int getGroupId()
	{
		return groupId;
	}

	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}

	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out, groupId);
		StreamEncoder.writeUInt32(out, flags);
		
		// For example, flags 0x03 writes the id, the flags, the count and then the descriptor,
		// while flags 0x00 writes only the id and the flags.
		if (hasFlag(FLAG_NOUSERSONLINE))
		{
			StreamEncoder.writeUInt32(out, noUsersOnline);
		}
		
		if (hasFlag(FLAG_GROUPDESCRIPTOR))
		{
			StreamEncoder.writeDescriptorBlock(out, group);
		}	
	}

	public int getCode()
	{
		return PTTProtocol.PTT_GROUP_CHANGED;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		groupId = WireReader.readSignedVarInt(in);
		// Flags must be read before the optional fields, because they decide which of those fields
		// follow.
		flags = WireReader.readVarInt(in);
		
		if (hasFlag(FLAG_NOUSERSONLINE))
		{
			noUsersOnline = WireReader.readVarInt(in);
		}
		
		if (hasFlag(FLAG_GROUPDESCRIPTOR))
		{
			group = (GroupDescriptor) WireReader.readDescriptor(in, new GroupDescriptor());
		}
	}

	public void setGroupDescriptor(GroupDescriptor group)
	{
		setFlag(FLAG_GROUPDESCRIPTOR);
		this.group = group;
	}

	public void setNoUsersOnline(int noUsersOnline)
	{
		setFlag(FLAG_NOUSERSONLINE);
		this.noUsersOnline = noUsersOnline;
	}
	
	/**
	 * Returns null when the flag is unset, even if a descriptor was stored earlier and its flag
	 * later cleared with unsetFlag.
	 */
	public GroupDescriptor getGroupDescriptor()
	{
		return hasFlag(FLAG_GROUPDESCRIPTOR) ? group : null;
	}

	/**
	 * Unlike getGroupDescriptor, an absent count throws IllegalArgumentException instead of
	 * returning a default.
	 */
	public int getNoUsersOnline()
	{
		if (!hasFlag(FLAG_NOUSERSONLINE))
			throw new IllegalArgumentException("requesting NoUsersOnline of GroupChanged Packet that does not carry that information");
		return noUsersOnline;
	}

	public boolean hasFlag(int flag)
	{
		return (flags & flag) == flag;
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
