/*
 * Asks for users that match an optional search text and may request their positions. As in the
 * group search request, the payload is a flags word, where bit 0x1 means a search string follows
 * and bit 0x2 asks for positions, then the string if its bit is set.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.StreamEncoder;
import com.elvirix.obfuscated.WireReader;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTSearchUserRequest extends PTTPrebuiltPacket {
	public static final int FLAG_SEARCHTEXT_SET = 0x00000001;
	public static final int FLAG_REQUEST_POSITION = 0x00000002;

	private int flags = 0;
	private String searchText;

	public PTTSearchUserRequest() {

	}

	/**
	 * With a null text only the position bit can be set; (null, true) sends flags 2 and no string.
	 */
	public PTTSearchUserRequest(String searchText, boolean requestposition) {
		this.searchText = searchText;

		if (this.searchText != null) {
			setFlag(FLAG_SEARCHTEXT_SET);
			this.searchText = searchText;
		}
		if (requestposition)
			setFlag(FLAG_REQUEST_POSITION);
	}

	@Override
	public void writePayload(OutputStream w) throws IOException {
		StreamEncoder.writeUInt32(w, flags);
		if (hasFlag(FLAG_SEARCHTEXT_SET))
			StreamEncoder.writeString(w, searchText);
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_SEARCH_USER_REQUEST;
	}

	@Override
	public void setPayload(SegmentedInputStream s) throws IOException {
		flags = WireReader.readVarInt(s);
		if (hasFlag(FLAG_SEARCHTEXT_SET))
			searchText = WireReader.readString(s);
	}

	/**
	 * A null argument is ignored: the flag and any earlier text stay as they were, so unsetFlag is
	 * needed to drop the text.
	 */
	public void setSearchtext(String searchText) {
		if (searchText != null) {
			setFlag(FLAG_SEARCHTEXT_SET);
			this.searchText = searchText;
		}
	}

	public String getSearchtext() {
		return hasFlag(FLAG_SEARCHTEXT_SET) ? searchText : null;
	}

	/**
	 * True only when all bits of f are set, so a mask of 3 needs both the text and the position
	 * bit.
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
