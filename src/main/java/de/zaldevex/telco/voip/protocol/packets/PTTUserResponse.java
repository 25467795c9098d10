package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a response with user information. Contains a single client descriptor.
 * 
 * @see ClientDescriptor
 * @see PTTPrebuiltPacket
 */
public class PTTUserResponse extends
PTTPrebuiltPacket {
	/**
	 * The descriptor with user information.
	 */
	private ClientDescriptor user;

	// #########################################################################
	//       Public API
	// #########################################################################
	/**
	 * @return the user
	 */
	public ClientDescriptor getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(ClientDescriptor user) {
		// null is accepted and passed as is to writeDescriptorBlock.
		this.user = user;
	}

	/**
	 * 
	 * @see PTTPrebuiltPacket#writePayload(OutputStream)
	 */
	@Override
	public void writePayload(OutputStream stream) throws IOException {
		StreamEncoder.writeDescriptorBlock(stream, user);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_USER_RESPONSE;
	}

	/**
	 * @see PTTPrebuiltPacket#setPayload(SegmentedInputStream)
	 */
	@Override
	public void setPayload(SegmentedInputStream input) throws IOException {
		// A fresh descriptor on every read, so no values from an earlier read carry over.
		user = new ClientDescriptor();
		WireReader.readDescriptor(input, user);
	}
}
