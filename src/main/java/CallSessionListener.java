/*
 * Call-controller listener that ignores session requests, acceptances and playback starts, and
 * wakes the main thread waiting on PTTJ2SEExample1.MUTEX once an incoming call's playback
 * completes.
 */
import de.zaldevex.telco.voip.api.calls.CallControllerListener;
import de.zaldevex.telco.voip.api.calls.IncomingCallData;
import de.zaldevex.telco.voip.api.calls.SessionController;

final class CallSessionListener implements CallControllerListener {
	@Override
	public void onSessionRequest(SessionController controller) {

	}
				
	@Override
	public void onSessionAccepted(SessionController controller) {

	}
				
	@Override
	public void onPlaybackCompleted(IncomingCallData incomingCall) {
		System.out.println("Finishing on playback completed");
		// notify must hold the monitor, or IllegalMonitorStateException is thrown.
		synchronized (PTTJ2SEExample1.MUTEX) {
			PTTJ2SEExample1.MUTEX.notify();
		}
	}

	@Override
	public void onPlaybackStarted(IncomingCallData incomingCall) {
		
	}
}
