package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.Writer;

/**
 * A Writer that writes everything to a StringBuffer. Call
 * {@link #toString()} to retrieve the buffered characters.
 * <p>
 * Writing a portion of a character array may throw an
 * IndexOutOfBoundsException; none of the write methods throw an IOException.
 */
public class WriterSink extends Writer
{
 	/** The Buffer to be written to */
	private StringBuffer buf = new StringBuffer();
	
	/**
	 * Create a new, empty buffer.
	 *
	 */
	public WriterSink()
	{
		// Synchronize on the buffer itself.
		lock = buf;
	}

	/**
	 * Write a character.
	 * 
	 * @param c character
	 */
	public void write(int c)
	{
		// The char cast keeps only the low 16 bits of c.
		buf.append((char)c);
	}

	/**
	 * Write a portion of a character array.
	 *
	 * @param   cbuf  Character array
	 * @param   off   Offset from which to start writing characters
	 * @param   len   Number of characters to write
	 */
	public void write(char cbuf[], int off, int len)
	{
		// The last test catches int overflow of off + len, which would otherwise slip past the
		// length check.
		if ((off < 0) || (off > cbuf.length) || (len < 0) ||
			((off + len) > cbuf.length) || ((off + len) < 0)) 
		{
			throw new IndexOutOfBoundsException();
		} 
		else if (len == 0) 
		{
			return;
		}
		buf.append(cbuf, off, len);
	}

	/**
	 * Write a string.
	 *
	 * @param str	String to be written
	 */
	public void write(String str)
	{
		// StringBuffer appends the text "null" for a null string.
		buf.append(str);
	}

	/**
	 * Write a portion of a string.
	 *
	 * @param  str  String to be written
	 * @param  off  Offset from which to start writing characters
	 * @param  len  Number of characters to write
     * 
	 * @throws	IndexOutOfBoundsException
	 * 			if off or len is not valid.
	 */
	public void write(String str, int off, int len)
	{
		// A bad off or len makes substring throw StringIndexOutOfBoundsException, a subclass of
		// IndexOutOfBoundsException.
		buf.append(str.substring(off, off+len));
	}

	/**
	 * Appends the given character to the stream.
	 * 
	 * @param c character
	 * @return this 
	 * @see java.io.Writer#append(char)
	 */
	public WriterSink append(char c)
	{
		// c widens to int and goes through write(int), so both paths append the same char.
		write(c);
		return this;
	}
	
	/** 
	 * Flush the buffer. For a StringBuffer this is obsolete but keeps the 
	 * code clean on closing the stream.
	 * 
	 * @see java.io.Writer#flush()
	 *
	 */
	public void flush()
	{}

	/** 
	 * Does nothing. Does not destroy the internal buffer, allowing further
	 * usage.
	 */
	public void close() throws IOException
	{}
	
	/**
	 * Return a string.
	 * 
	 * @return current buffer contents
	 */
	public String toString()
	{
		// This still works after close, since close leaves the buffer intact.
		return buf.toString();
	}

}
