package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

/**
 * How many users of a group are in one status.
 */
public class GeoActivityTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	public int statusId;
	public int count;

	@Override
	public String toString()
	{
		return "statusId=" + statusId + " count=" + count;
	}
}
