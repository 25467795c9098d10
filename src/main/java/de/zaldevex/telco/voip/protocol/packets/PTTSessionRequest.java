/*
 * Packet offering a session to a client. It names the session type, the session id and the
 * originating client, plus a flags mask for an optional topic, an empty-session mark and
 * auto-accept. Type, session id, originator descriptor and flags are always on the wire in that
 * order, and only the topic depends on a flag. The constructor rejects a null originator and a
 * negative type or session id, while setPayload applies no such checks.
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

public class PTTSessionRequest extends PTTPrebuiltPacket {
    public static final int TYPE_CONFERENCE_SESSION = 0;
    public static final int TYPE_DISPATCHER_SESSION = 1;

    /**
     * Flag values differ from PTTSessionCreate: here 1 means a topic follows and 2 marks an empty
     * session, while there 1 means receivers and 2 the topic.
     */
    public static final int FLAG_TOPIC_SET = 1 << 0;
    public static final int FLAG_EMPTY_SESSION = 1 << 1;
    public static final int FLAG_AUTO_ACCEPT = 1 << 2;

    public int type;
    public int sessionId;
    public ClientDescriptor originator;
    public int flags = 0;

    public String topic;

    public PTTSessionRequest() {
    }

    public PTTSessionRequest(int type, int sessionId, ClientDescriptor originator) {
        super();

        if (originator == null || type < 0 || sessionId < 0) {
            throw new IllegalArgumentException("invalid session request");
        }

        this.type = type;
        this.sessionId = sessionId;
        this.originator = originator;
    }



    @Override
    public int getCode() {
        return PTTProtocol.PTT_SESSION_REQUEST;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        type = WireReader.readSignedVarInt(payload);
        sessionId = WireReader.readSignedVarInt(payload);

        // A fresh descriptor is made on each read, so a previous originator object is left
        // unchanged.
        originator = new ClientDescriptor();
        WireReader.readDescriptor(payload, originator);

        flags = WireReader.readVarInt(payload);

        if (hasFlag(FLAG_TOPIC_SET)) {
            topic = WireReader.readString(payload);
        }
    }

    @Override
    public void writePayload(OutputStream target) throws IOException {
        StreamEncoder.writeSInt32(target, type);
        StreamEncoder.writeSInt32(target, sessionId);

        StreamEncoder.writeDescriptorBlock(target, originator);

        StreamEncoder.writeUInt32(target, flags);
        if (hasFlag(FLAG_TOPIC_SET)) {
            StreamEncoder.writeString(target, topic);
        }
    }

    public void setTopic(String topic) {
        this.topic = topic;

        setFlag(FLAG_TOPIC_SET);
    }

    /**
     * Returns an empty string when the flag is clear or the topic is null, so callers never get
     * null. A topic left from an earlier read is hidden if the new flags lack the bit.
     */
    public String getTopic() {
        if (!hasFlag(FLAG_TOPIC_SET) || topic == null) {
            return "";
        }
        return topic;
    }


    /**
     * Only the bit changes; it reaches the peer inside flags, with no extra payload field.
     */
    public void setEmptySession() {
        setFlag(FLAG_EMPTY_SESSION);
    }

    public boolean isEmptySession() {
        return hasFlag(FLAG_EMPTY_SESSION);
    }


    public boolean isAutoAccept() {
        return hasFlag(FLAG_AUTO_ACCEPT);
    }

    public void setAutoAccept(boolean autoAccept) {
        if (autoAccept) {
            setFlag(FLAG_AUTO_ACCEPT);
        }
        else {
            unsetFlag(FLAG_AUTO_ACCEPT);
        }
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
