/*
 * Identifies an observed object by a type code plus the data that goes with that code: four cell
 * values for a cell, a string for an RFID tag, and nothing for a Wi-Fi access point or any other
 * code. readData and writeData switch on the type in the same way, so only the fields of the
 * current type reach the stream. Each type-specific getter and setter goes through checkType, so
 * the type chosen at construction or by readData decides which of them can be used.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectIdDescriptor extends DescriptorBlock{
	public static final int TYPE_CELL				= 1;
	public static final int TYPE_RFID_TAG			= 2;
	public static final int TYPE_WIFI_ACCESS_POINT	= 3;
	
	private int type;
	
	// cell id
	private int cellMcc;
	private int cellMnc;
	private int cellLac;
	private int cellId;

	
	// rfid tag
	private String rfidTag = null;
	
	
	
	
	/**
	 * Leaves type at 0, which matches none of the constants, so every checked accessor throws
	 * until readData sets a type.
	 */
	public ObjectIdDescriptor() {
	}
	
	public ObjectIdDescriptor(final int type){
		this.type = type;
	}
	
	
	
	
	/* (non-Javadoc)
	 * @see com.elvirix.obfuscated.DescriptorBlock#readData(java.io.InputStream)
	 */
	@Override
	protected void readData(final InputStream is) throws IOException {
		this.type = WireReader.readSignedVarInt(is);
		
		// An unknown type reads nothing after the type code, so its encoding must carry no further
		// fields.
		switch(this.type){
		case TYPE_CELL:
			this.cellMcc = WireReader.readSignedVarInt(is);
			this.cellMnc = WireReader.readSignedVarInt(is);
			this.cellLac = WireReader.readSignedVarInt(is);
			this.cellId = WireReader.readSignedVarInt(is);
			
			break;			
		case TYPE_RFID_TAG:
			this.rfidTag = WireReader.readString(is);
			break;
		case TYPE_WIFI_ACCESS_POINT:
			break;
		default:
			break;
		}		
	}

	/* (non-Javadoc)
	 * @see com.elvirix.obfuscated.DescriptorBlock#writeData(java.io.OutputStream)
	 */
	@Override
	protected void writeData(final OutputStream os) throws IOException {
		
		StreamEncoder.writeSInt32(os, this.type);
		
		switch(this.type){
		case TYPE_CELL:
			StreamEncoder.writeSInt32(os, this.cellMcc);
			StreamEncoder.writeSInt32(os, this.cellMnc);
			StreamEncoder.writeSInt32(os, this.cellLac);
			StreamEncoder.writeSInt32(os, this.cellId);
			
			break;			
		case TYPE_RFID_TAG:
			StreamEncoder.writeString(os, this.rfidTag);			
			break;
		case TYPE_WIFI_ACCESS_POINT:
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Throws an IllegalStateException if type doesn't match
	 * this ObjectIdDescriptor.
	 * 
	 * @param type the type to check
	 */
	public void checkType(final int type) {
		if(this.type != type) {
			throw new IllegalStateException("wrong type");
		}			
	}

	
	public int getType(){
		return this.type;
	}


	public int getCellId() {
		checkType(TYPE_CELL);
		
		return this.cellId;
	}

	
	public void setCellId(final int cellId) {
		checkType(TYPE_CELL);
				
		this.cellId = cellId;		
	}


	public int getCellLac() {
		checkType(TYPE_CELL);		
		return this.cellLac;
	}

	
	public void setCellLac(final int cellLac) {
		checkType(TYPE_CELL);
		this.cellLac = cellLac;
	}


	public int getCellMcc() {
		checkType(TYPE_CELL);		
		return this.cellMcc;
	}

	
	public void setCellMcc(final int cellMcc) {
		checkType(TYPE_CELL);
		this.cellMcc = cellMcc;
	}


	public int getCellMnc() {
		checkType(TYPE_CELL);		
		return this.cellMnc;
	}

	
	public void setCellMnc(final int cellMnc) {
		checkType(TYPE_CELL);
		this.cellMnc = cellMnc;
	}


	public String getRfidTag() {
		checkType(TYPE_RFID_TAG);		
		return this.rfidTag;
	}

	public void setRfidTag(final String rfidTag) {
		checkType(TYPE_RFID_TAG);
		
		this.rfidTag = rfidTag;
	}


	/**
	 * Sets all four cell values at once and, like the single setters, throws unless the type is
	 * TYPE_CELL.
	 */
	public void setCellData(final int mcc, final int mnc, final int lac, final int cid) {
		checkType(TYPE_CELL);
		
		this.cellMcc = mcc;
		this.cellMnc = mnc;
		this.cellLac = lac;
		this.cellId = cid;		
	}

	@Override
	public String toString() {		
		// Prints every field whatever the type, so the fields of other types show as 0 or null.
		return "<ObjectIdDescriptor tpye=\"" + this.type
			+ "\" mcc=\"" + this.cellMcc
			+ "\" mnc=\"" + this.cellMnc
			+ "\" lac=\"" + this.cellLac
			+ "\" cid=\"" + this.cellId
			+ "\" rfid=\"" + this.rfidTag
			+ "\"/>";
	}
}
