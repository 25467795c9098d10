/*
 * Wraps an input stream with an internal buffer, in the manner of BufferedInputStream but with its
 * own refill rule. buf holds unread bytes from pos up to count; when that range is empty, fill
 * refills it from index 0 with a single read of the wrapped stream. After close, buf and in are
 * null, so read, skip and available throw IOException with "Stream closed". read, skip and
 * available are synchronized; close is not.
 */
package com.elvirix.obfuscated;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInput extends InputStream {

    /**
     * Null after close; getBuffer checks it and reports a closed stream.
     */
    protected volatile byte buf[];

    protected int count = 0;
    protected int pos = 0;

    public InputStream in;

    public BufferedInput(InputStream in, int size) {
        if (in == null) {
            throw new IllegalArgumentException("in is null");
        }
        if (size <= 0) {
            throw new IllegalArgumentException("size <= 0");
        }
        this.in = in;
        buf = new byte[size];
    }

    private InputStream getInputStream()
            throws IOException {
        InputStream input = in;
        if (input == null) {
            throw new IOException("Stream closed");
        }
        return input;
    }

    private byte getBuffer()[]
            throws IOException {
        byte buffer[] = buf;
        if (buffer == null) {
            throw new IOException("Stream closed");
        }
        return buffer;
    }

    private void fill(int amount)
            throws IOException {
        byte buffer[] = getBuffer();
        InputStream input = getInputStream();
        // The buffer is emptied first, so a failed or empty read leaves nothing old behind.
        pos = 0;
        count = 0;
        int inputAvail = input.available();
        int read;

        // Asks for the larger of amount and what available reports, capped at the buffer size, in
        // one call without looping. Example: amount 1, available 500, buffer 256 reads up to 256
        // bytes.
        if (amount > inputAvail) {
            if (amount <= buffer.length) {
                read = input.read(buffer, 0, amount);
            } else {
                read = input.read(buffer, 0, buffer.length);
            }
        } else {
            if (inputAvail <= buffer.length) {
                read = input.read(buffer, 0, inputAvail);
            } else {
                read = input.read(buffer, 0, buffer.length);
            }
        }

        // A result of -1 or 0 leaves count at 0, which callers take as end of data.
        if (read > 0) {
            count = read;
        }
    }

    public synchronized int read()
            throws IOException {
        if (pos >= count) {
            fill(1);
            // Still empty after a refill means end of stream.
            if (pos >= count) {
                return -1;
            }
        }
        return ((int) getBuffer()[pos++] & 0xff);
    }

    private int readFromBuffer(byte readBuf[], int offset, int len)
            throws IOException {
        int avail = count - pos;

        if (avail <= 0) {
            byte buffer[] = getBuffer();
            // A request at least as large as the buffer skips it and reads straight into the
            // caller's array.
            if (len >= buffer.length) {
                return getInputStream().read(readBuf, offset, len);
            }
            fill(len);
            avail = count - pos;
            if (avail <= 0) {
                return -1;
            }
        }

        if (avail >= len) {
            avail = len;
        }
        System.arraycopy(getBuffer(), pos, readBuf, offset, avail);
        pos += avail;
        return avail;
    }

    public synchronized int read(byte readBuf[], int offset, int len)
            throws IOException {

        getBuffer();

        // The OR is negative if any operand is, covering a negative offset or length, an int
        // overflow of offset plus length and a range past the array end.
        if ((offset | len | (offset + len) | (readBuf.length - (offset + len))) < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }

        int totalRead = 0;
        InputStream input;
        do {
            int n = readFromBuffer(readBuf, offset + totalRead, len - totalRead);
            if (n <= 0) {
                // Returns what was already copied; -1 or 0 only if nothing was.
                return (totalRead == 0) ? n : totalRead;
            }
            totalRead += n;
            if (totalRead >= len) {
                break;
            }
            // The loop goes on only while the wrapped stream reports bytes ready, so after the
            // first chunk it does not wait for more.
            input = in;
        } while (input == null || input.available() > 0);

        return totalRead;
    }

    public synchronized long skip(long skip)
            throws IOException {
        getBuffer();

        if (skip <= 0) {
            return 0;
        }
        long avail = count - pos;

        if (avail <= 0) {
            // With nothing buffered, skipping is passed to the wrapped stream.
            return getInputStream().skip(skip);
        }

        if (avail >= skip) {
            avail = skip;
        }
        pos += avail;
        return avail;
    }

    public synchronized int available()
            throws IOException {
        // Adds the wrapped stream's estimate to the unread buffered bytes.
        return getInputStream().available() + (count - pos);
    }

    public void close()
            throws IOException {
        try {
            in.close();
        } finally {
            // In finally, so the fields are cleared even if the wrapped close throws.
            buf = null;
            in = null;
        }
    }
}
