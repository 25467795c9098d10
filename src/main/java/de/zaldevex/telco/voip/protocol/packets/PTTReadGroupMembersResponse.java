/*
 * Returns the members of a group together with the client descriptors of the users they refer to.
 * Members are kept in order in a vector and users in a hashtable keyed by user id, so each user
 * appears once even when several members point at it. writePayload sends the member list followed
 * by the user list, and setPayload reads the two lists back in that order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class PTTReadGroupMembersResponse extends PTTPrebuiltPacket {

	private Vector members = new Vector();
	private Hashtable users = new Hashtable();

	public PTTReadGroupMembersResponse() {
	}

	public PTTReadGroupMembersResponse(int requestId) {
		setRequestId(requestId);
	}

	public int getCount() {
		return members.size();
	}

	public GroupMemberDescriptor getMember(int i) {
		return (GroupMemberDescriptor) members.elementAt(i);
	}

	/**
	 * Returns true when a client descriptor for the member's user id has already been added, which
	 * lets the caller decide whether addUser is still needed.
	 */
	public boolean addMember(GroupMemberDescriptor m) {
		members.addElement(m);
		return users.containsKey(new Integer(m.getUserId()));
	}

	/**
	 * A second descriptor with the same userId replaces the first one.
	 */
	public void addUser(ClientDescriptor c) {
		users.put(new Integer(c.userId), c);
	}

	public ClientDescriptor getUser(int userId) {
		return (ClientDescriptor) users.get(new Integer(userId));
	}

	public void writePayload(OutputStream w) throws IOException {
		StreamEncoder.writeUInt32(w, members.size());
		for (int i = 0; i < members.size(); i++)
			StreamEncoder.writeDescriptorBlock(w, getMember(i));

		StreamEncoder.writeUInt32(w, users.size());
		// Hashtable enumeration order is unspecified, so users may be written in any order; the
		// reader keys them by userId again, so the order does not matter there.
		for (Enumeration e = users.elements(); e.hasMoreElements();)
			StreamEncoder.writeDescriptorBlock(w,
					(ClientDescriptor) e.nextElement());
	}

	public int getCode() {
		return 0x6e;
	}

	/**
	 * Both lists are appended to; when the input has a duplicate userId, the last descriptor read
	 * is the one kept.
	 */
	public void setPayload(SegmentedInputStream s) throws IOException {
		int count = WireReader.readVarInt(s);
		for (int i = 0; i < count; i++) {
			GroupMemberDescriptor member = new GroupMemberDescriptor();
			WireReader.readDescriptor(s, member);
			members.addElement(member);
		}

		int userCount = WireReader.readVarInt(s);
		for (int i = 0; i < userCount; i++) {
			ClientDescriptor member = new ClientDescriptor();
			WireReader.readDescriptor(s, member);
			users.put(new Integer(member.userId), member);
		}
	}
}
