/*
 * Runs calls end to end under Robolectric, with the call session, jitter buffer, web API and call
 * log replaced by host fakes. setUp signs alice in with balance 20, opens TabActivity with the
 * LoginBack extra and snapshots the recordings folder; the @After method removes any recording
 * made since then. call goes through CallingActivity.MakeCall and starts the CallingActivity that
 * MakeCall asked for, so each test then drives the real call screen.
 */
package com.welvora;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welvora.host.CallLogStandIn;
import com.welvora.host.ShadowCallSession;
import com.welvora.host.ShadowJitterBuffer;
import com.welvora.host.ShadowWebApi;
import com.welvora.tool.LocalData;
import com.welvora.tool.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Set;

/** Direct and callback calls, the in-call controls and recording during a call. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Recording files that existed before the test, kept so that only new ones are deleted.
	 */
	private Set<String> oldRecords;
	private TabActivity tab;

	@Before
	public void setUp() {
		Host.reset();
		Host.signIn("alice", "secret1", 20f);
		tab = Host.start(TabActivity.class, new Intent(app, TabActivity.class).putExtra("LoginBack", "true"));
		oldRecords = Host.recordings();
	}

	@After
	public void removeRecordings() {
		Host.removeRecordings(oldRecords);
	}

	private CallingActivity call(String number, String type) {
		// Type "zb" places a direct call and "cb" a callback.
		CallingActivity.MakeCall(tab, UserInfo.userName, UserInfo.passWord, number, "", type);
		return Host.start(CallingActivity.class, Host.awaitStarted());
	}

	private static String state(Activity a) {
		return ((TextView) a.findViewById(R.id.tvCallState)).getText().toString();
	}

	private static void hangUp(CallingActivity c) {
		Host.click(c, R.id.layoutBtnClose);
		Host.waitFor(c::isFinishing);
	}

	@Test
	public void directCallRingsConnectsCountsAndIsLogged() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The voice volume starts at 3, so the test can see it raised to the maximum during the
		// call and set back to 3 after hang-up.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		CallingActivity c = call("13900001111", "zb");
		assertEquals("13900001111", ((TextView) c.findViewById(R.id.tvCalledParty)).getText().toString());
		Host.waitFor(() -> ShadowCallSession.lastCall != null);
		// The fake session records its arguments: [1] is the server, [2] the port and [3] the
		// dialled number, here 13900001111 with 0086 in front.
		assertEquals("008613900001111", ShadowCallSession.lastCall[3]);
		assertEquals(LocalData.getInstance(app).getDefaultServerIp(app), ShadowCallSession.lastCall[1]);
		// The state passes through ringing or connected, then becomes an mm:ss counter.
		Host.waitFor(() -> state(c).equals("响铃") || state(c).equals("接通"));
		Host.waitFor(() -> state(c).matches("\\d\\d:\\d\\d"));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		hangUp(c);
		Host.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 3);
		ContentValues logged = CallLogStandIn.calls().get(0);
		assertEquals("13900001111", logged.getAsString(CallLog.Calls.NUMBER));
		// Type 2 is CallLog.Calls.OUTGOING_TYPE.
		assertEquals("2", logged.getAsString(CallLog.Calls.TYPE));
		// A cancelled result from the call screen makes the tabs broadcast Call.ZB.Exit.
		shadowOf(tab).receiveResult(new Intent(tab, CallingActivity.class), Activity.RESULT_CANCELED, null);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "Call.ZB.Exit".equals(i.getAction())));
	}

	@Test
	public void inCallControls() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// A proximity sensor has to exist for the call screen to have one to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		CallingActivity c = call("13900001111", "zb");
		Host.waitFor(() -> state(c).equals("接通"));
		Host.click(c, R.id.layoutBtnSpeaker);
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		assertEquals(R.drawable.ic_calling_speaker_h,
				shadowOf(c.findViewById(R.id.btnSpeaker).getBackground()).getCreatedFromResId());
		Host.click(c, R.id.layoutBtnMute);
		assertEquals(R.drawable.ic_calling_mute_h,
				shadowOf(c.findViewById(R.id.btnMute).getBackground()).getCreatedFromResId());

		Host.click(c, R.id.layoutBtnKeypad);
		// The keypad is child 1 of the flipper and the normal controls are child 0; each key sends
		// a DTMF tone and is added to the shown text.
		assertEquals(1, ((ViewFlipper) c.findViewById(R.id.viewFlipper)).getDisplayedChild());
		Host.click(c, R.id.layout_5);
		Host.click(c, R.id.layout_jing);
		assertEquals("[5, #]", ShadowCallSession.dtmf.toString());
		assertEquals("5#", ((TextView) c.findViewById(R.id.tvCalledParty)).getText().toString());
		Host.click(c, R.id.layoutBtnRight);
		assertEquals(0, ((ViewFlipper) c.findViewById(R.id.viewFlipper)).getDisplayedChild());

		((CheckBox) c.findViewById(R.id.checkBoxMic)).setChecked(false);
		assertEquals(0, LocalData.getInstance(app).getLargeSoundFlag(app));
		assertEquals(0, ShadowJitterBuffer.largeSound);

		// The listener is called directly with readings 350 ms apart: 5 followed by 0 opens
		// BlackActivity, and 5 again finishes it.
		Sensor proximity = c.m_SensorProximity;
		c.m_proximityListener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity)
				.setValues(new float[] { 5 }).build());
		Thread.sleep(350);
		c.m_proximityListener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity)
				.setValues(new float[] { 0 }).build());
		Intent black = Host.nextStarted();
		assertEquals(BlackActivity.class.getName(), black.getComponent().getClassName());
		BlackActivity screen = Host.start(BlackActivity.class, black);
		assertEquals(screen, BlackActivity.getInstance());
		Thread.sleep(350);
		c.m_proximityListener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity)
				.setValues(new float[] { 5 }).build());
		assertTrue(screen.isFinishing());

		// Back asks whether to end the call, and OK in that dialog finishes the screen.
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Host.dialogTexts().contains("确定要结束当前通话？"));
		Host.click(Host.dialog().findViewById(R.id.btnOk));
		assertTrue(c.isFinishing());
	}

	@Test
	public void callbackIsBookedOrRefused() {
		UserInfo.bindnumber = "13800001234";
		CallingActivity c = call("13900001111", "cb");
		// A callback shows flipper child 2 instead of the call controls.
		assertEquals(2, ((ViewFlipper) c.findViewById(R.id.viewFlipper)).getDisplayedChild());
		Host.waitFor(() -> state(c).startsWith("预约成功"));
		assertEquals("预约成功,本次可通话时长:2小时13分20秒", state(c));
		assertEquals("系统正在呼叫:13800001234,接通后,系统将为您接通:13900001111",
				((TextView) c.findViewById(R.id.tvCallbackTip)).getText().toString());
		// A booked callback is logged exactly once.
		assertEquals(1, CallLogStandIn.calls().size());
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.click(Host.dialog().findViewById(R.id.btnOk));
		assertTrue(c.isFinishing());

		// With a balance of 0.1 the booking is refused with a dialog. After OK the bottom buttons
		// stay visible: the right one retries once the balance is 1, and the left one closes the
		// screen.
		ShadowWebApi.account("alice").balance = 0.1f;
		CallingActivity poor = call("13900001111", "cb");
		Host.waitFor(() -> state(poor).equals("余额不足,请充值"));
		assertTrue(Host.dialogTexts().contains("您的余额不足本次通话"));
		Host.click(Host.dialog().findViewById(R.id.btnOk));
		assertEquals(View.VISIBLE, poor.findViewById(R.id.layoutBottomBtnArry).getVisibility());
		ShadowWebApi.account("alice").balance = 1f;
		Host.click(poor, R.id.layoutBtnRight);
		Host.waitFor(() -> state(poor).startsWith("预约成功"));
		Host.click(poor, R.id.layoutBtnLeft);
		assertTrue(poor.isFinishing());
	}

	@Test
	public void callbackNeedsAnOwnNumberAndARealAccount() {
		// Without an own number, a callback opens the tip screen instead, and its start button
		// goes on to BindNumberActivity and closes the tip.
		CallingActivity.MakeCall(tab, "alice", "secret1", "13900001111", "", "cb");
		Intent tip = Host.nextStarted();
		assertEquals(CallbackTipActivity.class.getName(), tip.getComponent().getClassName());
		CallbackTipActivity t = Host.start(CallbackTipActivity.class, tip);
		Host.click(t, R.id.btnStart);
		assertEquals(BindNumberActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
		assertTrue(t.isFinishing());

		// The public trial account is refused for callbacks even when it has an own number.
		UserInfo.userName = "public";
		UserInfo.bindnumber = "13800001234";
		CallingActivity.MakeCall(tab, "public", "666666", "13900001111", "", "cb");
		assertTrue(Host.dialogTexts().contains("免费测试账号不能使用云通话。"));
		Host.press(BUTTON_POSITIVE);
	}

	@Test
	public void recordingRunsDuringTheCallAndStopsOnHangUp() {
		// Auto-record 1 records from the start of the call; the file ending in _13900001111.dat
		// must grow past 16000 bytes while the call is live.
		LocalData.getInstance(app).setAutoRecord(app, 1);
		CallingActivity c = call("13900001111", "zb");
		Host.waitFor(() -> "正在录音".equals(((TextView) c.findViewById(R.id.tvRec)).getText().toString()));
		Host.waitFor(() -> {
			File[] f = Host.RECORDS.listFiles((d, n) -> n.endsWith("_13900001111.dat"));
			return f != null && f.length == 1 && f[0].length() > 16000;
		});
		// Hanging up stops the recording and leaves exactly that one file.
		hangUp(c);
		File[] kept = Host.RECORDS.listFiles((d, n) -> n.endsWith("_13900001111.dat"));
		assertEquals(1, kept.length);
		assertNotNull(kept[0]);
	}

	@Test
	public void transportFailureRetriesOnTheRefreshedServerOnce() {
		ShadowCallSession.failNextCalls = 2;
		CallingActivity c = call("13900001111", "zb");
		Host.waitFor(() -> ShadowCallSession.lastCall != null
				&& ShadowCallSession.lastCall[2].equals(String.valueOf(LocalData.getInstance(app).getDefaultServerPort(app)))
				&& !ShadowCallSession.lastCall[2].equals("53"));
		assertEquals(new com.welvora.tool.WebApi().EncryptT("127.0.0.1"), ShadowCallSession.lastCall[1]);
		// When that attempt also fails, the failure shows as a dialog and as the state text, and
		// the call screen stays open.
		Host.waitFor(() -> Host.dialogTexts().contains("直拨呼叫失败"));
		assertEquals("直拨呼叫失败", state(c));
		assertFalse(c.isFinishing());
	}
}
