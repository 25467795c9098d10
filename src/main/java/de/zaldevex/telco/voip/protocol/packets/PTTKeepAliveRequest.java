/*
 * Probes the connection with optional echo bytes at priority 0, below the 2 used by the invoke
 * packets. When echoData is null nothing is written and the payload is empty. On decoding,
 * whatever bytes remain in the payload become echoData.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTKeepAliveRequest extends PTTPrebuiltPacket {
    // optional echo data, not written if null
    public byte echoData[] = null;

    public PTTKeepAliveRequest() {
    }

    public PTTKeepAliveRequest(byte echoData[]) {
        this.echoData = echoData;
    }


    @Override
    public int getCode() {
        return PTTProtocol.PTT_KEEPALIVE_REQUEST;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        // Takes every remaining payload byte as the echo data.
        echoData = WireReader.readAll(payload);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        // A null echoData skips the write, leaving the payload empty instead of failing.
        if (echoData != null) {
            StreamEncoder.writeBytes(payload, echoData);
        }
    }
}
