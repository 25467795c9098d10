/*
 * Shows the dialog for the one session the service marks as current. A push-to-talk button starts
 * a call while held and stops it on release, and a hang-up button ends the session. The activity
 * registers as that session's listener: client state changes either update the shown name or close
 * the dialog, and session completion closes it. stopSession is the shared exit for hang-up, back,
 * completion and closing states, and it clears the service's current session. Debug logging runs
 * only while D is true.
 */
package com.elvirix.awesome.android.gui;

import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTServiceActivity;

import de.zaldevex.telco.voip.api.calls.SessionController;
import de.zaldevex.telco.voip.api.calls.SessionControllerListener;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

/**
 * Acitivity, welche den Dialog fuer eine Single-Unicast-Session anzeigt. Die aktuelle Session wird vom PTTService
 * geholt.
 */
public class SessionDialogActivity extends PTTServiceActivity implements SessionControllerListener {
	private final String TAG = getClass().getName();

	// Current selected session
	private SessionController session = null;

	// UI Element Handles
	private TextView stateLabel = null;
	private Button sendButton = null;
	private Button hangupButton = null;
	private String userName = "";
	
	// android content resources
	private Resources res = null;
	
	// debug
	private Boolean D = false;

	@Override
	public void onCreateNoService() {
		res = this.getResources();
		// Titlezeile anfordern
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);

		// Hauptoberflaeche zeichnen
		this.setContentView(R.layout.session_dialog);

		// Fenstertitel setzen
		setTitle(res.getString(R.string.session_dialog_title));

	}

	@Override
	public void onCreateService() {
		if(D) Log.i(TAG, "Session: started SessionDialog");
		// Without a current session there is nothing to show, so the activity finishes at once and
		// no views are bound.
		if (this.getService().getCurrentSession() == null) {
			if(D) Log.i(TAG, "Session: session is null closing sessiondialog");
			this.stopSession();
		} else {
			// Referenz auf die gewaehlte Session in eine lokale Variable
			// speichern
			session = getService().getCurrentSession();
			stateLabel = (TextView) findViewById(R.id.session_text);
			sendButton = (Button) findViewById(R.id.session_call);
			hangupButton = (Button) findViewById(R.id.session_hangup);

			// Returning false leaves the touch event unconsumed, so the button still gets its
			// normal pressed handling.
			sendButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Sprechen starten bzw. beenden
					if (getService() != null) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							session.startCall();
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							session.stopCall();
						}
					}
					return false;
				}
			});

			hangupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					stopSession();
				}
			});

			// Shows the originator's alias when the session has one, else the targets; if
			// getTargets throws NullPointerException the name stays empty.
			if (session.getOriginator() != null) {
				userName = session.getOriginator().getAlias();
			} else {
				try {
					userName = session.getTargets();
				} catch (NullPointerException ex) {
					Log.i(TAG, "NullPointerException - Session " + session);
				}
			}

			// Als Listener an der Session anmelden
			session.addListener(this);

			// Called after registering so the label shows the starting state before any callback
			// arrives.
			updateUI();
		}
	}

	@Override
	public void onClientStateChanged(ClientDescriptor client, int state) {
		if(D) Log.i(TAG, "##Session: Client:" + client + " - State = " + state);
		// States 10 to 16 close the dialog; any other state shows that client's alias and
		// refreshes the label and button.
		switch (state) {
		// Client-Zustaende, bei denen der Dialog geschlossen wird
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
            if(D) Log.i(TAG, "Session: closing sessionDialog because of clientstate change " + state);
			this.stopSession();
			break;
		default:
			userName = client.alias;
			updateUI();
		}
	}

	private void updateUI() {
		// Wrapped in runOnUiThread so it can be called from the listener methods as well as from
		// the UI thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (session != null) {
					if (session.hasRingingClient()) {
						stateLabel.setText(userName + " " + res.getString(R.string.session_dialog_ring));
						sendButton.setEnabled(true);
					} else {
						if (session.hasReadyCient()) {
							stateLabel.setText(userName + " " + res.getString(R.string.session_dialog_ready));
						} else {
							stateLabel.setText(userName + " calling");
						}
					}

					// The final enabled state depends only on whether a client is ready, and it
					// applies after the ringing branch as well.
					sendButton.setEnabled(session.hasReadyCient());
				}
			}
		});
	}

	@Override
	public void onSessionCompleted() {
		if(D) Log.i(TAG, "SessionCompleted");
		if (session != null) {
			if(D) Log.i(TAG, "and session != null");
			this.stopSession();
		}
	}

	/**
	 * The null check lets several exit paths call this: only the first stops the call, leaves the
	 * session and clears the service's current session, while finish runs every time.
	 */
	private void stopSession() {
		if(D) Log.i(TAG, "stopSession");
		if (session != null) {
			if(D) Log.i(TAG, "and session != null");
			session.stopCall();
			session.leaveSession();
			if(D) Log.i(TAG, "stopSession - set session = null");
			// Detaches the touch handler so later presses cannot reach the session, which is set
			// to null next.
			sendButton.setOnTouchListener(null);

			session = null;
			getService().setCurrentSession(null);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the session first; the default handling then closes the activity as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.stopSession();
		}
		return super.onKeyDown(keyCode, event);
	}

}
