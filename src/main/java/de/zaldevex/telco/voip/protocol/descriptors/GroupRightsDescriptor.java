/*
 * Holds a member's status together with operator, moderator and muted flags as tri-state ints,
 * where -1 means not set, encoded as four signed integers. update merges only the fields set in
 * the source. copyTo overwrites all four fields of the target unconditionally. The copy
 * constructor clones through a write-then-read round trip.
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

public class GroupRightsDescriptor extends DescriptorBlock implements
		PTTUserGroupStatusConstants {
	public static final Log log = LogFactory
			.getLog(GroupRightsDescriptor.class);
	/**
	 * -1 means not set. The boolean setters store 1 or 0, and the is* methods treat anything but 1
	 * as false, so an unset flag reads as false.
	 */
	private int status = -1;
	private int operator = -1;
	private int moderator = -1;
	private int muted = -1;

	public GroupRightsDescriptor() {
	}

	/**
	 * Sets only the status; the three flags stay at -1.
	 */
	public GroupRightsDescriptor(int st) {
		status = st;
	}

	// Copy Constructor
	public GroupRightsDescriptor(GroupRightsDescriptor descr) {
		// A null source keeps all four fields at -1. An IOException is only logged, which can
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

	/**
	 * Copies the raw values including -1, so a field unset here clears the target's value, unlike
	 * update. A null target throws NullPointerException.
	 */
	public void copyTo(GroupRightsDescriptor descr) {
		descr.status = status;
		descr.operator = operator;
		descr.moderator = moderator;
		descr.muted = muted;
	}

	public boolean isModerator() {
		return moderator == 1;
	}

	public void setModerator(boolean n) {
		moderator = n ? 1 : 0;
	}

	public boolean moderatorSet() {
		return moderator != -1;
	}

	public boolean isMuted() {
		return muted == 1;
	}

	public void setMuted(boolean m) {
		muted = m ? 1 : 0;
	}

	public boolean mutedSet() {
		return muted != -1;
	}

	public boolean isOperator() {
		return operator == 1;
	}

	public void setOperator(boolean o) {
		operator = o ? 1 : 0;
	}

	public boolean operatorSet() {
		return operator != -1;
	}

	public int getStatus() {
		return status;
	}

	public boolean statusSet() {
		return status != -1;
	}

	public void setStatus(int s) {
		status = s;
	}

	/**
	 * Only status 4 counts; every other value, including the unset -1, gives false.
	 */
	public boolean isStatusBanned() {
		return status == 4;
	}

	/**
	 * Reads four fields by position, in the same order writeData writes them.
	 */
	protected void readData(InputStream is) throws IOException {
		status = WireReader.readSignedVarInt(is);
		operator = WireReader.readSignedVarInt(is);
		moderator = WireReader.readSignedVarInt(is);
		muted = WireReader.readSignedVarInt(is);
	}

	protected void writeData(OutputStream wm) throws IOException {
		StreamEncoder.writeSInt32(wm, status);
		StreamEncoder.writeSInt32(wm, operator);
		StreamEncoder.writeSInt32(wm, moderator);
		StreamEncoder.writeSInt32(wm, muted);
	}

	public String toString() {
		return "<GroupRightsDescriptor status=\"" + status + "\" op=\""
				+ operator + "\" mod=\"" + moderator + "\" muted=\"" + muted
				+ "\" />";
	}

	/**
	 * Copies a field only when it is set in n and differs. Take this as status 2, op 1, mod 0,
	 * muted -1 and n as status -1, op 0, mod 0, muted 1. Status stays 2 because n's is unset, op
	 * becomes 0, mod is unchanged and muted becomes 1, so it returns true. A null argument returns
	 * false.
	 */
	public boolean update(GroupRightsDescriptor n) {
		boolean changed = false;
		if (n == null) {
			return changed;
		}
		if (n.statusSet() && status != n.status) {
			status = n.status;
			changed = true;
		}
		if (n.operatorSet() && operator != n.operator) {
			operator = n.operator;
			changed = true;
		}
		if (n.moderatorSet() && moderator != n.moderator) {
			moderator = n.moderator;
			changed = true;
		}
		if (n.mutedSet() && muted != n.muted) {
			muted = n.muted;
			changed = true;
		}
		return changed;
	}
}
