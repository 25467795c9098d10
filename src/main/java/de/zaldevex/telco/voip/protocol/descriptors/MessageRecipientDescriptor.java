/*
 * Carries one message recipient as a signed id, username, alias and a nested parameter list,
 * written and read in exactly that order by writeData and readData. The parameter list is created
 * with the instance and kept, so readData and the constructor fill the same object that getParams
 * returns.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageRecipientDescriptor extends DescriptorBlock {
	
	/// recipients user name.
	private String username;
	
	//// alias
	private String alias;

	/// recipient id
	private int recipientId;

	/// parameter block
	private ParameterList params = new ParameterList();
		
	
	public MessageRecipientDescriptor() {			
	}
	
	/**
	 * Adds the given list's entries to this instance's own list instead of storing the caller's
	 * list object; a null params throws NullPointerException.
	 */
	public MessageRecipientDescriptor(final int recipientId, final ParameterList params) {
		this.recipientId = recipientId;
		this.params.addParams(params.getParams());
	}
	
	public int getRecipientId() {
		return recipientId;
	}
	
	public void setUsername(final String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}	
	
	public void setAlias(final String alias) {
		this.alias = alias;
	}
	
	public String getAlias() {
		return this.alias;
	}

	@Override
	protected void readData(final InputStream is) throws IOException {
		this.recipientId = WireReader.readSignedVarInt(is);		
		
		this.username = WireReader.readString(is);
		
		this.alias = WireReader.readString(is);
		
		this.params.readParams(is);		
	}

	@Override
	protected void writeData(final OutputStream os) throws IOException {
		StreamEncoder.writeSInt32(os,this.recipientId);		
		StreamEncoder.writeString(os,this.username);
		StreamEncoder.writeString(os,this.alias);
		
		this.params.writeParams(os);
	}

	public ParameterList getParams() {
		return this.params;
	}			
	
	@SuppressWarnings("boxing")
	@Override
	public String toString() {
		return "R(" + recipientId + ", " + username + ", " + params + ")";
	}
}
