package com.welvora.host;

import android.media.AudioTrack;

import com.welvora.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's audio devices, which the host does not have: the microphone gives a
 * 440 Hz tone, paced like a real one at 20 ms per frame; the speaker (ShadowSpeaker) takes each
 * frame, of bytes or of 16-bit samples, in the time it plays; the media player knows the length of
 * the app's prompt clips. install() sets the microphone and clips up for the next run (Robolectric
 * clears them after each test).
 */
public final class AudioDevices {
	private AudioDevices() {
	}

	/** The speaker: each frame that a track takes, of bytes or of 16-bit samples, takes its time. */
	@Implements(AudioTrack.class)
	public static class ShadowSpeaker extends ShadowAudioTrack {
		@RealObject
		private AudioTrack track;

		@Implementation
		protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
			int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
			if (written > 0)
				play(written / 2);
			return written;
		}

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
			play(sizeInShorts);
			return sizeInShorts;
		}

		private void play(int samples) {
			pace(samples / track.getChannelCount() * 1000L / track.getSampleRate());
		}
	}

	private static void pace(long ms) {
		try {
			Thread.sleep(Math.max(1, ms));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void install() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long sample = 0;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2, sample++) {
					short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 8000.0));
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				pace(20);
				return size;
			}
		});
		clip(R.raw.zb_calling, 600);
		clip(R.raw.call_started, 300);
		clip(R.raw.call_ended, 300);
	}

	private static void clip(int id, int ms) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.welvora/" + id),
				new ShadowMediaPlayer.MediaInfo(ms, 0));
	}
}
