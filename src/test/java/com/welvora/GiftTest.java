/*
 * Tests the gift tab, the settings screen and its update check, caller-ID display, messages and
 * the in-app web page, under Robolectric with a shadowed web API. setUp signs in with a balance of
 * 20 and sets level 2 both locally and on the server account the tests later change. Files the
 * tests expect to be downloaded are listed in downloads, and the After method removes them along
 * with any empty folders above them. tapRow finds a list row by its tvName text, clicks it and
 * returns the intent it started, which most checks compare by class name or extras.
 */
package com.welvora;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvora.host.ShadowWebApi;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.wxapi.ShareActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The gift tab, settings with the software update, caller-ID display, messages, the web page. */
@RunWith(RobolectricTestRunner.class)
public class GiftTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Files the download tests expect to be written, deleted after each test.
	 */
	private final List<File> downloads = new ArrayList<File>();
	/**
	 * Server-side account record; tests change its balance to check refreshes.
	 */
	private ShadowWebApi.Account alice;
	private TabActivity tab;

	@Before
	public void setUp() {
		Host.reset();
		// The level is set both locally and on the server account, and level 2 gives the golden
		// head picture.
		UserInfo.level = 2;
		alice = Host.signIn("alice", "secret1", 20f);
		alice.level = 2;
		tab = Host.start(TabActivity.class, new Intent(app, TabActivity.class));
	}

	@After
	public void removeDownloads() {
		// Files go first; File.delete fails on a folder that is not empty, so the walk up only
		// removes empty folders and stops at the root.
		for (File f : downloads)
			f.delete();
		for (File d = new File("/sdcard/kbvoice/download"); d != null && !d.getPath().equals("/"); d = d.getParentFile())
			d.delete();
	}

	private static String text(Activity a, View root, int id) {
		// A null root searches the whole window; otherwise only the given row view is searched.
		return ((TextView) (root == null ? a.getWindow().getDecorView() : root).findViewById(id)).getText().toString();
	}

	/** Taps the list row whose name is the given text; returns the activity it started. */
	private static Intent tapRow(Activity a, String name) {
		ListView list = a.findViewById(R.id.listView);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built fresh from the adapter, because rows off screen have no views in
			// the list.
			View row = list.getAdapter().getView(i, null, list);
			TextView tv = row.findViewById(R.id.tvName);
			if (tv != null && name.equals(tv.getText().toString())) {
				list.performItemClick(row, i, i);
				Host.idle();
				return Host.nextStarted();
			}
		}
		// A missing row fails the test with the row name in its message.
		throw new AssertionError("no row " + name);
	}

	private GiftActivity giftTab() {
		// The tvSetting tab opens the gift screen, which is what the cast below expects.
		Host.click(tab, R.id.tvSetting);
		return (GiftActivity) tab.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void giftTabShowsTheAccountAndItsEntries() {
		// An unread message makes the new-message dot show.
		LocalData.getInstance(app).insertMsg(9, "2016-01-16 10:00:00", "新消息", "");
		GiftActivity gift = giftTab();
		// Adapter row 0 is the account header, built with a null parent.
		View head = ((ListView) gift.findViewById(R.id.listView)).getAdapter().getView(0, null, null);
		assertEquals("alice", text(gift, null, R.id.tvTitle));
		assertEquals("余额:20.0元", text(gift, head, R.id.tvBalance));
		// A balance of 20 gives 200 minutes of direct calls and 133 minutes of cloud calls.
		assertEquals("直拨:3小时20分钟", text(gift, head, R.id.tvLengthZB));
		assertEquals("云通话:2小时13分钟", text(gift, head, R.id.tvLengthCB));
		assertEquals(R.drawable.head_golden,
				shadowOf(head.findViewById(R.id.imageViewHead).getBackground()).getCreatedFromResId());
		assertTrue(text(gift, null, R.id.tvVip).startsWith("VIP有效期:"));
		assertEquals(View.VISIBLE, gift.findViewById(R.id.imageNewMsg).getVisibility());

		Intent sign = tapRow(gift, "每日签到");
		assertTrue(sign.getStringExtra("url").contains("/web/cs/qiandao_uh.php?platform=android&username=alice&key="));
		assertEquals(ShareActivity.class.getName(), tapRow(gift, "分享优话").getComponent().getClassName());
		assertEquals(FamilyActivity.class.getName(), tapRow(gift, "亲友号").getComponent().getClassName());
		assertEquals(DisplayCfgActivity.class.getName(), tapRow(gift, "去电显号").getComponent().getClassName());
		Host.click(gift, R.id.layoutNotice);
		assertEquals(MsgActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		Host.click(gift, R.id.btnMore);
		assertEquals(SettingActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		// After the balance broadcast a balance of 3 gives 30 and 20 minutes, matching 10 and
		// about 6.7 minutes per unit.
		UserInfo.balance = 3f;
		app.sendBroadcast(new Intent("UpdateBalance"));
		Host.idle();
		View newHead = ((ListView) gift.findViewById(R.id.listView)).getAdapter().getView(0, null, null);
		assertEquals("直拨:30分钟", text(gift, newHead, R.id.tvLengthZB));
		assertEquals("云通话:20分钟", text(gift, newHead, R.id.tvLengthCB));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		gift.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		gift.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(gift.isFinishing());
	}

	@Test
	public void trialAccountIsOfferedToRegister() {
		// The trial account's credentials are saved, so the screen shows the trial title and
		// offers registration.
		UserInfo.userName = "public";
		UserInfo.passWord = "666666";
		LocalData.getInstance(app).saveUserAccout(app);
		GiftActivity gift = Host.start(GiftActivity.class);
		assertEquals("免费测试账号", text(gift, null, R.id.tvTitle));
		assertEquals(RegistActivity.class.getName(), tapRow(gift, "注册账号").getComponent().getClassName());
	}

	@Test
	public void settingRowsDoTheirJobs() {
		SettingActivity s = Host.start(SettingActivity.class);
		// Each pair is a row name and the activity it must start; the row name is the assertion
		// message, so a failure shows which row broke.
		String[][] rows = { { "拨打设置", DialCfgActivity.class.getName() }, { "本地区号", LocalAreaActivity.class.getName() },
				{ "云通讯录", ContactBkpActivity.class.getName() }, { "修改密码", PwdActivity.class.getName() },
				{ "通话录音", AudiorecActivity.class.getName() }, { "本机号码", BindNumberActivity.class.getName() } };
		for (String[] r : rows)
			assertEquals(r[0], r[1], tapRow(s, r[0]).getComponent().getClassName());
		// The key is computed with the same WebApi method the billing page link uses.
		String key = new com.welvora.tool.WebApi().Md5UserName("alice");
		assertTrue(tapRow(s, "账单查询").getStringExtra("url").endsWith("/userapi/usercalls.php?username=alice&key=" + key));
		assertTrue(tapRow(s, "有奖反馈").getStringExtra("url").contains("bug_report.php?username=alice&version=20160116"));
		assertTrue(tapRow(s, "关于我们").getStringExtra("url").startsWith("http://127.0.0.1:"));

		ListView list = s.findViewById(R.id.listView);
		// The balance is raised on the server, and after the refresh dialog closes the row's
		// detail must show the new value.
		alice.balance = 33f;
		tapRow(s, "刷新余额");
		Host.waitFor(() -> Host.dialog() == null);
		String detail = null;
		// The last item is the logout footer, which has no tvName, so the loop stops before it.
		for (int i = 0; i < list.getCount() - 1; i++) {
			View row = list.getAdapter().getView(i, null, list);
			if ("刷新余额".equals(text(s, row, R.id.tvName)))
				detail = text(s, row, R.id.tvDetail);
		}
		assertTrue(detail, detail.startsWith("(余额33.0元,话费有效期至"));

		Intent change = tapRow(s, "更改账号");
		assertEquals("true", change.getStringExtra("ChangeUser"));
		// Four titles, a row per job and the logout footer: 17 + 1 for an account, 15 + 1 for "public".
		assertEquals(18, list.getAdapter().getCount());
		// Switching to the trial name and returning result 1 rebuilds the list with two fewer
		// rows.
		UserInfo.userName = "public";
		shadowOf(s).receiveResult(change, 1, null);
		assertEquals(16, list.getAdapter().getCount());

		// The footer's exit button starts Main and clears the stored user name.
		Host.click(list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.btnExit));
		assertEquals(Main.class.getName(), Host.nextStarted().getComponent().getClassName());
		LocalData.getInstance(app).loadUserAccount(app);
		assertEquals("", UserInfo.userName);
	}

	@Test
	public void softwareUpdateAnswersDownloadsAndOffersTheInstall() {
		// The "Update" extra makes the screen check for an update as soon as it starts.
		org.robolectric.android.controller.ActivityController<SettingActivity> screen = org.robolectric.Robolectric
				.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class).putExtra("Update", true)).setup();
		SettingActivity s = screen.get();
		Host.waitFor(() -> Host.dialogTexts().contains("当前是最新版本。"));
		Host.press(BUTTON_POSITIVE);
		// Coming back from another screen asks no more.
		screen.pause().resume();
		// No dialog may show after pause and resume once the check has been answered.
		Host.idle();
		assertEquals(null, Host.dialog());

		// With the web API offline, the check reports that version information could not be
		// fetched.
		ShadowWebApi.setOffline(true);
		s.onUpdateClick();
		Host.waitFor(() -> Host.dialogTexts().contains("获取版本信息失败"));
		Host.press(BUTTON_POSITIVE);

		ShadowWebApi.setOffline(false);
		// Once a newer version of 20000 bytes is published, the package is saved under its version
		// name and must be complete before the install prompt.
		ShadowWebApi.publishVersion("20170101", "新版本", 20000);
		downloads.add(new File("/sdcard/kbvoice/download/app_20170101.apk"));
		s.onUpdateClick();
		Host.waitFor(() -> Host.dialogTexts().contains("确定要安装最新版本的优话?"));
		assertEquals(20000, downloads.get(0).length());
		Host.press(BUTTON_POSITIVE);
		// Confirming starts a view intent with the APK MIME type.
		Intent install = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void callerIdDisplayNeedsTheOwnNumber() {
		DisplayCfgActivity d = Host.start(DisplayCfgActivity.class);
		// Without an own number, enabling display asks for one and opens BindNumberActivity.
		assertTrue(Host.answer(d, R.id.linearLayoutDisplay).contains("您还未设置本机号码"));
		assertEquals(BindNumberActivity.class.getName(), Host.nextStarted().getComponent().getClassName());

		UserInfo.bindnumber = "13800001234";
		// With a bound number, the first click turns display on and names the number, and the
		// second turns it off.
		Host.click(d, R.id.linearLayoutDisplay);
		assertTrue(LocalData.getInstance(app).getDisplay(app));
		assertEquals("已启用显号，显示号码为:13800001234", text(d, null, R.id.tvDetail4));
		Host.click(d, R.id.linearLayoutDisplay);
		assertFalse(LocalData.getInstance(app).getDisplay(app));
		// The modify row opens the bind screen with the "Modify" extra.
		Host.click(d, R.id.linearLayoutModify);
		assertTrue(Host.nextStarted().getBooleanExtra("Modify", false));
	}

	@Test
	public void messagesListNewestFirstAndFollowTheirCommands() {
		LocalData data = LocalData.getInstance(app);
		// Messages are listed newest first, so the later date is row 0.
		data.insertMsg(3, "2016-01-10 08:00:00", "请升级", "Update");
		data.insertMsg(7, "2016-01-12 09:30:00", "充值有礼", "Charge");
		MsgActivity m = Host.start(MsgActivity.class);
		ListView list = m.findViewById(R.id.listView);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("充值有礼", text(m, first, R.id.tvContent));
		assertEquals(View.VISIBLE, first.findViewById(R.id.ivNew).getVisibility());
		// Opening the list marks every message read while the new mark stays on its rows.
		assertEquals(0, data.getUnreadMsgCount());
		// A message's command picks its action: "Charge" opens ChargeActivity and "Update" starts
		// a screen with the "Update" extra.
		Host.click(first.findViewById(R.id.layoutMsg));
		assertEquals(ChargeActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		Host.click(list.getAdapter().getView(1, null, list).findViewById(R.id.layoutMsg));
		assertTrue(Host.nextStarted().getBooleanExtra("Update", false));
		// The right button deletes all messages and closes the screen.
		Host.click(m, R.id.btnRight);
		assertEquals(0, data.getMsg().size());
		assertTrue(m.isFinishing());
	}

	@Test
	public void webPageCommands() throws Exception {
		LocalData.getInstance(app).setDialType(app, 1);
		WebViewActivity w = Host.start(WebViewActivity.class,
				new Intent(app, WebViewActivity.class).putExtra("url", "http://127.0.0.1/sign").putExtra("title", "签到中心"));
		// The title and first URL come from the intent extras.
		assertEquals("签到中心", text(w, null, R.id.tvTitle));
		WebView web = w.findViewById(R.id.webView);
		assertEquals("http://127.0.0.1/sign", shadowOf(web).getLastLoadedUrl());
		android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();

		// Links in the app's own scheme are commands: invite sends an SMS with an invite link
		// naming the account, call starts a call and open passes the URL to a view intent.
		client.shouldOverrideUrlLoading(web, "kbvoice:invite:13900001111");
		Intent sms = Host.nextStarted();
		assertEquals("smsto:13900001111", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("yq.php?un=alice"));
		client.shouldOverrideUrlLoading(web, "kbvoice:call:13900001111");
		assertEquals("13900001111", Host.awaitStarted().getStringExtra("CalledNumber"));
		client.shouldOverrideUrlLoading(web, "kbvoice:open:http://127.0.0.1/page");
		assertEquals("http://127.0.0.1/page", Host.nextStarted().getDataString());
		// Ordinary links load inside the web view, and a load error switches to the bundled error
		// page.
		client.shouldOverrideUrlLoading(web, "http://a");
		assertEquals("http://a", shadowOf(web).getLastLoadedUrl());
		client.onReceivedError(web, -2, "offline", "http://a");
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());

		ShadowWebApi.publishVersion("20170102", "", 9000);
		// The update info has the package URL between url tags; loading that URL downloads the
		// 9000-byte package and then shows a dialog about points.
		String apk = new com.welvora.tool.WebApi().GetUpdateInfo("alice", "0", "20160116");
		String url = Utilis.getSectionValue(apk, "<url>", "</url>");
		downloads.add(new File("/sdcard/kbvoice/download/app_20170102.apk"));
		client.shouldOverrideUrlLoading(web, url);
		Host.waitFor(() -> Host.dialogTexts().contains("才会获得积分哦"));
		assertEquals(9000, downloads.get(0).length());
		Host.press(BUTTON_POSITIVE);
		assertEquals("application/vnd.android.package-archive", Host.nextStarted().getType());

		// A package that the server cuts short is no finished download.
		java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (java.net.Socket s = server.accept()) {
				// Reads the request before answering, so the client is not cut off while still
				// sending.
				s.getInputStream().read(new byte[4096]);
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 20000\r\n\r\n".getBytes());
				s.getOutputStream().write(new byte[9000]);
			} catch (java.io.IOException e) {
			}
		}).start();
		downloads.add(new File("/sdcard/kbvoice/download/cut.apk"));
		client.shouldOverrideUrlLoading(web, "http://127.0.0.1:" + server.getLocalPort() + "/download/cut.apk");
		// A short package counts as failed, not as a finished download.
		Host.waitFor(() -> Host.dialogTexts().contains("下载升级安装包失败"));
		Host.press(BUTTON_POSITIVE);
		server.close();

		// The score command reports the points in a dialog, and confirming it finishes the page.
		client.shouldOverrideUrlLoading(web, "kbvoice:getscore:13900001111");
		Host.waitFor(() -> Host.dialogTexts().contains("领取成功,获得10积分"));
		Host.press(BUTTON_POSITIVE);
		assertTrue(w.isFinishing());
	}

	@Test
	public void relativeDates() {
		// Aligns Robolectric's clock with the wall clock that today and yesterday are computed
		// from below.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Calendar now = Calendar.getInstance();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String today = day.format(now.getTime());
		assertEquals("今天 10:05:30", Utilis.getTimes(today, today + " 10:05:30"));
		Calendar y = (Calendar) now.clone();
		y.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday = day.format(y.getTime());
		// On the first day of a year, yesterday is in the previous year and shows as a full date
		// with no time.
		String expected = y.get(Calendar.YEAR) < now.get(Calendar.YEAR) ? y.get(Calendar.YEAR) + "年12月31日"
				: "昨天 08:00:00";
		assertEquals(expected, Utilis.getTimes(yesterday, yesterday + " 08:00:00"));
		// A date in an earlier year shows year, month and day without leading zeros.
		assertEquals("2020年5月1日", Utilis.getTimes("2020-05-01", "2020-05-01 08:00:00"));
	}
}
