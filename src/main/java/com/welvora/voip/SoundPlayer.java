/*
 * Plays the far end of a call: a thread decodes packets from the shared JitterBuffer into 320-byte
 * PCM frames and writes them to an 8000 Hz AudioTrack on the voice-call stream. The constructor
 * builds and starts the track and saves the current voice-call volume before raising it to the
 * maximum; run restores the saved level after its loop. Each decoded frame also goes to
 * JitterBuffer.SpeakSound and, while a recording runs, to PhoneRecorder.pushSpeak. free ends the
 * loop and waits until run has exited.
 */
package com.welvora.voip;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.welvora.TabActivity;

public class SoundPlayer extends Thread {
	protected volatile boolean m_stop = false;
	protected AudioTrack m_player = null;
	protected volatile int m_threads = 0;
	protected int m_savedVolume = 0;
	
	public SoundPlayer() {
		System.out.println("SoundPlayer construct");
		try {
			int nMinBufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					AudioFormat.ENCODING_PCM_16BIT);
			int nBufSize = nMinBufSize;
			// round the buffer up to whole 320-byte frames, at least 4 frames
			int nYuShu = nBufSize % 320;
			int nBeiShu = nBufSize / 320;
			if( nYuShu > 0 ) {
				nBeiShu ++;
			}
			if( nBeiShu < 4 ) {
				nBeiShu = 4;
			}
			nBufSize = nBeiShu * 320;
			String model = Build.MODEL;
			if( model == null || "".equals(model) ) {
				model = Build.BOARD;
			}
			System.out.println("### Model= " + model);
			m_player = new AudioTrack(AudioManager.STREAM_VOICE_CALL,8000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					nBufSize,1);
	        m_player.setNotificationMarkerPosition(1);
	        m_player.setPlaybackPositionUpdateListener(
	        new AudioTrack.OnPlaybackPositionUpdateListener() {
	        	@Override
	        	public void onPeriodicNotification(AudioTrack track) {
	        	}
	        
	        	@Override
	        	public void onMarkerReached(AudioTrack track) {
	        	}
	        });
	        m_player.play();
	        initVolume();
	        System.out.println("Speaker player buffer len = " + nBufSize + " Min play buf=" + nMinBufSize );
	        
		}catch(Exception err){ 
			err.printStackTrace();
		}
		// Counted here rather than in run, so free waits even for a thread not yet scheduled; free
		// therefore requires start to have been called.
		m_threads ++;
	}
	
	/**
	 * Keeps the current voice-call volume in m_savedVolume, then sets the stream to its maximum;
	 * run() puts the saved volume back when the call ends.
	 */
	public void initVolume() {
		try {
			AudioManager am = 
					(AudioManager)TabActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);  
			m_savedVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL); 
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, 0);
		} catch( Exception err ) {
		}
	}
	
	public void run() {
		try {
			byte[] pcmbuff = new byte[320];
			byte[] rtp = new byte[25];
			AudioCodec codec = new AudioCodec();
			codec.DecoderInit();
			
			while( !m_stop ) {
				// With no packet, Decoder is called with iloss 1 on the previous contents of rtp,
				// so every pass still produces a frame.
				if( JitterBuffer.Read(rtp) ) {
					codec.Decoder(rtp, 0, pcmbuff);
				} else {
					codec.Decoder(rtp, 1, pcmbuff);
				}
				{
					JitterBuffer.SpeakSound(pcmbuff);
					if( null != PhoneRecorder.getTheInstance() ) {
						PhoneRecorder.getTheInstance().pushSpeak(pcmbuff);
					}
				}
				// In streaming mode, write blocks until the track takes the frame, which paces the
				// loop to playback speed.
				m_player.write(pcmbuff, 0, 320);
			}
		} catch(Exception err) {
			err.printStackTrace();
		}
		
		try {
			m_player.stop();
			m_player.release();
			m_player = null;
			// The voice-call volume goes back to what it was before the call.
			AudioManager am = 
					(AudioManager)TabActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, m_savedVolume, 0);
		} catch( Exception err ) {}
		
		System.out.println("### Sound Player Thread Exit");
		m_threads --;
	}

	
	public void free() {
		// Only the first call sets the flag and waits; later calls return at once.
		if( !m_stop ) {
			m_stop = true;
			while( m_threads > 0 ) {
				try {
					sleep(20);
				} catch( Exception err ) {
					Log.d("sleep exceptions...\n", "");
				}
			}
		}
	}
}
