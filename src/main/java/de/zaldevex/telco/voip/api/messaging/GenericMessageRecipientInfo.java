/*
 * Holds per-recipient state, as username, alias and user id, plus a parameter list inherited from
 * ParameterList. GenericMessage fills it from storage or server descriptors, and the receive and
 * read dates come from date params 4 and 5.
 */
package de.zaldevex.telco.voip.api.messaging;

import de.zaldevex.telco.voip.protocol.descriptors.MessageRecipientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.ParameterList;

import java.util.Date;

public class GenericMessageRecipientInfo extends ParameterList
{

	private String username;

	private String userAlias;

	private int userId;

	public GenericMessageRecipientInfo(int userId)
	{
		this.userId = userId;
	}

	public int getUserId()
	{
		return userId;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setUserAlias(String userAlias)
	{
		this.userAlias = userAlias;
	}

	public String getUserAlias()
	{
		return userAlias;
	}

	public Date getReceiveDate()
	{
		return getDateParam(4);
	}

	public Date getReadDate()
	{
		return getDateParam(5);
	}

	public void updateInfo(MessageRecipientDescriptor recipient)
	{
		// Params are cleared first, so the descriptor replaces them all and any param it lacks is
		// gone afterwards.
		clearParams();
		addParams(recipient.getParams().getParams());
		setUsername(recipient.getUsername());
		setUserAlias(recipient.getAlias());
	}
}
