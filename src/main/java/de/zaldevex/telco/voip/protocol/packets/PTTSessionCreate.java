/*
 * Packet asking for a new conference or dispatcher session, with an optional receiver list, an
 * optional topic and an auto-accept bit. A flags mask states which optional parts are present. The
 * setters set its bits, writePayload writes type, flags and then only the flagged parts, and
 * setPayload reads them back in the same order. A field whose bit is clear is neither written nor
 * read, so on read it keeps its previous value.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSessionCreate extends PTTPrebuiltPacket {
    public static final int TYPE_CONFERENCE_SESSION = 0;
    public static final int TYPE_DISPATCHER_SESSION = 1;

    /**
     * Values of flags: 1 means receivers follow, 2 means a topic follows, 4 marks auto-accept;
     * flags 3, for example, puts both receivers and topic on the wire.
     */
    public static final int FLAG_RECEIVERS_SET = 1 << 0;
    public static final int FLAG_TOPIC_SET = 1 << 1;
    public static final int FLAG_AUTO_ACCEPT = 1 << 2;

    public int type;
    public int flags = 0;

    /**
     * Kept apart from receiverIds.length, and writePayload uses it as the loop bound, so it must
     * not exceed the array length.
     */
    public int numReceiverIds;
    public int[] receiverIds;
    public String topic;

    public PTTSessionCreate() {
    }

    public PTTSessionCreate(int type) {
        super();

        this.type = type;
    }



    @Override
    public int getCode() {
        return PTTProtocol.PTT_SESSION_CREATE;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        type = WireReader.readSignedVarInt(payload);
        flags = WireReader.readVarInt(payload);

        if (hasFlag(FLAG_RECEIVERS_SET)) {
            numReceiverIds = WireReader.readVarInt(payload);
            receiverIds = readReceiverIds(payload, numReceiverIds);
        }

        if (hasFlag(FLAG_TOPIC_SET)) {
            topic = WireReader.readString(payload);
        }
    }

    /**
     * Reads count ids while growing the array on demand instead of allocating count slots up
     * front, so the allocation follows the ids actually read. With count 40 it starts at 16 slots,
     * grows to 32 at i=16 and to 40 at i=32, since each doubling is capped at count.
     */
    private static int[] readReceiverIds(SegmentedInputStream payload, int count) throws IOException {
        // A negative count is rejected before any allocation; count 0 yields an empty array.
        if (count < 0) {
            throw new IOException("invalid receiver count: " + count);
        }
        int[] ids = new int[Math.min(count, 16)];
        for (int i = 0; i < count; ++i) {
            if (i == ids.length) {
                // The long arithmetic keeps ids.length * 2 from overflowing int before Math.min
                // caps it at count.
                ids = java.util.Arrays.copyOf(ids, (int) Math.min((long) count, ids.length * 2L));
            }
            ids[i] = WireReader.readSignedVarInt(payload);
        }
        return ids;
    }

    @Override
    public void writePayload(OutputStream target) throws IOException {
        StreamEncoder.writeSInt32(target, type);
        StreamEncoder.writeUInt32(target, flags);
        if (hasFlag(FLAG_RECEIVERS_SET)) {
            StreamEncoder.writeUInt32(target, numReceiverIds);
            for (int i = 0; i < numReceiverIds; ++i) {
                StreamEncoder.writeSInt32(target, receiverIds[i]);
            }
        }
        if (hasFlag(FLAG_TOPIC_SET)) {
            StreamEncoder.writeString(target, topic);
        }
    }

    /**
     * The array is stored, not copied, so later changes to it show up in the next writePayload; a
     * null array fails at .length with a NullPointerException.
     */
    public void setReceivers(int[] receiverIds) {
        numReceiverIds = receiverIds.length;
        this.receiverIds = receiverIds;

        setFlag(FLAG_RECEIVERS_SET);
    }

    public void setTopic(String topic) {
        this.topic = topic;

        setFlag(FLAG_TOPIC_SET);
    }

    public void setAutoAccept(boolean autoAccept) {
        if (autoAccept) {
            setFlag(FLAG_AUTO_ACCEPT);
        }
        else {
            unsetFlag(FLAG_AUTO_ACCEPT);
        }
    }

    public boolean isAutoAccept() {
        return hasFlag(FLAG_AUTO_ACCEPT);
    }


    /**
     * True only if every bit of flag is set, so a combined mask such as 3 needs both bits.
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
