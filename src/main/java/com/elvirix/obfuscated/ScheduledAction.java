package com.elvirix.obfuscated;

/**
 * Repeating action run by ActionLoop, which calls execute once nextRunTime has passed.
 */
public abstract class ScheduledAction {
	public long nextRunTime = 0;
	public long lastRunTime = 0;

	/**
	 * Sets the first run time relative to now and returns this for chaining.
	 */
	public ScheduledAction schedule() {
		nextRunTime = computeNextRunTime(System.currentTimeMillis());
		return this;
	}

	protected abstract long computeNextRunTime(final long completionTime);

	protected abstract void perform();

	protected abstract void terminate();

	public void execute() {
		lastRunTime = System.currentTimeMillis();
		perform();
		// Computed from completion time, so a slow perform pushes back the following run.
		nextRunTime = computeNextRunTime(System.currentTimeMillis());
	}

}
