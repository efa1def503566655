/*
 * Shared constants, plain data holders and static helpers for a client that talks to devices over
 * command and stream sockets. Message codes, bit positions and enum-like values are plain ints
 * that callers compare against or combine with SET_BIT, GET_BIT, MAKELONG and the word helpers.
 * The holder classes either start from empty defaults or decode fixed little-endian layouts from a
 * byte array at an offset. TWANSERVER_CLIENT and TCLIENT_NODE read the public static settings when
 * constructed: they size their receive buffers from MSGBUFSIZE, and TCLIENT_NODE copies
 * HEARTBEAT_INTERVAL. The remaining helpers wrap Android services (display density, connectivity,
 * audio, Handler messages) and file and HTTP I/O, and the MD5 and download helpers report failure
 * by return value instead of throwing.
 */
package com.garrito.mobilecms;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garrito.common.SamplePool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * Holds only static members and nested types; the public constructor creates an instance with no
 * state of its own.
 */
public class Global {
	
	/**
	 * The WM_ codes count upward from 0x401 inside the window bounded by WM_TYPE_START and
	 * WM_TYPE_END, and WM_NOTIFYICON (0x1400) also falls inside it, so a range test against those
	 * two bounds separates them from the MSG_ codes, which all lie far above WM_TYPE_END.
	 */
	public static final int WM_TYPE_START       = 0x400;

	public static final int WM_DLGVIDEO_LBUTTON_DOWN       	= 0x401;
	public static final int WM_DLGVIDEO_LBUTTON_DBCLICK		= 0x402;
	public static final int WM_DLGVIDEO_RBUTTON_DOWN		= 0x403;
	
	public static final int WM_THREAD_START_RUN			= 0x404;
	public static final int WM_THREAD_STOP_RUN			= 0x405;

	public static final int WM_DLGSETUP_EXIT				= 0x406;
	public static final int WM_DLGSETUP_SAVE_CONFIG		= 0x407;
	public static final int WM_SET_DEVICE_PARAM			= 0x408;
	
	public static final int WM_RELOAD_LANGUAGE      	= 0x409;
	public static final int WM_DESTROY_DIALOG       	= 0x40A;
	
	public static final int WM_PLAY_CTRL				= 0x40B;
	public static final int WM_UPDATE_STATUS			= 0x40C;
	public static final int WM_VIDEO_PLAY_FINISH		= 0x40D;
	public static final int WM_BITBUTTON_LBUTTON_DOWN	= 0x40E;
	public static final int WM_BITBUTTON_LBUTTON_UP	= 0x40F;
	public static final int WM_BITBUTTON_LBUTTON_DBCLICK	= 0x410;
	public static final int WM_BITBUTTON_RBUTTON_DOWN		= 0x411;
	
	public static final int WM_BITBUTTON_MOUSE_MOVE	= 0x412;
	
	public static final int WM_ALARM_DETECTED			= 0x413;
	public static final int WM_DLGSTATUS_EXIT			= 0x414;
	
	public static final int WM_UPDATE_LANGUAGE      	= 0x415;
	public static final int WM_UPDATE_DVRTREE			= 0x416;
	
	public static final int WM_SOCKET_CONNECT      	= 0x417;
	public static final int WM_SOCKET_CLOSE			= 0x418;
	public static final int WM_SOCKET_RECEIVE			= 0x419;
	public static final int WM_SOCKET_SEND				= 0x41A;
	
	public static final int WM_DLGSETUP_LOAD_CONFIG	= 0x41B;
	public static final int WM_DLGSETUP_UPDATE_PARAM	= 0x41C;
	public static final int WM_ALERT_DETECTED			= 0x41D;
	
	public static final int WM_DLGSETUP_OPEN_VIDEO		= 0x41E;
	public static final int WM_DLGSETUP_CLOSE_VIDEO	= 0x41F;
	
	public static final int WM_DLGPLAYBACK_SEARCH_FILE			= 0x420;
	public static final int WM_DLGPLAYBACK_UPDATE_PARAM		= 0x421;
	public static final int WM_DLGPLAYBACK_START_PLAYBACK	= 0x422;
	public static final int WM_DLGPLAYBACK_STOP_PLAYBACK		= 0x423;
	public static final int WM_DLGPLAYBACK_GET_DAYSTATUS	= 0x424;
	public static final int WM_DLGPLAYBACK_PLAYCTRL			= 0x425;
	public static final int WM_DLGPLAYBACK_GET_INDEX			= 0x426;
	public static final int WM_DLGPLAYBACK_PLAYBACKSTATUS	= 0x427;
	
	public static final int WM_WANSERVER_OPERATION			= 0x428;
	public static final int WM_WANSERVER_OPRESULT			= 0x429;
	public static final int WM_RESTORE_DEFAULT_COLOR		= 0x42A;

	public static final int WM_TYPE_END = 0x33FF;

	// notify icon
	public static final int  WM_NOTIFYICON = 0x1400;

	// message to service
	public static final int MSG_M2C_START = 0x20000;
	public static final int MSG_C2M_START = 0x10000;
	
	/**
	 * Each M2C code is 0x20000 plus a number and its C2M partner is 0x10000 plus the same number,
	 * so LOWORD pairs them and HIWORD gives the direction: for the login pair LOWORD is 2 for both
	 * 0x20002 and 0x10002, while HIWORD is 2 for the first and 1 for the second.
	 */
	public static final int MSG_M2C_VERSION = 0x20001;
	public static final int MSG_C2M_VERSION = 0x10001;
	public static final int MSG_M2C_HEARTBEAT = 0x20003;
	public static final int MSG_C2M_HEARTBEAT = 0x10003;
	public static final int MSG_M2C_LOGIN = 0x20002;
	public static final int MSG_C2M_LOGIN = 0x10002;
	public static final int MSG_M2C_LOGOUT = 0x20004;
	public static final int MSG_C2M_LOGOUT = 0x10004;

	public static final int MSG_M2C_GETSYSTEMPARAM = 0x2000E;
	public static final int MSG_C2M_GETSYSTEMPARAM = 0x1000E;
	public static final int MSG_M2C_SETSYSTEMPARAM = 0x2000F;
	public static final int MSG_C2M_SETSYSTEMPARAM = 0x1000F;
	
	public static final int MSG_M2C_USERLIST = 0x20010;
	public static final int MSG_C2M_USERLIST = 0x10010;

	public static final int MSG_M2C_GETUSERINFO = 0x20011;
	public static final int MSG_C2M_GETUSERINFO = 0x10011;
	public static final int MSG_M2C_SETUSERINFO = 0x20012;
	public static final int MSG_C2M_SETUSERINFO = 0x10012;

	public static final int MSG_M2C_GETOVERLAYPARAM = 0x20013;
	public static final int MSG_C2M_GETOVERLAYPARAM = 0x10013;
	public static final int MSG_M2C_SETOVERLAYPARAM = 0x20014;
	public static final int MSG_C2M_SETOVERLAYPARAM = 0x10014;

	public static final int MSG_M2C_GETCOLORPARAM = 0x20015;
	public static final int MSG_C2M_GETCOLORPARAM = 0x10015;
	public static final int MSG_M2C_SETCOLORPARAM = 0x20016;
	public static final int MSG_C2M_SETCOLORPARAM = 0x10016;

	public static final int MSG_M2C_GETMASKPARAM = 0x20017;
	public static final int MSG_C2M_GETMASKPARAM = 0x10017;
	public static final int MSG_M2C_SETMASKPARAM = 0x20018;
	public static final int MSG_C2M_SETMASKPARAM = 0x10018;

	public static final int MSG_M2C_GETCAMERAPARAM = 0x20019;
	public static final int MSG_C2M_GETCAMERAPARAM = 0x10019;
	public static final int MSG_M2C_SETCAMERAPARAM = 0x2001A;
	public static final int MSG_C2M_SETCAMERAPARAM = 0x1001A;

	public static final int MSG_M2C_GETAUTOSCANPARAM = 0x2001B;
	public static final int MSG_C2M_GETAUTOSCANPARAM = 0x1001B;
	public static final int MSG_M2C_SETAUTOSCANPARAM = 0x2001C;
	public static final int MSG_C2M_SETAUTOSCANPARAM = 0x1001C;
	
	public static final int MSG_M2C_GETVIDEOPARAM = 0x2001D;
	public static final int MSG_C2M_GETVIDEOPARAM = 0x1001D;
	public static final int MSG_M2C_SETVIDEOPARAM = 0x2001E;
	public static final int MSG_C2M_SETVIDEOPARAM = 0x1001E;
	
	public static final int MSG_M2C_GETAUDIOPARAM = 0x2001F;
	public static final int MSG_C2M_GETAUDIOPARAM = 0x1001F;
	public static final int MSG_M2C_SETAUDIOPARAM = 0x20020;
	public static final int MSG_C2M_SETAUDIOPARAM = 0x10020;

	public static final int MSG_M2C_GETRECORDSCHEDULE = 0x20021;
	public static final int MSG_C2M_GETRECORDSCHEDULE = 0x10021;
	public static final int MSG_M2C_SETRECORDSCHEDULE = 0x20022;
	public static final int MSG_C2M_SETRECORDSCHEDULE = 0x10022;

	public static final int MSG_M2C_GETALARMPARAM = 0x20023;
	public static final int MSG_C2M_GETALARMPARAM = 0x10023;
	public static final int MSG_M2C_SETALARMPARAM = 0x20024;
	public static final int MSG_C2M_SETALARMPARAM = 0x10024;
	
	public static final int MSG_M2C_GETMOTIONPARAM = 0x20025;
	public static final int MSG_C2M_GETMOTIONPARAM = 0x10025;
	public static final int MSG_M2C_SETMOTIONPARAM = 0x20026;
	public static final int MSG_C2M_SETMOTIONPARAM = 0x10026;
	
	public static final int MSG_M2C_GETNETWORKPARAM = 0x20027;
	public static final int MSG_C2M_GETNETWORKPARAM = 0x10027;
	public static final int MSG_M2C_SETNETWORKPARAM = 0x20028;
	public static final int MSG_C2M_SETNETWORKPARAM = 0x10028;

	public static final int MSG_M2C_DISKLIST = 0x20029;
	public static final int MSG_C2M_DISKLIST = 0x10029;
	public static final int MSG_M2C_LANGUAGELIST = 0x2002A;
	public static final int MSG_C2M_LANGUAGELIST = 0x1002A;
	public static final int MSG_M2C_AUTOSCAN = 0x2002B;
	public static final int MSG_C2M_AUTOSCAN = 0x1002B;
	public static final int MSG_M2C_GETDAYSTATUS = 0x2002C;
	public static final int MSG_C2M_GETDAYSTATUS = 0x1002C;
	public static final int MSG_M2C_PLAYCTRL = 0x2002D;
	public static final int MSG_C2M_PLAYCTRL = 0x1002D;
	public static final int MSG_M2C_GETRECORDINDEX = 0x2002E;
	public static final int MSG_C2M_GETRECORDINDEX = 0x1002E;
	public static final int MSG_M2C_PLAYBACKSTATUS = 0x2002F;
	public static final int MSG_C2M_PLAYBACKSTATUS = 0x1002F;
	
	public static final int MSG_M2C_DEFAULTCOLOR = 0x20030;
	public static final int MSG_C2M_DEFAULTCOLOR = 0x10030;
	
	public static final int MSG_M2C_CHECKDEVICE = 0x20035;
	public static final int MSG_C2M_CHECKDEVICE = 0x10035;

	public static final int MSG_M2C_UPLOADSTATUS = 0x20036;
	public static final int MSG_C2M_UPLOADSTATUS = 0x10036;

	/**
	 * Codes are grouped by feature rather than in numeric order, so 0x20031 to 0x20034 appear
	 * after 0x20036; check the whole block for an unused low word before adding a pair, and keep
	 * it between the START and END bounds.
	 */
	public static final int MSG_M2C_GETVIDEOPARAM2 = 0x20031;
	public static final int MSG_C2M_GETVIDEOPARAM2 = 0x10031;
	public static final int MSG_M2C_SETVIDEOPARAM2 = 0x20032;
	public static final int MSG_C2M_SETVIDEOPARAM2 = 0x10032;
	
	public static final int MSG_M2C_CAMLIST = 0x20005;
	public static final int MSG_C2M_CAMLIST = 0x10005;
	public static final int MSG_M2C_PTZ = 0x20008;
	public static final int MSG_C2M_PTZ = 0x10008;
	public static final int MSG_M2C_STARTLIVE = 0x20006;
	public static final int MSG_C2M_STARTLIVE = 0x10006;
	public static final int MSG_M2C_STOPLIVE = 0x20007;
	public static final int MSG_C2M_STOPLIVE = 0x10007;

	public static final int MSG_M2C_STARTRECORD = 0x20009;
	public static final int MSG_C2M_STARTRECORD = 0x10009;
	public static final int MSG_M2C_STOPRECORD = 0x2000A;
	public static final int MSG_C2M_STOPRECORD = 0x1000A;
	public static final int MSG_M2C_SEARCHFILE = 0x2000D;
	public static final int MSG_C2M_SEARCHFILE = 0x1000D;
	public static final int MSG_M2C_STARTPLAYBACK = 0x2000B;
	public static final int MSG_C2M_STARTPLAYBACK = 0x1000B;
	public static final int MSG_M2C_STOPPLAYBACK = 0x2000C;
	public static final int MSG_C2M_STOPPLAYBACK = 0x1000C;

	public static final int MSG_M2C_SEARCHDEVICE = 0x20033;
	public static final int MSG_C2M_SEARCHDEVICE = 0x10033;
	public static final int MSG_M2C_P2PREADY = 0x20034;
	public static final int MSG_C2M_P2PREADY = 0x10034;
	
	/**
	 * The two END values close each range at the top of its 64K block, leaving the low word free
	 * for up to 0xFFFF codes per direction.
	 */
	public static final int MSG_M2C_END = 0x2FFFF;
	public static final int MSG_C2M_END = 0x1FFFF;

	// FILEHEADER frame type bits
	public static final int FCH_BIT_RECORDVFORMAT		= 0;
	/**
	 * These are bit positions, not masks: pass them as the bit argument of SET_BIT, GET_BIT or
	 * CLR_BIT, so FCH_BIT_ALARMING tests mask 1 << 11; FCH_BIT_END is one past the last position
	 * in use.
	 */
	public static final int FCH_BIT_RECORDAFORMAT		= 1;
	public static final int FCH_BIT_NETWORKVFORMAT		= 2;
	public static final int FCH_BIT_NETWORKAFORMAT		= 3;
	public static final int FCH_BIT_SETUPVFORMAT		= 4;
	public static final int FCH_BIT_SETUPAFORMAT		= 5;
	public static final int FCH_BIT_NOLIVEVIEW			= 6;
	public static final int FCH_BIT_ENABLERECORD		= 7;
	public static final int FCH_BIT_MOTIONRECORD		= 8;
	public static final int FCH_BIT_RECORDING			= 9;
	public static final int FCH_BIT_VIDEOLOSSING		= 10;
	public static final int FCH_BIT_ALARMING			= 11;

	public static final int FCH_BIT_END					= 12;

	// FSHEADER smartheader0
	public static final int FSHDR_BIT_VIDEO				= 0;
	/**
	 * Also bit positions for the bit helpers; FSHDR_BIT_END is the bound given for this set and is
	 * not itself a flag.
	 */
	public static final int FSHDR_BIT_CMD				= 1;
	public static final int FSHDR_BIT_FRAMETYPE		= 2;

	public static final int FSHDR_BIT_END				= 4;

	/**
	 * Consecutive indices from 0 with SOCKET_TYPE_END equal to their count, so a value is valid
	 * when 0 <= type < SOCKET_TYPE_END.
	 */
	public static final int SOCKET_TYPE_CMD				= 0;
	public static final int SOCKET_TYPE_STREAM			= 1;
	public static final int SOCKET_TYPE_PLAYBACK		= 2;
	public static final int SOCKET_TYPE_WANSERVER		= 3;
	public static final int SOCKET_TYPE_END			= 4;

	/**
	 * PTZ_CMD_END (17) equals the number of codes before it, so valid commands satisfy 0 <= cmd <
	 * PTZ_CMD_END, with PTZ_CMD_NULL at 0.
	 */
	public static final int PTZ_CMD_NULL				= 0;
	public static final int PTZ_CMD_UP					= 1;
	public static final int PTZ_CMD_DOWN				= 2;
	public static final int PTZ_CMD_LEFT				= 3;
	public static final int PTZ_CMD_RIGHT				= 4;
	public static final int PTZ_CMD_NEAR				= 5;
	public static final int PTZ_CMD_FAR				= 6;
	public static final int PTZ_CMD_IN					= 7;
	public static final int PTZ_CMD_OUT				= 8;
	public static final int PTZ_CMD_OPEN				= 9;
	public static final int PTZ_CMD_CLOSE				= 10;
	public static final int PTZ_PRESET_SET				= 11;
	public static final int PTZ_PRESET_CLEAR				= 12;
	public static final int PTZ_PRESET_GOTO				= 13;
	public static final int PTZ_CMD_STOP				= 14;
	public static final int PTZ_CMD_AUTOSACN_START	= 15;
	public static final int PTZ_CMD_AUTOSACN_STOP	= 16;
	public static final int PTZ_CMD_END				= 17;

	// WANServer client sent command
	public static final int WANSERVER_OP_REGISTER		= 0;
	/**
	 * Operations run from 0 to 7, and WANSERVER_OP_END (8) is their count and exclusive upper
	 * bound.
	 */
	public static final int WANSERVER_OP_LOGIN			= 1;
	public static final int WANSERVER_OP_SETDEVICE		= 2;
	public static final int WANSERVER_OP_GETDEVICE		= 3;
	public static final int WANSERVER_OP_BINDDEVICE	= 4;
	public static final int WANSERVER_OP_UNBINDDEVICE	= 5;
	public static final int WANSERVER_OP_SETUSER		= 6;
	public static final int WANSERVER_OP_DELHOST		= 7;
	public static final int WANSERVER_OP_END			= 8;

	/**
	 * This and the settings below are public static but not final, so any code can reassign them
	 * at runtime and every later reader sees the new value.
	 */
	public static int FILE_VERSION						= 0x04000200;
	
	public static int MAX_SCREEN_NUM					= 1;
	public static int POOL_BUFFER_SECONDS				= 2;				// pool buffer length in seconds
	public static String DEFAULT_SYSTEM_USER			= "admin";		// default system user & password
	public static String DEFAULT_SYSTEM_PASSWORD		= "";			// default system password 
	
	/**
	 * MSGBUFSIZE is read only when TWANSERVER_CLIENT and TCLIENT_NODE are constructed, so a change
	 * affects only buffers created afterwards; 2*1024 gives 2048-byte receive buffers.
	 */
	public static int STMBUFSIZE 						= 1024000;
	public static int MSGBUFSIZE 						= 2*1024;
	public static int PACKETSIZE 						= 1024;
	public static int MTU 								= 512;
	/**
	 * A four-byte CR LF CR LF sequence; once converted to bytes it can be located in a receive
	 * buffer with FindStrFromBuf.
	 */
	public static String ETX 							= "\r\n\r\n";
	public static byte STREAMSTX						= (byte)0xFE;
	public static String STREAMETX						= "$ETX\r\n\r\n";
	
	public static int STXLIST 							= 0xF0;
	public static int ETXLIST 							= 0xFF;
	
	public static String NULLSTR 						= "(NULL)";
	/**
	 * Each TCLIENT_NODE copies this value into m_iHeartbeatInterval at construction, so existing
	 * nodes keep the value they started with.
	 */
	public static int HEARTBEAT_INTERVAL 				= 10;	// in seconds X times = time for being disconnected

	// Global URLs
	public static String WANSERVER_HOST					= "p2p-relay.example";
	public static String WANSERVER_PORT					= "9999";
	public static String LAN_SEARCH_HOST				= "255.255.255.255";	// where the device search is sent
	public static String URL_UPDATEINI					= "http://updates.example/update/mobilecms/android.txt";

	/**
	 * Plain record with package-private fields and no constructor, so every field starts at Java's
	 * default of 0 or null until its owner assigns it.
	 */
	public static class TTREENODE
	{
		int id;								// unique device ID
		int pid;							// parent ID
		String name;							// device name
		String address;
		String address2;
		int port;								// device port
		int port2;								// device port
		int type;								// device type		
		String password;							// login password
		String user;								// login user
	};

	/**
	 * Also has no constructor, so both booleans start false and every string starts null.
	 */
	public static class TSYSTEM_PARAM
	{
		String m_strUser;							// system default user
		String m_strPassword;						// system default password
		int m_iDestination;							// system destination
		String m_strSystemUser;						// system codes for server
		String m_strSystemPassword;					// system codes for server
		boolean m_bAutoLogin;							// is Auto-Login to last host?
		boolean m_bRememberPassword;					// is Remember Password?
		String m_szRecordPath;						// Client Recording Path
		String m_szSnapshotPath;					// Client Snapshot Path
	};

	/**
	 * m_szRecvBuf is allocated once per instance at MSGBUFSIZE bytes, and m_iRecvDataLen counts
	 * how much of it is filled, starting at 0; m_pHosts starts null with m_iHostCount 0, so check
	 * the count before touching the array.
	 */
	public static class TWANSERVER_CLIENT
	{
		int m_iSessionID;							// session ID
		int m_iUserID;									// logon user ID
		
		Socket m_sock;									// socket for receiving date
		byte[] m_szRecvBuf;							// save temporary received message
		int m_iRecvDataLen;							// length of received message		
		
		int m_iHeartbeatInterval;					// time for sending heart beat to server
		int m_iFlag;
		int m_iHostCount;							// loaded host count
		Wanserver.TTABLE_HOST[] m_pHosts;			// loaded from server

		public TWANSERVER_CLIENT()
		{
			m_iSessionID = 0;
			m_iUserID = 0;
			m_sock = null;
			m_szRecvBuf = new byte[MSGBUFSIZE];
			m_iRecvDataLen = 0;
			m_iHeartbeatInterval = 0;
			m_iFlag = 0;
			m_iHostCount = 0;
			m_pHosts = null;
		}
	};
	
	/**
	 * The constructor sets values that readers can test for: m_iIDScreen and m_iUserID start at
	 * -1, sockets, threads and handlers start at null, and the heartbeat and last-send timestamps
	 * start at 0.
	 */
	public static class TCLIENT_NODE
	{
		TTREENODE m_pDVR;							// pointer to device record
		int m_iSessionID;							// session ID
		SocketChannel m_sockCmd;						// command channel	
		SocketChannel m_sockLiveStream;				// live channel
		InetSocketAddress m_addrServer;					// server IP and port

		byte[] m_szRecvBuf;				// save temporary received message
		int m_iRecvDataLen;							// length of received message
		
		/**
		 * Unlike m_szRecvBuf, this buffer stays null after construction and must be allocated
		 * before any live data is copied into it.
		 */
		byte[] m_pRecvLive;								// temp packet buffer
		int m_iRecvLenLive;								// temp packet buffer length
		
		CommandThread m_ThreadCommand = null;			// handle socket commands
		Handler m_handlerCommand = null;	
		
		PreviewThread m_ThreadPreview = null;			// parse command & stream
		Handler m_handlerPreview = null;
		
		int m_iChannelCount;						// total channel count
		List<String> m_pChannels;					// all channel names
		int m_iIDScreen;							// -1 if nothing playing
		long m_dwFlags;
		
		int m_iUserID;
		long m_fFunctions;
		int m_iHeartbeatInterval;

		long m_timeLastHBSend;
		long m_timeLastHBRecv;
		long m_timeLastSend;
		
		public TCLIENT_NODE()
		{
			m_pDVR = null;
			m_iSessionID = 0;
			m_sockCmd = null;
			m_sockLiveStream = null;
			m_addrServer = null;
			m_szRecvBuf = new byte[MSGBUFSIZE];
			m_iRecvDataLen = 0;
			
			m_pRecvLive = null;
			m_iRecvLenLive = 0;
			
			m_ThreadCommand = null;		
			m_handlerCommand = null;
			
			m_ThreadPreview = null;
			m_handlerPreview = null;
			
			m_iChannelCount = 0;
			m_pChannels = null;

			m_iIDScreen = -1;
			
			m_dwFlags = 0;
			m_iUserID = -1;
			m_fFunctions = 0;
			// Copies the current global value, so a later change to HEARTBEAT_INTERVAL does not
			// reach nodes that already exist.
			m_iHeartbeatInterval = Global.HEARTBEAT_INTERVAL;												
		
			m_timeLastHBSend = 0;
			m_timeLastHBRecv = 0;
			m_timeLastSend = 0;
		}
	};
	
	/**
	 * The field initialisers describe a free screen: no host, channel -1 and no sample pools, with
	 * both video dimensions at 0.
	 */
	public static class TSCREEN
	{
		int m_iID = 0;									// window handle
		TCLIENT_NODE m_hHost = null;					// NULL is non-used
		int m_iChannel = -1;							// -1 if none

		SamplePool m_pVideoSamples = null;				// video buffer
		SamplePool m_pAudioSamples = null;				// audio buffer

		long m_lVideoWidth;								// in pixel
		long m_lVideoHeight;							// in pixel

		SourceThread m_ThreadSource = null;				// parse sources
		Handler m_handlerSource = null;		
	};
	
	// -----------------------------------------------------------------------------
	//
	// The internal format of media stream between network and local
	//
	//		---------------- Stream Header ------------------ 16 bytes
	//		STX				1byte		
	//		flags			1byte				//		0-->video, 1-->command, 2-->current stream is super frame
	//		channel			2bytes + 2bytes
	//		extra size		1bytes + 3bytes
	//		data size		4bytes
	////////////////////////////////////////////////////////////////////////////////
	public static class TSTREAM_HEADER
	{
		byte STX;
		byte fFlags;						// 0--video, 1--command, 2--super frame
		int nChannel;
		byte nExtraSize;
		int nDataSize;

		/**
		 * Decodes 16 bytes starting at offset: byte 0 is STX, byte 1 the flags, bytes 2-3 are
		 * skipped, bytes 4-7 give nChannel, byte 8 gives nExtraSize, bytes 9-11 are skipped and
		 * bytes 12-15 give nDataSize, both ints little-endian.
		 */
		public TSTREAM_HEADER(byte[] src, int offset)
		{
			// With assertions disabled, a buffer that is too short fails instead with
			// ArrayIndexOutOfBoundsException partway through decoding.
			assert src != null && offset + size() <= src.length;

			int index = offset;
			STX = src[index++];
			fFlags = src[index++];
			index += 2;
			// Each byte is masked with 0xFF before shifting so that a negative byte does not
			// sign-extend over the higher bytes; bytes 03 00 00 00 give channel 3.
			nChannel = (src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8 | (src[index++] & 0xFF) << 16
					| (src[index++] & 0xFF) << 24;
			// Kept as a signed byte, so raw values above 127 read as negative numbers.
			nExtraSize = src[index++];
			index += 3;
			// The least significant byte comes first: bytes 10 27 00 00 give 0x2710 = 10000.
			nDataSize = (src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8 | (src[index++] & 0xFF) << 16
					| (src[index++] & 0xFF) << 24;
		}

		/**
		 * Matches the number of bytes the constructor consumes, so callers can advance their read
		 * offset by size() after decoding a header.
		 */
		public static int size() { return 16; }
	};
	
	public static class TVIDEO_FORMAT
	{
		long lVideoWidth;
		long lVideoHeight;
		long lFrameRate;
		int eCodecID;

		public TVIDEO_FORMAT()
		{
			lVideoWidth = 0;
			lVideoHeight = 0;
			lFrameRate = 0;
			eCodecID = 0;
		}

		// reads four little-endian 32-bit values
		public TVIDEO_FORMAT(byte[] src, int offset)
		{
			assert src != null && offset + 16 <= src.length;

			int index = offset;
			// Bytes 80 07 00 00 give a width of 0x780 = 1920; height, frame rate and codec follow
			// at offsets 4, 8 and 12 from the start.
			lVideoWidth = (src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8 | (src[index++] & 0xFF) << 16
					| (src[index++] & 0xFF) << 24;
			lVideoHeight = (src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8 | (src[index++] & 0xFF) << 16
					| (src[index++] & 0xFF) << 24;
			lFrameRate = (src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8 | (src[index++] & 0xFF) << 16
					| (src[index++] & 0xFF) << 24;
			eCodecID = (src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8 | (src[index++] & 0xFF) << 16
					| (src[index++] & 0xFF) << 24;
		}
	};

	public static class TAUDIO_FORMAT
	{
		short wAudioChannels;
		long dwAudioSamplesPerSec;
		short wAudioBitsPerSample;
		int eCodecID;

		public TAUDIO_FORMAT()
		{
			wAudioChannels = 0;
			dwAudioSamplesPerSec = 0;
			wAudioBitsPerSample = 0;
			eCodecID = 0;
		}

		// 16-bit values are padded to 4 bytes
		public TAUDIO_FORMAT(byte[] src, int offset)
		{
			assert src != null && offset + 16 <= src.length;

			int index = offset;
			// Channels come from bytes 0-1, samples per second from bytes 4-7, bits per sample
			// from bytes 8-9 and the codec from bytes 12-15; for example, 44 AC 00 00 at offset 4
			// gives 0xAC44 = 44100.
			wAudioChannels = (short)((src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8);
			index += 2;
			dwAudioSamplesPerSec = (src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8 | (src[index++] & 0xFF) << 16
					| (src[index++] & 0xFF) << 24;
			wAudioBitsPerSample = (short)((src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8);
			index += 2;
			eCodecID = (src[index++] & 0xFF) << 0 | (src[index++] & 0xFF) << 8 | (src[index++] & 0xFF) << 16
					| (src[index++] & 0xFF) << 24;
		}
	};

	public Global()
	{
	}
	
	/**
	 * ORs a one-bit mask into a copy of data and returns it: SET_BIT(0b0101, 1) gives 0b0111, and
	 * setting a bit that is already set returns the value unchanged.
	 */
	public static long SET_BIT(long data, int bit)
	{
		int bTheBit = 1;
		return ((bTheBit << bit) | data);
	}
	
	/**
	 * Tests the masked value against zero: GET_BIT(0b0101, 2) is true and GET_BIT(0b0101, 1) is
	 * false.
	 */
	public static boolean GET_BIT(long data, int bit)
	{
		int bTheBit = 1;
		return (0 != ((bTheBit << bit) & data));
	}
	
	/**
	 * ANDs data with the inverted mask, which is sign-extended to long so the upper bits are kept:
	 * CLR_BIT(0b0111, 1) gives 0b0101, and clearing a bit that is already clear changes nothing.
	 */
	public static long CLR_BIT(long data, int bit)
	{
		int bTheBit = 1;
		return (~(bTheBit << bit) & data);
	}
	
	/**
	 * Each half is cut to 16 bits before they are combined, so MAKELONG(0x1234, 0xABCD) gives
	 * 0xABCD1234, which is negative as an int; any bits above 16 in either argument are discarded.
	 */
	public static int MAKELONG(int low, int high)
	{
		return ((0xFFFF & high) << 16 | (0xFFFF & low));
	}
	
	/**
	 * Keeps the lower 16 bits: LOWORD(0xABCD1234) is 0x1234.
	 */
	public static int LOWORD(int l)
	{
		return (0xFFFF & l);
	}
	
	/**
	 * The arithmetic shift copies the sign bit down, but the mask removes it, so negative input
	 * still yields 0 to 0xFFFF: HIWORD(0xABCD1234) is 0xABCD.
	 */
	public static int HIWORD(int l)
	{
		return (0xFFFF & (l >> 16));
	}
	    
	/**
	 * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
	 * results to the nearest pixel: at density 1.5, 7 dp gives 10.5 + 0.5 = 11.0 and returns 11.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * The inverse conversion with the same rounding: at density 1.5, 11 px gives 7.33 + 0.5 and
	 * returns 7, so 7 dp round-trips.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
	
	/**
	 * Naive search of the first buflen bytes of buf for the first findinglen bytes of findingstr;
	 * direction 0 scans start positions upward and returns the lowest match, any other value scans
	 * downward and returns the highest, and -1 means no match. buflen must not exceed buf.length
	 * and findinglen must not exceed findingstr.length, or indexing throws.
	 */
	public static int FindStrFromBuf(byte[] buf, int buflen, byte[] findingstr, int findinglen, int direction)
	{
		if(direction == 0)	// From top to bottom
		{
			// The last start position tried is buflen - findinglen, so a match never runs past
			// buflen: for buflen 8 and findinglen 4, starts 0 to 4 are tested, and if findinglen
			// exceeds buflen no start is tried.
			for(int l=0; l<buflen-findinglen+1; l++)
			{
				for(int m=0; m<findinglen; m++)
				{
					if(buf[l+m] != findingstr[m])
						break;
					// A position counts as a match only after its final byte compares equal, so a
					// findinglen of 0 never matches and the method returns -1.
					if(m == findinglen-1)
						return l;
				}
			}
		}
		else				// From bottom to top
		{
			// In buf 0D 0A 0D 0A 0D 0A, searching for 0D 0A 0D 0A returns 2 when scanning downward
			// and 0 when scanning upward.
			for(int l=buflen-findinglen; l>=0; l--)
			{
				for(int m=0; m<findinglen; m++)
				{
					if(buf[l+m] != findingstr[m])
						break;
					if(m == findinglen-1)
						return l;
				}
			}
		}
		
		return -1;
	}

	/**
	 * Produces uppercase hex with two characters per byte, high nibble first, so {0x0F,
	 * (byte)0xA5} gives "0FA5" and an empty array gives a zero-length string.
	 */
	public static String byteArrayToHex(byte[] byteArray) {
         
		// 首先初始化一个字符数组，用来存放每个16进制字符
		char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		// new一个字符数组，这个就是用来组成结果字符串的（解释一下：一个byte是八位二进制，也就是2位十六进制字符（2的8次方等于16的2次方））
		char[] resultCharArray =new char[byteArray.length * 2];
	 
		int index = 0;
	 
		// 遍历byte数组，通过位运算，转换成字符放到字符数组中去
		for (byte b : byteArray) {
		   // b is sign-extended to an int before >>> 4, but & 0xf keeps only the original high
		   // nibble: (byte)0xA5 becomes 0xFFFFFFA5, which shifts to 0x0FFFFFFA and masks to 0xA.
		   resultCharArray[index++] = hexDigits[b>>> 4 & 0xf]; 
		   resultCharArray[index++] = hexDigits[b&0xf];         
		}
	 
		// 字符数组组合成字符串返回
		return new String(resultCharArray);
		 
	}//End MethodByteToHex

	/**
	 * Returns false when there is no active network or it is not connected, and true for any
	 * connected network, roaming or not; it checks only the link state and makes no network
	 * request.
	 */
	public static boolean hasInternet(Context context)
	{
	  ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	  NetworkInfo info = conn.getActiveNetworkInfo();
	  if(info == null || !info.isConnected())
	  {
	    //当前为无网络连接状态
	    return false;
	  }
	  if(info.isRoaming())
	  {
	    //当前的网络连接为漫游模式
	    return true;
	  }
	  return true;
	}

	/**
	 * Does nothing if the audio service is unavailable; index and flags go straight to
	 * AudioManager.setStreamVolume without range checks here.
	 */
	public static void SetVolume(Context context, int streamType, int index, int flags)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
		if (null != audioManager) { 
			audioManager.setStreamVolume(streamType, index, flags); 
		} 
	}
	
	/**
	 * Returns 0 when the audio service is unavailable, which a caller cannot tell apart from a
	 * stream whose volume really is 0.
	 */
	public static int GetVolume(Context context, int streamType)
	{
		int music = 0;
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
		if (null != audioManager) { 
			music = audioManager.getStreamVolume(streamType); 
		} 
		
		return music;
	}
	
	/**
	 * Does nothing if the audio service is unavailable, like SetVolume.
	 */
	public static void SetMute(Context context, int streamType, boolean state)
	{
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE); 
		if (null != audioManager) { 
			audioManager.setStreamMute(streamType, state); 
		} 
	}
	
	/**
	 * Returns false without sending when handler is null, and otherwise whatever
	 * Handler.sendMessage returns; obtainMessage takes the message from the pool already targeted
	 * at this handler, and data travels as its Bundle for the receiver to read with getData.
	 */
	public static boolean SendMessage(Handler handler, int what, int arg1, int arg2, Bundle data)
	{
		if(handler == null)
			return false;
		
		Message msg = handler.obtainMessage();
		
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.setData(data);
		return handler.sendMessage(msg);
	}
	
	/**
	 * Streams the file through a DigestInputStream so every byte read also updates the MD5 digest,
	 * and the buffer contents are discarded. The result is 32 uppercase hex characters from
	 * byteArrayToHex, or null if the file cannot be opened or read or MD5 is unavailable.
	 */
	public static String GetFileMD5Hash(final String szFile)   
	{    
		FileInputStream fis = null;
		DigestInputStream dis = null;
		
		try   
		{    
			MessageDigest md = MessageDigest.getInstance("MD5");    
			fis = new FileInputStream(szFile);    
			dis = new DigestInputStream(fis, md);    
			byte[] buffer = new byte[1024];    
			while (dis.read(buffer) > 0) ;    
			byte[] resultByteArray = dis.getMessageDigest().digest();
			return byteArrayToHex(resultByteArray);
		} catch (Exception e)   
		{    
			return null;    
		} finally 
		{    
			// Errors while closing are swallowed, so they never replace the hash or null that is
			// already being returned.
			try   
			{
				if(dis != null)
					dis.close();    
				if(fis != null)
					fis.close();    
			} catch (IOException e) 
			{/* ignore */   
			}   
		}   
	}    
	
	/**
	 * Copies the response body of szURL into szFileName in 1024-byte chunks and returns 0 on
	 * completion, or -1 if anything throws, such as a malformed URL, a connect taking over 5
	 * seconds, a read stalling over 1 second or a file error.
	 */
	public static int URLDownloadToFile(Context pCaller, final String szURL, final String szFileName)
	{    

try {
	URL url = new URL(szURL);
    byte[] recvbuf =new byte[1024]; 
    int recvlen = 0;
    
    if(url != null && recvbuf != null)
    {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(1000);
        InputStream is = conn.getInputStream();
        
    	// FileOutputStream truncates any existing file; if a read fails after some chunks have
    	// been written, -1 is returned and the file keeps the data written so far.
    	FileOutputStream fos = new FileOutputStream(szFileName);

    	// Writes exactly recvlen bytes on each pass, so a short final read does not copy stale
    	// bytes left in the buffer.
    	while((recvlen=is.read(recvbuf, 0, 1024)) > 0)
    		fos.write(recvbuf, 0, recvlen);

    	is.close();
    	fos.close();

        return 0;
    }
} catch (Exception e) {
}
return -1; 
	}    
}
