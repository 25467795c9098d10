package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * This message is used to notify a client about pending invitations/join requests in a group.
 * <p>
 * The first vector contains ClientDescriptor objects describing the requesters/inviters, while the second vector contains
 * GroupMemberDescriptor objects of the group to join/call.
 */
public class PTTGroupRequestNotification extends PTTPrebuiltPacket {

    // is this an complete update of the group's join requests or just an additional one?
    private boolean partialUpdate;
    // list of ClientDescriptor objects of the requesters
    private Vector clients = new Vector();
    // list of corresponding GroupMemberDescriptor objects
    private Vector members = new Vector();

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }

    // return the number of clients making requests
    public int getCount() {
        return clients.size();
    }

    // return the client descriptor for a request index
    public ClientDescriptor getClientDescriptor(int forIndex) {
        return ((ClientDescriptor) clients.elementAt(forIndex));
    }

    // return the member descriptor for a request index
    public GroupMemberDescriptor getMemberDescriptor(int forIndex) {
        return ((GroupMemberDescriptor) members.elementAt(forIndex));
    }

    // locate a request by group/user id number and return its index
    public int indexById(int groupId, int userId) {
        // -1 means no request matches. If a group/user pair appears twice, the first match wins.
        int ret = -1;
        for (int i = 0; i < members.size(); i++) {
            GroupMemberDescriptor member = getMemberDescriptor(i);
            // check if the requested one matches
            if (member.getGroupId() == groupId && member.getUserId() == userId) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    // add an update block to the list
    public void addRequest(ClientDescriptor client, GroupMemberDescriptor member) {
        // Both are checked before either is added, so the two vectors stay the same length and
        // index i in one always pairs with index i in the other.
        if (client == null || member == null) {
            throw new IllegalArgumentException("null");
        }
        clients.addElement(client);
        members.addElement(member);
    }

    @Override
    public int getCode() {
        return PTTProtocol.PTT_GROUP_REQUEST_NOTIFICATION;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        // Wire order is the partial flag, the request count as unsigned varint, then for each
        // request a client block followed by a member block. writePayload must keep the same
        // order.
        partialUpdate = WireReader.readBoolean(payload);
        int count = WireReader.readVarInt(payload);

        // Decoded requests are appended to whatever the lists already hold.
        for (int i = 0; i < count; i++) {
            ClientDescriptor client = new ClientDescriptor();
            WireReader.readDescriptor(payload, client);

            GroupMemberDescriptor grpc = new GroupMemberDescriptor();
            WireReader.readDescriptor(payload, grpc);

            addRequest(client, grpc);
        }
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        StreamEncoder.writeBoolean(payload, partialUpdate);

        // The count comes from the client vector only; addRequest keeps the member vector the same
        // length.
        int count = getCount();
        StreamEncoder.writeUInt32(payload, count);

        for (int i = 0; i < count; i++) {
            StreamEncoder.writeDescriptorBlock(payload, getClientDescriptor(i));
            StreamEncoder.writeDescriptorBlock(payload, getMemberDescriptor(i));
        }
    }
}
