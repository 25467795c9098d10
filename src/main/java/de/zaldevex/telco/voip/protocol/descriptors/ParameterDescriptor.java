/*
 * Pairs an integer parameter code with a string value and serializes them as a signed varint
 * followed by a string, read back in the same order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ParameterDescriptor extends DescriptorBlock {
	
	/// code, i.e. name
	private int code;
		
	
	/// value
	private String value;
	
	public ParameterDescriptor() {
		
	}
	
	public ParameterDescriptor(final int code) {
		this.code = code;		
	}
	
	public ParameterDescriptor(final int code, final String value) {
		this.code = code;	
		this.value = value;
	}
		
	public int getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}

	@Override
	protected void readData(final InputStream is) throws IOException {
		this.code = WireReader.readSignedVarInt(is);		
		this.value = WireReader.readString(is);
	}

	@Override
	protected void writeData(final OutputStream os) throws IOException {
		StreamEncoder.writeSInt32(os, this.code);		
		StreamEncoder.writeString(os,this.value);
	}
	
	/**
	 * Treats both null and the empty string as having no value.
	 */
	public boolean hasValue() {
		return this.value != null && this.value.length()>0;
	}
	
	@Override
	public String toString() {
		// Formats as code=value, e.g. 5=abc, printing null for an unset value.
		return code + "=" + value;
	}

	
	
	
}
