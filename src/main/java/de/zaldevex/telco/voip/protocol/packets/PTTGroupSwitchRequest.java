/*
 * Requests a switch to another group. The payload is only the public groupId field, written as a
 * signed 32-bit value and read back with the signed reader. The no-argument constructor leaves
 * groupId at 0 for setPayload to fill.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupSwitchRequest extends PTTPrebuiltPacket {
    /**
     * Public and mutable, so callers may set it directly instead of through a constructor.
     */
    public int groupId;

    public PTTGroupSwitchRequest() {
    }

    public PTTGroupSwitchRequest(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public int getCode() {
        return PTTProtocol.PTT_GROUP_SWITCH_REQUEST;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        groupId = WireReader.readSignedVarInt(payload);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        StreamEncoder.writeSInt32(payload, groupId);
    }
}
