/*
 * Wraps one group search hit: a GroupDescriptor and an optional owner ClientDescriptor. On the
 * wire it is the group block, a flags value, and then the owner block only when
 * FLAG_OWNER_CLIENT_DESCRIPTOR_SET is set. setOwner keeps that bit and the owner field in step,
 * and getOwner returns null whenever the bit is clear.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SearchGroupResultDescriptor extends DescriptorBlock implements NoObfuscate {
	public GroupDescriptor group;

	public SearchGroupResultDescriptor() {
		super();
	}

	public SearchGroupResultDescriptor(GroupDescriptor groupDescriptor) {
		group = groupDescriptor;
	}

	/**
	 * A null owner leaves the flag cleared, which gives the same result as the one-argument
	 * constructor.
	 */
	public SearchGroupResultDescriptor(GroupDescriptor groupDescriptor, ClientDescriptor ownerDescriptor) {
		group = groupDescriptor;
		setOwner(ownerDescriptor);
	}

	private int flags;

	private ClientDescriptor owner;
	public static final int FLAG_OWNER_CLIENT_DESCRIPTOR_SET = 1 << 0;

	public void readData(InputStream inputStream) throws IOException {
		// A fresh GroupDescriptor is handed in as the target that the decoded block fills.
		group = (GroupDescriptor) WireReader.readDescriptor(inputStream, new GroupDescriptor());
		flags = WireReader.readVarInt(inputStream);
		// When the bit is clear, no owner block is consumed. An owner left over in the field is
		// then hidden, because getOwner checks the bit.
		if (hasFlag (FLAG_OWNER_CLIENT_DESCRIPTOR_SET)) {
			owner = (ClientDescriptor) WireReader.readDescriptor(inputStream, new ClientDescriptor());
		}
	}

	public void writeData(OutputStream outputStream) throws IOException {
		StreamEncoder.writeDescriptorBlock(outputStream, group);
		StreamEncoder.writeUInt32(outputStream, flags);
		if (hasFlag (FLAG_OWNER_CLIENT_DESCRIPTOR_SET)) {
			StreamEncoder.writeDescriptorBlock(outputStream, owner);
		}
	}

	public String toString() {
		// Requires group to be non-null.
		return "<SearchGroupResultDescriptor group=\"" + group.getGroupName()
				+ "\"/>";
	}

	public ClientDescriptor getOwner() {
		if (hasFlag (FLAG_OWNER_CLIENT_DESCRIPTOR_SET)) {
			return owner;
		}
		return null;
	}

	public void setOwner(ClientDescriptor ownerDescriptor) {
		if (ownerDescriptor != null) {
			setFlag (FLAG_OWNER_CLIENT_DESCRIPTOR_SET);
			owner = ownerDescriptor;
		} else {
			unsetFlag (FLAG_OWNER_CLIENT_DESCRIPTOR_SET);
			owner = null;
		}
	}

	public boolean hasFlag(int f) {
		return (flags & f) == f;
	}

	public void setFlag(int f) {
		flags |= f;
	}

	public void unsetFlag (int f) {
		flags &= ~f;
	}
}
