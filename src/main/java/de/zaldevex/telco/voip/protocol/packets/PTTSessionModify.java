/*
 * Packet asking to invite a user into an existing session, or to remove one from it. Its three
 * fields are always present and go on the wire as signed 32-bit values in the order session,
 * operation, user. setPayload reads them back in the same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionModify extends PTTPrebuiltPacket {
    public static final int OPERATION_INVITE = 0;
    public static final int OPERATION_REMOVE = 1;

    public int sessionId;
    /**
     * Holds OPERATION_INVITE (0) or OPERATION_REMOVE (1), but neither the constructor nor
     * setPayload checks the value, so any int passes through.
     */
    public int operation;
    public int userId;

    public PTTSessionModify() {
    }

    public PTTSessionModify(int sessionId, int operation, int userId) {
        super();

        this.sessionId = sessionId;
        this.operation = operation;
        this.userId = userId;
    }



    @Override
    public int getCode() {
        return PTTProtocol.PTT_SESSION_MODIFY;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        sessionId = WireReader.readSignedVarInt(payload);
        operation = WireReader.readSignedVarInt(payload);
        userId = WireReader.readSignedVarInt(payload);
    }

    @Override
    public void writePayload(OutputStream target) throws IOException {
        StreamEncoder.writeSInt32(target, sessionId);
        StreamEncoder.writeSInt32(target, operation);
        StreamEncoder.writeSInt32(target, userId);
    }
}
