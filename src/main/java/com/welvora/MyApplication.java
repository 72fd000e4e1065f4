/*
 * Holds process-wide state: a static reference to the application, the most recently registered
 * activity, and a list of live activities. exit() finishes every listed activity and the
 * TabActivity, then kills the process. onCreate records the instance, installs the crash handler
 * and starts PhoneService.
 */
package com.welvora;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welvora.tool.CrashHandler;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

	/**
	 * Set in onCreate; getApp builds a plain instance only if it is called before that.
	 */
	public static MyApplication instance = null;
	public static String userName = "";
	public static String version = "";
	public static Activity currentActivity = null;
	
	private List<Activity> listActivity = new LinkedList<Activity>();

	public static MyApplication getApp() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	/**
	 * The given activity always becomes the current one, but only non-null activities join the
	 * list.
	 */
	public void addActivity(Activity activity) {
		currentActivity = activity;
		if (currentActivity != null) {
			listActivity.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		if (listActivity != null) {
			listActivity.remove(activity);
		}
	}
	
	public Activity getActiveContext()
	{
		return currentActivity;
	}

	public void exit() {
		try {
			// Each finish call is wrapped on its own so that one failure does not stop the rest; a
			// missing TabActivity is ignored as well.
			for (Activity activity : listActivity) {
				try {
					activity.finish();
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			try {
				TabActivity.getInstance().finish();
			} catch (Exception e) {
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		try {
			// Ends the process once the activities have been told to finish.
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
		}
	}
	
	private void startService() {
		// 开启监听器服务
		System.out.println("---------- startService ----------");
		try {
			// Any error while building the filter is logged, and the service starts anyway.
			IntentFilter mFilter = new IntentFilter();
			mFilter.setPriority(Integer.MAX_VALUE);
			mFilter.addAction(Intent.ACTION_SCREEN_OFF);
			mFilter.addAction(Intent.ACTION_SCREEN_ON);
			mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mFilter.addAction(Intent.CATEGORY_HOME);
			mFilter.addAction("android.intent.action.INSERT_OR_EDIT");
		} catch (Exception e) {
			System.out.println("-----startSerice--error-79-");
		}

		Intent StartSV = new Intent();
		StartSV.setClass(this, PhoneService.class);
		startService(StartSV);
	}
	
	private void ExceptionHander() {		
		try { 
			CrashHandler crashHandler = CrashHandler.getInstance();    
			// Failures in crash handler setup are ignored so the app still starts.
			crashHandler.init(getApplicationContext());    
		} catch (Exception e) {			
			
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the crash handler and the service start, so from then on getApp returns
		// this running application.
		instance = this;
		ExceptionHander();
		startService();
		System.out.println("---------------- service onCreate ------------");
	}
	
}
