/*
 * Holds a client's user, customer, group and status ids together with a username and alias, all as
 * public fields. They are encoded as four signed integers followed by two strings. The copy
 * constructor clones through a write-then-read round trip, so it copies exactly what writeData
 * emits. equals compares only the user and customer ids.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientDescriptor extends DescriptorBlock {
	private static final Log log = LogFactory.getLog(ClientDescriptor.class);
	/**
	 * Integer.MIN_VALUE marks the user id as not given when the no-argument constructor is used;
	 * the other ints default to 0.
	 */
	public int userId = Integer.MIN_VALUE;
	public int customerId;
	public int currentGroupId;
	public String username;
	public String alias;
	public int currentStatusId;

	public ClientDescriptor() {
	}

	public ClientDescriptor(int nUserId) {
		userId = nUserId;
	}

	public ClientDescriptor(int nUserId, int nCustomerId, int nGroupId,
			int nStatatusId, String sUserName, String sAlias) {
		userId = nUserId;
		customerId = nCustomerId;
		currentGroupId = nGroupId;
		username = sUserName;
		alias = sAlias;
		currentStatusId = nStatatusId;
	}

	// Copy Constructor
	public ClientDescriptor(ClientDescriptor descr) {
		// Encodes the source into a byte buffer and decodes it back into this object, which copies
		// all six fields. A null source leaves the defaults in place, with userId at MIN_VALUE. An
		// IOException is only logged, which can leave the object partly filled.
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
	 * Reads four ints and then two strings; the order is positional and must match writeData.
	 */
	public void readData(InputStream is) throws IOException {
		userId = WireReader.readSignedVarInt(is);
		customerId = WireReader.readSignedVarInt(is);
		currentGroupId = WireReader.readSignedVarInt(is);
		currentStatusId = WireReader.readSignedVarInt(is);
		username = WireReader.readString(is);
		alias = WireReader.readString(is);
	}

	public void writeData(OutputStream wm) throws IOException {
		StreamEncoder.writeSInt32(wm, userId);
		StreamEncoder.writeSInt32(wm, customerId);
		StreamEncoder.writeSInt32(wm, currentGroupId);
		StreamEncoder.writeSInt32(wm, currentStatusId);
		StreamEncoder.writeString(wm, username);
		StreamEncoder.writeString(wm, alias);
	}

	/**
	 * Group and status ids are not included in this text.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("<ClientDescriptor user=\"");
		buff.append(username);
		buff.append("\" alias=\"");
		buff.append(alias);
		buff.append("\" customerid=\"");
		buff.append(customerId);
		buff.append("\" userid=\"");
		buff.append(userId);
		buff.append("\" />");
		return buff.toString();
	}

	/**
	 * Compares only userId and customerId, so username, alias, group and status are ignored. A
	 * null argument throws NullPointerException.
	 */
	public boolean equals(ClientDescriptor descr2) {
		return descr2.userId == this.userId
				&& descr2.customerId == this.customerId;
	}
}
