package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.List;
import java.util.Set;

/**
 * Works on the current session: neither method takes a userId.
 */
public interface UserSession
{
	/**
	 * @return the list of client plugins
	 * @throws PTTRemoteException
	 */
	public List<PluginTO> getClientPlugins() throws PTTRemoteException;

	/**
	 * @return the rights as set of integer codes
	 * @throws PTTRemoteException
	 */
	public Set<Integer> getRightCodes() throws PTTRemoteException;
}
