/*
 * Describes one observation of an object: the object's id descriptor followed by measurements
 * whose layout depends on that id's type, two cell values for a cell, one value for an RFID tag
 * and nothing otherwise. readData decodes the id first because its type selects which measurements
 * follow, and writeData keeps the same order.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObservedObjectDescriptor extends DescriptorBlock {
	
	private ObjectIdDescriptor objectId;
	
	////// cell
	public int cellSignalStrenght;
	public int cellTimingAdvanced;
	
	// rfid
	public int rfidReaderRadius;
	
	
	/**
	 * Leaves objectId null, so getType, the cell getters and writeData need readData or the other
	 * constructor first.
	 */
	public ObservedObjectDescriptor() {
	}
	
	public ObservedObjectDescriptor(final ObjectIdDescriptor objectId){
		this.objectId = objectId;
	}
	
	
	@Override
	protected void readData(final InputStream is) throws IOException {
		this.objectId = new ObjectIdDescriptor();
		WireReader.readDescriptor(is, objectId);	
		
		// Other types read no measurements, leaving the measurement fields at their current
		// values.
		switch(this.objectId.getType()){
		case ObjectIdDescriptor.TYPE_CELL:
			this.cellSignalStrenght = WireReader.readSignedVarInt(is);
			this.cellTimingAdvanced  = WireReader.readSignedVarInt(is);
			break;
		case ObjectIdDescriptor.TYPE_RFID_TAG:
			this.rfidReaderRadius = WireReader.readSignedVarInt(is);
			break;
		case ObjectIdDescriptor.TYPE_WIFI_ACCESS_POINT:
			break;
		default:
			break;
		}					
	}

	@Override
	protected void writeData(final OutputStream os) throws IOException {
		StreamEncoder.writeDescriptorBlock(os, this.objectId);
		
		switch(this.objectId.getType()){
		case ObjectIdDescriptor.TYPE_CELL:
			StreamEncoder.writeSInt32(os, this.cellSignalStrenght);
			StreamEncoder.writeSInt32(os, this.cellTimingAdvanced);			
			break;
		case ObjectIdDescriptor.TYPE_RFID_TAG:
			StreamEncoder.writeSInt32(os, this.rfidReaderRadius);
			break;
		case ObjectIdDescriptor.TYPE_WIFI_ACCESS_POINT:
			break;
		default:
			break;
		}
	}
	
	public int getType(){
		return this.objectId.getType();
	}
	
	public ObjectIdDescriptor getObjectId(){
		return this.objectId;
	}


	/**
	 * Throws IllegalStateException through checkType unless the object id has the cell type, even
	 * though the field itself is public.
	 */
	public int getCellSignalStrenght() {
		this.objectId.checkType(ObjectIdDescriptor.TYPE_CELL);
		
		return this.cellSignalStrenght;
	}

	
	public int getCellTimingAdvance() {
		this.objectId.checkType(ObjectIdDescriptor.TYPE_CELL);			

		return this.cellTimingAdvanced;
	}

	
	@Override
	public String toString() {
		return "<" + getClass().getName()
			+ " signal=\"" + cellSignalStrenght
			+ "\" timing=\"" + cellTimingAdvanced
			+ "\" rfid=\"" + rfidReaderRadius
			+ "\">" + this.objectId 
			+ "</" + getClass().getName() + ">"; 
	}	
}
