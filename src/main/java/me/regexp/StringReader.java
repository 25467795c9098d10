/*
 * Reads characters from a String, tracking the next position in pointer, and adds readLine for
 * '\n'-separated text.
 */
package me.regexp;

import java.io.Reader;

/**
 * A simple Reader over a String, with an additional readLine method.
 */
public class StringReader extends Reader {

	private int pointer = 0;
	private String str;
	
	private static final char NEW_LINE = '\n';
	
	public StringReader(String str) {
		super();
		this.str = str;
	}
	
	@Override
	public int read() {
		return pointer >= str.length() ? -1 : str.charAt(pointer++);
	}

	@Override
	public int read(char[] cbuf, int off, int len) {
		// At the end -1 is returned; otherwise up to len characters are copied, fewer near the
		// end, and 0 for len 0.
		if (pointer >= str.length()) {
			return -1;
		} else {
			int read = 0;
			for (int i = 0; i < len; i++) {
				if (pointer >= str.length()) {
					break;
				}
				cbuf[off + i] = str.charAt(pointer++);
				read++;
			}
			return read;
		}
	}

	@Override
	public void close() {
	}
	
	public String readLine() {
		if (pointer >= str.length()) {
			return null;
		} else {
			// Only '\n' ends a line, so a '\r' stays in the text; for "a\nb" the calls give "a",
			// "b", then null, and a trailing '\n' yields no empty last line.
			int posNewLine = str.indexOf(NEW_LINE, pointer);
			if (posNewLine == -1) {
				posNewLine = str.length();
			}
			String line = str.substring(pointer, posNewLine);
			pointer = posNewLine + 1;
			return line;
		}
	}
	
	@Override
	public boolean ready() {
		return pointer < str.length();
	}

}
