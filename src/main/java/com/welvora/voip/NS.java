/*
 * Declares three native calls backed by the ns library, loaded at class load.
 */
package com.welvora.voip;

public class NS {
	static {
		try {
			System.loadLibrary("ns");
		} catch (Exception err) {
		}
	}
	
	public native void Init(int mode);
	public native void Process(byte[] in, byte[] out);
	public native void Free();
}
