/*
 * Keeps one process-wide native jitter buffer and audio processing instance behind synchronized
 * static methods, so threads calling these methods never run concurrently in them. Create builds
 * it once, running Init and then dspStart(1); Destory tears it down with dspStop and then UnInit.
 * Every other call does nothing while no instance exists. Write pushes received packets, and Read
 * pops one into the caller's array.
 */
package com.welvora.voip;

public class JitterBuffer {
	private static JitterBuffer uniqueInstance = null;

	
	private JitterBuffer() {
		
	}
	
	static {
		try {
			System.loadLibrary("JitterBuffer");
			System.loadLibrary("dsp");
		} catch (Exception err) {
		}
	}

	public static synchronized void Create() {
		if( uniqueInstance == null ) {
			uniqueInstance = new JitterBuffer();
			uniqueInstance.Init();
			uniqueInstance.dspStart(1);
		}
	}
	
	public static synchronized void Destory() {
		if( uniqueInstance != null ) {
			uniqueInstance.dspStop();
			uniqueInstance.UnInit();
			uniqueInstance = null;
		}
	}
	
	public static synchronized void EnableLargeSound(int value) {
		if( uniqueInstance != null ) {
			uniqueInstance.dspEnableLargeSound( value );
		}
	}
	
	public static synchronized void EnableAgc(int value) {
		if( uniqueInstance != null ) {
			uniqueInstance.dspAgc( value );
		}
	}
	
	public static synchronized void SpeakSound(byte[] data) {
		if( uniqueInstance != null ) {
			uniqueInstance.dspSpk( data );
		}
	}
	
	public static synchronized void MicSound(byte[] mic, byte[] midi) {
		if( uniqueInstance != null ) {
			// The last argument is always 0 here, independent of EnableAgc.
			uniqueInstance.dspMic( mic, midi, 0);
		}
	}
	
	public static synchronized void Write(byte[] rtp) {
		if( uniqueInstance != null ) {
			uniqueInstance.Push(rtp);
		}
	}
	
	public static synchronized boolean Read(byte[] rtp) {
		boolean bResult = false;
		if( uniqueInstance != null ) {
			// A nonzero result from native Pop counts as success; zero, or no instance, gives
			// false.
			bResult = (uniqueInstance.Pop(rtp) != 0);
		}

		return bResult;
	}
	
	
	
	private native void Init();
	private native void UnInit();
	private native void Push(byte[] rtp);
	private native int Pop(byte[] rtp);
	private native void dspStart(int esa);
	private native void dspEnableLargeSound(int enable);
	private native void dspAgc(int enable);	
	private native void dspStop();
	private native void dspSpk(byte[] in);
	private native void dspMic(byte[] in, byte[] out, int agc);
}
