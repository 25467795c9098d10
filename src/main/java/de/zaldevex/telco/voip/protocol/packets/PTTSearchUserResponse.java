/*
 * Carries a list of user search results as a response packet. Results are collected with
 * addResult. writePayload then emits a count followed by one descriptor block per entry, and
 * setPayload rebuilds the list in the same order from an incoming payload. Every accessor works on
 * the same Vector, so getResults hands out the live list itself rather than a snapshot.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTSearchUserResponse extends PTTPrebuiltPacket {
    /**
     * Holds SearchUserResultDescriptor entries in wire order. getResult casts each element back to
     * that type, so anything else placed in the list through getResults fails there with a
     * ClassCastException.
     */
    private java.util.Vector results = new java.util.Vector();

    public PTTSearchUserResponse() {}

    public PTTSearchUserResponse(int requestId) {
        setRequestId(requestId);
    }

    public java.util.Vector getResults() {
        return results;
    }

    /**
     * Copies into a fresh array sized to the current count; an empty list gives a zero-length
     * array.
     */
    public SearchUserResultDescriptor[] getResultsArray() {
        SearchUserResultDescriptor[] r = new SearchUserResultDescriptor[results.size()];
        results.copyInto(r);
        return r;
    }

    public int getCount() {
        return results.size();
    }

    public SearchUserResultDescriptor getResult(int index) {
        return (SearchUserResultDescriptor)results.elementAt(index);
    }

    public void addResult(SearchUserResultDescriptor resultDescriptor) {
        results.addElement(resultDescriptor);
    }

    @Override
    public int getCode() {
        return PTTProtocol.PTT_SEARCH_USER_RESPONSE;
    }

    @Override
    public void writePayload(OutputStream target) throws IOException {
        // The count goes first so the reader knows how many descriptor blocks follow; two results
        // give the count 2 and then two blocks.
        StreamEncoder.writeUInt32(target, results.size());
        for (int i = 0; i < results.size(); i++) {
            SearchUserResultDescriptor resultDescriptor = getResult(i);
            StreamEncoder.writeDescriptorBlock(target, resultDescriptor);
        }
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        // Entries are appended to whatever the list already holds, so reading into a filled
        // instance keeps the earlier entries.
        int size = WireReader.readVarInt(payload);

        for (int i = 0; i < size; i++) {
            SearchUserResultDescriptor resultDescriptor = new SearchUserResultDescriptor();
            WireReader.readDescriptor(payload, resultDescriptor);
            results.addElement(resultDescriptor);
        }
    }
}
