/*
 * Shows the account alias, customer, IMSI, client protocol version and a fixed revision string on
 * the about screen, all read from the launching intent's extras. When the intent has no "alias"
 * extra, the account rows are emptied and only the version and revision are filled in.
 */
package com.elvirix.awesome.android.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvirix.awesome.R;

import de.zaldevex.telco.voip.protocol.PTTProtocol;

/**
 * 
 * @brief Activity that displays account and version information
 *
 */

public class AboutActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView. The left icon set a few steps
	    // below depends on this request.
	    requestWindowFeature(Window.FEATURE_LEFT_ICON);
	    setContentView(R.layout.about);
	    setTitle(this.getString(R.string.menu_about));
	    getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_menu_preferences);
	    
	    Intent intent = getIntent();
	    // The "alias" extra alone picks the branch. ElvirixTabActivity puts it in both of its
	    // cases, so when launched from there the first branch is always taken.
	    if(intent.hasExtra("alias")) {
	    	Bundle extras = intent.getExtras();
	    	((TextView)findViewById(R.id.about_alias_data)).setText(extras.getString("alias"));
	    	String customer = extras.getString("customer");
	    	((TextView)findViewById(R.id.about_customer_data)).setText(customer);
	    	((TextView)findViewById(R.id.about_imsi_data)).setText(extras.getString("imsi"));
		    ((TextView)findViewById(R.id.about_clientapi_data)).setText(PTTProtocol.VERSION_IMPL.getVersionString());
		    ((TextView)findViewById(R.id.about_revision_data)).setText("10068");
	    } 
	    else {
	    	((RelativeLayout)findViewById(R.id.about_alias)).removeAllViews();
	    	((RelativeLayout)findViewById(R.id.about_imsi)).removeAllViews();
	    	((RelativeLayout)findViewById(R.id.about_customer)).removeAllViews();
		    ((TextView)findViewById(R.id.about_clientapi_data)).setText(PTTProtocol.VERSION_IMPL.getVersionString());
		    ((TextView)findViewById(R.id.about_revision_data)).setText("10068");
	    }
	    
	}
}
