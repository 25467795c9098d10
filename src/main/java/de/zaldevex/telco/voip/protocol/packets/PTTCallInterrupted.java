/*
 * Tells a client its call was interrupted, using one signed int reason code drawn from the
 * INTERRUPT_ constants. The reason is the whole payload, and getReason turns it into a readable
 * message.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTCallInterrupted extends PTTPrebuiltPacket
{
	public static final int INTERRUPT_BUSY =   0x01;
	public static final int INTERRUPT_ADMIN =  0x02;
	public static final int INTERRUPT_SWITCH = 0x03;
	public static final int INTERRUPT_TIMEOUT = 0x04;
	
	public int reason;
	
	/**
	 * Leaves reason at 0, which matches no INTERRUPT_ constant, until setPayload fills it.
	 */
	public PTTCallInterrupted()
	{
	}
	
	public PTTCallInterrupted(int reason)
	{
		this.reason = reason;
	}
	
	public int getCode()
	{
		return PTTProtocol.PTT_CALL_INTERRUPTED;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		reason = WireReader.readSignedVarInt(in);
	}

	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out, reason);
	}

	/**
	 * Codes 1 to 4 get their own messages. Any other value, including 0, yields "unknown reason".
	 */
	public String getReason()
	{
		String result;
		switch (reason)
		{
			case INTERRUPT_BUSY : result = "line is busy"; break;
			case INTERRUPT_ADMIN : result = "interrupted by admin"; break;
			case INTERRUPT_SWITCH : result = "switched group"; break;
			case INTERRUPT_TIMEOUT : result = "timed out"; break;
			default : result = "unknown reason";
		}
		return result;
	}
}
