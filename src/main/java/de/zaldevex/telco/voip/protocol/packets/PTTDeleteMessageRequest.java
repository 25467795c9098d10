/*
 * Asks to delete one message, naming it by a root id and a message id, which are written and read
 * as two signed ints in that order. newResponse builds the matching PTTUpdateMessageResponse from
 * this packet's id, a caller-supplied result and an empty string.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTDeleteMessageRequest extends PTTPrebuiltPacket
{
	private int rootId;
	private int messageId;
	
	public PTTDeleteMessageRequest()
	{	
	}
	
	public PTTDeleteMessageRequest(int rootId, int messageId)
	{
		this.rootId = rootId;
		this.messageId = messageId;
	}
	
	public int getCode()
	{
		return PTTProtocol.PTT_DELETE_MESSAGE_REQ;
	}
	
	public int getMessageId()
	{
		return messageId;
	}
	
	public int getRootId()
	{
		return rootId;
	}

	public void setPayload(SegmentedInputStream in) throws IOException
	{
		rootId = WireReader.readSignedVarInt(in);
		messageId = WireReader.readSignedVarInt(in);
	}
	
	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out,rootId);
		StreamEncoder.writeSInt32(out,messageId);
	}

	/**
	 * The third argument is always the empty string here; only result varies between calls.
	 */
	public PTTUpdateMessageResponse newResponse(int result)
	{
		return new PTTUpdateMessageResponse(getId(), result, "");	
	}
}
