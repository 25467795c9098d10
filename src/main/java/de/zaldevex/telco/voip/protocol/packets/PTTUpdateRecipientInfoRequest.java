/*
 * Carries a root id, a message id and a parameter list as a prebuilt packet. writePayload emits
 * the two ids as signed ints and then the list, and setPayload reads them back in that order.
 * newResponse builds a reply that is tied to this packet through its id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateRecipientInfoRequest extends PTTPrebuiltPacket {

	private int rootId, messageId = 0;
	/**
	 * Starts as an empty list, not null, so setPayload on an instance built with the no-argument
	 * constructor can fill it in place.
	 */
	private ParameterList params = new ParameterList ();
	
	public PTTUpdateRecipientInfoRequest () {
		super ();
	}
	
	public PTTUpdateRecipientInfoRequest (int rootId, int messageId,
			ParameterList params) {
		super ();
		
		// Null is rejected so that params stays non-null for readParams and writeParams.
		if (params == null) {
			throw new IllegalArgumentException ("params is null");
		}
		
		this.rootId		= rootId;
		this.messageId	= messageId;
		this.params		= params;
	}
	
	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#getCode()
	 */
	@Override
	public int getCode () {
		return PTTProtocol.PTT_UPDATE_RECIPIENT_INFO_REQ;
	}
	
	/**
	 * @return the messageId
	 */
	public int getMessageId() {
		return messageId;
	}
	
	/**
	 * @return the parameter list
	 */
	public ParameterList getParams() {
		return params;
	}
	
	/**
	 * @return the rootId
	 */
	public int getRootId() {
		return rootId;
	}

	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPacket#setPayload(com.elvirix.obfuscated.SegmentedInputStream)
	 */
	@Override
	public void setPayload (SegmentedInputStream input) throws IOException {
		// This order must match writePayload: root id, then message id, then parameters.
		this.rootId 	= WireReader.readSignedVarInt ( input );
		this.messageId	= WireReader.readSignedVarInt ( input );
		// Fills the current list object in place instead of replacing it, so a list passed to the
		// constructor is changed by this read.
		this.params.readParams ( input );
	}

	/**
	 * @see de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket#writePayload(java.io.OutputStream)
	 */
	@Override
	public void writePayload (OutputStream stream) throws IOException {
		StreamEncoder.writeSInt32		( stream, rootId    	);
		StreamEncoder.writeSInt32		( stream, messageId 	);
		this.params.writeParams 		( stream 				);
	}

	/**
	 * Creates a response to this request with the given error code.
	 * @param errorCode
	 */
	public PTTUpdateMessageResponse newResponse(int errorCode) {
		// The reply is a PTTUpdateMessageResponse that carries this request's getId() and the
		// given error code, with an empty string as its third argument.
		return new PTTUpdateMessageResponse (getId(),errorCode,"");
	}

}
