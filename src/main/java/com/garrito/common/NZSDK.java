/*
 * Holds SDK-level integer constants for error codes, codec ids, protocol types and frame types,
 * and translates SDK codec ids into LibavCoder codec ids. The codec and frame-type constants are
 * final and can serve as switch labels. The error and protocol constants are static but not final,
 * so they can be reassigned at run time and cannot be used as case labels.
 */
package com.garrito.common;

public class NZSDK 
{	
	/**
	 * Error codes have no access modifier, so only classes in com.garrito.common can read them.
	 */
	static int NZ_SDK_ERR_SUCCESS  			= 0;
	static int NZ_SDK_ERR_FAILED   				= 1;
	static int NZ_SDK_ERR_INVALID_PARAM 		= 2;
	static int NZ_SDK_ERR_EXCEPTION				= 3;
	static int NZ_SDK_ERR_NOT_SUPPORT			= 4;
	static int NZ_SDK_ERR_NO_DEVICE				= 5;
	static int NZ_SDK_ERR_START_DEVICE			= 6;
	static int NZ_SDK_ERR_OUTOF_MEMORY			= 7;
	static int NZ_SDK_ERR_CREATE_THREAD 	    = 8;
	static int NZ_SDK_ERR_CREATE_DEVICE 	    = 9;
	static int NZ_SDK_ERR_CREATE_SOCKET			= 10;
	static int NZ_SDK_ERR_BIND_SOCKET			= 11;
	static int NZ_SDK_ERR_LISTEN_SOCKET			= 12;
	static int NZ_SDK_ERR_CONNECT_SOCKET		= 13;
	static int NZ_SDK_ERR_SEND_SOCKET			= 14;
	static int NZ_SDK_ERR_RECV_SOCKET			= 15;
	static int NZ_SDK_ERR_LOGIN					= 16;
	static int NZ_SDK_ERR_NOT_LOGON				= 17;
	
	/**
	 * Ids 1 through 9 name raw pixel layouts that have no LibavCoder counterpart, and ids 10
	 * through 18 are compressed video formats.
	 */
	public static final int NZ_SDK_CODEC_ID_NONE	= 0;
	public static final int NZ_SDK_CODEC_ID_RGB555 	= 1;
	public static final int NZ_SDK_CODEC_ID_RGB655 	= 2;
	public static final int NZ_SDK_CODEC_ID_RGB 	= 3;
	public static final int NZ_SDK_CODEC_ID_BGR 	= 4;
	public static final int NZ_SDK_CODEC_ID_RGBA 	= 5;
	public static final int NZ_SDK_CODEC_ID_BGRA 	= 6;
	public static final int NZ_SDK_CODEC_ID_YUY2 	= 7;
	/**
	 * I420 is 9 and YUV411P is 8, so these two are declared out of numeric order.
	 */
	public static final int NZ_SDK_CODEC_ID_I420	= 9;
	public static final int NZ_SDK_CODEC_ID_YUV411P = 8;	
	public static final int NZ_SDK_CODEC_ID_MPEG1VIDEO = 10;
	public static final int NZ_SDK_CODEC_ID_MPEG2VIDEO = 11;
	public static final int NZ_SDK_CODEC_ID_H261 	= 12; 
	public static final int NZ_SDK_CODEC_ID_H263 	= 13;
	public static final int NZ_SDK_CODEC_ID_MJPEG 	= 14;
	public static final int NZ_SDK_CODEC_ID_JPEGLS 	= 15;
	public static final int NZ_SDK_CODEC_ID_MPEG4  	= 16;
	public static final int NZ_SDK_CODEC_ID_H264   	= 17;
	public static final int NZ_SDK_CODEC_ID_JPEG2000 = 18;
	 // audio codecs
	public static final int NZ_SDK_CODEC_ID_PCM  	= 1000;
	public static final int NZ_SDK_CODEC_ID_G711   	= 1001;
	public static final int NZ_SDK_CODEC_ID_G721    = 1002;
	public static final int NZ_SDK_CODEC_ID_G722   	= 1003;
	public static final int NZ_SDK_CODEC_ID_G726   	= 1004;
	public static final int NZ_SDK_CODEC_ID_MP2		= 1005;
	public static final int NZ_SDK_CODEC_ID_MP3		= 1006;
	public static final int NZ_SDK_CODEC_ID_AAC		= 1007;
	public static final int NZ_SDK_CODEC_ID_G711A   = 1008;	
	public static final int NZ_SDK_CODEC_ID_END 	= 1009;
	
	/**
	 * Protocol ids run from 0 to 5, and NZ_SDK_PROTOTYPE_END equals their count, 6.
	 */
	public static int NZ_SDK_PROTOTYPE_ONVIF   = 0;
	public static int NZ_SDK_PROTOTYPE_PSIA    = 1;
	public static int NZ_SDK_PROTOTYPE_IP620    = 2;
	public static int NZ_SDK_PROTOTYPE_IPPY     = 3;
	public static int NZ_SDK_PROTOTYPE_NEXTCHIP = 4;
	public static int NZ_SDK_PROTOTYPE_TECHWELL = 5;
	public static int NZ_SDK_PROTOTYPE_END      = 6;
	
	/**
	 * NZ_SDK_FRAME_TYPE_END (9) is one past the last frame type.
	 */
	public static final int NZ_SDK_FRAME_TYPE_NONE		= 0;
	public static final int NZ_SDK_FRAME_TYPE_RAW		= 1;
	public static final int NZ_SDK_FRAME_TYPE_I			= 2;
	public static final int NZ_SDK_FRAME_TYPE_P			= 3;
	public static final int NZ_SDK_FRAME_TYPE_B			= 4;
	public static final int NZ_SDK_FRAME_TYPE_AUDIO		= 5;
	public static final int NZ_SDK_FRAME_TYPE_1P2AUDIO	= 6;
	public static final int NZ_SDK_FRAME_TYPE_1P4AUDIO	= 7;
	public static final int NZ_SDK_FRAME_TYPE_1P8AUDIO	= 8;
	public static final int NZ_SDK_FRAME_TYPE_END		= 9;

	/**
	 * Translates by a switch over the final SDK constants, because the two numberings differ. For
	 * example, H264 goes from 17 to 28, MPEG4 from 16 to 13, and MP3 from 1006 to 0x15001.
	 */
	public static int NZ_SDK_CodecID2LibavCodecID( int eCodecID )
	{
		switch( eCodecID ) {
		case NZ_SDK_CODEC_ID_MPEG1VIDEO:
			return LibavCoder.CODEC_ID_MPEG1VIDEO;
		case NZ_SDK_CODEC_ID_MPEG2VIDEO:
			return LibavCoder.CODEC_ID_MPEG2VIDEO;
		case NZ_SDK_CODEC_ID_H261:
			return LibavCoder.CODEC_ID_H261;
		case NZ_SDK_CODEC_ID_H263:
			return LibavCoder.CODEC_ID_H263;
		case NZ_SDK_CODEC_ID_MJPEG:
			return LibavCoder.CODEC_ID_MJPEG;
		case NZ_SDK_CODEC_ID_JPEGLS:
			return LibavCoder.CODEC_ID_JPEGLS;
		case NZ_SDK_CODEC_ID_MPEG4:
			return LibavCoder.CODEC_ID_MPEG4;
		case NZ_SDK_CODEC_ID_H264:
			return LibavCoder.CODEC_ID_H264;
		case NZ_SDK_CODEC_ID_JPEG2000:
			return LibavCoder.CODEC_ID_JPEG2000;
		case NZ_SDK_CODEC_ID_MP2:
			return LibavCoder.CODEC_ID_MP2;
		case NZ_SDK_CODEC_ID_MP3:
			return LibavCoder.CODEC_ID_MP3;
		case NZ_SDK_CODEC_ID_AAC:
			return LibavCoder.CODEC_ID_AAC;
		// G722 and G726 map to LibavCoder's ADPCM ids.
		case NZ_SDK_CODEC_ID_G722:
			return LibavCoder.CODEC_ID_ADPCM_G722;
		case NZ_SDK_CODEC_ID_G726:
			return LibavCoder.CODEC_ID_ADPCM_G726;
		// Raw pixel formats, PCM, G711, G711A, G721, the END markers and any unknown value reach
		// this branch and return CODEC_ID_NONE (0).
		default:
			break;
		}
		
		return LibavCoder.CODEC_ID_NONE;
	}
	
}
