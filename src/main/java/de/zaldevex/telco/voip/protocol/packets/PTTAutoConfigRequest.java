/*
 * Carries a client's auto-configuration request. It holds three version numbers, a platform id, a
 * client-type id and four strings: an IMSI hash, the IMEI, the MSISDN and a token. setPayload and
 * writePayload mirror each other, so each field is read back in the exact order and encoding in
 * which it was written. Reordering or adding a field on only one side shifts every later value on
 * the wire.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTAutoConfigRequest extends PTTPrebuiltPacket
{
	private String imsiMd5;
	private String imei;
	private String msisdn;	
	private String token;
	private int versionMajor;
	private int versionMinor;
	private int versionBuild;
	/**
	 * Defaults to the unknown constants so that writePayload can call getId on both fields of a
	 * request built through setters, since neither field has a setter here.
	 */
	private PTTPlatform plattform = PTTPlatform.PLATTFORM_UNKNOWN;
	private PTTClientType clientType = PTTClientType.UNKNOWN_CLIENT;
	
	public int getCode()
	{
		return PTTProtocol.PTT_AUTO_CONFIG_REQUEST;
	}		
	
	public void setPayload(SegmentedInputStream in) throws IOException
	{
		versionMajor = WireReader.readSignedVarInt(in);
		versionMinor = WireReader.readSignedVarInt(in);
		versionBuild = WireReader.readSignedVarInt(in);
		// Platform and client type travel as numeric ids. findById maps the id read back to its
		// constant, and getId in writePayload does the reverse.
		plattform = PTTPlatform.findById(WireReader.readSignedVarInt(in));
		clientType = PTTClientType.findById(WireReader.readSignedVarInt(in));
		imsiMd5 = WireReader.readString(in);
		imei = WireReader.readString(in);
		msisdn = WireReader.readString(in);
		token = WireReader.readString(in);
	}
	
	public void writePayload(OutputStream out) throws IOException
	{
		StreamEncoder.writeSInt32(out, versionMajor);
		StreamEncoder.writeSInt32(out, versionMinor);
		StreamEncoder.writeSInt32(out, versionBuild);
		StreamEncoder.writeSInt32(out, plattform.getId());
		StreamEncoder.writeSInt32(out, clientType.getId());
		StreamEncoder.writeString(out, imsiMd5);
		StreamEncoder.writeString(out, imei);
		StreamEncoder.writeString(out, msisdn);
		StreamEncoder.writeString(out, token);
	}

	public String getImsiMd5()
	{
		return imsiMd5;
	}

	public void setImsiMd5(String imsiMd5)
	{
		this.imsiMd5 = imsiMd5;
	}

	public String getImei()
	{
		return imei;
	}

	public void setImei(String imei)
	{
		this.imei = imei;
	}

	public String getMsisdn()
	{
		return msisdn;	
	}

	public void setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
	}

	public String getToken()
	{
		return token;
	}

	public void setToken(String token)
	{
		this.token = token;
	}
}
