package com.elvirix.obfuscated;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAction {

  /* shared timer the client schedules its next transition on */
  public Timer timer;
  
  private String name;

  protected int hash;

  public VoipClient client;

  public VoipClientState state;

  public abstract long nextRunTime(); 

  public abstract VoipClientState getNextState();

  public BaseAction(String name,
	      Timer t,
	      VoipClient c,
	      VoipClientState s) throws IllegalArgumentException 
  {		
	  // The name is checked before anything is assigned or registered, so a rejected name leaves
	  // the state without this action.
	  if (name == null) throw new IllegalArgumentException("Actions name is null, name of Action must be a valid String with one or more chars");
	  else if (name.length() == 0) throw new IllegalArgumentException("Actions name is empty, name of Action must be a valid String with one or more chars");
	
	  timer = t;
	  this.name = name;
	  hash = name.hashCode();
	
	  client = c;
	  s.addTransitions(this);
	  state = s;
  }

  public TimerTask createTask(VoipClient c) {
	  return new BaseActionTask(this);
  }

  public String toString()
  {
    return name;
  }

  /**
   * Two actions count as equal when their names have the same hash code.
   */
  public boolean equals(Object o) {
    if (o == null) return false;
    else if (o == this) return true;
    else if (!(o instanceof BaseAction)) return false;
    else return hash == ((BaseAction) o).hash;
  }

  /**
   * Moves the client to the next state if it is in this action's state,
   * then schedules the client's next transition.
   */
  public void perform() {

    if (client.isState(state)) {
    	System.out.println(client.user + " started action " + name);
    	client.setState(getNextState());
    } else {
    	System.out.println(client.user + " started action " + name + " in wrong state : " + client.state);
    }

    // This runs in both branches, so the client keeps being scheduled even after an action fired
    // in the wrong state.
    client.scheduleNextTransition(timer);
   
    return;
  }
}
