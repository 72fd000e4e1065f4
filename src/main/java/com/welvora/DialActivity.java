/*
 * Runs a phone dialer screen. An on-screen keypad types into a non-editable field, and every
 * change goes through onTelInputChanged. That method shows a location hint and copies the text
 * into an AutoCompleteTextView, whose ContactFilter matches contacts by number or by pinyin
 * letters and swaps the search list in for the dial tip. Below the keypad, a call-record list can
 * be filtered by type from a popup and acted on through a context menu. A broadcast receiver and a
 * Handler refresh the balance, contacts and records, with the m_refreshSameType flag passed
 * between them. A lock shares the tone generator between initTone, playTone and onDestroy.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.CallRecord;
import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.PhoneCodeArea;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Many handlers call TabActivity.getInstance() and its m_tabBar, so they assume that instance
 * exists whenever this screen receives input.
 */
public class DialActivity extends Activity {
	/**
	 * Static handle, reassigned to this activity in onCreate and in onResume.
	 */
	public static DialActivity instance = null;
	/**
	 * Its text mirrors m_edtTel on each change (see onTelInputChanged), and with a threshold of 1
	 * that runs m_adpSearch's filter, which is how the search list gets updated.
	 */
	private AutoCompleteTextView m_phoneNumberView;// 下拉列表
	private View m_searchView;// 下拉菜单布局
	private ImageButton m_btnDisplay; // 去显按钮

	private EditText m_edtTel;
	private LinearLayout m_layoutCall;
	private LinearLayout m_layoutDialTip;
	private RelativeLayout m_r00; // 搜索号码格式的布局
	private RelativeLayout m_r01; // 搜索号码结果的布局
	private ListView m_lvRecord = null; // 通话记录列表
	private CallRecordAdapter m_adpRecord = null; // 通话记录列表的适配器
	private ListView m_lvSearchResult = null; // 模糊搜索到的联系人列表
	private SearchContactAdapter m_adpSearch = null; // 模糊搜索到的联系人列表的适配器
	private boolean m_showBtnCallOnActive = false;

	/**
	 * Text of m_edtTel at the previous change; onTelInputChanged treats a shorter new text as a
	 * deletion and then skips the location lookup.
	 */
	private String m_sPrevTelNumber = "";

	/**
	 * Built lazily by ShowKeypadTip and set back to null whenever it is dismissed, so null means
	 * no tip is showing and a new one may be built.
	 */
	private PopupWindow m_popwindowKeypadTip = null; // 键盘按钮提示
	private MyBroadcastReceiver m_broadcastReceiver = null; // 各种事件的广播接收器
	/**
	 * Built on the first showRecordMenu call and reused by later calls.
	 */
	private PopupWindow m_popupWindow = null; // 记录分类悬浮框

	/**
	 * Set by handler message 2 after a record refresh; the next CallRecord.Update broadcast reads
	 * it to choose message 3 over 1, then clears it.
	 */
	private boolean m_refreshSameType = false;// 根据表单类型来刷新

	/**
	 * Broadcast handling posts here to rebuild the record list. Message 1 resets the title and
	 * loads records of type "0". Message 2 asks CallRecord to refresh. Message 3 reloads the
	 * unfiltered list without touching the title.
	 */
	private Handler m_handerSelf = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				TextView tv = (TextView) findViewById(R.id.tvTitle);
				tv.setText("通话记录"); // 更新标题
				// A new adapter is created each time; UpdateRecordList copies the list it is
				// given, so later changes to CallRecord's list do not show until the next reload.
				m_adpRecord = new CallRecordAdapter(DialActivity.this);
				m_adpRecord.UpdateRecordList(CallRecord.getList("0"));
				m_lvRecord.setAdapter(m_adpRecord);
				m_adpRecord.notifyDataSetChanged();
				System.out.println("call rec updated 1");
			}
			if (msg.what == 2) {
				CallRecord.refreshRecord(DialActivity.this);
				m_refreshSameType = true;
			}
			if (msg.what == 3) {
				m_adpRecord = new CallRecordAdapter(DialActivity.this);
				m_adpRecord.UpdateRecordList(CallRecord.getList());
				m_lvRecord.setAdapter(m_adpRecord);
				m_adpRecord.notifyDataSetChanged();
				System.out.println("call rec updated 2");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dial);

		// Registers with the application object, whose exit() is called from onKeyDown on a second
		// quick Back press.
		MyApplication.getApp().addActivity(this);
		instance = this;

		m_r00 = (RelativeLayout) findViewById(R.id.RelativeLayout00); // 搜索号码格式的布局
		m_r01 = (RelativeLayout) findViewById(R.id.RelativeLayout01); // 搜索号码结果的布局

		m_searchView = LayoutInflater.from(this).inflate(R.layout.view_search,
				null);
		m_phoneNumberView = (AutoCompleteTextView) m_searchView
				.findViewById(R.id.autocomplete);
		// With a threshold of 1, a single character of text is enough to run the adapter's filter.
		m_phoneNumberView.setThreshold(1);// 输入MinLength个字符就提示下拉列表

		m_phoneNumberView.setVisibility(View.VISIBLE);
		m_btnDisplay = (ImageButton) findViewById(R.id.btnDisplay);

		// The icon follows the stored caller-ID display flag; onResume repeats this check after
		// reloading the user account.
		if (LocalData.getInstance(this).getDisplay(this)) {
			m_btnDisplay.setBackgroundResource(R.drawable.bg_btn_display_on);
		} else {
			m_btnDisplay.setBackgroundResource(R.drawable.bg_btn_display_off);
		}

		m_btnDisplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning the display on needs a bound local number. Without one, the dialog
				// offers to open BindNumberActivity (request code 100) and the flag is left
				// unchanged.
				if ("".equals(UserInfo.bindnumber)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(DialActivity.this);

					builder.setMessage("您还未设置本机号码，不能开启")
							.setTitle("温馨提示")
							.setCancelable(true)
							.setPositiveButton(
									"免费开启",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											Intent it = new Intent(
													DialActivity.this,
													BindNumberActivity.class);
											startActivityForResult(it, 100);
										}
									})
							.setNegativeButton(
									"取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// Flips the stored flag by writing the negation of its current value, then
					// reads it back to pick the icon and toast, so the UI follows what LocalData
					// holds.
					LocalData.getInstance(DialActivity.this).setDisplay(
							DialActivity.this,
							!LocalData.getInstance(DialActivity.this)
									.getDisplay(DialActivity.this));
					if (LocalData.getInstance(DialActivity.this).getDisplay(
							DialActivity.this)) {
						m_btnDisplay
								.setBackgroundResource(R.drawable.bg_btn_display_on);
						Toast.makeText(
								DialActivity.this,
								"去电显号已经开启,对方来电显示：" + UserInfo.bindnumber,
								Toast.LENGTH_SHORT).show();
					} else {
						m_btnDisplay
								.setBackgroundResource(R.drawable.bg_btn_display_off);
						Toast.makeText(
								DialActivity.this,
								"去电显号已关闭,对方来电显示未知号码或快拨指定号码",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		RelativeLayout layoutBalance = (RelativeLayout) findViewById(R.id.layoutBalance);
		OnClickListener oc = new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(DialActivity.this, "正在刷新余额", Toast.LENGTH_SHORT)
						.show();
				// The shown balance text is rewritten only by onResume and by the UpdateBalance
				// handler in MyBroadcastReceiver.
				Utilis.UpdateUserBalance();
			}

		};
        
		layoutBalance.setOnClickListener(oc);

		m_edtTel = (EditText) findViewById(R.id.edtInputNumber);
		// TYPE_NULL keeps the soft keyboard closed, so digits arrive only from the keypad, paste,
		// list taps and broadcasts.
		m_edtTel.setInputType(InputType.TYPE_NULL);// 设置输入类型为null，这样不会弹出键盘输入
		// Every edit, from keys, delete, paste, list taps or the exit broadcast, reaches
		// onTelInputChanged through onTextChanged.
		m_edtTel.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				onTelInputChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		m_lvSearchResult = (ListView) findViewById(R.id.lvSearchResult);
		m_lvSearchResult.setCacheColorHint(0);

		/** 点击“搜索到的联系人”事件监听器 **/
		m_lvSearchResult.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// Reads the number and name from the tapped row's views, i.e. exactly what getView
				// displayed.
				TextView tvPhoneNumber = (TextView) view
						.findViewById(R.id.tvPhoneNumber);
				TextView tvName = (TextView) view.findViewById(R.id.tvName);

				String s = tvPhoneNumber.getText().toString();
				String n = tvName.getText().toString();

				// Setting the text runs onTelInputChanged and refilters; the cursor then moves to
				// the end so further keypad digits append.
				m_edtTel.setText(s);
				m_edtTel.setSelection(s.length());
				updateInputNumberTextSize();

				// A name that is itself a valid number reruns the location lookup; any other
				// non-empty name replaces the location hint.
				if (!"".equals(n)) {
					TextView tvAddress = (TextView) m_layoutCall
							.findViewById(R.id.tvAddress);

					if (Utilis.isCorrectPhoneNumber(n))
						onTelInputChanged();
					else
						tvAddress.setText(n);
				}
			}
		});

		/** 搜索后的联系人列表的Scroll事件监听器 **/
		m_lvSearchResult.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Touch-scrolling the results hides the keypad and calls hideKeyPad(false) so the
				// tab bar's keypad state matches.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					LinearLayout l = (LinearLayout) findViewById(R.id.LinearLayoutKeyPad);
					if (l.getVisibility() == View.VISIBLE) {
						l.setVisibility(View.GONE);
						TabActivity.getInstance().m_tabBar.hideKeyPad(false);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		m_layoutCall = (LinearLayout) findViewById(R.id.layoutDial);
		m_layoutDialTip = (LinearLayout) findViewById(R.id.layoutDialTip);
		// Long-pressing the dial tip pastes a number from the clipboard; returning false leaves
		// the event unconsumed.
		m_layoutDialTip.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onPastePhoneNumber();
				return false;
			}
		});

		/** 点击直拨键响应 **/
		final LinearLayout layoutBtnCall = (LinearLayout) findViewById(R.id.layoutBtnCall);
		layoutBtnCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// trimPhoneNumber normalizes the text before validation. An invalid number gets a
				// toast showing the long-distance format instead of a call.
				String number = Utilis.trimPhoneNumber(m_edtTel.getText()
						.toString());
				System.out.println("### dial number=" + number);
				if (Utilis.isCorrectPhoneNumber(number)) {
					// Calls go through TabActivity.preMakeCall, passing the contact name looked up
					// for the number.
					TabActivity.getInstance().preMakeCall(
							TabActivity.getInstance(), number,
							ContactList.getContactName(number));
				} else {
					Toast.makeText(
							DialActivity.this,
							"您拨打的号码'"
									+ number
									+ "'不正确。\r\n手机号直拨，固话请加长途区号(例: 0513 87654321)",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		final LinearLayout layoutBtnContact = (LinearLayout) findViewById(R.id.layoutBtnContact);
		final LinearLayout layoutBtnHideCall = (LinearLayout) findViewById(R.id.layoutBtnHideCall);
		layoutBtnContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Selects tab index 2 both in the tab bar and in TabActivity, then shows the
				// bottom bar.
				TabActivity.getInstance().m_tabBar.setTabIndex(2);
				TabActivity.getInstance().showTab(2);
				TabActivity.showBottom(true);
			}
		});

		layoutBtnHideCall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ImageView iv = (ImageView) m_layoutCall
						.findViewById(R.id.imageViewHideKeypad);
				TextView tv = (TextView) m_layoutCall
						.findViewById(R.id.textViewHideKeypad);

				// Toggles on the keypad's current visibility. The label, icon and tab bar state
				// are updated before ShowKeypad so all three agree.
				if (IsKeypadShow()) {
					tv.setText("显示键盘");
					tv.setTextColor(getResources().getColor(
							R.color.tabtextcolor_h));
					iv.setBackgroundResource(R.drawable.ic_menu_keypad_show);

					TabActivity.getInstance().m_tabBar.hideKeyPad(false);
					ShowKeypad(false);
				} else {
					tv.setText("隐藏键盘");
					tv.setTextColor(getResources().getColor(
							R.color.tabtextcolor_h));
					iv.setBackgroundResource(R.drawable.ic_menu_keypad_hide);

					TabActivity.getInstance().m_tabBar.hideKeyPad(true);
					ShowKeypad(true);
				}
			}
		});

		// Runs before any playTone so the generator exists. If the system tone setting is off, the
		// generator stays null and playTone returns early.
		initTone();

		// Registered once here and unregistered in onDestroy; the null guard here and the reset
		// there keep the two calls paired.
		if (m_broadcastReceiver == null) {
			m_broadcastReceiver = new MyBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ContactList.Update");
			intentFilter.addAction("Call.ZB.Exit");
			intentFilter.addAction("CallRecord.Update");
			intentFilter.addAction("UpdateBalance");
			registerReceiver(m_broadcastReceiver, intentFilter);
		}

		initKeyButtons();

		// One adapter feeds both the AutoCompleteTextView, which runs its filter, and
		// m_lvSearchResult, which shows the filtered rows. Filtering through one therefore changes
		// what the other lists.
		m_adpSearch = new SearchContactAdapter(this);
		m_adpSearch.updateContactList(ContactList.getSearchTable());
		m_phoneNumberView.setAdapter(m_adpSearch);
		m_lvSearchResult.setAdapter(m_adpSearch);
		m_adpSearch.notifyDataSetChanged();

		m_lvRecord = (ListView) findViewById(R.id.lvCallRec);
		m_lvRecord.setCacheColorHint(0);

		m_lvRecord.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// Tapping a record dials only when tvName is non-empty. CallRecordAdapter writes
				// the number into tvName when the name is empty, so any row with a number
				// qualifies.
				TextView tvPhoneNumber = (TextView) view
						.findViewById(R.id.tvMobile);
				TextView tvName = (TextView) view.findViewById(R.id.tvName);

				m_adpRecord.notifyDataSetChanged();

				String s = tvPhoneNumber.getText().toString();
				String n = tvName.getText().toString();

				if (!"".equals(n)) {
					TabActivity.getInstance().preMakeCall(
							TabActivity.getInstance(), s, n);
				}
			}
		});

		m_lvRecord.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					LinearLayout l = (LinearLayout) findViewById(R.id.LinearLayoutKeyPad);
					if (l.getVisibility() == View.VISIBLE) {
						l.setVisibility(View.GONE);
						TabActivity.getInstance().m_tabBar.hideKeyPad(false);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// Tapping the title opens the record-type popup built by showRecordMenu.
		LinearLayout l = (LinearLayout) findViewById(R.id.layoutTitle1);
		l.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRecordMenu(v);
			}
		});

		// 上下文菜单
		m_lvRecord
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu,
							View v, ContextMenu.ContextMenuInfo menuInfo) {
						// Item ids 0 to 5 added below are the values onContextItemSelected
						// switches on, so the two places must change together.
						AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
						String title = "";
						HashMap<String, Object> o = (HashMap<String, Object>) m_lvRecord
								.getItemAtPosition(info.position);
						String name = o.get("Name").toString();
						String number = o.get("PhoneNumber").toString();
						// The header shows the name, or the number when the name is empty.
						if (!"".equals(name))
							title = name;
						else
							title = number;
						System.out.println("Name=" + name);
						menu.setHeaderTitle(title);

						menu.add(0, 0, 0, "直拨");
						menu.add(0, 1, 1, "云通话");
						// Add-to-contacts is offered only when there is no real name: the name is
						// empty or equals the number.
						if ("".equals(name) || number.equals(name))
							menu.add(0, 2, 2, "添加到通讯录");
						menu.add(0, 3, 3, "删除通话记录");
						menu.add(0, 4, 4, "发送短信");
						menu.add(0, 5, 5, "取消");
					}
				});

	}

	@Override
	public void onResume() {
		System.out.println("dial activiy on resume");
		instance = this;

		// Reloads the account first so the display flag read next is current.
		LocalData.getInstance(this).loadUserAccount(this);
		if (LocalData.getInstance(this).getDisplay(this)) {
			m_btnDisplay.setBackgroundResource(R.drawable.bg_btn_display_on);
		} else {
			m_btnDisplay.setBackgroundResource(R.drawable.bg_btn_display_off);
		}

		// While the dial bar is visible the bottom bar stays hidden, as onTelInputChanged does for
		// non-empty input.
		LinearLayout layoutDial = (LinearLayout) findViewById(R.id.layoutDial);
		if (layoutDial.getVisibility() == View.VISIBLE) {
			TabActivity.showBottom(false);
		}

		// The record adapter is built only when the list is empty, so a type chosen from the popup
		// is kept when the screen resumes. If CallRecord has no records yet, refreshRecord is
		// asked to load them.
		if (m_lvRecord.getCount() == 0) {
			m_adpRecord = new CallRecordAdapter(this);
			m_adpRecord.UpdateRecordList(CallRecord.getList());
			m_lvRecord.setAdapter(m_adpRecord);
			m_adpRecord.notifyDataSetChanged();
			m_lvRecord.setSelection(0);

			if (CallRecord.getList().size() == 0) {
				CallRecord.refreshRecord(this);
			}
		}

		TextView tvBalance = (TextView) findViewById(R.id.tvBalance);
		// Shows the raw balance value; the UpdateBalance handler instead formats it with at most
		// two fraction digits.
		tvBalance.setText(UserInfo.balance + "元");

		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("dial activiy on pause");
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate and the generator built in initTone. The lock
		// keeps the release from running in the middle of playTone.
		if (m_broadcastReceiver != null) {
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
		synchronized (m_ToneGeneratorLock) {
			if (m_ToneGenerator != null) {
				m_ToneGenerator.release();
				m_ToneGenerator = null;
			}
		}
		super.onDestroy();
	}

	/** 粘贴号码 **/
	private void onPastePhoneNumber() {
		// Extracts a dialable number from the clipboard and puts it in the input field.
		ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		String strContent = "";
		try {
			// Any failure while reading the clipboard, such as no text being present, leaves
			// strContent empty and leads to the nothing-to-paste toast.
			strContent = cb.getText().toString();
		} catch (Exception e) {
		}
		Vibration(new long[] { 0, 35 }, -1);

		// 只有数字才认为是电话号码
		String strNumber = "";
		// Keeps digits only, so "0513-8765 4321" becomes "051387654321" before trimPhoneNumber and
		// validation.
		for (int i = 0; i < strContent.length(); i++) {
			char ch = strContent.charAt(i);
			if (ch >= '0' && ch <= '9')
				strNumber += ch;
		}

		strNumber = Utilis.trimPhoneNumber(strNumber);
		// A valid number goes into the input, which runs onTelInputChanged. Otherwise the toast
		// tells an empty clipboard apart from text that is not a valid number.
		if (Utilis.isCorrectPhoneNumber(strNumber))
			m_edtTel.setText(strNumber);
		else if ("".equals(strContent))
			Toast.makeText(this, "内存中没有可粘贴的电话号码", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, strContent + "不是正确的被叫号码", Toast.LENGTH_SHORT)
					.show();
	}

	/** 显示键盘按钮的提示 **/
	public void ShowKeypadTip() {
		// Builds and shows the tip only when none exists, so repeated calls while it is showing do
		// nothing.
		if (m_popwindowKeypadTip == null) {
			LayoutInflater mLayoutInflater = (LayoutInflater) TabActivity
					.getInstance().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View music_popunwindwow = mLayoutInflater.inflate(
					R.layout.popmenu_keypad, null);// 引入窗口配置文件
			m_popwindowKeypadTip = new PopupWindow(music_popunwindwow,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			View view = this.getWindow().getDecorView();
			// Not focusable, so the tip does not take key or touch focus from the lists
			// underneath.
			m_popwindowKeypadTip.setFocusable(false);
			m_popwindowKeypadTip.setOutsideTouchable(true);
			m_popwindowKeypadTip.setAnimationStyle(R.anim.ani_bottom_in);

			ImageButton btn = (ImageButton) music_popunwindwow
					.findViewById(R.id.btnKeypad);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The tip's button switches to tab 0, marks the keypad shown in the tab bar
					// and shows it; ShowKeypad(true) also dismisses this tip.
					TabActivity.getInstance().m_tabBar.showTabIndex(0);
					TabActivity.getInstance().m_tabBar.hideKeyPad(true);
					ShowKeypad(true);
				}
			});

			// 左下角，位于标签栏上方
			m_popwindowKeypadTip.showAtLocation(view, Gravity.BOTTOM
					| Gravity.LEFT, 10, TabActivity.getInstance().m_tabBar
					.getHeight());
		}
	}

	/** 隐藏键盘按钮的提示 **/
	public void HideKeypadTip() {
		if (m_popwindowKeypadTip != null) {
			m_popwindowKeypadTip.dismiss();
			m_popwindowKeypadTip = null;
		}
	}

	/** 显示键盘, 这个函数是对外函数 **/
	public void ShowKeypad(boolean b) {
		// Shows or hides the keypad and keeps the tip in step with it.
		LinearLayout l = (LinearLayout) findViewById(R.id.LinearLayoutKeyPad);
		l.setVisibility(b ? View.VISIBLE : View.GONE);

		// Hiding the keypad shows the tip that brings it back. Showing the keypad dismisses any
		// tip and clears the field, so a later hide builds a new one.
		if (b == false)
			ShowKeypadTip();
		else {
			if (m_popwindowKeypadTip != null) {
				m_popwindowKeypadTip.dismiss();
				m_popwindowKeypadTip = null;
			}
		}
	}

	/** 是否已经显示了键盘 **/
	public boolean IsKeypadShow() {
		// Keypad visibility is the single source for this state; the hide button and the scroll
		// listeners read or change it.
		LinearLayout l = (LinearLayout) findViewById(R.id.LinearLayoutKeyPad);
		return l.getVisibility() == View.VISIBLE;
	}

	/**
	 * 点击长按菜单处理事件
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Only menus built for the record list carry AdapterContextMenuInfo. The row is fetched
		// again from m_lvRecord at the menu's position.
		if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			@SuppressWarnings("unchecked")
			HashMap<String, Object> oo = (HashMap<String, Object>) m_lvRecord
					.getItemAtPosition(menuInfo.position);
			String name = oo.get("Name").toString();
			String phone = oo.get("PhoneNumber").toString();
			String ID = oo.get("ID").toString();
			@SuppressWarnings("unchecked")
			ArrayList<String> IDs = (ArrayList<String>) oo.get("IDs");

			switch (item.getItemId()) {
			case 0:
				// Ids 0 and 1 both call CallingActivity.MakeCall with the stored credentials and
				// differ only in the mode string, "zb" or "cb".
				CallingActivity.MakeCall(TabActivity.getInstance(),
						UserInfo.userName, UserInfo.passWord, phone, "zb");
				return true;
			case 1:
				CallingActivity.MakeCall(TabActivity.getInstance(),
						UserInfo.userName, UserInfo.passWord, phone, "cb");
				return true;
			case 2:
				Utilis.addContact(DialActivity.this, name, phone);
				return true;
			case 3:
				if (IDs != null)
					CallRecord.deleteCallRec(IDs);
				else
					CallRecord.deleteCallRec(ID);
				return true;
			case 4:
				// Opens an SMS composer for the number through ACTION_SENDTO with an empty body.
				// This case and the cancel item both end by returning false.
				Uri smsToUri = Uri.parse("smsto:" + phone);
				Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				mIntent.putExtra("sms_body", "");
				startActivity(mIntent);
				break;
			}
		}
		return false;
	}

	/** 通话记录分类选择悬浮框 **/
	private void showRecordMenu(View v) {
		// Opens a drop-down under the title for choosing which records to list, plus a paste
		// entry.
		View view = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_record_type, null);
		final ListView lv_group = (ListView) view.findViewById(R.id.lvGroup);
		lv_group.setCacheColorHint(0);
		if (m_popupWindow == null) {
			// Icons and labels are paired by index. Each map in groups holds a single
			// icon-id-to-label entry, and RecordTypeAdapter also receives both arrays.
			int[] keys = { R.drawable.ic_callall, R.drawable.ic_callmiss,
					R.drawable.ic_callin, R.drawable.ic_callout,
					R.drawable.ic_paste };

			String[] values = new String[] { "全  部", "未  接", "已  接", "呼  出",
					"粘贴号码" };

			ArrayList<HashMap<Integer, String>> groups = new ArrayList<HashMap<Integer, String>>();
			HashMap<Integer, String> iteMap;
			for (int i = 0; i < 5; i++) {
				iteMap = new HashMap<Integer, String>();
				iteMap.put(keys[i], values[i]);
				groups.add(iteMap);
			}
			RecordTypeAdapter groupAdapter = new RecordTypeAdapter(this,
					groups, keys, values);
			lv_group.setAdapter(groupAdapter);

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			m_popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		m_popupWindow.setFocusable(true);
		m_popupWindow.setOutsideTouchable(true);

		// A background drawable is set because PopupWindow dismisses on outside touches only when
		// it has a background on older platform versions.
		m_popupWindow.setBackgroundDrawable(new BitmapDrawable());

		m_popupWindow.showAsDropDown(v);
		lv_group.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView tv = (TextView) findViewById(R.id.tvTitle);

				// Maps the clicked position to the type passed to CallRecord.getList: 0 to "0", 1
				// to "3", 2 to "1", 3 to "2". Position 4 pastes instead and uses "-1" to skip the
				// reload.
				String strType = "0";

				if (tv != null) {
					if (position == 0) {
						strType = "0";
						tv.setText("通话记录"); // 更新标题
					} else if (position == 1) {
						strType = "3";
						tv.setText("未接来电"); // 更新标题
					} else if (position == 2) {
						strType = "1";
						tv.setText("已接来电"); // 更新标题
					} else if (position == 3) {
						strType = "2";
						tv.setText("呼出记录"); // 更新标题
					} else if (position == 4) {
						onPastePhoneNumber();
						strType = "-1";
					}

					if (!"-1".equals(strType) && m_adpRecord != null) {
						m_adpRecord.UpdateRecordList(CallRecord
								.getList(strType));
						m_adpRecord.notifyDataSetChanged();
					}
				}

				// The popup is dismissed after any choice, including paste.
				if (m_popupWindow != null)
					m_popupWindow.dismiss();
			}
		});
	}

	/**
	 * 初始化拨号键盘上的按钮
	 */
	private void initKeyButtons() {
		// Digits are inserted only on ACTION_UP, so each tap adds one. Returning false leaves the
		// event unconsumed, so the button still handles its own pressed state.
		OnTouchListener touch = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int keyIndex = 0;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					switch (v.getId()) {
					case R.id.btnKey1: {
						keyIndex = 1;
						insertInputNumber("1");
						break;
					}
					case R.id.btnKey2: {
						keyIndex = 2;
						insertInputNumber("2");
						break;
					}
					case R.id.btnKey3: {
						keyIndex = 3;
						insertInputNumber("3");
						break;
					}
					case R.id.btnKey4: {
						keyIndex = 4;
						insertInputNumber("4");
						break;
					}
					case R.id.btnKey5: {
						keyIndex = 5;
						insertInputNumber("5");
						break;
					}
					case R.id.btnKey6: {
						keyIndex = 6;
						insertInputNumber("6");
						break;
					}
					case R.id.btnKey7: {
						keyIndex = 7;
						insertInputNumber("7");
						break;
					}
					case R.id.btnKey8: {
						keyIndex = 8;
						insertInputNumber("8");
						break;
					}
					case R.id.btnKey9: {
						keyIndex = 9;
						insertInputNumber("9");
						break;
					}
					case R.id.btnKey0: {
						keyIndex = 0;
						insertInputNumber("0");
						break;
					}
					}
					// The font size is recalculated after every key release.
					updateInputNumberTextSize();
				}
				return false;
			}
		};

		((ImageButton) findViewById(R.id.btnKey0)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey1)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey2)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey3)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey4)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey5)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey6)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey7)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey8)).setOnTouchListener(touch);
		((ImageButton) findViewById(R.id.btnKey9)).setOnTouchListener(touch);

		ImageButton btnContact = (ImageButton) findViewById(R.id.btnContact);
		btnContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds the typed number as a new contact with no name. Empty input is ignored and
				// an invalid number gets a toast.
				String s = m_edtTel.getText().toString();
				if (s.length() > 0) {
					if (Utilis.isCorrectPhoneNumber(s)) {
						Utilis.addContact(DialActivity.this, "", s);
					} else {
						Toast.makeText(DialActivity.this,
								"'" + s + "'不是正确的电话号码",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		ImageButton btnDelte = (ImageButton) findViewById(R.id.btnDelete);
		btnDelte.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String s = m_edtTel.getText().toString();
				if (s.length() > 0) {
					// Deletes the character before the cursor, or the last character when the
					// cursor is at 0. For example, "12345" with the cursor at 3 becomes "1245".
					int index = m_edtTel.getSelectionStart();
					if (index > 0) {
						m_edtTel.getText().delete(index - 1, index);
					} else {
						m_edtTel.getText().delete(s.length() - 1, s.length());
					}
					s = m_edtTel.getText().toString();
					updateInputNumberTextSize();
					// Every successful delete also calls TabActivity.updateTabSettingDisableTick.
					TabActivity.updateTabSettingDisableTick();
				}
			}
		});

		btnDelte.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press removes everything before the cursor and keeps the rest. "12345"
				// with the cursor at 3 becomes "45"; with the cursor at 0 the whole field is
				// cleared.
				int index = m_edtTel.getSelectionStart();
				System.out.println("Delete on long click start=" + index);
				String s = m_edtTel.getText().toString();
				if (s == null || "".equals(s)) {
				} else
					s = index > 0 ? s.substring(index, s.length()) : "";
				m_edtTel.setText(s);
				updateInputNumberTextSize();
				Vibration(new long[] { 0, 35 }, -1);
				return false;
			}
		});
	}

	/** 按键声音与振动 **/
	private AudioManager m_audioManager = null;
	private ToneGenerator m_ToneGenerator;
	/**
	 * Guards m_ToneGenerator, which initTone creates, playTone uses and onDestroy releases and
	 * nulls.
	 */
	private Object m_ToneGeneratorLock = new Object();
	/**
	 * Cached from the system dialing-tone setting by initTone; when false, no generator is
	 * created.
	 */
	private boolean m_DTMFToneEnabled = false; // 是否使用按键声音
	private Vibrator vibrator = null; // 震动器

	public void Vibration(long[] pattern, int repeat) {
	}

	private void initTone() {
		try {
			// Reads the system tone-when-dialing setting, taking 1 (on) when it is absent. Only
			// when it is on is a generator created at maximum volume on the DTMF stream, and the
			// volume keys are bound to that stream.
			m_DTMFToneEnabled = Settings.System.getInt(
					getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
			synchronized (m_ToneGeneratorLock) {
				if (m_DTMFToneEnabled && m_ToneGenerator == null) {
					m_ToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
					setVolumeControlStream(AudioManager.STREAM_DTMF);
				}
			}
		} catch (Exception e) {
			// On any failure, tones are turned off and the generator dropped, so playTone returns
			// without sound.
			e.printStackTrace();
			m_DTMFToneEnabled = false;
			m_ToneGenerator = null;
		}
	}

	private void playTone(int tone) {
		// The AudioManager is fetched once, on first use.
		if (m_audioManager == null)
			m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// 判断是静音还是振动模式取决是否播放声音
		int ringerMode = m_audioManager.getRingerMode();
		// Silent mode plays nothing; vibrate mode calls Vibration with a 35 ms pattern instead of
		// a tone.
		if (ringerMode == AudioManager.RINGER_MODE_SILENT)
			return;
		if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
			Vibration(new long[] { 0, 35 }, -1);
			return;
		}

		synchronized (m_ToneGeneratorLock) {
			if (m_ToneGenerator == null)
				return;
			final int DTMF_DURATION_MS = 120;
			// Tones 0 to 9 map to the DTMF digits and 10 to 12 to the three other generator tones;
			// any other value plays nothing. Each tone lasts 120 ms.
			switch (tone) {
			case 0:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_0, DTMF_DURATION_MS);
				break;
			case 1:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_1, DTMF_DURATION_MS);
				break;
			case 2:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_2, DTMF_DURATION_MS);
				break;
			case 3:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_3, DTMF_DURATION_MS);
				break;
			case 4:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_4, DTMF_DURATION_MS);
				break;
			case 5:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_5, DTMF_DURATION_MS);
				break;
			case 6:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_6, DTMF_DURATION_MS);
				break;
			case 7:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_7, DTMF_DURATION_MS);
				break;
			case 8:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_8, DTMF_DURATION_MS);
				break;
			case 9:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_9, DTMF_DURATION_MS);
				break;
			case 10:
				m_ToneGenerator.startTone(ToneGenerator.TONE_SUP_DIAL, DTMF_DURATION_MS);
				break;
			case 11:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_S, DTMF_DURATION_MS);
				break;
			case 12:
				m_ToneGenerator.startTone(ToneGenerator.TONE_DTMF_P, DTMF_DURATION_MS);
				break;
			}
		}
	}

	/**
	 * 选择关键字（每次输入号码后都会执行）
	 */
	private void onTelInputChanged() {
		// Runs after every change to m_edtTel and updates the search filter, the visible panels
		// and the location hint.
		String inputNumber = m_edtTel.getText().toString();

		TextView textViceAddress = (TextView) m_layoutCall
				.findViewById(R.id.tvAddress);

		boolean isDelete = false;

		// A shorter text than last time counts as a deletion, e.g. going from "1381" to "138".
		if (m_sPrevTelNumber.length() > inputNumber.length()) {
			isDelete = true;
		}

		m_sPrevTelNumber = inputNumber;

		// Copying the text into m_phoneNumberView starts the contact filter. Its results arrive
		// later in ContactFilter.publishResults, which switches between m_lvSearchResult and
		// m_layoutDialTip.
		if (m_adpSearch != null)
			m_phoneNumberView.setText(inputNumber);

		// Empty input restores the idle screen: tip shown, call bar and results hidden, bottom bar
		// shown, default label, and m_r00 shown in place of m_r01.
		if ("".equals(inputNumber)) {
			m_layoutCall.setVisibility(View.GONE);
			m_lvSearchResult.setVisibility(View.GONE);
			m_layoutDialTip.setVisibility(View.VISIBLE);

			TabActivity.showBottom(true);
			textViceAddress.setText("呼叫");
			m_r00.setVisibility(View.VISIBLE);
			m_r01.setVisibility(View.GONE);
		} else {
			m_layoutCall.setVisibility(View.VISIBLE);
			TabActivity.showBottom(false);

			String strAddress = "";

			// No lookup is done below 3 characters or after a deletion. Numbers with a "00" prefix
			// are looked up by PhoneCodeArea.
			if (inputNumber == null || inputNumber.length() < 3)
				strAddress = "";
			else if (isDelete)
				strAddress = "";
			else if (inputNumber.startsWith("00")) {
				PhoneCodeArea.PhoneAreaCallback countryArea = PhoneCodeArea
						.QueryPhonCounryArea(inputNumber);
				if (countryArea != null)
					strAddress = countryArea.cardName;
			} else if (inputNumber.length() == 3) {
				if (inputNumber.startsWith("1"))
					strAddress = Utilis.getPhoneProvider(inputNumber);
				else if (inputNumber.startsWith("0")) {
					String str = Utilis.getPhoneAddress(inputNumber);
					if (!"".equals(str))
						strAddress = str;
					else if (isDelete)
						strAddress = "本地电话";
				}
			} else {
				// Longer input tries getPhoneAddress first. If that fails for a number starting
				// with 1, input of 7 to 10 digits is padded with zeros to 11 and retried, so
				// "1381234" is looked up as "13812340000". Input of 12 or more digits gets no
				// padding, and shorter input gets the provider.
				String str = Utilis.getPhoneAddress(inputNumber);
				if (!"".equals(str))
					strAddress = str;
				else if (inputNumber.startsWith("1")) {
					String v = "";
					if (inputNumber.length() >= 7) {
						int len = 11 - inputNumber.length();
						for (int i = 0; i < len; i++)
							v += "0";
						v = Utilis.getPhoneAddress(inputNumber + v);
						if (!"".equals(v))
							strAddress = v;
					} else
						strAddress = Utilis.getPhoneProvider(inputNumber);
				}
			}
			// The label is rewritten only when a lookup found something, otherwise it keeps its
			// old text. The fixed labels for "8001" and "8002" therefore apply only when a lookup
			// already succeeded for them.
			if (!"".equals(strAddress)) {
				if (inputNumber.length() == 4 && "8002".equals(inputNumber))
					strAddress = "在线语音测试";
				if (inputNumber.length() == 4 && "8001".equals(inputNumber))
					strAddress = "在线客服热线";
				textViceAddress.setText(strAddress);
			}

			// The first non-empty input swaps m_r00 for m_r01; later calls find m_r00 hidden and
			// leave both alone.
			if (m_r00.getVisibility() == View.VISIBLE) {
				m_r01.setVisibility(View.VISIBLE);
				m_r00.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Add the digits in str to the number displayed in m_edtTel.
	 */
	public void insertInputNumber(String str) {
		// Inserts at the cursor, or appends when the cursor is absent (negative) or at the end.
		// The text change then runs onTelInputChanged.
		if (m_edtTel != null) {
			int start = m_edtTel.getSelectionStart();
			if (start < 0 || start >= m_edtTel.length())
				m_edtTel.append(str);
			else
				m_edtTel.getText().insert(start, str);
		}
	}

	/**
	 * 根据号码长度实时调整字体大小
	 */
	private void updateInputNumberTextSize() {
		try {
			String inputNumber = m_edtTel.getText().toString();
			// Above 11 characters the size is 34 - (length - 9), so 12 characters give 31 and 13
			// give 30; 11 or fewer use 34.
			if (inputNumber != null && inputNumber.length() > 11) {
				float nSize = 34 - (inputNumber.length() - 9);
				m_edtTel.setTextSize(nSize);
			} else
				m_edtTel.setTextSize(34);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Time of the last Back press in milliseconds. Starting at 0 makes the first press always show
	 * the prompt.
	 */
	long m_prevBackTick = 0;

	/**
	 * 响应点击手机Back按钮事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.out.println("SettingActivity Back");
			long Tick = System.currentTimeMillis();
			// A second press within 3000 ms exits the app: presses at t and t+2000 exit, while
			// presses at t and t+4000 only show the prompt twice. The tick is updated on every
			// press, and returning true keeps Back from its default handling.
			if (Tick - m_prevBackTick > 3000)
				Toast.makeText(TabActivity.getInstance(),
						"再按一次退出" + getString(R.string.app_name),
						Toast.LENGTH_SHORT).show();
			else
				MyApplication.getApp().exit();
			m_prevBackTick = Tick;
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * 更新模糊搜索到的联系人ListView的适配器
	 */
	private class SearchContactAdapter extends BaseAdapter implements Filterable {

		private Context m_context;
		private ArrayList<HashMap<String, Object>> adapterArrayList;
		private LayoutInflater layoutInflater;
		private ViewItem viewitem;

		public SearchContactAdapter(Context context) {
			m_context = context;
		}

		/**
		 * Copies only the list: the contact maps stay shared with ContactList, and ContactFilter
		 * writes LetterIndex into them.
		 */
		public void updateContactList(ArrayList<HashMap<String, Object>> table) {
			adapterArrayList = new ArrayList<HashMap<String, Object>>();
			adapterArrayList.addAll(table);
		}

		@Override
		public int getCount() {
			return adapterArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return adapterArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 带选择框的ListView
		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			// Rows are reused through the ViewItem tag, so every field is set on each call to
			// clear values left from an earlier row.
			if (convertView == null) {
				layoutInflater = (LayoutInflater) m_context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(
						R.layout.list_item_dial_search, null, false);

				viewitem = new ViewItem();

				viewitem.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				viewitem.tvPhoneNumber = (TextView) convertView
						.findViewById(R.id.tvPhoneNumber);
				viewitem.tvPY = (TextView) convertView.findViewById(R.id.tvPY);
				viewitem.tvAddress = (TextView) convertView
						.findViewById(R.id.tvAddress);
				viewitem.imageMore = (ImageView) convertView.findViewById(R.id.imageMore);

				convertView.setTag(viewitem);
			} else {
				viewitem = (ViewItem) convertView.getTag();
			}
			Object nameObject = adapterArrayList.get(position).get("Name");
			Object phoneObject = adapterArrayList.get(position).get("PhoneNumber");
			String strName = "";
			String strPhone = "";

			if(nameObject != null)
				strName = nameObject.toString();
			if(phoneObject != null)
				strPhone = phoneObject.toString();

			try {
				viewitem.tvName.setText(strName);
			} catch (Exception e1) {
				viewitem.tvName.setText("");
			}

			viewitem.tvName.setFocusable(false);

			viewitem.imageMore.setOnClickListener(new OnClickListener() { // 符号‘+’，查找该联系人在列表中的位置

				@Override
				public void onClick(View v) {
					Object nameObject = adapterArrayList.get(position).get("Name");
					Object phoneObject = adapterArrayList.get(position).get("PhoneNumber");
					String strName = "";
					String strPhone = "";

					if(nameObject != null)
						strName = nameObject.toString();

					if(phoneObject != null)
						strPhone = phoneObject.toString();

					int listIndex = -1;
					if(adapterArrayList != null) {
						HashMap<String, Object> item;
						for (int i = 0; i < adapterArrayList.size(); i++) {
							item = adapterArrayList.get(i);

							String phoneNumber = "";
							if (item != null)
								phoneNumber = String.valueOf(item.get("PhoneNumber"));

							if (phoneNumber.equals(strPhone)) {
								listIndex = i;
								break;
							}
						}
					}
				}
			});

			// If the typed digits occur in the number, that part is coloured. For example, number
			// "13812345678" with input "234" colours characters 4 to 7.
			String s = m_edtTel.getText().toString();
			if (s != null && !s.equals("")) { // 如果在拨号盘输入了数字
				int index = strPhone.indexOf(s);
				if (index > -1) {
					SpannableStringBuilder style = new SpannableStringBuilder(
							strPhone);

					style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dial_match_color)),
							index, s.length() + index,
							Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					viewitem.tvPhoneNumber.setText(style);
				} else {
					try {
						// Otherwise, once a filter pass has built letterList, each position in the
						// row's LetterIndex colours one character of the name. Exceptions are only
						// printed, so the row still shows its number.
						if(mFilter != null && mFilter.letterList != null) {
							ArrayList<Integer> SeacherLetterIndex = (ArrayList<Integer>)adapterArrayList.get(position).get("LetterIndex");

							SpannableStringBuilder style = new SpannableStringBuilder(
									adapterArrayList.get(position).get("Name").toString());

							if(SeacherLetterIndex != null) {
								for(Integer item : SeacherLetterIndex) {
									style.setSpan(
											new ForegroundColorSpan(getResources().getColor(R.color.dial_match_color)),
											item,
											item+1,
											Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
								}
							}
							viewitem.tvName.setText(style);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					viewitem.tvPhoneNumber.setText(strPhone);
				}
			} else {
				viewitem.tvPhoneNumber.setText(strPhone);
			}
			try {
				// A missing PY or Address ends this block and blanks the PY label.
				viewitem.tvPY.setText(adapterArrayList.get(position).get("PY").toString());
				viewitem.tvAddress.setText(adapterArrayList.get(position).get("Address").toString());
			} catch (Exception e1) {
				viewitem.tvPY.setText("");
			}
			viewitem.tvPhoneNumber.setFocusable(false);
			viewitem.tvPY.setFocusable(false);
			return convertView;
		}

		public class ViewItem {
			public TextView tvName;
			public TextView tvPhoneNumber;
			public TextView tvPY;
			public TextView tvAddress;
			public ImageView imageMore;
		}

		/**
		 * Created once and reused, so getView can read the letterList left by the last filtering
		 * pass.
		 */
		private ContactFilter mFilter = null;

		@Override
		public Filter getFilter() {
			if(mFilter == null) {
				mFilter = new ContactFilter();
			}
			return mFilter;
		}
		/**
		 * 按号码包含或拼音字母匹配过滤联系人，拼音匹配的按匹配类型排序
		 */
		private class ContactFilter extends Filter {

			/**
			 * Copy of adapterArrayList taken on the first filtering call. Every later call
			 * searches this copy rather than the published matches, so shortening the input widens
			 * the results again.
			 */
			private ArrayList<Map<String, Object>> mUnfilteredData;
			public ArrayList<ArrayList<Integer>> letterList = null;

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {

				// letterList is reset on each run and then rebuilt from the prefix by
				// Utilis.getNumberToCharArray; getView reads it.
				if(letterList != null)
					letterList.clear();
				letterList = null;

				FilterResults results = new FilterResults();

				if( mUnfilteredData == null ) {
					mUnfilteredData = new ArrayList<Map<String, Object>>(adapterArrayList);
				}

				// An empty prefix yields null values and a count of 0, so publishResults keeps the
				// current list but invalidates it.
				if( prefix == null || prefix.length() == 0 ) {
					results.values = null;
					results.count = 0;
				} else {
					String prefixString = prefix.toString();
					int i = 0;
					ArrayList<Map<String, Object>> newValues;
					newValues = new ArrayList<Map<String, Object>>();

					int FirshFullLetterIndex = 0;
					int FirshLetterNoFullIndex = 0;
					int FirshLetterOtherIndex = 0;
					int FirshNumberIndex = 0;

					if (prefixString != null) {
						letterList = Utilis.getNumberToCharArray(prefixString);
						System.out.println("Dial letterlist=" + letterList);
						ArrayList<Map<String, Object>> unfilteredValues = mUnfilteredData;

						int count = unfilteredValues.size();

						newValues = new ArrayList<Map<String, Object>>(count);

						Map<String, Object> h;
						ArrayList<Integer> letterIndex = null;
						// Each contact matches first by its number containing the prefix, ignoring
						// case. Failing that, getPinyOnLetterIndex is tried, and its result holds
						// a match kind at [0] and letter positions at [1].
						for (; i < count; i++) {
							h = unfilteredValues.get(i);
							if (null != h) {
								if (h.get("PhoneNumber").toString().toLowerCase().indexOf(prefixString.toLowerCase()) > -1) {
									newValues.add(h); // 将电话与前缀匹配成功的项加入过滤列表
								} else if (letterList != null) {
									Object[] searchList = Utilis.getPinyOnLetterIndex(h.get("PY").toString(), letterList);
									if (null != searchList) {
										try {
											letterIndex = (ArrayList<Integer>) searchList[1];
										} catch (Exception e) {
											e.printStackTrace();
										}
										// LetterIndex is stored on the shared contact map, which
										// is where getView reads it.
										h.put("LetterIndex", letterIndex);
										// The counters mark where each group ends. Kind 0 is
										// inserted at the front, kind 1 after all kind 0 entries,
										// and so on, with other kinds after kind 3; within a group
										// later contacts come first. Number matches are appended
										// and stay last, since pinyin inserts never go past
										// FirshNumberIndex. Arrivals A (kind 1), B (number), C
										// (kind 0), D (kind 1) give C, D, A, B.
										if (searchList[0].equals(0)) {
											newValues.add(0, h);
											FirshFullLetterIndex++;
											FirshLetterNoFullIndex++;
											FirshLetterOtherIndex++;
											FirshNumberIndex++;
										} else if (searchList[0].equals(1)) {
											newValues.add(FirshFullLetterIndex, h);
											FirshLetterNoFullIndex++;
											FirshLetterOtherIndex++;
											FirshNumberIndex++;
										} else if (searchList[0].equals(2)) {
											newValues.add(FirshLetterNoFullIndex, h);
											FirshLetterOtherIndex++;
											FirshNumberIndex++;
										} else if (searchList[0].equals(3)) {
											newValues.add(FirshLetterOtherIndex, h);
											FirshNumberIndex++;
										} else {
											newValues.add(FirshNumberIndex, h);
										}
									}
								}
							}
						}

						results.values = newValues;
						results.count = newValues.size();
					}
				}
				return results;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Null values, from an empty prefix, leave adapterArrayList unchanged.
				if (results.values != null)
					adapterArrayList = (ArrayList<HashMap<String, Object>>) results.values;
				String s = m_edtTel.getText().toString();
				// With matches, the result list replaces the dial tip; with none, the tip comes
				// back. Both apply only to non-empty input, because onTelInputChanged handles the
				// empty case.
				if (results.count > 0) {
					notifyDataSetChanged();
					if (s.length() > 0) {
						m_layoutDialTip.setVisibility(View.GONE);
						m_lvSearchResult.setVisibility(View.VISIBLE);
					}
				} else {
					notifyDataSetInvalidated();
					if (s.length() > 0) {
						m_lvSearchResult.setVisibility(View.GONE);
						m_layoutDialTip.setVisibility(View.VISIBLE);
					}
				}
			}

		}
	}

	/**
	 * 更新通话记录列表的适配器
	 */
	private class CallRecordAdapter extends BaseAdapter {
		private Context m_context;
		private ArrayList<HashMap<String, Object>> m_adapterArrayList = null;
		private LayoutInflater layoutInflater;
		private ViewItem viewitem;

		public CallRecordAdapter(Context context) {
			m_context = context;
		}

		/**
		 * Copies the table into a new list before swapping it in, so later changes to the source
		 * list do not change this adapter's rows.
		 */
		public void UpdateRecordList(ArrayList<HashMap<String, Object>> table) {
			ArrayList<HashMap<String, Object>> temparray = new ArrayList<HashMap<String, Object>>();
			temparray.addAll(table);
			m_adapterArrayList = temparray;
		}

		@Override
		public int getCount() {
			return m_adapterArrayList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_adapterArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 带选择框的ListView
		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			if (convertView == null) {
				layoutInflater = (LayoutInflater) m_context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.list_item_record,
						null, false);

				viewitem = new ViewItem();

				viewitem.imageType = (ImageView) convertView
						.findViewById(R.id.imageType);
				viewitem.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				viewitem.tvCount = (TextView) convertView
						.findViewById(R.id.tvCount);
				viewitem.tvPhoneNumber = (TextView) convertView
						.findViewById(R.id.tvMobile);
				viewitem.tvCallTime = (TextView) convertView
						.findViewById(R.id.tvCallTime);
				viewitem.tvAddress = (TextView) convertView
						.findViewById(R.id.tvAddress);
				viewitem.tvCallDir = (TextView) convertView
						.findViewById(R.id.tvCallDir);

				convertView.setTag(viewitem);
			} else {
				viewitem = (ViewItem) convertView.getTag();
			}

			viewitem.tvCallTime.setText(m_adapterArrayList.get(position).get(
					"Time").toString());

			// 设置类型图标
			String calltype = "";
			if (m_adapterArrayList.get(position).get("CallType") != null)
				calltype = m_adapterArrayList.get(position).get("CallType")
						.toString();

			// Types "1", "3" and "2" choose their icons as the inline comments say; any other or
			// missing type uses the all-calls icon.
			if ("1".equals(calltype)) // Income
				viewitem.imageType.setBackgroundResource(R.drawable.ic_callin);
			else if ("3".equals(calltype)) // Missing
				viewitem.imageType.setBackgroundResource(R.drawable.ic_callmiss);
			else if ("2".equals(calltype)) // Outgoing
				viewitem.imageType.setBackgroundResource(R.drawable.ic_callout);
			else
				// All
				viewitem.imageType.setBackgroundResource(R.drawable.ic_callall);

			// Type "3" rows are drawn red. Other rows are set back to the colour list because
			// recycled views keep the colours of their previous row.
			if ("3".equals(calltype)) { // 未接来电红色显示
				viewitem.tvAddress.setTextColor(Color.rgb(255, 0, 0));
				viewitem.tvName.setTextColor(Color.rgb(255, 0, 0));
				viewitem.tvCallDir.setTextColor(Color.rgb(255, 0, 0));
			} else {
				ColorStateList csl = getBaseContext().getResources().getColorStateList(R.color.color_callrec_name);
				viewitem.tvAddress.setTextColor(csl);
				viewitem.tvName.setTextColor(csl);
				viewitem.tvCallDir.setTextColor(csl);
			}

			Object strAddressObject = m_adapterArrayList.get(position).get("Address");
			Object strShowTimeObject = m_adapterArrayList.get(position).get("CallDir");
			String strAddress = "";
			String strShowTime = "";

			if(strAddressObject != null)
				strAddress = strAddressObject.toString();
			if(strShowTimeObject != null)
				strShowTime = strShowTimeObject.toString();

			if (strAddress != null)
				viewitem.tvAddress.setText(strAddress);
			if (strShowTime != null)
				viewitem.tvCallDir.setText(strShowTime);

			Object nameObject = m_adapterArrayList.get(position).get("Name");
			Object phoneObject = m_adapterArrayList.get(position).get("PhoneNumber");
			@SuppressWarnings("unchecked")
			ArrayList<String> ids = (ArrayList<String>) m_adapterArrayList.get(position).get("IDs");

			String strName = "";
			String strPhone = "";

			if(nameObject != null)
				strName = nameObject.toString();
			if(phoneObject != null)
				strPhone = phoneObject.toString();
			// An empty name falls back to the number, so tvName is blank only when the number is
			// blank too.
			if("".equals(strName))
				strName = strPhone;

			try {
				viewitem.tvName.setText(strName);
			} catch (Exception e) {
				viewitem.tvName.setText(strPhone);
			}

			viewitem.tvPhoneNumber.setText(strPhone);
			viewitem.tvPhoneNumber.setFocusable(false);
			viewitem.tvName.setFocusable(false);

			// "(n)" appears only when IDs holds more than one id: 3 ids show "(3)", while one id
			// or no list hides the count.
			if (ids == null)
				viewitem.tvCount.setVisibility(View.GONE);
			else {
				viewitem.tvCount.setVisibility(View.VISIBLE);
				if (ids.size() > 1)
					viewitem.tvCount.setText("(" + ids.size() + ")");
				else
					viewitem.tvCount.setVisibility(View.GONE);
			}
			return convertView;
		}

		public class ViewItem {
			public ImageView imageType;
			public TextView tvCount;
			public TextView tvName;
			public TextView tvPhoneNumber;
			public TextView tvCallTime;
			public TextView tvAddress; // 行政区划
			public TextView tvCallDir; // 呼叫方向（呼出、呼入）
		}
	}

	/**
	 * Handles the four actions registered in onCreate. Only ContactList.Update runs two blocks: it
	 * rebuilds the search adapter and also posts message 2.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Clears the input, which returns the screen to its idle state through
			// onTelInputChanged.
			if (action.equals("Call.ZB.Exit"))
				m_edtTel.setText("");

			if (action.equals("UpdateBalance")) {
				TextView tvBalance = (TextView) findViewById(R.id.tvBalance);
				// Formats the balance with at most two fraction digits, e.g. 3.5 as "3.5", using
				// the default locale.
				NumberFormat ddf1 = NumberFormat.getNumberInstance();
				ddf1.setMaximumFractionDigits(2);
				String value = ddf1.format(UserInfo.balance);
				tvBalance.setText("" + value + "元");

				String tip = "";
				SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd");
				// A formatting failure, such as a missing date, only drops that line from the tip.
				try {
					tip += "余额有效期:" + sfd.format(UserInfo.expiration_date);
					tip += "\r\n";
				} catch (Exception e) {
				}

				// The VIP date line is added only for levels above USER_NORMAL.
				if(UserInfo.level > UserInfo.USER_NORMAL) {
					try {
						tip += "VIP有效期:" + sfd.format(UserInfo.vip_date);
						tip += "\r\n";
					} catch (Exception e) {
					}
				}

				// Accounts other than "public" get two time estimates: balance*10 minutes and
				// balance/0.15 minutes, each split into hours and minutes. The 0.01 added before
				// truncating lets a result just under a whole number, like 124.999, count as 125.
				// For a balance of 12.5 this gives 125 minutes (2 hours 5 minutes) and 83 minutes
				// (1 hour 23 minutes).
				if(!"public".equals(UserInfo.userName) && UserInfo.userName != null){
					try {
						long balance = (long) (UserInfo.balance*10 + 0.01);
						long ih = balance/60;
						long im = balance%60;
						String sv = "";
						if(ih > 0)
							sv += ih + "小时";
						if(im > 0)
							sv += im + "分钟";
						// When both parts are zero the estimate reads as zero minutes rather than
						// an empty string.
						if("".equals(sv))
							sv = "0分钟";
						tip += "直拨:" + sv;
						tip += "\r\n";
						balance = (long) (UserInfo.balance/0.15 + 0.01);
						ih = balance/60;
						im = balance%60;
						sv = "";
						if(ih > 0)
							sv += ih + "小时";
						if(im > 0)
							sv += im + "分钟";
						if("".equals(sv))
							sv = "0分钟";
						tip += "云通话:" + sv;
						tip += "\r\n";
						tip += "余额:" + value + "元";
					} catch (Exception e) {
					}
				} else {
					tip += "余额:" + value + "元";
				}
				Toast.makeText(DialActivity.this,
						tip,
						Toast.LENGTH_LONG).show();
			}

			// Rebuilds the search adapter from the current ContactList table and reruns
			// onTelInputChanged, so the current input is filtered against the new contacts.
			if (action.equals("ContactList.Update") && m_adpSearch != null) {
				System.out.println("Recv broadcast contact list update");

				m_adpSearch = new SearchContactAdapter(DialActivity.this);
				m_adpSearch.updateContactList(ContactList.getSearchTable());

				m_phoneNumberView.setAdapter(m_adpSearch);

				m_lvSearchResult.setAdapter(m_adpSearch);
				m_adpSearch.notifyDataSetChanged();

				onTelInputChanged();
			}
			String receivedAction = intent.getAction();

			// Posts message 3 when this update follows a refresh started by message 2, otherwise
			// message 1; the flag is cleared either way.
			if (receivedAction.equals("CallRecord.Update")) {
				if (!m_refreshSameType)
					m_handerSelf.sendEmptyMessage(1);
				else
					m_handerSelf.sendEmptyMessage(3);
				m_refreshSameType = false;
				System.out.println("## DialActivity recv broadcast: CallRecord.Update ");
			}
			// A contact update also asks for a record refresh through message 2.
			if (receivedAction.equals("ContactList.Update")) {
				m_handerSelf.sendEmptyMessage(2);
				System.out.println("## DialActivity recv broadcast: ContactList.Update ");
			}
		}
	}
}
