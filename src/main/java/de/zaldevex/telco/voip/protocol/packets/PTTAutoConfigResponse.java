/*
 * Carries the server's reply to an auto-config request: a signed result code followed by a list of
 * ParameterDescriptor entries. The list is written as an unsigned count and then one descriptor
 * block per entry. setPayload reads it back in that same order and appends each entry through
 * addParam, so getCount and getParam see the decoded entries.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterDescriptor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class PTTAutoConfigResponse extends PTTPrebuiltPacket
{
	private Vector params = new Vector();
	private int result;
	
	public PTTAutoConfigResponse()
	{
	}
	
	/**
	 * Passes packetId to setRequestId, so this reply carries the id of the request it answers.
	 */
	public PTTAutoConfigResponse(int packetId, int result)
	{
		setRequestId(packetId);
		this.result = result;
	}
	
	public int getResult()
	{
		return result;
	}
	
	public int getCount()
	{
		return params.size();
	}
	
	public ParameterDescriptor getParam(int i)
	{
		return (ParameterDescriptor) params.elementAt(i);
	}
	
	public void addParam(ParameterDescriptor bd)
	{
		params.addElement(bd);
	}
	
	public int getCode()
	{
		return PTTProtocol.PTT_AUTO_CONFIG_RESPONSE;
	}

	/**
	 * Appends to params rather than replacing it, so decoding into an instance that already holds
	 * entries keeps those entries ahead of the new ones.
	 */
	public void setPayload(SegmentedInputStream in) throws IOException
	{
		result = WireReader.readSignedVarInt(in);
		int c = WireReader.readVarInt(in);
		for (int i=0;i<c;i++)
		{
			ParameterDescriptor desc = new ParameterDescriptor();
			WireReader.readDescriptor(in, desc);
			addParam(desc);
		}
	}

	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out, result);
		StreamEncoder.writeUInt32(out, params.size());
		for (int i=0;i<params.size();i++)
		{
			StreamEncoder.writeDescriptorBlock(out, getParam(i));
		}
	}	
}
