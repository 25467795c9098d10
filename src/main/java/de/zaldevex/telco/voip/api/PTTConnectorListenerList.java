/*
 * Keeps the registered PTTConnectorListener instances in a Vector and forwards each connector
 * event to all of them in registration order. Registration goes by identity: adding the same
 * instance twice keeps one entry. The dispatchers for connect-started, connected, disconnected and
 * out-of-date catch a RuntimeException per listener and log it, so the remaining listeners still
 * run. The other dispatchers do not catch, so a throwing listener ends the loop and the exception
 * reaches the caller.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dispatch to the registered connect listeners. Exceptions thrown
 * by some listener callbacks are converted to log errors.
 */
public class PTTConnectorListenerList {
	private static final Log log = LogFactory.getLog(PTTConnectorListenerList.class);

	/** currently registered event listener */
	private Vector listeners;
	
	public PTTConnectorListenerList() {
		listeners = new Vector();
	}

	/**
	 * Calls the listeners.
	 */
	public void fireOnConnectorStarted() {
		// With no catch here, a RuntimeException from one listener skips the rest of the
		// listeners.
		for (int i=0; i<listeners.size(); i++)
			((PTTConnectorListener) listeners.elementAt(i)).onConnectorStarted();
	}
	
	/**
	 * Calls the listeners.
	 */
	public void fireOnConnectorStopped() {
		for (int i=0; i<listeners.size(); i++)
			((PTTConnectorListener) listeners.elementAt(i)).onConnectorStopped();
	}
	
	/**
	 * Calls the listeners.
	 */
	public void fireOnAccountDataChanged(PTTConnectData aConnectData, PTTLoginData aLoginData) {
		for (int i=0; i<listeners.size(); i++)
			((PTTConnectorListener) listeners.elementAt(i)).onAccountDataChanged(aConnectData, aLoginData);
	}
	
	/**
	 * Calls the listeners.
	 */
	public void fireOnConnectStarted(PTTConnectData aConnectData, PTTLoginData aLoginData, boolean isRetry) {
		for (int i=0; i<listeners.size(); i++) {
			PTTConnectorListener listener = (PTTConnectorListener) listeners.elementAt(i);
			try {
				listener.onPTTConnectStarted(aConnectData, aLoginData, isRetry);
			} catch (RuntimeException e) {
				log.error(listener.getClass().getName()+".onPTTConnected()",e);
			}
		}
	}

	
	/**
	 * Calls the listeners.
	 */
	public void fireOnConnected(PTTClientSocket sock, ClientDescriptor clientDescriptor) {
		// The same socket and descriptor objects are handed to every listener in turn.
		for (int i=0; i<listeners.size(); i++) {
			PTTConnectorListener listener = (PTTConnectorListener) listeners.elementAt(i);
			try {
				listener.onPTTConnected(sock, clientDescriptor);
			} catch (RuntimeException e) {
				log.error(listener.getClass().getName()+".onPTTConnected()",e);
			}
		}
	}

	public void fireOnDisconnected(boolean byServer, int errorCode, String errorInfo, int otherClientId) {
		for (int i=0; i<listeners.size(); i++) {
			PTTConnectorListener listener = (PTTConnectorListener) listeners.elementAt(i);
			try {
				listener.onPTTDisconnected(byServer, errorCode, errorInfo, otherClientId);
			} catch (RuntimeException e) {
				log.error(listener.getClass().getName()+".onPTTDisconnected()",e);
			}
		}
	}

	public void fireOnSoftwareOutOfDate(SoftwareUpdateDescriptor sud) {
		for (int i=0; i<listeners.size(); i++) {
			PTTConnectorListener listener = (PTTConnectorListener) listeners.elementAt(i);
			try {
				listener.onPTTClientOutOfDate(sud);
			} catch (RuntimeException e) {
				log.error(listener.getClass().getName()+".onPTTClientOutOfDate()",e);
			}
		}
	}

	public void addConnectListener(PTTConnectorListener ccl) {
		for (int i = 0; i < listeners.size(); i++) {
			// This compares with == rather than equals, so two distinct listeners that are equal
			// by equals are both registered.
			if (listeners.elementAt(i) == ccl)
				return;
		}
		listeners.addElement(ccl);
	}

	public void removeConnectListener(PTTConnectorListener ccl) {
		for (int i = 0; i < listeners.size(); i++) {
			// Returning after the first match is enough, because addConnectListener keeps at most
			// one entry per instance.
			if (listeners.elementAt(i) == ccl) {
				listeners.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Calls the listeners.
	 */
	public void fireOnPTTPacketReceived(PTTPacket packet) {
		// This runs for each received packet with no per-listener catch, so a throwing listener
		// stops delivery of that packet to later listeners.
		for (int i=0; i<listeners.size(); i++)
			((PTTConnectorListener) listeners.elementAt(i)).onPTTPacketReceived(packet);
	}

	/** 
	 * Calls the listeners.
	 */
	public void fireOnPTTStatusListUpdate(StatusDescriptor[] stati) {
		// Every listener receives the same array.
		for (int i=0; i<listeners.size(); i++)
			((PTTConnectorListener)listeners.elementAt(i)).onPTTStatusListUpdate(stati);
	}
	
	/**
	 * Calls the listeners.
	 */
	public void fireOnPTTCurrentStatusChanged(int stateId) {
		for (int i = 0; i < listeners.size(); i++) {
			((PTTConnectorListener)listeners.elementAt(i)).onPTTStatusChanged(stateId);
		}
	}
	
}
