/*
 * Asks the peer to call a named method on a named interface, with the arguments already marshalled
 * into bytes. The payload is the interface name, then the method name, then the argument bytes.
 * The arguments come last because setPayload takes everything remaining in the stream as args.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

// request to invoke a method of an interface with marshalled arguments
public class PTTInvokeRequest extends PTTPrebuiltPacket {
    public String intf;
    public String method;
    public byte args[];

    public PTTInvokeRequest() {
    }

    public PTTInvokeRequest(String intf, String method, byte args[]) {
        this.intf = intf;
        this.method = method;
        this.args = args;
    }

    // return the opcode for this packet
    @Override
    public int getCode() {
        return PTTProtocol.PTT_RMI_REQUEST;
    }

    /**
     * return the priority for this packet.
     */
    @Override
    public int getPriority() {
        // Uses the same priority, 2, as PTTInvokeResult; the keep-alive packets return 0.
        return 2;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        intf = WireReader.readString(payload);
        method = WireReader.readString(payload);
        // Consumes the rest of the payload, so no field may follow args.
        args = WireReader.readAll(payload);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        StreamEncoder.writeString(payload, intf);
        StreamEncoder.writeString(payload, method);
        // This must stay the last write, since the reader takes all remaining bytes as args.
        StreamEncoder.writeBytes(payload, args);
    }
}
