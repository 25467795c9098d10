package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class VoipClientPacket {

  /* [0] code, [1] length, [2] option flags, [3] message id, [4] request id */
  public int[] header; 

  public byte[] body;

  public ByteArrayOutputStream outBuffer;

  public ByteArrayInputStream inBuffer;

	public VoipClientPacket(int code) {
	    super();
	
	    header = new int[5];
	    header[0] = code;
	
	    outBuffer = new ByteArrayOutputStream();
	}

	public VoipClientPacket(int code, int messageId, int requestId) {
	    super();
	
	    header = new int[5];
	    header[0] = code;
	
	    // A negative id means absent: its flag stays clear and the getter returns -1.
	    if (messageId >= 0) {
	      header[2] |= 1;
	      header[3] = messageId;
	    }
	
	    if (requestId >= 0) {
	      header[2] |= 2;
	      header[4] = requestId;
	    }
	
	    outBuffer = new ByteArrayOutputStream();	
	}

	/**
	 * Used for received packets. There is no outBuffer, so such a packet cannot be written.
	 */
	public VoipClientPacket(int[] h, byte[] b) {
	    header = h;
	    body = b;
	    inBuffer = new ByteArrayInputStream(body);
	}

	/**
	 * This nulls outBuffer, so a packet can be finished, and thus written by VoipClientPacketCodec, only
	 * once.
	 */
	public void finishWrite() {
	    this.body = outBuffer.toByteArray();
	    outBuffer = null;
	}

	public int getCode() {
	    return header[0];
	}

	public int getMessageId() {
	    if ((header[2] & 1) > 0) {
	      return header[3];
	    } else {
	      return -1;
	    }
	}

	public int getRequestId() {
	    if ((header[2] & 2) > 0) {
	      return header[4];
	    } else {
	      return -1;
	    }
	}

	public String toString() {
	    StringBuffer buf = new StringBuffer();
	    buf.append("<AwesomePacket code=\"");
	    buf.append(header[0]);
	    buf.append("\" len=\"");
	    buf.append(this.body == null ? 0 : this.body.length);
	    buf.append("\" ");
	    if (getMessageId() >= 0) {
	      buf.append("messageId=\"");
	      buf.append(getMessageId());
	      buf.append("\" ");
	    }
	    if (getRequestId() >= 0) {
	      buf.append("requestId=\"");
	      buf.append(getRequestId());
	      buf.append("\" ");
	    }
	    buf.append(">");
	
	    // Bytes print signed, from -128 to 127.
	    if (this.body != null) for (byte b : body) 	buf.append((int)b + " ");
	    buf.append("</AwesomePacket>");
	
	    return buf.toString();
	}

}
