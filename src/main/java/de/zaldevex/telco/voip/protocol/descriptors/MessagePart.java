package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.util.ChainedInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class implements MessagePart descriptor block
 * 
 */
public class MessagePart{
	
	private static final Log log = LogFactory.getLog(MessagePart.class);
	
	/// length of data
	private int length = 0;
	
	/// data input stream
	private InputStream data = null;

	/// codec id
	private int code;
	
	/**
	 * Creates a part without a code; the code is set by setPayload.
	 */
	MessagePart() {
		// -1 marks the code as not yet set. setPayload overwrites it.
		this.code = -1;
	}
	
	/**
	 * Create new MessagePart
	 * @param code codec id
	 */	
	public MessagePart(final int code) {
		this.code = code;
	}
	
	/**
	 * Set data and data stream of messagePart
	 * @param length
	 * @param data
	 */
	public void setData(final int length, final InputStream data) {
		this.length = length;
		this.data = data;
	}
	
	/**
	 * Get codec id
	 * @return codec id
	 */
	public int getCode() {
		return code;
	}
	
	public int getLength() {
		return length;
	}
	
	public InputStream getData() throws IOException {
		return this.data;
	}
	
	/**
	 * Returns a data input stream that encompasses the code,
	 * the length and the contained data of this part.
	 * 
	 * @return the data stream
	 * @throws IOException
	 */
	public InputStream getPayload() throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
		// Code and length form a small header. The part's own data stream is chained after it, so
		// the written length must agree with the bytes that stream provides.
		StreamEncoder.writeSInt32(bos, this.code);
		StreamEncoder.writeSInt32(bos, this.length);

		return new ChainedInputStream(new ByteArrayInputStream(bos.toByteArray()), this.data);
	}
	
	/**
	 * Reads code, length and data of this part from the given stream.
	 * 
	 * @param data
	 * @throws IOException
	 */
	@SuppressWarnings("boxing")
	public void setPayload(final SegmentedInputStream data) throws IOException {
		// An EOF before the code propagates as EOFException. An EOF while reading the length or
		// the segment becomes a plain IOException, and the original exception is not attached.
		this.code = WireReader.readSignedVarInt(data);

		try {
			this.length = WireReader.readSignedVarInt(data);

			// The segment is exactly length bytes of the shared stream. The next part starts after
			// it.
			this.data = data.readSegment(this.length);
		} catch(final EOFException e) {
			throw new IOException("Unexpected EOF");
		}		
	}

	public void close() {
		if (this.data == null) {
			return;
		}
		try {
			this.data.close();
		} catch (final IOException e) {
			log.debug("MessagePart.close()",e);
		}
	}

}
