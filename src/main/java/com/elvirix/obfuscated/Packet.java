package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Message with a five-int header: code in header[0], flag bits in header[2], messageId in
 * header[3] and requestId in header[4].
 */
public class Packet {
	public int[] header;
	public ByteArrayOutputStream output;
	public byte[] payload;
	public ByteArrayInputStream input;

	public Packet(final int code) {
		header = new int[5];
		header[0] = code;
		output = new ByteArrayOutputStream();
	}

	public Packet(final int code, final int messageId, final int requestId) {
		header = new int[5];
		header[0] = code;
		// Negative ids are left out. Bit 1 marks messageId present and bit 2 requestId, so the
		// getters return -1 when absent.
		if (messageId >= 0) {
			header[2] |= 1;

			header[3] = messageId;
		}
		if (requestId >= 0) {
			header[2] |= 2;

			header[4] = requestId;
		}
		output = new ByteArrayOutputStream();
	}

	/**
	 * Received packet: headers is kept as given and payload is read through input.
	 */
	public Packet(final int[] headers, final byte[] payload) {
		header = headers;
		this.payload = payload;
		input = new ByteArrayInputStream(payload);
	}

	/**
	 * Moves the written bytes into payload. output is then null, so writing after finish throws
	 * NullPointerException.
	 */
	public void finish() {
		payload = output.toByteArray();
		output = null;
	}

	public int getCode() {
		return header[0];
	}

	public int getMessageId() {
		return (header[2] & 1) > 0 ? header[3] : -1;
	}

	public int getRequestId() {
		return (header[2] & 2) > 0 ? header[4] : -1;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("<AwesomePacket code=\"");
		sb.append(header[0]);
		sb.append("\" len=\"");
		sb.append(payload != null ? payload.length : 0);
		sb.append("\" ");
		if (getMessageId() >= 0) {
			sb.append("messageId=\"");
			sb.append(getMessageId());
			sb.append("\" ");
		}
		if (getRequestId() >= 0) {
			sb.append("requestId=\"");
			sb.append(getRequestId());
			sb.append("\" ");
		}
		sb.append(">");
		if (payload != null) {
			for (final byte b : payload) {
				sb.append(b + " ");
			}
		}
		sb.append("</AwesomePacket>");
		return sb.toString();
	}
}
