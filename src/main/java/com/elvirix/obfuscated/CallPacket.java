package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CallPacket extends UdpPacket
{
	public int clientCallId;
	public int value;
	
	/**
	 * Call-Paket erzeugen.
	 * @param senderId senderId
	 */
	public CallPacket(int senderId)
	{
		super(senderId);
	}
	
	public int getCode()
	{
		return 1;
	}
	
	/**
	 * Field order and signedness must mirror writeData. A negative value makes writeUInt32 throw
	 * IllegalArgumentException on writing.
	 */
	public void readData(InputStream inputStream) throws IOException
	{
		this.clientCallId = WireReader.readSignedVarInt(inputStream);
		this.value = WireReader.readVarInt(inputStream);
	}	
	
	public void writeData(OutputStream outputStream) throws IOException
	{
		StreamEncoder.writeSInt32( outputStream, clientCallId );
		StreamEncoder.writeUInt32( outputStream, value );
	}		

}
