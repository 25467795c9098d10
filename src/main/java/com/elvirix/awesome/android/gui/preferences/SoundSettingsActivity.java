package com.elvirix.awesome.android.gui.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.elvirix.awesome.R;

/**
 * Sound settings, opened from SettingsActivity. Like it, the screen reads and writes the
 * "elvirix" preferences file, where AndroidPTTClient looks the sound properties up.
 */
public class SoundSettingsActivity extends PreferenceActivity {

	private final static String PREFS_NAME = "elvirix";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(PREFS_NAME);
		addPreferencesFromResource(R.xml.preferences_sound);
	}
}
