package com.welvora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvora.host.CallLogStandIn;
import com.welvora.host.ContactsStandIn;
import com.welvora.host.ShadowWebApi;
import com.welvora.tool.CallRecord;
import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.PhoneCodeArea;
import com.welvora.tool.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The dial tab: keypad, number location, contact search, call history and balance. */
@RunWith(RobolectricTestRunner.class)
public class DialTest {
	/**
	 * Application context for the clipboard, LocalData and broadcasts.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private TabActivity tab;
	/**
	 * Dial activity taken from DialActivity.instance once the tab has created it.
	 */
	private DialActivity dial;

	@Before
	public void setUp() {
		Host.reset();
		ContactsStandIn.add("张三", "13800001234");
		ContactsStandIn.add("Bob", "0755-1234567");
		// The entries sit one to three seconds before now, so the two missed calls are the newest
		// and the outgoing call the oldest.
		long now = System.currentTimeMillis();
		CallLogStandIn.add("13900001111", "", CallLog.Calls.MISSED_TYPE, now - 1000, 0);
		CallLogStandIn.add("13900001111", "", CallLog.Calls.MISSED_TYPE, now - 2000, 0);
		CallLogStandIn.add("13800001234", "", CallLog.Calls.OUTGOING_TYPE, now - 3000, 30);
		Host.signIn("alice", "secret1", 20f);
		LocalData.getInstance(app).setDialType(app, 1);
		PhoneCodeArea.init();
		// Contacts first, so that the call history finds their names when it loads.
		ContactList.refreshList(app);
		// Waits for both contacts before the tab starts.
		Host.waitFor(() -> ContactList.getSearchTable().size() == 2);
		tab = Host.start(TabActivity.class, new Intent(app, TabActivity.class).putExtra("LoginBack", "true"));
		dial = DialActivity.instance;
		// Both the contact load and the call-record load must be finished before the history list
		// is checked.
		Host.waitFor(() -> !ContactList.isLoading() && CallRecord.m_loaded && ContactList.getSearchTable().size() == 2);
		Host.idle();
	}

	private void keys(String digits) {
		// The array is indexed by digit value through c - '0', so only the characters 0 to 9 may
		// be passed.
		int[] ids = { R.id.btnKey0, R.id.btnKey1, R.id.btnKey2, R.id.btnKey3, R.id.btnKey4, R.id.btnKey5,
				R.id.btnKey6, R.id.btnKey7, R.id.btnKey8, R.id.btnKey9 };
		for (char c : digits.toCharArray())
			Host.tap(dial.findViewById(ids[c - '0']));
	}

	private String number() {
		return ((TextView) dial.findViewById(R.id.edtInputNumber)).getText().toString();
	}

	private String address() {
		return ((TextView) dial.findViewById(R.id.layoutDial).findViewById(R.id.tvAddress)).getText().toString();
	}

	private void clear() {
		// A long press on delete clears the whole input, as the last check in the first test
		// shows.
		dial.findViewById(R.id.btnDelete).performLongClick();
	}

	@Test
	public void keypadTypesAndShowsWhereTheNumberIs() {
		// Seven digits of a mobile number are enough for the location label.
		keys("1380000");
		assertEquals("1380000", number());
		assertEquals("北京移动", address());
		assertEquals(View.VISIBLE, dial.findViewById(R.id.layoutDial).getVisibility());
		clear();
		// A landline area code and an international prefix each get their own location text.
		keys("0755");
		assertEquals("广东深圳固话", address());
		clear();
		keys("00852");
		assertEquals("香港", address());
		// A single click removes only the last digit.
		Host.click(dial, R.id.btnDelete);
		assertEquals("0085", number());
		clear();
		assertEquals("", number());
	}

	@Test
	public void digitsFindContactsByNumberAndByKeypadLetters() {
		// On a phone keypad 9 carries W to Z and 7 carries P to S, so "97" matches the pinyin
		// initials of a two-character name.
		keys("97");
		ListView found = dial.findViewById(R.id.lvSearchResult);
		Host.waitFor(() -> found.getVisibility() == View.VISIBLE && found.getCount() == 1);
		View row = found.getAdapter().getView(0, null, found);
		TextView name = row.findViewById(R.id.tvName);
		assertEquals("张三", name.getText().toString());
		assertEquals(2, ((Spanned) name.getText()).getSpans(0, 2, Object.class).length);
		// Tapping a search result puts its full number into the input.
		found.performItemClick(row, 0, 0);
		assertEquals("13800001234", number());

		clear();
		// Only the landline contains all seven digits in a row, so exactly one result remains.
		keys("1234567");
		Host.waitFor(() -> found.getCount() == 1);
		assertEquals("07551234567", ((TextView) found.getAdapter().getView(0, null, found)
				.findViewById(R.id.tvPhoneNumber)).getText().toString());
	}

	@Test
	public void pasteAddContactAndCall() {
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// A long press on the tip area pastes only the digits from clipboard text that has a label
		// and dashes.
		clip.setText("电话: 139-0000-1111");
		dial.findViewById(R.id.layoutDialTip).performLongClick();
		assertEquals("13900001111", number());
		// The contact button opens the system add-contact screen with the typed number in the
		// phone extra.
		Host.click(dial, R.id.btnContact);
		Intent add = Host.nextStarted();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
		assertEquals("13900001111", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		Host.click(dial, R.id.layoutBtnCall);
		assertEquals("13900001111", Host.awaitStarted().getStringExtra("CalledNumber"));

		clear();
		keys("12");
		// Two digits are rejected with a toast that quotes the number, and no call starts.
		Host.click(dial, R.id.layoutBtnCall);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您拨打的号码'12'不正确"));
		assertNull(Host.nextStarted());
	}

	@Test
	public void keypadHidesAndShows() {
		keys("1");
		// The same button hides and shows the keypad, changing its label.
		Host.click(dial, R.id.layoutBtnHideCall);
		assertEquals(View.GONE, dial.findViewById(R.id.LinearLayoutKeyPad).getVisibility());
		assertEquals("显示键盘", ((TextView) dial.findViewById(R.id.textViewHideKeypad)).getText().toString());
		Host.click(dial, R.id.layoutBtnHideCall);
		assertEquals(View.VISIBLE, dial.findViewById(R.id.LinearLayoutKeyPad).getVisibility());
	}

	@Test
	public void callHistoryFoldsFiltersCallsAndDeletes() {
		ListView list = dial.findViewById(R.id.lvCallRec);
		// The three log entries show as two rows: the missed calls from one number are folded into
		// one row.
		Host.waitFor(() -> list.getCount() == 2);
		assertEquals("张三", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvName))
				.getText().toString());
		View missed = list.getAdapter().getView(0, null, list);
		// The folded row shows its count in brackets and its name in red because the calls were
		// missed.
		assertEquals("(2)", ((TextView) missed.findViewById(R.id.tvCount)).getText().toString());
		assertEquals(Color.rgb(255, 0, 0), ((TextView) missed.findViewById(R.id.tvName)).getCurrentTextColor());

		// The title opens a popup list of call types; row 1 is the missed-call filter.
		Host.click(dial, R.id.layoutTitle1);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = popup.getContentView().findViewById(R.id.lvGroup);
		assertEquals("未  接", ((TextView) types.getAdapter().getView(1, null, types).findViewById(R.id.groupItem))
				.getText().toString());
		// Row 3 filters to outgoing calls, which changes the title and leaves one row.
		types.performItemClick(types.getAdapter().getView(3, null, types), 3, 3);
		assertEquals("呼出记录", ((TextView) dial.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(1, list.getCount());

		// Tapping a history row calls its number.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("13800001234", Host.awaitStarted().getStringExtra("CalledNumber"));
		dial.onContextItemSelected(Host.menuItem(3, 0));
		Host.waitFor(() -> CallLogStandIn.calls().size() == 2);
	}

	@Test
	public void balanceRefreshAndCallerIdNeedTheServer() {
		// The server balance is raised, and the refresh toast reports it; 20.5 gives 3 hours 25
		// minutes, 205 minutes, or 10 minutes per unit.
		ShadowWebApi.account("alice").balance = 20.5f;
		Host.click(dial, R.id.layoutBalance);
		assertEquals("正在刷新余额", ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast().contains("余额:20.5元"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("直拨:3小时25分钟"));
		assertEquals("20.5元", ((TextView) dial.findViewById(R.id.tvBalance)).getText().toString());

		// With no own number bound, the caller-ID button asks for one, and answering opens
		// BindNumberActivity.
		assertTrue(Host.answer(dial, R.id.btnDisplay).contains("您还未设置本机号码"));
		assertEquals(BindNumberActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		// Once a number is bound, the same button turns display on and the toast names the number.
		UserInfo.bindnumber = "13800001234";
		Host.click(dial, R.id.btnDisplay);
		assertTrue(LocalData.getInstance(app).getDisplay(app));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("13800001234"));
	}

	@Test
	public void callRecordsTabListsAndFilters() {
		Host.click(tab, R.id.tvRec);
		CallrecActivity rec = (CallrecActivity) tab.getLocalActivityManager().getCurrentActivity();
		ListView list = rec.findViewById(R.id.lvRecord);
		// The records tab shows the same two folded rows as the dial tab.
		assertEquals(2, list.getCount());
		Host.click(rec, R.id.layoutTitle1);
		ListView types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lvGroup);
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		assertEquals("未接来电", ((TextView) rec.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(1, list.getCount());
		// Context item 4 opens an SMS to the row's number.
		rec.onContextItemSelected(Host.menuItem(4, 0));
		assertEquals("smsto:13900001111", Host.nextStarted().getDataString());
	}

	@Test
	public void dialTypeAndAreaCodeAreSaved() {
		DialCfgActivity cfg = Host.start(DialCfgActivity.class);
		// Dial type 1 from setUp shows the second check mark; the fourth row saves type 3, so
		// check n matches type n - 1.
		assertEquals(View.VISIBLE, cfg.findViewById(R.id.ivCheck2).getVisibility());
		Host.click(cfg, R.id.linearLayoutType4);
		assertEquals(3, LocalData.getInstance(app).getDialType(app));
		assertEquals(View.GONE, cfg.findViewById(R.id.ivCheck2).getVisibility());

		LocalAreaActivity area = Host.start(LocalAreaActivity.class);
		Host.awaitKeyboard(area, R.id.editCode);
		// An area code without its leading zero is rejected with a dialog; 0755 is saved and the
		// screen finishes.
		Host.type(area, R.id.editCode, "755");
		Host.click(area, R.id.btnRight);
		assertTrue(Host.dialogTexts().contains("区号错误"));
		Host.type(area, R.id.editCode, "0755");
		Host.click(area, R.id.btnRight);
		assertEquals("0755", LocalData.getInstance(app).getLocalCode(app));
		assertTrue(area.isFinishing());
	}
}
