/*
 * Keeps an ordered list of ParameterDescriptor entries keyed by an integer code. getTextParam and
 * setTextParam scan the list linearly. The date accessors, addParams, the copy constructor and
 * readParams all go through them, so an entry added with a code already present replaces that
 * value rather than being appended. writeParams emits a count followed by each descriptor block,
 * and readParams consumes a count and then that many blocks.
 */
package de.zaldevex.telco.voip.protocol.descriptors;

import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

public class ParameterList {
	private Vector params = new Vector();

	public ParameterList() {
		super();
	}

	public ParameterList(ParameterList parameterList) {
		// Each value is copied through setTextParam, so this list builds its own descriptor
		// objects instead of sharing the other list's entries.
		addParams(parameterList.getParams());
	}

	/**
	 * Returns the value of the first entry with this code, or null when no entry matches.
	 */
	public String getTextParam(int id) {
		for (int i = 0; i < params.size(); i++) {
			ParameterDescriptor parameterDescriptor = (ParameterDescriptor) params
					.elementAt(i);
			if (parameterDescriptor.getCode() == id) {
				return parameterDescriptor.getValue();
			}
		}
		return null;
	}

	public void setTextParam(int id, String value) {
		for (int i = 0; i < params.size(); i++) {
			ParameterDescriptor parameterDescriptor = (ParameterDescriptor) params
					.elementAt(i);
			if (parameterDescriptor.getCode() == id) {
				// A null value deletes an existing entry; returning right after the removal stops
				// the loop from continuing over the shifted elements.
				if (value == null) {
					params.removeElementAt(i);
				} else {
					parameterDescriptor.setValue(value);
				}
				return;
			}
		}
		// Reached only when no entry has this code, so a new code is appended at the end and keeps
		// insertion order.
		params.addElement(new ParameterDescriptor(id, value));
	}
	
	public Date getDateParam(int id) {
		String value = getTextParam(id);
		
		if (value == null) {
			return null;
		}
		
		try {
			// The stored text is whole seconds since the epoch. A non-numeric value yields null
			// instead of throwing.
			return new Date(Long.parseLong(value) * 1000L);
		} catch (NumberFormatException e) {
			return null;
		}
		
	}
	
	public void setDateParam(int id, Date value) {
		if (value == null) {
			setTextParam(id, null);
		} else {
			// Integer division drops the milliseconds: 90,500 ms is stored as "90" and reads back
			// as 90,000 ms.
			setTextParam(id, "" + value.getTime() / 1000L);
		}
	}

	public Vector getParams() {
		// This is the live vector, and changes made through it skip the one-entry-per-code
		// handling of setTextParam.
		return params;
	}

	public void writeParams(OutputStream stream) throws IOException {
		StreamEncoder.writeUInt32(stream, params.size());
		for (int i = 0; i < params.size(); i++) {
			ParameterDescriptor ad = (ParameterDescriptor) params
					.elementAt(i);
			StreamEncoder.writeDescriptorBlock(stream, ad);
		}
	}

	public void readParams(InputStream stream) throws IOException {
		int parameters = WireReader.readVarInt(stream);
		for (int i = 0; i < parameters; i++) {
			ParameterDescriptor ad = new ParameterDescriptor();
			ad.readFrom(stream);
			// Decoded entries are merged by code, so a later entry with the same code in the
			// stream overwrites the earlier value.
			setTextParam(ad.getCode(), ad.getValue());
		}
	}

	public boolean hasParams() {
		return params.size() > 0;
	}

	public void clearParams() {
		// Shrinking the size to zero empties the list.
		params.setSize(0);
	}

	public void addParams(Vector parameters) {
		for (int i = 0; i < parameters.size(); i++) {
			ParameterDescriptor item = (ParameterDescriptor) parameters
					.elementAt(i);
			setTextParam(item.getCode(), item.getValue());
		}
	}

	public int paramCount() {
		return params.size();
	}

	public ParameterDescriptor getParamByIndex(int index) {
		return (ParameterDescriptor) params.elementAt(index);
	}

	public String toString() {
		return this.params.toString();
	}
}
