package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class VoipClientPacketCodec {

  static private int fragmentSize = 1024;

  public static VoipClientPacket readPacket(InputStream in, 
																							    HashMap<Integer, 
																							    ByteArrayOutputStream> buffers) throws IOException {
		int[] header = null;
		boolean lastFragment = false;
		// Reads frames until a complete packet or a last fragment arrives. Partial messages stay
		// in buffers across calls.
		do {
		    header = new int[5];
		    /* code + length, then option flags, ids and body */
		    header[0] = WireReader.readVarInt(in);
		
		    header[1] = WireReader.readVarInt(in);
		
		    /* get rest of package in new stream */
		    byte[] packageData = IOUtils.readAtLeast(in, header[1]);
		    ByteArrayInputStream packageStream = new ByteArrayInputStream(packageData);
		
		    header[2] = WireReader.readVarInt(packageStream);
		
		    if ((header[2] & 0x1) > 0) {
		      header[3] = WireReader.readVarInt(packageStream);
		    }
		
		    if ((header[2] & 0x2) > 0) {
		      header[4] = WireReader.readVarInt(packageStream);
		    }
		    // Flag 0x20 marks a length-prefixed block that is skipped and is not part of the body.
		    if ((header[2] & 0x20) > 0) {
		      int deferredLength = WireReader.readVarInt(packageStream);
		      packageStream.skip(deferredLength);
		    }
		
		    byte[] body = IOUtils.readAll(packageStream);
		
		    /* first and last fragment at once: complete packet */
		    if (((header[2] & 0x4) > 0) 
		     && ((header[2] & 0x8) > 0)) {
		      return new VoipClientPacket(header, body);
		    }
		
		    /* first fragment of a message starts a new buffer */
		    if (!(buffers.containsKey(Integer.valueOf(header[3])))) {		      
		      ByteArrayOutputStream out = new ByteArrayOutputStream();
		      out.write(body);
		      buffers.put(header[3], out);
		    } else {
		      buffers.get(header[3]).write(body);
		    }
		
		    lastFragment = (header[2] & 0x8) > 0;
		} while (!lastFragment);
		
		// The returned header is the last fragment's, and the body joins all fragments for its id.
		return new VoipClientPacket(header, buffers.remove(Integer.valueOf(header[3])).toByteArray());
  }

  public static void writePacket(VoipClientPacket packet, OutputStream out) throws IOException {
	    packet.finishWrite();
	
	    // Bodies under 1024 bytes go out as one frame flagged first and last (0xC).
	    if (packet.body.length < fragmentSize) {
	      StreamEncoder.writeUInt32(out, packet.getCode());
	      ByteArrayOutputStream buffer = new ByteArrayOutputStream(32);
	      StreamEncoder.writeUInt32(buffer, packet.header[2] & 0x3 | 0xC);
	
	      if (packet.getMessageId() >= 0) {
	        StreamEncoder.writeUInt32(buffer, packet.getMessageId());
	      }
	      if (packet.getRequestId() >= 0) {
	        StreamEncoder.writeUInt32(buffer, packet.getRequestId());
	      }
	
	      byte[] headerOut = buffer.toByteArray();
	
	      StreamEncoder.writeUInt32(out, headerOut.length + packet.body.length);
	      StreamEncoder.writeBytes(out, headerOut);
	      StreamEncoder.writeBytes(out, packet.body);
	    } else {
	      int offset = 0;
	      boolean first = true;
	      // Full 1024-byte fragments go out while more than 1024 bytes remain; 2500 bytes gives
	      // 1024, 1024, then a last fragment of 452. A body of exactly 1024 sends only a last
	      // fragment.
	      while (packet.body.length > offset + fragmentSize) {
	        StreamEncoder.writeUInt32(out, packet.getCode());
	
	        ByteArrayOutputStream buffer = new ByteArrayOutputStream(32);
	        if (first) {
	          StreamEncoder.writeUInt32(buffer, packet.header[2] & 0x3 | 0x4);
	          first = false;
	        } else {
	          StreamEncoder.writeUInt32(buffer, packet.header[2] & 0x3);
	        }
	        if (packet.getMessageId() >= 0) {
	          StreamEncoder.writeUInt32(buffer, packet.getMessageId());
	        }
	
	        byte[] headerOut = buffer.toByteArray();
	
	        StreamEncoder.writeUInt32(out, headerOut.length + fragmentSize);
	
	        StreamEncoder.writeBytes(out, headerOut);
	        StreamEncoder.writeBytesRange(out, packet.body, offset, fragmentSize);
	        offset += fragmentSize;
	      }
	      System.out.println("LAST FRAGMENT: " + offset);
	      StreamEncoder.writeUInt32(out, packet.getCode());
	
	      ByteArrayOutputStream buffer = new ByteArrayOutputStream(32);
	      StreamEncoder.writeUInt32(buffer, packet.header[2] & 0x3 | 0x8);
	      if (packet.getMessageId() >= 0) {
	        StreamEncoder.writeUInt32(buffer, packet.getMessageId());
	      }
	      if (packet.getRequestId() >= 0) {
	        StreamEncoder.writeUInt32(buffer, packet.getRequestId());
	      }
	
	      byte[] headerOut = buffer.toByteArray();
	      StreamEncoder.writeUInt32(out, headerOut.length + packet.body.length - offset);
	      StreamEncoder.writeBytes(out, headerOut);
	      StreamEncoder.writeBytesRange(out, packet.body, offset, packet.body.length - offset);
	    }

    out.flush();
  }
}
