/*
 * Tests the recordings list and PhoneRecorder. setUp adds a contact, signs in, opens the tab
 * screen and waits until the contact name resolves, so list rows can show names. It also records
 * which recordings already exist, so removeWritten deletes only files the test added. The list
 * test writes zero-filled .dat files and drives play, seek, delete and the auto-record setting.
 * The recorder test feeds 320-byte PCM frames to both sides of a call and reads the mixed file
 * back.
 */
package com.welvora;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvora.host.ContactsStandIn;
import com.welvora.tool.ContactList;
import com.welvora.tool.LocalData;
import com.welvora.voip.PhoneRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Set;

/** The recordings screen and the recorder that mixes both sides of a call. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private Set<String> before;

	@Before
	public void setUp() {
		Host.reset();
		ContactsStandIn.add("张三", "13800001234");
		Host.signIn("alice", "secret1", 0f);
		Host.start(TabActivity.class, new Intent(app, TabActivity.class));
		Host.waitFor(() -> "张三".equals(ContactList.getContactName("13800001234")));
		// This snapshot is what removeWritten compares against, so recordings that were there
		// before the test are kept.
		before = Host.recordings();
		Host.RECORDS.mkdirs();
	}

	@After
	public void removeWritten() {
		Host.removeRecordings(before);
	}

	private File record(String name, int bytes) throws Exception {
		File f = new File(Host.RECORDS, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[bytes]);
		out.close();
		return f;
	}

	@Test
	public void listsPlaysDeletesAndSetsAutoRecording() throws Exception {
		// Recording names are a timestamp, an underscore and the number. Sizes map to length at
		// 16000 bytes per second, so the 80000-byte file shows as 5 seconds.
		record("1452900000000_13900001111.dat", 16000);
		File newest = record("1452910000000_13800001234.dat", 80000);
		// A file without the .dat pattern is left out, so the list holds 2 rows.
		record("notes.txt", 10);
		AudiorecActivity a = Host.start(AudiorecActivity.class);
		ListView list = a.findViewById(R.id.listView);
		assertEquals(2, list.getCount() - list.getFooterViewsCount());
		View row = list.getAdapter().getView(0, null, list);
		// The larger timestamp sorts first, and its number resolves to the contact's name.
		assertEquals("1、张三", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		assertEquals("5秒", ((TextView) row.findViewById(R.id.tvSeconds)).getText().toString());
		assertEquals("2、13900001111",
				((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvName)).getText().toString());

		// Clicking a row expands its tool bar with play and delete.
		list.performItemClick(row, 0, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layoutTool).getVisibility());
		Host.click(row.findViewById(R.id.layoutPlay));
		assertTrue(Host.dialogTexts().startsWith("播放录音|张三"));
		Host.waitFor(() -> Host.dialogTexts().contains("2/5秒"));
		SeekBar seek = Host.dialog().findViewById(R.id.seekBar);
		assertEquals(1, seek.getProgress());
		// Seeking to 3 seconds and releasing resumes playback, which runs to 5/5 seconds and then
		// closes the dialog.
		seek.setProgress(3);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		TextView timer = Host.dialog().findViewById(R.id.tvTimer);
		Host.waitFor(() -> Host.dialog() == null);
		assertEquals("5/5秒", timer.getText().toString());
		assertEquals(5, seek.getProgress());

		Host.click(row.findViewById(R.id.layoutDelete));
		// Deletion waits for confirmation; afterwards the file is gone and one row remains.
		Host.press(BUTTON_POSITIVE);
		assertFalse(newest.exists());
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());

		Host.click(a, R.id.btnRight);
		((CheckBox) Host.dialog().findViewById(R.id.checkBox)).setChecked(true);
		assertEquals(1, LocalData.getInstance(app).getAutoRecord(app));
		Host.click(Host.dialog().findViewById(R.id.btnOk));
	}

	/**
	 * Builds one 320-byte frame of 160 little-endian 16-bit samples, all equal to sample.
	 */
	private static byte[] frame(int sample) {
		byte[] f = new byte[320];
		for (int i = 0; i < 160; i++) {
			f[i * 2] = (byte) sample;
			f[i * 2 + 1] = (byte) (sample >> 8);
		}
		return f;
	}

	private static File recording(String number) {
		// Finds a recording by its "_number.dat" suffix, or returns null when none exists.
		File[] f = Host.RECORDS.listFiles((d, n) -> n.endsWith("_" + number + ".dat"));
		return f.length == 0 ? null : f[0];
	}

	@Test
	public void recorderMixesBothSidesAndDropsShortRecordings() throws Exception {
		assertTrue(PhoneRecorder.start("13700001111", ""));
		// Mic and speaker values for each frame: the first frame mixes 1000 with 2000, the second
		// 30000 with 30000, and every later frame -30000 with -30000.
		int[][] pairs = { { 1000, 2000 }, { 30000, 30000 }, { -30000, -30000 } };
		for (int n = 0; n < 60; n++) {
			int[] p = pairs[Math.min(n, 2)];
			PhoneRecorder.getTheInstance().pushMic(frame(p[0]));
			PhoneRecorder.getTheInstance().pushSpeak(frame(p[1]));
			// The sleep paces the frames in real time while the recorder consumes them.
			Thread.sleep(30);
		}
		PhoneRecorder.stop();
		RandomAccessFile f = new RandomAccessFile(recording("13700001111"), "r");
		// One mixed 320-byte frame is written per pair, 60 × 320 = 19200 bytes.
		assertEquals(60 * 320, f.length());
		// RandomAccessFile reads big-endian, so the bytes are reversed to get the little-endian
		// sample. 1000 + 2000 mixes to 3000.
		assertEquals(3000, Short.reverseBytes(f.readShort()));
		f.seek(320);
		// 30000 + 30000 = 60000 is clipped to 32767, and -60000 to -32768.
		assertEquals(Short.MAX_VALUE, Short.reverseBytes(f.readShort()));
		f.seek(640);
		assertEquals(Short.MIN_VALUE, Short.reverseBytes(f.readShort()));
		f.close();

		assertTrue(PhoneRecorder.start("13700002222", ""));
		PhoneRecorder.getTheInstance().pushMic(frame(1));
		PhoneRecorder.getTheInstance().pushSpeak(frame(1));
		Thread.sleep(60);
		PhoneRecorder.stop();
		// A recording made of a single frame pair is dropped, and no file is left.
		assertEquals(null, recording("13700002222"));
	}
}
