/*
 * Holds a membership request as a client descriptor plus its group member record, with an
 * ignoredByUser flag that is also copied and serialized. Identity rests on user id and group id
 * only. equals compares those two, and hashCode hashes the long that packs them, so a changed
 * status or flag keeps the same identity. The stream constructor reads client, member and flag in
 * the order serializeTo writes them.
 */
package de.zaldevex.telco.voip.api.groups;

import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyRequest {
	public ClientDescriptor client;
	public GroupMemberDescriptor member;
	boolean ignoredByUser = false;
	/**
	 * A null argument leaves client and member null and the flag false.
	 */
	public MyRequest(MyRequest other) {
		if (other!=null) {
			this.client = new ClientDescriptor(other.client);
			this.member = new GroupMemberDescriptor(other.member);
			this.ignoredByUser = other.ignoredByUser;
		}
	}
	public MyRequest(ClientDescriptor client, GroupMemberDescriptor member)
	{
		this.client = client;
		this.member = member;
	}
	public MyRequest(InputStream is) throws IOException {
		this.client = (ClientDescriptor) WireReader.readDescriptor(is,
				new ClientDescriptor());
		this.member = (GroupMemberDescriptor) WireReader.readDescriptor(is,
				new GroupMemberDescriptor());
		this.ignoredByUser = WireReader.readBoolean(is);
	}
	public void serializeTo(OutputStream os) throws IOException{
		StreamEncoder.writeDescriptorBlock(os, client);
		StreamEncoder.writeDescriptorBlock(os, member);
		StreamEncoder.writeBoolean(os, ignoredByUser);
	}
	public boolean isIgnoredByUser() {
		return ignoredByUser;
	}
	public boolean isCancelled() {
		// Any status other than requested counts as cancelled, so a participant or banned status
		// also reads as cancelled.
		return member.getRights().getStatus()!=PTTUserGroupStatusConstants.GROUP_STATUS_REQUESTED;
	}
	public boolean isNewRequest() {
		return !isCancelled();
	}
	public int getUserId() {
		return client.userId;
	}
	public int getGroupId() {
		return member.getGroupId();
	}
	public long getId() {
		// Puts the user id in the upper 32 bits and the group id in the lower bits; user 3 and
		// group 5 give 0x0000000300000005.
		return ((long) getUserId()  << 32 ) | getGroupId();
	}
	@Override
	public int hashCode() {
		Long l = new Long(getId());
		return l.hashCode();
	}
	@Override
	public boolean equals(Object o) {
		boolean ret=false;
		if (!(o instanceof MyRequest))
			return false;
		MyRequest request = (MyRequest)o;
		// Compares the same two ids that getId packs, so equal requests also produce equal hash
		// codes.
		ret = client.userId == request.client.userId &&
				member.getGroupId() == request.member.getGroupId();
		return ret;
	}
	@Override
	public String toString() {
		return "<MyRequest username=\""+client.username+"\" userId=\""+
		member.getUserId()+"\" groupId=\""+member.getGroupId()+"\" status=\""+
		member.getRights().getStatus()+"\" />";
	}

}
