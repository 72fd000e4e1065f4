package com.welvora.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform's embedding of activities in an ActivityGroup (TabActivity's tab
 * pages), which Robolectric cannot launch on SDK 35. Each page is built as a Robolectric activity;
 * starting a page under an id that already holds one destroys the old page first.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private final Map<String, ActivityController<? extends Activity>> pages =
			new HashMap<String, ActivityController<? extends Activity>>();
	private Activity current = null;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> old = pages.remove(id);
		if (old != null) {
			old.pause().stop().destroy();
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> page = Robolectric.buildActivity(cls, intent).create().start()
					.postCreate(null).resume();
			pages.put(id, page);
			current = page.get();
			return current.getWindow();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}
}
