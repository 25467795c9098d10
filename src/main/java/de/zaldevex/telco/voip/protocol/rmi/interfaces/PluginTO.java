package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

public class PluginTO implements Serializable
{
	private static final long serialVersionUID = 1L;
}
