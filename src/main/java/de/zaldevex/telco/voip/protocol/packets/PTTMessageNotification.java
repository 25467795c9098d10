/*
 * Tells a client that a message was created or changed, deleted, or detached, and carries the
 * message descriptor plus its attached parts. getPayload writes the type, then a delete reason
 * only for types from TYPE_DELETED_BASE upward, then the descriptor, and chains the parts stream
 * after them. setPayload reads the same sequence, so both sides rely on the type to know whether a
 * reason string is present. The parts object is created with the packet, filled by setPayload and
 * released by close.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.MessageDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageParts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTMessageNotification extends PTTPacket {
	public static final int TYPE_NEW_OR_CHANGED = 1;
	/**
	 * Types at or above this value (deleted and detached) carry a reason string on the wire; the
	 * constructor rejects a non-null reason for lower types such as TYPE_NEW_OR_CHANGED.
	 */
	public static final int TYPE_DELETED_BASE = 2;
	public static final int TYPE_DELETED = 2;
	public static final int TYPE_DETACHED = 3;

	private MessageParts parts = new MessageParts();

	private int notificationType;
	private String deleteReason;
	private MessageDescriptor message;

	public PTTMessageNotification() {
	}

	public PTTMessageNotification(int notificationType, String deleteReason,
			MessageDescriptor message) {
		if (message == null)
			throw new IllegalArgumentException("message is null");

		if (notificationType < TYPE_DELETED_BASE && deleteReason != null)
			throw new IllegalArgumentException("delete reason unexpected");

		this.notificationType = notificationType;
		this.deleteReason = deleteReason;
		this.message = message;
	}

	public int getCode() {
		return PTTProtocol.PTT_MESSAGE_NOTIFICATION;
	}

	public int getPriority() {
		return 2;
	}

	public String getDeleteReason() {
		return deleteReason;
	}

	public MessageDescriptor getMessage() {
		return message;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public InputStream getPayload() throws IOException {
		// payload
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// notificationType
		StreamEncoder.writeSInt32(os, notificationType);

		// deleteReason
		if (notificationType >= TYPE_DELETED_BASE)
			StreamEncoder.writeString(os, deleteReason);

		// message
		message.writeTo(os);

		// parts
		return new ChainedInputStream(new ByteArrayInputStream(os
				.toByteArray()), parts.getPayload());
	}

	/**
	 * Reads in the same order getPayload writes. For types below TYPE_DELETED_BASE the reason is
	 * set to null instead of read, so a reused instance does not keep an earlier reason.
	 */
	public void setPayload(SegmentedInputStream s) throws IOException {
		// notificationType
		notificationType = WireReader.readSignedVarInt(s);

		// deleteReason
		if (notificationType < TYPE_DELETED_BASE)
			deleteReason = null;
		else
			deleteReason = WireReader.readString(s);

		// message
		message = new MessageDescriptor();
		message.readFrom(s);

		// parts
		parts.setPayload(s);
	}

	public void close() {
		parts.close();
	}

	public MessageParts getParts() {
		return parts;
	}
	
	/**
	 * Needs message to be set, either by the constructor or by setPayload, because it reads the
	 * root and message ids from it.
	 */
	public String toString() {
		return "PTTMessageNotification {n="+this.notificationType+", r="+this.message.getRootId()+", m="+this.message.getMessageId()+"}";
	}
}
