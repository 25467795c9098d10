/*
 * Returns the outcome of an invoked method. result tells whether object holds a normal return
 * value or a marshalled exception, and object holds the marshalled bytes. The payload is the
 * signed result code followed by the object bytes, which the reader takes as the rest of the
 * stream.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

// result from method invoked over PTT packets
public class PTTInvokeResult extends PTTPrebuiltPacket {
    // normal result
    public static final int RESULT_NORMAL = 1;
    // marshalled exception
    public static final int RESULT_EXCEPTION = 2;

    /**
     * Expected to be RESULT_NORMAL or RESULT_EXCEPTION, although setPayload stores whatever int it
     * reads without checking.
     */
    public int result;
    public byte object[];

    public PTTInvokeResult() {
    }

    // general result
    public PTTInvokeResult(int reqId, int result, byte object[]) {
        this.result = result;
        this.object = object;
        // The request id pairs this result with the invocation it answers.
        setRequestId(reqId);
    }

    // return the opcode for this packet
    @Override
    public int getCode() {
        return PTTProtocol.PTT_RMI_RESULT;
    }

    /**
     * return the priority for this packet.
     */
    @Override
    public int getPriority() {
        return 2;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        result = WireReader.readSignedVarInt(payload);
        // Takes all remaining bytes, so object must be the final field on the wire.
        object = WireReader.readAll(payload);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        StreamEncoder.writeSInt32(payload, result);
        StreamEncoder.writeBytes(payload, object);
    }
}
