package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the public API of the PTT system.
 */
public abstract class PTTConnector {
	private static final Log log = LogFactory.getLog(PTTConnector.class);

	/** event subscription flags */
	private int subscriptions;
	/** packet type specific packet handler */
	private Hashtable packetHandlers;

	protected PTTConnectorListenerList connectListeners;

	public PTTConnector() {
		this.subscriptions = 0;
		// Maps a boxed packet code to a Vector of handlers, kept in registration order.
		this.packetHandlers = new Hashtable();
		this.connectListeners = new PTTConnectorListenerList();
	}

	/**
	 * Registers a listener with this PTT connector.
	 * 
	 * @param ccl the listener to add
	 */
	public void addConnectorListener(PTTConnectorListener ccl) {
		connectListeners.addConnectListener(ccl);
	}

	/**
	 * Removes a listener from this PTT connector.
	 * 
	 * @param ccl the listener to remove
	 */
	public void removeConnectorListener(PTTConnectorListener ccl) {
		connectListeners.removeConnectListener(ccl);
	}	
	
	
	/**
	 * Add a PacketHandler for a specific packet code.
	 */
	public void addPacketHandler(int packetCode, PTTPacketHandler handler) {
		// A code gets its Vector with its first handler. Adding the same handler twice makes it
		// run twice.
		Vector v = (Vector) packetHandlers.get(new Integer (packetCode));
		if (v == null) {
			v = new Vector();
			packetHandlers.put(new Integer (packetCode), v);
		}
		v.addElement(handler);
	}
	
	/**
	 * Run a received packet through all applicable packet handlers.
	 */
	protected void runPacketHandler(PTTPacket packet) throws IOException {
		Vector v = (Vector) packetHandlers.get(new Integer (packet.getCode()));
		if (v == null)
			return;
		// A RuntimeException from one handler is logged and the rest still run. An IOException
		// propagates and skips the remaining handlers.
		for (int i=0; i<v.size(); i++) {
			PTTPacketHandler p = (PTTPacketHandler) v.elementAt(i);
			try {
				p.processPacket(packet);
			} catch (RuntimeException e) {
				log.error(p.getClass()+".process("+packet.getCode()+")", e);
			}
		}
	}

	/****** SUBSCRIPTION MANAGEMENT ******/
	
	/**
	 * Register this connection to receive events of the given type.
	 * 
	 * All events of subscribed types are dispatched to the PacketHandlers
	 * (add with {@link PTTConnector#addPacketHandler(int, PTTPacketHandler)}).
	 * 
	 * @param eventType the flag of the event
	 * @see PTTChangeNotificationSubscription for possible values
	 */
	public void setSubscription(int eventType) {
		// Sends only on a change, and always sends the whole flag set. When not connected or when
		// sending fails, the flag stays set locally.
		if (!hasSubscription(eventType)) {
			this.subscriptions |= eventType;
			try {
				if (isConnected())
					sendPacket(new PTTChangeNotificationSubscription(subscriptions));
			} catch (IOException io) {}
		}
	}
	
	/**
	 * Remove the subscription to the event of the given type.
	 * 
	 * @param eventType the flag of the event to remove
	 * @see PTTChangeNotificationSubscription for possible values
	 */
	public void clearSubscription(int eventType) {
		if (hasSubscription(eventType)) {
			this.subscriptions &= ~eventType;
			try {
				if (isConnected())
					sendPacket(new PTTChangeNotificationSubscription(subscriptions));
			} catch (IOException io) {}
		}
	}
	
	/**
	 * Check if the subscription to the event of the given type is present.
	 * 
	 * @param eventType the flag of the event
	 * @return <code>true</code> iff this event will be send to PacketHandlers
	 * @see PTTChangeNotificationSubscription for possible values
	 */
	public boolean hasSubscription(int eventType) {
		// True only if every bit of eventType is set. An eventType of 0 always counts as present,
		// so setting it sends nothing.
		return (subscriptions & eventType) == eventType;
	}
	
	/**
	 * Returns all subscriptions of this client.
	 * 
	 * @return sum of flags of the subscribed events
	 */
	protected int getSubscriptionFlags() {
		return subscriptions;
	}
	
	
	/****** PROPERTY MANAGEMENT ******/
	
	/**
	 * Sets a property of this PTTConnector.
	 * 
	 * @param name the name of the property
	 * @param value the new property value or <code>null</code> for delete
	 */
	public abstract void setProperty(String name, String value);
	
	/**
	 * Return the current property with the given name.
	 * 
	 * @param name the name of the property
	 * @return the values or <code>null</code> if not set
	 */
	public abstract String getProperty(String name);

	public String getProperty(String config_address, String defaultValue) {
		String rv = getProperty(config_address);
		return rv == null ? defaultValue : rv;
	}

	public int getIntProperty(String config_address, int defaultValue) {
		// An unparsable value falls back to defaultValue without notice.
		String rv = getProperty(config_address);
		if (rv != null) {
			try {
				defaultValue = Integer.parseInt(rv);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public long getLongProperty(String config_address, long defaultValue) {
		String rv = getProperty(config_address);
		if (rv != null) {
			try {
				defaultValue = Long.parseLong(rv);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}
	
	public boolean getBoolProperty(String config_gui_timeline_edge) {
		String rv = getProperty(config_gui_timeline_edge);
		// A missing property reads as false.
		return rv == null ? false : stringIsTrue(rv.toLowerCase());
	}

	public boolean getBoolProperty(String config_address, boolean defaultValue) {
		String rv = getProperty(config_address);
		return rv == null ? defaultValue : stringIsTrue(rv.toLowerCase());
	}

	/**
	 * Case-insensitive. Only y, yes, on, true and 1 are true; anything else, including empty, is
	 * false.
	 */
	private static boolean stringIsTrue(String value) {
		if (value == null)
			return false;
		
		value = value.toLowerCase();
		return value.equals("y") || value.equals("on") || value.equals("true") || value.equals("1") 
		|| value.equals("yes");
	}

	
	/****** PTT ACTIONS ******/

	/**
	 * Returns the currently set information about this PTT client.
	 * 
	 * @return the set client descriptor, or <code>null</code> when none is set
	 */
	public abstract ClientDescriptor getClientDescriptor();
	
	/**
	 * Returns the current time of the server.
	 * 
	 * @return date
	 */
	public abstract Date serverTime();
	
	/**
	 * @return true if this client supports UDP
	 */
	public abstract boolean hasUDP();
	
	
	/****** STATUS MANAGEMENT ******/
	
	/**
	 * @return the known status descriptors
	 */
	public abstract StatusDescriptor[] getStatusList();
	
	/**
	 * @param groupId
	 * @return the status descriptor for the given id
	 */
	public abstract StatusDescriptor getStatusDescriptor(int groupId);
	
	public abstract int getCustomerId();
	public abstract int getUserId();
	public abstract int getGroupId();
	public abstract boolean isPttActive();
	
	/**
	 * Returns the connection to send packets to the server.
	 * 
	 * @return
	 */
	public abstract PTTConnection getConnection();
	
	/**
	 * Checks if connected to a PTT server.
	 * 
	 * @return
	 */
	public abstract boolean isConnected();
	
	/**
	 * Sends a request packet to the server and waits for the response.
	 * 
	 * @param p
	 * @throws IOException
	 * @throws InterruptedException
	 * @see #sendRequest(PTTPacket, PTTResponseCallback)
	 */
	public abstract PTTPacket sendRequest(PTTPacket p) throws IOException, InterruptedException;
	
	/**
	 * Sends a packet from the client to the server and waits for the according server response, which is
	 * provided by the {@link PTTResponseCallback}.
	 * 
	 * @param p the request packet
	 * @param cb the callback to call for the server response
	 */
	public abstract void sendRequest(PTTPacket p, PTTResponseCallback cb);

	public abstract PTTPlatform getPlatform();

	public abstract ObjectStore getStore(String string);

	public abstract void sendPacket(PTTPacket p) throws IOException;
	
	public abstract PTTAudioFactory getAudioFactory();
	
}
