package com.elvirix.obfuscated;

import java.io.IOException;

public abstract class Transaction
{

	private int code;
	private int flags;
	private int requestId;	
	private final int id;
	private final TransactionTable table;
	
	public Transaction(TransactionTable table, int id)
	{
		this.flags = 0;
		this.requestId = 0;
		this.table = table;
		this.id = id;
	}	
	
	/**
	 * Until init runs, code, flags and requestId are 0.
	 */
	public void init(int code, int flags, int requestId)
	{
		this.code = code;
		this.flags = flags;
		this.requestId = requestId;
	}
	
	public int getCode()
	{
		return code;
	}
	
	public int getId()
	{
		return id;
	}	
	
	public int getFlags()
	{
		return flags;
	}
	
	/**
	 * True only if every bit of flag is set: with flags 0x6, hasFlag(0x2) is true and hasFlag(0x3)
	 * is false.
	 */
	public boolean hasFlag(int flag)
	{
		return (flags & flag) == flag;
	}	
	
	public int getRequestId()
	{
		return requestId;
	}
	
	public abstract void writeData(byte[] buffer) throws IOException;
	
	/**
	 * Leaves the table before the subclass hook runs.
	 */
	public final void detach()
	{
		table.remove(id);
		onDetached();
	}
	
	protected abstract void onDetached();
	
	/**
	 * Transaction-Ergebnis zurückgeben.
	 */
	public abstract SegmentedInputStream buildResult();

}
