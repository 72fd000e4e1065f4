package com.android.internal.telephony;

/**
 * Compile-time stand-in for the platform's hidden telephony interface: the android-all 15 jar that
 * the build compiles against no longer declares endCall(), which CallingActivity calls to reject a
 * ringing call during a direct call. On a device the platform's own interface is used.
 */
public interface ITelephony {
	boolean endCall();
}
