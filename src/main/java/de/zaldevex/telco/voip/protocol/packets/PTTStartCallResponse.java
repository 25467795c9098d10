/*
 * Carries the answer to a start-call request: an ok or denied result, a type, and an optional call
 * id and reason code. Two bits in flags record which optional fields are present. setCallId and
 * setReason set those bits. setPayload and writePayload handle an optional field only when its bit
 * is set. The wire order is result, type, flags, then the call id, then the reason.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTStartCallResponse extends PTTPrebuiltPacket 
{
	public static final boolean RESULT_OKAY = true;
	public static final boolean RESULT_DENIED = false;
	
	/**
	 * Reason codes travel only when FLAG_REASON_SET is set; on a fresh instance getReason returns
	 * 0, which is REASON_UNKNOWN, if no reason was set or read.
	 */
	public static final int REASON_UNKNOWN = 0;
	public static final int REASON_GROUP_BUSY = 1;
	public static final int REASON_MAX_DELAY = 2;
	public static final int REASON_NO_RECEIVER_FOUND = 3;
	public static final int REASON_NO_GROUP = 4;
	public static final int REASON_MUTED = 5;
	public static final int REASON_ALREADY_ACTIVE = 6;
	public static final int REASON_DENIED = 7;
	
	/**
	 * These are separate bits, so both can be set at once; for example, flags 3 means a call id
	 * and then a reason follow on the wire.
	 */
	public static final int FLAG_CALLID_SET = 1;
	public static final int FLAG_REASON_SET = 2;

	private boolean result;
	private int type;
	private int callId;
	private int flags;
	private int reason;
	
	public PTTStartCallResponse()
	{
		
	}
	
	public PTTStartCallResponse(boolean result, int type)
	{
		this.result = result;
		this.type = type;
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_STARTCALL_RESPONSE;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException
	{
		result = WireReader.readBoolean(iStream);
		type = WireReader.readSignedVarInt(iStream);
		// flags has to be read before the optional fields, because it decides which of them
		// follow; the call id always comes before the reason.
		flags = WireReader.readVarInt(iStream);
		if(hasFlag(FLAG_CALLID_SET))
			callId = WireReader.readSignedVarInt(iStream);
		if(hasFlag(FLAG_REASON_SET))
			reason = WireReader.readSignedVarInt(iStream);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException
	{
		StreamEncoder.writeBoolean(oStream, result);
		StreamEncoder.writeSInt32(oStream, type);
		StreamEncoder.writeUInt32(oStream, flags);
		if(hasFlag(FLAG_CALLID_SET))
			StreamEncoder.writeSInt32(oStream, callId);
		if(hasFlag(FLAG_REASON_SET))
			StreamEncoder.writeSInt32(oStream, reason);
	}

	public void setCallId(int callId)
	{
		setFlag(FLAG_CALLID_SET);
		this.callId = callId;
	}
	
	public void setReason(int reason)
	{
		setFlag(FLAG_REASON_SET);
		this.reason = reason;
	}
	
	public int getType()
	{
		return type;
	}

	public boolean isOK()
	{
		return result;
	}

	public int getCallId()
	{
		return callId;
	}

	/**
	 * Returns true only if every bit of flag is set, so a combined mask such as 3 needs both bits.
	 */
	public boolean hasFlag(int flag)
	{	
		return ((this.flags & flag) == flag);
	}

	public void setFlag(int flag)
	{
		this.flags |= flag;
	}
	
	public void unsetFlag(int flag)
	{
		this.flags &= ~flag;
	}

	public int getReason() 
	{
		return reason;
	}
}
