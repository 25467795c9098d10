package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Performs low level writing operations on given streams. It supports writing
 * of byte, booleans, signed and unsigned integers (from 8 to 32 bit lenght),
 * longs, byte arrays and bytes ranges, utf8 strings, descriptor blocks (single
 * one and lists).
 */
public class StreamEncoder 
{	
	//Basic write operations
	private static void writeByte(OutputStream os, int b) throws IOException 
	{
		os.write(b);
	}


	// Simple types
	public static void writeBoolean(OutputStream os, boolean b) throws IOException 
	{
		if (b)
			writeByte(os, 1);
		else
			writeByte(os, 0);
	}

	/**
	 * Writes n as 1 to 5 bytes of 7-bit groups, most significant group first, with 0x80 set on
	 * every byte but the last. Returns the byte count and rejects negative n. Example: 300 gives
	 * 0x82 0x2C.
	 */
	public static int writeUInt32(OutputStream os, int n) throws IOException {
		if (n < 0)
			throw new IllegalArgumentException("encode: negative uint32");

		int siz;
		if (n <= 0x7f)
			siz = 1;
		else if (n <= 0x3fff)
			siz = 2;
		else if (n <= 0x1fffff)
			siz = 3;
		else if (n <= 0xfffffff)
			siz = 4;
		else if (n <= 0x7fffffff)
			siz = 5;
		else
			throw new IllegalArgumentException("encode: integer too big");

		for (int i = 1; i <= siz; i++) {
			int _x = (n >> (siz - i) * 7) & 0x7F;
			if (i < siz)
				_x |= 0x80;
			writeByte(os, _x);
		}
		return siz;
	}

	/**
	 * Same layout as writeUInt32, but the top bit of the first group carries the sign, so one byte
	 * holds -0x40..0x3F. Example: -65 gives 0xFF 0x3F.
	 */
	public static int writeSInt32(OutputStream os, int n) throws IOException {
		int siz;
		if (-0x40 <= n && n <= 0x3F)
			siz = 1;
		else if (-0x2000 <= n && n <= 0x1FFF)
			siz = 2;
		else if (-0x100000 <= n && n <= 0x0fffff)
			siz = 3;
		else if (-0x08000000 <= n && n <= 0x07ffffff)
			siz = 4;
		else if (Integer.MIN_VALUE <= n && n <= Integer.MAX_VALUE)
			siz = 5;
		else
			throw new IllegalArgumentException("encode: integer too big");

		for (int i = 1; i <= siz; i++) {
			// The arithmetic shift keeps the sign, so a negative value fills its upper groups with
			// ones.
			int _x = (n >> (siz - i) * 7) & 0x7F;
			if (i < siz)
				_x |= 0x80;
			writeByte(os, _x);
		}
		return siz;
	}

	/**
	 * 64-bit form of writeSInt32, taking 1 to 10 bytes.
	 */
	public static int writeSInt64(OutputStream os, long n) throws IOException {
		int len;
		if (-0x40 <= n && n <= 0x3F)
			len = 1;
		else if (-0x2000 <= n && n <= 0x1FFF)
			len = 2;
		else if (-0x100000 <= n && n <= 0xfffff)
			len = 3;
		else if (-0x08000000L <= n && n <= 0x07ffffff)
			len = 4;
		else if (-0x0400000000L <= n && n <= 0x03ffffffffL)
			len = 5;
		else if (-0x020000000000L <= n && n <= 0x01ffffffffffL)
			len = 6;
		else if (-0x01000000000000L <= n && n <= 0x00ffffffffffffL)
			len = 7;
		else if (-0x80000000000000L <= n && n <= 0x7fffffffffffffL)
			len = 8;
		else if (-0x4000000000000000L <= n && n <= 0x3fffffffffffffffL)
			len = 9;
		else if (Long.MIN_VALUE <= n && n <= Long.MAX_VALUE)
			len = 10;
		else
			throw new IllegalArgumentException("encode: integer too big");

		for (int i = 1; i <= len; i++) {
			int _x = (int) (n >> (len - i) * 7) & 0x7F;
			if (i < len)
				_x |= 0x80;
			writeByte(os, _x);
		}
		return len;
	}

	public static long writeLong(OutputStream os, long n) throws IOException {
		return writeSInt64(os, n);
	}

	public static void writeBytes(OutputStream os, byte[] b) throws IOException {
		if (b != null)
			for (int i = 0; i < b.length; i++)
				os.write(b[i]);
	}

	/**
	 * There is no bounds check here: an index past the array throws after the earlier bytes are
	 * already written.
	 */
	public static void writeBytesRange(OutputStream os, byte[] b, int start, int length) throws IOException {
		for (int i = start; i < start + length; i++)
			os.write(b[i]);
	}

	/**
	 * Each UTF-16 char is encoded on its own as 1 to 3 bytes, then a zero terminator follows. A
	 * null string writes only the terminator. Example: 'é' (0xE9) gives 0xC3 0xA9.
	 */
	public static void writeString(OutputStream os, String s) throws IOException {
		int i, c;
		if (s != null) {
			for (i = 0; i < s.length(); i++) {
				if ((c = s.charAt(i)) <= 0x007F)
					writeByte(os, c);
				else if (c > 0x07FF) {
					writeByte(os, 0xE0 | c >> 12);
					writeByte(os, 0x80 | c >> 6 & 0x3F);
					writeByte(os, 0x80 | c & 0x3F);
				} else {
					writeByte(os, 0xC0 | c >> 6);
					writeByte(os, 0x80 | c & 0x3F);
				}
			}
		}
		writeByte(os, 0);
	}

	public static int writeDescriptorBlock(OutputStream os, DescriptorBlock b)
			throws IOException {
		if (b == null)
			throw new IllegalArgumentException(
					"supplied DescriptorBlock cant be null");
		return b.writeTo(os);
	}

	/**
	 * Writes the element count, then each block. A null array writes count 0, while a null element
	 * throws after the preceding blocks are written.
	 */
	public static void writeDescriptorBlocks(OutputStream os, DescriptorBlock[] block) throws IOException 
	{
		int total = 0;
		if (block == null) 
		{
			writeUInt32(os, 0);
		} else 
		{
			writeUInt32(os, block.length);
			for (int i = 0; i < block.length; i++) 
			{
				total += writeDescriptorBlock(os, block[i]);
			}
		}
	}
	
	/**
	 * Fixed point with six decimals, truncated toward zero: 12.3456789 is sent as 12345678. Beyond
	 * about ±2147.48 the int cast saturates.
	 */
	public static void writeDouble(OutputStream os, double d) throws IOException {
		int length = 1000000;
		double value = d * (double)length;
		
		writeSInt32(os, (int)value); 
	}
}
