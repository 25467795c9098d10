/*
 * Serializes a packet's payload once through the subclass's writePayload, caches the bytes, and
 * hands them out as a byte array or a stream. The priority is fixed at 1 for every subclass.
 */
package de.zaldevex.telco.voip.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract public class PTTPrebuiltPacket extends PTTPacket {
    private boolean written = false;
    private ByteArrayOutputStream payload = new ByteArrayOutputStream();

    @Override
    public InputStream getPayload() throws IOException {
        return new ByteArrayInputStream(getPayloadBytes());
    }

    /**
     * The double check under the buffer's lock lets only one thread run writePayload. If it
     * throws, the partly written buffer is cleared and written stays false, so the next call
     * retries from scratch. The RuntimeException keeps only the message, not the cause.
     */
    public byte[] getPayloadBytes() {
        if(!written) {
            synchronized(payload) {
                if(!written) {
                    try {
                        writePayload(payload);
                    } catch (IOException e) {
                        payload.reset();
                        throw new RuntimeException(e.getMessage());
                    }
                    written = true;
                }
            }
        }
        // toByteArray returns a new copy on each call, so callers cannot alter the cached payload.
        return payload.toByteArray();
    }

    @Override
    public int getPriority() {
        return 1;
    }

    abstract public void writePayload(OutputStream out)
        throws IOException;


}
