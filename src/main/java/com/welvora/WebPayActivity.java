/*
 * Shows a payment web page in a WebView, loading the address passed in the launching intent's
 * "url" extra while a spinning image covers the screen until the page is nearly loaded. Link
 * clicks go through a WebViewClient that reads custom "kbvoice:" addresses as commands: placing a
 * call, reloading the start page or closing the screen and updating the balance. Any other link is
 * loaded in the same view. A handler turns messages 1 and 2 into alert dialogs, and the activity
 * registers with the application on create and unregisters on destroy.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;

import java.util.List;

/**
 * 支付页面
 * 
 */

public class WebPayActivity extends Activity {

	/**
	 * Keeps the launch address so "kbvoice:refresh" reloads the starting page rather than whatever
	 * page is current.
	 */
	private String _url;
	private WebView _webView;
	/**
	 * Loading panel shown in place of the web view until page progress passes 90.
	 */
	private LinearLayout _layoutLoad;

	ProgressDialog m_progressDlg = null;
	/**
	 * Both message types act only while m_progressDlg is non-null: it is cancelled and msg.obj's
	 * text is shown in a dialog; with 1 the confirm button closes the activity, with 2 it only
	 * closes the dialog. Clearing m_progressDlg afterwards means a repeated message shows no
	 * second dialog; msg.obj must not be null.
	 */
	private Handler m_handerSelf = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				if (m_progressDlg != null) {
					m_progressDlg.cancel();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							WebPayActivity.this);
					builder.setMessage(msg.obj.toString()).setTitle("温馨提示")
							.setCancelable(true)
							.setPositiveButton("确定", new OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									WebPayActivity.this.finish();
								}

							}).setNegativeButton(null, null);
					AlertDialog alert = builder.create();
					alert.show();
				}
				m_progressDlg = null;
			}
				break;
			case 2: {
				if (m_progressDlg != null) {
					m_progressDlg.cancel();

					AlertDialog.Builder builder = new AlertDialog.Builder(
							WebPayActivity.this);
					builder.setMessage(msg.obj.toString()).setTitle("温馨提示")
							.setCancelable(true)
							.setPositiveButton("确定", new OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// 仅关闭对话框
								}
							}).setNegativeButton(null, null);
					AlertDialog alert = builder.create();
					alert.show();
				}
				m_progressDlg = null;
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webpay);

		// Paired with removeActivity in onDestroy, so the application's activity list stays
		// balanced.
		MyApplication.getApp().addActivity(this);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");

		// Account data is reloaded from local storage only when no user name is held yet, either
		// null or empty.
		if ((UserInfo.userName == null) || ("".equals(UserInfo.userName))) {
			LocalData.getInstance(this).loadUserAccount(this);
		}

		final List<PackageInfo> packages = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			String packageName = packageInfo.packageName;
			System.out.println("### " + packageName);
		}

		_url = url;
		_webView = (WebView) findViewById(R.id.webView);
		_layoutLoad = (LinearLayout) findViewById(R.id.layoutLoad);
		// Start with the loading panel visible; onProgressChanged swaps the two views once loading
		// is nearly done.
		_webView.setVisibility(View.GONE);
		_layoutLoad.setVisibility(View.VISIBLE);

		ImageView load = (ImageView) findViewById(R.id.imageView);
		// 图像旋转动画
		Animation am = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// One full turn every 10000 ms around the image centre, at constant speed, repeating until
		// the view goes away.
		am.setInterpolator(new LinearInterpolator());
		am.setDuration(10000); // 设置动画的间隔时间
		am.setRepeatCount(Animation.INFINITE); // 设置重复次数为无限
		load.setAnimation(am);
		am.startNow();

		_webView.getSettings().setJavaScriptEnabled(true); // 加javascript用法
		_webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 新增cache模式

		_webView.requestFocus(View.FOCUS_DOWN);

		_webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// 加载超过90%时隐藏加载动画，显示网页
				if (newProgress > 90) {
					// Progress 91 triggers the swap; 90 does not. Later progress calls just set
					// the same visibility again.
					_layoutLoad.setVisibility(View.GONE);
					_webView.setVisibility(View.VISIBLE);
				}
			}

		});

		_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		_webView.loadUrl(url);
		// Every link ends here and true is always returned, so the WebView never navigates by
		// itself; ordinary links are loaded explicitly in the final branch. The first six commands
		// match anywhere in the address and do nothing, while youmi, service and refresh must
		// match exactly.
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("###WebPay " + url);
				// 以下几个指令不做处理
				if ((url != null) && (url.contains("kbvoice:jifen1"))) {
				} else if ((url != null) && (url.contains("kbvoice:jifen2"))) {
				} else if ((url != null) && (url.contains("kbvoice:jifen3"))) {
				} else if ((url != null) && (url.contains("kbvoice:jifen4"))) {
				} else if ((url != null) && (url.contains("kbvoice:getscore"))) {
				} else if ((url != null) && (url.contains("kbvoice:invite"))) {
				} else if ("kbvoice:youmi".equals(url)) {
				} else if ("kbvoice:service".equals(url)) {
					// Starts a call to "8001", passing the name the contact list holds for that
					// number.
					TabActivity.getInstance()
							.preMakeCall(WebPayActivity.this, "8001",
									ContactList.getContactName("8001"));
				} else if ("kbvoice:refresh".equals(url)) {
					view.loadUrl(_url);
					view.requestFocus();
				} else if ("kbvoice:finish".equals(url)
						|| (url.contains("kbvoice:finish"))) {
					// Closes the screen first, then asks for the user's balance to be updated.
					WebPayActivity.this.finish();
					Utilis.UpdateUserBalance();
				} else {
					view.loadUrl(url);
					view.requestFocus();
				}

				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Replaces the failed page with the app's bundled error page; any exception is
				// only printed.
				if (view != null) {
					try {
						view.loadUrl("file:///android_asset/error.html");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	/**
	 * Posted to the UI thread so it may be called from any thread.
	 */
	public void showToast(final String content) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(WebPayActivity.this, content, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	public void showText(final String content) {
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		// Unregistered before the superclass tears the activity down.
		MyApplication.getApp().removeActivity(this);
		super.onDestroy();
	}

}
