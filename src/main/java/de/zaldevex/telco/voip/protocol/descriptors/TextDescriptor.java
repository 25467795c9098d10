/*
 * Holds one text item with a sequence number and an id, serialized as two signed varints followed
 * by the string. toString returns the bare text, which is null when none has been set or read.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextDescriptor extends DescriptorBlock {
	public int sequence;
	public int id;
	public String textItem;

	public TextDescriptor() {
		super();
	}

	/**
	 * Only the sequence is set here; id stays 0 and textItem stays null until they are assigned or
	 * read.
	 */
	public TextDescriptor(int sequence) {
		super();
		this.sequence = sequence;
	}

	public TextDescriptor(int sequence, int id, String textItem) {
		super();
		this.sequence = sequence;
		this.id = id;
		this.textItem = textItem;
	}

	public void readData(InputStream inputStream) throws IOException {
		sequence = WireReader.readSignedVarInt(inputStream);
		id = WireReader.readSignedVarInt(inputStream);
		textItem = WireReader.readString(inputStream);
	}

	public void writeData(OutputStream outputStream) throws IOException {
		StreamEncoder.writeSInt32(outputStream, sequence);
		StreamEncoder.writeSInt32(outputStream, id);
		StreamEncoder.writeString(outputStream, textItem);
	}
	
	public String toString() {
		return textItem;
	}
}
