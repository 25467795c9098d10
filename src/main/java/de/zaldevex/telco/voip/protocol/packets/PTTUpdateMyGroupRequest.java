/*
 * Asks to update the sender's own settings for one group. It carries a group id, a status and a
 * settings descriptor, written and read in that order. It can also build a generic response that
 * carries the update-my-group response code and this request's id.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTUserGroupStatusConstants;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public class PTTUpdateMyGroupRequest extends PTTPrebuiltPacket implements PTTUserGroupStatusConstants
{
	/**
	 * Default group id 0 and status -1 stay in place until they are set.
	 */
	private int groupId = 0;
	private int status = -1;
	/**
	 * Created up front because setPayload fills this object in place instead of making a new one.
	 */
	private GroupSettingsDescriptor settings = new GroupSettingsDescriptor();

	public PTTUpdateMyGroupRequest()
	{
		
	}
	
	public PTTUpdateMyGroupRequest(int groupId, int status, GroupSettingsDescriptor settings)
	{
		// Uses the setters, which only assign and do no checks.
		this.setGroupId(groupId);
		this.setStatus(status);
		this.setSettings(settings);
	}

	public int getGroupId()
	{
		return groupId;
	}

	public void setGroupId(int grpId)
	{
		this.groupId = grpId;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setSettings(GroupSettingsDescriptor settings) 
	{
		this.settings = settings;
	}

	public GroupSettingsDescriptor getSettings()
	{
		return settings;
	}

	@Override
	public void writePayload(OutputStream oStream) throws IOException
	{
		StreamEncoder.writeSInt32(oStream, groupId);
		StreamEncoder.writeSInt32(oStream, status);
		StreamEncoder.writeDescriptorBlock(oStream, settings);
	}

	@Override
	public int getCode()
	{
		return PTTProtocol.PTT_UPDATE_MY_GROUP_REQUEST;
	}

	@Override
	public void setPayload(SegmentedInputStream iStream) throws IOException
	{
		groupId = WireReader.readSignedVarInt(iStream);
		status = WireReader.readSignedVarInt(iStream);		
		// Filled in place, so the decoded values overwrite a settings object that was passed in
		// earlier.
		WireReader.readDescriptor(iStream, settings);
	}
	
	public PTTPacket newResponse(int result)
	{
		// Carries this request's id so the reply can be matched to the request.
		SimpleResponse res = new SimpleResponse(PTTProtocol.PTT_UPDATE_MY_GROUP_RESPONSE, getId());
		res.setResult(result);
		return res;
	}
}
