/*
 * Wraps one user search hit: a ClientDescriptor and an optional PositionDescriptor. The wire form
 * is the client block, a flags value, and then the position block only when FLAG_POSITION_SET is
 * set. setPosition sets or clears that bit together with the field, and getPosition returns null
 * whenever the bit is clear.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SearchUserResultDescriptor extends DescriptorBlock implements NoObfuscate {
	public ClientDescriptor client;

	public SearchUserResultDescriptor() {
		super();
	}

	public SearchUserResultDescriptor(ClientDescriptor clientDescriptor) {
		client = clientDescriptor;
	}

	/**
	 * A null position leaves the flag cleared, which gives the same result as the one-argument
	 * constructor.
	 */
	public SearchUserResultDescriptor(ClientDescriptor clientDescriptor, PositionDescriptor positionDescriptor) {
		client = clientDescriptor;
		setPosition(positionDescriptor);
	}

	private int flags;

	private PositionDescriptor position;
	public static final int FLAG_POSITION_SET = 1 << 0;

	public void readData(InputStream inputStream) throws IOException {
		// A fresh ClientDescriptor is handed in as the target that the decoded block fills.
		client = (ClientDescriptor) WireReader.readDescriptor(inputStream, new ClientDescriptor());
		flags = WireReader.readVarInt(inputStream);
		// When the bit is clear, no position block is consumed, and any older position value stays
		// hidden behind getPosition.
		if (hasFlag (FLAG_POSITION_SET)) {
			position = (PositionDescriptor) WireReader.readDescriptor(inputStream, new PositionDescriptor());
		}
	}

	public void writeData(OutputStream outputStream) throws IOException {
		StreamEncoder.writeDescriptorBlock(outputStream, client);
		StreamEncoder.writeUInt32(outputStream, flags);
		if (hasFlag (FLAG_POSITION_SET)) {
			StreamEncoder.writeDescriptorBlock(outputStream, position);
		}
	}

	public String toString() {
		// Prints the client's username, so client must be non-null.
		return "<SearchUserResultDescriptor group=\"" + client.username
				+ "\"/>";
	}

	public PositionDescriptor getPosition() {
		if (hasFlag (FLAG_POSITION_SET)) {
			return position;
		}
		return null;
	}

	public void setPosition(PositionDescriptor positionDescriptor) {
		if (positionDescriptor != null) {
			setFlag (FLAG_POSITION_SET);
			position = positionDescriptor;
		} else {
			unsetFlag (FLAG_POSITION_SET);
			position = null;
		}
	}

	public boolean hasFlag(int f) {
		return (flags & f) == f;
	}

	public void setFlag(int f) {
		flags |= f;
	}

	public void unsetFlag (int f) {
		flags &= ~f;
	}
}
