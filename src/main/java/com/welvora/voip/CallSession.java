/*
 * Bridges app code and a native call stack. MakeCall stores the account, server and dialed number
 * and forwards them to native SendCall, while the static on* methods turn call events into
 * CALL_NOTIFY broadcasts carrying an int "type" extra and, for sub-calls, a "callIndex". The most
 * recently constructed session sits in a static field; events are broadcast only while it is set,
 * and CleanInstance clears it. onAccept creates the shared JitterBuffer and onCleared destroys it,
 * and onRtpData feeds received packets into it. startSound starts the playback and recording
 * threads, and onSoundCapture hands frames to native WriteRtpData.
 */
package com.welvora.voip;

import android.content.Intent;
import android.os.Message;

import com.welvora.MyApplication;
import com.welvora.tool.Utilis;

public class CallSession {
	public static final int CALL_CLEARED           	        = 2;
	public static final int CALL_RINGING           	        = 3;
	public static final int CALL_ACCEPT                     = 4;
	public static final int CALL_TRANSPORT_FAILED           = 5;
	public static final int CALL_ESTABLISHED                = 6;
	public static final int CALL_FIRST_RTPPACKET			= 7;
	public static final int CALL_SUB_RINGING                = 8;
	public static final int CALL_SUB_ACCEPT                 = 9;
	public static final int CALL_SUB_ESTABLISHED			= 10;
	public static final int CALL_SUB_CLEARED                = 11;
	/**
	 * Action of every broadcast this class sends; receivers tell events apart by the int "type"
	 * extra, which holds one of the CALL_* codes above.
	 */
	public static final String CALL_NOTIFY                   	= "com.kbcall.callsesion.notify";
	/**
	 * Last constructed session; the static callbacks act through it and broadcast nothing while it
	 * is null.
	 */
	private static CallSession instance = null;
	/**
	 * Static so onRtpData can test it without an instance; the constructor resets it so each new
	 * session reports its first packet once.
	 */
	private static boolean m_firstRtpData = true;
	
	
	private String m_userName;
	private String m_passWord;
	private String m_calledNumber;
	private String m_serverHost;
	private int    m_serverPort;
	private SoundPlayer m_player = null;
	private SoundRecorder m_recorder = null;
	/**
	 * Remembered so a recorder that startSound creates later begins with the same mute state.
	 */
	private boolean m_bMute = false;
	
	
	static {
		try {
			System.loadLibrary("Callsession");
		} catch (Exception err) {
			System.out.println( err.getMessage() );
		}
	}
	

	public CallSession() {
		instance = this;
		m_firstRtpData = true;
	}
	
	/**
	 * Frees the player, then the recorder, and nulls both, so a later startSound builds fresh
	 * ones.
	 */
	public void StopSoundChannels() {
		if( m_player != null ) {
			m_player.free();
			m_player = null;
		}
		if( m_recorder != null ) {
			m_recorder.free();
			m_recorder = null;
		}
	}
	
	public void MakeCall(
			String userName,
			String passWord,
			String serverHost,
			int serverPort,
			String calledNumber,
			int display) {
		m_userName = userName;
		m_passWord = passWord;
		m_calledNumber = calledNumber;
		m_serverHost = serverHost;
		m_serverPort = serverPort;
		// The number is trimmed before the check; if the check fails, display is forced to 0 for
		// the native call, whatever the caller passed.
		if( !Utilis.isCorrectPhoneNumber(Utilis.trimPhoneNumber(calledNumber)) ) {
			display = 0;
			System.out.println("Called Number is Not mobile, display set to 0");
		}
		SendCall(userName, passWord, serverHost, serverPort, calledNumber, display);
	}
	
	
	public native void SendCall(
			String userName,
			String passWord,
			String serverHost,
			int serverPort,
			String calledNumber,
			int display);
	public native void WriteRtpData(byte[] rtpdata);
	public native void Hungup(int callIndex);
        public native void Close();
        public native void SendDtmf(String dtmf);
	public native int  AddCall(String userName, int display);
	
	public void setRecorderMute(boolean mute) {
		m_bMute = mute;
		if( m_recorder != null ) {
			m_recorder.setSilence(mute);
		}
	}
	
	/**
	 * Has no effect unless the jitter buffer exists, that is, between onAccept and onCleared.
	 */
	public static void setLargeSound(int value) {
		JitterBuffer.EnableLargeSound(value);
	}
	
	/**
	 * Frames are dropped while no session instance is set.
	 */
	public static void onSoundCapture(byte[] rtpLpc) {
		if( instance != null ) {
			instance.WriteRtpData(rtpLpc);
		}
	}
	
	public static void onSubCleared(int callIndex, String reson) {
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_SUB_CLEARED;
			msg.obj = reson;
			msg.arg1 = callIndex;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_SUB_CLEARED);
			intent.putExtra("callIndex", callIndex);
			intent.putExtra("reason", reson);
			MyApplication.getApp().sendBroadcast(intent);
		}
	}
	
	public static void onSubAccept(int callIndex) {
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_SUB_ACCEPT;
			msg.obj = callIndex + "";
			msg.arg1 = callIndex;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_SUB_ACCEPT);
			intent.putExtra("callIndex", callIndex);
			MyApplication.getApp().sendBroadcast(intent);
		}
	}

	public static void onSubEstablished(int callIndex) {
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_SUB_ESTABLISHED;
			msg.arg1 = callIndex;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_SUB_ESTABLISHED);
			intent.putExtra("callIndex", callIndex);
			MyApplication.getApp().sendBroadcast(intent);
		}
	}

	public static void onSubRinging(int callIndex) {
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_SUB_RINGING;
			msg.arg1 = callIndex;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_SUB_RINGING);
			intent.putExtra("callIndex", callIndex);
			MyApplication.getApp().sendBroadcast(intent);
		}
	}



	public static void onCleared(String reson) {
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_CLEARED;
			msg.obj = reson;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_CLEARED);
			intent.putExtra("reason", reson);
			MyApplication.getApp().sendBroadcast(intent);
		}
		// Runs whether or not an instance is set, so a cleared call always releases the jitter
		// buffer.
		JitterBuffer.Destory();
		System.out.println("## onCleared, reson=" + reson + " ##");
	}
	
	/**
	 * After this the callbacks stop broadcasting, though onCleared still destroys the jitter
	 * buffer and onAccept still creates it.
	 */
	public static void CleanInstance() {
		instance = null;
	}
	
	
	public static void onTransportFailed() {
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_TRANSPORT_FAILED;
			msg.obj = null ;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_TRANSPORT_FAILED);
			MyApplication.getApp().sendBroadcast(intent);
		}
		System.out.println("## onTransportFailed ##");
	}

	public static void onEstablished() {
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_ESTABLISHED;
			msg.obj = null ;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_ESTABLISHED);
			MyApplication.getApp().sendBroadcast(intent);
		}
		System.out.println("## onEstablished ##");
	}
	
	public static void onRinging() {
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_RINGING;
			msg.obj = null ;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_RINGING);
			MyApplication.getApp().sendBroadcast(intent);
		}
		System.out.println("## onRinging ##");
	}
	
	public static void onAccept() {
		// Runs before the instance check, even with no instance; Create ignores repeat calls, so a
		// second accept keeps the existing buffer.
		JitterBuffer.Create();
		if( instance != null ) {
			Message msg = new Message();
			msg.what = CALL_ACCEPT;
			msg.obj = null ;
			Intent intent = new Intent(CALL_NOTIFY);
			intent.putExtra("type", CALL_ACCEPT);
			MyApplication.getApp().sendBroadcast(intent);
		}
		System.out.println("## onAccept ##");
	}
	
	/**
	 * Creates only the channels that are missing, so repeated calls don't start duplicate threads.
	 */
	public static void startSound() {
		if( instance != null ) {
			if( instance.m_player == null ) {
				instance.m_player = new SoundPlayer();
				instance.m_player.start();
			}
			if( instance.m_recorder == null ) {
				instance.m_recorder = new SoundRecorder();
				instance.m_recorder.start();
				instance.m_recorder.setSilence(instance.m_bMute);
			}
		}
	}
	
	public static void onRtpData(byte[] rtp) {
		// Write ignores packets while no jitter buffer exists.
		JitterBuffer.Write(rtp);
		// The flag flips on the first packet even when no instance is set, and in that case
		// CALL_FIRST_RTPPACKET is never broadcast for the session.
		if( m_firstRtpData ) {
			System.out.println("## first rtp ");
			m_firstRtpData = false;
			
			if( instance != null ) {
				Intent intent = new Intent(CALL_NOTIFY);
				intent.putExtra("type", CALL_FIRST_RTPPACKET);
				MyApplication.getApp().sendBroadcast(intent);
			}
		}
	}
}
