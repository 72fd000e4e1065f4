/*
 * Handles a connectivity broadcast by checking whether Wi-Fi is connected, or failing that mobile
 * data, and resets PingValue to 0 in both cases. When a connection is found, it may ask
 * PhoneService to reload its VoIP server list, guarded by a timestamp kept in LocalData.
 */
package com.welvora.tool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvora.PhoneService;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    /**
     * Reset to 0 on every broadcast received here; nothing else in this class sets it.
     */
    public static float PingValue = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean success = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && NetworkInfo.State.CONNECTED == wifi.getState()) {
        	success = true;
        }
        if (!success) {
            NetworkInfo gprs = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (gprs != null && NetworkInfo.State.CONNECTED == gprs.getState()) {
            	success = true;
            }
        }
        System.out.println("网络状态改变,success=" + success);
        if (!success) {
        	PingValue = 0;
        	System.out.println("失去网络连接");
        }   else    {
        	PingValue = 0;
        	try {
        		// A reload is considered only when the service exists and has at most one server.
        		// Any exception from this block is swallowed.
        		if (PhoneService.instance != null
        				&& (PhoneService.instance.m_serverList == null || PhoneService.instance.m_serverList.size() <= 1)) {
        			System.out.println("网络状态改变,loadVoipServer");
        			long ftime = LocalData.getInstance(PhoneService.instance).getPingFlag(PhoneService.instance);
        			long ctime = System.currentTimeMillis();
        			// reload the server list at most once a day
        			if ((ctime - ftime) > 24 * 3600 * 1000)	{
        				PhoneService.instance.loadVoipServer(true);
        				LocalData.getInstance(PhoneService.instance).setPingFlag(PhoneService.instance, ctime);
        			}
        		}
        	}	catch (Exception e)	{}
        }
	
	}
	
}
