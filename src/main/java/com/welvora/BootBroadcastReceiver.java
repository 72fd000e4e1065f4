/*
 * Starts the service for the action "com.welvora.PhoneService" each time any broadcast reaches
 * this receiver.
 */
package com.welvora;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent bootIntent = new Intent();
		bootIntent.setAction("com.welvora.PhoneService");
		context.startService(bootIntent);
	}
}
