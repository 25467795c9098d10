/*
 * Keeps this client's table of other users in step with the server, keyed by Integer user id. The
 * constructor registers handlers on the connector. A full client list replaces the table, a
 * user-changed packet adds or updates one entry, a user-left packet removes one, and a disconnect
 * clears the table without notifying listeners. syncClients and handleUserChanged change the table
 * while holding its lock and call listeners afterwards with a Vector of the affected ClientData.
 * searchUsers sends a request and hands the result to a callback supplied by the caller.
 */
package de.zaldevex.telco.voip.api.clients;

import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTPacketHandler;
import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTClientLeft;
import de.zaldevex.telco.voip.protocol.packets.PTTClientListResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ClientListController {
    private static final Log log = LogFactory.getLog(ClientListController.class); 
    /**
     * Maps Integer user id to ClientData. It also serves as the lock for reads and writes of the
     * table.
     */
    Hashtable clients = new Hashtable();
    private Vector listeners = new Vector();
    private PTTConnector connector;

    public ClientListController(PTTConnector connector) {
        this.connector = connector;
        connector.addConnectorListener(new PTTConnectorListener() {
            // Listeners are not told which clients were cleared.
            public void onPTTDisconnected(boolean error, int remoteCode, String remoteReason, int otherClientId) {
                synchronized (clients) {
                    clients.clear();
                }
            }

        });

        // user changed
        connector.addPacketHandler(PTTProtocol.PTT_USER_CHANGED, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                handleUserChanged((PTTUserChanged)packet);
            }
        });

        // client left
        connector.addPacketHandler(PTTProtocol.PTT_USER_LEFT, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                removeClient((PTTClientLeft)packet);
            }
        });

        // client list response
        connector.addPacketHandler(PTTProtocol.PTT_CLIENT_LIST_RESPONSE, new PTTPacketHandler() {
            public void processPacket(PTTPacket packet) throws IOException {
                syncClients((PTTClientListResponse) packet);
            }
        });
    }

    /**
     * Works in two passes. First, every known id missing from the response is removed and reported
     * through onClientRemoved. Then each listed client is either created or has its descriptor
     * updated, and these are reported through onClientAdded and onClientChanged. For example, a
     * table {1, 2} and a response {2, 3} remove 1, update 2 and add 3.
     */
    private void syncClients(PTTClientListResponse response) {
        Vector toBeRemoved = new Vector();
        synchronized (clients) {
            Vector clientsNotInList = new Vector();
            Enumeration e = clients.keys();
            while (e.hasMoreElements()) {
                clientsNotInList.addElement(e.nextElement());
            }
            for (int i = 0; i < response.getCount(); i++) {
                // removeElement compares with equals, so a new Integer with the same value matches
                // the stored key.
                clientsNotInList.removeElement(new Integer(response.getClient(i).userId));
            }
            for (int i = 0; i < clientsNotInList.size(); i++) {
                ClientData removed = (ClientData)clients.remove(clientsNotInList.elementAt(i));
                if (removed != null) {
                    toBeRemoved.addElement(removed);
                }
            }
        }
        // Listeners run outside the lock, so a listener can call back into this controller.
        if(toBeRemoved.size() > 0){
            notifyClientsRemoved(toBeRemoved);
        }

        Vector toBeAdded = new Vector();
        Vector toBeChanged = new Vector();
        for (int i = 0; i < response.getCount(); i++) {
            ClientDescriptor client = response.getClient(i);
            // The lock is taken once per listed client, so other threads can see a partly synced
            // table.
            synchronized (clients){
                 ClientData cd = (ClientData)clients.get(new Integer(client.userId));
                if (cd == null) {
                    cd = new ClientData(client);
                    clients.put(new Integer(client.userId), cd);
                    toBeAdded.addElement(cd);
                } else {
                    cd.updateDescriptor(client);
                    toBeChanged.addElement(cd);
                }
            }
        }
        if (toBeAdded.size() > 0) {
            notifyClientsAdded(toBeAdded);
        }
        if (toBeChanged.size() > 0) {
            notifyClientsChanged(toBeChanged);
        }
    }

    private void notifyClientsAdded(Vector toBeAdded) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ClientListListener)listeners.elementAt(i)).onClientAdded(toBeAdded);
        }
    }

    private void notifyClientsRemoved(Vector toBeRemoved) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ClientListListener)listeners.elementAt(i)).onClientRemoved(toBeRemoved);
        }
    }

    private void notifyClientsChanged(Vector toBeChanged) {
        for (int i = 0; i < listeners.size(); i++) {
            ((ClientListListener)listeners.elementAt(i)).onClientChanged(toBeChanged);
        }
    }

    private void removeClient(PTTClientLeft packet) {
        // A user id that is not in the table causes no notification.
        ClientData cd = (ClientData)clients.remove(new Integer(packet.userId));
        if(cd != null){
            Vector toBeRemoved = new Vector();
            toBeRemoved.addElement(cd);
            notifyClientsRemoved(toBeRemoved);
        }
    }

    private void handleUserChanged(PTTUserChanged packet) {
        ClientData cd;
        boolean added;
        synchronized (clients) {
            cd = (ClientData)clients.get(new Integer(packet.getUserId()));
            log.debug("ClientListController.onUserChanged: " + packet.getUserId());
            added = false;
            // An unknown user gets an entry only if the packet carries a descriptor. Without one,
            // cd stays null and nothing is reported, even though added is set.
            if (cd == null) {
                ClientDescriptor client = packet.getClientDescriptor();
                if(client != null) {
                    cd = new ClientData(client);
                    clients.put(new Integer(packet.getUserId()), cd);
                }
                added = true;
            } else {
                if (packet.getClientDescriptor() != null) {
                    cd.updateDescriptor(packet.getClientDescriptor());
                }
            }
            log.debug("ClientListController.onUserChanged, user added: " + added);
            if (cd != null) {
                // Position and status are applied to new and existing entries alike.
                PositionDescriptor pos = packet.getPositionDescriptor();
                if (pos != null) {
                    cd.updatePosition(pos);
                }
                // status flag
                if (packet.hasFlag(1)) {
                    // The status is taken only when packet flag 1 is set.
                    cd.updateStatus(packet.getStatus());
                }
            }
        }
        if (cd != null) {
            Vector v = new Vector();
            v.addElement(cd);
            // A newly created entry is reported as added and an existing one as changed, each in a
            // one-element Vector.
            if (added) {
                notifyClientsAdded(v);
            } else {
                notifyClientsChanged(v);
            }
        }

    }

    public int getNoClients() {
        synchronized (clients) {
            return clients.size();
        }
    }

    public ClientDescriptor getClient(int userId) {
        synchronized (clients) {
            ClientData cd = (ClientData)clients.get(new Integer(userId));
            return cd == null ? null : cd.getDescriptor();
        }
    }

    public ClientData getClientData(int userId) {
        synchronized (clients) {
            return (ClientData)clients.get(new Integer(userId));
        }
    }

    public void addListener(ClientListListener listener) {
        if (listener == null) {
            return;
        }
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(ClientListListener listener) {
        if (listener == null) {
            return;
        }
        if (listeners.contains(listener)) {
            listeners.removeElement(listener);
        }
    }

    public Vector getAllClients() {
        // The Vector is filled under the lock, so callers can iterate it while the table changes.
        // The ClientData objects themselves are shared with the table.
        Vector result = new Vector();
        synchronized (clients) {
            for (Enumeration e = clients.elements(); e.hasMoreElements();) {
                result.addElement(e.nextElement());
            }
        }
        return result;
    }

    public void setCalling(ClientData data, SessionController session) {
        // Passing a null session makes isCalling false again. Either way, listeners see the client
        // as changed.
        data.attachSession(session);
        Vector v = new Vector();
        v.addElement(data);
        notifyClientsChanged(v);
    }

    public void setCalling(int userId, SessionController session) {
        ClientData data = getClientData(userId);
        // An unknown user id is ignored, and no notification is sent.
        if (data != null) {
            setCalling(data, session);
        }

    }

    public void searchUsers(String query, boolean exactMatch, final SearchUserCallback callback) {
        PTTSearchUserRequest request = new PTTSearchUserRequest(query, exactMatch);
        connector.sendRequest(request, new PTTResponseCallback() {
            public void onResponseReceived(PTTPacket packet) {
                PTTSearchUserResponse response = (PTTSearchUserResponse)packet;
                // The callback may be null, in which case the result is dropped.
                if (callback != null) {
                    callback.onResult(response.getResultsArray());
                }
            }

            public void onRequestFailed(int remoteCode, int remoteReasonCode, String remoteReason) {
                // The failure details are passed through unchanged, unless the callback is null.
                if (callback != null) {
                    callback.onRequestFailed(remoteCode, remoteReasonCode, remoteReason);
                }
            }
        });
    }
}
