package com.welvora.tool;

import android.content.Context;

import com.welvora.HttpDebugReport;
import com.welvora.MyApplication;

/**
 * Default handler for uncaught exceptions: the error is reported through HttpDebugReport with the
 * app's version and the signed-in user name, then the handler that was in place before takes over
 * and ends the process as it always did.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler m_defaultHandler = null;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		try {
			MyApplication.version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make this handler its own successor.
		if (current != this) {
			m_defaultHandler = current;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		MyApplication.userName = UserInfo.userName;
		HttpDebugReport.ReportDebug(0, ex);
		if (m_defaultHandler != null) {
			m_defaultHandler.uncaughtException(thread, ex);
		}
	}
}
