package com.elvirix.awesome.android;

import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost only records the tabs, so the TabWidget stays empty and the app's tab
 * titles (android.R.id.title in each indicator) can't be set. This shadow also puts an indicator
 * with that title into the TabWidget for every tab added, as the framework does.
 */
@Implements(TabHost.class)
public class TabHostWithIndicators extends ShadowTabHost {
	@RealObject
	private TabHost host;

	@Implementation
	@Override
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		TextView title = new TextView(host.getContext());
		title.setId(android.R.id.title);
		title.setText(((ShadowTabSpec) Shadow.extract(spec)).getIndicatorLabel());
		LinearLayout indicator = new LinearLayout(host.getContext());
		indicator.addView(title);
		host.getTabWidget().addView(indicator);
	}
}
