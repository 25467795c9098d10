/*
 * Reports a position, optionally with a list of observed objects and a status id. The wire layout
 * is desired method, timestamp and a flags word, followed by the position, the object count with
 * the objects, and the status id, each present only when its flag bit is set. Before writing,
 * writePayload recomputes those three presence bits from the current fields. The needs-response
 * and own-use bits keep whatever the constructor or a received payload set. setPayload reads the
 * same layout and uses the received flags to decide which parts to read.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ObservedObjectDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTPositionUpdate extends PTTPrebuiltPacket {

	/**
	 * Bits 0x1 and 0x2 are only read back through needsResponse and onlyForOwnUse; the other three
	 * mark optional parts and writePayload sets them from the fields.
	 */
	private final static int FLAG_NEEDS_RESPONSE = 0x00000001;
	private final static int FLAG_ONLY_FOR_OWN_USE = 0x00000002;
	private final static int FLAG_POSITION_SET = 0x00000004;
	private final static int FLAG_OBSERVED_OBJECTS_SET = 0x00000008;
	private final static int FLAG_STATUS_ID_SET = 0x00000010;

	private int flags;

	private int desiredMethod;
	private long timestamp;

	private PositionDescriptor position;
	private Vector objects;
	/**
	 * -1 means no status. writePayload sends the status only when it is above zero, so 0 is not
	 * sent either.
	 */
	private int statusId = -1;

	public PTTPositionUpdate() {
		super();
	}

	public PTTPositionUpdate(boolean internalUsage, int desiredMethod,
			double latitude, double longitude) {
		super();
		this.desiredMethod = desiredMethod;
		this.timestamp = System.currentTimeMillis();
		this.position = new PositionDescriptor(desiredMethod, latitude,
				longitude);
		// Only the position bit and, for internal use, the own-use bit are set here; internalUsage
		// true yields 0x4 | 0x2 = 0x6. The timestamp comes from the local clock at construction.
		flags = (FLAG_POSITION_SET)
				| (internalUsage ? FLAG_ONLY_FOR_OWN_USE : 0);
	}

	public int getCode() {
		return PTTProtocol.PTT_POSITION_UPDATE;
	}

	public void setPayload(SegmentedInputStream s) throws IOException {
		desiredMethod = WireReader.readSignedVarInt(s);
		timestamp = WireReader.readLong(s);
		flags = WireReader.readVarInt(s);

		if (hasFlag(FLAG_POSITION_SET)) {
			position = new PositionDescriptor();
			WireReader.readDescriptor(s, position);
		}

		// Objects are appended through addObject, so the vector is created on first use and a
		// reused instance adds to its existing list.
		if (hasFlag(FLAG_OBSERVED_OBJECTS_SET)) {
			int objectCount = WireReader.readVarInt(s);
			for (int i = 0; i < objectCount; i++) {
				ObservedObjectDescriptor obj = new ObservedObjectDescriptor();
				WireReader.readDescriptor(s, obj);
				addObject(obj);
			}
		}

		if (hasFlag(FLAG_STATUS_ID_SET))
			statusId = WireReader.readSignedVarInt(s);
	}

	public void writePayload(OutputStream w) throws IOException {
		StreamEncoder.writeSInt32(w, getDesiredMethod());
		StreamEncoder.writeLong(w, timestamp);

		// Because the flags are derived from the data here, an empty object list sends no count at
		// all instead of a zero count.
		setFlag(FLAG_POSITION_SET, position != null);
		setFlag(FLAG_OBSERVED_OBJECTS_SET, objects != null
				&& objects.size() > 0);
		setFlag(FLAG_STATUS_ID_SET, statusId > 0);

		StreamEncoder.writeUInt32(w, flags);

		if (hasFlag(FLAG_POSITION_SET))
			StreamEncoder.writeDescriptorBlock(w, position);

		if (hasFlag(FLAG_OBSERVED_OBJECTS_SET)) {
			StreamEncoder.writeUInt32(w, getObjectCount());

			for (int i = 0; i < getObjectCount(); i++)
				StreamEncoder.writeDescriptorBlock(w, getObject(i));
		}

		if (hasFlag(FLAG_STATUS_ID_SET))
			StreamEncoder.writeSInt32(w, statusId);
	}

	private boolean hasFlag(int f) {
		return (flags & f) != 0;
	}

	private void setFlag(int f, boolean v) {
		if (v)
			flags |= f;
		else
			flags &= ~f;
	}

	public int getDesiredMethod() {
		return desiredMethod;
	}

	public boolean needsResponse() {
		return hasFlag(FLAG_NEEDS_RESPONSE);
	}

	public boolean onlyForOwnUse() {
		return hasFlag(FLAG_ONLY_FOR_OWN_USE);
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setDesiredMethod(int desiredMethod) {
		this.desiredMethod = desiredMethod;
	}

	public void setTimestamp(long s) {
		this.timestamp = s;
	}

	public void setPosition(PositionDescriptor p) {
		this.position = p;
	}

	public PositionDescriptor getPosition() {
		return position;
	}

	public void addObject(ObservedObjectDescriptor o) {
		if (objects == null)
			objects = new Vector();
		
		objects.addElement(o);
	}

	public int getObjectCount() {
		if (objects == null)
			return 0;
		
		return objects.size();
	}

	/**
	 * Precondition: index is below getObjectCount(); until an object is added the vector is still
	 * null.
	 */
	public ObservedObjectDescriptor getObject(int index) {
		return (ObservedObjectDescriptor) objects.elementAt(index);
	}

	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}
}
