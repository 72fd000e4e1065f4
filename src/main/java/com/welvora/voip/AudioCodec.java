/*
 * Declares native encode, decode and init calls backed by the AudioCodec library, loaded at class
 * initialization.
 */
package com.welvora.voip;

public class AudioCodec {
	public native void Encoder(byte[] in, byte[] out);
	public native void EncoderInit();
	public native void Decoder(byte[] data, int iloss, byte[] out);
	public native void DecoderInit();
	
	static {
		try {
			System.loadLibrary("AudioCodec");
		} catch (Exception e) {
		}
	}
}
