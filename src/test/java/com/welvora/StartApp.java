/*
 * Runs the app from its launcher intent and follows what it starts. Each loop step lets real time
 * pass, runs the main looper and builds any newly requested service or activity. The loop ends
 * when no new activity has appeared for 2.5 seconds, or after 20 seconds at most. The last opened
 * activity, its texts and any dialog are then printed.
 */
package com.welvora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The program's start under the Android host used here (Robolectric), run on demand only:
 * starts the launcher activity that the manifest names, follows the activities and services it
 * starts, waits until the screen settles and prints which activity shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.installStandIns();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity current = open(launch);
		// settledAt moves forward each time a new activity opens; giveUp caps the whole run at 20
		// seconds.
		long settledAt = System.currentTimeMillis() + 2500;
		long giveUp = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < settledAt && System.currentTimeMillis() < giveUp) {
			// The real sleep lets background threads progress, and the looper is then advanced by
			// the same 50 ms so their posted results run.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null)
				startService(app, service);
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				current = open(next);
				// A new screen restarts the 2.5-second settling window.
				settledAt = System.currentTimeMillis() + 2500;
			}
		}
		System.out.println("Showing: " + current.getClass().getName());
		System.out.println("Texts: " + Host.texts(current.getWindow().getDecorView()));
		if (Host.dialog() != null)
			System.out.println("Dialog: " + Host.dialogTexts());
	}

	private static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the activity through create, start and resume, so it shows as the user would
		// see it.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static void startService(Application app, Intent intent) throws Exception {
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		// An explicit component names the service directly; otherwise the intent's action is
		// resolved through the manifest.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: info.serviceInfo.name;
		// startCommand gets flags 0 and start id 1.
		Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
	}
}
