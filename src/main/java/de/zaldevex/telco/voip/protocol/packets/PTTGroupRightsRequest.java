/*
 * Asks for the rights within one group, which is identified only by its signed group id; that id
 * is the entire payload. The no-argument constructor leaves the id at 0 until setGroupId or
 * setPayload fills it.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;

import java.io.IOException;
import java.io.OutputStream;

public class PTTGroupRightsRequest extends PTTPrebuiltPacket {
  private int groupId;

    public PTTGroupRightsRequest() {
    }

    public PTTGroupRightsRequest(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public int getCode() {
        // The opcode is given as a literal rather than as a PTTProtocol constant.
        return 109;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        // Read with the signed reader to mirror writeSInt32, so negative ids survive the round
        // trip.
        groupId = WireReader.readSignedVarInt(payload);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        StreamEncoder.writeSInt32(payload, groupId);
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
