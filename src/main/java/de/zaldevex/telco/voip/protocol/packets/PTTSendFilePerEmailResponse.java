/*
 * Response to a send-file-by-email request, holding one integer status: OKAY or one of the SMTP
 * failure codes. The status is written as a signed 32-bit value and read back with the signed
 * reader.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSendFilePerEmailResponse extends PTTPrebuiltPacket {
    public static final int OKAY = 0;
    public static final int SMTP_NOT_CONFIGURED = 1;
    public static final int SMTP_NOT_CONNECTED = 2;
    public static final int SMTP_SEND_FAILED = 3;

    /**
     * Public and not validated, so a received value outside 0 to 3 is kept as is.
     */
    public int result;

    public PTTSendFilePerEmailResponse() {
    }

    /**
     * requestId ties the response to the request it answers, as
     * PTTSendFilePerEmailRequest.newResponse does with that request's own id.
     */
    public PTTSendFilePerEmailResponse(int requestId, int result) {
        setRequestId(requestId);
        this.result = result;
    }

    @Override
    public int getCode() {
        return PTTProtocol.PTT_SEND_FILE_PER_EMAIL_RESPONSE;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        result = WireReader.readSignedVarInt(payload);
    }

    @Override
    public void writePayload(OutputStream target) throws IOException {
        StreamEncoder.writeSInt32(target, result);
    }
}
