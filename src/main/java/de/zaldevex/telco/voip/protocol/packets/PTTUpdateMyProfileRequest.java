/*
 * Builds and parses the update-my-profile request, whose payload starts with a bit mask saying
 * which optional parts follow: a password pair, a settings descriptor and an avatar. getPayload
 * sets a mask bit for each non-null part and writes the parts in bit order. setPayload reads the
 * mask and then each flagged part in that same order, so the two methods must keep the order in
 * step. The avatar is not copied into the buffer. Its declared length is written last and its
 * stream is chained after the buffered bytes, so it has to be the final part.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.SettingsDescriptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTUpdateMyProfileRequest extends PTTPacket {
	
	/**
	 * The password is set.
	 */
	public static final int FLAG_PASSWORD_SET = 1;
	
	/**
	 * The settings are set.
	 */
	public static final int FLAG_SETTINGS_SET = 2;
	
	/**
	 * The avatar is set.
	 */
	public static final int FLAG_AVATAR_SET = 4;	
	
	/**
	 * Either both passwords are null or both are set, because setPassword enforces this; they are
	 * written only as a pair.
	 */
	private String	oldPassword, newPassword;
	/**
	 * The byte count sent ahead of the avatar. It comes from the caller and is never checked
	 * against what the avatar stream yields.
	 */
	private int		avatarLength;
	private SettingsDescriptor settings	= null;
	private InputStream avatar			= null;
	
	/**
	 * @param settings the settings to set
	 */
	public void setSettings (SettingsDescriptor settings) {
		this.settings = settings;
	}
	
	/**
	 * @return the settings
	 */
	public SettingsDescriptor getSettings() {
		return settings;
	}
	
	/**
	 * @return the avatar
	 */
	public InputStream getAvatar() {
		return avatar;
	}

	/**
	 * The stream is kept unread and is consumed only when the payload from getPayload is read; the
	 * receiver reads exactly length bytes as the avatar.
	 */
	public void setAvatar (int length, InputStream avatar) {
		this.avatarLength = length;
		this.avatar = avatar;
	}
	
	/**
	 * @return the oldPassword
	 */
	public String getOldPassword() {
		return oldPassword;
	}
	/**
	 * @return the newPassword
	 */
	public String getNewPassword() {
		return newPassword;
	}
	/**
	 * Sets old and new password to the given values.
	 */
	public void setPassword(String oldPassword, String newPassword) {
		// Both null clears the password part, while exactly one null throws, since old and new
		// travel only together.
		if (oldPassword == null && newPassword == null) {
			this.oldPassword = this.newPassword = null;
		} else if (oldPassword == null || newPassword == null) {
			throw new IllegalArgumentException ("password");
		} else {
			this.oldPassword = oldPassword;
			this.newPassword = newPassword;
		}
	}

	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#getCode()
	 */
	@Override
	public int getCode() {
		return PTTProtocol.PTT_UPDATE_MY_PROFILE_REQUEST;
	}

	/**
	 * @see PTTPacket#getPayload()
	 */
	@Override
	public InputStream getPayload () throws IOException {
		// Example: with settings and an avatar but no passwords, the mask is 2 | 4 = 6.
		int			 		extensions	= 0;
		
		ByteArrayOutputStream baos 		= new ByteArrayOutputStream ();
		
		/* compute extensions */
		if (oldPassword != null && newPassword != null) {
			extensions |= FLAG_PASSWORD_SET;
		}
		if (settings != null) {
			extensions |= FLAG_SETTINGS_SET;
		}			
		if (avatar != null) {
			extensions |= FLAG_AVATAR_SET;
		}		
		
		/* write extension mask */
		StreamEncoder.writeUInt32(baos, extensions);

		/* write extensions  */
		if (oldPassword != null && newPassword != null) {
			// The old password goes before the new one, matching the order in which setPayload
			// reads them.
			StreamEncoder.writeString(baos, oldPassword);
			StreamEncoder.writeString(baos, newPassword);
		}		

		if (settings != null) {
			StreamEncoder.writeDescriptorBlock ( baos, settings );
		}		
		
		InputStream is;
		
		// Without an avatar the payload is just the buffered bytes; with one, its length is
		// buffered last and the avatar stream is appended behind it.
		if (avatar == null) {
			is = new ByteArrayInputStream (baos.toByteArray() );
		} else {
			/* write length as last param */
			StreamEncoder.writeUInt32	(baos, avatarLength);
			
			/* chain lists */
			is = new ChainedInputStream ( new ByteArrayInputStream (baos.toByteArray()), avatar);
		}
		
		return is;
	}
	
	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#getPriority()
	 */
	@Override
	public int getPriority() {
		return 2;
	}	

	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#setPayload(com.elvirix.obfuscated.SegmentedInputStream)
	 */
	@Override
	public void setPayload(SegmentedInputStream input) throws IOException {
		// The mask decides which of the following reads happen; a mask of 0 leaves every field
		// untouched.
		int extensions	= WireReader.readVarInt(input);
		
		// The bits are tested in the writer's order, so a mask of 6 skips the passwords and reads
		// the settings and then the avatar.
		if ((extensions & FLAG_PASSWORD_SET) > 0) {
			oldPassword		= WireReader.readString(input);
			newPassword		= WireReader.readString(input);
		}
		
		if ((extensions & FLAG_SETTINGS_SET) > 0) {
			settings = new SettingsDescriptor ();
			WireReader.readDescriptor ( input, settings );
		} 
		
		if ((extensions & FLAG_AVATAR_SET) > 0) {
			avatarLength	= WireReader.readVarInt(input);
			// The avatar becomes a segment of avatarLength bytes taken from the input instead of a
			// copied array.
			avatar			= input.readSegment(avatarLength);
		}
	}
}
