/*
 * Line-based text channel: write one line, or read the next one, which may throw EOFException or
 * IOException.
 */
package com.elvirix.obfuscated;

import java.io.EOFException;
import java.io.IOException;

public interface TextChannel {

    public void writeLine(String text);

    public String readLine() throws EOFException, IOException;
}
