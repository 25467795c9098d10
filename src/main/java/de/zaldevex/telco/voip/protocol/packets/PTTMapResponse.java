/*
 * Carries a map download result: a response code, the map's x, y and zoom values, and the raw map
 * bytes. setPayload reads the four signed varints and then takes the remaining segment as the data
 * stream. getPayload encodes the same four values into a buffer and chains the data stream behind
 * it, so both methods must keep the same field order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PTTMapResponse extends PTTPacket {

	/**
	 * Possible values of responsecode; neither method checks the value, so any int is sent and
	 * accepted as is.
	 */
	public static final int CODE_OKAY = 1;
	public static final int CODE_ERROR = 2;
	public static final int CODE_RETRY = 3;

	public int responsecode;
	/**
	 * x parameter of downloaded map
	 */
	public int x;
	/**
	 * y parameter of downloaded map
	 */
	public int y;
	/**
	 * zoom factor of downloaded map
	 */
	public int zoom;
	/**
	 * the map data
	 */
	public InputStream data;

	public PTTMapResponse(){
		
	}

	public PTTMapResponse(int responsecode, int x,int y, int zoom, InputStream data) {
		this.responsecode = responsecode;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
		this.data = data;
	}
	
	public int getCode() {
		return PTTProtocol.PTT_MAP_RESPONSE;
	}

	public int getPriority() {
		return 2;
	}

	public void setPayload(SegmentedInputStream s) throws IOException {
		responsecode = WireReader.readSignedVarInt(s);
		x = WireReader.readSignedVarInt(s); 
		y = WireReader.readSignedVarInt(s);
		zoom = WireReader.readSignedVarInt(s);
		// the rest of the payload is the map data
		data = s.readSegment(-1);
	}

	/**
	 * The data stream is handed to ChainedInputStream as is, so its bytes follow the header only
	 * when the returned stream is read. With null data only the four encoded values make up the
	 * payload.
	 */
	public InputStream getPayload() throws IOException {
		// payload
		ByteArrayOutputStream os = new ByteArrayOutputStream();

		// responsecode
		StreamEncoder.writeSInt32(os, responsecode);
		// x
		StreamEncoder.writeSInt32(os, x);
		// y
		StreamEncoder.writeSInt32(os, y);
		// zoom
		StreamEncoder.writeSInt32(os, zoom);
		// content
		if (data == null)
			return new ByteArrayInputStream(os.toByteArray());
		else
			return new ChainedInputStream(new ByteArrayInputStream(os.toByteArray()), data);
	}

}
