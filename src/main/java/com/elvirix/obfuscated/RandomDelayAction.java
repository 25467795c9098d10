package com.elvirix.obfuscated;

import java.util.Timer;

/**
 * Its next state comes from host.sendStartCall(), not from the action's own client.
 */
class RandomDelayAction extends TimedAction {
  final ClientConnection host;

  RandomDelayAction(ClientConnection _host,
	      String name,
	      Timer t,
	      ClientConnection c,
	      State s) {

    super(name, t, c, s);
	  host = _host;
  }

  @Override
  public State nextState() {
    return host.sendStartCall();
  }

  /* absolute time of the next run: now plus up to five minutes */
  @Override
  public long getDelay() {
    long now = System.currentTimeMillis();
    // Math.random is in [0, 1), so the delay runs 0 to 299999 ms; 0.5 gives 150000 ms.
    long delay = (long) (Math.random() * 5 * 60 * 1000);
    return now + delay;
  }
}
