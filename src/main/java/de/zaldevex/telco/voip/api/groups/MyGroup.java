/*
 * Bundles a group descriptor with a rights descriptor and a settings descriptor, and moves that
 * bundle between memory and streams. The stream constructor reads group, rights and settings in
 * the same order that serializeTo writes them. getCompareValue turns ownership and rights into a
 * rank for sorting, and update merges newer data into an existing instance.
 */
package de.zaldevex.telco.voip.api.groups;

import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyGroup {
	public GroupDescriptor group;
	public GroupRightsDescriptor rights;
	public GroupSettingsDescriptor settings;
	public MyGroup(GroupDescriptor group, 
			GroupRightsDescriptor rights, GroupSettingsDescriptor settings)
	{
		this.group = group;
		this.rights = rights;
		this.settings = settings;
		
	}
	/**
	 * Copies each descriptor through its own copy constructor; a null argument leaves all three
	 * fields null.
	 */
	public MyGroup(MyGroup other) 
	{
		if (other!=null) {
			this.group = new GroupDescriptor(other.group);
			this.rights = new GroupRightsDescriptor(other.rights);
			this.settings = new GroupSettingsDescriptor(other.settings);
		}
	}
	/**
	 * The read order must match serializeTo (group, rights, settings), or each descriptor would be
	 * parsed from another one's bytes.
	 */
	public MyGroup(InputStream is) throws IOException {
		this.group = (GroupDescriptor) WireReader.readDescriptor(is,
				new GroupDescriptor());
		this.rights = (GroupRightsDescriptor) WireReader.readDescriptor(is,
				new GroupRightsDescriptor());
		this.settings = (GroupSettingsDescriptor) WireReader.readDescriptor(
				is, new GroupSettingsDescriptor());
	}
	public void serializeTo(OutputStream outputStream) throws IOException {
		StreamEncoder.writeDescriptorBlock(outputStream, group);
		StreamEncoder.writeDescriptorBlock(outputStream, rights);
		StreamEncoder.writeDescriptorBlock(outputStream, settings);
	}
	/**
	 * Leaves all fields null; getCompareValue then returns Integer.MAX_VALUE, and update returns
	 * false without touching its argument.
	 */
	public MyGroup() {
	}
	/**
	 * A lower value means a stronger role: owner 1, operator 2, moderator 3, participant 4, muted
	 * 5, requested 6, invited 7, banned 8. Any other status, or null rights, stays at
	 * Integer.MAX_VALUE. The checks run in that order, so a muted operator ranks 2, while a muted
	 * participant ranks 5.
	 */
	public int getCompareValue(int myUserId) {
		int value = Integer.MAX_VALUE;
		if ( group != null && group.getOwnerId() == myUserId)
			value = 1;
		else { 
			if (rights != null)
			{
				if (rights.isOperator())
					value = 2;
				else if (rights.isModerator())
					value = 3;
				else if (rights.isMuted())
					value = 5;
				else if (rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_PARTICIPANT)
					value = 4;
				else if (rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_REQUESTED)
					value = 6;
				else if (rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_INVITED)
					value = 7;
				else if (rights.getStatus() == PTTUserGroupStatusConstants.GROUP_STATUS_BANNED)
					value = 8;
			}
		}
		return value;
	}
	@Override
	public String toString() {
		return "<MyGroup name=\"" + group + "\">"+ rights + " " + settings + "</MyGroup>";
	}
	/** Aktualisiert group, rights und settings dieses Objekts mit den Daten aus mygroup.
	 * 
	 *  liefert TRUE, falls group-, rights- oder settings-update stattgefunden hat
	 */ 	 
	public boolean update(MyGroup mygroup) {
		// The update call sits left of || ret, so it runs even after an earlier part reported a
		// change. A null field here stays null instead of being taken from mygroup. mygroup must
		// be non-null whenever any field is set.
		boolean ret = false;
		if (group != null)
			ret = group.update(mygroup.group);
		if (rights != null)
			ret = rights.update(mygroup.rights) || ret;
		if (settings != null)
			ret = settings.update(mygroup.settings) || ret;
		return ret;
	}
}
