/*
 * Records where an identified object is: a nested object id, longitude and latitude, and optional
 * accuracy, altitude and radius whose presence is kept as bits in a flags field. writeData emits
 * the id, both coordinates and the flags, then only the optional values whose bits are set, and
 * readData reads the flags before deciding which optional values follow. The optional setters set
 * the matching bit and the getters throw IllegalStateException while it is clear, so a value
 * counts as present only after its setter or a read that carried its bit.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ObjectPositionDescriptor extends DescriptorBlock {
	
	
	/**
	 * Presence bits in flags; e.g. accuracy and radius set give 1 | 4 = 5, and the stream then
	 * carries accuracy and then radius but no altitude.
	 */
	private static final int ACCURACY_PRESENT_BIT	= (1<<0);	
	private static final int ALTITUDE_PRESENT_BIT	= (1<<1);
	private static final int RADIUS_PRESENT_BIT 	= (1<<2);
		
		
	/// Object id descriptor
	private ObjectIdDescriptor objectId;
	
	
	// position of object
	private double longitude;
	private double latitude;
	
	private double altitude;
	
	// other optional fields
	private int radius;
	private int accuracy;
	
	// flag which is used to indicate which
	// optional fields are present
	private int flags;
	
	
	
	/**
	 * Leaves objectId null, so writeData needs readData or the other constructor first.
	 */
	public ObjectPositionDescriptor() {
	}
		
	public ObjectPositionDescriptor(final ObjectIdDescriptor objectId) {
		if(objectId == null) {
			throw new IllegalArgumentException("null object id");
		}
		
		this.objectId = objectId;
	}
	
	@SuppressWarnings("boxing")
	@Override
	protected void readData(final InputStream is) throws IOException {
		this.objectId = new ObjectIdDescriptor();
		this.objectId.readFrom(is);
		
		this.longitude = WireReader.readSeconds(is);
		this.latitude = WireReader.readSeconds(is);
		this.flags = WireReader.readVarInt(is);
		
		if(hasFlag(ACCURACY_PRESENT_BIT)) {
			this.accuracy = WireReader.readSignedVarInt(is);			
		}
		if(hasFlag(ALTITUDE_PRESENT_BIT)) {
			this.altitude = WireReader.readSeconds(is);			
		}
		if(hasFlag(RADIUS_PRESENT_BIT)) {
			this.radius = WireReader.readSignedVarInt(is);			
		}
	}

	
	@Override
	protected void writeData(final OutputStream os) throws IOException {		
		this.objectId.writeTo(os);
		
		StreamEncoder.writeDouble(os, this.longitude);
		StreamEncoder.writeDouble(os, this.latitude);
		// Flags precede the optional values so a reader knows which of them follow, always in the
		// order accuracy, altitude, radius.
		StreamEncoder.writeUInt32(os, this.flags);
		
		if(hasFlag(ACCURACY_PRESENT_BIT)) {
			StreamEncoder.writeSInt32(os, this.accuracy);			
		}
		if(hasFlag(ALTITUDE_PRESENT_BIT)) {
			StreamEncoder.writeDouble(os, this.altitude);			
		}
		if(hasFlag(RADIUS_PRESENT_BIT)) {
			StreamEncoder.writeSInt32(os, this.radius);			
		}
	}
	
	private boolean hasFlag(final int bit) {
		return ((this.flags & bit) != 0);
	}
	
	/**
	 * No public method clears a bit once a setter has set it; only readData replaces flags as a
	 * whole.
	 */
	private void setFlag(final int bit, final boolean set) {
		if(set) {
			this.flags |= bit;
		}else {
			this.flags &= ~bit;
		}		
	}
	
	private void checkFlagPresent(final int bit) {
		if(!hasFlag(bit)) {
			throw new IllegalStateException("no such field");
		}
	}
	
	public ObjectIdDescriptor getObjectId() {
		return objectId;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}

	public boolean hasRadius() {
		return hasFlag(RADIUS_PRESENT_BIT);
	}
	
	public double getRadius() {
		checkFlagPresent(RADIUS_PRESENT_BIT);		
		return radius;
	}

	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}
	
	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}	
	
	public void setRadius(final int radius) {
		setFlag(RADIUS_PRESENT_BIT, true);
		this.radius = radius;		
	}
	
	public boolean hasAccuracy() {
		return hasFlag(ACCURACY_PRESENT_BIT);
	}
		
	public int getAccuracy() {
		checkFlagPresent(ACCURACY_PRESENT_BIT);				
		return accuracy;
	}
	
	public void setAccuracy(final int accuracy) {
		setFlag(ACCURACY_PRESENT_BIT, true);
		this.accuracy = accuracy;		
	}
	
	public boolean hasAltitude() {
		return hasFlag(ALTITUDE_PRESENT_BIT);
	}
	
    public double getAltitude() {
        checkFlagPresent(ALTITUDE_PRESENT_BIT);
		return altitude;
	}
	
	public void setAltitude(final double altitude) {
		setFlag(ALTITUDE_PRESENT_BIT, true);
		this.altitude = altitude;		
	}

	@Override
	public String toString() {
		return "<" + getClass().getName()
			+ " flags=\"" + this.flags
			+ "\" longitude=\"" + this.longitude
			+ "\" latitude=\"" + this.latitude
			+ "\" altitude=\"" + this.altitude
			+ "\" accuracy=\"" + this.accuracy
			+ "\" radius=\"" + this.radius
			+ "\">" + this.objectId			
			+ "</" + getClass().getName() + ">"; 
	}	
}
