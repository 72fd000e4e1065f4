/*
 * Tests the background phone service under Robolectric by building a fresh PhoneService in each
 * test and then driving one path. The paths are the VoIP server load, connectivity broadcasts,
 * fetching user notices, contact and call-log changes, and the boot receiver. Most of that work
 * finishes off the main thread, so each test polls with Host.waitFor and then idles the main
 * looper before checking LocalData, notifications or sent broadcasts. setUp resets Host and fills
 * the static UserInfo credentials before the service is created, so every test starts from the
 * same signed-in state.
 */
package com.welvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.welvora.host.ContactsStandIn;
import com.welvora.host.ShadowWebApi;
import com.welvora.tool.CallRecord;
import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.WebApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;

/** The background service: VoIP server choice, notices, following the phone's data; the boot start. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private PhoneService service;

	@Before
	public void setUp() {
		Host.reset();
		// The credentials are static fields on UserInfo, so they have to be in place before the
		// service is created on the next line.
		UserInfo.userName = "alice";
		UserInfo.passWord = "secret1";
		service = Robolectric.buildService(PhoneService.class).create().get();
	}

	@Test
	public void fastestVoipServerBecomesTheDefault() {
		service.loadVoipServer(true);
		// Both conditions are checked: the loading flag must have cleared and a server list must
		// have been stored, and only then are posted results applied by idling the main looper.
		Host.waitFor(() -> !service.isLoadingVoipserver() && service.m_serverList != null);
		Host.idle();
		assertEquals(2, service.m_serverList.size());
		assertEquals(new WebApi().EncryptT("127.0.0.1"), LocalData.getInstance(app).getDefaultServerIp(app));
		assertNotEquals(53, LocalData.getInstance(app).getDefaultServerPort(app));
		// The raw configuration text is saved as well, and it holds at least one <server> element.
		assertTrue(LocalData.getInstance(app).getServerConfig(app).contains("<server>"));
	}

	@Test
	public void networkChangesReloadOnlyAMissingServerList() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		LocalData data = LocalData.getInstance(app);
		// A Wi-Fi-only phone that loses its Wi-Fi has no mobile network at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Each CONNECTIVITY_ACTION broadcast reaches the service's receiver. With neither Wi-Fi
		// nor mobile connected, no server reload is flagged and the ping flag stays 0.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertEquals(0, data.getPingFlag(app));

		// Once Wi-Fi reports CONNECTED, the same broadcast sets a nonzero ping flag and starts a
		// server load, which the test waits out before going on.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertNotEquals(0, data.getPingFlag(app));
		Host.waitFor(() -> !service.isLoadingVoipserver() && service.m_serverList != null);

		// The flag is cleared while the network is still up and the list is already loaded, so the
		// next broadcast must not start another load and the flag stays 0.
		data.setPingFlag(app, 0);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertEquals(0, data.getPingFlag(app));
	}

	@Test
	public void newNoticeIsStoredShownAndBroadcast() {
		// The arguments are message id 5, its content, the target platform "android" and the
		// command "Charge"; the command is stored with the message under CMD.
		ShadowWebApi.publishNotice(5, "充值送话费", "android", "Charge");
		service.GetUserNotice();
		// The last message id moves to 5 only after the fetched notice has been processed.
		Host.waitFor(() -> LocalData.getInstance(app).getLastMsgId(app) == 5);
		HashMap<String, Object> msg = LocalData.getInstance(app).getMsg().get(0);
		assertEquals("充值送话费", msg.get("CONTENT"));
		assertEquals("Charge", msg.get("CMD"));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
		// The "RecvNewMsg" broadcast can arrive after storage and notification, so it is awaited
		// separately.
		Host.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "RecvNewMsg".equals(i.getAction())));

		// Notice 6 targets "ios": the last id still advances to 6, but the stored message list
		// stays at the one Android notice.
		ShadowWebApi.publishNotice(6, "只给苹果", "ios", "");
		service.GetUserNotice();
		Host.waitFor(() -> LocalData.getInstance(app).getLastMsgId(app) == 6);
		assertEquals(1, LocalData.getInstance(app).getMsg().size());
	}

	@Test
	public void contactAndCallChangesRefreshTheCaches() {
		// The account is saved before the tab screen opens so that screen can load the contact and
		// call caches.
		LocalData.getInstance(app).saveUserAccout(app);
		Host.start(TabActivity.class, new Intent(app, TabActivity.class));
		// Both initial loads are awaited first, so the later waits can only be satisfied by a
		// refresh caused by the change notifications.
		Host.waitFor(() -> CallRecord.m_loaded && !ContactList.isLoading());
		ContactsStandIn.add("王五", "13600003333");
		// Announcing a change on the contacts URI makes the cached lookup pick up the newly added
		// name.
		app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		Host.waitFor(() -> "王五".equals(ContactList.getContactName("13600003333")));
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "13600003333");
		call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		call.put(CallLog.Calls.DATE, System.currentTimeMillis());
		call.put(CallLog.Calls.DURATION, 5);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		// CallRecord.getList("1") gets the incoming calls, since CallLog.Calls.INCOMING_TYPE is 1,
		// and the single inserted call must appear there.
		Host.waitFor(() -> CallRecord.getList("1").size() == 1);
	}

	@Test
	public void bootStartsTheService() {
		new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The filter on a non-null action skips services started by explicit component and keeps
		// the one started by action.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
				.filter(i -> i.getAction() != null).findFirst().get();
		assertEquals("com.welvora.PhoneService", started.getAction());
		// Resolving the intent checks that the manifest maps this action to PhoneService.
		assertEquals(PhoneService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
	}
}
