package com.elvirix.obfuscated;

/**
 * Keeps transaction data in memory, so close has nothing to release.
 */
public class MemoryTransactionTable extends TransactionTable
{
	protected Transaction createTransaction(int id)
	{
		return new MemoryTransaction( this, id );
	}
	
	public void close()
	{
	}
	
}
