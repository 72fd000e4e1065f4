/*
 * Tests the tab screen after a saved account signs in. setUp signs in "alice" with a balance of 20
 * and then clears the static user name. The tab screen therefore has to log in again, and the
 * dialogs, tabs and calls it shows come from that login. openTabs starts the screen the way a
 * returning login does. call() waits for the next started activity and requires it to be the
 * calling screen. preMakeCall is driven under different dial types and network states to check
 * which way a call is placed.
 */
package com.welvora;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvora.host.ShadowWebApi;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The tab screen that a saved account starts into, its tab bar and the placing of calls. */
@RunWith(RobolectricTestRunner.class)
public class TabTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ShadowWebApi.Account alice;

	@Before
	public void setUp() {
		Host.reset();
		alice = Host.signIn("alice", "secret1", 20f);
		// Clearing the name forces a fresh login from the saved account, which brings back the
		// balance of 20.
		UserInfo.userName = "";
	}

	private TabActivity openTabs() {
		// Empty LoginTip and LoginBack "true" match the intent of a returning login.
		Intent i = new Intent(app, TabActivity.class).putExtra("LoginTip", "").putExtra("LoginBack", "true");
		return Host.start(TabActivity.class, i);
	}

	private static View page(TabActivity tab) {
		// The current tab's page is the first child of the scroll view.
		return ((ViewGroup) tab.findViewById(R.id.scrollView)).getChildAt(0);
	}

	private static Intent call() {
		Intent i = Host.awaitStarted();
		assertEquals(CallingActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void savedAccountLogsInAgainAndShowsTheTip() {
		// The account tip comes back in a dialog, whose OK opens the number-binding screen.
		alice.tip = "本机号码未设置,设置后可使用云通话";
		openTabs();
		Host.waitFor(() -> Host.dialogTexts().contains("本机号码"));
		assertEquals(20f, UserInfo.balance, 0.001);
		Host.click(Host.dialog().findViewById(R.id.btnOk));
		assertEquals(BindNumberActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		// The login also saves the card list, which holds a card30 entry.
		assertTrue(LocalData.getInstance(app).getCardList(app).contains("<card30>"));
	}

	@Test
	public void newerVersionIsOffered() {
		ShadowWebApi.publishVersion("20170101", "修复了通话断线", 10000);
		openTabs();
		Host.waitFor(() -> Host.dialogTexts().contains("修复了通话断线"));
		Host.click(Host.dialog().findViewById(R.id.btnOk));
		Intent setting = Host.nextStarted();
		assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
		assertTrue(setting.getBooleanExtra("Update", false));
	}

	@Test
	public void firstUnreadMessageIsShownOnce() {
		// An unread message in the store is shown on opening and then counted as read.
		LocalData.getInstance(app).insertMsg(7, "2016-01-16 10:00:00", "春节充值有优惠", "");
		openTabs();
		assertTrue(Host.dialogTexts().contains("春节充值有优惠"));
		assertEquals(0, LocalData.getInstance(app).getUnreadMsgCount());
	}

	@Test
	public void backTwiceExitsAndNoAccountExits() {
		TabActivity tab = openTabs();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first back press only warns; the second finishes the screen.
		assertEquals("再按一次退出优话", ShadowToast.getTextOfLatestToast());
		assertFalse(tab.isFinishing());
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(tab.isFinishing());

		UserInfo.userName = "";
		// With an empty saved name, the tab screen finishes straight away.
		LocalData.getInstance(app).saveUserAccout(app);
		assertTrue(Host.start(TabActivity.class).isFinishing());
	}

	@Test
	public void tabBarSwitchesPagesAndTheChoiceIsKept() {
		TabActivity tab = openTabs();
		assertNotNull(page(tab).findViewById(R.id.lvCallRec));
		int[][] tabs = { { R.id.tvRec, R.id.lvRecord }, { R.id.tvContact, R.id.listViewContact },
				{ R.id.tvFamily, R.id.linearLayoutTypeN0 }, { R.id.tvSetting, R.id.btnMore } };
		for (int[] t : tabs) {
			Host.click(tab, t[0]);
			assertNotNull(page(tab).findViewById(t[1]));
		}
		// The last tab clicked, settings, is stored as index 4, and a reopened screen starts on
		// it.
		assertEquals(4, LocalData.getInstance(app).getTabIndex(app));
		assertNotNull(page(openTabs()).findViewById(R.id.btnMore));
	}

	@Test
	public void dialTypeDecidesHowTheCallIsPlaced() {
		TabActivity tab = openTabs();
		LocalData data = LocalData.getInstance(app);
		tab.preMakeCall(tab, "87654321", "");
		// An 8-digit number without an area code cannot be placed until a local area code is set.
		assertTrue(Host.dialogTexts().contains("请设置本地区号"));
		Host.press(BUTTON_POSITIVE);
		assertEquals(LocalAreaActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		data.setLocalCode(app, "0755");
		data.setDialType(app, 1);
		tab.preMakeCall(tab, "87654321", "");
		Intent zb = call();
		// With local code 0755 the code is prepended: "0755" + "87654321" = "075587654321".
		assertEquals("075587654321", zb.getStringExtra("CalledNumber"));
		assertEquals("zb", zb.getStringExtra("CallType"));

		// With a bound number, dial types 0 and 3 both place a "cb" call.
		UserInfo.bindnumber = "13800001234";
		data.setDialType(app, 0);
		tab.preMakeCall(tab, "13900001111", "");
		assertEquals("cb", call().getStringExtra("CallType"));
		data.setDialType(app, 3);
		tab.preMakeCall(tab, "13900001111", "");
		assertEquals("cb", call().getStringExtra("CallType"));
	}

	@Test
	public void chooserOffersBothWaysAndCountsDown() throws Exception {
		TabActivity tab = openTabs();
		// With no dial type chosen, a chooser popup opens and shows the name and a mobile-network
		// tip.
		tab.preMakeCall(tab, "13900001111", "张三");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View v = popup.getContentView();
		assertEquals("呼叫:张三", ((TextView) v.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("手机连接至3G/GRPS,建议使用云通话", ((TextView) v.findViewById(R.id.tvTip)).getText().toString());
		assertEquals(View.VISIBLE, v.findViewById(R.id.tvCorrect2).getVisibility());
		// The countdown writes its remaining seconds into the timer text.
		Host.waitFor(() -> ((TextView) v.findViewById(R.id.textViewTimer)).getText().toString().endsWith("秒后自动呼出"));
		Host.click(v.findViewById(R.id.layoutCallout));
		assertEquals("zb", call().getStringExtra("CallType"));
		assertFalse(popup.isShowing());

		// Back or a touch outside closes the chooser, and the countdown ends with it.
		tab.preMakeCall(tab, "13900001111", "张三");
		PopupWindow closed = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		TextView timer = closed.getContentView().findViewById(R.id.textViewTimer);
		Host.waitFor(() -> timer.getText().toString().endsWith("秒后自动呼出"));
		closed.dismiss();
		Host.idle();
		String left = timer.getText().toString();
		// After dismissal, the timer text must stay unchanged for 1.5 seconds, which shows the
		// countdown stopped.
		Thread.sleep(1500);
		Host.idle();
		assertEquals(left, timer.getText().toString());

		// With no active network, the chooser shows the mobile option, which dials through
		// ACTION_CALL with a tel: URI.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tab.preMakeCall(tab, "13900001111", "");
		View offline = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.layoutMobile).getVisibility());
		Host.click(offline.findViewById(R.id.layoutMobile));
		Intent dialer = Host.nextStarted();
		assertEquals(Intent.ACTION_CALL, dialer.getAction());
		assertEquals("tel:13900001111", dialer.getDataString());
	}

	@Test
	public void closedTabsAndGiftPageLeaveNoReceiverBehind() {
		Intent i = new Intent(app, TabActivity.class).putExtra("LoginTip", "").putExtra("LoginBack", "true");
		org.robolectric.Robolectric.buildActivity(TabActivity.class, i).setup().destroy();
		org.robolectric.Robolectric.buildActivity(GiftActivity.class).setup().destroy();
		// After both screens are destroyed, no receiver for "RecvNewMsg" may remain registered.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("RecvNewMsg")));
	}

	@Test
	public void numberFromSystemDialIsCalled() {
		LocalData.getInstance(app).setDialType(app, 1);
		// A number handed over from the system dialer is called as soon as the tab screen opens.
		Main.m_calledFromSystem = "13900001111";
		openTabs();
		assertEquals("13900001111", call().getStringExtra("CalledNumber"));
	}

	@Test
	public void pendingNumberConfirmationIsReopened() {
		// An unconfirmed binding makes the tab screen reopen the confirmation screen for the
		// stored number.
		LocalData.getInstance(app).setBindConfirmFlag(app, false);
		LocalData.getInstance(app).setBindConfirmNumber(app, "13900001111");
		openTabs();
		Intent confirm = Host.nextStarted();
		assertEquals(BindConfirmActivity.class.getName(), confirm.getComponent().getClassName());
		assertEquals("13900001111", confirm.getStringExtra("Phone"));
	}
}
