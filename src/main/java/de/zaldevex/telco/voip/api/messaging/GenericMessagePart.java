/*
 * Gives access to one part of a stored message by its code inside a StoredObject that several
 * parts may share. The data is read and written as streams from that object, and text is converted
 * as UTF-8 bytes.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.api.storage.StoredObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class GenericMessagePart
{

	private StoredObject storedObject;

	private int code;

	public GenericMessagePart(StoredObject storedObject, int code)
	{
		this.storedObject = storedObject;
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public void setText(String text) throws IOException
	{
		try
		{
			// The UnsupportedEncodingException branch cannot occur, since every Java platform
			// supports UTF-8.
			byte textBytes[] = text.getBytes("UTF-8");
			OutputStream out = openOutputStream();
			try
			{
				out.write(textBytes);
			}
			finally
			{
				// The stream is closed in finally, so it is released even when the write fails.
				out.close();
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public String getText() throws IOException
	{
		InputStream in = openInputStream();
		byte textData[];
		try
		{
			// The whole part is read into memory before decoding, so its length limits memory use.
			textData = IOUtils.readAll(in);
		}
		finally
		{
			in.close();
		}
		try
		{
			return new String(textData, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public int getLength()
	{
		return storedObject.getPartLength(code);
	}

	public InputStream openInputStream() throws IOException
	{
		return storedObject.getPart(code);
	}

	public OutputStream openOutputStream() throws IOException
	{
		return storedObject.addPart(code);
	}
}
