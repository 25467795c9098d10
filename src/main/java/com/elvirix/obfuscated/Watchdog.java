/*
 * A thread that calls listener.timedout() once the deadline in milliseconds passes without
 * reset(), then waits for reset() before timing again. run sleeps until the deadline plus a 50 ms
 * tolerance. setTimeout changes the deadline and interrupts the thread, while any other interrupt
 * ends it. A deadline of zero or less makes run return at once.
 */
package com.elvirix.obfuscated;

public class Watchdog extends Thread {

		private static int tolerance=50;
		
		private WatchdogListener listener;
		private long deadline=-1;
		/**
		 * Timing starts at construction, not at start().
		 */
		private long timestamp=System.currentTimeMillis();
		private boolean waiting=false;
		private boolean timeoutChanged=false;
		
		/**
		 * Both literals are the same interned string, so deadline and timestamp share one monitor,
		 * while waitLock is a separate object.
		 */
		private String deadlineLock="foobar";
		private String lastResetLock="foobar";
		private String waitLock=new String("foobar");
		
		public Watchdog(long deadline, WatchdogListener listener) {

			setDeadline(deadline);
			this.listener=listener;
		}

		public void run() {
			
		 	if (getDeadline()>0){
		 		
				while (true) {
					long tempStamp=getLastReset();
					long tempTime = System.currentTimeMillis();
					if (getDeadline() + tempStamp < tempTime) {
						try {
							setWaiting(true);
							
							listener.timedout();
							
							if(isWaiting()){
								synchronized (waitLock) {
									waitLock.wait();
								}
							}
						} catch (InterruptedException e) {
							if(timeoutChanged){
								timeoutChanged=false;
								continue;
							}
							break;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						// E.g. with deadline 1000, last reset at 0 and now 400, it sleeps 650 ms,
						// so the next pass at 1050 fires.
						if ((getDeadline() + tempStamp) - tempTime+Watchdog.tolerance > 0 && !isWaiting()) {
							sleep(tempStamp + getDeadline()- tempTime+tolerance);
						}
					} catch (InterruptedException e) {
						if(timeoutChanged){
							timeoutChanged=false;
							continue;
						}
						break;
					}
				}
					
		 	}
		}

		/** re-establish allowed time */
		public void reset() {
			// The timestamp is renewed before the waiting thread is woken, so it does not fire
			// again at once.
			setLastReset(System.currentTimeMillis());
			setWaiting(false);
			synchronized (waitLock) {
				waitLock.notify();
			}
		}
		
		public void setTimeout(long millis){
			setDeadline(millis);
			// Set before the interrupt so that run's catch continues the loop instead of ending
			// the thread.
			timeoutChanged=true;
			this.interrupt();

			
		}

		public long getDeadline() {
			synchronized(deadlineLock) {
				return this.deadline;
			}
		}
		private void setDeadline(final long deadline) {
			synchronized(deadlineLock) {
				this.deadline=deadline;
			}
		}
		
		private long getLastReset() {
			synchronized(lastResetLock) {
				return this.timestamp;
			}
		}
		private void setLastReset(final long timestamp) {
			synchronized(lastResetLock) {
				this.timestamp=timestamp;
			}
		}

		private boolean isWaiting() {
			synchronized(waitLock) {
				return this.waiting;
			}
		}
		private void setWaiting(boolean waiting) {
			synchronized(waitLock) {
				this.waiting=waiting;
			}
		}

}
