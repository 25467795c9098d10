package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public class PacketCodec {
	/**
	 * Payloads of this size or longer are split into several frames.
	 */
	private static int maxFragmentSize = 1024;

	/**
	 * The caller has already read nCode and packetSize and ensured that packetSize bytes are
	 * buffered. Returns null while fragments of a message are still being collected.
	 */
	public static Packet decodeFrame(int nCode, int packetSize, ByteArrayInputStream is,
			HashMap<Integer, ByteArrayOutputStream> fragmentBuffers) throws IOException {

		int availableBefore = is.available();

		// Layout: [0] code, [1] frame size, [2] flags, [3] message id if flag 1, [4] request id if
		// flag 2.
		int[] header = new int[5];

		header[0] = nCode;
		header[1] = packetSize;
		header[2] = WireReader.readVarInt(is);

		if ((header[2] & 1) > 0) {
			header[3] = WireReader.readVarInt(is);
		}
		if ((header[2] & 2) > 0) {
			header[4] = WireReader.readVarInt(is);
		}

		// skip misterious bytes if present

		if ((header[2] & 0x20) > 0) {
			int skipLength = WireReader.readVarInt(is);
			is.skip(skipLength);
		}

		// read the payload, i.e. the frame without the header bytes read above

		int headerLength = availableBefore - is.available();
		if (packetSize < 0 || headerLength > packetSize) {
			throw new IOException("Invalid frame length: " + packetSize);
		}

		byte[] payload = new byte[packetSize - headerLength];
		int len = 0;
		while (len < payload.length) {
			len = is.read(payload, len, payload.length - len);
		}

		// fragmented? (4 marks the first fragment, 8 the last one)

		if ((header[2] & 4) > 0 && (header[2] & 8) > 0) {
			return new Packet(header, payload);
		} else if (!fragmentBuffers.containsKey(header[3])) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(payload);
			fragmentBuffers.put(header[3], os);
		} else {
			fragmentBuffers.get(header[3]).write(payload);
		}

		Packet result = null;

		// The last fragment returns all collected bytes, using the header of that last frame.
		if ((header[2] & 8) > 0) {

			ByteArrayOutputStream out = fragmentBuffers.remove(header[3]);

			result = new Packet(header, out.toByteArray());
		}

		return result;
	}

	/**
	 * Any flag bits 1 and 2 kept from header[2] must match the ids written below. The decoder
	 * reads ids only when these bits are set.
	 */
	public static void encodePacket(Packet packet, OutputStream out) throws IOException {

		packet.finish();

		// Example of the fragmented path: a 2500-byte payload becomes two 1024-byte frames (the
		// first flagged 4, the next unflagged) and a final 452-byte frame flagged 8. A payload of
		// exactly 1024 bytes becomes a single frame flagged 8 only.
		if (packet.payload.length < maxFragmentSize) {
			StreamEncoder.writeUInt32(out, packet.getCode());

			ByteArrayOutputStream o = new ByteArrayOutputStream(32);
			StreamEncoder.writeUInt32(o, packet.header[2] & 3 | 0xc);
			if (packet.getMessageId() >= 0) {
				StreamEncoder.writeUInt32(o, packet.getMessageId());
			}
			if (packet.getRequestId() >= 0) {
				StreamEncoder.writeUInt32(o, packet.getRequestId());
			}

			byte[] headerPaket = o.toByteArray();
			StreamEncoder.writeUInt32(out, headerPaket.length + packet.payload.length);

			StreamEncoder.writeBytes(out, headerPaket);
			StreamEncoder.writeBytes(out, packet.payload);
		} else {
			int offset = 0;

			boolean firstPaket = true;

			while (packet.payload.length > maxFragmentSize + offset) {

				StreamEncoder.writeUInt32(out, packet.getCode());
				ByteArrayOutputStream o = new ByteArrayOutputStream(32);

				if (firstPaket) {
					// The decoder keys fragments by message id, so fragmented packets need flag
					// bit 1 and a message id of 0 or more.
					StreamEncoder.writeUInt32(o, packet.header[2] & 3 | 4);
					firstPaket = false;
				} else {
					StreamEncoder.writeUInt32(o, packet.header[2] & 3);
				}

				if (packet.getMessageId() >= 0) {
					StreamEncoder.writeUInt32(o, packet.getMessageId());
				}

				byte[] headerPaket = o.toByteArray();
				StreamEncoder.writeUInt32(out, headerPaket.length + maxFragmentSize);

				StreamEncoder.writeBytes(out, headerPaket);
				StreamEncoder.writeBytesRange(out, packet.payload, offset, maxFragmentSize);

				offset += maxFragmentSize;
			}
			System.out.println("LAST FRAGMENT: " + offset);

			// gibt noch teil für letzen frame

			StreamEncoder.writeUInt32(out, packet.getCode());
			ByteArrayOutputStream o = new ByteArrayOutputStream(32);
			StreamEncoder.writeUInt32(o, packet.header[2] & 3 | 8);
			if (packet.getMessageId() >= 0) {
				StreamEncoder.writeUInt32(o, packet.getMessageId());
			}
			if (packet.getRequestId() >= 0) {
				StreamEncoder.writeUInt32(o, packet.getRequestId());
			}

			byte[] headerPaket = o.toByteArray();
			StreamEncoder.writeUInt32(out, headerPaket.length + packet.payload.length - offset);

			StreamEncoder.writeBytes(out, headerPaket);
			StreamEncoder.writeBytesRange(out, packet.payload, offset, packet.payload.length - offset);
		}
		out.flush();
	}
}
