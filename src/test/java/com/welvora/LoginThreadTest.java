/*
 * Runs LoginThread synchronously against ShadowWebApi and checks the message it posts and the
 * UserInfo fields it fills in. Each reply reaches the test through a main-looper handler, so
 * login() must idle the looper before reading the newest reply. The offline case checks that an
 * account already in memory still counts as logged in. The balance case waits for UserInfo to
 * change and for an "UpdateBalance" broadcast.
 */
package com.welvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welvora.host.ShadowWebApi;
import com.welvora.tool.LocalData;
import com.welvora.tool.LoginThread;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Logging in against the server stand-in, and the balance refresh that logs in again. */
@RunWith(RobolectricTestRunner.class)
public class LoginThreadTest {
	/**
	 * Each reply is copied with Message.obtain because the looper recycles a message once it has
	 * been dispatched, which would blank the stored fields.
	 */
	private final List<Message> replies = new ArrayList<Message>();
	/**
	 * Bound to the main looper, so replies are delivered only when Host.idle() or Host.waitFor()
	 * runs that looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			replies.add(Message.obtain(msg));
		}
	};

	@Before
	public void setUp() {
		// Host.reset() clears UserInfo and the ShadowWebApi accounts, so every test starts signed
		// out with only alice registered.
		Host.reset();
		ShadowWebApi.Account a = ShadowWebApi.addAccount("alice", "secret1", 12.5f);
		a.bindnumber = "13800001234";
		a.level = 2;
		a.tip = "欢迎";
		Host.start(LoginActivity.class);
	}

	private Message login(String name, String password) {
		// run() is called on the test thread rather than start(), so all of the thread's work has
		// finished when the call returns and only message delivery is left to the idle.
		new LoginThread(RuntimeEnvironment.getApplication(), handler, name, password).run();
		Host.idle();
		return replies.get(replies.size() - 1);
	}

	@Test
	public void registeredAccountLogsInAndIsSaved() {
		Message m = login("alice", "secret1");
		assertEquals(LoginThread.MSG_LOGIN_SUCCESS, m.what);
		assertEquals("欢迎", m.obj);
		assertEquals(12.5f, UserInfo.balance, 0.001);
		assertEquals("13800001234", UserInfo.bindnumber);
		assertEquals(2, UserInfo.level);
		// The VIP date is compared only to the day, in yyyy-MM-dd form.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(ShadowWebApi.account("alice").vipdate),
				new SimpleDateFormat("yyyy-MM-dd").format(UserInfo.vip_date));
		// The name is blanked before reloading, so reading "alice" back proves the login itself
		// saved the account.
		UserInfo.userName = "";
		LocalData.getInstance(RuntimeEnvironment.getApplication()).loadUserAccount(RuntimeEnvironment.getApplication());
		assertEquals("alice", UserInfo.userName);
		assertEquals("secret1", UserInfo.passWord);
	}

	@Test
	public void wrongPasswordFailsWithServerMessage() {
		Message m = login("alice", "wrong12");
		assertEquals(LoginThread.MSG_LOGIN_FAILED, m.what);
		assertEquals("账号或密码错误", m.obj);
	}

	@Test
	public void unreachableServerKeepsTheAccountInMemoryLoggedIn() {
		UserInfo.userName = "alice";
		UserInfo.passWord = "secret1";
		// Once the server is offline, the only difference between the two logins is whether the
		// name and password match the ones already in UserInfo.
		ShadowWebApi.setOffline(true);
		Message same = login("alice", "secret1");
		assertEquals(LoginThread.MSG_LOGIN_SUCCESS, same.what);
		assertEquals("", same.obj);
		Message other = login("bob", "secret2");
		assertEquals(LoginThread.MSG_LOGIN_FAILED, other.what);
		assertEquals("登录失败", other.obj);
	}

	@Test
	public void balanceRefreshLogsInAgainAndBroadcasts() {
		login("alice", "secret1");
		ShadowWebApi.account("alice").balance = 30f;
		// The refresh completes off the test thread, so the new balance of 30 is polled with
		// waitFor rather than read after a single idle.
		Utilis.UpdateUserBalance();
		Host.waitFor(() -> UserInfo.balance == 30f);
		Host.waitFor(() -> {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
				if ("UpdateBalance".equals(i.getAction()))
					return true;
			return false;
		});
		assertTrue(UserInfo.balance == 30f);
	}
}
