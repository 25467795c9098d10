package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class UdpPacket
{
	private static final Log log = LogFactory.getLog(UdpPacket.class);
	
	private int clientId;
	private static XmlAttributesWriter xmlAttributesWriter;

	/**
	 * Loads the named writer class reflectively. Any failure, including a wrong type, falls back
	 * to the plain XmlAttributesWriter.
	 */
	static
	{
		try 
		{			
			xmlAttributesWriter = 
				(XmlAttributesWriter)Class.forName("com.elvirix.obfuscated.tp").newInstance();
		}
		catch(Exception e)
		{
			xmlAttributesWriter = new XmlAttributesWriter();
		}
	}
		
	protected UdpPacket(int clientId)
	{
		this.clientId = clientId;
	}
	
	public int getClientId()
	{
		return clientId;
	}
	
	/**
	 * Returns null for any code other than 1 or 2.
	 */
	public static UdpPacket create(int code, int clientId)
	{
		UdpPacket result = null;
		
		switch (code) 
		{
		case 1:
			result = new CallPacket(clientId);
			break;
		case 2:
			result = new StatusPacket(clientId);
			break;
		}
		
		return result;
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream outputStream;

		outputStream = new ByteArrayOutputStream();
		
		try 
		{
			// Wire layout is code, then client id, both signed varints, then the subclass payload.
			// parse reads them in the same order.
			StreamEncoder.writeSInt32( outputStream, getCode() );
			
			StreamEncoder.writeSInt32( outputStream, clientId );
			writeData( outputStream );
			return outputStream.toByteArray();
		} 
		catch (IOException e) 
		{
			// Only the message is kept, and the original exception is not attached as a cause.
			throw new RuntimeException( e.getMessage() );
		}
	}	
	
	public static UdpPacket parse(byte[] buffer, int length)
	{
		// Reads only the first length bytes of buffer.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer, 0, length);
		
		try 
		{
			UdpPacket result;
			
			// Java evaluates arguments left to right, so the first varint is the code and the
			// second is the client id.
			result = UdpPacket.create( WireReader.readSignedVarInt( inputStream ),
				WireReader.readSignedVarInt( inputStream ) );
			// An unknown code yields null, and the rest of the buffer is left unread.
			if (result == null) 
			{
				result = null;
			} 
			else 
			{
				result.readData( inputStream );
			}
			return result;
		} 
		catch (IOException e) 
		{
			throw new RuntimeException( e.getMessage() );
		}
	}
	
	
	public void writeXml(final XmlWriter writer) throws IOException
	{
		writer.writeStartElement("PTTUdpPacket");
		writer.writeAttribute("cmd", ""+ getCode());
		writer.writeAttribute("class", StringUtils.getSimpleClassName(getClass()));
		writer.writeObject(xmlAttributesWriter, this);
		writer.writeEndElement();
	}
	
	public String toString()
	{
		WriterSink sink = new WriterSink();
		XmlWriter xmlWriter;
		try 
		{
			xmlWriter = new XmlWriter(sink);
			writeXml( xmlWriter );
			xmlWriter.close();
		} 
		catch (IOException e) 
		{
			// On failure, whatever XML was written so far is returned.
			log.error("IOException on XML String operations. OOM? ", e);
		}		
		return sink.toString();
	}
	
	public abstract int getCode();
	
	public abstract void readData(InputStream inputStream) throws IOException;
	
	public abstract void writeData(OutputStream outputStream) throws IOException;
	
}
