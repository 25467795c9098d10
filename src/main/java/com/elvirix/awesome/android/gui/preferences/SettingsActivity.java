/*
 * Shows the settings screen built from R.xml.preferences, stored in the preferences file named
 * "elvirix". While the activity is in the foreground it listens for preference changes and handles
 * clicks on up to three entries. Each of those entries opens another screen: the system location
 * settings, SoundSettingsActivity or DeviceListActivity.
 */
package com.elvirix.awesome.android.gui.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.gui.bluetooth.DeviceListActivity;

public class SettingsActivity 
extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private final static String PREFS_NAME = "elvirix";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before addPreferencesFromResource so the screen reads and writes the "elvirix"
		// preferences file instead of the default one.
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);

		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so changes are heard only while the screen is in
		// the foreground; the two calls must stay paired.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		getPreferenceScreen().findPreference("pref_gps").setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference("pref_sound_settings").setOnPreferenceClickListener(this);

		// The Bluetooth entry may be absent from the screen, so it is looked up before a listener
		// is set, while pref_gps and pref_sound_settings are used without a check.
		if(getPreferenceScreen().findPreference("pref_bluetooth") != null){
		getPreferenceScreen().findPreference("pref_bluetooth").setOnPreferenceClickListener(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	public boolean onPreferenceClick(Preference preference) {
		// Keys are matched ignoring case.
		if (preference.getKey().equalsIgnoreCase("pref_gps")) {
			Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(callGPSSettingIntent);
		} else if (preference.getKey().equalsIgnoreCase("pref_sound_settings")) {
			startActivity(new Intent(this, SoundSettingsActivity.class));
		} else if (preference.getKey().equalsIgnoreCase("pref_bluetooth")) {
			startActivity(new Intent(this, DeviceListActivity.class));
		}
		// Returning false leaves further click handling to the preference itself.
		return false;
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
	
}
