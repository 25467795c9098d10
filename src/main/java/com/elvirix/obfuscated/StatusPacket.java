package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StatusPacket extends UdpPacket
{
	public int value;

	/**
	 * Paket erzeugen.
	 * @param senderId senderId
	 */
	public StatusPacket(int senderId)
	{
		super(senderId);
	}
	
	public int getCode()
	{
		return 2;
	}
	
	public void readData(InputStream inputStream) throws IOException
	{
		this.value = WireReader.readVarInt( inputStream );
	}

	/**
	 * value must be non-negative or writeUInt32 throws IllegalArgumentException. The order mirrors
	 * readData.
	 */
	public void writeData(OutputStream outputStream) throws IOException
	{
		StreamEncoder.writeUInt32( outputStream, value );
	}

}
