/*
 * Describes a group through its ids, name, owner, pending new owner, a set of tri-state flags and
 * an online member count, encoded as twelve positional fields. The flags use -1 for not set, so a
 * descriptor can carry partial data. update merges another descriptor into this one: it copies the
 * flags only where the source has them set and reports whether anything changed. The copy
 * constructor clones through a write-then-read round trip.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTGroupTypeConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupDescriptor extends DescriptorBlock implements
		PTTGroupTypeConstants {
	private static final Log log = LogFactory.getLog(GroupDescriptor.class);

	private int groupId;
	private int customerId;
	private String groupName;
	// normally not set (0):
	private int ownerId;
	/**
	 * Defaults to 0, like ownerId.
	 */
	private int newOwnerId = 0;

	/**
	 * These six ints use -1 for not set, and the matching *Set methods test against it. getType
	 * maps -1 to 0, and the is* methods report -1 as false.
	 */
	public int type = -1;
	public int isVoiceModerated = -1;
	public int isTextModerated = -1;
	public int isPositionModerated = -1;
	public int isTemporary = -1;
	public int isAwesome = -1;
	/**
	 * Not tri-state, so update copies it whenever it differs.
	 */
	public int onlineMemberCount;

	/**
	 * Zeroing here matches Java's defaults, and the flags stay at -1.
	 */
	public GroupDescriptor() {
		ownerId = 0;
		onlineMemberCount = 0;
	}

	/**
	 * onlineMemberCount stays 0, newOwnerId stays 0 and all flags stay unset at -1.
	 */
	public GroupDescriptor(int id, int customerId, String name) {
		ownerId = 0;
		groupId = id;
		this.customerId = customerId;
		groupName = name;
	}

	// Copy Constructor
	public GroupDescriptor(GroupDescriptor descr) {
		// A null source leaves the defaults in place. An IOException is only logged, which can
		// leave the copy partly filled.
		if (descr != null) {
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				descr.writeData(buffer);
				readData(new ByteArrayInputStream(buffer.toByteArray()));
			} catch (IOException ex) {
				log.error("IOException during " + getClass().getName()
						+ " copy constructor. Possible OutOfMemory exception");
			}
		}
	}

	public void setOwnerId(int nOwnerId) {
		ownerId = nOwnerId;
	}

	/**
	 * Reads twelve fields by position, so the order must match writeData exactly; adding a field
	 * means changing both methods identically.
	 */
	public void readData(InputStream is) throws IOException {
		groupId = WireReader.readSignedVarInt(is);
		customerId = WireReader.readSignedVarInt(is);
		groupName = WireReader.readString(is);
		ownerId = WireReader.readSignedVarInt(is);
		newOwnerId = WireReader.readSignedVarInt(is);
		type = WireReader.readSignedVarInt(is);
		isVoiceModerated = WireReader.readSignedVarInt(is);
		isTextModerated = WireReader.readSignedVarInt(is);
		isPositionModerated = WireReader.readSignedVarInt(is);
		isTemporary = WireReader.readSignedVarInt(is);
		isAwesome = WireReader.readSignedVarInt(is);
		onlineMemberCount = WireReader.readSignedVarInt(is);
	}

	/**
	 * Unset flags are written as -1, so the unset state survives a write-then-read round trip.
	 */
	public void writeData(OutputStream wm) throws IOException {
		StreamEncoder.writeSInt32(wm, groupId);
		StreamEncoder.writeSInt32(wm, customerId);
		StreamEncoder.writeString(wm, groupName);
		StreamEncoder.writeSInt32(wm, ownerId);
		StreamEncoder.writeSInt32(wm, newOwnerId);
		StreamEncoder.writeSInt32(wm, type);
		StreamEncoder.writeSInt32(wm, isVoiceModerated);
		StreamEncoder.writeSInt32(wm, isTextModerated);
		StreamEncoder.writeSInt32(wm, isPositionModerated);
		StreamEncoder.writeSInt32(wm, isTemporary);
		StreamEncoder.writeSInt32(wm, isAwesome);
		StreamEncoder.writeSInt32(wm, onlineMemberCount);
	}

	public String toString() {
		return getGroupName();
	}

	/**
	 * Compares only the group id. A null argument throws NullPointerException.
	 */
	public boolean equals(GroupDescriptor group) {
		return group.getGroupId() == getGroupId();
	}

	/**
	 * Ids, name, owners and member count are copied whenever they differ, even if the source never
	 * set them. For example, a source built with the three-argument constructor resets
	 * onlineMemberCount to 0. A flag is copied only when it is set in the source: if this has
	 * isVoiceModerated 1 and g has -1, the value stays 1. Returns false for null or when nothing
	 * differs.
	 */
	public boolean update(GroupDescriptor g) {
		boolean changed = false;
		if (g == null) {
			return changed;
		}

		if (groupId != g.groupId) {
			groupId = g.groupId;
			changed = true;
		}
		if (customerId != g.customerId) {
			customerId = g.customerId;
			changed = true;
		}
		// Compares the names with null in mind: two nulls count as unchanged, while null against a
		// name, in either direction, counts as a change.
		if (groupName == null ? g.groupName != null : !groupName.equals(g.groupName)) {
			groupName = g.groupName;
			changed = true;
		}
		if (ownerId != g.ownerId) {
			ownerId = g.ownerId;
			changed = true;
		}
		if (newOwnerId != g.newOwnerId) {
			newOwnerId = g.newOwnerId;
			changed = true;
		}
		if (g.typeSet() && type != g.type) {
			type = g.type;
			changed = true;
		}
		if (g.voiceModeratedSet() && isVoiceModerated != g.isVoiceModerated) {
			isVoiceModerated = g.isVoiceModerated;
			changed = true;
		}
		if (g.textModeratedSet() && isTextModerated != g.isTextModerated) {
			isTextModerated = g.isTextModerated;
			changed = true;
		}
		if (g.positionModeratedSet()
				&& isPositionModerated != g.isPositionModerated) {
			isPositionModerated = g.isPositionModerated;
			changed = true;
		}
		if (g.temporarySet() && isTemporary != g.isTemporary) {
			isTemporary = g.isTemporary;
			changed = true;
		}
		if (g.awesomeSet() && isAwesome != g.isAwesome) {
			isAwesome = g.isAwesome;
			changed = true;
		}
		if (onlineMemberCount!=g.onlineMemberCount) {
			onlineMemberCount = g.onlineMemberCount;
			changed = true;
		}
		return changed;
	}

	public void setGroupId(int id) {
		groupId = id;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setCustomerId(int id) {
		customerId = id;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setGroupName(String sGroupName) {
		groupName = sGroupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setNewOwnerId(int nOwnerId) {
		newOwnerId = nOwnerId;
	}

	public int getNewOwnerId() {
		return newOwnerId;
	}

	public boolean typeSet() {
		return type != -1;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Reports an unset type as 0 even though typeSet is false, so callers that need to tell the
	 * two apart must check typeSet.
	 */
	public int getType() {
		return type == -1 ? 0 : type;
	}

	/**
	 * Returns a one-letter code for types 0, 1 and 2. Any other value, including the unset -1,
	 * gives a space.
	 */
	public String getTypeModifier() {
		String modifier;
		switch (type) {
		case 0:
			modifier = "O";
			break;
		case 1:
			modifier = "P";
			break;
		case 2:
			modifier = "L";
			break;
		default:
			modifier = " ";
		}
		return modifier;
	}

	public boolean voiceModeratedSet() {
		return isVoiceModerated != -1;
	}

	/**
	 * Stores 1 or 0, which also marks the flag as set for update.
	 */
	public void setVoiceModerated(boolean m) {
		isVoiceModerated = m ? 1 : 0;
	}

	public boolean isVoiceModerated() {
		return isVoiceModerated == 1;
	}

	public boolean textModeratedSet() {
		return isTextModerated != -1;
	}

	public void setTextModerated(boolean m) {
		isTextModerated = m ? 1 : 0;
	}

	public boolean isTextModerated() {
		return isTextModerated == 1;
	}

	public boolean positionModeratedSet() {
		return isPositionModerated != -1;
	}

	public void setPositionModerated(boolean m) {
		isPositionModerated = m ? 1 : 0;
	}

	public boolean isPositionModerated() {
		return isPositionModerated == 1;
	}

	/**
	 * Temporary and awesome have no setters. They change only through readData, update or direct
	 * writes to the public fields.
	 */
	public boolean temporarySet() {
		return isTemporary != -1;
	}

	public boolean isTemporary() {
		return isTemporary == 1;
	}

	public boolean awesomeSet() {
		return isAwesome != -1;
	}

	public boolean isAwesome() {
		return isAwesome == 1;
	}

	public int getonlineMemberCount() {
		return onlineMemberCount;
	}
}
