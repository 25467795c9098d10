package de.zaldevex.telco.voip.protocol.packets;

/**
 * Code 109 is shared with the group rights request, whose payload (the group id) it uses; its
 * reply is a PTTGroupRightsResponse.
 */
public class PTTReadGroupMembersRequest extends PTTGroupRightsRequest {

	public PTTReadGroupMembersRequest() {
	}
}
