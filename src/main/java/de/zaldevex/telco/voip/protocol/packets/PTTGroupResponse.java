/*
 * Carries one group descriptor as the whole payload, answering a group request whose id is set
 * through the int constructor. writePayload emits the descriptor as a single block, and setPayload
 * reads it back into a newly created GroupDescriptor.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.IOException;
import java.io.OutputStream;

// response to a group request
public class PTTGroupResponse extends PTTPrebuiltPacket {
    private GroupDescriptor group;

    public PTTGroupResponse() {
    }

    /**
     * Links this response to the request it answers through the inherited request id.
     */
    public PTTGroupResponse(int reqId) {
        setRequestId(reqId);
    }

    public GroupDescriptor getGroup() {
        return group;
    }

    /**
     * Rejects null, so a group set through this setter is always present when the payload is
     * written.
     */
    public void setGroup(GroupDescriptor g) {
        if (g == null) {
            throw new IllegalArgumentException("group is null");
        }
        this.group = g;
    }

    @Override
    public void writePayload(OutputStream o) throws IOException {
        StreamEncoder.writeDescriptorBlock(o, group);
    }

    @Override
    public int getCode() {
        return PTTProtocol.PTT_GROUP_RESPONSE;
    }

    @Override
    public void setPayload(SegmentedInputStream p) throws IOException {
        group = (GroupDescriptor) WireReader.readDescriptor(p, new GroupDescriptor());
    }
}
