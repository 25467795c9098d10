package com.elvirix.obfuscated;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ByteArrayPayload extends SegmentedInputStream {
    private byte[] data;
    private int pos;

    public ByteArrayPayload(byte[] data) {
        this.data = data;
        pos = 0;
    }

    /**
     * A length of -1 takes the rest. A length past the end is clamped, so the segment may be
     * shorter than asked and is empty at the end.
     */
    public InputStream readSegment(int length) {
        int ps = pos;
        if(length == -1) {
            pos = data.length;
        } else {
            pos += length;
            if(pos > data.length) pos = data.length;
        }
        
        return new ByteArrayInputStream(data, ps, pos - ps);
    }

    public int read() throws IOException {
        if(pos >= data.length) {
            return -1;
        }
        
        // The mask keeps bytes in 0..255, so -1 only signals the end.
        return data[pos++] & 0xff;
    }
}
