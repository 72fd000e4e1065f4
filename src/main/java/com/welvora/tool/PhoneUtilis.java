package com.welvora.tool;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class PhoneUtilis {

	/**
	 * The platform keeps its telephony interface behind a hidden getter, so it is reached by
	 * reflection. Any failure is thrown to the caller.
	 */
	public static ITelephony getITelephony(TelephonyManager telephony) throws Exception {
		Method getter = TelephonyManager.class.getDeclaredMethod("getITelephony");
		getter.setAccessible(true);
		return (ITelephony) getter.invoke(telephony);
	}
}
