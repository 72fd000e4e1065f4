/*
 * Runs a login request off the UI thread and parses tagged fields out of the server's reply. On
 * success it stores the account data in UserInfo's static fields and in local storage. It reports
 * the outcome to the caller's Handler as a MSG_LOGIN_SUCCESS or MSG_LOGIN_FAILED message, with a
 * String in msg.obj. Callers construct it with a context, a handler and the credentials, then
 * start() it. If the thread is interrupted before the reply is checked, no message is sent.
 */
package com.welvora.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welvora.MyApplication;
import com.welvora.TabActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LoginThread extends Thread 
{
	/**
	 * Handler code for a successful login; msg.obj holds the tip text, which may be empty.
	 */
	public static final int MSG_LOGIN_SUCCESS = 1793;
	public static final int MSG_LOGIN_FAILED = 1794;

	private Handler m_hander = null;
	private Context m_context = null;
	private String m_userName = "";
	private String m_passWord = "";
	
	/**
	 * Blocks construction without credentials and a handler, because run() dereferences both.
	 */
	private LoginThread()
	{
	
	}

	public LoginThread(Context context, Handler hander, String userName,  String passWord)
	{
		m_context = context;
		m_hander = hander;
		m_userName = userName;
		m_passWord = passWord;
	}

	@Override
	public void run() 
	{
		WebApi webapi = new WebApi();
		String s = webapi.UserLogin(m_userName, m_passWord);
		// A login cancelled while it waited for the server ends here.
		if (isInterrupted())
		{
			return;
		}
		
		// Turns a null reply into an empty string so the parsing below never receives null.
		if (s == null) 
		{
			s = "";
		}
		System.out.println("### s = " + s);

		String retVal = Utilis.getSectionValue(s, "<retval>", "</retval>");
		String errMsg = Utilis.getSectionValue(s, "<errmsg>", "</errmsg>");
		String strTip = Utilis.getSectionValue(s, "<tip>", "</tip>");
		String strWall = Utilis.getSectionValue(s, "<wallan>", "</wallan>");
		
		// The context for LocalData comes from TabActivity's instance if there is one, otherwise
		// from the application's active context.
		Activity context = TabActivity.getInstance();
		if( context == null )
		{
			context = MyApplication.getApp().getActiveContext();
		}

		try 
		{
			// Runs before retval is checked, so the wall info is saved on failed logins too. Any
			// exception is swallowed.
			LocalData.getInstance(context).saveWallInfo(context, strWall);
		}
		catch (Exception e) 
		{
		}
	
		if( "0".equals(retVal) )
		{
			//save user info;
			UserInfo.userName = m_userName;
			UserInfo.passWord = m_passWord;
			try
			{
				// If the balance does not parse, the previous UserInfo.balance stays.
				UserInfo.balance = Float.parseFloat(Utilis.getSectionValue(s, "<balance>", "</balance>"));
			}
			catch(Exception e)
			{
			}
			UserInfo.bindnumber = Utilis.getSectionValue(s, "<bindnumber>", "</bindnumber>");
			
			try
			{
				// All four fields share one try block. If acc_level does not parse, score and
				// acctype are already set, level keeps its old value, status is never parsed, and
				// then acctype becomes 1 and status becomes 0.
				UserInfo.score = Integer.parseInt(Utilis.getSectionValue(s, "<acc_score>", "</acc_score>"));
				
				UserInfo.acctype = Integer.parseInt(Utilis.getSectionValue(s, "<acctype>", "</acctype>"));
				UserInfo.level = Integer.parseInt(Utilis.getSectionValue(s, "<acc_level>", "</acc_level>"));
				
				UserInfo.status = Integer.parseInt(Utilis.getSectionValue(s, "<status>", "</status>"));
			}
			catch(Exception e)
			{
				System.out.println("### level except");
				UserInfo.acctype = 1;
				UserInfo.status = 0;
			}
			System.out.println("####" + s);
			SimpleDateFormat sdf1= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try 
			{
				UserInfo.expiration_date = sdf1.parse(Utilis.getSectionValue(s, "<expirationdate>", "</expirationdate>"));
				UserInfo.vip_date = sdf1.parse(Utilis.getSectionValue(s, "<vipdate>", "</vipdate>"));
			}
			catch(Exception e)
			{
				
				// If either date fails to parse, both dates are set to one year from now, even if
				// the expiration date had parsed.
				Date dt = new Date(System.currentTimeMillis());
				Calendar rightNow = Calendar.getInstance();
				rightNow.setTime(dt);
				rightNow.add(Calendar.YEAR, 1);//日期加1年
				rightNow.add(Calendar.MONTH, 0);
				rightNow.add(Calendar.DAY_OF_YEAR, 0);
				UserInfo.expiration_date = rightNow.getTime();
				UserInfo.vip_date = rightNow.getTime();
			}
			
			// Runs only after every UserInfo field above has been assigned.
			try
			{
				//save to local data
				LocalData.getInstance(context).saveUserAccout(context);
			}
			catch(Exception e)
			{
			
			}
			
			//update ui
			Message msg = new Message();
			msg.what = LoginThread.MSG_LOGIN_SUCCESS;
			msg.obj = strTip;
			m_hander.sendMessage( msg );
			
		} 
		else 
		{
			// A reply with no errmsg, such as an empty one, still counts as success when the
			// credentials equal the ones stored by an earlier successful login. In that case the
			// tip sent is empty.
			if( "".equals(errMsg) )
			{
				errMsg = "登录失败";
				if( m_userName.equals(UserInfo.userName) &&
						m_passWord.equals(UserInfo.passWord) )
				{
					Message msg = new Message();
					msg.what = LoginThread.MSG_LOGIN_SUCCESS;
					msg.obj = "";
					m_hander.sendMessage( msg );
					return;
				}
			}
			Message msg = new Message();
			msg.what = LoginThread.MSG_LOGIN_FAILED;
			msg.obj = errMsg;
			m_hander.sendMessage( msg );
		}
	}
}
