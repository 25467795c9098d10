package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

/**
 * This class is used by the application to intercept important events of
 * connection and disconnection of the PTTService.
 */
public abstract class PTTConnectorListener {

	/**
	 * Is called, when the connectorservice was started.
	 */
	public void onConnectorStarted() {}

	/**
	 * Is called, when the connectorservice was stopped.
	 */
	public void onConnectorStopped() {}

	/**
	 * Is called when the user or system changed the PTT login account data.
	 *  
	 * @param connectData contains server and port
	 * @param loginData contains user and pass data
	 */
	public void onAccountDataChanged(PTTConnectData connectData, PTTLoginData loginData) {}
	
	/**
	 * Is called when the connection attempt starts and passes the login data (user+pass) which
	 * which will be tried for auth on telco server.
	 * 
	 * @param connectData the connection data for this login attempt
	 * @param loginData the login data for this login attempt
	 * @param isRetry true iff this is a retry after a failed connection attempt
	 */
	public void onPTTConnectStarted(PTTConnectData connectData, PTTLoginData loginData, boolean isRetry) {}
	
	/**
	 * Is called when connect to the voip service completed successfully.
	 */
	public void onPTTConnected(PTTClientSocket sock, ClientDescriptor clientDescriptor) {}
	
	/**
	 * Is called when the connection to the voip service was interrupted.
	 * 
	 * @param byServer fired by connection close (e.g. TCP RST) or timeout?
	 * @param errorCode the telco error code of the failure
	 * @param errorInfo textual info sent by the server
	 * @param otherClientId additional (numeric) info sent by the server
	 */
	public void onPTTDisconnected(boolean byServer, int errorCode, String errorInfo, int otherClientId) {}
	
	/**
	 * Is called on each received packet.
	 * 
	 * @param packet the received packet
	 */
	public void onPTTPacketReceived(PTTPacket packet) {}
	
	/**
	 * Is called after a status list update was received from the telco server.
	 * 
	 * @param stati the received stati.
	 */
	public void onPTTStatusListUpdate(StatusDescriptor[] stati) {}
	
	/**
	 * Is called when the current status of this client has changed.
	 * 
	 * @param stateId id of the new current status
	 */
	public void onPTTStatusChanged(int stateId) {}
	
	/** Hook to provide user notification of informal update */ 
	public void onPTTClientOutOfDate(SoftwareUpdateDescriptor softwareUpdateDescriptor) {}
}
