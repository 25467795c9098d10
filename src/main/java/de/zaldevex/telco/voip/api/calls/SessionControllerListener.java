package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

/**
 * The listener intrerface for receiving session events.Instances of this class are added to a 
 * SessionController object using the SessionController.addListener method. When an session event
 * generated, the listener object's appropiate method is invoked.
 */
public interface SessionControllerListener {
    /**
     * Called, when the sessions transmission is completed.
     */
    public void onSessionCompleted();

    /**
     * Called, when the state of one of the sessions clients has changed.
     * @param descriptor        the clients descriptor.
     * @param state             the new state.
     */
    public void onClientStateChanged(ClientDescriptor descriptor, int state);


}
