/*
 * Answers a rights request with paired lists: entry i of clients belongs with entry i of rights,
 * and count gives the number of pairs. The wire form is the count followed by alternating client
 * and rights blocks. setPayload collects both lists in Vectors before copying them into arrays.
 * setDescriptors and the array constructor store the caller's arrays directly, so later changes to
 * those arrays show up in the packet.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTGroupRightsResponse extends PTTPrebuiltPacket {
    /**
     * Parallel arrays, left null when the packet is cleared with setDescriptors(null, null).
     */
    private ClientDescriptor[] clients;
    private GroupRightsDescriptor[] rights;
    /**
     * Number of pairs to write, kept equal to both array lengths whenever arrays are set.
     */
    private int count;

    public PTTGroupRightsResponse() {
    }

    public PTTGroupRightsResponse(ClientDescriptor[] clients, GroupRightsDescriptor[] rights) {
        setDescriptors(clients, rights);
    }

    @Override
    public int getCode() {
        return 110;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        int readCount = WireReader.readSignedVarInt(payload);
        // A negative count is rejected before any allocation, instead of reaching the array sizes
        // below.
        if (readCount < 0) {
            throw new IOException("invalid descriptor count: " + readCount);
        }
        // The descriptors are gathered here so the fields stay unchanged if a read throws partway
        // through.
        Vector readClients = new Vector();
        Vector readRights = new Vector();

        for (int i = 0; i < readCount; i++) {
            readClients.addElement(WireReader.readDescriptor(payload, new ClientDescriptor()));
            readRights.addElement(WireReader.readDescriptor(payload, new GroupRightsDescriptor()));
        }

        // The fields are assigned only after every pair has been read.
        count = readCount;
        clients = new ClientDescriptor[readCount];
        rights = new GroupRightsDescriptor[readCount];
        readClients.copyInto(clients);
        readRights.copyInto(rights);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        StreamEncoder.writeSInt32(payload, count);

        // Interleaves the blocks: a count of 2 gives client0, rights0, client1, rights1, the same
        // order setPayload reads them in.
        for (int i = 0; i < count; i++) {
            StreamEncoder.writeDescriptorBlock(payload, clients[i]);
            StreamEncoder.writeDescriptorBlock(payload, rights[i]);
        }
    }

    public int getCount() {
        return count;
    }

    public ClientDescriptor[] getClients() {
        return clients;
    }

    public GroupRightsDescriptor[] getRights() {
        return rights;
    }

    public void setDescriptors(ClientDescriptor[] cl, GroupRightsDescriptor[] ri) {
        // Passing both arrays as null clears the packet to zero pairs.
        if (cl == null && ri == null) {
            this.count = 0;
            this.clients = null;
            this.rights = null;
        } else if (cl.length != ri.length) {
            // Mismatched lengths are refused, so index i always pairs a client with a rights
            // entry.
            throw new IllegalArgumentException("trying to build PTTGroupRightsResponse with unequal descriptor array length.");
        } else {
            this.count = cl.length;
            this.clients = cl;
            this.rights = ri;
        }
    }
}
