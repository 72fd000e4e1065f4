/*
 * Captures microphone audio on a background thread and turns each 20 ms frame into an encoded
 * payload for the call. The constructor picks a capture rate of 8, 16 or 48 kHz from the
 * platform's minimum buffer sizes and starts recording at once. Each pass of run reads one frame,
 * reduces it to 160 samples at 8 kHz, and passes it through JitterBuffer.MicSound, noise
 * suppression and the codec before handing it to CallSession. After 150 frames a broadcast reports
 * whether any non-zero sample was seen. free raises the stop flag and waits for run to finish
 * releasing the recorder.
 */
package com.welvora.voip;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.welvora.MyApplication;

public class SoundRecorder  extends Thread
{
	/**
	 * Set false once recording starts and set true when a full frame is read or when the 8k or 16k
	 * path runs.
	 */
	public static boolean m_soundCaptured = true;
	/**
	 * Action of the broadcast sent once, after 150 frames, with extra "status" set to "ok" or
	 * "bad".
	 */
	public static String RECORD_AUDIO_CHECK = "com.com.cbcall.Check";
	
	protected AudioRecord m_recorder = null;
	/**
	 * Volatile because free writes these from another thread while run polls them.
	 */
	protected volatile boolean m_stop = false;
	protected volatile int m_threads = 0;	
	protected boolean     m_silence = false;
	
	/**
	 * Frame length in bytes is 20 ms of 16-bit mono: 320 at 8 kHz, 640 at 16 kHz, 1920 at 48 kHz
	 * (48000 × 0.02 × 2).
	 */
	protected int         m_framelen;
	protected int         m_rate;
	
	public SoundRecorder()
	{
		int bufsize48k 	= AudioRecord.getMinBufferSize( 48000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		int bufsize8k 	= AudioRecord.getMinBufferSize( 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		int bufsize16k 	= AudioRecord.getMinBufferSize( 16000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		int bufsize32k 	= AudioRecord.getMinBufferSize( 32000,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
		int nMinSize48 = bufsize48k / 6;
		int nMinSize8  = bufsize8k  ;
		int nMinSize16 = bufsize16k / 2;
		
		System.out.println("SoundRecorder construct, min 8k=" + bufsize8k + ",min 16k=" + bufsize16k + ",min 32k=" + bufsize32k +
				",min 48k=" + bufsize48k );
		
		int rate   = 8000;		
		int framelen = 320;
		int bufsize = nMinSize8;
		// 8 kHz is kept when its minimum equals a sixth of the 48 kHz minimum, e.g. 640 and 3840.
		// Otherwise a 48 kHz minimum under one 1920-byte frame selects 16 kHz, or 8 kHz if the 16
		// kHz size is not positive. Anything else selects 48 kHz.
		if( nMinSize8 == nMinSize48 )
		{
			framelen = 320;
			rate = 8000;
			bufsize = bufsize8k;			
		}
		else if( bufsize48k < 1920 )
		{
			if( bufsize16k > 0 )
			{
				framelen = 640;
				rate = 16000;
				bufsize = bufsize16k;
			}
			else
			{
				rate = 8000;				
				framelen = 320;	
				bufsize = bufsize8k;
			}
		}
		else
		{
			framelen = 1920;
			rate = 48000;			
			bufsize = bufsize48k;			
		}
		
		// These checks keep the buffer at least the platform minimum for the chosen frame length.
		if( framelen == 320 && bufsize < bufsize8k )
			bufsize = bufsize8k;
		
		if( framelen == 640 && bufsize < bufsize16k )
			bufsize = bufsize16k;
		
		if( framelen == 1920 && bufsize < bufsize48k )
			bufsize = bufsize48k;		

		m_recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
				    				 rate,                                 
				    				 AudioFormat.CHANNEL_CONFIGURATION_MONO,
				    				 AudioFormat.ENCODING_PCM_16BIT,
				    		 		 bufsize);		
		
	    // Recording starts here rather than in run, so audio is buffered before the thread is
	    // started.
	    m_recorder.startRecording();
	    m_soundCaptured = false;
	    m_framelen = framelen;
	    m_rate = rate;
	    System.out.println("Create Audio Recorder, rate="+ rate +", bufsize=" + bufsize);
	}
	
	public boolean getSilence()
	{
		return m_silence;
	}

	public void setSilence( boolean silence )
	{
		m_silence = silence;
	}
	
	public void run()
	{
		byte  payload[] = new byte[20];
		byte  pcm80[] = new byte[320];
		byte  pcm80r[] = new byte[320];
		byte  pcm80s[] = new byte[320];
		byte  pcm[] = new byte[m_framelen];
		int   nPackets = 0;
		
		int   i;	
		
		short val = 0;
		NS    ns = new NS();
		ns.Init(2) ;
		
		AudioCodec codec = new AudioCodec( );
		codec.EncoderInit( );
		
		m_threads++;		
		
		while( !m_stop ) 
		{
			int result;
			result  = m_recorder.read( pcm, 0, m_framelen);
			if( result == m_framelen )
				m_soundCaptured = true;
			
			if( m_framelen == 320 )
			{
				//get 8K to 8K
				
				m_soundCaptured = true;
				if( !m_silence )
				{
					// At 8 kHz the 160 samples are copied unchanged; while silenced, zeros are
					// sent so frames keep flowing.
					for( i = 0;i < 160;i++ )
					{
						pcm80r[i*2]   = pcm[i*2];
						pcm80r[i*2+1] = pcm[i*2+1];
					}					
				}
				else
				{
					for( i = 0;i < 160;i++ )
					{
						pcm80r[i*2]   = 0;
						pcm80r[i*2+1] = 0;
					}					
				}
			}
			else if( m_framelen == 640 )
			{
				//16k -> 8k
				
				m_soundCaptured = true;
				if( !m_silence )
				{
					// Keeps every second sample (bytes i*4, i*4+1) without filtering; e.g. i=3
					// takes bytes 12 and 13, which form sample 6.
					for( i = 0;i < 160;i++ )
					{		
						pcm80r[i*2]   = pcm[i*4];
						pcm80r[i*2+1] = pcm[i*4+1];
					}
				}
				else
				{
					for( i = 0;i < 160;i++ )
					{		
						pcm80r[i*2]   =0;
						pcm80r[i*2+1] =0;
					}
				}
			}
			else
			{
				//48k -> 8k
				if( !m_silence )
				{
					for( i = 0;i < 160;i++ )
					{		
						// Keeps every sixth sample; i=2 reads bytes 24 and 25, which form sample
						// 12 of the 48 kHz frame.
						pcm80r[i*2]   = pcm[i*12];
						pcm80r[i*2+1] = pcm[i*12+1];
					}
				}
				else
				{
					for( i = 0;i < 160;i++ )
					{		
						pcm80r[i*2]   =0;
						pcm80r[i*2+1] =0;
					}
				}				
			}
			
			// For the first 150 frames (3 s), val remembers the last non-zero value built from
			// each byte pair, so it stays 0 only if every sample was zero.
			if( nPackets < 150 )
			{
				for(  i = 0;i < 160;i++ )
				{					
					short amp = pcm80r[i*2];
					amp <<= 8;
					amp |= pcm80r[i*2+1];
					
					if( amp != 0 )
					{
						val = amp;
					}
				}
			}
			
			nPackets++;			
			
			if( nPackets == 150 )
			{						
				Intent intent = new Intent(RECORD_AUDIO_CHECK);
				if ( val == 0 ) 
					intent.putExtra("status", "bad");
				else
					intent.putExtra("status", "ok");
				
				MyApplication.getApp().sendBroadcast(intent);
			}
			
			// MicSound fills pcm80s from pcm80r, noise suppression writes pcm80, and the codec
			// packs that into the 20-byte payload; the call recorder gets pcm80s, which is not
			// noise-suppressed.
			JitterBuffer.MicSound( pcm80r , pcm80s);
			ns.Process( pcm80s , pcm80 );	
			
			codec.Encoder( pcm80 , payload );	

			//Record sample
			if( PhoneRecorder.getTheInstance( ) != null )
			{
				PhoneRecorder.getTheInstance( ).pushMic( pcm80s );
			}	
			
			CallSession.onSoundCapture( payload );						
		}
		
		// Failures while stopping or releasing are ignored so that cleanup and the thread-count
		// decrement still run.
		try
		{		
			m_recorder.stop( );
			m_recorder.release( );
			m_recorder = null;		  
		}
		catch (Exception e) {
		}
		
		ns.Free();
		System.out.println("### Sound Recorder Thread Exit");
		// Dropping the count back to zero is what lets a waiting free call return.
		m_threads--;
	}
	
	/**
	 * The first call sets m_stop and sleeps in 20 ms steps until run has exited; later calls
	 * return at once.
	 */
	public void free( )
	{
		if( !m_stop )
		{
			m_stop = true;
        	while( m_threads > 0 )
        	{
        		try
        		{ 
        			Thread.sleep( 20 ); 
        		} 
        		catch( Exception e ){};
        	}
        }
	}
}
