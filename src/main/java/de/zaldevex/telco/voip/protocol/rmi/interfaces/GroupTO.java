/*
 * Serializable copy of a group's settings, converted to and from GroupDescriptor field by field.
 * Equality and hashing use only groupId, so two objects with the same id match whatever their
 * names or flags.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.Serializable;

public class GroupTO implements Serializable {

	private static final long serialVersionUID = -1458213970498093271L;

	private int groupId;

	private String name;

	private boolean allowAll = false;

	private int ownerId = 0;

	private int newOwnerId = 0;

	private int type = -1;

	private int isVoiceModerated = -1 ;
	
	private int isTextModerated = -1 ;
	
	private int isPositionModerated = -1 ;
	
	private int isTemporary = -1 ;
	
	private int isAwesome = -1 ;
	
	
	/**
	 * Copies name, ids, type and the five flag ints; allowAll is not taken from the descriptor and
	 * keeps false.
	 */
	public GroupTO(GroupDescriptor GroupDescriptor) {
		this.name = GroupDescriptor.getGroupName();
		this.groupId = GroupDescriptor.getGroupId();
		this.ownerId = GroupDescriptor.getOwnerId();
		this.newOwnerId = GroupDescriptor.getNewOwnerId();
		this.type = GroupDescriptor.getType();
		this.isVoiceModerated = GroupDescriptor.isVoiceModerated ;
		this.isTextModerated = GroupDescriptor.isTextModerated ;
		this.isPositionModerated = GroupDescriptor.isPositionModerated ;
		this.isTemporary = GroupDescriptor.isTemporary ;
		this.isAwesome = GroupDescriptor.isAwesome ;
	}
	
	/**
	 * Starts from a fresh GroupDescriptor, so the initial values come from its defaults, which
	 * overwrite the field initializers above.
	 */
	public GroupTO() {
		this(new GroupDescriptor());
	}
	
	public GroupDescriptor getDescriptor() {
		// Builds a new descriptor on each call, so changing the returned object does not change
		// this one.
		GroupDescriptor g = new GroupDescriptor();
		g.setGroupName(name);
		g.setGroupId(groupId);
		g.setOwnerId(ownerId);
		g.setNewOwnerId(newOwnerId);
		g.type = type;
		g.isVoiceModerated = isVoiceModerated;
		g.isTextModerated = isTextModerated;
		g.isPositionModerated = isPositionModerated;
		g.isTemporary = isTemporary;
		g.isAwesome = isAwesome;
		return g;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return name;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// A prime-based hash over groupId only, e.g. groupId 7 gives 31 + 7 = 38.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + groupId;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing classes means an instance of a subclass never equals a plain GroupTO, even
		// with the same id.
		if (getClass() != obj.getClass())
			return false;
		final GroupTO other = (GroupTO) obj;
		if (groupId != other.groupId)
			return false;
		return true;
	}
	

}
