/*
 * Answers a keep-alive by carrying echo bytes back at priority 0. The layout matches
 * PTTKeepAliveRequest: the payload is just the echo bytes, written only when they are non-null and
 * read back as everything left in the stream.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTKeepAliveResponse extends PTTPrebuiltPacket {
    public byte echoData[];

    public PTTKeepAliveResponse() {
    }

    public PTTKeepAliveResponse(byte echoData[]) {
        this.echoData = echoData;
    }

    @Override
    public int getCode() {
        return PTTProtocol.PTT_KEEPALIVE_RESPONSE;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        // Reads the rest of the payload, since no other field exists to delimit it.
        echoData = WireReader.readAll(payload);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        // A null echoData yields an empty payload rather than an error.
        if (echoData != null) {
            StreamEncoder.writeBytes(payload, echoData);
        }
    }
}
