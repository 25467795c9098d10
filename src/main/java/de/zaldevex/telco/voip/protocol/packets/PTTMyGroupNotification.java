/*
 * Lists the user's groups, each as a group descriptor with its matching rights and settings
 * descriptors, plus a flag telling whether the list is a partial update. The three vectors are
 * parallel: addGroup appends to all of them at once, so index i names the same group in each.
 * writePayload sends the flag, the count and then each triple in index order. setPayload reads
 * that layout back and appends each triple through addGroup.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTMyGroupNotification extends PTTPrebuiltPacket {

	private boolean partialUpdate;
	/**
	 * groups, rights and settings keep equal sizes because addGroup is the only place that appends
	 * to them.
	 */
	private Vector groups = new Vector();
	private Vector rights = new Vector();
	private Vector settings = new Vector();

	public PTTMyGroupNotification() {
	}

	public boolean isPartialUpdate() {
		return partialUpdate;
	}

	public void setPartialUpdate(boolean partialUpdate) {
		this.partialUpdate = partialUpdate;
	}

	public int getCount() {
		return groups.size();
	}

	/**
	 * Linear scan that returns the first index whose group id matches, or -1 when none does; the
	 * index also works with the rights and settings getters.
	 */
	public int indexByGroupId(int id) {
		for (int i = 0; i < groups.size(); i++)
			if (getGroupDescriptor(i).getGroupId() == id)
				return i;
		
		return -1;
	}

	public GroupDescriptor getGroupDescriptor(int i) {
		return (GroupDescriptor) groups.elementAt(i);
	}

	public GroupRightsDescriptor getRightsDescriptor(int i) {
		return (GroupRightsDescriptor) rights.elementAt(i);
	}

	public GroupSettingsDescriptor getSettingsDescriptor(int i) {
		return (GroupSettingsDescriptor) settings.elementAt(i);
	}

	public void addGroup(GroupDescriptor d, GroupRightsDescriptor r,
			GroupSettingsDescriptor s) {
		groups.addElement(d);
		rights.addElement(r);
		settings.addElement(s);
	}

	public void writePayload(OutputStream w) throws IOException {
		StreamEncoder.writeBoolean(w, partialUpdate);
		StreamEncoder.writeUInt32(w, getCount());

		for (int i = 0; i < getCount(); i++) {
			StreamEncoder.writeDescriptorBlock(w, getGroupDescriptor(i));
			StreamEncoder.writeDescriptorBlock(w, getRightsDescriptor(i));
			StreamEncoder.writeDescriptorBlock(w, getSettingsDescriptor(i));
		}
	}

	public int getCode() {
		return PTTProtocol.PTT_MY_GROUP_NOTIFICATION;
	}

	/**
	 * Entries are appended, not replaced, so calling this on an instance that already holds groups
	 * keeps the old ones ahead of the newly read ones. A count of zero leaves the lists untouched.
	 */
	public void setPayload(SegmentedInputStream s) throws IOException {
		partialUpdate = WireReader.readBoolean(s);

		int count = WireReader.readVarInt(s);

		for (int i = 0; i < count; i++) {
			GroupDescriptor g = new GroupDescriptor();
			WireReader.readDescriptor(s, g);

			GroupRightsDescriptor r = new GroupRightsDescriptor();
			WireReader.readDescriptor(s, r);

			GroupSettingsDescriptor st = new GroupSettingsDescriptor();
			WireReader.readDescriptor(s, st);

			addGroup(g, r, st);
		}
	}
}
