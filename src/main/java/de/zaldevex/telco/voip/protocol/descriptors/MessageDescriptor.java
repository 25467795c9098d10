/*
 * Describes one message on the wire: root id, message id, type and subtype, flags and parent id,
 * followed by an optional sender, attribute block and recipient list. writeData first emits a
 * bitmask saying which optional parts follow, and readData uses the same mask to decide which
 * parts to decode, so the two methods must keep the same field order. The full constructor
 * validates type, flags and parent id, while the no-argument one leaves every field for readData
 * to fill.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class MessageDescriptor extends DescriptorBlock {

	
	/**
	 * Bits of the presence mask written before the fixed fields; e.g. a message with a sender and
	 * recipients but no attributes writes 1 | 4 = 5.
	 */
	public static final int SENDER_PRESENT_BIT = (1<<0);
	public static final int ATTRIBUTES_PRESENT_BIT = (1<<1);
	public static final int RECIPIENTS_PRESENT_BIT = (1<<2);
	
	
	// message id
	private int messageId;
		
	private int rootId; 
	
	// type of message
	private MessageType type;


	// flags for processing this message
	private int flags;

	// id of parent message
	private int parentId;

	// sender information
	private MessageSenderDescriptor sender = null;
	
	
	private MessageAttributes attributes = null;
	
	// vector of recipients for this message
	private Vector recipientList = null;
			
		
		
	public MessageDescriptor() throws IOException {
	}

	public MessageDescriptor(final int rootId, final int messageId, final MessageType type,
			final int flags, final int parentId) {
		
		
		if(type == null) {
			throw new IllegalArgumentException("type is null");
		}
		
		if(flags < 0 ) {
			throw new IllegalArgumentException("flags is negative");
		}
		
		if(parentId < 0){
			throw new IllegalArgumentException("parent id is negative");
		}
		
		this.type = type;
		this.rootId = rootId;
		this.messageId = messageId;
		this.flags = flags;
		this.parentId = parentId;
	}

	
	public int getFlags() {
		return flags;
	}

	public int getParentId() {
		return parentId;
	}

	
	public MessageSenderDescriptor getSender(){
		return this.sender;
	}
	
	public void setSender(final MessageSenderDescriptor sender){
		this.sender = sender;
	}
	

	public MessageAttributes getAttributes() {
		return attributes;
	}
	
	
	public void setAttributes(final MessageAttributes attributes) {
		this.attributes = attributes;
	}
	

	public int getMessageId() {
		return this.messageId;
	}
	
	public void setMessageId(final int messageId) {
		this.messageId = messageId;
	}

	
	public Vector getRecipients() {
		return recipientList;
	}
	
	/**
	 * Requires a non-null recipient list and an index below its size, and the element is cast, so
	 * the list must hold only MessageRecipientDescriptor instances.
	 */
	public MessageRecipientDescriptor getRecipient(final int i) {
		return (MessageRecipientDescriptor) recipientList.elementAt(i);
	}
	
	public void setRecipients(final Vector recipients) {
		this.recipientList = recipients;
	}
	

	public int getRootId() {
		return this.rootId;
	}

	
	public void setRootId(final int rootId) {
		this.rootId = rootId;
	}
	
	
	public MessageType getType() {
		return type;
	}


	/**
	 * Dereferences type, so it needs an instance built with the full constructor or filled by
	 * readData first.
	 */
	@Override
	protected void writeData(final OutputStream os) throws IOException {
		int attr = 0;
		
		if(this.sender != null){
			attr |= SENDER_PRESENT_BIT;
		}
		if(this.attributes != null){
			attr |= ATTRIBUTES_PRESENT_BIT;
		}
		if(this.recipientList != null){
			attr |= RECIPIENTS_PRESENT_BIT;
		}
		
		// The mask goes first because readData needs it before it reaches the optional parts.
		StreamEncoder.writeUInt32(os, attr);
				
		StreamEncoder.writeSInt32(os, this.rootId);

		///// write message id
		StreamEncoder.writeSInt32(os, this.messageId);
		
		///// write type info
		StreamEncoder.writeSInt32(os, this.type.getType());
		StreamEncoder.writeSInt32(os, this.type.getSubType());
		
		//////
		StreamEncoder.writeUInt32(os, this.flags);
		
		StreamEncoder.writeSInt32(os, this.parentId);
		
		//// write sender, attributes
		if (this.sender != null) {
			this.sender.writeTo(os);
		}
				
		if (this.attributes != null) {
			this.attributes.writeTo(os);
		}
		
		// The recipient count precedes the entries so readData knows how many to decode; an empty
		// list still sets the presence bit and writes a count of 0, unlike a null list.
		if (this.recipientList != null) {					
			StreamEncoder.writeUInt32(os, recipientList.size());
			
			for (int i = 0; i < recipientList.size(); ++i)
			{
				final MessageRecipientDescriptor recipient = (MessageRecipientDescriptor) recipientList.elementAt(i);
				recipient.writeTo(os);
			}
		}
		
	}

	@Override
	protected void readData(final InputStream is) throws IOException {				
		final int attr = WireReader.readVarInt(is);
		
		
		this.rootId = WireReader.readSignedVarInt(is);		
		
		this.messageId = WireReader.readSignedVarInt(is);		
		
		final int type = WireReader.readSignedVarInt(is);
		final int subType = WireReader.readSignedVarInt(is);

		// MessageType rejects a non-positive type or a negative subtype, so decoding such values
		// throws IllegalArgumentException.
		this.type = new MessageType(type, subType);		
		// Flags and parent id are taken as read, without the constructor's non-negative checks.
		this.flags = WireReader.readVarInt(is);	
		
		this.parentId = WireReader.readSignedVarInt(is);		
		
		//// read sender
		if((attr&SENDER_PRESENT_BIT) != 0){
			this.sender = new MessageSenderDescriptor();
			this.sender.readFrom(is);			
		}
		
		
		if((attr & ATTRIBUTES_PRESENT_BIT) != 0){		
			this.attributes = new MessageAttributes();
			this.attributes.readFrom(is);
		}
		
		// Each recipient reads its own fields in turn, so the count N read next must equal the
		// number of entries written.
		if((attr & RECIPIENTS_PRESENT_BIT) != 0){		
			this.recipientList = new Vector();	

			//read number of recipients
			final int N = WireReader.readVarInt(is);
			for (int i = 0; i < N; ++i) {
				final MessageRecipientDescriptor recipient = new MessageRecipientDescriptor();
				recipient.readFrom(is);
				this.recipientList.addElement(recipient);
			}
		}
	}


	

}
