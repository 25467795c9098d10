package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTVersion;

import java.io.IOException;
import java.io.OutputStream;

public class PTTLoginRequest extends PTTPrebuiltPacket {
    // capability flag: SPEEX encoder
    public static final int CAPABILITY_SPEEX_ENCODER = 1;
    // capability flag: SPEEX decoder
    public static final int CAPABILITY_SPEEX_DECODER = 2;
    // capability flag: AMR encoder
    public static final int CAPABILITY_AMR_ENCODER = 4;
    // capability flag: AMR decoder
    public static final int CAPABILITY_AMR_DECODER = 8;
    // capability flag: extended calls
    public static final int CAPABILITY_EXTENDED_CALLS = 16;

    // if this flag is set the next field is the customer
    public static final int FLAG_CUSTOMER = 1;
    // if this flag is set the next field is the name
    public static final int FLAG_USERNAME = 2;
    // if this flag is set the next field is the client id
    public static final int FLAG_ID = 4;
    // if this flag is set, favored status and status version is present
    public static final int FLAG_STATUS = 8;
    // if this flag is set, lastTimestamp is present
    public static final int FLAG_LASTTIMESTAMP = 16;
    // if this flag is set, kickClientId is present
    public static final int FLAG_KICK_CLIENT_ID = 32;

    /**
     * Protocol version parts. setPayload rebuilds clientVersion from them.
     */
    public int versionMajor;
    /**
     * the client platform.
     */
    public PTTPlatform plattform = PTTPlatform.PLATTFORM_UNKNOWN;
    /**
     * client capabilities. See CAPABILITY_* fields for actual definition.
     */
    public long capabilities = 0;

    public int versionMinor;
    public int versionBuild;
    public PTTVersion clientVersion;
    /**
     * the remote client's type.
     */
    public PTTClientType clientType = PTTClientType.UNKNOWN_CLIENT;
    public String customer;
    // set of FLAG_* bits telling which optional fields are present
    private int flags;
    // optional username field, accompanied by flag FLAG_USERNAME
    public String username;
    // the requested client ID. Accompanied by FLAG_ID, if present.
    public String id;
    /**
     * the password.
     */
    public String password;
    /**
     * the favored status id. Sent if FLAG_STATUS is set.
     */
    public int favoredStatusId;
    /**
     * defines the definition version of the status definition this client has.
     * Sent if FLAG_STATUS is set.
     */
    public int statusDefVersion;
    /**
     * last timestamp. Sent if FLAG_LASTTIMESTAMP is set.
     */
    private long lastTimestatmp = 0;
    /**
     * client ID the server is asked to kick out. Sent if FLAG_KICK_CLIENT_ID is set.
     */
    private int kickClientId = -1;

    public PTTLoginRequest() {
    }

    /**
     * Builds a login with protocol version 2.1.29. Customer, username and id are sent only when
     * non-empty, and each sets its own flag. The password and the status fields are always sent,
     * because FLAG_STATUS is set unconditionally.
     */
    public PTTLoginRequest(String customer, String username, String password, String id, int favoredStatusId, int statusDefVersion) {
        // client protocol version
        versionMajor = 2;
        versionMinor = 1;
        versionBuild = 29;
        clientVersion = new PTTVersion(versionMajor, versionMinor, versionBuild);

        if ((customer != null) && (customer.length() > 0)) {
            setFlag(FLAG_CUSTOMER);
            this.customer = customer;
        }
        if ((username != null) && (username.length() > 0)) {
            setFlag(FLAG_USERNAME);
            this.username = username;
        }

        if ((id != null) && (id.length() > 0)) {
            setFlag(FLAG_ID);
            this.id = id;
        }

        this.password = password;

        setFlag(FLAG_STATUS);
        this.favoredStatusId = favoredStatusId;
        this.statusDefVersion = statusDefVersion;
    }

    // set the client details. null values fall back to the unknown defaults.
    public void setClientInfo(PTTPlatform plattform, int capabilities, PTTClientType clientID) {
        this.plattform = plattform;
        if (this.plattform == null) {
            this.plattform = PTTPlatform.PLATTFORM_UNKNOWN;
        }
        this.capabilities = capabilities;
        this.clientType = clientID;
        if (this.clientType == null) {
            this.clientType = PTTClientType.UNKNOWN_CLIENT;
        }
    }

    // return the opcode for this packet
    @Override
    public int getCode() {
        return PTTProtocol.PTT_LOGIN_REQUEST;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        versionMajor = WireReader.readSignedVarInt(payload);
        versionMinor = WireReader.readSignedVarInt(payload);
        versionBuild = WireReader.readSignedVarInt(payload);
        clientVersion = new PTTVersion(versionMajor, versionMinor, versionBuild);
        plattform = PTTPlatform.findById(WireReader.readSignedVarInt(payload));
        capabilities = WireReader.readVarLong(payload);
        clientType = PTTClientType.findById(WireReader.readSignedVarInt(payload));

        // flags decides which optional fields follow, so it must be read before them and in the
        // same order writePayload uses.
        flags = WireReader.readVarInt(payload);

        if (hasFlag(FLAG_CUSTOMER)) {
            customer = WireReader.readString(payload);
        }
        if (hasFlag(FLAG_USERNAME)) {
            username = WireReader.readString(payload);
        }
        if (hasFlag(FLAG_ID)) {
            id = WireReader.readString(payload);
        }


        // The password has no flag and is always present, between the id and the status fields.
        password = WireReader.readString(payload);

        if (hasFlag(FLAG_STATUS)) {
            // statusDefVersion comes before favoredStatusId on the wire, the reverse of the
            // constructor's parameter order.
            statusDefVersion = WireReader.readSignedVarInt(payload);
            favoredStatusId = WireReader.readSignedVarInt(payload);
        }

        if (hasFlag(FLAG_LASTTIMESTAMP)) {
            lastTimestatmp = WireReader.readVarLong(payload);
        }
        if (hasFlag(FLAG_KICK_CLIENT_ID)) {
            kickClientId = WireReader.readSignedVarInt(payload);
        }
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        // Field order must match setPayload exactly: version, platform, capabilities, client type,
        // flags, then the flagged fields with the password fixed after the id.
        StreamEncoder.writeSInt32(payload, versionMajor);
        StreamEncoder.writeSInt32(payload, versionMinor);
        StreamEncoder.writeSInt32(payload, versionBuild);
        // plattform and clientType are dereferenced here; setClientInfo replaces null with the
        // unknown defaults.
        StreamEncoder.writeSInt32(payload, plattform.getId());
        StreamEncoder.writeSInt64(payload, capabilities);
        StreamEncoder.writeSInt32(payload, clientType.getId());

        StreamEncoder.writeUInt32(payload, flags);

        if (hasFlag(FLAG_CUSTOMER)) {
            StreamEncoder.writeString(payload, customer);
        }

        if (hasFlag(FLAG_USERNAME)) {
            StreamEncoder.writeString(payload, username);
        }

        if (hasFlag(FLAG_ID)) {
            StreamEncoder.writeString(payload, id);
        }

        StreamEncoder.writeString(payload, password);

        if (hasFlag(FLAG_STATUS)) {
            StreamEncoder.writeSInt32(payload, statusDefVersion);
            StreamEncoder.writeSInt32(payload, favoredStatusId);
        }

        if (hasFlag(FLAG_LASTTIMESTAMP)) {
            StreamEncoder.writeLong(payload, lastTimestatmp);
        }

        if (hasFlag(FLAG_KICK_CLIENT_ID)) {
            StreamEncoder.writeSInt32(payload, kickClientId);
        }
    }

    /**
     * True only when every bit of flag is set. For example, FLAG_CUSTOMER | FLAG_USERNAME (3)
     * requires both bits.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public void unsetFlag(int flag) {
        flags &= ~flag;
    }


    public long getLastTimestamp() {
        return lastTimestatmp;
    }

    /**
     * Setting a timestamp always turns on FLAG_LASTTIMESTAMP; only unsetFlag turns it off again.
     */
    public void setLastTimestamp(long lastTimestatmp) {
        setFlag(FLAG_LASTTIMESTAMP);
        this.lastTimestatmp = lastTimestatmp;
    }

    public int getKickClientId() {
        return kickClientId;
    }

    /**
     * A negative id clears FLAG_KICK_CLIENT_ID so nothing is sent, and the default -1 means no
     * kick request. Zero and above set the flag.
     */
    public void setKickClientId(int kickClientId) {
        this.kickClientId = kickClientId;
        if (kickClientId < 0) {
            unsetFlag(FLAG_KICK_CLIENT_ID);
        } else {
            setFlag(FLAG_KICK_CLIENT_ID);
        }
    }
}
