/*
 * Adapts a pair of byte streams supplied by a subclass into a line-oriented text channel. The
 * reader and writer are built lazily on first use from getInput and getOutput, so a subclass may
 * return null until its streams exist. Each written line gets a line separator and is flushed at
 * once, and the first IOException on write turns output off for the rest of the object's life.
 * Reads return one line at a time while holding the reader's lock.
 */
package com.elvirix.obfuscated;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTextChannel implements TextChannel {

    private static final Log log = LogFactory.getLog(AbstractTextChannel.class);
    /**
     * Once true, writeLine drops every further line; nothing in this class sets it back to false.
     */
    private boolean outputDisabled = false;
    private BufferedReader reader = null;
    private BufferedWriter writer = null;

    public void writeLine(String text) {
        if ((writer == null) && (getOutput() != null) && (!outputDisabled)) {
            writer = new BufferedWriter(new OutputStreamWriter(getOutput()));
            if (writer == null) {
                log.error("broken pipe. disabling output");
                writer = null;
                outputDisabled = true;
            }
        }
        if ((writer != null) && (!outputDisabled)) {
            // Holding the writer's lock keeps lines from concurrent callers from interleaving
            // within one write, newline and flush.
            synchronized (writer) {
                try {
                    writer.write(text);
                    writer.newLine();
                    writer.flush();
                } catch (IOException e) {
                    log.error("broken pipe. disabling output");
                    // Clearing the writer together with setting the flag stops any later call from
                    // building a new one.
                    writer = null;
                    outputDisabled = true;
                }
            }
        }
    }

    public String readLine() throws EOFException, IOException {
        if ((reader == null) && (getInput() != null)) {
            reader = new BufferedReader(new InputStreamReader(getInput()));
        }

        if (reader != null) {
            synchronized (reader) {
                // Gives null at end of stream, as BufferedReader.readLine does.
                return reader.readLine();
            }
        }
        // no input available: block until interrupted
        synchronized (this) {
            try {
                // Only an interrupt, or a notify on this object from other code, ends the wait.
                wait();
            }
            catch (InterruptedException e) {
                throw new EOFException("interrupted");
            }
        }
        return null;
    }

    /**
     * Asked for again on each call while the reader or writer is still unset, so a subclass may
     * return null until its streams are ready.
     */
    abstract InputStream getInput();

    abstract OutputStream getOutput();
}
