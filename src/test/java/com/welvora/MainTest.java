/*
 * Starts Main and GuideActivity and checks which screen comes next, whether a saved account is
 * reloaded, what the back key does on the guide, and how an uncaught error is reported. The next
 * screen is read from the intents the application asked to start. The error test serves the report
 * path on a local HTTP server and waits for the app's POST to arrive.
 */
package com.welvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;

/** The start: Main, then the guide or the tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Before
	public void setUp() {
		Host.reset();
	}

	@Test
	public void withoutAccountOpensGuide() {
		Host.start(Main.class);
		// No account has been saved, so Main goes to the guide and does not start the tabs.
		assertEquals(GuideActivity.class.getName(), Host.awaitStarted().getComponent().getClassName());
	}

	@Test
	public void withSavedAccountOpensTabsToLogInAgain() {
		UserInfo.userName = "alice";
		UserInfo.passWord = "secret1";
		LocalData.getInstance(RuntimeEnvironment.getApplication()).saveUserAccout(RuntimeEnvironment.getApplication());
		// Clearing the name in memory means the later check on UserInfo.userName can only pass if
		// Main reloads the account from LocalData.
		UserInfo.userName = "";
		// A call intent with a dashed tel: number: Main keeps only the digits, turning
		// "139-0000-1111" into "13900001111".
		Host.start(Main.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:139-0000-1111")));
		assertEquals("13900001111", Main.m_calledFromSystem);
		Intent tabs = Host.awaitStarted();
		assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
		assertEquals("true", tabs.getStringExtra("LoginBack"));
		assertEquals("alice", UserInfo.userName);
	}

	@Test
	public void guideOpensRegisterAndLogin() {
		GuideActivity guide = Host.start(GuideActivity.class);
		Host.click(guide, R.id.layoutRegist);
		// Host.click idles the looper, so the intent the click starts is already queued for
		// nextStarted().
		assertEquals(RegistActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		Host.click(guide, R.id.layoutLogin);
		assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
	}

	@Test
	public void guideBackAsksBeforeExiting() {
		GuideActivity guide = Host.start(GuideActivity.class);
		// onKeyDown is called directly with a back key-down event, so no real key dispatch is
		// involved.
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Host.dialogTexts().contains("退出优话？"));
		// The negative button leaves the guide running, and the positive button in the second
		// round finishes it.
		Host.click(((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(guide.isFinishing());
		guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.click(((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void uncaughtErrorIsReportedWithUserAndVersion() throws Exception {
		final String[] request = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/api/bugreport.asp", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
			// A length of -1 sends the 200 status with no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
			request[0] = ex.getRequestMethod() + " " + URLDecoder.decode(body, "ISO-8859-1");
		});
		server.start();
		try {
			UserInfo.userName = "alice";
			// The exception escapes a plain thread, so it goes to the uncaught-exception handling
			// instead of failing the test.
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("voice channel lost");
			});
			worker.start();
			worker.join();
			// The report is sent from another thread, so the test polls until the handler has
			// recorded a request, and it stops the server even if this times out.
			Host.waitFor(() -> request[0] != null);
		} finally {
			server.stop(0);
		}
		assertTrue(request[0], request[0].startsWith("POST username=alice&ver=20160116&error="));
		assertTrue(request[0], request[0].contains("msg:voice channel lost"));
	}
}
