/*
 * Shows a registration form, fills it in from the device's accounts and last known network
 * location, and submits it to the register URL on a background thread. onCreateNoService binds the
 * views and onCreateService wires the button and fills defaults, so the second relies on the first
 * having run. postData posts the form, then hands each outcome to the main-thread handler. On HTTP
 * 200 it stores the credentials in the service client's properties and finishes; on other replies
 * it shows the server's message. The coordinates kept in lat and lon travel from onCreateService
 * into the posted form.
 */
package com.elvirix.awesome.android.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.PTTServiceActivity;

import de.zaldevex.telco.util.IOUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Register new account at server
 */
public class RegisterActivity extends PTTServiceActivity {

	private final String TAG = RegisterActivity.class.getName();

	private Handler mHandler = new Handler();

	// View bindings
	private EditText username;

	private EditText password;

	private EditText email;

	private Button createButton;

	/**
	 * Created with the activity on the main thread, so runnables the postData worker posts here
	 * run on that thread and may touch views and show toasts.
	 */
	private Handler handler = new Handler();

	/**
	 * Intent extra field. User name
	 */
	public static final String EXTRA_USERNAME = "EXTRA_USERNAME";

	/**
	 * Intent extra field. Password
	 */
	public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";

	/**
	 * Activity result: user created
	 */
	public static final int USER_CREATED = Activity.RESULT_FIRST_USER + 0;

	/**
	 * Asks only the network provider for its cached fix and requests no new one, so the result is
	 * null when nothing is cached, which onCreateService maps to 0,0.
	 */
	private Location tryGetPosition() {
		LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		return locMan.getLastKnownLocation("network");
	}

	/**
	 * Set in onCreateService and read by the postData worker as homelon and homelat; they stay 0.0
	 * when no position is known.
	 */
	private double lat;
	private double lon;

	/**
	 * Tries to read the users email
	 * 
	 * @return null or users email
	 */
	private String tryGetEmail() {
		// Reaches AccountManager and Account by reflection, so a missing class or member is caught
		// below and turns into null instead of an exception.
		try {
			Class<?> cl = Class.forName("android.accounts.AccountManager");
			Class.forName("android.accounts.Account");

			Method getAccountManager = cl.getMethod("get", Context.class);
			// get is a static method, so the receiver argument given to invoke is ignored and only
			// the Context matters.
			Object accountManager = getAccountManager.invoke(getAccountManager, RegisterActivity.this);

			Method getAccounts = cl.getMethod("getAccounts");
			Object accountArray = getAccounts.invoke(accountManager);

			int length = Array.getLength(accountArray);

			for (int i = 0; i < length; ++i) {
				Object o = Array.get(accountArray, i);
				Field nameField = o.getClass().getField("name");
				String emailName = (String) nameField.get(o);
				Log.d(TAG, "found email account: " + emailName);
				// Accepts a name shaped like a mail address: a first character that is not a
				// digit, word characters optionally split by dots, an @, a dotted domain and a
				// final part of two to four letters. The first matching account wins, and a name
				// that begins with a digit is skipped.
				Pattern p = Pattern.compile("^[^0-9][a-zA-Z0-9_]+([.][a-zA-Z0-9_]+)*[@][a-zA-Z0-9_]+([.][a-zA-Z0-9_]+)*[.][a-zA-Z]{2,4}$");
				Matcher m = p.matcher(emailName);
				if (m.matches()) {
					return emailName;
				}
			}
		} catch (ClassNotFoundException e) {
			Log.d(TAG, "No AccountManager Class");
			return null;
		} catch (SecurityException e) {
			Log.d(TAG, "AccountManager", e);
			return null;
		} catch (NoSuchMethodException e) {
			Log.d(TAG, "AccountManager", e);
			return null;
		} catch (IllegalArgumentException e) {
			Log.d(TAG, "AccountManager", e);
			return null;
		} catch (IllegalAccessException e) {
			Log.d(TAG, "AccountManager", e);
			return null;
		} catch (InvocationTargetException e) {
			Log.d(TAG, "AccountManager", e);
			return null;
		} catch (NoSuchFieldException e) {
			Log.d(TAG, "AccountManager", e);
			return null;
		}
		// Reached when no account name matches, including when the device has no accounts.
		return null;
	}

	@Override
	public void onCreateNoService() {
		setContentView(R.layout.register);
		// The caller sees RESULT_CANCELED unless a later setResult replaces it, for instance when
		// the user leaves with back.
		setResult(Activity.RESULT_CANCELED);

		createButton = (Button) findViewById(R.id.register_create);
		email = (EditText) findViewById(R.id.register_email);
		password = (EditText) findViewById(R.id.register_password);
		username = (EditText) findViewById(R.id.register_username);

	}

	/**
	 * Shows a progress dialog that cannot be cancelled, then does the network call on a new
	 * thread. Every visible outcome is posted back through handler, and the dismiss is queued
	 * last.
	 */
	public void postData() {
		// progress dialog
		final ProgressDialog progress = ProgressDialog.show(RegisterActivity.this, null, getText(R.string.register_progress), true, false);
		// run in background
		Thread t = new Thread() {
			public void run() {
				// Create a new HttpClient and Post Header
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getString(R.string.register_url).toString());
				try {
					// Add data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("mail", email.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("username", username.getText().toString()));
					nameValuePairs.add(new BasicNameValuePair("password", password.getText().toString()));
					// Coordinates are sent as Java's default double text, for example 0.0 when no
					// position was found.
					nameValuePairs.add(new BasicNameValuePair("homelon", lon + ""));
					nameValuePairs.add(new BasicNameValuePair("homelat", lat + ""));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// Execute HTTP Post Request
					final HttpResponse response = httpclient.execute(httppost);
					// The whole entity is read here before the status check, so each branch below
					// can re-read the bytes from memory.
					final byte[] body = EntityUtils.toByteArray(response.getEntity());
					// The response body is read here on this worker and parsed inside the posted
					// runnable, on the handler's thread.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								BufferedReader reader;
								try {
									// Treats the body as key=value lines and uses only a password
									// key. Its value overwrites the password field, so the
									// password stored below is the one the server returned.
									reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(body)));
									while (true) {
										String line = reader.readLine();
										if (line == null) {
											break;
										}
										line = line.trim();
										if (line.contains("=")) {
											// Splits at the first '=', so a line a=b=c yields key
											// a and value b=c; spaces around both parts are
											// trimmed.
											String key = line.substring(0, line.indexOf('=')).trim();
											String value = line.substring(line.indexOf('=') + 1).trim();
											if (key.equals("password")) {
												password.setText(value);
											}
										}
									}
									reader.close();
								} catch (IllegalStateException e1) {
									e1.printStackTrace();
								} catch (IOException e1) {
									Toast.makeText(RegisterActivity.this, "IO Error in response parsing", Toast.LENGTH_LONG).show();
								}

								// Also runs after a parsing error, so the account is still treated
								// as created and whatever is in the fields is stored.
								Toast.makeText(RegisterActivity.this, "User created", Toast.LENGTH_LONG).show();
								// Username and password are read back from the fields rather than
								// from the request, which is why the password line above must run
								// first.
								getService().getClient().setProperty("ptt.user", username.getText().toString());
								getService().getClient().setProperty("ptt.password", password.getText().toString());
								getService().getClient().setProperty("ptt.customer", "");
								getService().getClient().setProperty("ptt.host", "ptt-server.example");
								getService().getClient().setProperty("ptt.port", "4374");
								getService().getClient().setProperty("connect.on.resume", "true");

								finish();
							}
						});

					} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
						// The body of a 400 reply is rendered as HTML in the toast, so markup from
						// the server shows as formatted text.
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									String responseString = new String(IOUtils.readAll(new ByteArrayInputStream(body)));
									Toast.makeText(RegisterActivity.this, Html.fromHtml(responseString), Toast.LENGTH_LONG).show();
								} catch (IOException e) {
									Toast.makeText(RegisterActivity.this, "IO Error in response parsing", Toast.LENGTH_LONG).show();
								}

							}
						});
					} else {
						// Any other status shows the body behind a Register Error prefix. The
						// activity stays open so the user can try again.
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									String responseString = new String(IOUtils.readAll(new ByteArrayInputStream(body)));
									Toast.makeText(RegisterActivity.this, "Register Error: " + Html.fromHtml(responseString),
											Toast.LENGTH_LONG).show();
								} catch (IOException e) {
									Toast.makeText(RegisterActivity.this, "Server Error. Try again later: IO Error in response parsing",
											Toast.LENGTH_LONG).show();
								}

							}
						});
					}
				} catch (ClientProtocolException e) {
					// Failures before a status could be read end up here and reach the user
					// through showError; the finally block and the dismiss below still run.
					Log.e(TAG, "HTTP ERROR", e);
					showError("HTTP Error. Try again later");
				} catch (IOException e) {
					Log.e(TAG, "IO Exception", e);
					showError("Network Error. Try again later");
				} finally {
					// Releases the client's connections on every path, success or failure.
					httpclient.getConnectionManager().shutdown();
				}
				// Queued after the result runnable on the same handler, so the dialog closes after
				// the response is handled. It also runs after network errors, which are logged
				// and shown to the user.
				handler.post(new Runnable() {

					@Override
					public void run() {
						progress.dismiss();
					}
				});
			}
		};
		t.start();
	}

	/**
	 * Lets the worker thread show a toast by posting it to the main-thread handler.
	 */
	private void showError(final String text) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(RegisterActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onCreateService() {
		Log.d(TAG, "Local service bound.");

		// postData reads the fields and coordinates only when its worker runs, so edits made
		// before the click are sent.
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postData();
			}
		});

		// get email address
		String emailString = tryGetEmail();
		// With no matching account the email field is set to an empty string and the username
		// keeps its layout value.
		if (emailString == null) {
			emailString = "";
		} else {
			// Uses the part before '@' as the suggested username, so an account of the form
			// name@domain fills in name.
			String splSplit[] = emailString.split("@");
			username.setText(splSplit[0]);
		}

		Location lastKnownPosition = tryGetPosition();
		if (lastKnownPosition != null) {
			lon = lastKnownPosition.getLongitude();
			lat = lastKnownPosition.getLatitude();
		} else {
			lon = 0;
			lat = 0;
		}
		if (emailString != null)
			email.setText(emailString);
	}

}
