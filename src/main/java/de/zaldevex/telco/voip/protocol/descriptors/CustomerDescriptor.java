/*
 * Pairs a customer id with a name, encoded as a signed integer followed by a string. Equality
 * compares the id only, and toString returns the name.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.DescriptorBlock;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CustomerDescriptor extends DescriptorBlock {
	public int customerId;
	public String customerName;

	/**
	 * CUSTOMER_DEFAULT refers to the same string as CUSTOMER_PUBLIC.
	 */
	public static final String CUSTOMER_PUBLIC = "public";
	public static final String CUSTOMER_DEFAULT = CUSTOMER_PUBLIC;

	public CustomerDescriptor(int id, String name) {
		customerId = id;
		customerName = name;
	}

	public String toString() {
		return customerName;
	}

	/**
	 * A null argument throws NullPointerException.
	 */
	public boolean equals(CustomerDescriptor cust2) {
		return cust2.customerId == this.customerId;
	}

	/**
	 * Overwrites both fields in place, reading id then name to mirror writeData.
	 */
	public void readData(InputStream is) throws IOException {
		customerId = WireReader.readSignedVarInt(is);
		customerName = WireReader.readString(is);
	}

	public void writeData(OutputStream wm) throws IOException {
		StreamEncoder.writeSInt32(wm, customerId);
		StreamEncoder.writeString(wm, customerName);
	}
}
