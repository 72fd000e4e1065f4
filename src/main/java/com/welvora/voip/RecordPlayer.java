/*
 * Plays a raw 8000 Hz mono 16-bit PCM file through an AudioTrack on the music stream, reading
 * 320-byte frames on a background thread. play stops any earlier playback, creates and starts the
 * track, raises music volume to its maximum and then starts the reader. The reader posts
 * MSG_AUDIOREC_TIMER every 50 frames and MSG_AUDIOREC_STOP when it ends, then stops and releases
 * the track. gotoPercent leaves a seek request that the reader applies after its next read.
 */
package com.welvora.voip;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.welvora.TabActivity;

import java.io.File;
import java.io.FileInputStream;

public class RecordPlayer {
	public static final int MSG_AUDIOREC_TIMER = 2200;
	public static final int MSG_AUDIOREC_STOP = 2201;
	
	private String m_filePath = "";
	private volatile boolean m_stop = true;
	private volatile int m_threads = 0;
	private Handler m_handler = null;
	private AudioTrack m_player = null;
	/**
	 * -1 means no pending seek; only values from 1 to 99 cause one.
	 */
	private long m_percent = -1;
	
	public RecordPlayer(Handler mainHandler) {
		m_handler = mainHandler;
	}
	
	public void gotoPercent(long percent) {
		m_percent = percent;
	}
	
	public void play(String fullPath) {
		stop();
		m_filePath = fullPath;
		try {
			int nMinBufSize = AudioTrack.getMinBufferSize(8000, 
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			int nBufSize = nMinBufSize;
			m_player = new AudioTrack(AudioManager.STREAM_MUSIC,8000,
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
			AudioManager am = 
				(AudioManager)TabActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);  
			am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
					AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_ALLOW_RINGER_MODES);
		} catch ( Exception err) {
			err.printStackTrace();
			m_player = null;
		}
		
		// The thread starts even when creating the track failed; it then skips reading and just
		// reports stop.
		m_threads++;
		m_stop = false;
		new Thread() {
			public void run() {
				File file = new File(m_filePath);
				if( !file.exists() ) {
					
				} else {
					long fileSize = file.length();
					if( m_player == null ) {
						
					} else {
						FileInputStream theStream = null;
						byte[] buff = new byte[320];
						try {
							theStream = new FileInputStream(m_filePath);
							int seconds = 0;
							while( !m_stop ) {
								// A short read, such as at end of file, ends playback.
								if( theStream.read(buff, 0, 320) == 320 ) {
									short[] out = byteArray2ShortArray(buff);
									seconds ++;
									if( m_percent > 0 && m_percent < 100 ) {
										theStream.close();
										theStream = new FileInputStream(m_filePath);
										// The offset is rounded down to a multiple of 360: a
										// 32000-byte file at 50% gives 16000, minus 160, so 15840
										// bytes are skipped; the frame already read still plays.
										long value = m_percent * fileSize / 100;
										long value2 = value % 360;
										theStream.skip( value - value2 );
										m_percent = -1;
									}
									if( out.length == 160 ) {
										m_player.write(out, 0, 160);
										// seconds counts frames: 50 frames of 160 samples is 8000
										// samples, one second at 8000 Hz.
										if(( (seconds % 50 ) == 0 )&&( m_handler != null ) ) {
											m_handler.sendEmptyMessage(MSG_AUDIOREC_TIMER);
										}
									} else {
										break;
									}
								} else {
									break;
								}
							}
						} catch( Exception err ) { }
						try {
							if( theStream != null ) theStream.close();
						} catch( Exception err ) { }
					}
				}
				System.out.println( "RecordPlayer stoped" );
				if( m_handler != null ) {
					m_handler.sendEmptyMessage(MSG_AUDIOREC_STOP);
				}
				if( m_player != null ) {
					m_player.stop();
					m_player.release();
				}
				m_threads--;
			}
		}.start();
	}
	
	public void stop() {
		// Busy-waits until the reader thread exits, since that thread stops and releases the track
		// itself.
		if( !m_stop ) m_stop = true;
		while( m_threads > 0 ) {
			try {
				Thread.sleep(20);
			} catch( Exception err ) { }
		}
		m_player = null;
	}
	
	/**
	 * Reads samples low byte first; an odd trailing byte is dropped.
	 */
	public short[]  byteArray2ShortArray(byte[] data)  
    {  
        short[] retVal = new short[data.length / 2];   
        for( int i = 0; i < retVal.length; i++ )
        {
        	retVal[i] = (short) (data[i * 2] & 0xff | (data[i * 2 + 1] & 0xff) << 8);
        }
        return retVal;  
    }  

    public byte[] shortArray2ByteArray(short[] data) {  
        byte[] bytes = new byte[data.length * 2];  
        for (int i = 0; i < data.length; i++) {  
            bytes[i * 2] = (byte) (data[i] & 0xff);  
            bytes[i * 2 + 1] = (byte) (data[i] >> 8 & 0xff);  
        }  
        return bytes;  
}  
}
