package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

/**
 * Stand-in for the QQ SDK entry point (a sign-in and share service that this project cannot
 * have). It takes the app's calls and does nothing more: no session is ever valid, and a share
 * is only kept in lastShareParams / lastShareListener, where a test can read it.
 */
public class Tencent {
	public static Bundle lastShareParams = null;
	public static IUiListener lastShareListener = null;

	private final QQToken m_token = new QQToken();

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return false;
	}

	public QQToken getQQToken() {
		return m_token;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastShareParams = params;
		lastShareListener = listener;
	}
}
