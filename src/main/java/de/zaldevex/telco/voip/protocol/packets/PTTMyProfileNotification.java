/*
 * Sends the user's own profile, made of an optional settings descriptor and an optional avatar
 * stream. A leading flags word tells which parts follow: bit 0x2 for settings and bit 0x4 for the
 * avatar, so both present gives 6. getPayload writes the flags, the settings, then the avatar
 * length, and chains the avatar stream behind this buffered header. setPayload reads the parts
 * back in the same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.SettingsDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTMyProfileNotification extends PTTPacket {

	private SettingsDescriptor settings = null;
	private InputStream avatar = null;
	private int avatarLength;

	public void setSettings(SettingsDescriptor settings) {
		this.settings = settings;
	}

	public SettingsDescriptor getSettings() {
		return settings;
	}

	public InputStream getAvatar() {
		return avatar;
	}

	/**
	 * The length is written ahead of the avatar and the receiver passes it to readSegment, so it
	 * has to equal the number of bytes the stream delivers.
	 */
	public void setAvatar(int len, InputStream is) {
		avatarLength = len;
		this.avatar = is;
	}

	public int getCode() {
		return PTTProtocol.PTT_MY_PROFILE_NOTIFICATION;
	}

	public InputStream getPayload() throws IOException {
		// payload
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// flags
		int flags = 0;
		if (settings != null)
			flags |= 0x00000002;
		if (avatar != null)
			flags |= 0x00000004;
		StreamEncoder.writeUInt32(os, flags);

		// settings
		if (settings != null)
			StreamEncoder.writeDescriptorBlock(os, settings);

		// avatar
		if (avatar == null)
			return new ByteArrayInputStream(os.toByteArray());
		else {
			StreamEncoder.writeUInt32(os, avatarLength);
			return new ChainedInputStream(
					new ByteArrayInputStream(os.toByteArray()), avatar);
		}
	}

	public int getPriority() {
		return 0x00000002;
	}

	/**
	 * Parts whose flag is clear are not reset, so an instance that already held settings or an
	 * avatar keeps them.
	 */
	public void setPayload(SegmentedInputStream s) throws IOException {
		// flags
		int flags = WireReader.readVarInt(s);
		// settings
		if ((flags & 0x00000002) != 0) {
			settings = new SettingsDescriptor();
			WireReader.readDescriptor(s, settings);
		}

		if ((flags & 0x00000004) != 0) {
			// avatar
			avatarLength = WireReader.readVarInt(s);
			avatar = s.readSegment(avatarLength);
		}
	}
}
