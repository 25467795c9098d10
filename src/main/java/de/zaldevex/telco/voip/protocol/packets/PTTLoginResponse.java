/*
 * Reports the result of a login attempt and, on success, the client descriptor assigned by the
 * server, the customer and the UDP port. The payload starts with the signed result code, and the
 * success fields follow only when it equals RESULT_OK, so the result must be decoded before the
 * rest can be parsed. Next comes a flags word whose bits 1, 2 and 4 mark an optional software
 * update, a logged-in client id and a last position update date. Each of these is appended in that
 * order when present. Writing derives the flags from the fields, treating null or a negative value
 * as absent.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTLoginResponse extends PTTPrebuiltPacket {
    // everything OK
    public static final int RESULT_OK = 1;
    // wrong client id supplied
    public static final int RESULT_WRONG_USER = 2;
    // user already logged in
    public static final int RESULT_ALREADY_LOGGED_IN = 3;
    // TLS Connection required
    public static final int RESULT_TLS_REQUIRED = 4;
    // Certificate required for TLS
    public static final int RESULT_NO_CERT = 5;
    // This version is too old to log in
    public static final int RESULT_CLIENT_TOO_OLD = 6;

    public static final int RESULT_TRY_LATER = 7;

    // the client descriptor assigned by the server
    public ClientDescriptor descriptor = null;
    /**
     * Written and read only when result is RESULT_OK.
     */
    public String customer = null;
    // the UDP port
    public int udpPort = -1;

    /**
     * Optional trailing fields: null or -1 means absent and keeps the matching flag bit clear.
     */
    private SoftwareUpdateDescriptor softwareUpdate = null;
    private int loggedInClientId = -1;
    private long lastPositionUpdateDate = -1;
    public int result;

    public PTTLoginResponse() {
    }

    public PTTLoginResponse(int result) {
        this.result = result;
    }

    public PTTLoginResponse(int result, SoftwareUpdateDescriptor swud) {
        this.result = result;
        this.softwareUpdate = swud;
    }

    /**
     * Success constructor: it sets result to RESULT_OK so that descriptor, customer and port are
     * written. The other constructors leave those fields unsent.
     */
    public PTTLoginResponse(ClientDescriptor d, String cust, int p, SoftwareUpdateDescriptor softwareUpdate) {
        this.result = PTTLoginResponse.RESULT_OK;
        this.descriptor = d;
        this.customer = cust;
        this.udpPort = p;
        this.softwareUpdate = softwareUpdate;
    }

    // return the opcode for this packet
    @Override
    public int getCode() {
        return PTTProtocol.PTT_LOGIN_RESPONE;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        result = WireReader.readSignedVarInt(payload);
        // The success fields are present only for RESULT_OK; any other code goes straight to the
        // flags word.
        if (result == RESULT_OK) {
            descriptor = new ClientDescriptor();
            WireReader.readDescriptor(payload, descriptor);
            customer = WireReader.readString(payload);
            udpPort = WireReader.readVarInt(payload);
        }

        // Flags are read for every result, including failures, so a rejected login can still carry
        // a software update.
        int flags = WireReader.readVarInt(payload);
        if ((flags & 1) != 0) {
            softwareUpdate = new SoftwareUpdateDescriptor();
            WireReader.readDescriptor(payload, softwareUpdate);
        }

        if ((flags & 2) != 0) {
            loggedInClientId = WireReader.readSignedVarInt(payload);
        }

        if ((flags & 4) != 0) {
            lastPositionUpdateDate = WireReader.readVarLong(payload);
        }
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        StreamEncoder.writeSInt32(payload, result);
        if (result == RESULT_OK) {
            StreamEncoder.writeDescriptorBlock(payload, descriptor);
            StreamEncoder.writeString(payload, customer);
            StreamEncoder.writeUInt32(payload, udpPort);
        }

        // The flags are built from field state. For example, with softwareUpdate set,
        // loggedInClientId 5 and lastPositionUpdateDate -1, flags becomes 1|2 = 3, and only the
        // update block and the id follow.
        int flags = 0;
        if (softwareUpdate != null) {
            flags |= 1;
        }
        // Zero counts as present; only negative ids are left out.
        if (loggedInClientId >= 0) {
            flags |= 2;
        }
        if (lastPositionUpdateDate >= 0) {
            flags |= 4;
        }

        StreamEncoder.writeUInt32(payload, flags);

        // Optional blocks are written in bit order 1, 2, 4, the same order setPayload checks them
        // in.
        if (softwareUpdate != null) {
            StreamEncoder.writeDescriptorBlock(payload, softwareUpdate);
        }

        if (loggedInClientId >= 0) {
            StreamEncoder.writeSInt32(payload, loggedInClientId);
        }

        if (lastPositionUpdateDate >= 0) {
            StreamEncoder.writeSInt64(payload, lastPositionUpdateDate);
        }

    }

    public int getLoggedInClientId() {
        return loggedInClientId;
    }

    /**
     * A negative value drops this field from the next writePayload.
     */
    public void setLoggedInClientId(int loggedInClientId) {
        this.loggedInClientId = loggedInClientId;
    }

    public long getLastPositionUpdateDate() {
        return lastPositionUpdateDate;
    }

    /**
     * Any negative date, not only the default -1, leaves this field unsent.
     */
    public void setLastPositionUpdateDate(long lastPositionUpdateDate) {
        this.lastPositionUpdateDate = lastPositionUpdateDate;
    }

    public SoftwareUpdateDescriptor getSoftwareUpdate() {
        return softwareUpdate;
    }

    public void setSoftwareUpdate(SoftwareUpdateDescriptor softwareUpdate) {
        this.softwareUpdate = softwareUpdate;
    }
}
