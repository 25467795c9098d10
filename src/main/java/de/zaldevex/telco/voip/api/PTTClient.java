/*
 * Keeps one push-to-talk client connected to a server: account data goes into an account-info
 * holder, and a single read thread waits on it, connects, logs in, reads packets and reconnects
 * with growing delays until the client is stopped. setAccount, reconnect and stopClient act on
 * that thread mainly by closing the shared socket field and updating the account holder; the read
 * loop then reports the drop to connector listeners and goes round again. Incoming packets update
 * shared state (current group, status list, client descriptor, last timestamp) and persisted
 * properties before subclass handlers run. Waiters block on socketLock until setSocket publishes a
 * connected socket.
 */
package de.zaldevex.telco.voip.api;

import com.elvirix.obfuscated.PacketConnection;
import com.elvirix.obfuscated.PacketException;
import com.elvirix.obfuscated.StringUtils;
import com.elvirix.obfuscated.UdpPacket;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.api.audio.PTTAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.PTTVersion;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTBye;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTLoginResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTServerGreeting;
import de.zaldevex.telco.voip.protocol.packets.PTTStatusListMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTSwitchStatusMessage;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateCurrentGroup;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateTimestamp;
import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply the platform-specific socket, client type, platform, object stores and
 * user-data reset; everything else about connection lifecycle, login and state tracking is handled
 * here.
 */
public abstract class PTTClient extends PTTConnector implements
        PTTPropertyConstants {
    final static Log log = LogFactory.getLog(PTTClient.class);

    /**
     * Set by startClient and cleared by stopClient; the read loop runs only while it is true, and
     * setAccount refuses to work while it is false.
     */
    private boolean started = false;

    /**
     * Stores are created lazily by getStore and stopped and dropped all at once in stopClient.
     */
    private final Hashtable objectStores = new Hashtable(); // ObjectStore by name

    /**
     * Shared hand-off point between callers of setAccount/stopClient/reconnect and the read
     * thread, which blocks in waitForData until account data is available.
     */
    private final PTTAccountInfo accountInfo = new PTTAccountInfo();

    /**
     * Bit set sent at login, combined with the audio factory's capabilities; setAudioFactory swaps
     * the factory's bits in and out of it.
     */
    private int capabilities = 0;

    /**
     * Zero means the next connect attempt starts without sleeping; advanceRetryDelay sleeps for
     * this value and then raises it.
     */
    private int retryDelay = 0;

    private int minRetryDelay = PTTProtocol.MIN_RETRYTIME;

    private int maxRetryDelay = PTTProtocol.MAX_RETRYTIME;

    /**
     * Passed to the socket as its idle time-out at every connect.
     */
    private int keepAliveInterval = PTTProtocol.PTT_KEEPALIVE_INTERVAL;

    // current login state

    private ClientDescriptor clientDescriptor = null;

    /**
     * Replaced by each PTTUpdateCurrentGroup packet under stateLock.
     */
    private GroupDescriptor currentGroup = null;

    /**
     * Reset at the start of each read-loop round; stopClient and setAccount set it to LOGOUT
     * before closing the socket so listeners see that reason.
     */
    private int disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN;

    /**
     * Sent as the last login argument; -1 until set by reconnectKickOtherClient or overwritten
     * with the server-assigned id after a successful login.
     */
    private int clientId = -1;

    /**
     * Sent at login and updated by PTTUpdateTimestamp packets; persisted on stop and cleared when
     * the account identity changes.
     */
    private long lastTimestamp = 0;

    private String disconnectMessage = null;

    /**
     * Null whenever no logged-in connection exists; read once into a local by every sender so a
     * concurrent change to null cannot hit mid-call.
     */
    private PTTClientSocket socket = null;

    private Thread readThread = null;

    /**
     * Starts with a null-object factory so tone playback and capability lookups work before any
     * real factory is set.
     */
    private PTTAudioFactory audioFactory = new NullAudioFactory();

    /**
     * Keyed by Integer status id; the map itself is also the lock for every read and the full
     * replacement on a status list packet.
     */
    private Hashtable statusMap = new Hashtable();

    private String socketLock = new String("not empty"); // used to wait until the socket is set

    // this lock is used to synchronize access to the fields
    // currentGroup, lastTimestamp, clientDescriptor
    private String stateLock = "fields lock";

    /**
     * Long.MIN_VALUE marks that no time sync has happened yet; connect syncs only while it still
     * holds that value, so the offset is measured once per client instance.
     */
    private long timeOffset = Long.MIN_VALUE;

    /**
     * Pending delayed connection-lost tone; non-null and alive only while its sleep has not
     * finished.
     */
    private Thread connectionLostTimer = null;

    public PTTClient() {
        // Listeners are registered in the constructor so they are in place before the read thread
        // can fire any connect or disconnect event.
        initListeners();
    }

    private void initListeners() {
        addConnectorListener(new PTTConnectorListener() {

            public void onPTTConnected(PTTClientSocket client,
                    ClientDescriptor descriptor) {
                // If a delayed lost tone was still pending, it is canceled and the connected tone
                // is skipped, so a drop that recovers within the delay plays neither tone.
                if (!cancelConnectionLostTimer())
                    if (StringUtils.isTrue(getProperty("ptt.sound.connected",
                            "true")))
                        getAudioFactory().playTone(
                                ToneGenerator.getConnectionEstablishedTone(),
                                false);

            }

            public void onPTTDisconnected(boolean reconnectStarted,
                    int reason, String message, int otherClientId) {
                // reconnectStarted receives the read loop's closeSocket flag, so tones play only
                // when an established session was lost, not when a connect attempt fails.
                if (reconnectStarted)
                    if (StringUtils.isTrue(getProperty("ptt.sound.disconnect",
                            "true")))
                        if (reason == PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR
                                || reason == PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN
                                || reason == PTTProtocol.PTT_DISCONNECT_REASON_HOST_UNKNOWN) {
                            // Network-type drops wait 10000 ms before the lost tone, giving a
                            // quick reconnect the chance to cancel it through onPTTConnected;
                            // other reasons play it at once.
                            scheduleConnectionLostTone(10000);
                        } else
                            getAudioFactory().playTone(
                                    ToneGenerator.getConnectionLostTone(), false);
            }

        });
    }

    /**
     * Returns true only when a still-sleeping timer was interrupted; in both branches the field
     * ends up null.
     */
    final boolean cancelConnectionLostTimer() {
        boolean ret;
        if (connectionLostTimer != null && connectionLostTimer.isAlive()) {
            connectionLostTimer.interrupt();
            connectionLostTimer = null;
            ret = true;
        } else {
            connectionLostTimer = null;
            ret = false;
        }
        return ret;
    }

    final void scheduleConnectionLostTone(final long delay) {
        // Does nothing while a timer is already pending, so repeated drops within the delay yield
        // a single tone.
        if (connectionLostTimer == null || !connectionLostTimer.isAlive()) {
            connectionLostTimer = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(delay);
                        // An interrupt during the sleep skips the tone; once the sleep has ended,
                        // cancelling no longer stops it.
                        getAudioFactory().playTone(
                                ToneGenerator.getConnectionLostTone(), false);
                    } catch (InterruptedException e) {
                        // canceled
                    }
                }
            };
            connectionLostTimer.start();
        }
    }

    /**
     * The application should query this function to check if the push to
     * talk button is allowed in the current status.
     *
     * @return if button is allowed.
     */
    public boolean isPttActive() {
        // Both the descriptor and its status are checked under the map lock; with no login yet or
        // a status id missing from the list, push-to-talk is allowed.
        synchronized (statusMap) {
            ClientDescriptor cd = this.clientDescriptor;
            if (cd == null)
                return true;
            StatusDescriptor sd = (StatusDescriptor) statusMap.get(new Integer(
                    cd.currentStatusId));
            if (sd == null)
                return true;
            return sd.isPttActive();
        }
    }

    /**
     * The application should query this function to check if the push to
     * talk button is allowed in the given status.
     */
    public boolean isPttActive(int statusId) {
        // Status ids not present in the current list count as allowed.
        synchronized (statusMap) {
            StatusDescriptor sd = (StatusDescriptor) statusMap.get(new Integer(
                    statusId));
            if (sd != null)
                return sd.isPttActive();
        }
        return true;
    }

    public StatusDescriptor getStatusDescriptor(int statusId) {
        // -1 and 0 are answered with fixed descriptors without looking at the list; any other id
        // missing from the list maps to STATUS_UNKNOWN.
        if (statusId == -1)
            return StatusDescriptor.STATUS_UNKNOWN;
        if (statusId == 0)
            return StatusDescriptor.STATUS_OFFLINE;

        synchronized (statusMap) {
            StatusDescriptor sd = (StatusDescriptor) statusMap.get(new Integer(
                    statusId));
            // Callers get a new StatusDescriptor built from the stored entry rather than the map's
            // own object.
            return sd != null ? new StatusDescriptor(sd)
                    : StatusDescriptor.STATUS_UNKNOWN;
        }
    }

    public StatusDescriptor[] getStatusList() {
        synchronized (statusMap) {
            // Array is sized and filled under the same lock, so its length always matches the
            // number of entries enumerated.
            StatusDescriptor[] sdl = new StatusDescriptor[statusMap.size()];
            int i = 0;
            for (Enumeration e = statusMap.elements(); e.hasMoreElements();) {
                StatusDescriptor sd = (StatusDescriptor) e.nextElement();
                sdl[i] = new StatusDescriptor(sd);
                i++;
            }

            return sdl;
        }
    }

    public void setRetryDelays(int min, int max) {
        // Only positivity is checked; if min exceeds max, advanceRetryDelay clamps every delay to
        // max.
        if (min <= 0 || max <= 0)
            throw new IllegalArgumentException();
        minRetryDelay = min;
        maxRetryDelay = max;
    }

    /**
     * Set keepalive packet time-out.
     *
     * @param ms time-out in milliseconds, must be greater than 5000
     */
    public void setKeepAliveInterval(int ms) {
        // 5000 itself is rejected; for example 5001 is accepted and used as the socket idle
        // time-out on the next connect.
        if (ms <= 5000)
            throw new IllegalArgumentException(
                    "KeepAliveInterval set too small (<= 5000 ms). Check config for: ptt.keepalivetime");
        this.keepAliveInterval = ms;
    }

    public void setCapabilities(int capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Sets server and login data to connect to
     *
     * @return false if the account data is unchanged and only a reconnect
     *         was triggered
     */
    public boolean setAccount(PTTConnectData connectData,
            PTTLoginData loginData) throws IllegalStateException {

        // The read thread must already exist to consume the new account data.
        if (!started)
            throw new IllegalStateException();

        // Current values are the baseline for deciding whether anything changed; a null
        // connectData keeps the current server.
        PTTConnectData cd = accountInfo.getConnectData();
        PTTLoginData ld = accountInfo.getLoginData();

        boolean needRestart = false;

        if (connectData != null) {
            if (!connectData.equals(cd)) {
                needRestart = true;
            }
            cd = connectData;
        }

        // Removing login data counts as a change, so the session is torn down rather than just
        // reconnected.
        if (loginData == null) {
            if (ld != null)
                needRestart = true;
        } else if (!loginData.equals(ld))
            needRestart = true;

        // Unchanged data only forces a fresh attempt: the retry timer is reset and the socket
        // closed so the read loop reconnects with the same account.
        if (!needRestart) {
            reconnect(true);
            return false;
        }

        // Login data is cleared first so the read loop does not reconnect with the old credentials
        // while the session is being torn down.
        accountInfo.setAccount(cd, null);

        PacketConnection socket = this.socket;
        if (socket != null) {
            // Set before closing so the read loop reports a logout to listeners instead of a
            // network error.
            disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT;

            try {
                socket.sendPacket(new PTTBye(0, ""));
            } catch (Exception e) {
                log.error(e);

            }

            socket.close();
        }

        if (cd != null && loginData != null) {
            // Identity string combines server, port and either customer/user or IMSI, e.g. server
            // srv, port 5000, customer c1, user u1 gives srv:5000-c1/u1.
            String accountId = cd.getServer() + ":" + cd.getPort() + "-";
            if (loginData.useUsername())
                accountId += loginData.getCustomer() + "/"
                        + loginData.getUsername();
            else
                accountId += loginData.getImsi();
            String curId = getProperty("lastAccountId");
            log.info("new account id: " + accountId + ", last account id: "
                    + curId);

            // Only a different identity than the persisted one discards the timestamp and user
            // data; switching back and forth between settings for the same account keeps them.
            if (!accountId.equals(curId)) {
                lastTimestamp = 0;
                resetUserData();
                connectListeners.fireOnAccountDataChanged(cd, loginData);
                setProperty("lastAccountId", accountId);
            }

            // Zero makes the first connect with the new account start without a retry sleep.
            retryDelay = 0;
            accountInfo.setAccount(cd, loginData);
        }

        return true;
    }

    public final ObjectStore getStore(String name) {

        // A store is created, registered and started on first request; if start fails, the error
        // is logged and the store is still cached and returned.
        ObjectStore store = (ObjectStore) objectStores.get(name);

        if (store == null) {
            store = newStore(name);
            objectStores.put(name, store);
            try {
                store.start();
            } catch (IOException e) {
                log.error("object store", e);
            }
        }

        return store;
    }

    public void startClient() {

        // A client cannot be restarted while running; stopClient must come first.
        if (started)
            throw new IllegalStateException("Client already started");

        started = true;
        // A fresh start logs in without a previous timestamp.
        lastTimestamp = 0;

        connectListeners.fireOnConnectorStarted();

        // All network reading, connecting and retry sleeping happens on this one thread.
        readThread = new Thread("pttReadThread") {
            public void run() {
                PTTClient.this.runReadLoop();
            }
        };
        readThread.start();

    }

    public boolean readAccountProperties() {
        // Missing host or an absent or unparsable port fall back to built-in defaults; TLS is on
        // unless ptt.notls is true.
        String host = getProperty("ptt.host");
        if (host == null)
            host = "ptt-server.example";
        int port = 4374;
        try {
            port = Integer.parseInt(getProperty("ptt.port"));
        } catch (RuntimeException e) {
            // keep the default port
        }
        boolean notls = getBoolProperty("ptt.notls", false);
        String customer = getProperty("ptt.customer");
        String username = getProperty("ptt.user");
        String imsi = getProperty("ptt.imsi");
        String password = getProperty("ptt.password");

        PTTConnectData cd = new PTTConnectData(host, port, !notls);

        PTTLoginData ld = null;

        // IMSI login takes precedence when both IMSI and customer/user credentials are configured;
        // the password is required either way.
        if (imsi != null && password != null)
            ld = new PTTLoginData(imsi, password);
        else if (username != null && customer != null && password != null)
            ld = new PTTLoginData(customer, username, password);

        // Returns false without touching the account when no complete credential set exists.
        return ld != null ? setAccount(cd, ld) : false;
    }

    public void stopClient() {
        if (!started)
            return;

        log.info("stopClient()");

        // Cleared first so the read loop stops instead of reconnecting after the socket below is
        // closed.
        started = false; // stopped intentionally

        disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT;

        PacketConnection socket = this.socket;
        // The field is cleared before the bye is sent, so senders see the client as disconnected
        // right away.
        this.socket = null;

        if (socket != null) {
            try {
                socket.sendPacket(new PTTBye(0, ""));
            } catch (Exception e) {
                log.error(e);

            }
            socket.close();
            log.info("socket closed");
        } else {
            log.info("socket not connected");
        }

        // The interrupt matters when the read thread sleeps in advanceRetryDelay between attempts.
        readThread.interrupt(); // will wake up any sleep operation
        try {
            readThread.join();
        } catch (InterruptedException e) {
            log.error("stopClient", e);
        }

        log.info("thread exited");

        // Persisted only after the read thread has ended, so no later timestamp packet can change
        // it.
        setProperty("user.lastTimestamp", "" + lastTimestamp);

        // will wake up accountInfo.waitForData() (see runReadLoop())
        accountInfo.setAccount(null, null);

        // Listeners are told about the stop before the object stores are shut down.
        connectListeners.fireOnConnectorStopped();

        for (Enumeration e = objectStores.elements(); e.hasMoreElements();) {
            ObjectStore s = (ObjectStore) e.nextElement();
            try {
                s.stop();
            } catch (IOException e1) {
                log.error("stop object store", e1);
            }
        }
        // Cleared so getStore after a restart creates and starts new stores.
        objectStores.clear();

        log.info("stopped event processed");

    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Each round handles one connection attempt and, if login succeeds, one session until its
     * socket fails or is closed.
     */
    final void runReadLoop() {
        try {
            while (started) {

                disconnectReason = PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN;
                disconnectMessage = null;

                // wait for connect data
                final Object[] data = accountInfo.waitForData();
                final PTTConnectData connectData = (PTTConnectData) data[0];
                final PTTLoginData loginData = (PTTLoginData) data[1];
                // The third element is an Integer flag; the value 1 means this attempt is a
                // reconnect.
                final boolean reconnect = ((Integer) data[2]).intValue() == 1;

                boolean closeSocket = false;
                int otherClientId;
                try {
                    // Sleeps before every attempt except the first after startClient or an account
                    // change, when retryDelay is still zero.
                    advanceRetryDelay();
                    setSocket(connect(connectData, loginData, reconnect));
                    // After a successful login the delay restarts at the minimum, so the attempt
                    // after a later drop sleeps minRetryDelay once before doubling.
                    retryDelay = minRetryDelay;
                    // Marks that a session was established; it decides whether the socket field is
                    // cleared and is passed to listeners as the reconnectStarted flag.
                    closeSocket = true;

                    accountInfo.setStatus(connectData, loginData, PTTAccountInfo.ACCOUNT_OK);

                    // send subscription for server updates
                    int subscriptionFlags = getSubscriptionFlags();
                    // Zero flags means no subscription packet is sent.
                    if (subscriptionFlags != 0)
                        sendPacket(new PTTChangeNotificationSubscription(
                                subscriptionFlags));

                    connectListeners.fireOnConnected(socket, clientDescriptor);

                    // The session loop has no normal exit and ends only through an exception, e.g.
                    // after reconnect, setAccount or stopClient closes the socket.
                    while (true) {
                        PTTPacket packet = socket.readPacket();
                        handlePacket(packet);
                    }

                } catch (PTTConnectFailedException e) {
                    log.warn("Connection failed", e);
                    disconnectReason = e.getReason();
                    disconnectMessage = e.getMessage();
                    otherClientId = e.getOtherClientId();

                    // For reasons that require new account data, the account is marked with status
                    // 2 and the server message is replaced by a hint to check the settings.
                    if (needNewAccountInfo(disconnectReason)) {
                        disconnectMessage = "Please, check account settings";
                        accountInfo.setStatus(connectData, loginData, 2);
                    }

                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }

                } catch (Exception e) {
                    // Errors are logged only while the client still runs with login data, keeping
                    // deliberate stops and logouts out of the warning log.
                    if (started && accountInfo.getLoginData() != null)
                        log.warn("Read loop", e);
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                    otherClientId = -1;
                }

                // Goes through setSocket so threads waiting for a connection are notified of the
                // change.
                if (closeSocket)
                    setSocket((PTTClientSocket) null);

                connectListeners.fireOnDisconnected(closeSocket, disconnectReason,
                        disconnectMessage, otherClientId);

            }
        } catch (Throwable e) { // report any unexpected error
            // Anything escaping the loop ends the read thread; it is only reported, and the client
            // stays marked as started.
            fatalError("Read loop", e);
        }

    }

    private void handlePacket(PTTPacket packet) throws Exception {
        // Generic listeners see every packet before built-in state updates, and subclass handlers
        // in runPacketHandler run after them.
        connectListeners.fireOnPTTPacketReceived(packet);

        if (packet instanceof PTTUpdateCurrentGroup) {
            PTTUpdateCurrentGroup switchGroup = (PTTUpdateCurrentGroup) packet;
            synchronized (stateLock) {
                currentGroup = switchGroup.descriptor;
                // The descriptor's group id is changed together with currentGroup under stateLock
                // so readers see a consistent pair.
                clientDescriptor.currentGroupId = switchGroup.descriptor
                        .getGroupId();
            }
        } else if (packet instanceof PTTConfigureParameter) {
            // Each location-setting code is persisted under its own property key; unknown codes
            // are ignored.
            switch (((PTTConfigureParameter) packet).getConfigureCode()) {

                case PTTConfigure.LBS_LOCATE_INTERVAL:
                    setProperty("user.lbs.locateInterval", ((PTTConfigureParameter) packet).getValue());
                    break;
                case PTTConfigure.LBS_SEND_INTERVAL:
                    setProperty("user.lbs.sendInterval", ((PTTConfigureParameter) packet).getValue());
                    break;
                case PTTConfigure.LBS_GPS_DELTA:
                    setProperty("user.lbs.gpsDelta", ((PTTConfigureParameter) packet).getValue());
                    break;
                case PTTConfigure.LBS_FORCED_METHOD:
                    setProperty("user.lbs.forcedMethod", ((PTTConfigureParameter) packet).getValue());
                    break;
            }

        } else if (packet instanceof PTTUpdateTimestamp) {
            PTTUpdateTimestamp t = (PTTUpdateTimestamp) packet;
            synchronized (stateLock) {
                // The stored timestamp is sent with the next login and written to properties by
                // stopClient.
                lastTimestamp = t.getTimestamp();
            }
        } else if (packet instanceof PTTStatusListMessage) {
            PTTStatusListMessage statusMsg = (PTTStatusListMessage) packet;

            synchronized (statusMap) {
                // The list is replaced, not merged: statuses absent from the new message
                // disappear, which makes isPttActive allow them.
                statusMap.clear();

                for (int i = 0; i < statusMsg.statusList.length; i++) {
                    statusMap.put(new Integer(statusMsg.statusList[i].statusId),
                            statusMsg.statusList[i]);

                }

            }

            // Listeners receive the copies built by getStatusList, not the map entries.
            connectListeners.fireOnPTTStatusListUpdate(getStatusList());
        } else if (packet instanceof PTTSwitchStatusMessage) {
            PTTSwitchStatusMessage switchStatusMessage = (PTTSwitchStatusMessage) packet;

            this.clientDescriptor.currentStatusId = switchStatusMessage.statusId;
            // Persisted so readStatusProperty sends the same status at the next login.
            setProperty("user.ptt.status", "" + switchStatusMessage.statusId);

            connectListeners
                    .fireOnPTTCurrentStatusChanged(switchStatusMessage.statusId);
        }

        runPacketHandler(packet);

    }

    public boolean needNewAccountInfo(int reason) {
        // Codes 4, 5, 8, 9 and 12 return true; login result 5 is thrown as code 9, so it is one of
        // them.
        switch (reason) {

            case 4:
            case 5:
            case 8:
            case 9:
            case 12:
                return true;
        }

        return false;
    }

    public void fatalError(String msg, Throwable throwable) {
        log.fatal(msg, throwable);
    }

    public void reconnect(boolean resetTimer) {
        // Resetting the timer is left to accountInfo.reverify; closing the socket then makes the
        // read loop end its session and start a new round.
        if (resetTimer)
            accountInfo.reverify();
        PacketConnection s = this.socket;
        if (s != null)
            s.close();
    }

    public void reconnectKickOtherClient(int clientId) {
        // The id is sent with the next login; the other-client id that listeners receive with an
        // already-logged-in failure can be passed here.
        this.clientId = clientId;
        reconnect(true);
    }

    public ClientDescriptor getClientDescriptor() {
        return clientDescriptor;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.PTTConnector#getUserId()
     */
    public int getUserId() {
        // The field is read once into a local, so a concurrent login cannot swap the descriptor
        // between the null check and the read; -1 means not logged in.
        ClientDescriptor cd = this.clientDescriptor;
        return cd == null ? -1 : cd.userId;
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.PTTConnector#getGroupId()
     */
    public int getGroupId() {
        ClientDescriptor cd = this.clientDescriptor;
        return cd == null ? -1 : cd.currentGroupId;
    }

    public int getStatusId() {
        ClientDescriptor cd = this.clientDescriptor;
        return cd == null ? -1 : cd.currentStatusId;
    }

    public int getCustomerId() {
        ClientDescriptor cd = this.clientDescriptor;
        return cd == null ? -1 : cd.customerId;
    }

    public String getUsername() {
        ClientDescriptor cd = this.clientDescriptor;
        return cd == null ? null : cd.username;
    }

    private void setSocket(PTTClientSocket socket) {

        // notify wakes one waiter; waitUntilConnected is synchronized on the client, so at most
        // one of its callers waits on this lock at a time.
        synchronized (socketLock) {
            this.socket = socket;
            this.socketLock.notify();
        }
    }

    private final PTTClientSocket connect(PTTConnectData connectData,
            PTTLoginData loginData, boolean reconnect) throws PTTConnectFailedException, InterruptedException {

        // Listeners hear of the attempt before the account check, so they are notified even when
        // it then fails.
        connectListeners.fireOnConnectStarted(connectData, loginData, reconnect);

        if (connectData == null || loginData == null)
            throw new IllegalStateException("account not set");

        log.info("Start connect to " + connectData);
        log.info("Login info to " + loginData);

        PTTNetSocket networkSocket = null;
        PTTClientSocket pttSocket = null;

        boolean ok = false;

        try {
            networkSocket = createSocket(connectData.getServer(),
                    connectData.getPort());

            try {
                pttSocket = new PTTClientSocket(networkSocket,
                        getPlatform(),
                        capabilities | getAudioCapabilities(),
                        getClientType());
            } catch (IOException e) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NETWORK_ERROR, e.getMessage());
            }

            PTTServerGreeting serverGreeting;
            try {
                serverGreeting = pttSocket.readGreetingMessage();
                // The greeting version is stored in a static field, so it is shared with all other
                // code that reads PTTVersion.SERVER_VERSION.
                PTTVersion.SERVER_VERSION = new PTTVersion(
                        serverGreeting.versionMajor,
                        serverGreeting.versionMinor,
                        serverGreeting.versionBuild);
            } catch (IOException e) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR,
                        "Probably not a PTT server. Details: "
                                + e.getMessage());
            } catch (PacketException e) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, "Not a PTT server");
            }

            if (connectData.useTls()) {
                // TLS is refused for servers below version 1.3.0, before any handshake is tried.
                if (!PTTVersion.SERVER_VERSION.greaterEqualsThan("1.3.0")) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NO_CERTIFICATE,
                            "Server does not support TLS");
                }
                try {
                    pttSocket.startTls(false);
                } catch (IOException e) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_NO_CERTIFICATE, "SSL handshake failed: " + e.getMessage());
                }
            }

            // buffer stream now
            pttSocket.allowBufferedInput();
            pttSocket.setIdleTimeoutValue(keepAliveInterval);

            if (timeOffset == Long.MIN_VALUE) {
                try {
                    timeOffset = pttSocket.doTimesync();
                } catch (IOException e) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN, e.getMessage());
                } catch (PacketException e) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, e.getMessage());
                }
            }

            // Defaults to 1 when no valid status is stored.
            final int status = readStatusProperty();

            PTTLoginResponse loginResponse;
            try {
                if (loginData.useUsername())
                    loginResponse = pttSocket.sendLogin(loginData
                            .getCustomer(), loginData.getUsername(),
                            MD5.getMD5HexAscii(loginData.getMd5password()
                                    + pttSocket.getClientId()), "", status,
                            0, lastTimestamp, clientId);
                else
                    loginResponse = pttSocket.sendLogin(null, null, MD5
                                    .getMD5HexAscii(loginData.getMd5password()
                                            + pttSocket.getClientId()), loginData
                                            .getImsi(), status, 0,
                            lastTimestamp, clientId);

            } catch (IOException e) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN, e.getMessage());
            } catch (PacketException e) {
                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_PROTOCOL_ERROR, e.getMessage());
            }

            // An update notice is delivered even when the login is refused below.
            SoftwareUpdateDescriptor upd = loginResponse
                    .getSoftwareUpdate();
            if (upd != null) {
                connectListeners.fireOnSoftwareOutOfDate(upd);
            }
            // Result 1 is success; 2, 3 and 6 map to named reasons, 5 to code 9 and any other
            // value to an unknown reason.
            if (loginResponse.result != 1) {
                pttSocket.close();
                pttSocket = null;

                // map the login result to a disconnect reason
                switch (loginResponse.result) {
                    case 2:
                        throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED, null);
                    case 3:
                        // Carries the id of the session already logged in, which ends up as
                        // otherClientId in the disconnect event.
                        throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN, null,
                                loginResponse.getLoggedInClientId());
                    case 5:
                        throw new PTTConnectFailedException(9, null);
                    case 6:
                        throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_CLIENT_TOO_OLD, null);
                }

                throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN, null);

            }

            // Published before the UDP setup, so a UDP failure below still leaves it updated.
            clientDescriptor = loginResponse.descriptor;

            // Replaces any client id set by reconnectKickOtherClient, so the kick request applies
            // to one login only.
            this.clientId =  serverGreeting.clientId;

            if (hasUDP()) {
                // A negative port in the login response means the server offers no UDP port.
                if (loginResponse.udpPort < 0) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_SERVER_TOO_OLD,
                            "Unsupported server version");
                }

                log.info("set UDP port = " + loginResponse.udpPort);
                try {
                    pttSocket.setUdpPort(loginResponse.udpPort);
                } catch (IOException e) {
                    throw new PTTConnectFailedException(PTTProtocol.PTT_DISCONNECT_REASON_UDP_FAILED, e.getMessage());
                }

            }

            ok = true;

        } finally {
            // cleanup on error
            if (!ok) {
                if (pttSocket != null)
                    pttSocket.close();
                if (networkSocket != null)
                    try {
                        networkSocket.close();
                    } catch (IOException e) {
                    }
            }
        }

        return pttSocket;
    }

    public Date serverTime() {
        // Before the first sync this returns local time; afterwards local time plus the measured
        // offset.
        return timeOffset == Long.MIN_VALUE ? new Date() : new Date(System
                .currentTimeMillis()
                + timeOffset);
    }

    public boolean hasUDP() {
        return true;
    }

    protected void onException(PTTPacket packet, Throwable throwable) {
        log.error(packet.toString(), throwable);
    }

    private int readStatusProperty() {
        // Integer.parseInt throws NumberFormatException for a null property as well, so a missing
        // value also keeps 1.
        int status = 1;
        try {
            status = Integer.parseInt(getProperty("user.ptt.status"));
        } catch (NumberFormatException e) {
            // not set or invalid
        }
        return status;
    }

    private final void advanceRetryDelay() throws InterruptedException {
        if (retryDelay > 0)
            Thread.sleep(retryDelay);

        // With min 1000 and max 8000, successive failures sleep 0, 1000, 2000, 4000, 8000, 8000
        // ms.
        if (retryDelay == 0)
            retryDelay = minRetryDelay;
        else
            retryDelay *= 2;
        if (retryDelay > maxRetryDelay)
            retryDelay = maxRetryDelay;
    }

    public PacketConnection getSocket() {
        return socket;
    }

    public PTTConnection getConnection() {
        // The socket is captured once; the returned connection never follows later reconnects and,
        // if built while disconnected, stays disconnected.
        final PTTClientSocket s = this.socket;
        return new PTTConnection() {
            public void sendPacket(PTTPacket packet) throws IOException {
                if (s == null)
                    throw new IOException("Disconnected");
                s.sendPacket(packet);
            }

            public int getClientId() {
                // Returns 0 when no socket was captured.
                return s == null ? 0 : s.getClientId();
            }

            public void sendPacket(UdpPacket packet) throws IllegalStateException, IOException {
                if (s == null)
                    throw new IOException("Disconnected");
                s.sendPacket(packet);
            }

            public boolean isConnected() {
                return s != null;
            }

        };
    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.PTTConnector#isConnected()
     */
    public boolean isConnected() {
        // Requires both a logged-in socket and a running client, so it is false during stopClient
        // once started is cleared.
        return socket != null && started;
    }

    public void sendPacket(UdpPacket udp) throws PTTRemoteException {
        PTTClientSocket socket = this.socket;
        // Without a socket the call fails at once instead of queueing the packet.
        if (socket == null)
            throw new PTTRemoteException("Disconnected");

        try {

            socket.sendPacket(udp);
        } catch (IOException e2) {
            // I/O errors are wrapped so callers only deal with PTTRemoteException.
            throw new PTTRemoteException(
                    "PTTClientBase sendPacket IO error", e2);
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see de.zaldevex.telco.voip.api.PTTConnector#sendPacket(de.zaldevex.telco.voip.protocol.PTTPacket)
     */
    public void sendPacket(PTTPacket packet) throws PTTRemoteException {
        PacketConnection socket = this.socket;
        if (socket == null)
            throw new PTTRemoteException("Disconnected");

        try {

            socket.sendPacket(packet);
        } catch (IOException e2) {
            throw new PTTRemoteException(
                    "PTTClientBase sendPacket IO error", e2);
        }
    }

    public void sendRequest(PTTPacket packet, PTTResponseCallback callback) {
        PacketConnection socket = this.socket;
        // Without a socket the callback is invoked synchronously on the caller's thread with
        // failure code 1 and the packet's id.
        if (socket == null)
            callback.onRequestFailed(packet.getId(), 1,
                    "socket is null");
        else
            socket.sendRequest(packet, callback);
    }

    public PTTPacket sendRequest(PTTPacket packet) throws IOException, InterruptedException {
        PTTClientSocket s = socket;
        if (s == null)
            throw new IOException("Disconnected");
        else
            return s.sendRequest(packet);
    }

    /**
     * Wait until Client will be ready to communicate with server
     */
    public synchronized void waitUntilConnected() throws InterruptedException {
        // A negative timeout waits until a socket is set.
        waitUntilConnected(-1);
    }

    /**
     * Wait until Client will be ready to communicate with server
     *
     * @return - false if timeout is expired
     */
    public synchronized boolean waitUntilConnected(long timeout) throws InterruptedException {
        // Timeout 0 returns false at once when disconnected; with timeout 5000 and 2000 ms
        // elapsed, the next wait lasts at most 3000 ms.
        long startTime = System.currentTimeMillis();
        while (true) {
            synchronized (socketLock) {
                if (socket == null) {// probably disconnected or connect is not finished
                    long restTimeout = startTime + timeout - System.currentTimeMillis();
                    if (timeout < 0) {
                        // The loop re-checks after each wake-up, so a notify from setSocket(null)
                        // or a spurious wake-up leads to another wait.
                        socketLock.wait();
                    } else {
                        if (restTimeout <= 0) {
                            return false;
                        }
                        socketLock.wait(restTimeout);
                        if (socket != null) {
                            return true;
                        }
                    }
                } else {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Replaces the audio factory and its capabilities in the client
     * capabilities.
     *
     * @param factory new audio factory
     */
    public void setAudioFactory(PTTAudioFactory factory) {
        // The old factory's bits are cleared before the new ones are added, e.g. capabilities 0111
        // with old bits 0110 and new bits 1000 become 1001; bits also set through setCapabilities
        // are cleared if the old factory shares them.
        if (audioFactory != null) // remove audio factory capabilities from client capabilities
            this.capabilities &= ~audioFactory.getCapabilities();

        audioFactory = factory;
        // The new factory must be non-null, since its capabilities are read here unconditionally.
        this.capabilities |= this.audioFactory.getCapabilities();// reflect capability in the client capabilities
    }

    public PTTAudioFactory getAudioFactory() {
        return audioFactory;
    }

    private int getAudioCapabilities() {
        // A null factory contributes no capability bits at login.
        return getAudioFactory() == null ? 0 : getAudioFactory()
                .getCapabilities();
    }

    public GroupDescriptor getCurrentGroup() {
        // Read under stateLock, the same lock used when group packets replace it.
        synchronized (stateLock) {
            return currentGroup;
        }
    }

    /**
     * Must return a connected network socket or throw PTTConnectFailedException with a disconnect
     * reason, which the read loop reports to listeners.
     */
    protected abstract PTTNetSocket createSocket(String server, int port)
            throws PTTConnectFailedException;

    public abstract PTTClientType getClientType();

    public abstract PTTPlatform getPlatform();

    protected abstract ObjectStore newStore(String name);

    /**
     * Called by setAccount only when the account identity differs from the persisted one.
     */
    protected abstract void resetUserData();

}
