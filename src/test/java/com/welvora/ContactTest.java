package com.welvora;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvora.host.CallLogStandIn;
import com.welvora.host.ContactsStandIn;
import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.PhoneCodeArea;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The contacts tab, its search, contact details, choosing contacts, cloud backup, adding a call. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
	/**
	 * Application context used for LocalData calls and for the broadcasts that make the list
	 * reload.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Tab host started in setUp; contactsTab switches it to the contacts tab.
	 */
	private TabActivity tab;

	@Before
	public void setUp() {
		Host.reset();
		ContactsStandIn.add("张三", "13800001234");
		ContactsStandIn.add("Bob", "0755-1234567");
		// The returned id is kept so the photo below can be attached to this contact.
		long li = ContactsStandIn.add("李四", "13900001111");
		// A 4x4 PNG serves as the photo; the details test only checks that the head image gets a
		// drawable.
		Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContactsStandIn.setPhoto(li, png.toByteArray());
		// A name starting with a digit is filed under the "[#]" group, which the first test
		// expects at the end of the list.
		ContactsStandIn.add("8号技师", "13600002222");
		// Two outgoing calls to one contact's number; the first test expects that contact to
		// appear once in the favourites group after loading.
		CallLogStandIn.add("13900001111", "", CallLog.Calls.OUTGOING_TYPE, 2000, 10);
		CallLogStandIn.add("13900001111", "", CallLog.Calls.OUTGOING_TYPE, 1000, 10);
		Host.signIn("alice", "secret1", 20f);
		LocalData.getInstance(app).setDialType(app, 1);
		PhoneCodeArea.init();
		tab = Host.start(TabActivity.class, new Intent(app, TabActivity.class).putExtra("LoginBack", "true"));
		// All four contacts must be in the search table before any test searches or looks up
		// numbers.
		Host.waitFor(() -> ContactList.getSearchTable().size() == 4);
	}

	private ContactActivity contactsTab() {
		// The current embedded activity is read only after the click, because the click is what
		// makes the contacts tab current.
		Host.click(tab, R.id.tvContact);
		ContactActivity c = (ContactActivity) tab.getLocalActivityManager().getCurrentActivity();
		// Waits until the list is shown, so no test reads an empty or half-built list.
		Host.waitFor(() -> c.findViewById(R.id.listViewContact).getVisibility() == View.VISIBLE);
		return c;
	}

	private static ListView list(Activity c) {
		return c.findViewById(R.id.listViewContact);
	}

	/** The rows as the list shows them: "[X]" for a header, else the name. */
	private static List<String> rows(Activity c) {
		// Starts after the header views, so the result holds only adapter rows; header views have
		// no HashMap item.
		ListView lv = list(c);
		List<String> out = new ArrayList<String>();
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
			HashMap<?, ?> h = (HashMap<?, ?>) lv.getItemAtPosition(i);
			// A group header has "IsKey" set to "true" and shows its "PY" key, so key "B" becomes
			// "[B]"; an empty key gives "[]", the favourites header.
			out.add("true".equals(h.get("IsKey")) ? "[" + h.get("PY") + "]" : String.valueOf(h.get("Name")));
		}
		return out;
	}

	/**
	 * Scans from 0, headers included, so the index it returns can be passed straight to
	 * getItemAtPosition and performItemClick; null items are skipped and -1 means the name is not
	 * listed.
	 */
	private static int position(Activity c, String name) {
		ListView lv = list(c);
		for (int i = 0; i < lv.getCount(); i++) {
			Object h = lv.getItemAtPosition(i);
			if (h != null && name.equals(((HashMap<?, ?>) h).get("Name")))
				return i;
		}
		return -1;
	}

	private static void tapRow(Activity c, int position) {
		ListView lv = list(c);
		// Builds a fresh row view from the adapter, because the click handler may read the row's
		// views.
		View row = lv.getAdapter().getView(position, null, lv);
		lv.performItemClick(row, position, lv.getAdapter().getItemId(position));
		// Idles so that work posted by the click handler runs before the test checks its effect.
		Host.idle();
	}

	private static void search(ContactActivity c, String text) {
		c.m_autoTextView.setText(text);
		// Filtered results carry no letter headers, so a non-empty search waits for "[B]" to
		// disappear and an empty one waits for it to come back.
		Host.waitFor(() -> text.isEmpty() ? rows(c).contains("[B]") : !rows(c).contains("[B]"));
	}

	@Test
	public void listGroupsFavouritesAndLettersAndSeedsFavouritesOnce() {
		ContactActivity c = contactsTab();
		// Expected order: the favourites header with an empty key, two fixed entries, the seeded
		// favourite, then the letter groups B, L and Z, and "#" for the name that starts with a
		// digit. The favourite also appears again under its own letter.
		assertEquals("[[], 免费客服热线, 在线语音测试, 李四, [B], Bob, [L], 李四, [Z], 张三, [#], 8号技师]",
				rows(c).toString());
		// The flag shows that the favourite seeding ran once.
		assertEquals(1, LocalData.getInstance(app).getFavoriteFlag(app));
		// Deletes the seeded favourite and broadcasts the update action; after the reload the
		// favourite is not added back, which proves the seeding does not run again.
		LocalData.getInstance(app).deleteFavorite("13900001111");
		app.sendBroadcast(new Intent("ContactList.Update"));
		Host.idle();
		assertEquals("[[], 免费客服热线, 在线语音测试, [B]]", rows(c).subList(0, 4).toString());
	}

	@Test
	public void letterIndexJumpsAndScrollingShowsTheLetter() {
		ContactActivity c = contactsTab();
		ListView lv = list(c);
		ViewGroup index = c.findViewById(R.id.layoutKeyIndex);
		ContactActivity.KeyIndexView letters = (ContactActivity.KeyIndexView) index.getChildAt(0);
		// Drawing the index view fills in m_fontHeight, which the touch position below depends on.
		letters.draw(new Canvas(Bitmap.createBitmap(20, 560, Bitmap.Config.ARGB_8888)));
		// 26.5 font heights is the middle of the twenty-seventh slot, the one the test expects to
		// show "Z".
		float y = letters.m_fontHeight * 26.5f;
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		TextView tip = null;
		// The letter tip is a window added through the window manager, so it is found by looking
		// for the view holding tvLetter.
		ShadowWindowManagerImpl windows = Shadow.extract(c.getWindowManager());
		for (View v : windows.getViews())
			if (v.findViewById(R.id.tvLetter) != null)
				tip = v.findViewById(R.id.tvLetter);
		assertEquals("Z", tip.getText().toString());
		// The jump selects the "[Z]" header, the row just above the first contact filed under Z.
		assertEquals(position(c, "张三") - 1, lv.getSelectedItemPosition());
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));

		lv.setSelection(position(c, "Bob"));
		// A 60-pixel-high layout makes the selected row the first one visible.
		lv.layout(0, 0, 480, 60);
		assertEquals(position(c, "Bob"), lv.getFirstVisiblePosition());
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		// The scroll callbacks are called directly; after a touch scroll starts, onScroll updates
		// the tip to the letter of the first visible row.
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		scroll.onScroll(lv, lv.getFirstVisiblePosition(), 1, lv.getCount());
		assertEquals("B", tip.getText().toString());
	}

	@Test
	public void searchFiltersByNumberNameAndPinyinThenClears() {
		ContactActivity c = contactsTab();
		// Pinyin initials find the contact whose two-character name they spell.
		search(c, "zs");
		assertEquals("[张三]", rows(c).toString());
		View row = list(c).getAdapter().getView(1, null, list(c));
		// The match is highlighted with two spans over the first two characters of the name.
		assertEquals(2, ((Spanned) ((TextView) row.findViewById(R.id.tvName)).getText()).getSpans(0, 2, Object.class).length);
		// The digits are found anywhere in a number: both 13800001234 and 0755-1234567 contain
		// 1234.
		search(c, "1234");
		assertEquals("[张三, Bob]", rows(c).toString());
		search(c, "李");
		assertEquals("[李四]", rows(c).toString());
		Host.click(c.findViewById(R.id.layoutClear));
		Host.waitFor(() -> rows(c).contains("[B]"));
	}

	@Test
	public void tapCallsLongPressOffersWaysHeaderTapDoesNothing() {
		ContactActivity c = contactsTab();
		ListView lv = list(c);
		// A contact row view is passed as the recycled view for a header row, checking that the
		// adapter rebuilds it as a header and that tapping a header starts nothing.
		View recycled = lv.getAdapter().getView(position(c, "张三"), null, lv);
		int header = position(c, "Bob") - 1;
		lv.performItemClick(lv.getAdapter().getView(header, recycled, lv), header, header);
		assertNull(Host.nextStarted());
		tapRow(c, position(c, "张三"));
		// Tapping a contact starts a call with its number in "CalledNumber".
		assertEquals("13800001234", Host.awaitStarted().getStringExtra("CalledNumber"));
		// Context item 1 opens CallbackTipActivity; item 2 opens an SMS to the number with its
		// dash removed.
		c.onContextItemSelected(Host.menuItem(1, position(c, "Bob")));
		Intent cb = Host.awaitStarted();
		assertEquals(CallbackTipActivity.class.getName(), cb.getComponent().getClassName());
		c.onContextItemSelected(Host.menuItem(2, position(c, "Bob")));
		assertEquals("smsto:07551234567", Host.nextStarted().getDataString());
		// The right title button opens the system insert-or-edit contact screen.
		Host.click(c, R.id.btnRight);
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, Host.nextStarted().getAction());
	}

	@Test
	public void detailsShowTheContactAndToggleTheFavourite() {
		ContactActivity c = contactsTab();
		ListView lv = list(c);
		int pos = position(c, "张三");
		View row = lv.getAdapter().getView(pos, null, lv);
		// The row's "more" area opens the details screen, carrying the number in the same extra a
		// call uses.
		Host.click(row.findViewById(R.id.layoutMore));
		Intent show = Host.nextStarted();
		assertEquals("13800001234", show.getStringExtra("CalledNumber"));
		ContactInfoActivity info = Host.start(ContactInfoActivity.class, show);
		// The location label is derived from the number's prefix, the same lookup the dial tab
		// uses.
		assertEquals("北京移动", ((TextView) info.findViewById(R.id.tvAddress)).getText().toString());
		assertEquals("设为常用联系人", ((TextView) info.findViewById(R.id.tvBtnFavorite)).getText().toString());
		Host.click(info, R.id.layoutFavorite);
		assertEquals("取消常用联系人", ((TextView) info.findViewById(R.id.tvBtnFavorite)).getText().toString());
		// Turning the favourite on sets RESULT_FIRST_USER and stores the number among the
		// favourites.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(info).getResultCode());
		assertNotNull(LocalData.getInstance(app).getMyFavorites().get("13800001234"));
		// Feeding that result back to the list reloads it, and the new favourite now follows the
		// seeded one in the favourites group.
		shadowOf(c).receiveResult(show, Activity.RESULT_FIRST_USER, null);
		assertEquals("[[], 免费客服热线, 在线语音测试, 李四, 张三]", rows(c).subList(0, 5).toString());
		// Tapping the number on the details screen starts a call.
		Host.click(info, R.id.layoutPhoneNumber);
		assertEquals("13800001234", Host.awaitStarted().getStringExtra("CalledNumber"));

		int li = position(c, "李四");
		View photoRow = lv.getAdapter().getView(li, null, lv);
		Host.click(photoRow.findViewById(R.id.layoutMore));
		ContactInfoActivity withPhoto = Host.start(ContactInfoActivity.class, Host.nextStarted());
		assertNotNull(((android.widget.ImageView) withPhoto.findViewById(R.id.ivHead)).getDrawable());
	}

	@Test
	public void choosingReturnsTheChosenNumbers() {
		// The "Choose" extra turns the list into a chooser with its own title.
		Intent one = new Intent(app, ContactActivity.class).putExtra("Choose", "true");
		ContactActivity c = Host.start(ContactActivity.class, one);
		assertEquals("查找联系人", ((TextView) c.findViewById(R.id.tvTitle)).getText().toString());
		tapRow(c, position(c, "Bob"));
		// The chosen number is stored in a static field with the dash removed; Done then returns
		// result code 1.
		assertEquals("07551234567", ContactActivity.m_selectedPhoneNumber);
		Host.click(c, R.id.btnDone);
		assertEquals(1, shadowOf(c).getResultCode());

		// With "ShareKb" as well, taps toggle a multi-selection: the contact tapped twice ends at
		// "false" and the one tapped once at "true".
		ContactActivity share = Host.start(ContactActivity.class,
				new Intent(app, ContactActivity.class).putExtra("Choose", "true").putExtra("ShareKb", "true"));
		assertEquals("分享优话", ((TextView) share.findViewById(R.id.tvTitle)).getText().toString());
		tapRow(share, position(share, "Bob"));
		tapRow(share, position(share, "张三"));
		tapRow(share, position(share, "Bob"));
		assertEquals("true", ContactActivity.m_shareSelect.get("13800001234"));
		assertEquals("false", ContactActivity.m_shareSelect.get("07551234567"));
	}

	@Test
	public void cloudBackupUploadsAndRestores() {
		ContactBkpActivity bkp = Host.start(ContactBkpActivity.class);
		TextView infoText = bkp.findViewById(R.id.tvInfo);
		// The info line shows the local and cloud counts; with an empty cloud a restore only shows
		// a toast.
		Host.waitFor(() -> infoText.getText().toString().equals("本地4条记录,云端0条"));
		Host.click(bkp, R.id.layoutDown);
		Host.press(BUTTON_POSITIVE);
		Host.waitFor(() -> "没有可恢复的数据".equals(ShadowToast.getTextOfLatestToast()));

		// After the upload, the cloud count matches the four local contacts.
		Host.click(bkp, R.id.layoutUpload);
		Host.press(BUTTON_POSITIVE);
		Host.waitFor(() -> infoText.getText().toString().equals("本地4条记录,云端4条"));
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

		// Empties the local store, so the restore below must recreate every contact from the
		// cloud.
		ContactsStandIn.clear();
		Host.click(bkp, R.id.layoutDown);
		Host.press(BUTTON_POSITIVE);
		// Waits for all four contacts and for the contact list to finish reloading; the landline
		// comes back stored without its dash.
		Host.waitFor(() -> ContactsStandIn.dump().size() == 4 && !ContactList.isLoading());
		assertTrue(ContactsStandIn.dump().contains("Bob:07551234567"));
		// Name lookups work again once the list has reloaded from the restored contacts.
		Host.waitFor(() -> "张三".equals(ContactList.getContactName("13800001234")));
	}

	@Test
	public void addCallReturnsTypedOrChosenNumber() {
		AddCallActivity add = Host.start(AddCallActivity.class);
		Host.awaitKeyboard(add, R.id.editTel);
		// A typed number is returned through the static m_phoneNumber with result code 1.
		Host.type(add, R.id.editTel, "13900001111");
		Host.click(add, R.id.btnRight);
		assertEquals(1, shadowOf(add).getResultCode());
		assertEquals("13900001111", AddCallActivity.m_phoneNumber);

		AddCallActivity chosen = Host.start(AddCallActivity.class);
		// The search button opens the contact chooser with the "Choose" extra.
		Host.click(chosen, R.id.btnSearch);
		Intent choose = Host.nextStarted();
		assertEquals("true", choose.getStringExtra("Choose"));
		// Sets the static field the chooser would fill, then returns result 1; the screen keeps
		// 13800001234 from "+86 138 0000 1234" by dropping the country code and spaces, then
		// finishes.
		ContactActivity.m_selectedPhoneNumber = "+86 138 0000 1234";
		shadowOf(chosen).receiveResult(choose, 1, null);
		assertEquals("13800001234", AddCallActivity.m_phoneNumber);
		assertTrue(chosen.isFinishing());
	}

	@Test
	public void lookupsByNumber() {
		// A "+86" prefix is ignored, and a landline matches by its local part without the area
		// code.
		assertEquals("张三", ContactList.getContactInfoByNumber("+8613800001234").name);
		assertEquals("Bob", ContactList.getContactInfoByNumber("1234567").name);
		assertNull(ContactList.getContactInfoByNumber("13700000000"));
		// An unknown number gets null from getContactInfoByNumber, while getContactName falls back
		// to the number itself; 8001 maps to a fixed entry.
		assertEquals("免费客服热线", ContactList.getContactName("8001"));
		assertEquals("13700000000", ContactList.getContactName("13700000000"));
	}
}
