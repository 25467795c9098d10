/*
 * Holds what this client knows about one other user: the protocol descriptor, an optional
 * position, and the session the user is calling in. Every position getter except getAccuracy
 * throws until updatePosition has stored a position, because an accuracy of Integer.MAX_VALUE
 * marks the position as unknown.
 */
package de.zaldevex.telco.voip.api.clients;

import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

public class ClientData {
    private ClientDescriptor descriptor;
    private SessionController session = null;
    private double longitude;
    private double latitude;
    /**
     * Integer.MAX_VALUE marks that no position is known, and hasPosition tests for it, so it
     * cannot serve as a real accuracy value.
     */
    private int accuracy = Integer.MAX_VALUE;
    private int method = 0;


    public ClientData(ClientDescriptor descriptor) {
        if (descriptor == null) {
            throw new IllegalArgumentException("null param");
        }
        this.descriptor = descriptor;
    }

    public ClientDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Package-level setter used when a client is marked as calling. It sets the same field as
     * setSession.
     */
    void attachSession(SessionController session) {
        this.session = session;
    }

    public boolean isCalling() {
        return session != null;
    }

    /**
     * Copies group, status, username and alias into the existing descriptor object. userId and any
     * other fields keep their values, and anyone holding this descriptor sees the changes.
     */
    public void updateDescriptor(ClientDescriptor descriptor) {
        this.descriptor.currentGroupId = descriptor.currentGroupId;
        this.descriptor.currentStatusId = descriptor.currentStatusId;
        this.descriptor.username = descriptor.username;
        this.descriptor.alias = descriptor.alias;
    }

    public void updateStatus(int status) {
        descriptor.currentStatusId = status;
    }

    public int getUserId() {
        return descriptor.userId;
    }

    public String getAlias() {
        return descriptor.alias;
    }

    public String getUsername() {
        return descriptor.username;
    }

    @Override
    public String toString() {
        return descriptor.toString();
    }

    public int getStatusId() {
        return descriptor.currentStatusId;
    }

    /**
     * Returns the longitude field of this position
     */
    public double getLongitude() {
        if (!hasPosition()) {
            throw new IllegalStateException("position is unknown");
        }
        return longitude;
    }

    /**
     * Returns the latitude field of this position
     */
    public double getLatitude() {
        if (!hasPosition()) {
            throw new IllegalStateException("position is unknown");
        }
        return latitude;
    }

    /**
     * Returns the accuracy field of this position
     */
    public int getAccuracy() {
        // Not guarded by hasPosition, so it returns Integer.MAX_VALUE while no position is known.
        return accuracy;
    }


    /**
     * Returns the method field of this position
     */
    public int getMethod() {
        if (!hasPosition()) {
            throw new IllegalStateException("position is unknown");
        }
        return method;
    }

    /**
     * Returns the height field of this position
     */
    public double getHeight() {
        if (!hasPosition()) {
            throw new IllegalStateException("position is unknown");
        }
        // Height is never stored, so after the position check this always returns 0.
        return 0;
    }


    void updatePosition(PositionDescriptor position) {
        this.longitude = position.getLongitude();
        this.latitude = position.getLatitude();
        // Storing the accuracy is what makes hasPosition true, unless the new accuracy is itself
        // Integer.MAX_VALUE.
        this.accuracy = position.getAccuracy();
        this.method = position.getMethod();
    }

    /**
     * Returns true, if the position field has a value
     */
    public boolean hasPosition() {
        return accuracy != Integer.MAX_VALUE;
    }

    public SessionController getSession() {
        return session;
    }

    public void setSession(SessionController session) {
        this.session = session;
    }
}
