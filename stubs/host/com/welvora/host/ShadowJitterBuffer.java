package com.welvora.host;

import com.welvora.voip.JitterBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

/**
 * Stand-in for libJitterBuffer and libdsp (native libraries this project cannot have): a shadow
 * of JitterBuffer that keeps the pushed packets in order and pops at most 25 bytes of the oldest
 * (0 when empty). The dsp copies the microphone frame to its output and keeps the large-sound
 * switch where a test can read it.
 */
@Implements(JitterBuffer.class)
public class ShadowJitterBuffer {
	public static volatile int largeSound = -1;
	private final ArrayDeque<byte[]> packets = new ArrayDeque<byte[]>();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected synchronized void Init() {
		packets.clear();
	}

	@Implementation
	protected synchronized void UnInit() {
		packets.clear();
	}

	@Implementation
	protected synchronized void Push(byte[] rtp) {
		packets.add(rtp.clone());
	}

	@Implementation
	protected synchronized int Pop(byte[] rtp) {
		byte[] p = packets.poll();
		if (p == null)
			return 0;
		int n = Math.min(Math.min(25, p.length), rtp.length);
		System.arraycopy(p, 0, rtp, 0, n);
		return n;
	}

	@Implementation
	protected void dspStart(int esa) {
	}

	@Implementation
	protected void dspStop() {
	}

	@Implementation
	protected void dspEnableLargeSound(int enable) {
		largeSound = enable;
	}

	@Implementation
	protected void dspAgc(int enable) {
	}

	@Implementation
	protected void dspSpk(byte[] in) {
	}

	@Implementation
	protected void dspMic(byte[] in, byte[] out, int agc) {
		System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
	}
}
