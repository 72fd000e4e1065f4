/*
 * Changes the account password. The Done button checks the inputs on the main thread, showing the
 * first problem in a dialog or else a progress dialog. ThreadModify then calls WebApi.ModifyPwd
 * and turns the reply into a message for m_handerInput. The handler closes the progress dialog and
 * shows a toast. On success it stores the new password in UserInfo and LocalData and closes the
 * screen.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvora.tool.LocalData;
import com.welvora.tool.MyEditText;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;


public class PwdActivity extends Activity
{
	private MyEditText m_edtOld;
	private MyEditText m_edtPwd1;
	private MyEditText m_edtPwd2;
	/**
	 * Created fresh on each valid submit and cleared by m_handerInput when the result arrives.
	 */
	private ProgressDialog 	m_progressDlg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pwd);
		MyApplication.getApp().addActivity(this);
		
		m_edtOld = (MyEditText) findViewById(R.id.editOld);	
		m_edtPwd1 = (MyEditText) findViewById(R.id.editPassword1);
		m_edtPwd2 = (MyEditText) findViewById(R.id.editPassword2);
		
		/*返回处理*/
		LinearLayout layoutBack = (LinearLayout) findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		
		/*完成修改*/
		Button btnDone = (Button) findViewById(R.id.btnDone);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				/* 获取旧密码与新密码，判断合法性 */
				String strOld = m_edtOld.getText().toString();
				String pwd1 = m_edtPwd1.getText().toString();
				String pwd2 = m_edtPwd2.getText().toString();
				String errorMsg = "";
                // One-element array used as an out parameter: isCorrectPassWord puts its reason
                // there when it returns false.
                String strTemp[] = new String[1];
				// Checks run in order and the first failure wins. The old password is compared
				// with the in-memory UserInfo.passWord, not with the server. pwd2 gets no format
				// check of its own, because it must equal pwd1, which has already passed one.
				if (strOld.equals("")) 
				{
					errorMsg = "请填写旧密码";
				}
				else if (!Utilis.isCorrectPassWord(strOld, strTemp))
				{
					errorMsg = strTemp[0];
				}
				else if(!strOld.equals(UserInfo.passWord)) 
				{
					errorMsg = "旧密码不正确";
				}
				else if(!Utilis.isCorrectPassWord(pwd1, strTemp))
				{
					errorMsg = strTemp[0];
				}
				else if (!pwd1.equals(pwd2)) 
				{
					errorMsg = "两次输入的密码不一致";
				}
				
				// errorMsg stays empty only when every check passed.
				if (!("".equals(errorMsg))) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(PwdActivity.this);
					// The dialog is not cancelable, so the user must tap its single button, which
					// only closes it.
					builder.setMessage(errorMsg).setTitle("温馨提示")
							.setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).setNegativeButton(null, null);
					AlertDialog alert = builder.create();
					alert.show();
				} 
				else 
				{
					m_progressDlg = new ProgressDialog(PwdActivity.this);
					m_progressDlg.setMessage("正在修改密码...");
					m_progressDlg.setIndeterminate(true);
					m_progressDlg.setCancelable(false);
					try 
					{
						// getCurrentFocus can return null; the catch swallows the resulting
						// exception so the progress dialog still shows.
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					} catch (Exception e) {}
					m_progressDlg.show();
					new ThreadModify(pwd1).start();
				}				
			}
		});
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// The Handler is built on the main thread, so 600 ms after resume this task runs there. It
		// focuses the old-password field and asks for the keyboard.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try 
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					m_edtOld.requestFocus();
					imm.showSoftInput(m_edtOld, 0);						
				} catch (Exception e) {}
			}
		}, 600);	
	}
	
	@Override
	public void onDestroy() 
	{
		MyApplication.getApp().removeActivity(this);
		super.onDestroy();
	}
	
	/*修改密码线程*/
	private class ThreadModify extends Thread 
	{
		private String m_passWord;

		public ThreadModify(String passWord) {
			m_passWord = passWord;
		}

		@Override
		public void run() {
			WebApi api = new WebApi();
			// Sends the new password plus the one currently stored; UserInfo.passWord changes only
			// after success, in m_handerInput.
			String result = api.ModifyPwd(UserInfo.userName, m_passWord, UserInfo.passWord);
			System.out.println(result);
			String retval = Utilis.getSectionValue(result, "<retval>", "</retval>");
			String errmsg = Utilis.getSectionValue(result, "<errmsg>", "</errmsg>");

			/* 更新UI */
			Message msg = new Message();
			// retval "0" means success and anything else failure. A server errmsg is shown as is.
			// With no errmsg, an empty response gets the network message and any other failure the
			// generic one.
			if("0".equals(retval))
			{
				msg.what = 1;
				if("".equals(errmsg))
				{
					errmsg = "修改成功";
				}
			}
			else
			{
				msg.what = 2;
				if("".equals(result) && "".equals(errmsg))
				{
					errmsg = "修改失败,请确保您的手机网络连接正常";
				}
				else if("".equals(errmsg))
				{
					errmsg = "修改失败";
				}
			}
			msg.obj = errmsg;
			// Results go through the handler so the dialog and views are changed only on the main
			// thread.
			m_handerInput.sendMessage(msg);
		}
	}

	/* 修改密码后的处理消息 */
	private Handler m_handerInput = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) 
			{
			case 1:	//成功
				if (m_progressDlg != null) 
				{
					m_progressDlg.cancel();
				}
				m_progressDlg = null;
				/*Toast提示信息*/
				Toast.makeText(PwdActivity.this, (String) (msg.obj), Toast.LENGTH_SHORT).show();
				/*保存密码到本地*/
				UserInfo.passWord = m_edtPwd1.getText().toString();
				LocalData.getInstance(PwdActivity.this).saveUserAccout(PwdActivity.this);
				finish();
				break;

			case 2:	//失败
				if (m_progressDlg != null) 
				{
					m_progressDlg.cancel();
				}
				m_progressDlg = null;
				Toast.makeText(PwdActivity.this, (String) (msg.obj), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
