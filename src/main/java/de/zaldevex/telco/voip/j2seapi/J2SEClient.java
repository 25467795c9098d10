/*
 * Desktop implementation of the push-to-talk client: construction wires the controllers,
 * connection-tone listener, audio factory and optional position subscription, and the base class's
 * connect logic calls createSocket to open a TCP socket wrapped in a TrafficCounter. Remote
 * editors and sessions are proxies built on first use and cached, and setConnected drops four of
 * them whenever the connection state changes. Properties are read and written through a
 * per-profile J2SEClientProperties, where a session value overrides a persisted one. Stores are
 * files kept under the profile, and resetUserData wipes both the "user." properties and the
 * "user." stores.
 */
package de.zaldevex.telco.voip.j2seapi;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectFailedException;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPropertyConstants;
import de.zaldevex.telco.voip.api.audio.SpeexEncoderImpl;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.calls.CallController;
import de.zaldevex.telco.voip.api.clients.ClientData;
import de.zaldevex.telco.voip.api.clients.ClientListController;
import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.GroupListControllerImpl;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.messaging.GenericMessageTypeHandler;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.j2seapi.audio.J2SEAudioFactory;
import de.zaldevex.telco.voip.j2seapi.rmi.ProxyFactory;
import de.zaldevex.telco.voip.j2seapi.storage.FileObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTNetSocketImpl;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.TrafficCounter;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.MessageType;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusRequest;
import de.zaldevex.telco.voip.protocol.packets.SimpleResponse;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessDeniedException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.CustomerEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.DeviceEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.GroupEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.ObjectNotExistsException;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.StatusEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserEditor;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.UserSession;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.WaypointTO;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class J2SEClient extends PTTClient implements PTTPropertyConstants {

	protected static final Log log = LogFactory.getLog(J2SEClient.class);

	protected CallController callController;

	protected ClientListController clientListController;

	protected GroupListController groupListController;

	protected GenericMessageController messageController;

	/**
	 * Cached proxy; cleared by setConnected so the next getUserSession call builds a fresh one.
	 */
	private UserSession userSession = null;

	private UserEditor userEditor = null;

	private GroupEditor groupEditor = null;

	private StatusEditor statusEditor = null;

	private CustomerEditor customerEditor = null;

	private DeviceEditor deviceEditor = null;

	/**
	 * Replaced by createSocket on every connect; null until the first socket is opened.
	 */
	private TrafficCounter trafficCounter = null;

	// precache host and address (avoid dns requests on reconnecting to same
	// host)
	private String host = null;

	/**
	 * Address resolved for the host string held in host; the two are always written together.
	 */
	private InetAddress hostAddress = null;

	/**
	 * flag to indicate if onDisconnect() has played its lost-tone
	 */
	boolean lostTonePlayed = false;

	/**
	 * Appended to "~/.ptt" to form the config directory, so "" gives the default ~/.ptt directory.
	 */
	protected String profile;

	protected J2SEClientProperties props;

	/**
	 * Default Constructor calls this("")
	 * 
	 * @see #J2SEClient(String profile)
	 */
	public J2SEClient() {
		this("");
	}

	/**
	 * Creates a new client and sets the speex encoder complexity to 10
	 * at construction time.
	 * 
	 * @param profile
	 *            name of the profile, must not be null (use "" for the
	 *            default profile)
	 */
	public J2SEClient(String profile) {
		// A null profile is rejected here and again by J2SEClientProperties.
		if (profile == null)
			throw new IllegalArgumentException();
		this.profile = profile;
		this.props = new J2SEClientProperties(profile);
		Construct();
	}

	/**
	 * Runs from the constructor, so getProperty calls here dispatch to a subclass override before
	 * that subclass's own field initializers have run.
	 */
	public void Construct() {
		this.clientListController = new ClientListController(this);
		this.groupListController = new GroupListControllerImpl(this);
		this.callController = new CallController(this, clientListController, 100);
		this.messageController = new GenericMessageController(this);
		this.setCapabilities(19);
		this.setRetryDelays(1000, 5000);
		// A numeric value such as "30" becomes the keep-alive interval; a non-numeric one like
		// "abc" is silently ignored and the existing interval stays.
		String cmdLineKA = this.getProperty("ptt.keepalivetime");
		if (cmdLineKA != null) {
			try {
				this.setKeepAliveInterval(Integer.parseInt(cmdLineKA));
			} catch (NumberFormatException e) {

			}
		}
		subscribePositionUpdates();
		addConnectorListener(new PTTConnectorListener() {
			@Override
			public void onPTTConnected(PTTClientSocket s, ClientDescriptor cd) {
				// stringIsTrue accepts y, on, true, 1 or yes in any case, so setting the property
				// to "no" or "off" mutes the tone.
				if (J2SEClientProperties.stringIsTrue(getProperty("ptt.sound.connected", "yes"))) {
					getAudioFactory().playTone(ToneGenerator.getConnectionEstablishedTone(), false);
				}
				// Re-arms the lost tone so the next disconnect after this connection plays it
				// again.
				lostTonePlayed = false;
				setConnected(true);
			}

			@Override
			public void onPTTDisconnected(boolean retrying, int reason, String reasonString, int delaySec) {
				J2SEClient.log.info("Disconnected: " + reason + " - " + reasonString);
				String propVal = getProperty("ptt.sound.disconnect", "yes"); 
				// only play connection lost tone once until reconnected
				if ((!lostTonePlayed) && J2SEClientProperties.stringIsTrue(propVal)) {
					getAudioFactory().playTone(ToneGenerator.getConnectionLostTone(), false);
					lostTonePlayed = true;
				}
				setConnected(false);
			}
		});
		setAudioFactory(new J2SEAudioFactory());
		// Static field, so this complexity applies to every Speex encoder in the JVM, not only
		// this client's.
		SpeexEncoderImpl.SPEEX_COMPLEXITY = 10;
	}

	protected void setConnected(boolean connected) {
		// Wakes any thread waiting on this client's monitor for a connection change.
		synchronized (this) {
			notifyAll();
		}
		// Drops the session, user, group and device proxies so the next getter creates new ones
		// for the current connection.
		userSession = null;
		userEditor = null;
		groupEditor = null;
		deviceEditor = null;
	}

	/**
	 * does a group switch request - request will be sent synchronously
	 * 
	 * @param groupNumber
	 * @return true if the server accepted the switch
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean groupSwitchRequest(int groupNumber) throws IOException, InterruptedException {
		boolean res;
		PTTGroupSwitchRequest request = new PTTGroupSwitchRequest(groupNumber);
		// Blocks until the reply arrives; a null reply or a not-OK reply both count as refusal,
		// play the error tone and return false.
		SimpleResponse response = (SimpleResponse) this.sendRequest(request);
		if ((response != null) && response.isOk()) {
			this.getAudioFactory().playTone(ToneGenerator.getOkayTone(), false);
			res = true;
		} else {
			this.getAudioFactory().playTone(ToneGenerator.getErrorTone(), false);
			res = false;
		}
		return res;
	}

	/**
	 * Lazily creates and caches the proxy; the same pattern is repeated for each editor getter
	 * below.
	 */
	public UserSession getUserSession() {
		if (userSession != null)
			return userSession;
		userSession = (UserSession) ProxyFactory.createProxy(UserSession.class, this);
		return userSession;
	}

	public UserEditor getUserEditor() {
		if (userEditor != null)
			return userEditor;
		userEditor = (UserEditor) ProxyFactory.createProxy(UserEditor.class, this);
		return userEditor;
	}

	public GroupEditor getGroupEditor() {
		if (groupEditor != null)
			return groupEditor;
		groupEditor = (GroupEditor) ProxyFactory.createProxy(GroupEditor.class, this);
		return groupEditor;
	}

	public StatusEditor getStatusEditor() {
		if (statusEditor != null)
			return statusEditor;
		statusEditor = (StatusEditor) ProxyFactory.createProxy(StatusEditor.class, this);
		return statusEditor;
	}

	public CustomerEditor getCustomerEditor() {
		if (customerEditor != null)
			return customerEditor;
		customerEditor = (CustomerEditor) ProxyFactory.createProxy(CustomerEditor.class, this);
		return customerEditor;
	}

	public DeviceEditor getDeviceEditor() {
		if (deviceEditor != null)
			return deviceEditor;
		deviceEditor = (DeviceEditor) ProxyFactory.createProxy(DeviceEditor.class, this);
		return deviceEditor;
	}

	/**
	 * Unlike switchStatus, this reports failure to the caller: it throws when disconnected and
	 * wraps an IOException from sending.
	 */
	public void asyncSwitchStatus(int status) throws PTTRemoteException {
		if (!isConnected()) {
			throw new PTTRemoteException("Not connected");
		}
		try {
			sendPacket(new PTTSwitchStatusRequest(status));
		} catch (IOException e) {
			throw new PTTRemoteException("IO exception", e);
		}
	}
	
	public void subscribePositionUpdates() {
		// Subscribes only when the map-panel property is true; unsubscribe below clears the
		// subscription unconditionally.
		if(this.hasPositioningFeature()) {
			log.debug("subscribe position updates");
			setSubscription(2);
		}
	}

	public void unsubscribePositionUpdates() {
		log.debug("unsubscribe position updates");
		clearSubscription(2);
	}
	
	public boolean hasPositioningFeature() { 
		return J2SEClientProperties.stringIsTrue(this.getProperty("ptt.gui.geoMapPanel.Visible"));
	}
	
	public void close() {
		stopClient();
	}

	public String getRemoteAddress() {
		// Returns the literal "not connected" instead of null when there is no connection.
		return isConnected() ? getSocket().getRemoteAddress() : "not connected";
	}

	public List<WaypointTO> getLocationTracking(int userNumber, Date fromDate, Date toDate, Set<Integer> nofilterList) {
		List<WaypointTO> list = null;
		// Missing bounds default to a window ending now: a null fromDate becomes one year before
		// the call time and a null toDate becomes the call time, so two nulls request the past
		// twelve months.
		if(fromDate == null) {
			Calendar aYearAgo = Calendar.getInstance();
			aYearAgo.add(Calendar.YEAR, -1);
			fromDate = new Date(aYearAgo.getTimeInMillis());
		}
		if(toDate == null) {
			Calendar now = Calendar.getInstance();
			toDate = new Date(now.getTimeInMillis());
		}
		log.debug(userNumber + " " + fromDate + " " + toDate);
		// Any of the three remote failures is logged and leaves list null, so callers must handle
		// a null result.
		try {
			UserEditor groupEditor = this.getUserEditor();
			list = groupEditor.getWaypoints(userNumber, fromDate, toDate);
		} catch (PTTRemoteException e) {
			log.error(e);
		} catch (AccessDeniedException e) {
			log.error(e);
		} catch (ObjectNotExistsException e) {
			log.error(e);
		}
		return list;
	}

	@Override
	protected PTTNetSocket createSocket(String host, int port) throws PTTConnectFailedException {
		PTTNetSocketImpl nsock;

		if (host == null) {
			throw new IllegalArgumentException("host is null");
		}

		try {
			InetAddress addr;

			// The cache matches only the exact host string; another spelling of the same host
			// triggers a new lookup and replaces the cache.
			if (host.equals(this.host)) {
				// use cached InetAddress if host is the same - saves the addr
				// lookup on reconnecting to same host
				addr = this.hostAddress;
			} else {
				addr = InetAddress.getByName(host);
				this.host = host;
				this.hostAddress = addr;
			}

			Socket sock = new Socket(addr, port);
			nsock = new PTTNetSocketImpl(sock);
			// The counter wraps the net socket and is what the connection uses, so all traffic
			// through it is counted and readable via getTrafficCounter.
			trafficCounter = new TrafficCounter(nsock);
			return trafficCounter;
		} catch (UnknownHostException e) {
			throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN, null);
		} catch (IOException e) {
			throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR, e.getMessage());
		}
	}

	public void sendTextMessage(String text, String senders, Object addParams) {
	}

	public ClientData findClient(int clientno) {
		return clientListController.getClientData(clientno);
	}

	public CallController getCallController() {
		return callController;
	}

	public ClientListController getClientListController() {
		return clientListController;
	}

	public GroupListController getGroupListController() {
		return groupListController;
	}

	public String getAlias(int clientno) {
		ClientDescriptor client = clientListController.getClient(clientno);
		// Clients not found in the client list are shown as "Unknown".
		return client == null ? "Unknown" : client.alias;
	}

	public GenericMessageTypeHandler getMessageController(MessageType type) {
		return messageController.getHandler(type);
	}

	public TrafficCounter getTrafficCounter() {
		return trafficCounter;
	}

	public void switchStatus(int status) {
		// Fire-and-forget variant: send errors are only logged and the caller sees no failure.
		sendPacketQuietly(new PTTSwitchStatusRequest(status));
	}

	private void sendPacketQuietly(PTTPacket packet) {
		try {
			sendPacket(packet);
		} catch (PTTRemoteException e) {
			log.error(e);
		}
	}

	/**
	 * start a group call
	 */
	public void startGroupCall() {
		getCallController().startDirectCall(0, -1);
	}

	/**
	 * stop a group call
	 */
	public void stopGroupCall() {
		getCallController().stopCall();
	}

	@Override
	public String getProperty(String key) {
		// Looks in the session layer first, then the persisted layer, returning null when neither
		// holds the key.
		return getProps().getValue(key);
	}

	@Override
	public void setProperty(String key, String value) {
		// Writes to both layers and persists the file, so the value survives restarts.
		getProps().setValue(key, value, true);
		getProps().store();
	}

	@Override
	public ObjectStore newStore(String name) {
		// Each store is file-backed and scoped to this profile, so different profiles never share
		// store contents.
		return new FileObjectStore(profile, name);
	}

	@Override
	public void resetUserData() {
		// Removes "user." keys from both property layers before the stores are scanned.
		getProps().resetUserData();
		String[] stores = FileObjectStore.listStores(profile);
		for (int i = 0; i < stores.length; i++) {
			J2SEClient.log.info("found store: " + stores[i]);
			// Only stores whose name begins with "user." are emptied; for stores "user.contacts"
			// and "groups" only the first is wiped, and the store itself is reached through
			// getStore rather than newStore.
			if (stores[i].startsWith("user.")) {
				J2SEClient.log.info("cleanup store: " + stores[i]);
				getStore(stores[i]).deleteAll();
			}
		}
	}

	@Override
	public PTTPlatform getPlatform() {
		return PTTPlatform.PLATTFORM_GENERIC_J2SE_API;
	}

	@Override
	public PTTClientType getClientType() {
		return PTTClientType.UNKNOWN_CLIENT;
	}

	public J2SEClientProperties getProps() {
		return props;
	}

}
