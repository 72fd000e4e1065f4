package com.welvora.host;

import com.welvora.voip.CallSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libCallsession and the VoIP server it calls through (a server that commands the
 * phone network, which this project cannot have): a Robolectric shadow of CallSession. A placed
 * call reports its progress through CallSession's static callbacks as the library does (ringing,
 * accept, established); every frame sent with WriteRtpData comes back as onRtpData, like an echo
 * test; Hungup clears the call with onCleared (onSubCleared for an added call); nothing is reported
 * after Close; DTMF without a call is ignored; AddCall during a call returns a new index. Static
 * state for the tests: the last call placed, the digits sent, and a switch that makes the next
 * call fail on its transport.
 */
@Implements(CallSession.class)
public class ShadowCallSession {
	/** What SendCall got: user, server host, port, number, display. */
	public static volatile String[] lastCall = null;
	public static final List<String> dtmf = new ArrayList<String>();
	public static volatile int failNextCalls = 0;
	private static volatile ShadowCallSession active = null;

	private volatile boolean inCall = false;
	private volatile boolean closed = false;
	private int nextIndex = 1;

	@Implementation
	protected static void __staticInitializer__() {
	}

	public static synchronized void reset() {
		lastCall = null;
		dtmf.clear();
		failNextCalls = 0;
		if (active != null)
			active.closed = true;
		active = null;
	}

	private void later(final long ms, final Runnable r) {
		Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					return;
				}
				if (!closed)
					r.run();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	@Implementation
	protected void SendCall(String userName, String passWord, String serverHost, int serverPort, String calledNumber,
			int display) {
		synchronized (ShadowCallSession.class) {
			lastCall = new String[] { userName, serverHost, String.valueOf(serverPort), calledNumber,
					String.valueOf(display) };
			active = this;
			if (failNextCalls > 0) {
				failNextCalls--;
				later(100, CallSession::onTransportFailed);
				return;
			}
		}
		later(100, CallSession::onRinging);
		later(200, () -> {
			inCall = true;
			CallSession.onAccept();
		});
		later(300, CallSession::onEstablished);
	}

	@Implementation
	protected void WriteRtpData(byte[] rtp) {
		if (inCall && !closed)
			CallSession.onRtpData(rtp.clone());
	}

	@Implementation
	protected void Hungup(int callIndex) {
		if (closed)
			return;
		if (callIndex == 0) {
			inCall = false;
			later(50, () -> CallSession.onCleared("通话结束"));
		} else {
			later(50, () -> CallSession.onSubCleared(callIndex, "已挂断"));
		}
	}

	@Implementation
	protected void Close() {
		inCall = false;
		closed = true;
	}

	@Implementation
	protected void SendDtmf(String digit) {
		if (inCall && !closed) {
			synchronized (ShadowCallSession.class) {
				dtmf.add(digit);
			}
		}
	}

	@Implementation
	protected int AddCall(String number, int display) {
		if (!inCall || closed)
			return -1;
		final int index = nextIndex++;
		later(100, () -> CallSession.onSubRinging(index));
		later(200, () -> CallSession.onSubEstablished(index));
		return index;
	}
}
