/*
 * Sets which change notifications a client subscribes to, as a bit mask of the SUBSCRIBE_
 * constants sent as one unsigned int. The flag helpers test, set and clear bits in that mask
 * before it is written.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTChangeNotificationSubscription extends PTTPrebuiltPacket
{
	/**
	 * Each constant is a distinct bit, so several can be combined with | in one mask.
	 */
	public static final int SUBSCRIBE_BUDDY_POSITION = 0x01;
	public static final int SUBSCRIBE_GROUP_POSITION = 0x02;
	public static final int SUBSCRIBE_BUDDY_STATUS   = 0x04;
	public static final int SUBSCRIBE_BUDDY_GROUP    = 0x08;
	public static final int SUBSCRIBE_GROUP_USERS    = 0x10;
	
	public int subscriptions;
	
	public PTTChangeNotificationSubscription()
	{
	}

	public PTTChangeNotificationSubscription(int subscriptions)
	{
		this.subscriptions = subscriptions;
	}

	public int getCode()
	{
		return PTTProtocol.PTT_CHANGE_NOTIFICATION_SUBSCRIPTION;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		subscriptions = WireReader.readVarInt(in);
	}
	
	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeUInt32(out, subscriptions);
	}

	/**
	 * True only when every bit of flag is set. With subscriptions at 0x05, hasFlag(0x01) is true
	 * but hasFlag(0x03) is false, because 0x05 & 0x03 is 0x01.
	 */
	public boolean hasFlag(int flag)
	{
		return (subscriptions & flag) == flag;
	}

	public void setFlag(int flag)
	{
		subscriptions |= flag;
	}

	public void unsetFlag(int flag)
	{
		// Clears only the given bits and leaves the rest. Clearing a bit that is not set changes
		// nothing.
		subscriptions &= ~flag;
	}
}
