/*
 * Carries a version string and a download URL. They are written and read as two consecutive
 * strings, version first, so readData and writeData must keep the same order to stay compatible.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SoftwareUpdateDescriptor extends DescriptorBlock {

	public String version;
	public String downloadUrl;

	public SoftwareUpdateDescriptor() {
		super();
	}

	protected void readData(InputStream inputStream) throws IOException {
		version = WireReader.readString(inputStream);
		downloadUrl = WireReader.readString(inputStream);
	}

	protected void writeData(OutputStream outputStream) throws IOException {
		StreamEncoder.writeString(outputStream, version);
		StreamEncoder.writeString(outputStream, downloadUrl);
	}
}
