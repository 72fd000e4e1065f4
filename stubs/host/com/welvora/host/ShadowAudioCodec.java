package com.welvora.host;

import com.welvora.voip.AudioCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libAudioCodec (a native library this project cannot have): a shadow of AudioCodec
 * with a simple codec of its own. A frame of 160 little-endian 16-bit samples (320 bytes) becomes
 * 20 bytes, each the high byte of the mean of 8 samples; decoding repeats each value 8 times. A
 * lost packet decodes to silence.
 */
@Implements(AudioCodec.class)
public class ShadowAudioCodec {
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void EncoderInit() {
	}

	@Implementation
	protected void DecoderInit() {
	}

	@Implementation
	protected void Encoder(byte[] in, byte[] out) {
		for (int b = 0; b < 20; b++) {
			int sum = 0;
			for (int i = b * 8; i < b * 8 + 8; i++)
				sum += (short) ((in[i * 2] & 0xff) | (in[i * 2 + 1] << 8));
			out[b] = (byte) ((sum / 8) >> 8);
		}
	}

	@Implementation
	protected void Decoder(byte[] data, int iloss, byte[] out) {
		for (int i = 0; i < 160; i++) {
			int sample = iloss != 0 ? 0 : data[i / 8] << 8;
			out[i * 2] = (byte) sample;
			out[i * 2 + 1] = (byte) (sample >> 8);
		}
	}
}
