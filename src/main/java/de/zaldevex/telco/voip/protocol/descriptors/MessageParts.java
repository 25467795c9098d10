/*
 * Holds an ordered list of MessagePart entries and converts it to and from a stream headed by a
 * signed varint count followed by each part's own payload. getPayload builds that stream by
 * chaining a small header buffer with each part's stream, while setPayload reads the count and
 * lets each new part consume its share of the segmented input.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.util.ChainedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class MessageParts {
	
	private Vector /* of MessagePart */ parts = null;
	
	public void close() {
		if(this.parts != null) {
			for (int j=0; j < this.parts.size(); j++){
				((MessagePart)this.parts.elementAt(j)).close();
			}
		}
	}
	
	public InputStream getPayload() throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();

		InputStream data;
		
		// A null or empty list both encode as just a zero count, so decoding either yields an
		// empty, non-null list.
		if(this.parts != null && this.parts.size() > 0) {
			StreamEncoder.writeSInt32(bos, parts.size());
			
			final ChainedInputStream s = new ChainedInputStream();
		
			s.appenInputStream(new ByteArrayInputStream(bos.toByteArray()));
			
			for (int i=0; i < this.parts.size(); i++){
				final MessagePart part = (MessagePart) this.parts.elementAt(i);
				
				s.appenInputStream(part.getPayload());
			}
			
			data = s;
		} else {
			StreamEncoder.writeSInt32(bos, 0);
			
			data = new ByteArrayInputStream(bos.toByteArray());
		}
		
		return data;
	}
	
	public void setPayload(final SegmentedInputStream data) throws IOException {
		final int count = WireReader.readSignedVarInt(data);
		
		this.parts = new Vector();
		
		// A zero or negative count leaves the list empty; otherwise each part reads its code,
		// length and data from the shared stream one after another.
		for (int i = 0; i < count; i++) {
			final MessagePart p = new MessagePart();
			p.setPayload(data);
			this.parts.addElement(p);
		}
	}	
	public Vector getParts() {
		return this.parts;
	}
	
	/**
	 * Returns the first part whose code matches, or null when none matches or no list exists.
	 */
	public MessagePart getPart(final int code) {
		if(this.parts != null) {	
			for (int i = 0; i < this.parts.size(); i++){
				final MessagePart voic = (MessagePart) this.parts.elementAt(i);
				if(voic.getCode() == code) {
					return voic;
				}
				
			}			
			return null;
		} else {
			return null;
		}
	}
	
	public void setParts(final Vector parts) {
		this.parts = parts;
	}
	
	public void addPart(final MessagePart part) {
		if(this.parts == null) {
			this.parts = new Vector();
		}
		
		this.parts.addElement(part);
	}
}
