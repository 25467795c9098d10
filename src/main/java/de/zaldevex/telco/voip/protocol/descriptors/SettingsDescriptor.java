package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The profile settings block. No field of it is read or written here, so it is sent empty and a
 * received block is skipped.
 */
public class SettingsDescriptor extends DescriptorBlock {

	public SettingsDescriptor() {
	}

	@Override
	protected void readData(InputStream is) {
	}

	@Override
	protected void writeData(OutputStream os) {
	}
}
