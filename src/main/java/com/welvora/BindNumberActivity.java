/*
 * Lets the user set or change the phone number bound to the account, which is confirmed through a
 * call from the server. On create, the number field is filled from UserInfo.bindnumber, or from
 * the login name when that is a mobile number, unless the "Modify" extra is true. The title-bar
 * button checks the number, confirms with a dialog, shows a progress dialog and runs ThreadBind1
 * in the background. ThreadBind1 calls WebApi.Bind1 and posts the outcome to m_handerBind on the
 * UI thread. On success the confirm screen opens, and its result 1 is passed back through
 * onActivityResult.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvora.tool.MyEditText;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;


public class BindNumberActivity extends Activity {
	private MyEditText m_edtNumber;
	/**
	 * Set when the user confirms the submission and cleared by m_handerBind once a reply arrives,
	 * so it is null whenever no request is pending.
	 */
	private ProgressDialog m_progressDlg = null;// 提交过程中的对话框
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bindnumber);
		MyApplication.getApp().addActivity(BindNumberActivity.this);
		
	    Intent intent = getIntent();
	    m_edtNumber = (MyEditText) findViewById(R.id.editNumber);
	    // With "Modify" true the field always starts empty; otherwise it starts with the stored
	    // number.
	    if (!intent.getBooleanExtra("Modify", false)) {
	    	m_edtNumber.setText(UserInfo.bindnumber);
	    	// Puts the cursor after the prefilled number; with an empty stored number both ends
	    	// are 0.
	    	m_edtNumber.setSelection(UserInfo.bindnumber.length(),UserInfo.bindnumber.length());
	    	//如果原本没有绑定网络电话，则将登录帐户作为本机号码显示到界面上
			if ("".equals(UserInfo.bindnumber)) {
				if (Utilis.isMobilePhoneNumber(UserInfo.userName)) {
					m_edtNumber.setText(UserInfo.userName);
				} else {
					m_edtNumber.setText("");
				}
			}
	    } else {
	    	m_edtNumber.setText("");
	    }
		//如果原本没有绑定网络电话，则隐藏提示文字
	    if ("".equals(UserInfo.bindnumber)) {
			TextView tvLabel = (TextView) findViewById(R.id.tvLabel);
			tvLabel.setVisibility(View.GONE);
		}
		
		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = m_edtNumber.getText().toString();
				// Nothing is sent when the number is unchanged or the account name is "public";
				// the screen simply closes.
				if (number.equals(UserInfo.bindnumber) || 
						"public".equals(UserInfo.userName)) {
					finish();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(BindNumberActivity.this);
					// An invalid number gets a dialog with only a cancel button, and no request is
					// made.
					if (Utilis.isCorrectPhoneNumber(number)) {
						String message = "您设定的本机号码为:" + number + 
								", 点击\"确定\"之后,系统将会呼叫该号码,请您接听,并记录下系统播报的验证码(4位数字)。";
						builder.setMessage(message)
							.setTitle("".equals(UserInfo.bindnumber) ? "设置本机号码" : "更改本机号码")
							.setCancelable(false)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									m_progressDlg = new ProgressDialog(BindNumberActivity.this);
									m_progressDlg.setMessage("正在提交数据");
									m_progressDlg.setIndeterminate(true);
									m_progressDlg.setCancelable(false);
									// Any exception while hiding the keyboard (for example when no
									// view has focus) is ignored, so the submission still goes
									// ahead.
									try {
										InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
									} catch (Exception e) {

									}
									m_progressDlg.show();
									// The server gets the number as normalised by
									// regulatePhoneNumber, together with the credentials read at
									// the moment of the click.
									new ThreadBind1(UserInfo.userName, UserInfo.passWord, 
											Utilis.regulatePhoneNumber(number)).start();
								}
							})
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					} else {
						builder.setMessage("号码不正确.请填写正确的国内手机号码或固话"+
								"(如: 18612345678 或者 01061234567)").setTitle("温馨提示")
							.setCancelable(false)
							.setPositiveButton(null, null)
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					}
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		
		m_edtNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
	}
	
	public void onResume() {
		super.onResume();
		// Every resume posts a task to the UI thread. After 600 ms it focuses the number field and
		// asks for the soft keyboard.
		new Handler().postDelayed(new Runnable() { 
            public void run(){ 
            	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				m_edtNumber.requestFocus();
				imm.showSoftInput(m_edtNumber,0);
            }
		}, 600);
	}
	
	/**
	 * Removes this screen from the application's activity list before the framework tears it down.
	 */
	public void onDestroy() {
	    MyApplication.getApp().removeActivity(BindNumberActivity.this);
		super.onDestroy();
	}
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code used when opening the confirm screen. Result code 1 from there
		// is passed on to this screen's caller, and closes this screen as well.
		if (requestCode == 100 && resultCode == 1) {
			setResult(1);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * This handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and may show dialogs and start activities. Only what values 1 and 2
	 * are acted on.
	 */
	private Handler m_handerBind = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (m_progressDlg != null) {
						m_progressDlg.cancel();
					}
					m_progressDlg = null;
					Intent intent = new Intent(BindNumberActivity.this, BindConfirmActivity.class);
					// The confirm screen gets the field's raw text, not the normalised number that
					// was sent to the server.
					intent.putExtra("Phone", m_edtNumber.getText().toString());
					startActivityForResult(intent, 100);
					break;
				case 2:
					if (m_progressDlg != null) {
						m_progressDlg.cancel();
					}
					m_progressDlg = null;
					AlertDialog.Builder builder = new AlertDialog.Builder(BindNumberActivity.this);
					// msg.obj is the errmsg string set by ThreadBind1, which is never empty
					// because it falls back to a default text.
					builder.setMessage(msg.obj.toString()).setTitle("设置失败")
						.setCancelable(true)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.setNegativeButton(null, null);
					AlertDialog alert = builder.create();
					alert.show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
	private Handler m_handerSelf = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Does the network call off the UI thread and reports back only through m_handerBind, never
	 * touching views directly.
	 */
	private class ThreadBind1 extends Thread {
		private String m_userName, m_passWord, m_phoneNumber;
		public ThreadBind1(String userName, String passWord, String phoneNumber) {
			m_userName = userName;
			m_passWord = passWord;
			m_phoneNumber = phoneNumber;
		}
		public void run() {
			WebApi api = new WebApi();
			String result = api.Bind1(m_userName, m_passWord, m_phoneNumber);
			System.out.println(result);
			String retval = Utilis.getSectionValue(result, "<retval>", "</retval>");
			String errmsg = Utilis.getSectionValue(result, "<errmsg>", "</errmsg>");
			Message msg = new Message();
			// Only a retval of exactly "0" counts as success. Any other value, including one that
			// is absent, leads to what 2 and the failure dialog.
			if ("0".equals(retval)) {
				if ("".equals(errmsg)) {
					errmsg = "提交成功";
				}
				msg.what = 1;
			} else {
				if ("".equals(errmsg)) {
					errmsg = "提交失败,请确保您的手机网络连接正常.";
				}
				msg.what = 2;
			}
			msg.obj = errmsg;
			// Sending the message to m_handerBind moves the dialog and screen handling back onto
			// the main thread.
			m_handerBind.sendMessage(msg);
		}
	}
}
