/*
 * Identifies a message's sender by signed user id, username and alias, written in that order by
 * writeData and read back in the same order by readData.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageSenderDescriptor extends DescriptorBlock {
	
	private int userId;
	
	private String username;
	private String alias;
		
	
	public MessageSenderDescriptor() {			
	}
	
	public MessageSenderDescriptor(final int userId,final String username,final String alias) {
		this.userId = userId;
		this.username = username;
		this.alias = alias;
	}
	
	/**
	 * Copies the three fields straight from the ClientDescriptor, so a null client throws
	 * NullPointerException and later assignments to the client's fields are not reflected here.
	 */
	public MessageSenderDescriptor(final ClientDescriptor client) {
		this.userId = client.userId;
		this.username = client.username;
		this.alias  = client.alias;
	}

	@Override
	protected void readData(final InputStream is) throws IOException {		
		this.userId = WireReader.readSignedVarInt(is);
		this.username = WireReader.readString(is);		
		this.alias = WireReader.readString(is);
	}

	@Override
	protected void writeData(final OutputStream os) throws IOException {
		StreamEncoder.writeSInt32(os,this.userId);		
		StreamEncoder.writeString(os,this.username);
		StreamEncoder.writeString(os,this.alias);
		
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getAlias(){
		return this.alias;
	}
	
	public int getUserId() {
		return this.userId;
	}

}
