/*
 * Response to a session request: a session id and a response code, both always written as signed
 * 32-bit values and read back in the same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionResponse extends PTTPrebuiltPacket {
    /**
     * These share their values with PTTSessionNotification's response codes, from ACK at 1 to
     * NOT_SUPPORTED at 13; this class defines no code 0.
     */
    public static final int RESPONSE_ACK = 1;
    public static final int RESPONSE_OKAY = 2;
    public static final int RESPONSE_DENIED = 10;
    public static final int RESPONSE_BUSY = 11;
    public static final int RESPONSE_HANGUP = 12;
    public static final int RESPONSE_NOT_SUPPORTED = 13;

    public int sessionId;
    /**
     * Not validated on read, so any int the peer sends is kept.
     */
    public int response;

    public PTTSessionResponse() {
    }

    public PTTSessionResponse(int sessionId, int response) {
        super();

        this.sessionId = sessionId;
        this.response = response;
    }



    @Override
    public int getCode() {
        return PTTProtocol.PTT_SESSION_RESPONSE;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        sessionId = WireReader.readSignedVarInt(payload);
        response = WireReader.readSignedVarInt(payload);
    }

    @Override
    public void writePayload(OutputStream target) throws IOException {
        StreamEncoder.writeSInt32(target, sessionId);
        StreamEncoder.writeSInt32(target, response);
    }
}
