package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

public class WaypointTO implements Serializable
{
	private static final long serialVersionUID = 1L;
}
