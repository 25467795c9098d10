/*
 * Links a user id to a group id together with a nested GroupRightsDescriptor. They are encoded as
 * two signed integers followed by the rights block. isOperatorRequest derives its answer from the
 * rights status.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupMemberDescriptor extends DescriptorBlock implements
		PTTUserGroupStatusConstants {
	private static final Log log = LogFactory
			.getLog(GroupMemberDescriptor.class);

	private int groupId;
	private int userId;
	/**
	 * The initializer creates a fresh instance with every field at -1. readData fills this
	 * instance in place rather than replacing it.
	 */
	private GroupRightsDescriptor rights = new GroupRightsDescriptor();

	public GroupMemberDescriptor() {
	}

	/**
	 * Stores the given rights reference as it is, so the caller and this descriptor share one
	 * object. With null rights, isOperatorRequest throws NullPointerException.
	 */
	public GroupMemberDescriptor(int groupId, int userId,
			GroupRightsDescriptor rights) {
		this.groupId = groupId;
		this.userId = userId;
		this.rights = rights;
	}

	// Copy Constructor
	public GroupMemberDescriptor(GroupMemberDescriptor descr) {
		// Because the field initializer runs first, readData decodes into a new rights object
		// owned by the copy, so the copy does not share the source's rights. A null source leaves
		// both ids at 0.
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

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int id) {
		groupId = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int id) {
		userId = id;
	}

	public GroupRightsDescriptor getRights() {
		return rights;
	}

	public void setRights(GroupRightsDescriptor d) {
		rights = d;
	}

	/**
	 * The rights are decoded into the existing instance, so any outside holder of that reference
	 * sees the new values.
	 */
	protected void readData(InputStream is) throws IOException {
		groupId = WireReader.readSignedVarInt(is);
		userId = WireReader.readSignedVarInt(is);
		WireReader.readDescriptor(is, rights);
	}

	protected void writeData(OutputStream wm) throws IOException {
		StreamEncoder.writeSInt32(wm, groupId);
		StreamEncoder.writeSInt32(wm, userId);
		StreamEncoder.writeDescriptorBlock(wm, rights);
	}

	/**
	 * True only when the rights status equals GROUP_STATUS_REQUESTED.
	 */
	public boolean isOperatorRequest() {
		return rights.getStatus() == GROUP_STATUS_REQUESTED;
	}
}
