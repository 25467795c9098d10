/*
 * Packet that starts a call as a group, direct, dispatcher or session broadcast. Besides type and
 * a flags mask, each field is optional and travels only when its bit in flags is set. Each setter
 * stores its value and sets that bit, and writePayload and setPayload handle the parts in the same
 * fixed bit order. getCodec falls back to PTTCodec.DEFAULT_CODEC when no codec was sent, and
 * newReponse builds the answer, carrying the server call id when one is present.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTCodec;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTStartCallRequest extends PTTPrebuiltPacket {
    public static final int TYPE_GROUP_BROADCAST = 0;
    public static final int TYPE_DIRECT_UNICAST = 1;
    public static final int TYPE_DIRECT_DISPATCHER_BROADCAST = 2;
    public static final int TYPE_SESSION_BROADCAST = 3;

    public static final int CODEC_SPEEX = 0;
    public static final int CODEC_AMR = 1;

    /**
     * Values run 1, 2, 4 up to 64, and the payload lists the optional parts in that order. Flags
     * 0x12 (codec and session), for example, means a codec number and a parameter string followed
     * by a session id.
     */
    public static final int FLAG_SERVER_CALLID_SET = 1 << 0;
    public static final int FLAG_CODEC_SET = 1 << 1;
    public static final int FLAG_RECEIVERS_SET = 1 << 2;
    public static final int FLAG_ORIGINATOR_SET = 1 << 3;
    public static final int FLAG_SESSION_SET = 1 << 4;
    public static final int FLAG_CLIENT_CALLID_SET = 1 << 5;
    public static final int FLAG_SPEAKER_SET = 1 << 6;

    /**
     * Group broadcast unless a constructor or setPayload sets another type.
     */
    public int type = TYPE_GROUP_BROADCAST;
    public int flags = 0;

    public int serverCallId;
    public int codec;
    public String codecParams;
    /**
     * Kept apart from receiverIds.length, and writePayload uses it as the loop bound, so it must
     * not exceed the array length.
     */
    public int numReceiverIds;
    public int[] receiverIds = null;
    public int originatorId;
    public int sessionId;
    public int clientCallId;
    public String speaker;


    public PTTStartCallRequest() {
    }

    public PTTStartCallRequest(int type) {
        this.type = type;
    }

    /**
     * Goes through setCodec(int, String), which always sets the codec bit, even for CODEC_SPEEX.
     */
    public PTTStartCallRequest(int type, int codec, String codecParams) {
        this.type = type;
        setCodec(codec, codecParams);
    }


    @Override
    public int getCode() {
        return PTTProtocol.PTT_STARTCALL_REQUEST;
    }


    /**
     * On read, any field whose bit is clear keeps its previous value, since nothing resets it
     * here.
     */
    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        type = WireReader.readSignedVarInt(payload);
        flags = WireReader.readVarInt(payload);

        if (hasFlag(FLAG_SERVER_CALLID_SET)) {
            serverCallId = WireReader.readSignedVarInt(payload);
        }

        if (hasFlag(FLAG_CODEC_SET)) {
            codec = WireReader.readSignedVarInt(payload);
            codecParams = WireReader.readString(payload);
        }

        if (hasFlag(FLAG_RECEIVERS_SET)) {
            numReceiverIds = WireReader.readVarInt(payload);
            receiverIds = readReceiverIds(payload, numReceiverIds);
        }

        if (hasFlag(FLAG_ORIGINATOR_SET)) {
            originatorId = WireReader.readSignedVarInt(payload);
        }

        if (hasFlag(FLAG_SESSION_SET)) {
            sessionId = WireReader.readSignedVarInt(payload);
        }

        if (hasFlag(FLAG_CLIENT_CALLID_SET)) {
            clientCallId = WireReader.readSignedVarInt(payload);
        }

        if (hasFlag(FLAG_SPEAKER_SET)) {
            speaker = WireReader.readString(payload);
        }
    }

    /**
     * Grows the array while reading instead of trusting count for the allocation: count 20 starts
     * with 16 slots and grows once to 20, because the doubling is capped at count. A negative
     * count is rejected, and 0 gives an empty array.
     */
    private static int[] readReceiverIds(SegmentedInputStream payload, int count) throws IOException {
        if (count < 0) {
            throw new IOException("invalid receiver count: " + count);
        }
        int[] ids = new int[Math.min(count, 16)];
        for (int i = 0; i < count; ++i) {
            if (i == ids.length) {
                // The long arithmetic keeps the doubled length from overflowing int before
                // Math.min caps it.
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

        if (hasFlag(FLAG_SERVER_CALLID_SET)) {
            StreamEncoder.writeSInt32(target, serverCallId);
        }

        if (hasFlag(FLAG_CODEC_SET)) {
            StreamEncoder.writeSInt32(target, codec);
            StreamEncoder.writeString(target, codecParams);
        }

        if (hasFlag(FLAG_RECEIVERS_SET)) {
            StreamEncoder.writeUInt32(target, numReceiverIds);
            for (int i = 0; i < numReceiverIds; ++i) {
                StreamEncoder.writeSInt32(target, receiverIds[i]);
            }
        }

        if (hasFlag(FLAG_ORIGINATOR_SET)) {
            StreamEncoder.writeSInt32(target, originatorId);
        }

        if (hasFlag(FLAG_SESSION_SET)) {
            StreamEncoder.writeSInt32(target, sessionId);
        }

        if (hasFlag(FLAG_CLIENT_CALLID_SET)) {
            StreamEncoder.writeSInt32(target, clientCallId);
        }

        if (hasFlag(FLAG_SPEAKER_SET)) {
            StreamEncoder.writeString(target, speaker);
        }
    }

    public void setServerCallId(int callId) {
        serverCallId = callId;
        setFlag(FLAG_SERVER_CALLID_SET);
    }

    public void setClientCallId(int callId) {
        clientCallId = callId;
        setFlag(FLAG_CLIENT_CALLID_SET);
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
        setFlag(FLAG_SESSION_SET);
    }

    /**
     * Sets the codec bit for every codec number, unlike setCodec(PTTCodec).
     */
    public void setCodec(int codecNo, String codecParams) {
        codec = codecNo;
        this.codecParams = codecParams;

        setFlag(FLAG_CODEC_SET);
    }

    /**
     * For Speex this leaves the codec bit as it was. If the bit is still clear, no codec is sent
     * and getCodec returns PTTCodec.DEFAULT_CODEC. A bit set earlier is not cleared.
     */
    public void setCodec(PTTCodec c) {
        codec = c.codecNo;
        codecParams = c.codecParams;

        if (codec != CODEC_SPEEX) {
            setFlag(FLAG_CODEC_SET);
        }
    }

    public String getSpeaker() {
        return speaker;
    }

    /**
     * A null or empty speaker clears the bit so nothing is sent; any other text sets it.
     */
    public void setSpeaker(String speaker) {
        this.speaker = speaker;

        if (speaker == null || speaker.length() == 0) {
            unsetFlag(FLAG_SPEAKER_SET);
        }
        else {
            setFlag(FLAG_SPEAKER_SET);
        }
    }

    /**
     * The array is stored, not copied, and a null array fails at .length with a
     * NullPointerException.
     */
    public void setReceivers(int[] receiverIds) {
        numReceiverIds = receiverIds.length;
        this.receiverIds = receiverIds;

        setFlag(FLAG_RECEIVERS_SET);
    }

    public void setOriginator(int originatorId) {
        this.originatorId = originatorId;
        setFlag(FLAG_ORIGINATOR_SET);
    }


    /**
     * Builds a new PTTCodec on each call when the codec bit is set, and otherwise returns the
     * shared default.
     */
    public PTTCodec getCodec() {
        if (hasFlag(FLAG_CODEC_SET)) {
            return new PTTCodec(codec, codecParams);
        }
        return PTTCodec.DEFAULT_CODEC;
    }


    /**
     * Any type other than session broadcast counts as standalone, including an undefined value
     * such as 7.
     */
    public static boolean isStandaloneCall(int type) {
        return (type != TYPE_SESSION_BROADCAST);
    }


    public static boolean isSessionCall(int type) {
        return type == TYPE_SESSION_BROADCAST;
    }


    /**
     * The response takes this request's type. The call id is copied only when the server call id
     * bit is set, so a request carrying only a client call id yields a response without one.
     */
    public PTTStartCallResponse newReponse(boolean okay) {
        PTTStartCallResponse resp = new PTTStartCallResponse(okay, type);

        if (hasFlag(FLAG_SERVER_CALLID_SET)) {
            resp.setCallId(serverCallId);
        }

        return resp;
    }


    /**
     * True only if every bit of flag is set; a combined mask such as 0x12 needs both bits.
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
