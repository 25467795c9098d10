/*
 * Holds a group's favourite setting as a three-valued int, where -1 means not set, 1 favourite and
 * 0 not favourite, and serializes it as a single signed varint through readData and writeData.
 * Copying and update both build on that state: the copy constructor round-trips the source through
 * writeData and readData, and update takes another instance's value only when that value has been
 * set.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GroupSettingsDescriptor extends DescriptorBlock {
	
	public static final Log log = LogFactory.getLog(GroupSettingsDescriptor.class);
	
	/**
	 * Starts at -1, so a fresh instance reports favouriteSet() as false until setFavourite or
	 * readData assigns a value.
	 */
	private int favouriteState = -1;

	
	public GroupSettingsDescriptor(){}
	
	@SuppressWarnings("boxing")
	public GroupSettingsDescriptor(final GroupSettingsDescriptor group){
		 if(group != null){
			 try{				 
				 final ByteArrayOutputStream b = new ByteArrayOutputStream();
				 group.writeData(b);			
				 // If serialization fails, the exception is logged and this instance keeps the
				 // unset value -1.
				 this.readData(new ByteArrayInputStream(b.toByteArray()));
			 }catch(IOException e){
				 log.error("IOException during "+this.getClass().getName()+" copy constructor. Possible OutOfMemory exception");
			 }
		 }
	}
	
	public boolean isFavourite(){
		return  this.favouriteState == 1 ? true : false;
	}
	
	public boolean favouriteSet(){
		return this.favouriteState != -1 ? true : false;
	}
	
	@SuppressWarnings("boxing")
	public void setFavourite(final boolean flag){
		this.favouriteState = flag ? 1 : 0;
	}

	
	/* (non-Javadoc)
	 * @see com.elvirix.obfuscated.DescriptorBlock#readData(java.io.InputStream)
	 */
	@Override
	protected void readData(final InputStream is) throws IOException {
		this.favouriteState = WireReader.readSignedVarInt(is);
	}

	/* (non-Javadoc)
	 * @see com.elvirix.obfuscated.DescriptorBlock#writeData(java.io.OutputStream)
	 */
	@Override
	protected void writeData(final OutputStream os) throws IOException {
		StreamEncoder.writeSInt32(os, this.favouriteState);
	}
	
	@Override
	public String toString() {
		return "<GroupSettingsDescriptor favourite=\""+this.favouriteState+"\"/>";
	}
	
	public boolean update(final GroupSettingsDescriptor settings) {
		boolean modified = false;
		
		if(settings == null) return false;
		//updating favourite state
		if(settings.favouriteSet() && this.favouriteState != settings.favouriteState){
			this.favouriteState = settings.favouriteState;
			modified = true;
		}
		
		return modified;
	}
}
