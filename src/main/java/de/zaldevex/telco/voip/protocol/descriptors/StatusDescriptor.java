/*
 * Describes a presence status: a numeric id, an icon id, a flag bit set and a display name. These
 * are serialized as three signed varints followed by a string. isSelectable counts only ids from
 * STATUS_USER_STATUS_BASE upward, which leaves out the predefined offline, request-default,
 * connection-lost and unknown ids. The flag masks mark PTT activity, active positioning, PC client
 * and mobile status. The copy constructor reuses the wire format by writing the source into memory
 * and decoding it back.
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

public class StatusDescriptor extends DescriptorBlock {
	public static final int STATUS_ID_UNKNOWN = -1;
	public static final int STATUS_ID_OFFLINE = 0;
	public static final int STATUS_ID_REQUEST_DEFAULT = 1;
	public static final int STATUS_ID_CONNECTION_LOST = 2;
	public static final int STATUS_USER_STATUS_BASE = 20;

	public static final int POSITIONING_ACTIVE_MASK = 0x02;
	public static final int PC_STATUS_MASK = 0x04;
	public static final int MOBILE_STATUS_MASK = 0x08;
	public static final int PTT_ACTIVE_MASK = 0x01;

	/**
	 * These shared instances use icon 5 and no flags. Their fields are public, so a change made to
	 * one is seen by every user of the constant.
	 */
	public static final StatusDescriptor STATUS_OFFLINE = new StatusDescriptor(STATUS_ID_OFFLINE, 5, 0, "offline");
	public static final StatusDescriptor STATUS_UNKNOWN = new StatusDescriptor(STATUS_ID_UNKNOWN, 5, 0, "unknown");

	private static final Log log = LogFactory
			.getLog(StatusDescriptor.class);

	public int statusId;
	public int iconId;
	public int flags;
	public String name;

	public StatusDescriptor(int statusId, int iconId, int flags, String name) {
		super();
		this.statusId = statusId;
		this.iconId = iconId;
		this.flags = flags;
		this.name = name;
	}

	public StatusDescriptor() {
		super();
	}

    /**
     * The copy goes through writeData and readData, so it picks up exactly the fields those
     * methods handle. A null source leaves statusId, iconId and flags at 0 and name at null. On
     * IOException the error is logged, and any fields already decoded stay set.
     */
    public StatusDescriptor(StatusDescriptor descriptor) {
        if(descriptor!=null){
            try {
		        ByteArrayOutputStream baos=new ByteArrayOutputStream();
		        descriptor.writeData(baos);
		        readData(new ByteArrayInputStream(baos.toByteArray()));
	        } catch (IOException e) {
		        log.error("IOException during "+getClass().getName()+" copy constructor. Possible OutOfMemory exception");
	        }
        }
    }
	public void readData(InputStream inputStream) throws IOException {
		statusId = WireReader.readSignedVarInt(inputStream);
		iconId = WireReader.readSignedVarInt(inputStream);
		flags = WireReader.readSignedVarInt(inputStream);
		name = WireReader.readString(inputStream);
	}

	public void writeData(OutputStream outputStream) throws IOException {
		StreamEncoder.writeSInt32(outputStream, statusId);
		StreamEncoder.writeSInt32(outputStream, iconId);
		StreamEncoder.writeSInt32(outputStream, flags);
		StreamEncoder.writeString(outputStream, name);
	}

	public String toString() {
		return new StringBuffer().append("<").append(getClass().getName())
				.append(" name=\"").append(name).append("\" statusId=\"")
				.append(statusId).append("\" flags=\"").append(flags)
				.append("\" />").toString();
	}
	
	/**
	 * @return true, if the PC client status flag is set in this status descriptor
	 */
	public boolean isPCClientStatus() {
		return (flags & PC_STATUS_MASK) != 0;
	}
	
	public boolean isPttActive() {
		// True whenever bit 0x01 is set, whatever the other bits hold.
		return (flags & PTT_ACTIVE_MASK) != 0;
	}

	public boolean isSelectable() {
		// For example, 20 gives true, while 2 (connection lost) or -1 (unknown) gives false.
		return statusId >= StatusDescriptor.STATUS_USER_STATUS_BASE;
	}
}
