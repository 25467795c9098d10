/*
 * Signals that a call has ended by sending a type and, optionally, the id of the call. The flags
 * field records whether the call id is present. The payload reader and writer include the id only
 * when FLAG_CALLID_SET is set.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTStopCall extends PTTPrebuiltPacket 
{
	public static final int FLAG_CALLID_SET = 1;
	
	public int type;
	public int flags;
	public int callId;
	
	public PTTStopCall()
	{
		this.type = 0;
		this.flags = 0;
	}
	
	public PTTStopCall(int type)
	{
		this.type = type;
		this.flags = 0;
	}
	
	public PTTStopCall(int type, int callId)
	{
		// Negative ids are refused here, but setCallId does no such check.
		if(callId < 0)
			throw new IllegalArgumentException("invalid call id");
		this.type = type;
		// Uses setCallId so the presence flag is set together with the id; flags starts at 0 as
		// the int field default.
		setCallId(callId);
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_CALL_FINISHED;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		type = WireReader.readSignedVarInt(iStream);
		// flags has to be read before the id, because it decides whether an id follows.
		flags = WireReader.readVarInt(iStream);
		if(hasFlag(FLAG_CALLID_SET))
			callId = WireReader.readSignedVarInt(iStream);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException 
	{
		StreamEncoder.writeSInt32(oStream, type);
		StreamEncoder.writeUInt32(oStream, flags);
		if(hasFlag(FLAG_CALLID_SET))
			StreamEncoder.writeSInt32(oStream, callId);
	}

	/**
	 * Setting the id also sets its flag, so the next writePayload includes the id; unsetFlag can
	 * drop it from the wire again without clearing the value.
	 */
	public void setCallId(int callId)
	{
		this.callId = callId;
		setFlag(FLAG_CALLID_SET);
	}

	public boolean hasFlag(int flag)
	{
		return ((flags & flag) == flag);
	}

	public void setFlag(int flag)
	{
		this.flags |= flag;
	}
	
	public void unsetFlag(int flag)
	{
		this.flags &= ~flag;
	}	
}
