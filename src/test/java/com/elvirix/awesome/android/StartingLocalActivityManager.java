package com.elvirix.awesome.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * LocalActivityManager.startActivity fails inside ActivityThread under Robolectric on SDK 35. This
 * shadow starts the embedded activity with Robolectric instead (created, started and resumed, its
 * window not shown on its own), with the manager's activity as its parent, and keeps it by id;
 * starting another one under the same id destroys the old one, as FLAG_ACTIVITY_CLEAR_TOP does.
 */
@Implements(LocalActivityManager.class)
public class StartingLocalActivityManager {
	@RealObject
	private LocalActivityManager real;

	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> old = started.remove(id);
		if (old != null)
			old.pause().stop().destroy();
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
		shadowOf(child.get()).setParent(ReflectionHelpers.<Activity>getField(real, "mParent"));
		child.create().start().postCreate(null).resume();
		started.put(id, child);
		return child.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> child = started.get(id);
		return child == null ? null : child.get();
	}
}
