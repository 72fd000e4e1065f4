package com.welvora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvora.host.AudioDevices;
import com.welvora.host.CallLogStandIn;
import com.welvora.host.ContactsStandIn;
import com.welvora.host.ShadowCallSession;
import com.welvora.host.ShadowWebApi;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests and the start share: the host's stand-ins, a clean slate for the app's static
 * state (Robolectric keeps class statics from one test to the next), and waiting for the app's
 * worker threads and timers.
 */
public final class Host {
	private Host() {
	}

	/** Registers the contacts and call log stand-ins and empties every stand-in. */
	public static void installStandIns() {
		ShadowWebApi.reset();
		ShadowCallSession.reset();
		AudioDevices.install();
		ContactsStandIn.clear();
		CallLogStandIn.clear();
		Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
	}

	/** installStandIns(), and the app's static state as on a fresh start. */
	public static void reset() {
		installStandIns();
		LocalData old = (LocalData) get("com.welvora.tool.LocalData", "instance");
		if (old != null)
			old.tableOpen.close();
		set("com.welvora.tool.LocalData", "instance", null);
		// Worker threads left from an earlier test must find the store of this one.
		LocalData.getInstance(RuntimeEnvironment.getApplication());
		if (PhoneService.instance != null)
			((java.util.Timer) get(PhoneService.instance, "m_timerJob")).cancel();
		MyApplication.currentActivity = null;
		UserInfo.userName = "";
		UserInfo.passWord = "";
		UserInfo.bindnumber = "";
		UserInfo.balance = 0;
		UserInfo.level = 0;
		UserInfo.score = 0;
		set("com.welvora.TabActivity", "theInstance", null);
		set("com.welvora.ContactActivity", "theInstance", null);
		DialActivity.instance = null;
		PhoneService.instance = null;
		Main.m_calledFromSystem = null;
		com.welvora.tool.ConnectionChangeReceiver.PingValue = 0;
		for (String f : new String[] { "m_init", "m_loading", "m_changed" }) {
			set("com.welvora.tool.ContactList", f, false);
			set("com.welvora.tool.CallRecord", f, false);
		}
		set("com.welvora.tool.ContactList", "m_searchTable", null);
		set("com.welvora.tool.ContactList", "m_contactList", null);
		set("com.welvora.tool.CallRecord", "m_loaded", false);
		set("com.welvora.tool.CallRecord", "m_type", "0");
		set("com.welvora.tool.CallRecord", "m_list", new ArrayList<Object>());
		set("com.welvora.tool.TabBarView", "m_nTabIndex", -1);
		set("com.welvora.FamilyActivity", "m_families", new ArrayList<String>());
		set("com.welvora.FamilyActivity", "m_init", false);
		set("com.welvora.FamilyActivity", "m_loading", false);
	}

	private static Object get(String cls, String field) {
		try {
			Field f = Class.forName(cls).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new IllegalStateException(cls + "." + field, e);
		}
	}

	private static Object get(Object owner, String field) {
		try {
			Field f = owner.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new IllegalStateException(field, e);
		}
	}

	private static void set(String cls, String field, Object value) {
		try {
			Field f = Class.forName(cls).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(cls + "." + field, e);
		}
	}

	/**
	 * An account on the server stand-in that the app has saved as its own, with the background
	 * service running as after a start.
	 */
	public static ShadowWebApi.Account signIn(String name, String password, float balance) {
		ShadowWebApi.Account a = ShadowWebApi.addAccount(name, password, balance);
		UserInfo.userName = name;
		UserInfo.passWord = password;
		UserInfo.balance = balance;
		LocalData.getInstance(RuntimeEnvironment.getApplication()).saveUserAccout(RuntimeEnvironment.getApplication());
		Robolectric.buildService(PhoneService.class).create();
		return a;
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets worker threads, timers and delayed messages run until done holds (at most 10 s). */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The next activity the app asked to start, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity and returns its intent. */
	public static Intent awaitStarted() {
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = nextStarted()) != null);
		return found[0];
	}

	public static void click(View v) {
		v.performClick();
		idle();
	}

	public static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	/** A finger down and up on the view, for views that act on touch rather than click. */
	public static void tap(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** A context menu choice on a list row. */
	public static android.view.MenuItem menuItem(int id, final int position) {
		return new org.robolectric.fakes.RoboMenuItem(id) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/** Puts the cursor in the field, as a tap does, and types the text. */
	public static void type(Activity a, int id, String text) {
		TextView field = a.findViewById(id);
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
	}

	/** Waits until the field has the focus and the soft keyboard is up for it. */
	public static void awaitKeyboard(Activity a, int id) {
		View field = a.findViewById(id);
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) a
				.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		waitFor(() -> field.isFocused() && shadowOf(imm).isSoftInputVisible());
	}

	/** Clicks a button (AlertDialog.BUTTON_POSITIVE, ...) of the alert dialog showing now. */
	public static void press(int which) {
		click(((android.app.AlertDialog) dialog()).getButton(which));
	}

	/** The recordings folder, as the app writes it. */
	public static final java.io.File RECORDS = new java.io.File("/sdcard/kbvoice/record");

	/** The files in the recordings folder now. */
	public static java.util.Set<String> recordings() {
		String[] names = RECORDS.list();
		return new java.util.HashSet<String>(names == null ? new ArrayList<String>() : java.util.Arrays.asList(names));
	}

	/** Removes what a test wrote under /sdcard: recordings not in before, then folders left empty. */
	public static void removeRecordings(java.util.Set<String> before) {
		for (String n : recordings())
			if (!before.contains(n))
				new java.io.File(RECORDS, n).delete();
		for (java.io.File d = RECORDS; d != null && !d.getPath().equals("/"); d = d.getParentFile())
			d.delete();
	}

	/**
	 * Clicks the view and answers the message dialog it shows with its positive button; returns
	 * the dialog's texts.
	 */
	public static String answer(Activity a, int id) {
		click(a, id);
		String texts = dialogTexts();
		press(android.app.AlertDialog.BUTTON_POSITIVE);
		return texts;
	}

	/** The dialog showing now, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return (d != null && d.isShowing()) ? d : null;
	}

	/** All texts under a view, joined by "|". */
	public static String texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return String.join("|", out);
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Texts of the dialog showing now, "" when none. */
	public static String dialogTexts() {
		Dialog d = dialog();
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}
}
