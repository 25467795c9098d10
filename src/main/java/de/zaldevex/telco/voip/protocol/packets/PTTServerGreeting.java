/*
 * Greeting packet carrying a message string, a three-part version number, a client id and a server
 * time in milliseconds. writePayload and setPayload handle these six fields in one fixed order, so
 * a change to one of them must be mirrored in the other to keep both sides compatible.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTServerGreeting extends PTTPrebuiltPacket {
    /**
     * Locally built packets send this default text; setPayload replaces it with whatever the
     * sender wrote.
     */
    public String message="PSIptt";
    public int versionMajor;
    public int versionMinor;
    public int versionBuild;
    public int clientId;
    public long serverTimeMs;

    public PTTServerGreeting() {
    }

    /**
     * message is not a parameter, so instances made here send the default text unless the field is
     * changed afterwards.
     */
    public PTTServerGreeting(int versionMajor, int versionMinor, int versionBuild, int clientId, long serverTimeMs) {
        super();

        this.versionMajor = versionMajor;
        this.versionMinor = versionMinor;
        this.versionBuild = versionBuild;
        this.clientId = clientId;
        this.serverTimeMs = serverTimeMs;
    }



    @Override
    public int getCode() {
        return PTTProtocol.PTT_SERVER_GREETING;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        message = WireReader.readString(payload);
        versionMajor = WireReader.readSignedVarInt(payload);
        versionMinor = WireReader.readSignedVarInt(payload);
        versionBuild = WireReader.readSignedVarInt(payload);

        clientId = WireReader.readSignedVarInt(payload);
        // Read with the 64-bit reader so values beyond the int range survive; it pairs with
        // writeSInt64 in writePayload.
        serverTimeMs = WireReader.readVarLong(payload);
    }

    @Override
    public void writePayload(OutputStream target) throws IOException {
        StreamEncoder.writeString(target, message);
        StreamEncoder.writeSInt32(target, versionMajor);
        StreamEncoder.writeSInt32(target, versionMinor);
        StreamEncoder.writeSInt32(target, versionBuild);

        StreamEncoder.writeSInt32(target, clientId);
        StreamEncoder.writeSInt64(target, serverTimeMs);
    }
}
