package com.elvirix.obfuscated;

import java.util.TimerTask;

class BaseActionTask extends TimerTask {

  final BaseAction action;

  BaseActionTask(BaseAction a) {
    action = a;
  }

  /**
   * This runs on the Timer's thread, so perform executes there.
   */
  public void run() {
    action.perform();
  } 			 
}
