/*
 * Lets a user reset an account password in two steps: first ask the server to call the bound
 * number with a spoken code, then submit that code with a new password. Each button checks the
 * fields on the UI thread, shows a progress dialog the user cannot cancel, and passes the WebApi
 * call to a background thread. That thread reads the retval and errmsg sections of the reply and
 * posts a Message to m_handerGetpwd, which updates the screen on the main thread. A successful
 * code request locks the name and number fields and starts a one-second Timer that drives a
 * 60-second countdown on the code button. A successful reset stores the name and new password
 * through LocalData and, once the dialog is confirmed, finishes with result 1.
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
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
 * All fields are changed on the main thread; the request thread reads m_bRecode, and worker
 * threads and the timer only post messages to the handler.
 */
public class GetpwdActivity extends Activity {
	
	/**
	 * Each submission creates a new dialog, and every reply case in the handler cancels it and
	 * sets this back to null.
	 */
	private ProgressDialog m_progressDlg = null;
	/**
	 * Seconds left before the code can be asked for again; set to 60 on a successful request and
	 * lowered by one on each timer tick.
	 */
	private int m_iCodeTimer = 0;					//获取验证码定时
	/**
	 * Set to true when a countdown runs out and never reset, so every code request after that
	 * calls Getpwd3 instead of Getpwd1.
	 */
	private boolean m_bRecode = false;
	
	/**
	 * Null whenever no countdown runs; startTimer relies on this so it never schedules a second
	 * timer.
	 */
	private Timer m_timer = null;
	/**
	 * Set in onDestroy so the handler can drop replies and ticks that arrive after the screen is
	 * gone.
	 */
	private boolean m_destroyed = false;
	
	private MyEditText m_edtUserName;
	private MyEditText m_edtPassword;
	private MyEditText m_edtBindNumber;
	private MyEditText m_edtCode;
	private Button     m_btnCode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    // Android requires window features to be requested before setContentView.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_getpwd); 
        
        // Registered with the application here and removed again in onDestroy.
        MyApplication.getApp().addActivity(this);
        
	    m_edtUserName  = (MyEditText)findViewById(R.id.etName);
	    m_edtPassword = (MyEditText)findViewById(R.id.etPassword);
	    m_edtBindNumber = (MyEditText)findViewById(R.id.etNumber);
	    m_edtCode = (MyEditText)findViewById(R.id.etCode);
	         
	    m_btnCode   = (Button)findViewById(R.id.btnCode);
	    
	    // Asks for a spoken code. The checks run in order, and each runs only while strTip is
	    // still empty, so only the first failure is shown. For example, an empty name gives the
	    // empty-account message and skips isCorrectUserName, which otherwise writes its own reason
	    // into err[0].
	    m_btnCode.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                String strUserName = m_edtUserName.getText().toString().trim();
	                String strBindNumber = m_edtBindNumber.getText().toString().trim();

	                String strTip = "";
	                if (strUserName.equals(""))
	                    strTip = "优话账号不能为空。";
	                if (strTip.equals("")) {
        	                String [] err = new String[1];
        	                if(!Utilis.isCorrectUserName(strUserName, err) ){
        	                    strTip = err[0];
        	                }
        	            }
	                
	                if(strTip.equals("") && !Utilis.isCorrectPhoneNumber(strBindNumber)){
	                	strTip = "显号、回拨号码错误。";
	                }
	                
	                if (!strTip.equals("")) {
		                AlertDialog.Builder builder = new AlertDialog.Builder(GetpwdActivity.this);
		                builder.setMessage(strTip)
		                        .setTitle("温馨提示")
		                        .setCancelable(true)
		                        .setPositiveButton("确定", null)
		                      .setNegativeButton(null,null);
		                AlertDialog alert = builder.create();
		                alert.show();
		         }else{
			         	m_progressDlg = new ProgressDialog(GetpwdActivity.this);
				        m_progressDlg.setMessage("正在提交数据");
				        m_progressDlg.setIndeterminate(true);
				        m_progressDlg.setCancelable(false);
				        
				        //隐藏软键盘
				         try{
				             // getCurrentFocus returns null when no view has focus; the exception
				             // that follows is swallowed and the keyboard just stays open.
				             InputMethodManager imm = (InputMethodManager) GetpwdActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				             imm.hideSoftInputFromWindow(GetpwdActivity.this.getCurrentFocus().getWindowToken(), 0);
				         }catch (Exception e) {
				        	 
				        }
				        
				        m_progressDlg.show();				        
				        // The network call runs off the main thread, and its result comes back
				        // only through m_handerGetpwd.
				        new ThreadGetpwd(strUserName, strBindNumber).start();
		         } 
	            }
	        });
	    
	    
		//返回按钮
		LinearLayout layoutBack = (LinearLayout)findViewById(R.id.layoutBtnTitleBack);
		layoutBack.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        finish();
		    }
		});
		
		Button btnDone = (Button)findViewById(R.id.btnDone);
        // Submits the code and the new password. It repeats the name and number checks of the code
        // button, then needs a code, then a password, and runs isCorrectPassWord last, so a
        // missing code is reported before a missing or weak password.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strUserName = m_edtUserName.getText().toString().trim();
                String strPassword = m_edtPassword.getText().toString().trim();
                String strBindNumber = m_edtBindNumber.getText().toString().trim();
                String strCode = m_edtCode.getText().toString().trim();
                
                String strTip = "";
                if (strUserName.equals(""))
                    strTip = "优话账号不能为空。";
                if (strTip.equals("")) {
                        String [] err = new String[1];
                        if(!Utilis.isCorrectUserName(strUserName, err) ){
                            strTip = err[0];
                        }
                    }                
                if(strTip.equals("") && !Utilis.isCorrectPhoneNumber(strBindNumber)){
                	strTip = "显号、回拨号码错误。";
                }
                if(strTip.equals("") && strCode.equals("")){
                	strTip = "请输入验证码。";
                }
                if(strTip.equals("") && strPassword.equals("")){
                	strTip = "请输入新密码。";
                }
                if(strTip.equals("")){
                	String [] err = new String[1];
	                if(!Utilis.isCorrectPassWord(strPassword, err) ){
	                    strTip = err[0];
	                }
                }
                
                if (!strTip.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(GetpwdActivity.this);
                    builder.setMessage(strTip)
                            .setTitle("温馨提示")
                            .setCancelable(true)
                            .setPositiveButton("确定", null)
                          .setNegativeButton(null,null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }else{                	
                	m_progressDlg = new ProgressDialog(GetpwdActivity.this);
            	    m_progressDlg.setMessage("正在设置新密码");
            	    m_progressDlg.setIndeterminate(true);
            	    m_progressDlg.setCancelable(false);
            	    
            	    //隐藏软键盘
				     try{
				         InputMethodManager imm = (InputMethodManager) GetpwdActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				         imm.hideSoftInputFromWindow(GetpwdActivity.this.getCurrentFocus().getWindowToken(), 0);
				     }catch (Exception e) {
				    	  
				    }		
            	    
            	    m_progressDlg.show();  
            	    
            	    // Uses the trimmed values read at click time, so edits made while the request
            	    // runs do not change what is sent.
            	    new Thread() {
            	        @Override
            	        public void run() {             	        	
            	        	WebApi api = new WebApi();
            	    		String result = api.Getpwd2(strUserName,strCode,strBindNumber,strPassword);
            	    		
            	    		String retval = Utilis.getSectionValue(result, "<retval>", "</retval>");
            	    		String errmsg = Utilis.getSectionValue(result, "<errmsg>", "</errmsg>");
            	    		
            	    		Message msg = new Message();
            	    		
            	    		// Same result rule as the code request. Success reports through
            	    		// MESSAGE_PASS_SET_SUCCESS and failure through MESSAGE_PASS_SET_ERROR.
            	    		if("0".equals(retval)){   
            	    			// On success the server's errmsg is replaced, so the dialog always
            	    			// shows this fixed confirmation.
            	    			errmsg = "设置成功,请牢记您的新密码。";
            	    			msg.what = MESSAGE_PASS_SET_SUCCESS;
            	    		}
            	    		else
            	    		{
            	    			// A failure without a server message falls back to a text that
            	    			// points at the network connection.
            	    			if("".equals(errmsg)){
            	    				errmsg = "新密码设置失败,请确保您的手机网络连接正常.";
            	    			}
            	    			msg.what = MESSAGE_PASS_SET_ERROR;
            	    		}
            	    		msg.obj  = errmsg;
                	        m_handerGetpwd.sendMessage(msg);
            	        }
                	}.start();
                }
            }
        });
        
        // A caller may pass the account in the "UserName" extra; it is set before onResume runs,
        // so the stored account does not replace it.
        Intent intent = getIntent();
        String strUserName = intent.getStringExtra("UserName");
        if(strUserName != null){
        	 m_edtUserName.setText(strUserName);
        }
  	}
	
	@Override
	public void onResume() {
		// This runs after onCreate and on every return to the screen. The stored account fills
		// the name only when the field is empty, so a name passed in "UserName" or typed stays.
		LocalData.getInstance(this).loadUserAccount(this);
		if ("".equals(m_edtUserName.getText().toString()))
			m_edtUserName.setText(UserInfo.userName);
		// Unlike the name, the number is overwritten with the stored value on every resume,
		// including a number typed before leaving the screen.
		m_edtBindNumber.setText(UserInfo.bindnumber);
		super.onResume();
	}
	
	@Override
	public void onDestroy(){
		// The countdown is stopped so no more ticks are scheduled; the progress dialog is then
		// dropped and the screen is marked destroyed for the handler.
		MyApplication.getApp().removeActivity(this);
		stopTimer();
		if(m_progressDlg != null){
			m_progressDlg.dismiss();
		}
		m_progressDlg = null;
		m_destroyed = true;
		super.onDestroy();
	}

    /**
     * Message codes shared by the worker threads and the handler; timer ticks use 0x0100, which is
     * kept apart from these four.
     */
    private static final int MESSAGE_PASS_GET_CODE_ERROR = 2;
    private static final int MESSAGE_PASS_GET_CODE_SUCCESS = 1;
    private static final int MESSAGE_PASS_SET_SUCCESS = 3;
    private static final int MESSAGE_PASS_SET_ERROR = 4;
	
	/**
	 * Built as a field initializer on the main thread, so it is bound to the main looper and every
	 * case below runs on the UI thread, whichever thread posted the message.
	 */
	private Handler m_handerGetpwd = new Handler() {      
        @Override  
        public void handleMessage(Message msg) {     
        	// Once the screen is gone a reply shows nothing; a new password is still saved.
        	if (m_destroyed && msg.what != MESSAGE_PASS_SET_SUCCESS) return;
            switch (msg.what) {  
            
            case MESSAGE_PASS_GET_CODE_SUCCESS: // 提交成功
            	if(m_progressDlg != null){ 
        			m_progressDlg.cancel(); 
        		} 
            	m_progressDlg  = null;
            	
            	//成功后，开始倒计时
            	m_iCodeTimer = 60;
            	m_btnCode.setBackgroundResource(R.drawable.css_btn_disable);
        		m_btnCode.setEnabled(false);
        		m_btnCode.setText("("+m_iCodeTimer+")再听一次");
        		
        		//锁定账号和号码输入
        		m_edtUserName.setEnabled(false);
        		m_edtBindNumber.setEnabled(false);
        		
        		// The pair is saved right away, so onResume restores it if the screen is left and
        		// opened again before the reset.
        		UserInfo.userName = m_edtUserName.getText().toString();
        		UserInfo.bindnumber = m_edtBindNumber.getText().toString();
        		LocalData.getInstance(GetpwdActivity.this).saveUserAccout(GetpwdActivity.this);
        		
        		TextView tvFlag = (TextView) findViewById(R.id.tvFlag);
        		TextView tvTip = (TextView) findViewById(R.id.tvTip);
        		
        		tvFlag.setVisibility(View.VISIBLE);
        		tvTip.setVisibility(View.VISIBLE);
        		tvTip.setText("系统正在呼叫:"+m_edtBindNumber.getText().toString()+"，请接听并记录下系统播报的验证码（4位数字）");
        		
        		// startTimer does nothing while m_timer is set, so the old timer is stopped first
        		// to get a fresh schedule that starts from 60.
        		stopTimer();
            	startTimer();
                break;
            case MESSAGE_PASS_GET_CODE_ERROR: 	//提交失败
            	if(m_progressDlg != null){ 
        			m_progressDlg.cancel(); 
        		} 
            	m_progressDlg  = null;
                
            	AlertDialog.Builder builder = new AlertDialog.Builder(GetpwdActivity.this);
                // msg.obj is a String here: either the server's message or the network fallback
                // set in ThreadGetpwd.
                builder.setMessage(msg.obj.toString())
                        .setTitle("找回密码失败")
                        .setCancelable(true)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setNegativeButton(null,null);
                
                AlertDialog alert = builder.create();
                alert.show();
                break;
                
            case MESSAGE_PASS_SET_SUCCESS: // 新密码设置成功
            	if(m_progressDlg != null){ 
        			m_progressDlg.cancel(); 
        		} 
            	m_progressDlg  = null;
            	
            	// Ends the countdown so no tick changes the code button after the password has
            	// been set.
            	stopTimer();
            	
            	//保存账号密码
            	if(m_progressDlg != null){ 
        			m_progressDlg.cancel(); 
        		} 
            	m_progressDlg  = null;
                
            	// saveUserAccout persists the name and password written to UserInfo just before
            	// it.
            	UserInfo.userName = m_edtUserName.getText().toString();
        		UserInfo.passWord = m_edtPassword.getText().toString();
        		LocalData.getInstance(GetpwdActivity.this).saveUserAccout(GetpwdActivity.this);
            	
                AlertDialog.Builder builder2 = new AlertDialog.Builder(GetpwdActivity.this);
                builder2.setMessage(msg.obj.toString())
                        .setTitle("优话")
                        .setCancelable(true)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	// Result 1 tells the launching activity that the password changed;
                            	// closing the dialog by back or an outside touch leaves the screen
                            	// open with no result set.
                            	setResult(1);
                            	finish();
                            }
                        }).setNegativeButton(null,null);
                
                AlertDialog alert2 = builder2.create();
                // A dialog cannot be shown for a destroyed activity, so it is skipped then.
                if (!m_destroyed) alert2.show();
                break;
            case MESSAGE_PASS_SET_ERROR: 	//密码设置失败
            	if(m_progressDlg != null){ 
        			m_progressDlg.cancel(); 
        		} 
            	m_progressDlg  = null;
                
            	AlertDialog.Builder builder3 = new AlertDialog.Builder(GetpwdActivity.this);
                builder3.setMessage(msg.obj.toString())
                        .setTitle("找回密码失败")
                        .setCancelable(true)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                         
                            }
                        }).setNegativeButton(null,null);
                
                AlertDialog alert3 = builder3.create();
                alert3.show();
                break;
                
            case 0x0100: // 系统定时更新时间
            	// Each tick lowers the count and redraws the button label with the seconds left.
            	m_iCodeTimer--;
        		m_btnCode.setText("("+m_iCodeTimer+")再听一次");
        		//倒计时结束，恢复按钮
        		if (m_iCodeTimer <= 0)
        		{
        			// Ends the ticks and makes the button usable again for a repeat request.
        			stopTimer();
        			m_btnCode.setBackgroundResource(R.drawable.css_btn_active);
        			m_btnCode.setEnabled(true);
        			m_btnCode.setText("再听一次");
        			m_bRecode = true;
        		}
                break;
            } 
            super.handleMessage(msg); 
        };
	};
	
	//提交数据线程
	private class ThreadGetpwd extends Thread{
		private String m_userName;
		private String m_phoneNumber;
		
		/**
		 * Keeps the trimmed name and number taken on click, so this thread never reads the edit
		 * fields.
		 */
		public ThreadGetpwd(String userName,String phoneNumber){
			m_userName    = userName;
			m_phoneNumber = phoneNumber;
		}
		
		@Override
        public void run() {			
	    	WebApi api = new WebApi();
	    	String result;
	    	// Picks Getpwd3 once a countdown has run out and Getpwd1 before that.
	    	if(m_bRecode)
	    		result = api.Getpwd3(m_userName,m_phoneNumber);
	    	else
	    		result = api.Getpwd1(m_userName,m_phoneNumber);
			String retval = Utilis.getSectionValue(result, "<retval>", "</retval>");
			String errmsg = Utilis.getSectionValue(result, "<errmsg>", "</errmsg>");
			
			Message msg = new Message();
			
			// Only a retval of exactly "0" counts as success; any other value, including an empty
			// one, is a failure.
			if("0".equals(retval)){ 
				if("".equals(errmsg))errmsg = "提交成功";
				msg.what = MESSAGE_PASS_GET_CODE_SUCCESS;
			}
			else
			{
				if("".equals(errmsg)){
					errmsg = "提交失败,请确保您的手机网络连接正常.";
				}
				msg.what = MESSAGE_PASS_GET_CODE_ERROR;
			}
			msg.obj  = errmsg;
			
			m_handerGetpwd.sendMessage(msg);
        }
	}
	
	/**
	 * Schedules a tick one second from now and then every second. Each tick only posts 0x0100 and
	 * leaves the counting to the handler on the main thread. Does nothing if a timer already
	 * exists.
	 */
	private void startTimer() {
		if (m_timer == null) {
			final Timer timerTemp = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {			
					m_handerGetpwd.sendEmptyMessage(0x0100);    
				}
			};
			timerTemp.schedule(task, 1000, 1000);
			m_timer = timerTemp;
		}
	}

	/**
	 * Cancel stops future ticks but does not remove a tick already posted to the handler. It can
	 * be called with no timer running, and m_timer ends null either way so startTimer can create a
	 * new one.
	 */
	private void stopTimer() {
		if (m_timer != null) {
			m_timer.cancel();
		}
		m_timer= null;
	}

}
