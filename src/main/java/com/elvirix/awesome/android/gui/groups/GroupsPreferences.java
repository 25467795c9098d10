/*
 * Shows a form for one group's moderation settings, prefilled from the launching intent's extras,
 * and hands the edited values back to the caller. Save packs the three checkbox states, the
 * spinner position and the group id, read back from the launching intent, into a result intent and
 * finishes; abort finishes with an empty intent.
 */
package com.elvirix.awesome.android.gui.groups;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.elvirix.awesome.R;

public class GroupsPreferences extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// request left icon window feature
		requestWindowFeature(Window.FEATURE_LEFT_ICON);

		// requestWindowFeature must run before setContentView or Android throws, so the icon
		// feature is requested first and the icon drawable is set only once the layout exists.
		setContentView(R.layout.groups_prefs);
		setTitle(getResources().getString(R.string.group_prefs_title));

		// set icon
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_preferences);

		// Drop Down Menu:
		final Spinner spinner = (Spinner) findViewById(R.id.spinner);
		// Spinner entries come from the mode_array resource, so the mode value passed in and out
		// is the position of an entry in that array.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this,
				R.array.mode_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// populate the extras
		Intent mIntent = getIntent();
		((CheckBox) findViewById(R.id.voicemoderated)).setChecked(mIntent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_VOICEMODERATED, false));
		((CheckBox) findViewById(R.id.textmoderated)).setChecked(mIntent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_TEXTMODERATED, false));
		((CheckBox) findViewById(R.id.positionmoderated)).setChecked(mIntent.getBooleanExtra(GroupsActivity.INTENT_EXTRA_POSITIONMODERATED, false));
		// A missing mode extra selects position 0, the first entry; missing moderation extras
		// leave the boxes unchecked.
		spinner.setSelection(mIntent.getIntExtra(GroupsActivity.INTENT_EXTRA_MODE, 0));		

		// register handler for save button
		((Button)findViewById(R.id.btn_save)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.putExtra(GroupsActivity.INTENT_EXTRA_VOICEMODERATED, ((CheckBox) findViewById(R.id.voicemoderated)).isChecked());
				i.putExtra(GroupsActivity.INTENT_EXTRA_TEXTMODERATED, ((CheckBox) findViewById(R.id.textmoderated)).isChecked());
				i.putExtra(GroupsActivity.INTENT_EXTRA_POSITIONMODERATED, ((CheckBox) findViewById(R.id.positionmoderated)).isChecked());
				i.putExtra(GroupsActivity.INTENT_EXTRA_MODE, spinner.getSelectedItemPosition());
				// The group id is passed through unchanged so the caller can tell which group the
				// result is for; it is -1 if the launching intent had none.
				i.putExtra(GroupsActivity.INTENT_EXTRA_GROUPID, getIntent().getIntExtra(GroupsActivity.INTENT_EXTRA_GROUPID, -1));
				
				setResult(RESULT_CANCELED, i);
				finish();
			}
		});

		// register handler for abort button		
		((Button)findViewById(R.id.btn_abort)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Abort returns an intent with no extras at all.
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});	
	}		
}
