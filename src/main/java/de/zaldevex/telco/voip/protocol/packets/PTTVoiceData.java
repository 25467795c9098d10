/*
 * Voice packet holding a call number and a block of audio bytes. writePayload writes the call id
 * as a signed int and then the bytes with no length prefix. setPayload reads the call id and takes
 * all remaining input as the data, so the data must stay the last field.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sprachdaten eines Anrufs: Nummer vom Anruf und die Daten.
 * */
public class PTTVoiceData extends PTTPrebuiltPacket {

	/** Nummer vom Anruf */
	public int callId;
	/** Sprachdaten */
	public byte[] data;

	/** leerer Konstruktor, um nachher zu füllen */
	public PTTVoiceData() {}

	/** Konstruktor mit Daten */
	public PTTVoiceData (int callId, byte[] data) {
		// Keeps the given array reference with no null check or copy.
		this.callId = callId;
		this.data = data;
	}

	@Override
	public int getCode() {
		return PTTProtocol.PTT_VOICEDATA;
	}

	@Override
	public void setPayload(SegmentedInputStream input) throws IOException {
		this.callId = WireReader.readSignedVarInt(input);
		// readAll consumes the rest of the input, which is why no length is sent for the data.
		this.data   = WireReader.readAll(input);
	}

	@Override
	public void writePayload(OutputStream stream) throws IOException {
		StreamEncoder.writeSInt32(stream, callId);
		StreamEncoder.writeBytes(stream, data);
	}

	public int getCallId() {
		return callId;
	}

        @Override
        public String toString() {
            // Shows only the data length, never the voice bytes, and prints "null" when no data
            // has been set.
            final String dataLen = this.data == null ? "null" : Integer.toString(this.data.length);
            return "<PTTVoiceData len=" + dataLen + "/>";
        }
}
