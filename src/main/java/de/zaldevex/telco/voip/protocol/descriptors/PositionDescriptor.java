/*
 * Holds a position report: a method code, longitude and latitude as fixed-point integers in
 * millionths of a degree, and optional accuracy, altitude, speed, heading and timestamp. Each
 * optional field is present only when its bit in flags is set. readData and writeData walk the
 * fields in the same order and test the same bits, so the flags value must come before the
 * optional fields it governs. Of the shown setters, only setTimestamp sets its own bit, so an
 * accuracy stored by setAccuracy or by the constructor goes on the wire only after
 * setFlag(FLAG_ACCURACY).
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.CartesianPoint;
import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.PositionSource;

import de.zaldevex.telco.voip.protocol.PTTLocationMethods;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PositionDescriptor extends DescriptorBlock {

	private int method;
	private int longitude;
	private int latitude;
	private int accuracy;
	private int altitude;
	private int speed;
	private int heading;
	private long timestamp;

	/**
	 * Bit set of the FLAG_ values below. Each set bit means the matching optional field follows
	 * latitude and flags on the wire.
	 */
	private int flags;

	public static final int FLAG_ACCURACY = 1 << 0;
	public static final int FLAG_ALTITUDE = 1 << 1;
	public static final int FLAG_SPEED = 1 << 2;
	public static final int FLAG_HEADING = 1 << 3;
	public static final int FLAG_TIMESTAMP = 1 << 4;

	/**
	 * The method is stored first because setMethod also fills in accuracy for that method.
	 * Longitude and latitude are then converted to fixed point.
	 */
	public PositionDescriptor(int method, double longitude, double latitude) {
		setMethod(method);
		setLongitude(longitude);
		setLatitude(latitude);
	}

	private void setMethod(int method) {
		this.method = method;
		// Accuracy is looked up from the method code; this does not set FLAG_ACCURACY.
		setAccuracy(PTTLocationMethods.getAccuracy(method));
	}

	public PositionDescriptor() {
		// Default-Constructor
	}

	public void readData(InputStream inputStream) throws IOException {
		method = WireReader.readSignedVarInt(inputStream);
		longitude = WireReader.readSignedVarInt(inputStream);
		latitude = WireReader.readSignedVarInt(inputStream);
		// The flags must be decoded before the optional fields, since they decide which of those
		// fields follow.
		flags = WireReader.readVarInt(inputStream);

		if (hasFlag(FLAG_ACCURACY)) {
			accuracy = WireReader.readSignedVarInt(inputStream);
		}

		if (hasFlag(FLAG_ALTITUDE)) {
			altitude = WireReader.readSignedVarInt(inputStream);
		}

		if (hasFlag(FLAG_SPEED)) {
			speed = WireReader.readSignedVarInt(inputStream);
		}

		if (hasFlag(FLAG_HEADING)) {
			heading = WireReader.readSignedVarInt(inputStream);
		}

		if (hasFlag(FLAG_TIMESTAMP)) {
			// The timestamp is read as a long, while every other field here is a signed varint.
			timestamp = WireReader.readLong(inputStream);
		}
	}

	public void writeData(OutputStream outputStream) throws IOException {
		StreamEncoder.writeSInt32(outputStream, method);
		StreamEncoder.writeSInt32(outputStream, longitude);
		StreamEncoder.writeSInt32(outputStream, latitude);
		StreamEncoder.writeUInt32(outputStream, flags);

		if (hasFlag(FLAG_ACCURACY)) {
			StreamEncoder.writeSInt32(outputStream, accuracy);
		}

		if (hasFlag(FLAG_ALTITUDE)) {
			StreamEncoder.writeSInt32(outputStream, altitude);
		}

		if (hasFlag(FLAG_SPEED)) {
			StreamEncoder.writeSInt32(outputStream, speed);
		}

		if (hasFlag(FLAG_HEADING)) {
			StreamEncoder.writeSInt32(outputStream, heading);
		}

		if (hasFlag(FLAG_TIMESTAMP)) {
			StreamEncoder.writeLong(outputStream, timestamp);
		}
	}

	public boolean hasFlag(int f) {
		// All bits of f must be set, so a combined mask such as FLAG_SPEED | FLAG_HEADING tests
		// true only when both bits are set.
		return (flags & f) == f;
	}

	public void setFlag(int f) {
		flags |= f;
	}

	// coords in grads * 10^-6, latitude
	public void setLatitude(double degree) {
		// The cast truncates toward zero: 1.5 becomes 1500000, while -0.0000015 scales to -1.5 and
		// becomes -1.
		latitude = (int) (degree * 1e6);
	}

	// coords in grads * 10^-6, longitude
	public void setLongitude(double degree) {
		longitude = (int) (degree * 1e6);
	}

	// coords in grads * 10^-6, latitude
	public double getLatitude() {
		// This reverses the scaling, so 1500000 gives 1.5.
		return latitude / 1e6;
	}

	// coords in grads * 10^-6, longitude
	public double getLongitude() {
		return longitude / 1e6;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		setFlag(FLAG_TIMESTAMP);
		this.timestamp = timestamp;
	}

	public int getMethod() {
		return method;
	}

	public String toString() {
		return "<PTTPositionDescriptor method=\"" + method
				+ "\" latitude=\"" + getLatitude() + "\" longitude=\""
				+ getLongitude() + "\" flags=\"" + flags + "\">";
	}

	public PositionSource getPoint() {
		// Longitude is passed as the first coordinate and latitude as the second.
		return new CartesianPoint(getLongitude(), getLatitude());
	}
}
