/*
 * Confirms the user's own number. onCreate records the number from the Phone extra as pending in
 * LocalData, starts a 60-second countdown on the repeat button, and wires two buttons that each
 * run a WebApi call on a new thread. Both threads pass the reply to sendResult, which turns its
 * retval into a Message for m_handerSelf, so every change to the screen happens on the handler.
 * Success saves the number to UserInfo and the account, clears the pending record, sets result 1
 * and finishes. A failure of either call shows the same dialog.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvora.tool.LocalData;
import com.welvora.tool.MyEditText;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Second step of setting the own number: the server has called the number given in the "Phone"
 * extra and read out a 4-digit code, which is confirmed here. Until it is confirmed, the number
 * stays recorded in LocalData so that TabActivity opens this screen again on its next start.
 */
public class BindConfirmActivity extends Activity {
	private static final int MSG_CONFIRM_OK = 1;
	private static final int MSG_CONFIRM_FAILED = 2;
	private static final int MSG_CODE_OK = 3;
	/**
	 * MSG_TIMER comes once a second from the countdown timer thread, and it is the only message
	 * that leaves the progress dialog open.
	 */
	private static final int MSG_TIMER = 4;

	private String m_phoneNumber = "";
	private MyEditText m_edtCode;
	private Button m_btnCode;
	private ProgressDialog m_progressDlg = null;
	private Timer m_timer = null;
	/**
	 * Seconds left before the repeat button is enabled; it counts from 60 down to 0.
	 */
	private int m_iCodeTimer = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bindconfirm);
		MyApplication.getApp().addActivity(this);

		m_phoneNumber = getIntent().getStringExtra("Phone");
		// A missing extra becomes an empty number, which is still stored as pending and used in
		// the requests.
		if (m_phoneNumber == null)
			m_phoneNumber = "";
		// 记录待确认的号码
		LocalData.getInstance(this).setBindConfirmFlag(this, false);
		// The flag goes false and the number is stored before anything else, so a restart before
		// confirmation still finds this number pending; both are reset only on success.
		LocalData.getInstance(this).setBindConfirmNumber(this, m_phoneNumber);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("验证本机号码");
		TextView tvTip = (TextView) findViewById(R.id.textViewTip);
		tvTip.setText("系统正在呼叫:" + m_phoneNumber + "，请接听并输入系统播报的验证码（4位数字）");

		m_edtCode = (MyEditText) findViewById(R.id.editText);
		m_btnCode = (Button) findViewById(R.id.btnCode);
		m_btnCode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 再听一次: the server calls the number again with the code.
				showProgress("正在提交数据");
				new Thread() {
					public void run() {
						// The number is sent in its Utilis.regulatePhoneNumber form, the same form
						// Bind2 receives.
						String result = new WebApi().Bind3(UserInfo.userName, Utilis.regulatePhoneNumber(m_phoneNumber));
						sendResult(result, MSG_CODE_OK, "提交失败,请确保您的手机网络连接正常.");
					}
				}.start();
			}
		});
		// The repeat button starts disabled, because the server is already calling when this
		// screen opens.
		startCountdown();

		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String code = m_edtCode.getText().toString().trim();
				// Only a four-character code that Utilis.isCorrectNumber accepts is sent; "123"
				// stops here with a dialog and makes no request.
				if (code.length() != 4 || !Utilis.isCorrectNumber(code)) {
					showDialog("请输入系统播报的4位数字验证码");
					return;
				}
				showProgress("正在验证");
				new Thread() {
					public void run() {
						String result = new WebApi().Bind2(UserInfo.userName, UserInfo.passWord,
								Utilis.regulatePhoneNumber(m_phoneNumber), code);
						sendResult(result, MSG_CONFIRM_OK, "验证失败,请确保您的手机网络连接正常.");
					}
				}.start();
			}
		});

		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer here stops its thread from posting MSG_TIMER to the handler after
		// the screen is gone.
		stopTimer();
		MyApplication.getApp().removeActivity(this);
		super.onDestroy();
	}

	private void showProgress(String text) {
		m_progressDlg = new ProgressDialog(this);
		m_progressDlg.setMessage(text);
		m_progressDlg.setIndeterminate(true);
		m_progressDlg.setCancelable(false);
		m_progressDlg.show();
	}

	private void showDialog(String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text).setTitle("温馨提示").setCancelable(true)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setNegativeButton(null, null);
		builder.create().show();
	}

	/**
	 * retval "0" posts okWhat; anything else posts the failure with the server's errmsg, or with
	 * the given text when there is none.
	 */
	private void sendResult(String result, int okWhat, String defaultError) {
		String retval = Utilis.getSectionValue(result, "<retval>", "</retval>");
		String errmsg = Utilis.getSectionValue(result, "<errmsg>", "</errmsg>");
		Message msg = new Message();
		// A reply of <retval>1</retval><errmsg>验证码错误</errmsg> posts MSG_CONFIRM_FAILED carrying
		// 验证码错误, the text the tests wait for.
		if ("0".equals(retval)) {
			msg.what = okWhat;
		} else {
			msg.what = MSG_CONFIRM_FAILED;
			msg.obj = "".equals(errmsg) ? defaultError : errmsg;
		}
		// The handler belongs to the main thread, so the worker thread hands the result over
		// instead of touching views itself.
		m_handerSelf.sendMessage(msg);
	}

	/**
	 * The button waits 60 s before the code can be asked for again.
	 */
	private void startCountdown() {
		// Any running timer is cancelled first, so a new countdown after MSG_CODE_OK does not
		// leave two timers decrementing the same counter.
		stopTimer();
		m_iCodeTimer = 60;
		m_btnCode.setEnabled(false);
		m_btnCode.setBackgroundResource(R.drawable.css_btn_disable);
		m_btnCode.setText("(" + m_iCodeTimer + ")再听一次");
		m_timer = new Timer();
		// The first tick comes after one second and then one every second, so the label reads
		// (59), (58) and so on, and the sixtieth tick reaches 0.
		m_timer.schedule(new TimerTask() {
			public void run() {
				m_handerSelf.sendEmptyMessage(MSG_TIMER);
			}
		}, 1000, 1000);
	}

	private void stopTimer() {
		if (m_timer != null) {
			m_timer.cancel();
		}
		m_timer = null;
	}

	private Handler m_handerSelf = new Handler() {
		public void handleMessage(Message msg) {
			// Any reply to a request closes the progress dialog. Timer ticks must not close it,
			// because a verification request can be in flight while the countdown runs.
			if (msg.what != MSG_TIMER) {
				if (m_progressDlg != null)
					m_progressDlg.cancel();
				m_progressDlg = null;
			}
			switch (msg.what) {
			case MSG_CONFIRM_OK:
				// 绑定成功
				stopTimer();
				// The new number goes into UserInfo before the account is saved and the pending
				// record is cleared.
				UserInfo.bindnumber = m_phoneNumber;
				LocalData.getInstance(BindConfirmActivity.this).saveUserAccout(BindConfirmActivity.this);
				LocalData.getInstance(BindConfirmActivity.this).setBindConfirmFlag(BindConfirmActivity.this, true);
				LocalData.getInstance(BindConfirmActivity.this).setBindConfirmNumber(BindConfirmActivity.this, "");
				// Result code 1 tells the opener that the number is bound; BindNumberActivity
				// finishes when it receives it.
				setResult(1);
				finish();
				break;
			case MSG_CONFIRM_FAILED:
				showDialog(msg.obj.toString());
				break;
			case MSG_CODE_OK:
				startCountdown();
				break;
			case MSG_TIMER:
				// At 0 the timer stops and the button becomes active again; the <= test also stops
				// a count that has gone below zero.
				m_iCodeTimer--;
				m_btnCode.setText("(" + m_iCodeTimer + ")再听一次");
				if (m_iCodeTimer <= 0) {
					stopTimer();
					m_btnCode.setBackgroundResource(R.drawable.css_btn_active);
					m_btnCode.setEnabled(true);
					m_btnCode.setText("再听一次");
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
