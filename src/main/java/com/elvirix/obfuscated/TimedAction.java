package com.elvirix.obfuscated;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Named state transition of a ClientConnection. It moves the user to nextState only when the user
 * is in state.
 */
public abstract class TimedAction {
	private String name;
	protected int hash;
	public Timer timer;
	public ClientConnection userContext;
	public State state;

	public TimedAction(final String aName, final Timer aTimer, final ClientConnection anUserContext, final State aState)
			throws IllegalArgumentException {
		// A null or empty name is rejected before any field is set or the state is touched.
		if (aName == null) {
			throw new IllegalArgumentException(
					"Actions name is null, name of Action must be a valid String with one or more chars");
		}
		if (aName.length() == 0) {
			throw new IllegalArgumentException(
					"Actions name is empty, name of Action must be a valid String with one or more chars");
		}

		timer = aTimer;
		name = aName;
		hash = aName.hashCode();
		userContext = anUserContext;

		aState.addTransitions(this);
		state = aState;
	}

	public abstract long getDelay();

	public TimerTask createTask(final ClientConnection uc) {
		return new ActionTask(this);
	}

	public abstract State nextState();

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof TimedAction)) {
			return false;
		}
		final TimedAction that = (TimedAction) obj;
		// Only the name's hash is compared, so two actions with the same name are equal.
		return hash == that.hash;
	}

	public void execute() {
		// In any other state the action only logs. The next action is scheduled either way.
		if (userContext.isInState(state)) {
			userContext.setState(nextState());
		} else {
			System.out.println(userContext.user + " started action " + name + " in wrong state : "//
					+ userContext.currentState);
		}
		userContext.scheduleNext(timer);
	}
}
