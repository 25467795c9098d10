/*
 * Carries a buddy's id, status and position-visibility flag and encodes them as three signed
 * integers. readData must consume the values in exactly the order writeData emits them: id,
 * status, visibility.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTBuddyStatusConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BuddyDescriptor extends DescriptorBlock implements
		PTTBuddyStatusConstants {
	private int buddyId;
	/**
	 * Held as an int so it can travel as a signed integer. The boolean setter stores 1 or 0, while
	 * values read from the stream are kept exactly as received.
	 */
	private int currentPositionVisible;
	private int status;

	public int getBuddyId() {
		return buddyId;
	}

	public void setBuddyId(int aBuddyId) {
		this.buddyId = aBuddyId;
	}

	public int getCurrentPositionVisible() {
		return currentPositionVisible;
	}

	public void setCurrentPositionVisible(boolean aCurrentPositionVisible) {
		this.currentPositionVisible = aCurrentPositionVisible ? 1 : 0;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int aStatus) {
		this.status = aStatus;
	}

	/**
	 * Status comes before visibility here, unlike the field declaration order, because the
	 * decoding must mirror writeData.
	 */
	protected void readData(InputStream is) throws IOException {
		buddyId = WireReader.readSignedVarInt(is);
		status = WireReader.readSignedVarInt(is);
		currentPositionVisible = WireReader.readSignedVarInt(is);
	}

	protected void writeData(OutputStream wm) throws IOException {
		StreamEncoder.writeSInt32(wm, buddyId);
		StreamEncoder.writeSInt32(wm, status);
		StreamEncoder.writeSInt32(wm, currentPositionVisible);
	}

}
