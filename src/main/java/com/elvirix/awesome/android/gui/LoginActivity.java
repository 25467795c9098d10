/*
 * Presents the login form for the push-to-talk client, passes the entered account to the client
 * held by the service, and reacts to that client's connector callbacks. Setup runs in two steps.
 * onCreateNoService inflates the layout and finds the views. onCreateService then either forwards
 * straight to the tab activity when already connected, or fills the form from stored properties,
 * wires the buttons and the connector listener, and may start an autologin. A connect hides the
 * form and shows a progress dialog; onPTTConnected then opens the tab activity, while
 * onPTTDisconnected shows the form again, closes the dialog and toasts the reason. The flags
 * isLogout, imsiLogin and advanced are shared by the click handlers, menu actions and callbacks.
 */
package com.elvirix.awesome.android.gui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTService;
import com.elvirix.awesome.android.PTTServiceActivity;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnectData;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.PTTLoginData;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SoftwareUpdateDescriptor;

public class LoginActivity extends PTTServiceActivity
{

    private final String TAG = LoginActivity.class.getName();
    /**
     * Gates the informational logs only; error logs are written regardless.
     */
    private static final Boolean DEBUG = false;

    // private field for handling GUI-Updates from different threads
    private Handler mHandler = new Handler();
    /**
     * Set from the "logout" intent extra. While true, neither a connected service nor a successful
     * connect forwards to the tab activity, and autologin is skipped. Each connect click clears
     * it.
     */
    private boolean isLogout = false;
    private boolean advanced = false;
    /**
     * When true, the login identity is the SIM subscriber id in place of customer and username. It
     * is loaded from and stored under IMSI_LOGIN and toggled from the menu.
     */
    private boolean imsiLogin = false;
    public static final String IMSI_LOGIN = "ptt.imsi.login";

    /**
     * Placeholder of eight spaces put in the password field when a password is stored, so the
     * stored value itself never appears in the form. A connect with the placeholder still in place
     * reuses the stored "ptt.password" property.
     */
    private static final String BOGUS_PASSWORD = "        ";

    private Button connectButton;
    private EditText usernameEditText;
    private EditText customerEditText;
    private EditText serverEditText;
    private EditText portEditText;
    private EditText passwordEditText;
    private CheckBox rememberCheckBox;
    private Button registerButton;

    private ProgressDialog connectDialog;

    /**
     * Field text captured when the password field gains focus, compared again when focus leaves.
     */
    private String focusPassword = null;
    /**
     * Clears the placeholder on focus so typing starts empty, and restores it on focus loss only
     * if nothing was typed. For example, focusing on the placeholder gives "", and leaving without
     * typing puts the placeholder back; typing "abc" keeps "abc".
     */
    private View.OnFocusChangeListener passwordFocusListener = new View.OnFocusChangeListener()
    {

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (hasFocus)
            {
                focusPassword = new String(passwordEditText.getText().toString());
                if (focusPassword.equalsIgnoreCase(BOGUS_PASSWORD))
                {
                    passwordEditText.setText("");
                }
            }
            else
            {
                if (focusPassword.equalsIgnoreCase(BOGUS_PASSWORD) && passwordEditText.getText().toString().equalsIgnoreCase(""))
                {
                    // only reset bogus password, if there is nothing entered!
                    passwordEditText.setText(focusPassword);
                }
            }
        }
    };

    /**
     * Builds login data from the form and hands it, with the server address, to the client.
     * onResume and autologin also call it directly with a null view, so it must not use v. Without
     * a service it does nothing beyond an optional log.
     */
    private View.OnClickListener connectListener = new View.OnClickListener()
    {

        public void onClick(View v)
        {
            if (getService() != null)
            {

                // Starts from the stored password property; only field text other than the
                // placeholder replaces it, so an untouched field reuses what was stored.
                String realPassword = getService().getClient().getProperty("ptt.password");
                if (!passwordEditText.getText().toString().equals(BOGUS_PASSWORD))
                {
                    realPassword = passwordEditText.getText().toString();
                }

                PTTLoginData pttLoginData = null;
                // IMSI login passes the subscriber id to the two-argument PTTLoginData. Otherwise
                // customer and username are read from the form even when those rows are hidden.
                if (imsiLogin)
                {
                    TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    String imsi = tManager.getSubscriberId();
                    pttLoginData = new PTTLoginData(imsi, realPassword);
                }
                else
                {
                    pttLoginData = new PTTLoginData(customerEditText.getText().toString(), usernameEditText.getText().toString(), realPassword);
                }

                String serverName = "pttserver.example";
                // An empty server or port field falls back to the built-in default. Port text that
                // is not a decimal int also falls back to the default port.
                if (!serverEditText.getText().toString().equalsIgnoreCase(""))
                {
                    serverName = serverEditText.getText().toString();
                }

                // Default port. For example, port text "80x" makes parseInt throw, which is logged
                // and leaves this value in place.
                int serverPort = 4374;
                if (!portEditText.getText().toString().equalsIgnoreCase(""))
                {
                    try
                    {
                        serverPort = Integer.parseInt(portEditText.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        Log.e(TAG, "invalid port, using default: " + e.getMessage());
                    }
                }
                // The account is handed to the client before the form is stored and hidden.
                getService().getClient().setAccount(new PTTConnectData(serverName, serverPort, false), pttLoginData);

                // The subscriber id is stored as "ptt.imsi" on every connect, whether or not IMSI
                // login is in use.
                TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                String imsi = tManager.getSubscriberId();
                getService().getClient().setProperty("ptt.imsi", imsi);

                // Persists the form only if remember is checked. It then hides the form and clears
                // isLogout so that onPTTConnected will forward to the tab activity.
                storeAccountData(pttLoginData);
                showInputElements(false);
                isLogout = false;

                // Indeterminate, non-cancelable dialog; onPTTDisconnected and onStop dismiss it.
                connectDialog = ProgressDialog.show(LoginActivity.this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, false);

            }
            else
            {
                if (DEBUG)
                {
                    Log.i(TAG, "can not send new userdata ... not connected to service");
                }
            }
        }
    };

    /**
     * Toggles the whole input form between VISIBLE and INVISIBLE on the UI thread, so connector
     * callbacks can call it. INVISIBLE keeps the form's layout space.
     */
    private void showInputElements(final boolean show)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                LinearLayout inputForm = (LinearLayout) findViewById(R.id.layout_inputform);
                if (show)
                {
                    inputForm.setVisibility(View.VISIBLE);
                }
                else
                {
                    inputForm.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Opens RegisterActivity with request code 1; onActivityResult reacts only to that same code.
     */
    private View.OnClickListener registerButtonListener = new View.OnClickListener()
    {
        public void onClick(View arg0)
        {
            Intent register = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivityForResult(register, 1);
        }
    };

    /**
     * Fills the form from the client's stored properties and restores imsiLogin. The password
     * field gets only the placeholder, never the stored value, and only when a value exists.
     * Without a service nothing changes.
     */
    private void loadAccountData()
    {
        if (getService() != null)
        {
            usernameEditText.setText(getService().getClient().getProperty("ptt.user"));

            if (getService().getClient().getProperty("ptt.password") != null)
            {
                passwordEditText.setText(BOGUS_PASSWORD);
            }

            customerEditText.setText(getService().getClient().getProperty("ptt.customer"));
            serverEditText.setText(getService().getClient().getProperty("ptt.host"));
            portEditText.setText(getService().getClient().getProperty("ptt.port"));

            imsiLogin = getService().getClient().getBoolProperty(IMSI_LOGIN, false);
        }
    }

    /**
     * Writes the form back as properties only when remember is checked. User, customer and the
     * value from getMd5password come from the login data; that value is what connectListener later
     * reuses as realPassword. Host and port are stored as raw field text, so an empty field stays
     * empty and falls back to the defaults on the next connect. Requires a bound service.
     */
    private void storeAccountData(PTTLoginData pttLoginData)
    {
        if (rememberCheckBox.isChecked())
        {
            PTTClient client = getService().getClient();
            client.setProperty("ptt.user", pttLoginData.getUsername());
            client.setProperty("ptt.password", pttLoginData.getMd5password());
            client.setProperty("ptt.customer", pttLoginData.getCustomer());
            client.setProperty("ptt.host", serverEditText.getText().toString());
            client.setProperty("ptt.port", portEditText.getText().toString());
            client.setProperty(IMSI_LOGIN, "" + imsiLogin);
        }
    }

    /**
     * A one-shot "connect.on.resume" property triggers a connect with the stored credentials. It
     * is reset to false before connecting so a later resume does not connect again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (getService() != null)
        {
            if (getService().getClient().getBoolProperty("connect.on.resume", false))
            {
                getService().getClient().setProperty("connect.on.resume", "false");
                Log.i(TAG, "resuming with register credentials");

                // Reloads first so the connect reads the stored values, not whatever the form
                // showed.
                loadAccountData();

                connectListener.onClick(null);
            }
        }
    }

    /**
     * Inflates the layout and looks up the views. Every other method that touches views relies on
     * these fields being set here.
     */
    @Override
    public void onCreateNoService()
    {
        if (DEBUG)
        {
            Log.i(TAG, "onCreateNoService");
        }

        // whether this activity was started for a logout
        isLogout = getIntent().getBooleanExtra("logout", false);

        setContentView(R.layout.login);
        registerButton = (Button) findViewById(R.id.login_register);
        connectButton = (Button) findViewById(R.id.login_connect);
        usernameEditText = (EditText) findViewById(R.id.login_username);

        customerEditText = (EditText) findViewById(R.id.login_customer);

        serverEditText = (EditText) findViewById(R.id.login_server);
        portEditText = (EditText) findViewById(R.id.login_port);
        passwordEditText = (EditText) findViewById(R.id.login_password);
        rememberCheckBox = (CheckBox) findViewById(R.id.login_autoLogin);
        passwordEditText.setOnFocusChangeListener(passwordFocusListener);
    }

    /**
     * Uses getService() without a null check. A connected service with no logout request forwards
     * to the tab activity and finishes at once, so in that case no listeners are registered.
     */
    @Override
    public void onCreateService()
    {
        if (DEBUG)
        {
            Log.i(TAG, "onCreateService");
        }
        if (getService().isConnected())
        {
            if (DEBUG)
            {
                Log.i(TAG, "### Service connected");
            }
            if (!isLogout)
            {
                Intent starter = new Intent(this, ElvirixTabActivity.class);
                startActivity(starter);
                finish();
                return;
            }
        }

        // The form is filled before the listeners are wired, so an autologin below reads the
        // loaded values.
        loadAccountData();

        registerButton.setOnClickListener(registerButtonListener);
        connectButton.setOnClickListener(connectListener);
        getService().getClient().addConnectorListener(pttConnectorListener);

        if (DEBUG)
        {
            Log.i(TAG, "now checking autologin");
        }
        // as we have the gui onCreate set, we can now decide if autologin
        // should be started
        SharedPreferences appPreferences = getSharedPreferences("elvirix", Context.MODE_PRIVATE);

        // Autologin is read from the private "elvirix" preferences under "pref_autologin" and
        // defaults to off.
        if (!isLogout && appPreferences.getBoolean("pref_autologin", false))
        {
            if (DEBUG)
            {
                Log.i(TAG, "performing autologin");
            }
            // connectListener hides the form; after an autologin the form reappears only through
            // onPTTDisconnected.
            connectListener.onClick(null);
        }
        else
        {
            if (DEBUG)
            {
                Log.i(TAG, "autologin complete ... none performed");
            }
            // In IMSI mode the username row is hidden because the subscriber id replaces it.
            if (imsiLogin)
            {
                ((TextView) findViewById(R.id.login_username_text)).setVisibility(View.GONE);
                usernameEditText.setVisibility(View.GONE);
            }
            // nothing happens ... so show the invisible elements
            showInputElements(true);
        }
    }

    /**
     * Handles only request code 1 with RESULT_OK and a non-null intent. It fills username and
     * password from the registration extras, ticks remember so they get stored, and clicks
     * connect. The password arrives as plain field text, so connectListener uses it instead of the
     * stored one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (DEBUG)
        {
            Log.i(TAG, "requestcode " + requestCode + " resultcode " + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null)
        {
            if (requestCode == 1 && resultCode == RESULT_OK)
            {
                usernameEditText.setText(data.getStringExtra("EXTRA_USERNAME"));
                passwordEditText.setText(data.getStringExtra("EXTRA_PASSWORD"));
                rememberCheckBox.setChecked(true);
                // performClick runs connectListener right away, with the values just set.
                connectButton.performClick();
            }
        }
    }

    /**
     * Dismisses a pending progress dialog and detaches the buttons. The connector listener is
     * removed here only when the client is already connected.
     */
    @Override
    protected void onStop()
    {
        if (connectDialog != null)
        {
            connectDialog.dismiss();
        }
        connectButton.setOnClickListener(null);
        registerButton.setOnClickListener(null);

        if (getService() != null)
        {
            if (getService().getClient().isConnected())
            {
                if (DEBUG)
                {
                    Log.i(TAG, "removing connectorListener");
                }
                getService().getClient().removeConnectorListener(pttConnectorListener);
            }
        }
        super.onStop();
    }

    /**
     * A form stopped while not connected keeps its listener, so that a connect still running
     * reaches it; it goes with the form.
     */
    @Override
    protected void onDestroy()
    {
        if (getService() != null)
        {
            getService().getClient().removeConnectorListener(pttConnectorListener);
        }
        super.onDestroy();
    }

    /**
     * Receives the client's connect, update and disconnect events. Dialog, form and toast work
     * below is posted to the UI thread through runOnUiThread or mHandler.
     */
    private PTTConnectorListener pttConnectorListener = new PTTConnectorListener()
    {
        @Override
        public void onPTTConnected(PTTClientSocket source, ClientDescriptor clientDescriptor)
        {
            if (DEBUG)
            {
                Log.i(TAG, "onPTTConnected ----");
            }
            // Forwarding is skipped during a logout or while the activity is finishing; the start
            // uses FLAG_ACTIVITY_NEW_TASK.
            if (!isLogout)
            {
                if (!isFinishing())
                {
                    Intent starter = new Intent(LoginActivity.this, ElvirixTabActivity.class);
                    starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(starter);
                    finish();
                }
            }
        }

        // Shows a short toast and a yes/no dialog offering to open the update's download URL with
        // an ACTION_VIEW intent.
        @Override
        public void onPTTClientOutOfDate(final SoftwareUpdateDescriptor softwareUpdateDescriptor)
        {
            if (DEBUG)
            {
                Log.i(TAG, "Software update");
            }
            final SoftwareUpdateDescriptor descriptor = softwareUpdateDescriptor;

            final DialogInterface.OnClickListener updateDialogListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // A null URL is logged and the dialog closed instead of being parsed.
                            if (descriptor.downloadUrl == null)
                            {
                                Log.e(TAG, "There has been a problem reading the Softwareupdate downloadurl");
                                dialog.dismiss();
                                return;
                            }
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(descriptor.downloadUrl)));
                        }
                        break;

                        default:
                            break;
                    }
                }
            };

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.LOGIN_DIALOG_UPDATE_AVAILABLE), Toast.LENGTH_SHORT).show();

                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(getResources().getString(R.string.LOGIN_DIALOG_UPDATE_OPEN) + descriptor.downloadUrl + " ?");
                    builder.setPositiveButton(getResources().getString(R.string.button_ok), updateDialogListener);
                    builder.setNegativeButton(getResources().getString(R.string.button_no), updateDialogListener);
                    builder.setTitle(getResources().getString(R.string.LOGIN_DIALOG_UPDATE_TITLE));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        // ALREADY_LOGGED_IN offers to kick the other client. Any reason other than the four listed
        // clears the client account, and an IllegalStateException from that is only logged. Every
        // path then shows the form, dismisses the progress dialog and, unless finishing, toasts
        // the reason text.
        @Override
        public void onPTTDisconnected(final boolean wasConnected, final int reason, String details, int otherClientId)
        {
            if (DEBUG)
            {
                Log.i(TAG, "onPTTDisconnected " + wasConnected + " - " + PTTProtocol.getReasonText(reason));
            }

            switch (reason)
            {
                // already logged in from another client
                case PTTProtocol.PTT_DISCONNECT_REASON_ALREADY_LOGGED_IN:
                    showAlreadyConnectedDialog(otherClientId);
                    break;
                // login refused
                case PTTProtocol.PTT_DISCONNECT_REASON_LOGIN_REFUSED:
                    if (DEBUG)
                    {
                        Log.i(TAG, "disconnected login refused");
                    }
                    break;
                // logout
                case PTTProtocol.PTT_DISCONNECT_REASON_LOGOUT:
                    if (DEBUG)
                    {
                        Log.i(TAG, "PTT_DISCONNECT_REASON_LOGOUT");
                    }
                    break;
                // unknown reason
                case PTTProtocol.PTT_DISCONNECT_REASON_UNKNOWN:
                    if (DEBUG)
                    {
                        Log.i(TAG, "disconnected with unknown reason");
                    }
                    break;
                default:
                    // be sure, stored settings are wiped by default
                    try
                    {
                        getService().getClient().setAccount(null, null);
                    }
                    catch (IllegalStateException e)
                    {
                        Log.e(TAG, "onDisconnect: default - " + e.getMessage());
                    }
                    break;
            }

            // if Login exception ... show all input elements again
            showInputElements(true);

            if (connectDialog != null)
            {
                connectDialog.dismiss();
            }

            if (!isFinishing())
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(LoginActivity.this, PTTProtocol.getReasonText(reason), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    /**
     * Asks on the UI thread whether to take over from the other client. Yes requests a kick of
     * otherClientId, hides the form, shows the progress dialog and calls reconnect(true); no
     * clears the account. An exception from show is only printed.
     */
    private void showAlreadyConnectedDialog(final int otherClientId)
    {
        final Resources res = getResources();
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(LoginActivity.this);
                alertbox.setMessage(res.getString(R.string.LOGIN_DIALOG_ALREADY_LOGGED_IN));
                alertbox.setPositiveButton(res.getString(R.string.button_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        getService().getClient().reconnectKickOtherClient(otherClientId);
                        showInputElements(false);
                        connectDialog = ProgressDialog.show(LoginActivity.this, getText(R.string.login_connecting), getText(R.string.login_connecting), true, false);
                        getService().getClient().reconnect(true);
                    }
                });
                alertbox.setNegativeButton(res.getString(R.string.button_no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        getService().getClient().setAccount(null, null);
                    }
                });

                try
                {
                    alertbox.show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    /**
     * Returns true for the five handled items and false for any other.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;

        if (item.getItemId() == R.id.menu_exit)
        {
            // Exit clears the account, stops PTTService and finishes this activity.
            getService().getClient().setAccount(null, null);

            Intent credIntent = new Intent(this, PTTService.class);
            stopService(credIntent);

            finish();
            success = true;
        }

        else if (item.getItemId() == R.id.menu_create_account)
        {
            Intent register = new Intent(this, RegisterActivity.class);
            startActivityForResult(register, 1);
            success = true;
        }


        else if (item.getItemId() == R.id.menu_advanced)
        {
            // Toggles the customer, server and port rows. Opening shows the customer row only
            // outside IMSI mode, while closing always hides it.
            if (!advanced)
            {
                advanced = true;
                if (imsiLogin == false)
                {
                    ((TextView) findViewById(R.id.login_customer_text)).setVisibility(View.VISIBLE);
                    customerEditText.setVisibility(View.VISIBLE);
                }
                ((TextView) findViewById(R.id.login_server_text)).setVisibility(View.VISIBLE);
                serverEditText.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.login_port_text)).setVisibility(View.VISIBLE);
                portEditText.setVisibility(View.VISIBLE);
            }
            else
            {
                advanced = false;
                ((TextView) findViewById(R.id.login_customer_text)).setVisibility(View.GONE);
                customerEditText.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.login_server_text)).setVisibility(View.GONE);
                serverEditText.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.login_port_text)).setVisibility(View.GONE);
                portEditText.setVisibility(View.GONE);
            }
            success = true;
        }
        else if (item.getItemId() == R.id.menu_about)
        {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            success = true;
        }
        else if (item.getItemId() == R.id.menu_imsi_login)
        {
            // Toggles IMSI mode, hiding or showing the username row, and also the customer row
            // when advanced is open. The new mode is persisted only by the next connect with
            // remember checked.
            if (!imsiLogin)
            {
                imsiLogin = true;
                ((TextView) findViewById(R.id.login_username_text)).setVisibility(View.GONE);
                usernameEditText.setVisibility(View.GONE);
                if (advanced)
                {
                    ((TextView) findViewById(R.id.login_customer_text)).setVisibility(View.GONE);
                    customerEditText.setVisibility(View.GONE);
                }
            }
            else
            {
                imsiLogin = false;
                ((TextView) findViewById(R.id.login_username_text)).setVisibility(View.VISIBLE);
                usernameEditText.setVisibility(View.VISIBLE);
                if (advanced)
                {
                    ((TextView) findViewById(R.id.login_customer_text)).setVisibility(View.VISIBLE);
                    customerEditText.setVisibility(View.VISIBLE);
                }
            }
            success = true;
        }

        return success;
    }
}
