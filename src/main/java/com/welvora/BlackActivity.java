package com.welvora;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Black full screen shown while the phone is held to the ear during a call, so the face does not
 * touch the call controls. CallingActivity opens and closes it from the proximity sensor.
 */
public class BlackActivity extends Activity {
	private static BlackActivity theInstance = null;

	/**
	 * The screen that is showing now, or null when there is none.
	 */
	public static BlackActivity getInstance() {
		return theInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setBackgroundDrawableResource(R.drawable.black_color);
		theInstance = this;
	}

	@Override
	public void onDestroy() {
		if (theInstance == this) {
			theInstance = null;
		}
		super.onDestroy();
	}
}
