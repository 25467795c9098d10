package com.elvirix.obfuscated;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MemoryTransaction extends Transaction
{
	
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	
	public MemoryTransaction(MemoryTransactionTable table, int id)
	{
		super( table, id );
	}
	
	public void writeData( byte[] buffer ) throws IOException
	{
		this.buffer.write(buffer);
	}
	
	public void onDetached()
	{
	}	
	
	public SegmentedInputStream buildResult()
	{
		// toByteArray copies, so later writeData calls do not change a result already built.
		return new ByteArrayPayload(buffer.toByteArray());
	}
	
}
