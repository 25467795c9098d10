package com.elvirix.obfuscated;

import java.util.TimerTask;

/**
 * TimerTask that runs its TimedAction's execute on the timer thread.
 */
class ActionTask extends TimerTask {
	ActionTask(final TimedAction ta) {
		super();
		action = ta;
	}

	@Override
	public void run() {
		action.execute();
	}

	final TimedAction action;
}
