package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.j2seapi.J2SEClient;
import de.zaldevex.telco.voip.stresstest.StressTest;

import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Drives one simulated client. After a random start delay it runs four scheduled actions until
 * stopped, until the client disconnects, or until there are no wave files.
 */
public class ActionLoop implements Runnable {
	private static final Log log = LogFactory.getLog(ActionLoop.class);
	private boolean running = false;
	protected InputStream input;
	private J2SEClient client;
	private volatile Thread thread;

	Vector<ScheduledAction> actions;
	StressTestConfig config = null;

	public ActionLoop(final J2SEClient client, final StressTestConfig aConfig) {
		this.client = client;
		// This changes the position of the config passed in, before it is stored.
		aConfig.position.randomizePosition();
		config = aConfig;
	}

	@Override
	public void run() {
		thread = Thread.currentThread();
		// The audio factory is installed before any action runs, so recordings read from this
		// loop's stream.
		init();
		running = true;
		actions = new Vector<>();

		try {
			// The delay is 10000 ms plus a random 0..waitUntilStartMs. With the default 10000, a
			// client starts 10 to 20 s in.
			Thread.sleep((int) (Math.random() * config.waitUntilStartMs) + 10000);
		} catch (final InterruptedException e) {
			return;
		}

		actions.add(new GroupSwitchTask(config, client).schedule());
		actions.add(new SoundPlayTask(config, client, this).schedule());
		actions.add(new PositionUpdateTask(config, client).schedule());
		actions.add(new StatusToggleTask(config, client).schedule());

		while (running) {
			if (StressTest.waveFiles.length <= 0) {
				break;
			}

			if (client == null || !client.isConnected()) {
				System.out.println(" ### ERROR: disconnected client detected ### ");
				break;
			}

			// Stap 1. run all jobs that are due
			long nextExecution = Long.MAX_VALUE;
			for (final ScheduledAction a : actions) {
				if (System.currentTimeMillis() >= a.nextRunTime) {
					a.execute();
				}
				// Read after execute, so an action that just ran contributes its new next time.
				nextExecution = (a.nextRunTime < nextExecution ? a.nextRunTime : nextExecution);
			}

			// Stap 2 calculate next execution
			final long now = System.currentTimeMillis();

			// If something is already due, there is no sleep and the loop runs again at once.
			if (nextExecution > now) {
				try {
					Thread.sleep(nextExecution - now);
				} catch (final InterruptedException e) {
					log.info("is interrupted");
				}
			}

		}

	}

	private void init() {

		client.setAudioFactory(new ClientAudioFactory(this));
	}

	public void stop() {
		running = false;
		for (final ScheduledAction a : actions) {
			a.terminate();
		}
		thread.interrupt();
	}

	final InputStream getInputStream() {
		return this.input;
	}

}
