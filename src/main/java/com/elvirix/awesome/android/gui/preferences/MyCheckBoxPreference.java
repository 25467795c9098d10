/*
 * Stores a checkbox preference's state as the string "true" or "false" instead of a boolean.
 * onSetInitialValue reads that string, or takes the default, and passes it to setChecked.
 * setChecked updates the widget and writes the string only when the value changes, and isChecked
 * answers from the field that setChecked keeps.
 */
package com.elvirix.awesome.android.gui.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class MyCheckBoxPreference extends CheckBoxPreference 
{
	private boolean mChecked;

	public MyCheckBoxPreference( Context context ) {
		super( context );
	}

	public MyCheckBoxPreference( Context context, AttributeSet attrs, int defStyle ) {
		super( context, attrs, defStyle );
	}

	public MyCheckBoxPreference( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	protected void onSetInitialValue( boolean restoreValue, Object defaultValue ) {
		boolean initBool;
		if ( restoreValue ) {
			initBool = Boolean.parseBoolean( getPersistedString( "" + isChecked() ) );			
		} else {
			initBool = ( Boolean ) defaultValue;
		}

		setChecked( initBool );
	}

	public void setChecked( boolean checked ) {
		// Persistence is switched off while the superclass updates, so only the string form
		// written below reaches storage.
		setPersistent( false );
		super.setChecked( checked );
		setPersistent( true );
		if ( mChecked != checked ) {
			mChecked = checked;
			persistString( "" + checked );
		}
	}

	public boolean isChecked() { return mChecked; }
}
