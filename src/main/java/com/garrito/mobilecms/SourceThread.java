/*
 * Runs a looper thread that polls one screen's audio and video sample pools every 30 milliseconds.
 * It decodes the video with LibavCoder and draws the frames in the view activity, and it plays the
 * PCM audio through the app's AudioTrack. run installs MainHandler as the screen's m_handlerSource
 * and posts message 0. Each time message 0 is handled, it takes one audio sample and one video
 * sample and then reposts itself. Format samples reset the stored format along with the buffer and
 * decoder flags, which the next data sample acts on.
 */
package com.garrito.mobilecms;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.garrito.common.LibavCoder;
import com.garrito.common.NZSDK;
import com.garrito.common.SamplePool;

public class SourceThread extends Thread { 
	private String		TAG = "SourceThread";
	private DVRHostApp	theApp = null;
	private Global.TSCREEN		pScreen = null;
	
	// Audio/Video Decoder
	private LibavCoder		pLibavCoder = null;
	private	Global.TVIDEO_FORMAT	video_format = null;
	private	Global.TAUDIO_FORMAT	audio_format = null;
    
    private SamplePool		pPoolVideo = null;
    private SamplePool		pPoolAudio = null;
	
	/**
	 * Clearing bVFormatInited makes the next data sample resize the output buffer and the screen
	 * size from video_format. Clearing bVDecoderInited makes it reopen the decoder.
	 */
	private boolean		bVFormatInited = false;
	private boolean		bVDecoderInited = false;
	private byte[]		out_buffer = null;
	private int			buffer_size = 0;
	/**
	 * These one-element arrays are out parameters that DecodeFrame fills with the decoded width
	 * and height.
	 */
	private int[]		XDIM = new int[1];
	private int[]		YDIM = new int[1];
	
	private long m_timeout	= 30;

	// Constructor/Destructor
	public			SourceThread(Application app, Global.TSCREEN pScreen) { 
		theApp = (DVRHostApp)app; 
		this.pScreen = pScreen;
		
		Log.i(TAG, "SourceThread()"); 
		
		pLibavCoder	= new LibavCoder();
		
		pPoolVideo = pScreen.m_pVideoSamples;
		pPoolAudio = pScreen.m_pAudioSamples;
		
		assert(pLibavCoder != null && pPoolVideo != null && pPoolAudio != null);
	}
	
	public void onDestroy() {
		Log.i(TAG, "~SourceThread()");
		
		if(pLibavCoder != null) pLibavCoder.finalize();
	}

	@Override
	public void run() {
		/* Initialize Handler */
		Looper.prepare();
		
		// The handler is created after Looper.prepare so that it binds to this thread's looper.
		// Looper.loop then blocks until the looper quits, and onDestroy runs after that.
		pScreen.m_handlerSource = new MainHandler(this);
		
		/* Set Interval */
		SetInterval(m_timeout);
		
		Looper.loop();
		
		onDestroy();
	}
	
	private void SetInterval(long milliseconds)
	{
		// If the screen's handler has been cleared, no further message is posted and polling
		// stops.
		if(pScreen.m_handlerSource != null){
			pScreen.m_handlerSource.sendEmptyMessageDelayed(0, milliseconds);
		}	
	}

	// Handler
	private static class MainHandler extends Handler {
		private	SourceThread	m_pParent = null;
		MainHandler(SourceThread pParent){ m_pParent = pParent; }

		@Override
		public void handleMessage(Message msg) {
			if(msg.what != 0)
				Log.i(m_pParent.TAG, String.format("handleMessage: what=%d, arg1=%d, arg2=%d", msg.what, msg.arg1, msg.arg2));
			
			// GetSample fills cbDatas: index 0 is the sample's byte count, and a positive index 1
			// marks the buffer as a format description. The same array is reused for the video
			// sample.
			int[] cbDatas = new int[2];
			switch(msg.what){
			case 0:
			{
				// Get Audio Data
				SamplePool.TSAMPLE pSampleAudio = m_pParent.pPoolAudio.GetSample(cbDatas);
				if(pSampleAudio != null)
				{
					// Format
					if(cbDatas[1] > 0)
					{ 
						// A format sample replaces audio_format. Data that arrives before the
						// first format sample is dropped by the null check below.
						m_pParent.audio_format = new Global.TAUDIO_FORMAT(pSampleAudio.m_pBuffer, cbDatas[0]);
					}
					// Data
					if(m_pParent.audio_format != null && cbDatas[0] > 0)
					{
						m_pParent.AudioStreamCallback(m_pParent.pScreen.m_iID, 
									pSampleAudio.m_pBuffer, 
									cbDatas[0], 
									m_pParent.audio_format.wAudioChannels, 
									m_pParent.audio_format.dwAudioSamplesPerSec,
									m_pParent.audio_format.wAudioBitsPerSample);
					}
				}

				// Get Video Data
				SamplePool.TSAMPLE pSampleVideo = m_pParent.pPoolVideo.GetSample(cbDatas);
				if(pSampleVideo != null)
				{
					// Format
					if(cbDatas[1] > 0)
					{ 
						if(m_pParent.video_format != null)
						{
							Global.TVIDEO_FORMAT tempv_format = new Global.TVIDEO_FORMAT(pSampleVideo.m_pBuffer, cbDatas[0]);
							// A new format with the same codec keeps the open decoder. A different
							// codec clears bVDecoderInited, so the decoder is reopened on the next
							// data sample.
							m_pParent.bVDecoderInited = m_pParent.video_format.eCodecID == tempv_format.eCodecID ? m_pParent.bVDecoderInited : false;
						}
						
						m_pParent.bVFormatInited = false;
						m_pParent.video_format = new Global.TVIDEO_FORMAT(pSampleVideo.m_pBuffer, cbDatas[0]);
						
						Log.i(m_pParent.TAG, 
								String.format("%dx%d %d %d", 
										m_pParent.video_format.lVideoWidth, m_pParent.video_format.lVideoHeight, 
										m_pParent.video_format.lFrameRate, m_pParent.video_format.eCodecID)); 
					}
					// Data
					if(m_pParent.video_format != null && cbDatas[0] > 0)
					{
						// Buffer Size
						if(!m_pParent.bVFormatInited)
						{
							m_pParent.pScreen.m_lVideoWidth = m_pParent.video_format.lVideoWidth;
							m_pParent.pScreen.m_lVideoHeight = m_pParent.video_format.lVideoHeight;

							// The output buffer is sized at 3 bytes per pixel, so 640x480 needs
							// 921600 bytes. A non-positive size, a size above Integer.MAX_VALUE or
							// a failed allocation leaves out_buffer null, and that skips decoding.
							long lBufferSize = m_pParent.video_format.lVideoWidth * m_pParent.video_format.lVideoHeight * 3L;
							m_pParent.out_buffer = null;
							m_pParent.buffer_size = 0;
							if(m_pParent.video_format.lVideoWidth > 0 && m_pParent.video_format.lVideoHeight > 0
									&& lBufferSize > 0 && lBufferSize <= Integer.MAX_VALUE)
							{
								try {
									m_pParent.out_buffer = new byte[(int)lBufferSize];
									m_pParent.buffer_size = (int)lBufferSize;
								} catch(OutOfMemoryError e) {
									Log.e(m_pParent.TAG, String.format("buffer allocation failed: %d bytes", lBufferSize));
									m_pParent.out_buffer = null;
									m_pParent.buffer_size = 0;
								}
							}
							else
							{
								Log.e(m_pParent.TAG, "invalid video size");
							}
						}
						
						// Initialize Decoder (MPEG-4 when the SDK gives no codec)
						if(!m_pParent.bVDecoderInited)
						{
							// The screen's previous decoder is closed before a new one is opened.
							// Codec id 0 falls back to MPEG-4. A nonzero result leaves the flag
							// false, so the next data sample tries again.
							m_pParent.pLibavCoder.UninitializeDecoder(m_pParent.pScreen.m_iID);
							m_pParent.bVDecoderInited = m_pParent.pLibavCoder.InitializeDecoder(m_pParent.pScreen.m_iID, 
															m_pParent.video_format.eCodecID != 0 ? 
															NZSDK.NZ_SDK_CodecID2LibavCodecID(m_pParent.video_format.eCodecID) : LibavCoder.CODEC_ID_MPEG4) == 0;
						}
						// Decode
						if(m_pParent.bVDecoderInited && pSampleVideo.m_pBuffer != null && m_pParent.out_buffer != null)
						{
							// A zero result means a frame was written to out_buffer, with its size
							// placed in XDIM and YDIM. Any other result drops the sample without
							// logging.
							if(m_pParent.pLibavCoder.DecodeFrame(m_pParent.pScreen.m_iID, 
																pSampleVideo.m_pBuffer, cbDatas[0], 
																m_pParent.out_buffer, m_pParent.buffer_size, 
																m_pParent.XDIM, m_pParent.YDIM) == 0)
							{
								m_pParent.VideoStreamCallback(m_pParent.pScreen.m_iID, m_pParent.out_buffer, m_pParent.buffer_size, m_pParent.XDIM[0], m_pParent.YDIM[0]);
								// When the decoded size differs from the announced size, the
								// screen and the stored format take the decoded size and the buffer
								// is reallocated on the next sample from the stored format.
								if(m_pParent.video_format.lVideoWidth != m_pParent.XDIM[0] || m_pParent.video_format.lVideoHeight != m_pParent.YDIM[0])
								{
									m_pParent.pScreen.m_lVideoWidth = m_pParent.XDIM[0];
									m_pParent.pScreen.m_lVideoHeight = m_pParent.YDIM[0];
									m_pParent.video_format.lVideoWidth = m_pParent.XDIM[0];
									m_pParent.video_format.lVideoHeight = m_pParent.YDIM[0];

									m_pParent.bVFormatInited = false;
								}
							}
						}
					}
				}

				/* Set Interval */
				m_pParent.SetInterval(m_pParent.m_timeout);
			}	break;
			}
		}
	}

	// Method
	int				VideoStreamCallback(int iScreen, byte[] buffer, long size, long width, long height)
	{
		// Frames are drawn only while the view activity is set on the app. The method returns 0
		// either way.
		if(theApp.m_ViewActivity != null)
			theApp.m_ViewActivity.m_staticView.DrawFrame((int)width, (int)height, buffer);
		
		return(0);
	}
	
	private	int			AudioStreamCallback(int iScreen, byte[] buffer, int size, int channels, long samples, int bits)
	{
		int				ret = -1;

	    // Audio plays only for the current window's screen and only when an AudioTrack exists;
	    // otherwise the method returns -1.
	    if(theApp.m_iCurWindow == iScreen && theApp.m_AudioTrack != null)
	    {
			// Parameter Changed
			if(theApp.m_AudioFormat.wAudioChannels != channels
			 || theApp.m_AudioFormat.dwAudioSamplesPerSec != samples
			 || theApp.m_AudioFormat.wAudioBitsPerSample != bits)
			{
				int sampleRateInHz = (int) samples;
				// Any channel count other than 1 is treated as stereo, and any bit depth other
				// than 16 is treated as 8-bit PCM.
				int channelCfg = 1 == channels ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
				int audioFormat = 16 == bits ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;

				// Release AudioTrack
				theApp.m_AudioTrack.release();

				// Create AudioTrack
				int bufferSizeInBytes = (int) samples * (bits >> 3) * channels;
				// The buffer holds one second of audio: at 8000 Hz, 16-bit mono, that is 8000 * 2
				// * 1 = 16000 bytes.
				theApp.m_AudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC,
						sampleRateInHz, channelCfg, audioFormat,
						bufferSizeInBytes, AudioTrack.MODE_STREAM );
				theApp.m_AudioTrack.play();

				// Storing the new parameters stops the track from being rebuilt on later samples
				// that use the same format.
				theApp.m_AudioFormat.dwAudioSamplesPerSec = samples;
				theApp.m_AudioFormat.wAudioChannels = (short) channels;
				theApp.m_AudioFormat.wAudioBitsPerSample = (short) bits;
			}
			
			// Write errors are printed and ignored, and the method still returns 0.
			try {
				if( theApp.m_AudioTrack != null )
				{
					theApp.m_AudioTrack.write(buffer, 0, size);
				}

			} catch( Exception e ) {
				e.printStackTrace();
			}

			ret = 0;
			
	    }

		return(ret);
	}
}
