/*
 * Runs the account registration screen: it checks the typed name and password, asks the server
 * whether the name is free, sends the registration with a link id read from a raw resource, and on
 * success logs straight in. Background threads make each network call and post results to two
 * handlers on the UI thread: m_handerInput for name checks and registration, and m_handerSelf for
 * login. Registration and login share one progress dialog field, and each handler branch that ends
 * one of them closes it and sets it to null. A trial path skips registration and, after a
 * confirmation dialog, logs in with a fixed shared account.
 */
package com.welvora;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvora.tool.LocalData;
import com.welvora.tool.LoginThread;
import com.welvora.tool.MyEditText;
import com.welvora.tool.UserInfo;
import com.welvora.tool.Utilis;
import com.welvora.tool.WebApi;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

public class RegistActivity extends Activity{

	/**
	 * Listeners created here read fields such as m_edtAccount and m_ivAccount that are assigned
	 * further down. This works because the listeners run only after onCreate returns.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_regist);
		// Paired with removeActivity in onDestroy; the application's activity list holds this
		// screen only between the two calls.
		MyApplication.getApp().addActivity(this);
		instance = this;
		
		OnClickListener listenerRegist = new OnClickListener () {
			@Override
			public void onClick(View v) {
				String userName = m_edtAccount.getText().toString();
				String passWord = m_edtPassword1.getText().toString();
				
				// The one-slot array acts as an out parameter: when a check fails, its message is
				// read from s[0]. The name is checked first, so when both are wrong only the name
				// error is shown.
				String[] s = new String[1];
				String errorMsg = "";
				if(!Utilis.isCorrectUserName(userName, s)){
					errorMsg = s[0];
				}else{
					if(!Utilis.isCorrectPassWord(passWord, s)){
						errorMsg = s[0];
					}
				}
				
				if(!"".equals(errorMsg)){
					AlertDialog.Builder builder = new AlertDialog.Builder(RegistActivity.this);
					builder.setMessage(errorMsg).setTitle("温馨提示").setCancelable(false)
					.setPositiveButton("确定",new DialogInterface.OnClickListener()  
					{  
						public void onClick(DialogInterface dialog, int id)  
						{  
							
						}  
					}).setNegativeButton(null, null);
					AlertDialog alert = builder.create();	
					alert.show();
				}else{
					// Registration progress cannot be cancelled, so the user waits until
					// ThreadRegist posts code 3 or 4.
					m_progressDlg = new ProgressDialog(RegistActivity.this);
					m_progressDlg.setMessage("正在注册...");
					m_progressDlg.setIndeterminate(true);
					m_progressDlg.setCancelable(false);
					
					//隐藏输入法
					try{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}catch (Exception e) {
						
					}
					
					m_progressDlg.show();
					
					// The default "0" is kept when the resource cannot be read or the value
					// between the tags is empty.
					String linkId = "0";
					try{ 
						InputStream in = MyApplication.getApp().getResources().openRawResource(R.raw.linkid);  
						// The buffer is sized from available() and filled by a single read. The
						// text is then trimmed and the part between "<id>" and "</id" is taken.
						int length = in.available();  
			            byte[] buffer = new byte[length];  
			            in.read(buffer);  
			            in.close();
			            linkId = EncodingUtils.getString(buffer, "UTF-8").trim();  
			            linkId=Utilis.getSectionValue(linkId, "<id>", "</id");
			            if("".equals(linkId))
			            	linkId = "0";
					         
					}catch(Exception e){  
						
					    e.printStackTrace();  
					} 
					// The network call runs off the UI thread, and the result returns to
					// m_handerInput as code 3 or 4.
					new ThreadRegist(userName,passWord,linkId).start();	
				}
			}
		}; 
		
		//注册
		m_btnRight =(Button)this.findViewById(R.id.btnRight);
		m_btnRight.setOnClickListener(listenerRegist);
		
		//尝试
		m_btnDone = (Button)this.findViewById(R.id.btnDone);
		// The trial button and the no-register layout below both lead to onTryClick.
		m_btnDone.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onTryClick();
			}
		});
		
		// Hides the trial button when the current user already has the same name that onTryClick
		// logs in with.
		if("public".equals(UserInfo.userName))
			m_btnDone.setVisibility(View.GONE);
		
		//CheckBox
		CheckBox check = (CheckBox)findViewById(R.id.checkBox);
		// Starts checked, so registration is possible by default. Unchecking makes the register
		// button ignore taps until the box is checked again.
		check.setChecked(true);
		check.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					m_btnRight.setClickable(true);
				}else{
					m_btnRight.setClickable(false);
				}
			}
		});	
		
		//优话用户协议
		TextView tvProtocal = (TextView)findViewById(R.id.tvProtocal);
		tvProtocal.setText(Html.fromHtml("<u>《优话用户协议》</u>"));
		tvProtocal.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String res="";
				try{ 
					// The licence text is read the same way as the link id. If reading fails, res
					// stays empty and the dialog opens with no message.
					InputStream in = MyApplication.getApp().getResources().openRawResource(R.raw.license);  
					int length = in.available();  
		            byte[] buffer = new byte[length];  
		            in.read(buffer);  
		            in.close();
		            res = EncodingUtils.getString(buffer, "UTF-8");  
					         
				}catch(Exception e){  
				  
				    e.printStackTrace();  
				} 
				AlertDialog.Builder builder = new AlertDialog.Builder(RegistActivity.this);
				builder.setMessage(res).setTitle("优话用户协议").setCancelable(true)
				.setPositiveButton("确定",new DialogInterface.OnClickListener()  
				{  
					public void onClick(DialogInterface dialog, int id)  
					{  
					
					}  
				}).setNegativeButton(null, null);
				AlertDialog alert = builder.create();	
				alert.show();
			}
		});
		
		//输入状态图标
		m_ivAccount = (ImageView) findViewById(R.id.ivAccount);
		m_ivPassword1 = (ImageView) findViewById(R.id.ivPassword1);

		// Both status icons start hidden; the listeners below decide when to show them.
		m_ivAccount.setVisibility(View.INVISIBLE);
		m_ivPassword1.setVisibility(View.INVISIBLE);

		//账号和密码输入框
		m_edtAccount = (MyEditText) findViewById(R.id.edtAccount);
		m_edtPassword1 = (MyEditText) findViewById(R.id.edtPassword1);
		
		//输入焦点改变监听器
		m_edtAccount.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean b) {
				// Checks run only when focus leaves the field. A length outside 4 to 32 marks the
				// name wrong without asking the server; for example, a 3-character name shows
				// ic_wrong and returns.
				if (!b) {			
					String userName = m_edtAccount.getText().toString();
					if(userName.length() > 32 || userName.length() < 4){
						m_ivAccount.setVisibility(View.VISIBLE);
						m_ivAccount.setBackgroundResource(R.drawable.ic_wrong);
						return;
					}
					
					String[] strError = new String[1]; 
					// When the local rules pass, the icon stays hidden until ThreadFindUser
					// reports back: code 1 shows ic_correct, and code 2 shows ic_wrong with a
					// toast.
					if(Utilis.isCorrectUserName(userName, strError)){
						m_ivAccount.setVisibility(View.INVISIBLE);
						m_ivAccount.setBackgroundResource(R.drawable.ic_correct);
						new ThreadFindUser(userName).start();
					}else{
						m_ivAccount.setVisibility(View.VISIBLE);
						m_ivAccount.setBackgroundResource(R.drawable.ic_wrong);
						
						Toast.makeText(RegistActivity.this, strError[0], Toast.LENGTH_SHORT).show();
					}
				}  
			}});
		
		//输入变化监听器
		m_edtAccount.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) 
			{
				
			}

			public void afterTextChanged(Editable s) 
			{
				//如果超过长度，就直接显示错的图标
				String userName = m_edtAccount.getText().toString();
				if(userName.length() > 32){
					m_ivAccount.setVisibility(View.VISIBLE);
					m_ivAccount.setBackgroundResource(R.drawable.ic_wrong);
				}else{
					m_ivAccount.setVisibility(View.INVISIBLE);
					m_ivAccount.setBackgroundResource(R.drawable.ic_correct);
				}
			}
		});
		
		//输入变化监听器
		m_edtPassword1.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) 
			{
				
			}

			public void afterTextChanged(Editable s) 
			{
				//判断密码是否正确
				String password1 = m_edtPassword1.getText().toString();
				// A length of 6 to 20 shows the icon with ic_correct. Outside that range only the
				// background changes, so the wrong mark appears only if the icon is already
				// visible. For example, 5 characters typed into a fresh field show nothing, but
				// shortening a 6-character password to 5 shows ic_wrong.
				if(password1.length() >=6 && password1.length()<=20)
				{
					if(m_ivPassword1.getVisibility() != View.VISIBLE)
						m_ivPassword1.setVisibility(View.VISIBLE);
					m_ivPassword1.setBackgroundResource(R.drawable.ic_correct);							
				}else{
					m_ivPassword1.setBackgroundResource(R.drawable.ic_wrong);
				}
			}
		});
		
		//返回
		LinearLayout layoutBack = (LinearLayout) this.findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				RegistActivity.this.finish();
			}
		});
		
		//不注册
		LinearLayout layoutNoRegist = (LinearLayout) this.findViewById(R.id.layoutNoRegist);
		layoutNoRegist.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onTryClick();
			}
		});
	}
	
	@Override
	public void onDestroy(){
		MyApplication.getApp().removeActivity(this);
		super.onDestroy();
	}
	
	/**
	 * The dialog cannot be cancelled. Only the positive button starts login; the negative button
	 * just closes the dialog.
	 */
	private void onTryClick(){
		AlertDialog.Builder builder = new AlertDialog.Builder(RegistActivity.this);
		builder.setMessage("“快速试用”不能拨打除了“免费客服热线”、“在线语音测试”之外的任何电话,如需注册获取话费，请进入“个人中心->注册账号”。")
		.setTitle("温馨提示").setCancelable(false)
		.setPositiveButton("我知道了",new DialogInterface.OnClickListener()  
		{  
			public void onClick(DialogInterface dialog, int id)  
			{  
				startLogin("public","666666");
			}  
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog alert = builder.create();	
		alert.show();
	}
	
	/**
	 * Used both after a successful registration and for the trial path. It replaces m_progressDlg
	 * with a new login dialog and keeps the thread in m_threadLogin so the cancel listener can
	 * reach it.
	 */
	private void startLogin(String userName,String passWord){
		m_progressDlg = new ProgressDialog(RegistActivity.this);
		m_progressDlg.setMessage("正在登录");
		m_progressDlg.setIndeterminate(true);
		// Unlike registration, login can be cancelled. Cancelling interrupts the login thread,
		// which then ends without saving or reporting, and clears the reference.
		m_progressDlg.setCancelable(true);
		
		//隐藏输入法
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(RegistActivity.this.getCurrentFocus().getWindowToken(), 0);
		}catch (Exception e) {
			
		}
		m_progressDlg.setOnCancelListener(new OnCancelListener()  
		{  
		    public void onCancel(DialogInterface dialogInterface)  
		    {  
		    	if(m_threadLogin != null){
		    		m_threadLogin.interrupt();
		    		m_threadLogin = null;
		    	}
		    }
		}); 
		
		m_progressDlg.show();
		// LoginThread reports through m_handerSelf, which handles MSG_LOGIN_SUCCESS and MSG_LOGIN_FAILED.
		m_threadLogin =new LoginThread(RegistActivity.this,m_handerSelf,userName, passWord);	
		m_threadLogin.start();
	}
	
	/**
	 * Shared by registration and login. Handler branches check it for null before dismissing or
	 * cancelling it, then set it to null.
	 */
	private ProgressDialog m_progressDlg =null;
	private Button m_btnRight;
	private MyEditText m_edtAccount;
	private MyEditText m_edtPassword1;
	private ImageView m_ivAccount;
	private ImageView m_ivPassword1;
	private Button m_btnDone;
	
	/**
	 * Null whenever no login is in progress: startLogin sets it, and success, failure and cancel
	 * clear it.
	 */
	private Thread m_threadLogin = null;
	/**
	 * Both handlers use the no-argument constructor while the activity is being built on the main
	 * thread, so their messages run on the UI thread, where views may be changed.
	 */
	private Handler m_handerSelf = new Handler() {
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case LoginThread.MSG_LOGIN_SUCCESS:  //登陆成功
				{
					m_threadLogin = null;
					if(m_progressDlg != null){
						m_progressDlg.dismiss();
					}
					m_progressDlg = null;

					// Saves the account on every successful login, which also covers the trial
					// path, where code 3 never runs.
					LocalData.getInstance(RegistActivity.this).saveUserAccout(RegistActivity.this);
					
					Intent cIntent = new Intent(MyApplication.getApp(),TabActivity.class);
					// msg.obj goes to TabActivity as the LoginTip extra. The screen then finishes
					// so that Back does not return to it.
					cIntent.putExtra("LoginTip",(String)msg.obj);
					RegistActivity.this.startActivity(cIntent);
					RegistActivity.this.finish();
					break;
				}
				case LoginThread.MSG_LOGIN_FAILED: //登陆错误
				{
					m_threadLogin = null;
					if(m_progressDlg != null){
						m_progressDlg.dismiss();
					}
					m_progressDlg = null;
					// Failure leaves the fields in place, so the user can try again after the
					// toast.
					String strMsg= (String)msg.obj;
					Toast.makeText(RegistActivity.this, strMsg, Toast.LENGTH_SHORT).show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Codes 1 and 2 come from ThreadFindUser; codes 3 and 4 come from ThreadRegist and carry their
	 * message in msg.obj.
	 */
	private Handler m_handerInput = new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 1:     //账号可用
				{
					m_ivAccount.setBackgroundResource(R.drawable.ic_correct);
					m_ivAccount.setVisibility(View.VISIBLE);
					break;
				}
				case 2:   //账号已被注册
				{
					m_ivAccount.setBackgroundResource(R.drawable.ic_wrong);
					m_ivAccount.setVisibility(View.VISIBLE);
					Toast.makeText(RegistActivity.this,"账号"+m_edtAccount.getText().toString()+"已经被注册过了", Toast.LENGTH_SHORT).show();
					break;
				}
				case 3:  //注册OK
				{
					if(m_progressDlg != null){
						m_progressDlg.cancel();
					}
					m_progressDlg = null;
					
					// tip holds either the server's errmsg or the default success text set in
					// ThreadRegist.
					String tip=(String)msg.obj;
					Toast.makeText(RegistActivity.this,(String)msg.obj, Toast.LENGTH_SHORT).show();
					NotificationManager nm = (NotificationManager)(RegistActivity.this.getSystemService(Context.NOTIFICATION_SERVICE));
					 
					Notification barNF = new Notification();
					barNF.icon = R.drawable.ic_app; 
					 
					barNF.tickerText=tip;
					barNF.defaults=Notification.DEFAULT_SOUND;
					 
					Intent m_Intent = new Intent(MyApplication.getApp(), TabActivity.class);
					PendingIntent m_PIntent = PendingIntent.getActivity(MyApplication.getApp(), 0,m_Intent, 0);
					barNF.setLatestEventInfo(MyApplication.getApp(),getString(R.string.app_name),tip,m_PIntent);
					 
					// Because the id is fixed, a later registration notice replaces an earlier one
					// instead of stacking. Tapping it opens TabActivity.
					nm.notify(100, barNF);
					
					//马上登录
					UserInfo.userName = m_edtAccount.getText().toString();
					UserInfo.passWord = m_edtPassword1.getText().toString();
					LocalData.getInstance(RegistActivity.this).saveUserAccout(RegistActivity.this);
					startLogin(UserInfo.userName,UserInfo.passWord);
					
					break;
				}
				case 4: //注册失败
				{
					if(m_progressDlg != null){
						m_progressDlg.cancel();
					}
					m_progressDlg = null;
					
					// Shows the server message or the default failure text in a dialog that cannot
					// be cancelled, and keeps the fields for another try.
					AlertDialog.Builder builder = new AlertDialog.Builder(RegistActivity.this);
					builder.setMessage((String)msg.obj).setTitle("温馨提示").setCancelable(false)
					.setPositiveButton("确定",new DialogInterface.OnClickListener()  
					{  
						public void onClick(DialogInterface dialog, int id)  
						{  
		    				
						}  
					}).setNegativeButton(null, null);
					AlertDialog alert = builder.create();	
					alert.show();
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	private class ThreadFindUser extends Thread
	{
		private String m_userName;
		
		public ThreadFindUser(String userName) {
			m_userName = userName;
		}
		@Override
		public void run() 
		{
			WebApi api = new WebApi();
			
			// Only retval "1" (posts code 1) and "0" (posts code 2) produce a message. Any other
			// reply leaves the account icon as it was.
			String strXml = api.FindUser(m_userName);
			System.out.println(strXml);
			
			String retval;
			retval=Utilis.getSectionValue(strXml, "<retval>", "</retval>");	
			
			if("1".equals(retval))
			{
				m_handerInput.sendEmptyMessage(1);
			}
			if("0".equals(retval))
			{
				m_handerInput.sendEmptyMessage(2);
			}
		}
	}
	
	private class ThreadRegist extends Thread
	{
		private String m_userName;
		private String m_passWord;
		private String m_linkId;
		
		public ThreadRegist(String userName,String passWord,String linkId) {
			m_userName = userName;
			m_passWord = passWord;
			m_linkId = linkId;
		}
		@Override
		public void run() 
		{
			WebApi api = new WebApi();
			
			String strXml = api.UserRegist(m_userName,m_passWord,m_linkId,"20160116");
			System.out.println(strXml);
			
			String retval,errmsg;
			// Only retval "0" counts as success. A blank errmsg is replaced by a default text for
			// each outcome before the message is sent.
			retval=Utilis.getSectionValue(strXml, "<retval>", "</retval>");	
			errmsg=Utilis.getSectionValue(strXml, "<errmsg>", "</errmsg>");	
			
			Message msg = new Message();
			
			if("0".equals(retval))
			{
				if("".equals(errmsg))
					errmsg = "注册成功";
				msg.what =3;
			}else{
				if("".equals(errmsg))
					errmsg = "注册失败,请确保您的手机网络连接正常.";
				msg.what =4;
			}		
			
			msg.obj = errmsg;
			m_handerInput.sendMessage(msg);
		}
	}
	
	/**
	 * Set in onCreate to the most recently created instance; onDestroy does not reset it.
	 */
	public static RegistActivity instance = null;
}
