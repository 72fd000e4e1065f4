/*
 * Start-up screen that runs while a rotating image spins: it adds a launcher shortcut the first
 * time, loads the saved account, and sends itself a message that picks the next screen. A saved
 * name and password open TabActivity after 200 ms; without them a Timer opens GuideActivity after
 * 1000 ms. Each routing case finishes this activity after its fade transition. onCreate also keeps
 * any phone number from the launching intent in the static m_calledFromSystem. Static helpers add,
 * remove and look up the launcher shortcut through broadcasts and a content query.
 */
package com.welvora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.welvora.tool.LocalData;
import com.welvora.tool.LoginThread;
import com.welvora.tool.PhoneCodeArea;
import com.welvora.tool.UserInfo;

import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {

	public Timer timer = null;
	public Intent intent;
	public String imei = null;
	private int signals = 0;
	/**
	 * Static, so the number outlives this activity; it stays null when the intent carries no
	 * number or a number of 8 characters or fewer.
	 */
	public static String m_calledFromSystem=null;

	private Handler m_handerSelf = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Code 1 opens the login screen with the saved name filled in.
				Intent ii = new Intent(Main.this, LoginActivity.class);
				ii.putExtra("DefaultName", UserInfo.userName);
				startActivity(ii);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
				break;
			case 2:
				startActivity(new Intent(Main.this, GuideActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
				break;
			case 3:
			{
				// Code 3 opens the main tabs with an empty tip and "LoginBack" set to "true",
				// using the application as context.
				Intent i3 = new Intent(MyApplication.getApp(), TabActivity.class);
				i3.putExtra("LoginTip", "");
				i3.putExtra("LoginBack", "true");
				startActivity(i3);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
				break;
			}
			// MSG_LOGIN_SUCCESS and MSG_LOGIN_FAILED carry a String in msg.obj. After a failure
			// the login screen opens 2000 ms later through code 1.
			case LoginThread.MSG_LOGIN_SUCCESS: {
				LocalData.getInstance(Main.this).saveUserAccout(Main.this );
				Intent intent = new Intent( MyApplication.getApp(), TabActivity.class);
				intent.putExtra("LoginTip", (String) msg.obj);
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
				break;
			}
			case LoginThread.MSG_LOGIN_FAILED: {
				String err = (String) msg.obj;
				Toast.makeText(Main.this, err, Toast.LENGTH_SHORT).show();
				// After a failure the toast shows first, and 2000 ms later code 1 opens the login
				// screen.
				m_handerSelf.sendEmptyMessageDelayed(1,2000);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.getApp().addActivity( this );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		// A stored value of 0 means no shortcut was made yet; it is set to 1 before the broadcast,
		// so later starts skip this step.
		if( LocalData.getInstance(this).getShortCut(this ) == 0 )
		{
			LocalData.getInstance(this).setShortCut(this, 1);
			Main.addShortcut(this);
		}
		
		boolean ok = PhoneCodeArea.init();
		System.out.println("## code area init = "+ok);
		
		//try login with saved user information
		LocalData.getInstance(this).loadUserAccount(this);

		System.out.println("Main UserInfo.expirationdate="+UserInfo.expiration_date);
		// Both fields must be non-empty: a saved name with an empty password still goes to the
		// guide screen.
		if (!"".equals(UserInfo.userName) && !"".equals(UserInfo.passWord)) {
			m_handerSelf.sendEmptyMessageDelayed(3, 200);
		} else {
			// The task runs on the Timer's own thread, so it only posts code 2 and the screen
			// change happens on the UI thread.
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					m_handerSelf.sendEmptyMessage(2);
				}
			};
			timer.schedule(task, 1000);
		}
		
		ImageView iv = (ImageView)findViewById(R.id.imageView);
		iv.setImageResource(R.drawable.ic_progress_1);
		Animation am = new RotateAnimation(0, 360, Animation.RESTART, 0.5f,
				RotateAnimation.RESTART, 0.5f);
		am.setInterpolator(new LinearInterpolator());
		am.setDuration(10000); // Animation execution time
		// A repeat count of -1 keeps the image turning once every 10000 ms until the activity
		// ends.
		am.setRepeatCount(-1);
		iv.setAnimation(am);
		am.startNow();
		
		Intent i = getIntent(); 
		if( i != null )
		{
			//check if called from call record of system
			try{
				// Any exception while reading the number is ignored, leaving the field as it was
				// set last.
				m_calledFromSystem = android.telephony.PhoneNumberUtils.getNumberFromIntent(i, this);
				if( m_calledFromSystem != null )
				{
					// Letters become keypad digits and separators are removed before the length
					// test, so "(555) 123-4567" counts as 10 digits and is kept.
					m_calledFromSystem = android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(m_calledFromSystem);
					m_calledFromSystem = android.telephony.PhoneNumberUtils.stripSeparators(m_calledFromSystem);
					if( m_calledFromSystem.length() <= 8 )
					{
						m_calledFromSystem = null;
					}
				}
			}catch( Exception ee )
			{
			}
		}

	}
	
	
	public static void addShortcut(Context cx)
	{
		// Broadcasts an install request to the launcher with the app's launch intent, label and
		// icon.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

		Intent shortcutIntent = cx.getPackageManager()  
        .getLaunchIntentForPackage(cx.getPackageName());  
  
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);  
		//set application name  
		String title=null;
		try{  
			final PackageManager pm = cx.getPackageManager();  
			title = pm.getApplicationLabel(pm.getApplicationInfo(cx.getPackageName(), PackageManager.GET_META_DATA)).toString();  
		} catch (Exception e) {  
		}  
		// The label is null if looking it up threw an exception.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,title);  
		//no duplicate shortcut  
		shortcut.putExtra("duplicate", false);  
		//set icon  
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(cx,R.drawable.ic_app );  
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,iconResource);  
		cx.sendBroadcast(shortcut);
	}
	
	
	//delete shortcut
	public static void delShortcut(Context cx){  
		// Names the shortcut by the app label and launch intent, like addShortcut, so the launcher
		// can match the one to remove.
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");  
		//set application name  
		String title=null;
		try{  
			final PackageManager pm = cx.getPackageManager();  
			title = pm.getApplicationLabel(pm.getApplicationInfo(cx.getPackageName(), PackageManager.GET_META_DATA)).toString();  
		} catch (Exception e) {  
		}  
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,title);  
		//pointed shortcut  
		Intent shortcutIntent = cx.getPackageManager().getLaunchIntentForPackage(cx.getPackageName());  
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  
	
		cx.sendBroadcast(shortcut);    
	}  
	
	/**
	 * Returns true only when the launcher's favorites provider has at least one row whose title
	 * equals the app label.
	 */
	public static boolean hasShortcut(Context cx) {  
		boolean result = false;  
		String uriStr;
		String title=null;
		try{  
			final PackageManager pm = cx.getPackageManager();  
			title = pm.getApplicationLabel(pm.getApplicationInfo(cx.getPackageName(), PackageManager.GET_META_DATA)).toString();  
		} catch (Exception e) {  
		}  

		// Older platform versions use the first launcher provider authority, and newer ones use
		// the second.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {  
		uriStr = "content://com.android.launcher.settings/favorites?notify=true";  
		} else {  
			uriStr = "content://com.android.launcher2.settings/favorites?notify=true";  
		}  
		final Uri CONTENT_URI = Uri.parse(uriStr);  
		final Cursor c = cx.getContentResolver().query(CONTENT_URI, null,  
		"title=?",new String[] { title }, null);  
		// A null cursor or zero rows gives false, and the cursor is closed whenever it is not
		// null.
		if (c != null && c.getCount() > 0) {  
			result = true;  
		}  
		if (c != null) {
			c.close();
		}
		return result;  
	}  
	
}
