package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A self-contained unit of a packet with a maximum
 * length.  Packets are sent as fragments so that short packets
 * can be interleaved with long packets.
 * 
 * <p>Every fragment with the {@link #FLAG_FIRST} flag starts a packet 
 * and all subsequent fragments with the same ID and without 
 * {@link #FLAG_FIRST} are parts of that packet. 
 * 
 */
public class PacketFragment {  

	private final static Log	log = LogFactory.getLog(PacketFragment.class);

	public final static int FLAG_HEADER = 0x01; 
	public final static int FLAG_REQUESTID = 0x02; 
	public final static int FLAG_FIRST = 0x04; 
	public final static int FLAG_LAST = 0x08; 
	public final static int FLAG_ERROR = 0x10; 
	public final static int FLAG_ROUTED = 0x20; 
	/**
	 * Maximum payload bytes per fragment; PacketFragmenter sizes its read buffer from this.
	 */
	private static int fragmentLength = 1024;
	
	private int code = 0;
	private int flags = 0;
	private int id = 0;
	private int requestId = 0;
	private int headerLength = 0;
	private byte[] data = null;
	/**
	 * The body is encoded into buffer once; later writeFragment calls resend the same cached
	 * bytes.
	 */
	private boolean written = false;

	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	/**
	 * Constructs an empty fragment to be filled by {@link #readData(InputStream)}.
	 * @param code		the packet code 
	 */
	public PacketFragment(int code) {
		// Used on the read path; flags, ids and data are filled in by readData.
		this.code = code;
	}

	/**
	 * Constructs a fragment from the given values.
	 * @param code		the packet code
	 * @param flags		the packet flags	
	 * @param id		the packet id
	 * @param requestId	the request id
	 * @param data		the packet payload data, may be null
	 * @param dataLength	the number of payload bytes to take
	 */
	public PacketFragment(int code, int flags, int id, int requestId, byte[] data, int dataLength) {
		this.code = code;
		this.flags = flags;
		this.id = id;
		this.requestId = requestId;
		// With null data, dataLength is ignored and data stays null. Otherwise dataLength must not
		// exceed data.length.
		if(data != null) {
			this.data = new byte[dataLength];
			// copied, as the caller reuses its buffer
			System.arraycopy(data, 0, this.data, 0, dataLength);
		}
	}
	
	public int getCode() {
		return code;
	}
	
	/**
	 * Writes the fragment to an output stream.
	 * @param os		the output stream
	 * @throws IOException	if an I/O error occurs
	 */
	public void writeFragment(OutputStream os) throws IOException {
		if(!written) {
			synchronized(buffer) {
				if(!written) {
					writeData(buffer);
					written = true;
				}
			}
		}
		// Wire layout: code varint, body length varint, then the body produced by writeData.
		StreamEncoder.writeUInt32(os, code);
		StreamEncoder.writeUInt32(os, buffer.size());
		os.write(buffer.toByteArray());

		os.flush();
	}
	
	public static PacketFragment readFragment(InputStream is) throws MalformedPacketException, IOException {
		while(true) {
			int code = WireReader.readVarInt(is);
			int length = WireReader.readVarInt(is);
	
			// Accepts codes 0..16129 and bodies up to 2 * 1024 * 1024 = 2097152 bytes. Anything
			// else, including negatives from varint wrap, means the stream is out of step and
			// cannot be resynchronised.
			if(code < 0 || code > 16129 || length < 0 || length > 2 * 1024 * 1024) {
				throw new MalformedPacketException("Read fragment " + code+ " with length " + length + ".  Assuming corrupted stream.");
			}

			PacketFragment fragment = new PacketFragment(code);
			if(fragment == null) {
				log.warn("Read unknown packet code" + code+ ". Skipping.");
				IOUtils.skipAtLeast(is, length);
				continue;
			}

			byte[] data = new byte[length];
			IOUtils.readFully(is, data, 0, data.length);

			// readData gets only this fragment's body, so reading the payload to the end stops at
			// the fragment boundary.
			fragment.readData(new ByteArrayInputStream(data));
			return fragment;
		}
	}
	
	/**
	 * Reads the packet data from an input stream.
	 * @param is		the input stream
	 * @throws IOException	if the stream is not complete
	 */
	public void readData(InputStream is) throws IOException {
		// Field order is flags, id if HEADER, requestId if REQUESTID, then a length-prefixed
		// routing header that is skipped. Everything left is payload. writeData must keep the same
		// order.
		flags = WireReader.readVarInt(is);

		if(hasFlag(FLAG_HEADER))
			id = WireReader.readVarInt(is);
	
		if(hasFlag(FLAG_REQUESTID))
			requestId = WireReader.readVarInt(is);
		
		if(hasFlag(FLAG_ROUTED)) {
			headerLength = WireReader.readVarInt(is);
			// The routing header bytes are discarded; headerLength is kept only for toString.
			IOUtils.skipAtLeast(is, headerLength);
		}
		
		data = IOUtils.readAll(is);
	}
	
	/**
	 * Writes data into an output stream.
	 * @param os		the output stream
	 * @throws IOException	if an error occurs 
	 */
	public void writeData(OutputStream os) throws IOException {
		// Same field order as readData.
		StreamEncoder.writeUInt32(os, flags);

		if(hasFlag(FLAG_HEADER))
			StreamEncoder.writeUInt32(os, id);

		if(hasFlag(FLAG_REQUESTID))
			StreamEncoder.writeUInt32(os, requestId);

		if(flags >= FLAG_ROUTED) {
			ByteArrayOutputStream buffer= new ByteArrayOutputStream();

			addFlag(FLAG_ROUTED);
			StreamEncoder.writeUInt32(os, buffer.size());
			StreamEncoder.writeBytes(os, buffer.toByteArray());
		}
		
		// Null data writes no payload bytes.
		if(data != null)
			StreamEncoder.writeBytes(os, data);
	}
	
	public boolean isFirst() {
		return hasFlag(FLAG_FIRST);
	}
	
	public boolean isLast() {
		return hasFlag(FLAG_LAST);
	}
	
	/**
	 * A packet that fits in a single fragment carries both FIRST and LAST.
	 */
	public boolean isComplete() {
		return hasFlag(FLAG_FIRST) && hasFlag(FLAG_LAST);
	}
	
	public boolean hasFlag(int flag) {
		// True only when every bit of flag is set.
		return (flags & flag) == flag;
	}
	
	public void addFlag(int flag) {
		flags |= flag;
	}
	
	public int getFlags() {
		return flags;
	}

	public int getId() {
		return id;
	}

	public int getRequestId() {
		return requestId;
	}

	public byte[] getData() {
		return data;
	}
	
	public static int getMaxFragmentLength() {
		return fragmentLength;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("<PTTPacketFragment cmd=\"");
		buffer.append(code);
		buffer.append("\" flags=\"");
		buffer.append(flags);
		buffer.append( "\" ");
		if(hasFlag(FLAG_HEADER)) {
			buffer.append("id=\"");
			buffer.append(id);
			buffer.append( "\"");
		}
		if(hasFlag(FLAG_REQUESTID)) {
			buffer.append("requestId=\"");
			buffer.append(requestId);
			buffer.append( "\"");
		}	
		if(hasFlag(FLAG_ROUTED)) {
			buffer.append("headerLength=\"");
			buffer.append(headerLength);
			buffer.append( "\"");
		}	
		buffer.append(" first=\"");
		buffer.append(hasFlag(FLAG_FIRST));
		buffer.append("\" last=\"");
		buffer.append(hasFlag(FLAG_LAST));
		buffer.append("\" abort=\"");
		buffer.append(hasFlag(FLAG_ERROR));
		buffer.append("\" data=\"");
		if(data != null)
			for(int i = 0; i < data.length && i < 1024; i++) {
				buffer.append(data[i] + " ");
			}	
		buffer.append("\" />");

		return buffer.toString();
	}
}
