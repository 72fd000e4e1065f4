package com.tencent.tauth;

/**
 * Stand-in for the QQ SDK's result listener (sign-in and share service, not part of this
 * project). Only the calls that the app makes.
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
