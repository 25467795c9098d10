/*
 * Asks for groups that match an optional search text and can ask for owner details in the result.
 * The payload starts with a flags word, where bit 0x1 means a search string follows and bit 0x2
 * requests owner details. For example, ("abc", true) sends flags 3 and then the string.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSearchGroupRequest extends PTTPrebuiltPacket {

	public final static int FLAG_SEARCHTEXT_SET = 0x00000001;
	public final static int FLAG_REQUEST_OWNER = 0x00000002;

	private int flags;
	private String searchText;

	public PTTSearchGroupRequest() {
	}

	public PTTSearchGroupRequest(String searchText, boolean returnOwnerDetails) {
		setSearchText(searchText, returnOwnerDetails);
	}

	public String getSearchText() {
		return hasFlag(FLAG_SEARCHTEXT_SET) ? searchText : null;
	}

	/**
	 * A null text clears the text bit, but passing false for returnOwnerDetails leaves an owner
	 * bit that is already set in place.
	 */
	public void setSearchText(String searchText, boolean returnOwnerDetails) {
		if (searchText != null) {
			setFlag(FLAG_SEARCHTEXT_SET);
			this.searchText = searchText;
		} else {
			unsetFlag(FLAG_SEARCHTEXT_SET);
			this.searchText = null;
		}

		if (returnOwnerDetails)
			setFlag(FLAG_REQUEST_OWNER);
	}

	public void writePayload(OutputStream w) throws IOException {
		StreamEncoder.writeUInt32(w, flags);
		if (hasFlag(FLAG_SEARCHTEXT_SET))
			StreamEncoder.writeString(w, searchText);
	}

	public int getCode() {
		return PTTProtocol.PTT_SEARCH_GROUP_REQUEST;
	}

	public void setPayload(SegmentedInputStream s) throws IOException {
		flags = WireReader.readVarInt(s);
		if (hasFlag(FLAG_SEARCHTEXT_SET))
			searchText = WireReader.readString(s);
	}

	/**
	 * True only when every bit of f is set, so a combined mask needs all of its bits.
	 */
	public boolean hasFlag(int f) {
		return (flags & f) == f;
	}

	public void setFlag(int f) {
		flags |= f;
	}

	public void unsetFlag(int f) {
		flags &= ~f;
	}
}
