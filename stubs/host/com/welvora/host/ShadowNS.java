package com.welvora.host;

import com.welvora.voip.NS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libns, the noise suppressor (a native library this project cannot have): a shadow
 * of NS that copies its input to its output.
 */
@Implements(NS.class)
public class ShadowNS {
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void Init(int mode) {
	}

	@Implementation
	protected void Process(byte[] in, byte[] out) {
		System.arraycopy(in, 0, out, 0, Math.min(in.length, out.length));
	}

	@Implementation
	protected void Free() {
	}
}
