/*
 * Checks a user name and a password of 6 to 20 characters on the device, then runs a LoginThread
 * behind a cancelable progress dialog and handles its result in m_handerSelf on the UI thread. On
 * success the account is saved through LocalData, result 1 is set if the user changed, and the tip
 * goes to the running TabActivity or to a new one before this screen closes. On failure the error
 * is shown as a toast and the screen stays open for another try. The forgot-password screen uses
 * request code 100, and when it returns result 1 the saved account is reloaded and login runs
 * again.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.LocalData;
import com.welvora.tool.LoginThread;
import com.welvora.tool.MyEditText;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;


/**
 * Login screen. Credentials are checked locally, then a LoginThread runs and reports back through
 * m_handerSelf: MSG_LOGIN_SUCCESS or MSG_LOGIN_FAILED, with a String in msg.obj either way.
 */
public class LoginActivity extends Activity {

	private MyEditText m_edtName;
	private MyEditText m_edtPassword;
	private ProgressDialog m_progressDlg;
	private Thread m_threadLogin;
	/**
	 * Holds UserInfo.userName as it was in onCreate, so a success can tell whether a different
	 * account logged in; empty means no earlier user.
	 */
	private String m_strLastLoginName="";
	/**
	 * Built while the activity is constructed on the main thread, so messages from the worker
	 * thread are handled where dialogs and views may be touched.
	 */
	private Handler m_handerSelf = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LoginThread.MSG_LOGIN_SUCCESS: {
				// login succeeded
				m_threadLogin = null;
				if( m_progressDlg != null )
				{
					m_progressDlg.dismiss();
				}
				m_progressDlg = null;
				
				// Stores the account that UserInfo now holds before any screen change, so the next
				// start can log in with it.
				LocalData.getInstance(LoginActivity.this).saveUserAccout(LoginActivity.this );
				// Example: earlier name "a" and new name "b" set result 1; an empty earlier name
				// or the same name sets no result.
				if( !"".equals(m_strLastLoginName) 
						&& !UserInfo.userName.equals(m_strLastLoginName))
				{
					//change user, tell main activity to refresh
					System.out.println("setResult =1 for change user");
					LoginActivity.this.setResult(1);
				}else{
					System.out.println("not setResult for change user");
				}

				String strLoginTip = (String) msg.obj;
				// When a TabActivity instance exists, a non-empty tip is shown there as a dialog,
				// because that screen stays open after this one finishes.
				if( TabActivity.getInstance() != null && !"".equals(strLoginTip))
				{
					Utilis.showMessageBoxOk(TabActivity.getInstance(), strLoginTip, "温馨提示", null);
					strLoginTip = "";
				}
				// Only when no TabActivity instance exists is one started, and it receives the tip
				// in the "LoginTip" extra.
				if( TabActivity.getInstance() == null )
				{
					Intent intent = new Intent( LoginActivity.this, TabActivity.class);
					intent.putExtra("LoginTip", strLoginTip);
					startActivity(intent);
				}
				LoginActivity.this.finish();
				break;
			}

			case LoginThread.MSG_LOGIN_FAILED: {
				// login failed
				m_threadLogin = null;
				if( m_progressDlg != null )
				{
					m_progressDlg.dismiss();
				}
				m_progressDlg = null;
			
				// The thread must send a String here; any other type would throw a
				// ClassCastException.
				String err = (String) msg.obj;
				Toast.makeText(LoginActivity.this, err, Toast.LENGTH_LONG)
						.show();
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		MyApplication.getApp().addActivity( this );

		// "DefaultName" fills the name field, and "ChangeUser" changes the title only when it is
		// exactly "true"; a missing extra leaves the default title.
		String defaultName = getIntent().getStringExtra("DefaultName");
		String strChangeUser = getIntent().getStringExtra("ChangeUser");
		if( "true".equals( strChangeUser) )
		{
			((TextView) findViewById(R.id.tvTitle)).setText("更改账号");
		}
		
		TextView tvForgetpwd = (TextView) findViewById(R.id.tvForgetpwd);
		// The HTML u tag underlines the text so it reads as a link.
		tvForgetpwd.setText(Html.fromHtml("<u>忘记密码？</u>"));
		tvForgetpwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent( LoginActivity.this, GetpwdActivity.class);
				i.putExtra("UserName", m_edtName.getText().toString());
				// The typed name goes along to prefill the other screen, and code 100 is the one
				// onActivityResult checks.
				startActivityForResult( i, 100 );
			}
		});
		
		LinearLayout layoutBack = (LinearLayout)findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// set or hide password
				int start = m_edtPassword.getSelectionStart();
				// The selection is saved so it can be put back after the transformation method is
				// swapped.
				int end = m_edtPassword.getSelectionEnd();
				// Checked shows the password as plain text, and unchecked masks it again.
				if (isChecked) {
					m_edtPassword
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					m_edtPassword
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
				m_edtPassword.postInvalidate();

				m_edtPassword.setSelection(start, end);

			}
		});

		m_edtName = (MyEditText) findViewById(R.id.editName);
		m_edtPassword = (MyEditText) findViewById(R.id.editPassword);
		if (defaultName != null) {
			m_edtName.setText(defaultName);
			// Puts the cursor after the last character of the prefilled name.
			m_edtName.setSelection(defaultName.length(), defaultName.length());
		}
		
		// Read after the intent is handled, so it is the user who was logged in before this screen
		// opened.
		m_strLastLoginName = UserInfo.userName;
		
		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onDoneClick();

			}
		});
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Every resume posts a task to the UI thread. After 600 ms it focuses the name field and
		// shows the keyboard, and any exception from that is ignored.
        new Handler().postDelayed(new Runnable() {  
              
            @Override  
            public void run() {  
                try {  
                	InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
                	m_edtName.requestFocus();;
                	imm.showSoftInput(m_edtName, 0);  
                }  
                catch (Exception e) {  
                }  
            }  
        }, 600); 
	}
	
	public void onDestroy()
	{
		MyApplication.getApp().removeActivity( this );
		super.onDestroy();
	}

	private void onDoneClick() {
		// check user name and password
		String strName = m_edtName.getText().toString();
		String strPassword = m_edtPassword.getText().toString();

		{
			// One-element array used as an out parameter, which Utilis fills with the message
			// shown in the dialog.
			String[] strError = new String[1];
			if (Utilis.isCorrectUserName(strName, strError) == false) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(strError[0]).setCancelable(true)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										m_edtName.requestFocus();
									}
								}).setNegativeButton(null, null);
				AlertDialog alert = builder.create();
				alert.show();

				return;
			}
		}

		// Both ends are inclusive: 6 or 20 characters pass, while 5 or 21 open the dialog and stop
		// here.
		if (strPassword.length() < 6 || strPassword.length() > 20) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("密码长度为6-20个字符").setCancelable(true)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									m_edtPassword.requestFocus();
								}
							}).setNegativeButton(null, null);
			AlertDialog alert = builder.create();
			alert.show();

			return;
		}

		{
			// login
			m_progressDlg = new ProgressDialog(this);
			m_progressDlg.setMessage("正在登录");
			m_progressDlg.setIndeterminate(true);
			// Cancelable, so the back key fires the cancel listener set below.
			m_progressDlg.setCancelable(true);
			
			//hide soft keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
			
			// Cancelling the dialog interrupts the running login thread, which then ends without
			// saving or reporting, and drops the reference to it.
			m_progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    if( m_threadLogin != null )
                    {
                    	m_threadLogin.interrupt();
                    	m_threadLogin=null;
                    }
                }
			});
			// The dialog is shown before the thread starts, so a fast reply still finds it to
			// dismiss.
			m_progressDlg.show();

			// The thread gets this activity and the handler, and its result comes back as a
			// message in handleMessage.
			m_threadLogin = new LoginThread(this, m_handerSelf, strName,
					strPassword);
			m_threadLogin.start();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only result 1 from the password screen reloads the account; every other result just
		// reaches the superclass.
		if( requestCode == 100 && resultCode == 1 )
		{
			//change password ok
			LocalData.getInstance(LoginActivity.this).loadUserAccount(LoginActivity.this);
			m_edtName.setText(UserInfo.userName);
			m_edtPassword.setText(UserInfo.passWord);
			// Runs the same checks and login as the button, now with the reloaded name and
			// password.
			onDoneClick();
		}
		
		super.onActivityResult( requestCode, resultCode, data);
	}
}
