/*
 * Packet reporting what happened to a user within a session, such as an invitation, an
 * acknowledgement or one of the failure outcomes. Three signed ints always lead the payload,
 * followed by a flags mask. After that come an optional client descriptor and an optional acting
 * user id, each present only when its flag bit is set. setClientDescriptor and setByUserId set
 * those bits, and writePayload and setPayload walk the parts in the same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionNotification extends PTTPrebuiltPacket {
    public static final int RESPONSE_INVITED = 0;
    public static final int RESPONSE_ACK = 1;
    public static final int RESPONSE_OKAY = 2;
    public static final int RESPONSE_DENIED = 10;
    /**
     * All negative outcomes, 10 through 16, are at or above this value, while the positive ones, 0
     * to 2, are below it.
     */
    public static final int MINIMAL_NEGATIVE_RESPONSE = RESPONSE_DENIED;
    public static final int RESPONSE_BUSY = 11;
    public static final int RESPONSE_HANGUP = 12;
    public static final int RESPONSE_NOT_SUPPORTED = 13;
    public static final int RESPONSE_TIMEOUT_OFFLINE = 14;
    public static final int RESPONSE_REFUSED = 15;
    public static final int RESPONSE_REMOVED = 16;

    public static final int FLAG_CLIENTDESCRIPTOR_SET = 1 << 0;
    public static final int FLAG_BY_USERID_SET = 1 << 1;

    public int sessionId;
    public int userId;
    public int notification;
    public int flags = 0;
    /**
     * Stays null unless the descriptor flag is set. setPayload creates a fresh descriptor only in
     * that case, so a reused instance whose new flags lack the bit keeps its old one.
     */
    public ClientDescriptor clientDescriptor = null;
    public int byUserId;


    public PTTSessionNotification() {
    }

    public PTTSessionNotification(int sessionId, int userId, int notification) {
        super();

        this.sessionId = sessionId;
        this.userId = userId;
        this.notification = notification;
    }



    @Override
    public int getCode() {
        return PTTProtocol.PTT_SESSION_NOTIFICATION;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        sessionId = WireReader.readSignedVarInt(payload);
        userId = WireReader.readSignedVarInt(payload);

        notification = WireReader.readSignedVarInt(payload);

        // The order after flags is fixed: descriptor block first, then byUserId. Flags 3 means
        // both follow, and 2 means only the user id.
        flags = WireReader.readVarInt(payload);
        if (hasFlag(FLAG_CLIENTDESCRIPTOR_SET)) {
            clientDescriptor = new ClientDescriptor();
            WireReader.readDescriptor(payload, clientDescriptor);
        }

        if (hasFlag(FLAG_BY_USERID_SET)) {
            byUserId = WireReader.readSignedVarInt(payload);
        }
    }

    @Override
    public void writePayload(OutputStream target) throws IOException {
        StreamEncoder.writeSInt32(target, sessionId);
        StreamEncoder.writeSInt32(target, userId);

        StreamEncoder.writeSInt32(target, notification);

        StreamEncoder.writeUInt32(target, flags);
        if (hasFlag(FLAG_CLIENTDESCRIPTOR_SET)) {
            StreamEncoder.writeDescriptorBlock(target, clientDescriptor);
        }

        if (hasFlag(FLAG_BY_USERID_SET)) {
            StreamEncoder.writeSInt32(target, byUserId);
        }
    }

    /**
     * Setting the descriptor also sets its flag bit, which is what makes writePayload include it.
     */
    public void setClientDescriptor(ClientDescriptor clientDescriptor) {
        this.clientDescriptor = clientDescriptor;

        setFlag(FLAG_CLIENTDESCRIPTOR_SET);
    }

    /**
     * As with the descriptor, the bit makes writePayload append byUserId after any descriptor
     * block.
     */
    public void setByUserId(int byUserId) {
        this.byUserId = byUserId;

        setFlag(FLAG_BY_USERID_SET);
    }


    /**
     * True only if every bit of flag is set.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public void unsetFlag(int flag) {
        flags &= (~flag);
    }
}
