package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Drains a stream on its own thread, one char per byte, with no charset decoding. Join the thread
 * before calling getText.
 */
public class StreamCollector extends Thread
{
	
	private InputStream stream;
	private StringWriter buffer;
	
	public StreamCollector( InputStream stream )
	{
		this.stream = stream;
		this.buffer = new StringWriter();
	}
	
	public void run()
	{
		try
		{
			while( true )
			{
				int value = stream.read();
				if( value == -1 )
					break;
				buffer.write( value );
			}
		}
		catch( IOException e )
		{
		}
	}
	
	public String getText()
	{
		return buffer.toString();
	}
	
}
