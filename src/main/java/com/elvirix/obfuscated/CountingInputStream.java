package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.TrafficCounter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Charges the counter with the requested amount before each call, so totals follow requests, not
 * the bytes actually returned or skipped.
 */
public class CountingInputStream extends InputStream
{
	final TrafficCounter counter;
	final InputStream stream;
	
	public CountingInputStream(TrafficCounter counter, InputStream stream)
	{
		this.counter = counter;
		this.stream = stream;
	}
	
	@Override
	public int available() throws IOException
	{
		return stream.available();
	}
	
	@Override
	public long skip( long n ) throws IOException
	{
		counter.addBytes( (int)n );
		return stream.skip( n );
	}
	
	@Override
	public int read( byte[] buf, int off, int len ) throws IOException
	{
		counter.addBytes( len );
		return stream.read( buf, off, len );
	}
	
	@Override
	public int read() throws IOException
	{
		counter.addBytes( 1 );
		return stream.read();
	}
	
}
