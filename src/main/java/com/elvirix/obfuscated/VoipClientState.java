/*
 * Names a state of the client and holds the actions leading out of it. The constructor rejects
 * null or empty names and caches the name's hash, and actions are appended afterwards.
 */
package com.elvirix.obfuscated;

import java.util.Vector;

public class VoipClientState {
    public String name;
    /**
     * Set once from the name in the constructor; equals compares this value alone rather than the
     * name strings.
     */
    protected int hash;
    public Vector<BaseAction> transitions;	

    public VoipClientState(String name) throws IllegalArgumentException
    {
        if (name == null)
        {
            throw new IllegalArgumentException("State name is null, name of State must be a valid String with one or more chars");
        }
        else if (name.length() == 0)
        {
            throw new IllegalArgumentException("State name is empty, name of State must be a valid String with one or more chars");
        }
        this.name = name;
        this.hash = this.name.hashCode();
        transitions = new Vector<BaseAction>();
    }
    
    /**
     * Appends the actions in argument order, taking the list's lock for each add; an empty call
     * leaves the list unchanged.
     */
    public void addTransitions(BaseAction... actions){
    	for (BaseAction action : actions){
    		synchronized (transitions) {
				transitions.add(action);
			}
    	}      
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    @Override
    public boolean equals(Object other)
    {
        // Null, other types and identity are settled before the cast below, so the cast cannot
        // fail.
        if (other == null)
        {
            return false;
        }
        else if (other == this)
        {
            return true;
        }
        else if (!(other instanceof VoipClientState))
        {
            return false;
        }

        return this.hash == ((VoipClientState)other).hash;
    }
}
