/*
 * Loads the native avcoder library and exposes its decode calls along with integer codec ids. Each
 * constructor call passes the current instance count to native init and then increments it.
 * finalize decrements the count and passes the new value to finalizer, and both steps hold the
 * class lock. Decoders are addressed by a decoderId through InitializeDecoder, DecodeFrame and
 * UninitializeDecoder.
 */
package com.garrito.common;

import android.util.Log;

// wrapper around libavcoder
public class LibavCoder 
{
	// libavcoder's CodecID
    public static final int CODEC_ID_NONE = 0;
    public static final int CODEC_ID_MPEG1VIDEO = 1;
    public static final int CODEC_ID_MPEG2VIDEO = 2; //< preferred ID for MPEG-1/2 video decoding	
    public static final int CODEC_ID_H261 = 4;
    public static final int CODEC_ID_H263 = 5;
    public static final int CODEC_ID_MJPEG = 8;
    public static final int CODEC_ID_JPEGLS = 12;
    public static final int CODEC_ID_MPEG4 = 13;
    public static final int CODEC_ID_H264 = 28;
    public static final int CODEC_ID_JPEG2000 = 90;
    
    // AUDIO
    public static final int CODEC_ID_MP2 = 0x15000;
    /**
     * Equals 0x15001, one past CODEC_ID_MP2.
     */
    public static final int CODEC_ID_MP3 = CODEC_ID_MP2 + 1; ///< preferred ID for decoding MPEG audio layer 1, 2 or 3	
    public static final int CODEC_ID_AAC = 0x15002;
    public static final int CODEC_ID_ADPCM_G726 = 0x1100B;
    public static final int CODEC_ID_ADPCM_G722 = 0x1101C;
    
    static public int m_usedcount = 0;
    
    private String TAG = "LibavCoder";
    
    public LibavCoder()
    {
    	Log.i(TAG, "LibavCoder()");
    	System.loadLibrary("avcoder");
    	synchronized (LibavCoder.class) {
    		// init sees the count before the increment, so the first instance passes 0 and the
    		// second passes 1.
    		init(m_usedcount);
    		m_usedcount++;
    	}
    }
    
    @Override
	public void finalize()
    {
    	Log.i(TAG, "~LibavCoder()");
    	
    	synchronized (LibavCoder.class) {
    		m_usedcount--;
    		// finalizer sees the count after the decrement, so the last live instance passes 0.
    		finalizer(m_usedcount);
    	}
    }
    
    public native int InitializeDecoder(int decoderId, int codec_id);
    public native int UninitializeDecoder(int decoderId);
    public native int DecodeFrame(int decoderId,byte[] inbuff, int size, 
    								byte[] outbuff, int num, 
    								int[] width, int[] height);
    public native void finalizer(int n);
    public native int init(int n); 
}//public class LibavCoder
