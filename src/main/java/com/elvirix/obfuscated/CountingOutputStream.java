package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.TrafficCounter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Charges the counter before delegating, so bytes are counted even when the underlying write then
 * throws.
 */
public class CountingOutputStream extends OutputStream
{
	final TrafficCounter counter;
	final OutputStream stream;
	
	public CountingOutputStream(TrafficCounter counter, OutputStream stream)
	{
		this.counter = counter;
		this.stream = stream;
	}
	
	@Override
	public void write(byte[] buf, int off, int len) throws IOException
	{
		counter.addBytes( len );
		stream.write( buf, off, len );
	}
	
	@Override
	public void write(int b) throws IOException
	{
		counter.addBytes( 1 );
		stream.write( b );
	}
	
	@Override
	public void flush() throws IOException
	{
		stream.flush();
	}
	
}
