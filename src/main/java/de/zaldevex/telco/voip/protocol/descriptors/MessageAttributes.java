package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A message attributes block holds message recipients (which is a String
 * for now) and additional information in the form of a ParameterList.
 * 
 */
public class MessageAttributes extends ParameterList {
	
	/// recipients
	private String recipients;
					
	public void setRecipients(final String recipients) {
		this.recipients = recipients;
	}
	
	public String getRecipients() {
		return recipients;
	}
	
	/**
	 * The parameter block comes first and the recipients string after it. readFrom must keep the
	 * same order.
	 */
	public void writeTo(final OutputStream os) throws IOException {
		writeParams(os);
		
		StreamEncoder.writeString(os, this.recipients);		
	}
	
	public void readFrom(final InputStream is) throws IOException {		
		readParams(is);
		
		this.recipients = WireReader.readString(is);
	}	
	
}
