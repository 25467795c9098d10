/*
 * Answers a message submission with either success data or a failure. A result of 0 means success
 * and carries a root id and a message id. A positive result carries a failure reason text instead.
 * Each constructor builds one of these two forms and checks its arguments. The payload methods
 * branch on the result to choose which fields follow it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateMessageResponse extends PTTPrebuiltPacket implements PTTErrorCodes
{
	private int result;
	private int rootId;
	private int messageId;
	private String failureReason;
	
	public PTTUpdateMessageResponse()
	{
		
	}
	
	public PTTUpdateMessageResponse(int requestId, int result, String failureReason)
	{
		if(requestId < 0)
			throw new IllegalArgumentException("negative request id");
		// Failure form: result must be above 0, because 0 is reserved for success.
		if(result <= 0)
			throw new IllegalArgumentException("wrong result code");
		
		setRequestId(requestId);
		this.result = result;
		this.failureReason = failureReason;
	}
	
	public PTTUpdateMessageResponse(int requestId, int rootId, int messageId)
	{
		if(requestId < 0)
			throw new IllegalArgumentException("negative request id");
		// Success form: result is fixed at 0, and both ids must be zero or greater.
		if((rootId < 0) || (messageId < 0))
			throw new IllegalArgumentException("wrong message id");
		
		setRequestId(requestId);
		this.result = 0;
		this.rootId = rootId;
		this.messageId = messageId;
	}
	
	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_SUBMIT_MESSAGE_RESPONSE;
	}
	
	public boolean isSuccessful()
	{
		return (result == 0);
	}
	
	public String getFailureReason()
	{
		return failureReason;
	}
	
	public int getMessageId()
	{
		return messageId;
	}
	
	public int getRootId()
	{
		return rootId;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException
	{
		result = WireReader.readSignedVarInt(iStream);
		// This branch decides what follows the result: the two ids for result 0, and a string for
		// any other value.
		if(isSuccessful())
		{
			rootId = WireReader.readSignedVarInt(iStream);
			messageId = WireReader.readSignedVarInt(iStream);
		}
		else
			failureReason = WireReader.readString(iStream);
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException
	{
		StreamEncoder.writeSInt32(oStream, result);
		// A positive result writes the reason text; a result of 0 writes the root id and the
		// message id, which matches the success branch in setPayload.
		if(result > 0)
			StreamEncoder.writeString(oStream, failureReason);
		else
		{
			StreamEncoder.writeSInt32(oStream, rootId);
			StreamEncoder.writeSInt32(oStream, messageId);
		}
	}
}
