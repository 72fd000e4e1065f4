package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Stand-in for the WeChat SDK's factory (a share service that this project cannot have). The
 * handle it gives takes the app's calls and does nothing more: a sent request is only kept in
 * lastReq, where a test can read it, and the answer is "not sent" since WeChat is absent.
 */
public class WXAPIFactory {
	public static BaseReq lastReq = null;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return false;
			}

			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return false;
			}
		};
	}
}
