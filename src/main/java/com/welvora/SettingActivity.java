/*
 * Shows the account's settings screen as a sectioned list, and routes each tap by the entry's
 * label to another screen, a web page, a balance refresh or an update check. The list is rebuilt
 * when the loaded account name differs from the one last shown, when the change-account screen
 * returns result 1, and when an "UpdateBalance" broadcast arrives, which also closes the balance
 * dialog. The update check reads a link id from a raw resource and queries the server on a worker
 * thread, which reports through m_handerCheckUpdate. When a package URL comes back, a
 * FileDownloader reports through m_handerDownload and ends in an install prompt. Both flows share
 * m_progressDlg, which is nulled on cancel or finish, so every handler checks it before use.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvora.tool.FileDownloader;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.util.EncodingUtils;

public class SettingActivity extends Activity {
	/**
	 * Sent as the version parameter to GetUpdateInfo and to the about and feedback page URLs.
	 */
	public static final String version = "20160116";
	private ListView m_listView;
	private SettingListAdapter m_adapter;
	private View m_bottomBar;
	/**
	 * Read from the launch intent's "Update" extra in onCreate; used only when the user declines
	 * the install, which then closes the screen.
	 */
	private boolean m_update = false;
	private MyBroadcastReceiver m_broadcastReceiver = null;
	/**
	 * The account name the current list was built for; it starts empty, so the first onResume
	 * rebuilds the list unless the loaded name is also empty.
	 */
	private String m_userName = "";

	/**
	 * The downloader and thread are non-null while an update check or download is running;
	 * onUpdateClick starts a new thread only when m_threadUpdateInfo is null.
	 */
	private FileDownloader m_fileDownloader = null;
	private Thread m_threadUpdateInfo = null;
	/**
	 * A single dialog shared by the balance refresh and the update flow; the most recently opened
	 * one replaces the reference.
	 */
	private ProgressDialog m_progressDlg = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		// 处理回退
		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.linearLayoutBack);
		layoutBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});

		// 退出按钮
		// 底部退出按扭
		m_bottomBar = LayoutInflater.from(this).inflate(R.layout.view_setting_exit, null);
		Button btnExit = (Button) m_bottomBar.findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The credentials are cleared and saved before the app exits, so the next launch
				// starts with no account.
				UserInfo.userName = "";
				UserInfo.passWord = "";
				LocalData.getInstance(SettingActivity.this).saveUserAccout(SettingActivity.this);

				Intent intent = new Intent(SettingActivity.this, Main.class);
				startActivity(intent);
				MyApplication.getApp().exit();
			}
		});

		// 初始化表
		m_listView = (ListView) findViewById(R.id.listView);
		m_listView.setCacheColorHint(0);
		m_listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				System.out.println("Item pos=" + position + ", l=" + l);
				SettingListAdapter.ListItem item = (SettingListAdapter.ListItem) (m_listView.getItemAtPosition(position));
				// Tapping an entry clears its new badge; the change only shows after
				// notifyDataSetChanged.
				if (item.isNew) {
					item.isNew = false;
					m_adapter.notifyDataSetChanged();
				}

				// Taps are routed by comparing label text, so each label here must match the
				// string added in SettingListAdapter exactly. Cancelling the balance dialog only
				// drops the reference; otherwise the UpdateBalance receiver dismisses it.
				if ("刷新余额".equals(item.text)) {
					m_progressDlg = new ProgressDialog(SettingActivity.this);
					m_progressDlg.setMessage("正在刷新余额");
					m_progressDlg.setIndeterminate(true);
					m_progressDlg.setCancelable(true);
					m_progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {
							m_progressDlg = null;
						}

					});
					m_progressDlg.show();
					Utilis.UpdateUserBalance();

				}
				// Created on every tap; only the web-page entries below use it, to build their
				// URLs from GetApiPath("md5").
				WebApi api = new WebApi();
				if ("拨打设置".equals(item.text)) {
					Intent intent = new Intent(SettingActivity.this, DialCfgActivity.class);
					startActivity(intent);
				}
				if ("本地区号".equals(item.text)) {
					Intent intent = new Intent(SettingActivity.this, LocalAreaActivity.class);
					startActivity(intent);
				}
				if ("云通讯录".equals(item.text)) {
					Intent intent = new Intent(SettingActivity.this, ContactBkpActivity.class);
					startActivity(intent);
				}
				if ("最新消息".equals(item.text)) {
					Intent intent = new Intent(SettingActivity.this, MsgActivity.class);
					startActivity(intent);
				}
				if ("更改账号".equals(item.text)) {
					Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
					intent.putExtra("ChangeUser", "true");
					// Request code 100 is matched in onActivityResult to rebuild the list for the
					// new account.
					startActivityForResult(intent, 100);
				}
				if ("修改密码".equals(item.text)) {
					Intent intent = new Intent(SettingActivity.this, PwdActivity.class);
					startActivity(intent);
				}
				if ("通话录音".equals(item.text)) {
					Intent intent = new Intent(SettingActivity.this, AudiorecActivity.class);
					startActivity(intent);
				}
				if ("本机号码".equals(item.text)) {
					Intent intent = new Intent(SettingActivity.this, BindNumberActivity.class);
					startActivity(intent);
				}
				if ("软件升级".equals(item.text)) {
					// 软件升级
					onUpdateClick();
				}
				if ("账单查询".equals(item.text)) {
					LocalData.getInstance(SettingActivity.this).setSignCenterFlag(SettingActivity.this, 1);
					Utilis.openWebPage(SettingActivity.this, "账单查询", api.GetApiPath("md5") + "/userapi/usercalls.php?username=" + UserInfo.userName + "&key=" + api.Md5UserName(UserInfo.userName));
				}
				if ("快速帮助".equals(item.text)) {
					Utilis.openWebPage(SettingActivity.this, "快速帮助", api.GetApiPath("md5") + "/web/cs/ihelp_new.php?username=" + UserInfo.userName);
				}
				if ("关于我们".equals(item.text)) {
					Utilis.openWebPage(SettingActivity.this, "关于我们", api.GetApiPath("md5") + "/web/cs/about_us.php?version=" + version);
				}
				if ("有奖反馈".equals(item.text)) {
					String model = Build.MODEL;
					// Falls back to the board name when the model string is null or empty.
					if (null == model || "".equals(model)) {
						model = Build.BOARD;
					}
					Utilis.openWebPage(SettingActivity.this, "有奖反馈", api.GetApiPath("md5") + "/web/cs/bug_report.php?username=" + UserInfo.userName + "&version=" + version + "&platform=Android&key=" + api.Md5UserName(UserInfo.userName) + "&model=" + model);
				}

			}
		});
		// 底部退出按扭
		{
			// Added here, before onResume sets an adapter through refreshList, because older
			// ListView versions reject footers added after setAdapter.
			m_listView.addFooterView(m_bottomBar);
		}
		// Registered once in onCreate and unregistered in onDestroy, so broadcasts are still
		// handled while the screen is paused or stopped.
		if (m_broadcastReceiver == null) {
			m_broadcastReceiver = new MyBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("UpdateBalance");
			filter.addAction("RecvNewMsg");

			registerReceiver(m_broadcastReceiver, filter);
		}
		// 检查更新信息
		Intent intent = this.getIntent();
		m_update = intent.getBooleanExtra("Update", false);

	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// Any failure while loading the account is swallowed, and the list keeps what it
			// showed before; m_userName is updated only after the rebuild.
			LocalData.getInstance(this).loadUserAccount(this);
			if (!UserInfo.userName.equals(m_userName)) {
				// 账号发生改变
				refreshList();
				m_userName = UserInfo.userName;
			}

		} catch (Exception e) {
		}
		// The update check that the screen was opened for runs on its first resume only.
		if (getIntent().getBooleanExtra("Update", false)) {
			// Removing the extra keeps a later resume from re-running the check; m_update still
			// holds the value read in onCreate.
			getIntent().removeExtra("Update");
			// 检查当前版本
			onUpdateClick();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("SettingActivity onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		System.out.println("SettingActivity onStop");
	}

	@Override
	public void onDestroy() {
		// Paired with the registration in onCreate; nulling it keeps a second call from
		// unregistering twice.
		if (m_broadcastReceiver != null) {
			unregisterReceiver(m_broadcastReceiver);
			m_broadcastReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Builds its whole entry list in the constructor from the current UserInfo; refreshList
	 * replaces the adapter instead of editing the list, and only the isNew flags change in place.
	 */
	private class SettingListAdapter extends BaseAdapter {
		private Context m_context;
		private ArrayList<ListItem> adapterArrayList = new ArrayList<ListItem>();// 列表数据

		/**
		 * Returns the live list, so callers that change items must call notifyDataSetChanged
		 * themselves.
		 */
		public ArrayList<ListItem> getContactList() {
			return adapterArrayList;
		}

		public int getCount() {
			return adapterArrayList.size();
		}

		public Object getItem(int position) {
			return adapterArrayList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A title row uses only text, title and showTitleImage; a regular entry uses icon, text,
		 * showMore and isNew. addItem sets showMore to false, so only title rows keep the default
		 * true.
		 */
		public class ListItem {
			public String text = "";

			public int icon = R.drawable.ic_more_charge;
			public int title = R.drawable.ic_vip;
			public boolean showMore = true;
			public boolean isNew = false;
			public boolean isTitle = false;
			public boolean showTitleImage = false;
		}

		private void addTitle(String text, boolean showTitleImage) {
			ListItem item = new ListItem();
			item.text = text;
			item.isTitle = true;
			item.showTitleImage = showTitleImage;
			adapterArrayList.add(item);
		}

		private void addItem(int icon, String text, boolean isNew) {
			ListItem item = new ListItem();
			item.icon = icon;
			item.text = text;
			item.showMore = false;
			item.isNew = isNew;
			adapterArrayList.add(item);
		}

		/**
		 * The account named "public" gets only the change-account entry under the first heading,
		 * giving 4 titles + 1 + 3 + 4 + 3 = 15 rows; any other account gets 17. m_context is
		 * assigned last, but getView is the only reader.
		 */
		public SettingListAdapter(Context context) {

			addTitle("我的账号", false);
			if ("public".equals(UserInfo.userName)) {
				addItem(R.drawable.ic_more_changeuser, "更改账号", false);
			} else {
				addItem(R.drawable.ic_more_refresh, "刷新余额", false);
				addItem(R.drawable.ic_more_changeuser, "更改账号", false);
				addItem(R.drawable.ic_more_modifypwd, "修改密码", false);
			}

			addTitle("查询", false);
			addItem(R.drawable.ic_more_callrec, "账单查询", false);
			addItem(R.drawable.ic_more_upgrade, "软件升级", false);
			addItem(R.drawable.ic_more_audiorec, "通话录音", false);

			addTitle("设置", false);
			addItem(R.drawable.ic_more_bindnumber, "本机号码", false);
			addItem(R.drawable.ic_more_dialcfg, "拨打设置", false);
			addItem(R.drawable.ic_more_local, "本地区号", false);
			addItem(R.drawable.ic_more_cloud, "云通讯录", false);

			addTitle("帮助", false);
			addItem(R.drawable.ic_more_help, "快速帮助", false);
			addItem(R.drawable.ic_more_report, "有奖反馈", false);
			addItem(R.drawable.ic_more_about, "关于我们", false);
			m_context = context;
		}

		/**
		 * Holds the row's child views, attached to the row with setTag so that recycled rows skip
		 * findViewById.
		 */
		public class ViewItem {
			public TextView tvName;
			public ImageView ivIcon; // icon
			public ImageView ivMore;
			public ImageView ivNew;
			public RelativeLayout layoutMore;
			public LinearLayout layoutTitle;
			public LinearLayout layoutItem;

			public TextView tvDetail;
			public TextView tvTitle;
			public ImageView ivTitle;
		}

		private LayoutInflater layoutInflater;
		/**
		 * Reassigned on every getView call, so it only holds the holder of the row being bound.
		 */
		private ViewItem viewitem;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means a fresh row; otherwise the recycled row already has its
			// holder in its tag.
			if (convertView == null) {
				layoutInflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.list_item_more, null, false);
				viewitem = new ViewItem();

				viewitem.tvName = (TextView) convertView.findViewById(R.id.tvName);
				viewitem.tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
				viewitem.ivTitle = (ImageView) convertView.findViewById(R.id.ivTitle);
				viewitem.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				viewitem.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
				viewitem.ivMore = (ImageView) convertView.findViewById(R.id.ivMore);
				viewitem.ivNew = (ImageView) convertView.findViewById(R.id.imageViewNew);
				viewitem.layoutMore = (RelativeLayout) convertView.findViewById(R.id.layoutMore);
				viewitem.layoutTitle = (LinearLayout) convertView.findViewById(R.id.layoutTitle);
				viewitem.layoutItem = (LinearLayout) convertView.findViewById(R.id.layoutItem);
				convertView.setTag(viewitem);
			} else {
				viewitem = (ViewItem) convertView.getTag();
			}

			ListItem info = adapterArrayList.get(position);

			// Every row comes from one layout that has both a title part and an entry part;
			// visibility picks which one shows. Each branch must reset every field it shows,
			// because recycled rows keep what the last item set.
			viewitem.ivIcon.setImageResource(info.icon);
			if (info.isTitle) {
				viewitem.tvTitle.setText(info.text);
				viewitem.ivTitle.setImageResource(info.title);
				if (info.showTitleImage)
					viewitem.ivTitle.setVisibility(View.VISIBLE);
				else
					viewitem.ivTitle.setVisibility(View.GONE);

				viewitem.layoutItem.setVisibility(View.GONE);
				viewitem.layoutTitle.setVisibility(View.VISIBLE);
			} else {
				if ("本机号码".equals(info.text)) {
					// An empty bound number shows the not-set hint; anything else is shown inside
					// the brackets.
					if ("".equals(UserInfo.bindnumber)) {
						viewitem.tvDetail.setText("(未设置)");
					} else {
						viewitem.tvDetail.setText("(已设置:" + UserInfo.bindnumber + ")");
					}
				} else if ("刷新余额".equals(info.text)) {
					SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd");
					String s = "";
					// If formatting the expiry date throws, for example when it is null, s stays
					// empty and only the balance is shown, such as a balance of 12.5 giving
					// "(余额12.5元)".
					try {
						s = sfd.format(UserInfo.expiration_date);
					} catch (Exception e) {
					}
					if ("".equals(s)) {
						viewitem.tvDetail.setText("(余额" + UserInfo.balance + "元)");
					} else {
						viewitem.tvDetail.setText("(余额" + UserInfo.balance + "元,话费有效期至" + s + ")");
					}
				} else {
					// Cleared for every other entry, because a recycled row could still hold the
					// balance or number text.
					viewitem.tvDetail.setText("");
				}
				viewitem.tvName.setText(info.text);
				viewitem.layoutTitle.setVisibility(View.GONE);
				viewitem.layoutItem.setVisibility(View.VISIBLE);

				if (info.showMore)
					viewitem.layoutMore.setVisibility(View.VISIBLE);
				else
					viewitem.layoutMore.setVisibility(View.GONE);
				if (info.isNew)
					viewitem.ivNew.setVisibility(View.VISIBLE);
				else
					viewitem.ivNew.setVisibility(View.GONE);

			}

			return convertView;
		}
	}

	// 刷新表项
	private void refreshList() {
		// A new adapter picks up the current account name, balance and bound number, since the
		// constructor and getView read them from UserInfo.
		m_adapter = new SettingListAdapter(SettingActivity.this);
		m_listView.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
	}

	class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Rebuilds the list so the balance row shows the new value, then closes the refresh
			// dialog if it was not cancelled.
			if (action.equals("UpdateBalance")) {
				refreshList();
				if (m_progressDlg != null) {
					m_progressDlg.dismiss();
				}
				m_progressDlg = null;
			}
			if (action.equals("RecvNewMsg")) {
				// 收到新消息
				ArrayList<SettingListAdapter.ListItem> arry = m_adapter.getContactList();
				for (int i = 0; i < arry.size(); i++) {
					SettingListAdapter.ListItem it = arry.get(i);
					if ("最新消息".equals(it.text)) {
						it.isNew = true;
						m_adapter.notifyDataSetChanged();
					}
				}

			}

		}
	}

	// 检查更新
	public void onUpdateClick() {
		// Shows a fresh dialog on every call. Cancelling it drops the thread reference without
		// interrupting the thread, and cancels any download in progress.
		m_progressDlg = new ProgressDialog(SettingActivity.this);
		m_progressDlg.setMessage("正在检查更新...");
		m_progressDlg.setCancelable(true);
		m_progressDlg.show();
		m_progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				m_progressDlg = null;
				if (m_threadUpdateInfo != null) {
					m_threadUpdateInfo = null;
				}
				if (m_fileDownloader != null) {
					try {
						m_fileDownloader.cancel();
					} catch (Exception e) {

					}

				}
				m_fileDownloader = null;
			}

		});
		// While a check thread is still referenced, a second tap only opens another dialog and
		// starts no new check.
		if (m_threadUpdateInfo == null) {
			// 检查更新信息

			String id = "0";
			try {
				// Reads the whole raw resource in one buffer sized by available() and takes the
				// text between the id markers; an empty result or any failure leaves "0".
				InputStream in = MyApplication.getApp().getResources().openRawResource(R.raw.linkid);
				int length = in.available();
				byte[] buffer = new byte[length];
				in.read(buffer);
				in.close();

				id = Utilis.getSectionValue(EncodingUtils.getString(buffer, "UTF-8").trim(), "<id>", "</id");
				if ("".equals(id))
					id = "0";

			} catch (Exception e) {
				e.printStackTrace();
			}
			final String linkId = id;
			m_threadUpdateInfo = new Thread() {
				public void run() {
					WebApi api = new WebApi();
					String username = UserInfo.userName;
					// A null account name is sent as "public".
					if (username == null)
						username = "public";
					String result = api.GetUpdateInfo(username, linkId, version);
					// An empty retval or an empty URL posts 3 (failure). A retval of "0" with a
					// URL posts 1, then starts the download. Any other retval posts 2 (already
					// current).
					String retVal = Utilis.getSectionValue(result, "<retval>", "</retval>");
					if ("".equals(retVal)) {
						// 获取版本信息失败
						m_handerCheckUpdate.sendEmptyMessage(3);
					} else if ("0".equals(retVal)) {
						// 正确的版本信息
						// 获取版本URL地址
						String url = Utilis.getSectionValue(result, "<url>", "</url>");
						if ("".equals(url)) {
							m_handerCheckUpdate.sendEmptyMessage(3);
						} else {
							m_handerCheckUpdate.sendEmptyMessage(1);
							// Created on the worker thread; progress, completion and failure reach
							// m_handerDownload.
							m_fileDownloader = new FileDownloader(SettingActivity.this, url, m_handerDownload);
							m_fileDownloader.start();
						}
					} else {
						// 没有更新
						m_handerCheckUpdate.sendEmptyMessage(2);
					}
					// The check is over, so the next "软件升级" starts a new one.
					m_threadUpdateInfo = null;
				}
			};
			m_threadUpdateInfo.start();
		}
	}
	/**
	 * Built in a field initializer while the activity is created on the main thread, so its
	 * messages run on the UI thread. Codes are 1 (downloading), 2 (up to date) and 3 (check
	 * failed).
	 */
	public Handler m_handerCheckUpdate = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1: {
					if (m_progressDlg != null)
						m_progressDlg.setMessage("正在下载安装包...");
					break;
				}
				case 2: {
					if (m_progressDlg != null)
						m_progressDlg.dismiss();
					m_progressDlg = null;
					new AlertDialog.Builder(SettingActivity.this).setIcon(R.drawable.ic_app).setTitle("温馨提示").setMessage("当前是最新版本。").setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					}).setPositiveButton("确定", null).setNegativeButton(null, null).create().show();
					break;
				}
				case 3: {
					if (m_progressDlg != null)
						m_progressDlg.dismiss();
					m_progressDlg = null;
					new AlertDialog.Builder(SettingActivity.this).setIcon(R.drawable.ic_app).setTitle("温馨提示").setMessage("获取版本信息失败,请确保网络连接正常。").setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					}).setPositiveButton("确定", null).setNegativeButton(null, null).create().show();
					break;
				}

			}

			super.handleMessage(msg);
		}
	};
	// 显示文件下载进度
	public Handler m_handerDownload = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case FileDownloader.FILE_DOWNLOADING: {
					// 下载进度
					Integer percent = (Integer) msg.obj;
					if (m_progressDlg != null)
						m_progressDlg.setMessage("已下载 " + percent.intValue() + "%...");
					break;
				}
				case FileDownloader.FILE_DOWNLOAD_COMPLETE: {
					// The install prompt appears only if the dialog was not cancelled; msg.obj
					// carries the path of the downloaded file.
					if (m_progressDlg != null) {
						// 下载完成
						m_progressDlg.dismiss();
						// 询问是否安装
						final String fileApk = (String) msg.obj;
						new AlertDialog.Builder(SettingActivity.this).setIcon(R.drawable.ic_app).setTitle("安装" + getString(R.string.app_name)).setMessage("确定要安装最新版本的" + getString(R.string.app_name) + "?").setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

							}
						}).setPositiveButton("好的,安装", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Intent intent = new Intent();
								// 执行动作
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setAction(Intent.ACTION_VIEW);
								// 执行的数据类型
								File apk = new File(fileApk);
								// Opens the file with the APK MIME type so the system package
								// installer handles it; NEW_TASK is added to the intent.
								intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
								SettingActivity.this.startActivity(intent);

							}
						}).setNegativeButton("不,谢谢", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Declining closes the screen only when it was opened for an
								// update check.
								if (m_update) {
									// 调用finish
									finish();
								}
							}
						}).create().show();
					}
					// Both references are cleared whether or not the prompt was shown, so a later
					// tap starts over.
					m_progressDlg = null;
					m_fileDownloader = null;
					break;
				}
				case FileDownloader.FILE_DOWNLOAD_FAILED: {
					if (m_progressDlg != null)
						m_progressDlg.dismiss();
					m_progressDlg = null;
					// Shows a failure notice after closing the dialog, which a cancel may already
					// have nulled.
					new AlertDialog.Builder(SettingActivity.this).setIcon(R.drawable.ic_app).setTitle("温馨提示").setMessage("下载升级安装包失败,请确保网络连接正常。").setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

						}
					}).setPositiveButton("确定", null).setNegativeButton(null, null).create().show();
					break;
				}
			}

			super.handleMessage(msg);
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from request 100 means the account changed, so the list is rebuilt and
		// m_userName updated, and onResume does not rebuild it again.
		if (requestCode == 100 && resultCode == 1) {
			refreshList(); // show balance
			m_userName = UserInfo.userName;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
