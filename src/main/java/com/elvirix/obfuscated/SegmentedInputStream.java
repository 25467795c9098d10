package com.elvirix.obfuscated;

import java.io.InputStream;

/**
 * InputStream that can also hand out its next bytes as a separate stream. ByteArrayPayload takes
 * -1 as the rest.
 */
public abstract class SegmentedInputStream extends InputStream {
    public abstract InputStream readSegment(int length);	
}
