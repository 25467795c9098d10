package com.elvirix.obfuscated;

import java.util.Hashtable;

public abstract class TransactionTable
{

	private Hashtable transactions;
	
	public TransactionTable()
	{
		transactions = new Hashtable();
	}	
	
	/**
	 * Returns null for an unknown id.
	 */
	public Transaction get(int tid)
	{
		return (Transaction)transactions.get( new Integer( tid ) );
	}
	
	/**
	 * Stores the new transaction under tid, replacing any transaction already there without
	 * detaching it.
	 */
	public Transaction create(int tid)
	{
		Transaction trans;
		trans = createTransaction( tid );
		transactions.put( new Integer( tid ), trans );
		return trans;
	}
	
	protected abstract Transaction createTransaction(int tid);
	
	public void remove(int tid)
	{
		transactions.remove( new Integer( tid ) );
	}
	
	public abstract void close();
    
}
