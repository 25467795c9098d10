/*
 * Carries the groups found by a group search as an ordered list of result descriptors tied to the
 * request id. writePayload sends the count followed by each descriptor in list order. setPayload
 * reads the count and appends the descriptors in the same order.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTSearchGroupResponse extends PTTPrebuiltPacket {

	private Vector results = new Vector();

	public PTTSearchGroupResponse() {
	}

	public PTTSearchGroupResponse(int requestId) {
		setRequestId(requestId);
	}

	/**
	 * Returns the internal vector itself, so changes made through it alter what writePayload
	 * sends.
	 */
	public Vector getResults() {
		return results;
	}

	/**
	 * Copies the current entries into a new array; results added later do not show up in it.
	 */
	public SearchGroupResultDescriptor[] getResultsArray() {
		SearchGroupResultDescriptor[] arr = new SearchGroupResultDescriptor[results
				.size()];
		results.copyInto(arr);
		return arr;
	}

	public int getCount() {
		return results.size();
	}

	public SearchGroupResultDescriptor getResult(int i) {
		return (SearchGroupResultDescriptor) results.elementAt(i);
	}

	public void addResult(SearchGroupResultDescriptor result) {
		results.addElement(result);
	}

	public int getCode() {
		return PTTProtocol.PTT_SEARCH_GROUP_RESPONSE;
	}

	public void writePayload(OutputStream w) throws IOException {
		StreamEncoder.writeUInt32(w, results.size());
		for (int i = 0; i < results.size(); i++)
			StreamEncoder.writeDescriptorBlock(w, getResult(i));
	}

	/**
	 * Results are appended to any that are already present, so a reused instance keeps its earlier
	 * entries in front.
	 */
	public void setPayload(SegmentedInputStream s) throws IOException {
		int count = WireReader.readVarInt(s);
		for (int i = 0; i < count; i++) {
			SearchGroupResultDescriptor d = new SearchGroupResultDescriptor();
			WireReader.readDescriptor(s, d);
			results.addElement(d);
		}
	}
}
