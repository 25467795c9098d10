/*
 * Base activity that keeps the PTT service running and bound while it is in use. onCreate runs the
 * subclass hook onCreateNoService, then starts and binds the service. When the binding connects,
 * the service reference is stored and onCreateService is called, and only from then on do
 * getService and getStore work. The serviceBound flag, shared by onCreate, onStart, onStop and
 * unbindPTTService, keeps one binding at a time; onStop unbinds and onStart binds again.
 */
package com.elvirix.awesome.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import de.zaldevex.telco.voip.api.storage.ObjectStore;

import java.io.IOException;

public abstract class PTTServiceActivity extends Activity {

    public static final String	LOGOUT	= "logout";

    private static final String TAG	        = PTTServiceActivity.class.getName ();

    private boolean serviceBound            = false;
    private PTTService localService         = null;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected (ComponentName name) {
            localService       = null;
        }

        @Override
        public void onServiceConnected (ComponentName name, IBinder service) {
            // This can fire again after each rebind in onStart, so subclasses may see
            // onCreateService more than once.
            localService       = ((PTTService.LocalBinder)service).getService();
            onCreateService();
        }
    };

    protected PTTService getService () { return localService; }

    @Override
    protected void onStart () {
        super.onStart();
        if(!serviceBound) {
            Intent service      = new Intent(getContext(),PTTService.class);
            // The logout flag is forwarded from the launching intent to the service only when the
            // extra is present.
            if (getIntent().hasExtra(LOGOUT)) service.putExtra(LOGOUT, getIntent().getBooleanExtra(LOGOUT, false));
            // Starting the service before binding keeps it alive after the unbind in onStop.
            getApplicationContext().startService(service);
            getApplicationContext().bindService(service,serviceConnection,Context.BIND_AUTO_CREATE);
            serviceBound        = true;
        }
    }

    @Override
    protected void onStop ()	{
        super.onStop ();
        if(serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound        = false;
        }
    }

    public void unbindPTTService () {

        if(serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound        = false;
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateNoService();
        if(!serviceBound) {
            Intent service      = new Intent(getContext(),PTTService.class);
            if (getIntent().hasExtra(LOGOUT)) service.putExtra(LOGOUT, getIntent().getBooleanExtra(LOGOUT, false));
            getApplicationContext().startService(service);
            getApplicationContext().bindService(service,serviceConnection,Context.BIND_AUTO_CREATE);
            serviceBound        = true;
        }

    }

    private Context getContext () {
        // Inside an activity group the parent serves as the context; otherwise the activity itself
        // does.
        Context context             = getParent();
        if(context==null) context   = this;
        return context;
    }

    public ObjectStore getStore(String storeName){
        // Unbinding does not clear localService, so the serviceBound test is what rejects calls
        // after onStop or unbindPTTService.
        if (!serviceBound || getService() == null) throw new IllegalStateException("No Service Connection yet. Call after onCreateService ...");
        ObjectStore store       = getService().getClient().getStore(storeName);
        try {
            store.start();
        } catch (IOException e) {
            // A store that failed to start is still returned after the error is logged.
            Log.e(TAG,"Error starting Object store: "+e.getMessage());
        }
        return store;
    }

    public abstract void onCreateService ();
    public abstract void onCreateNoService ();
}
