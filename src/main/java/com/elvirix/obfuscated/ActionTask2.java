package com.elvirix.obfuscated;

import java.util.TimerTask;

class ActionTask2 extends TimerTask {

  final BaseAction action;

  ActionTask2(BaseAction a) {
    action = a;
  }

  /**
   * This runs on the Timer's thread, so perform executes there.
   */
  public void run() {
    action.perform();
  } 			 
}
