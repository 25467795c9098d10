/*
 * Submits a message made of a message descriptor followed by its message parts. It extends the
 * base packet directly instead of the prebuilt one. It builds its payload as a stream that chains
 * the serialized descriptor with the parts' own payload, and it parses in the same order. It can
 * also create the matching update-message response for its request id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTSubmitMessageRequest extends PTTPacket
{
	private MessageDescriptor message = null;
	/**
	 * Created up front so getParts and close have an object to work on, even on a fresh instance.
	 */
	private MessageParts parts = new MessageParts();
	
	public PTTSubmitMessageRequest()
	{
		
	}

	public PTTSubmitMessageRequest(MessageDescriptor desc)
	{
		if(desc == null)
			throw new IllegalArgumentException("message is null");
		this.message = desc;
	}

	@Override
	public int getCode() 
	{
		return PTTProtocol.PTT_SUBMIT_MESSAGE_REQUEST;
	}

	@Override
	public int getPriority()
	{
		return 2;
	}

	public MessageDescriptor getMessage() 
	{
		return message;
	}

	@Override
	public InputStream getPayload() throws IOException
	{
		// The descriptor is serialized fully into memory first, and the parts are chained after it
		// as a stream, so the descriptor bytes always come before the parts.
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		message.writeTo(tmp);
		return new ChainedInputStream
				(
					new ByteArrayInputStream(tmp.toByteArray()),
					parts.getPayload()
				);
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException 
	{
		message = new MessageDescriptor();
		// The descriptor has to be read before the parts, which matches the order in which
		// getPayload emits them.
		message.readFrom(iStream);
		parts.setPayload(iStream);
	}
	
	public void close()
	{
		parts.close();
	}

	public MessageParts getParts()
	{
		return parts;
	}
	
	public PTTUpdateMessageResponse newResponse(int result)
	{
		// result must be positive, because that constructor throws for a result of 0 or below; the
		// failure reason is sent as an empty string.
		return new PTTUpdateMessageResponse(getId(), result ,"");
	}
}
