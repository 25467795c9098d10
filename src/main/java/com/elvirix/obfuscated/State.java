package com.elvirix.obfuscated;

import java.util.Vector;

/**
 * A named node whose transitions are the timed actions that may be scheduled next from it.
 */
public class State {

    public Vector<TimedAction> transitions;

    public String name;

    protected int hash;

    public State(String string) throws IllegalArgumentException {
        if (string == null)
            throw new IllegalArgumentException("State name is null, name of State must be a valid String with one or more chars");
        if (string.length() == 0)
            throw new IllegalArgumentException("State name is empty, name of State must be a valid String with one or more chars");

        this.name = string;
        // equals compares only this cached hash of the name, so two instances with the same name
        // count as equal.
        this.hash = name.hashCode();
        this.transitions = new Vector<TimedAction>();
    }
    
    public void addTransitions(TimedAction ... transitions2Add){
        for (TimedAction ta : transitions2Add) {
            // The lock is taken for each add because scheduleNext iterates the same vector under
            // this lock.
            synchronized (transitions) {
                this.transitions.add(ta);
            }
        }
    }
    
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {// weder null
            return false;
        } else if (obj == this) { // objektgleichheit
            return true;
        } else if (obj instanceof State == false) { // gleicher typ
            return false;
        } else
            { // wertgleichheit
            return hash == ((State) obj).hash;
        }
    }
}
