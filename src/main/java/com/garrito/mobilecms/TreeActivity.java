/*
 * Loads a list of DVR hosts from an XML file, starts a command thread for each, and shows them as
 * an expandable list whose rows gain camera channels as each host logs in and reports its cameras.
 * The same class holds the text protocol: DVRServer_* methods format space-separated requests
 * ending in ETX and write them to a host's command or stream socket. ParseDVRServerMsg and
 * ParseDVRServerStream take what comes back, update the TCLIENT_NODE's flags, session, channels
 * and heartbeat time, and route audio and video payloads into the sample buffers of the live view
 * bound to that host. Status changes reach the list through MainHandler, which is stored on
 * DVRHostApp together with this activity so code holding the application object can post to it.
 * The live view slots, the client list and its lock all live on DVRHostApp.
 */
package com.garrito.mobilecms;

import static com.garrito.mobilecms.Global.ETX;
import static com.garrito.mobilecms.Global.ETXLIST;
import static com.garrito.mobilecms.Global.FILE_VERSION;
import static com.garrito.mobilecms.Global.GET_BIT;
import static com.garrito.mobilecms.Global.HEARTBEAT_INTERVAL;
import static com.garrito.mobilecms.Global.MAX_SCREEN_NUM;
import static com.garrito.mobilecms.Global.SET_BIT;
import static com.garrito.mobilecms.Global.STREAMSTX;
import static com.garrito.mobilecms.Global.STXLIST;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;

import org.xmlpull.v1.XmlPullParser;

import com.garrito.mobilecms.Global.TCLIENT_NODE;
import com.garrito.mobilecms.Global.TSTREAM_HEADER;
import com.garrito.mobilecms.Global.TTREENODE;

public class TreeActivity extends Activity {
	private String			TAG		= "ACTIVITY_TREE";

	private DVRHostApp		theApp 		= null;
	private Button 			m_buttonBack = null;
	private Button 			m_buttonSetup = null;
	private ExpandableListView m_listTree = null;
	private TreeListAdapter m_adapterTree = null;
	/**
	 * Parallel lists handed to TreeListAdapter: group holds each host's name, child its channel
	 * names and status its login or camera-list state, all indexed by group position, so an insert
	 * or set must touch all three at the same index.
	 */
	private List<String> 	group;
	private List<List<String>> child;
	private List<Integer> 	status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tree);

		theApp = (DVRHostApp)getApplicationContext();
		Log.i(TAG, "onCreate()");

		LinearLayout adLayout = findViewById(R.id.adLayout);
		AdView adView = new AdView(this, AdSize.FIT_SCREEN);
		adLayout.addView(adView);

		// Publishing the activity and its handler on the application object is what lets
		// ProcessLogin, ProcessCamList and OnClient_Close post status updates here; onDestroy
		// clears both again.
		theApp.m_TreeActivity	= this;
		theApp.m_handlerTreeActivity = new MainHandler(this);

		group = new ArrayList<String>();
		child = new ArrayList<List<String>>();
		status= new ArrayList<Integer>();
		
		// Order matters: the client list must be loaded before UpdateDlgItem builds group rows
		// from it, and UpdateDlgItemText must bind the views before the listeners below are
		// attached, or those calls would hit null fields.
		InitVariables();
		LoadDVRTree(null);
		
		this.UpdateDlgItemText();
		this.UpdateDlgItem();

		// Set listen to button.
		this.m_buttonBack.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		this.m_buttonSetup.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(theApp.m_TreeActivity, SetupActivity.class);
				startActivity(intent);
			}
		});
		this.m_listTree.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return false;
			}
		});
		this.m_listTree.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The outgoing view is read from the current window, and the chosen host is found
				// by matching the group position against each host's DVR id, so pClient stays null
				// if no id matches and OpenVideo then does nothing but return -1.
				int				nScreen = theApp.m_iCurWindow;
				TCLIENT_NODE	pOldClient = theApp.m_LiveViews.get(nScreen).m_hHost;
				int				nOldChannel = theApp.m_LiveViews.get(nScreen).m_iChannel;
				TCLIENT_NODE	pClient = null;
				int				nChannel = childPosition;
				for (TCLIENT_NODE client : theApp.m_ClientList) {
					if (groupPosition == client.m_pDVR.id) {
						pClient = client;
						break;
					}
				}
				// Close previous one.
				CloseVideo(pOldClient, nOldChannel, 0);
				// Enter view activity.
				Intent intent = new Intent(theApp.m_TreeActivity, ViewActivity.class);
				// startActivity only queues the switch, so OpenVideo below still runs before
				// ViewActivity is shown.
				startActivity(intent);
				// Start new one on current window.
				OpenVideo(pClient, nChannel, 0);
				return false;
			}			
		});
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		// Stops every client's threads and sockets and empties the shared client list before the
		// handler is unpublished.
		UninitVariables();
		theApp.m_handlerTreeActivity = null;
		theApp.m_TreeActivity = null;
		super.onDestroy();
	}

	@Override    
	public void onConfigurationChanged(Configuration newConfig) {  
		super.onConfigurationChanged(newConfig);
	} 

	private int InitVariables() {
		InitClientList();
		return 0;
	}
	
	private void UninitVariables() {
		UninitClientList();
	}

	private int InitClientList() {
		return 0;
	}
	
	private void UninitClientList() {
		// Each client is torn down first, then the list is emptied under DVRHostApp.m_csClient,
		// the lock also taken when the list is replaced or read by index.
		for (TCLIENT_NODE client : theApp.m_ClientList) {
			UninitClientVariables(client);
		}
		// Empty client list.
		synchronized (DVRHostApp.m_csClient)
		{
			theApp.m_ClientList.clear();
		}
	}
	
	/**
	 * Puts the node back to its unconnected state, with no flag bits, user id -1 and the default
	 * heartbeat interval, then starts a fresh CommandThread for it; OnClient_Close relies on this
	 * to give the host a new command thread after its connection closes.
	 */
	private int InitClientVariables(TCLIENT_NODE client) {
		client.m_dwFlags		= 0;
		client.m_iUserID		= -1;
		client.m_iHeartbeatInterval		= HEARTBEAT_INTERVAL;
		
		// Time in seconds of the last received heartbeat message.
		client.m_timeLastHBRecv	= new Date().getTime() / 1000;

		client.m_ThreadCommand	= new CommandThread(theApp, client);
		client.m_ThreadCommand.start();
		return 0;
	}
	
	private void UninitClientVariables(TCLIENT_NODE client) {
		// Each worker is stopped by quitting its handler's looper and then waiting up to 1500 ms
		// for the thread to end; if the wait is interrupted, the thread reference is left in
		// place.
		if (null != client.m_handlerPreview) {
	        client.m_handlerPreview.getLooper().quit();
	        client.m_handlerPreview	= null;
			try {
				client.m_ThreadPreview.join(1500);
				client.m_ThreadPreview	= null;
			} catch (InterruptedException e1) {
			}
		}
		if (null != client.m_handlerCommand) {
	        client.m_handlerCommand.getLooper().quit();
	        client.m_handlerCommand	= null;
			try {
				client.m_ThreadCommand.join(1500);
				client.m_ThreadCommand	= null;
			} catch (InterruptedException e1) {
			}
		}
		// Both sockets are closed in one try block, so an exception from the command socket skips
		// closing the stream socket and leaves m_addrServer set.
		try {
			if (null != client.m_sockCmd) {
				client.m_sockCmd.close();
				client.m_sockCmd		= null;
			}
			if (null != client.m_sockLiveStream) {
				client.m_sockLiveStream.close();
				client.m_sockLiveStream	= null;
			}
			client.m_addrServer		= null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing the channel count to 0 makes OpenVideo, CloseVideo and PTZControl reject every
		// channel of this host until a new camera list arrives.
		client.m_iRecvDataLen= 0;
		client.m_iRecvLenLive= 0;
		client.m_iChannelCount= 0;
		client.m_pChannels	= null;
		client.m_dwFlags	= 0;
		client.m_iUserID	= -1;
		client.m_fFunctions	= 0;		
	}
	
	private void LoadDVRTree(String szFile) {
		String strFile = szFile;
		// With no path given, the file is chosen by the destination setting: 0 reads tree.xml from
		// m_strCurPath, and any other value reads treew.xml.
		if (null == strFile) {
			strFile = theApp.m_strCurPath + (0 == theApp.m_SystemParam.m_iDestination ? "tree.xml" : "treew.xml");
		}
		List<TCLIENT_NODE> clientList = null;
		TTREENODE curNode = null;
		try {
			FileInputStream stream = new FileInputStream(strFile);
			if (null != stream) {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(stream, null);
				int eventType = parser.getEventType();
				boolean done = false;
				while (eventType != XmlPullParser.END_DOCUMENT && !done) {
					String name = null;
					switch (eventType) {
					// clientList is only created once parsing starts, so a missing or unreadable
					// file leaves it null and the application's current client list is kept
					// unchanged.
					case XmlPullParser.START_DOCUMENT:
						clientList = new ArrayList<TCLIENT_NODE>();
						break;
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.equalsIgnoreCase("host")) {
							curNode = new TTREENODE();
							if (null != curNode) {
								// The host id is taken from the tag's first attribute, whatever
								// its name; a non-numeric value throws and ends parsing.
								curNode.id = Integer.parseInt(parser.getAttributeValue(0));
							}
						} else if (null != curNode) {
							if (name.equalsIgnoreCase("type")) {
								curNode.type = Integer.parseInt(parser.nextText());
							} else if (name.equalsIgnoreCase("name")) {
								curNode.name = parser.nextText();
							} else if (name.equalsIgnoreCase("pid")) {
								curNode.pid = Integer.parseInt(parser.nextText());
							} else if (name.equalsIgnoreCase("address")) {
								curNode.address = parser.nextText();
							} else if (name.equalsIgnoreCase("port")) {
								curNode.port = Integer.parseInt(parser.nextText());
							} else if (name.equalsIgnoreCase("address2")) {
								curNode.address2 = parser.nextText();
							} else if (name.equalsIgnoreCase("port2")) {
								curNode.port2 = Integer.parseInt(parser.nextText());
							} else if (name.equalsIgnoreCase("user")) {
								curNode.user = new String(Base64.decode(parser.nextText(), Base64.NO_WRAP));
							} else if (name.equalsIgnoreCase("password")) {
								curNode.password = new String(Base64.decode(parser.nextText(), Base64.NO_WRAP));
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						// A closing host tag turns the collected node into a new client; a closing
						// hosts tag stops the loop early, so anything after it is not read.
						if (name.equalsIgnoreCase("host") && (null != curNode)) {
							TCLIENT_NODE client = new TCLIENT_NODE();
							if (null != client) {
								client.m_pDVR = curNode;
								clientList.add(client);
							}
						} else if (name.equalsIgnoreCase("hosts")) {
							done = true;
						}
						break;
					}
					eventType = parser.next();
				}
				stream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null != clientList) {
			// Set clients.
			synchronized (DVRHostApp.m_csClient) {
				// The reference is swapped under the client lock, then each client gets its
				// command thread started outside the lock.
				theApp.m_ClientList = clientList;
			}
			// Create client variables.
			for (TCLIENT_NODE client : clientList) {
				InitClientVariables(client);
			}
		}
	}
	
	/**
	 * Inserts at position id rather than appending, shifting later rows; UpdateDlgItem passes
	 * consecutive indices from 0, so rows end up in client-list order. Clients without DVR data
	 * add no row.
	 */
	private void insertItem(TCLIENT_NODE client, int id) {
		if (null != client.m_pDVR) {
			// Insert group node.
			group.add(id, client.m_pDVR.name);
			child.add(id, new ArrayList<String>());
			status.add(id, 0);
		}
	}
	
	int OpenVideo(TCLIENT_NODE pClient, int nChannel, int nScreen)
	{
	    int	iRet = -1;

	    // The channel must be below the count from the last camera list and the screen below
	    // MAX_SCREEN_NUM; otherwise nothing changes and -1 is returned.
	    if (null != pClient && 0 <= nChannel && pClient.m_iChannelCount > nChannel && 0 <= nScreen && MAX_SCREEN_NUM > nScreen)
	    {
	    	iRet = 0;
	    	// Setup current window parameters.
			theApp.m_LiveViews.get(nScreen).m_hHost				= pClient;
			theApp.m_LiveViews.get(nScreen).m_iChannel			= nChannel;
			// Clear audio/video sample buffer before open video.
			theApp.m_LiveViews.get(nScreen).m_pVideoSamples.Clear();
			theApp.m_LiveViews.get(nScreen).m_pAudioSamples.Clear();
			// No screen opened yet for this client?
			boolean		bStart = (-1 == pClient.m_iIDScreen);
			// Start a new one (live view start command).
			if (bStart)
			{
				// The start request is only sent when the host is not already feeding a screen; if
				// it is, the window is just rebound, while ParseDVRServerStream still delivers to
				// the screen stored in m_iIDScreen.
				Global.SendMessage(pClient.m_handlerCommand, Global.MSG_C2M_STARTLIVE, nChannel, 0, null);
				pClient.m_iIDScreen	= nScreen;	// 当前连接正在连接的窗口画面编号
			}
	    }
	    
	    return iRet;
	}
	
	int CloseVideo(TCLIENT_NODE pClient, int nChannel, int nScreen)
	{
	    int	iRet = -1;

	    if (null != pClient && 0 <= nChannel && pClient.m_iChannelCount > nChannel && 0 <= nScreen && MAX_SCREEN_NUM > nScreen)
	    {
	    	iRet = 0;
			theApp.m_LiveViews.get(nScreen).m_pVideoSamples.Clear();
			theApp.m_LiveViews.get(nScreen).m_pAudioSamples.Clear();
			theApp.m_LiveViews.get(nScreen).m_hHost				= null;
			theApp.m_LiveViews.get(nScreen).m_iChannel			= -1;
			// Unlike OpenVideo, the stop request is always sent and the host's screen mark is
			// reset, even if another window still shows this host.
			boolean		bStop = true;
			// Stop? (live view stop command)
			if (bStop)
			{
				Global.SendMessage(pClient.m_handlerCommand, Global.MSG_C2M_STOPLIVE, nChannel, 0, null);
				pClient.m_iIDScreen	= -1;		// 当前连接正在连接的窗口画面编号
			}
	    }
	    
	    return iRet;
	}
	
	private void PTZControl(TCLIENT_NODE pClient, int nChannel, int iCmd)
	{
	    // The request is queued on the host's command handler rather than written here; channel
	    // and command are packed into one int with MAKELONG and split again in DVRServer_PTZ.
	    if (null != pClient && 0 <= nChannel && pClient.m_iChannelCount > nChannel)
	    {
	    	// PTZ control command.
	    	Global.SendMessage(pClient.m_handlerCommand, Global.MSG_C2M_PTZ, Global.MAKELONG(nChannel, iCmd), 0, null);
	    }
	}
	
	private TCLIENT_NODE GetClientbyDVRID(int iID) {
		TCLIENT_NODE pNode = null;
		// Lock for client list access,
		synchronized (DVRHostApp.m_csClient) {
			// iID is used as a position in the client list, not matched against m_pDVR.id;
			// negative or out-of-range values return null.
			if (null != theApp.m_ClientList && 0 <= iID && theApp.m_ClientList.size() > iID ) {
				pNode = theApp.m_ClientList.get(iID);
			}
		}
		return pNode;
	}
	
	int OnClient_Close(int SockType, TCLIENT_NODE pClient) {
		// Tears the host down and sets it up again, then posts a camera-list update with status 0,
		// the same state insertItem gives a new row.
		UninitClientVariables(pClient);
		InitClientVariables(pClient);
		// Post this message to tree activity to process (camera list status).
		Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_M2C_CAMLIST, pClient.m_pDVR.id, 0, null);
		return 0;
	}
	
	int ParseDVRServerMsg(TCLIENT_NODE pClient, int sockType, String szMsg, int iLen)
	{
		assert (null != pClient && null != szMsg && 0 < iLen);
		// Time in seconds of the last received heartbeat message.
		pClient.m_timeLastHBRecv = new Date().getTime() / 1000;

		// 遍历所有参数的值
		String[] params = null;
		// Every message, whatever its type, refreshes the last-heard time above. The first
		// space-separated token is the message type, and a non-numeric token makes parseInt throw
		// out of this method; each Process method re-splits the whole string itself.
		params	= szMsg.split(" ");
		if (null != params && 1 <= params.length)
		{
			int type = Integer.parseInt(params[0]);
			if (Global.MSG_M2C_VERSION == type) {			// Version.
				ProcessVersion(pClient, szMsg, iLen);
			} else if (Global.MSG_M2C_LOGIN == type) {	// Login.
				ProcessLogin(pClient, szMsg, iLen);
			} else if (Global.MSG_M2C_HEARTBEAT == type) {	// Heartbeat.
				ProcessHeartbeat(pClient, szMsg, iLen);
			} else if (Global.MSG_M2C_LOGOUT == type) {	// Logout.
				ProcessLogout(pClient, szMsg, iLen);
			} else if (Global.MSG_M2C_CAMLIST == type) {	// Camera list.
				ProcessCamList(pClient, szMsg, iLen);
			} else {
				Log.i(TAG, String.format("Unhandled message type: 0x%08X\n", type));
			}
		}
		else	// Bad message format.
	    {
			return	-1;
	    }
		return 0;
	}
	
	int ParseDVRServerStream(TCLIENT_NODE pClient, int sockType, byte[] szMsg, int iLen)
	{
		assert (null != pClient && null != szMsg && 0 < iLen);
		int hdr_size = TSTREAM_HEADER.size();
		// Rejects buffers shorter than a header, or shorter than the claimed length, before the
		// header is read from offset 0.
		if (null == szMsg || iLen < hdr_size || szMsg.length < iLen)
		{
			Log.i(TAG, String.format("Invalid stream packet length: %d!", iLen));
			return -1;
		}
		TSTREAM_HEADER stream_hdr = new TSTREAM_HEADER(szMsg, 0);
		int ETXLen = Global.STREAMETX.length();
		// The payload length is whatever remains after the header, the extra section and the end
		// marker, and it must agree with nDataSize. Example: iLen 120 with a 16-byte header,
		// nExtraSize 8 and a 4-character end marker gives 92, so nDataSize must be 92.
		int datasize = iLen - hdr_size - stream_hdr.nExtraSize - ETXLen;

		if ((STREAMSTX != stream_hdr.STX) || (datasize != stream_hdr.nDataSize) || (0 > stream_hdr.nExtraSize) || (0 > datasize))
		{
			Log.i(TAG, String.format("Invalid stream packet: STX=%02X, fFlags=%d, nExtraSize=%d, nDataSize=%d, datasize=%d!", stream_hdr.STX, stream_hdr.fFlags, stream_hdr.nExtraSize, stream_hdr.nDataSize, datasize));
			return -1;
		}

		// Bit 1 of fFlags marks a control message carried inside the stream frame; its payload is
		// decoded as text and sent through the same parser as command-socket messages.
		if (GET_BIT(stream_hdr.fFlags, 1))
		{
			ParseDVRServerMsg(pClient, sockType, new String(szMsg, hdr_size + stream_hdr.nExtraSize, datasize), datasize);
		}
		else
		{
			if (Global.SOCKET_TYPE_STREAM == sockType)
			{
				// 获取当前大窗口播放通道(发送播放命令后, 这个值和占位符的值应该是一样的)
				int		nChannel = stream_hdr.nChannel;
				// Samples go to the screen this host was started on in OpenVideo; while
				// m_iIDScreen is -1, the frame is dropped and -1 returned.
				int		nScreen = pClient.m_iIDScreen;
				if (0 <= nChannel && pClient.m_iChannelCount > nChannel && 0 <= nScreen && MAX_SCREEN_NUM > nScreen)
				{
					// Bit 0 selects the video buffer, otherwise audio; each sample gets the
					// payload, which starts after the header and extra bytes, plus the extra bytes
					// themselves and the flags.
					if (GET_BIT(stream_hdr.fFlags, 0))			// Video data.
					{
						theApp.m_LiveViews.get(nScreen).m_pVideoSamples.PutSample(
							datasize,
							szMsg, hdr_size + stream_hdr.nExtraSize,
							stream_hdr.nExtraSize,
							szMsg, hdr_size,	stream_hdr.fFlags);
					}
					else										// Audio data.
					{
						theApp.m_LiveViews.get(nScreen).m_pAudioSamples.PutSample(
							datasize,
							szMsg, hdr_size + stream_hdr.nExtraSize,
							stream_hdr.nExtraSize,
							szMsg, hdr_size,	stream_hdr.fFlags);
					}
				}
				else
				{
					return -1;
				}
			}
		}

		return 0;
	}
	
	int SendReqtoDVRServer(SocketChannel channel, String msg)
	{
		try {
			// getBytes uses the platform default charset; a null channel or any write failure is
			// caught and reported as -1.
			channel.write(ByteBuffer.wrap(msg.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
	int ProcessVersion(TCLIENT_NODE pClient, String szBuf, int iLen)
	{
		String[] params = null;
		int typeIdx = 0;
		int paramnum = 2;
		int idx = typeIdx;
		
		// 0 version ETX
		params	= szBuf.split(" ");
		if (null != params && paramnum <= params.length)
		{
			++idx; int type = Integer.parseInt(params[idx - 1]);
			++idx; int version = Integer.parseInt(params[idx - 1]);

			if ( ! GET_BIT(pClient.m_dwFlags, 0) )
			{
				// Accepts the host only once: if the reported major version, taken from the top
				// byte, is not above this app's, bit 0 is set and m_timeLastSend reset. Example:
				// 0x02050000 gives major 2, accepted when FILE_VERSION's top byte is 2 or more; a
				// rejected version leaves bit 0 clear, so a later version message is checked
				// again.
				int major_version = (version>>24) & 0xFF;
				int current_major_version = (FILE_VERSION >> 24) & 0xFF;
				if ( current_major_version >= major_version )
				{
					pClient.m_dwFlags = SET_BIT(pClient.m_dwFlags, 0);
					pClient.m_timeLastSend = 0;
				}
			}
		}
		else	// Bad message format.
		{
			return -1;
		}
		return 0;
	}
	
	int ProcessLogin(TCLIENT_NODE pClient, String szBuf, int iLen)
	{
		String[] params = null;
		int typeIdx = 0;
		int paramnum = 5;
		int idx = typeIdx;
		
		// 0 sessionid sockettype user functions ETX
		params	= szBuf.split(" ");
		if (null != params && paramnum <= params.length)
		{
			++idx; int type = Integer.parseInt(params[idx - 1]);
			++idx; int sessionid = Integer.parseInt(params[idx - 1]);
			++idx; int socktype = Integer.parseInt(params[idx - 1]);
			++idx; int user = Integer.parseInt(params[idx - 1]);
			++idx; int functions = Integer.parseInt(params[idx - 1]);

			// On the command socket, a user id other than -1 with bit 1 still clear records the
			// session, marks login with bit 1 and starts the preview thread once; the tree is told
			// 2 for a non-negative user id and 1 otherwise.
			if ( (Global.SOCKET_TYPE_CMD == socktype) )		// Command channel.
			{
				if ( (-1 != user) && ( ! GET_BIT(pClient.m_dwFlags, 1) ) )
				{
					pClient.m_iSessionID = sessionid;
					pClient.m_dwFlags = SET_BIT(pClient.m_dwFlags, 1);
					pClient.m_iUserID = user;
					pClient.m_fFunctions = functions;
					pClient.m_timeLastSend = 0;
					// Start preview thread.
					pClient.m_ThreadPreview = new PreviewThread(theApp.m_MainActivity, pClient);
					pClient.m_ThreadPreview.start();
				}
				
				// Post this message to tree activity to process (login status).
				Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_M2C_LOGIN, pClient.m_pDVR.id, (user >= 0 ? 2 : 1), null);
			}
			else					// Live stream channel.
			{
				// Logins on other sockets only set a flag: bit 2 for the stream socket, bit 3 for
				// any other type.
				pClient.m_dwFlags = SET_BIT(pClient.m_dwFlags, (Global.SOCKET_TYPE_STREAM == socktype ? 2 : 3));
			}
		}
		else	// Bad message format.
		{
			return -1;
		}
		return 0;
	}
	
	int ProcessHeartbeat(TCLIENT_NODE pClient, String szBuf, int iLen)
	{
		String[] params = null;
		int typeIdx = 0;
		int paramnum = 2;
		int idx = typeIdx;
		
		// 0 interval ETX
		params	= szBuf.split(" ");
		if (null != params && paramnum <= params.length)
		{
			++idx; int type = Integer.parseInt(params[idx - 1]);
			++idx; int interval = Integer.parseInt(params[idx - 1]);

			// The server's interval replaces the default set in InitClientVariables; the value is
			// not range-checked.
			pClient.m_iHeartbeatInterval = interval;
		}
		else	// Bad message format.
		{
			return -1;
		}
		return 0;
	}
	
	int ProcessLogout(TCLIENT_NODE pClient, String szBuf, int iLen)
	{
		// Only the session fields are cleared; the flag bits stay set, so ProcessLogin will not
		// record a new session while bit 1 remains set.
		pClient.m_iSessionID		= 0;
		pClient.m_iUserID			= -1;
		pClient.m_fFunctions		= 0;

		return 0;
	}
	
	int ProcessCamList(TCLIENT_NODE pClient, String szBuf, int iLen)
	{
		String[] params = null;
		int typeIdx = 0;
		int paramnum = 2;
		int idx = typeIdx;
		
		// 0 flag [count | channel name]
		params	= szBuf.split(" ");
		if (null != params && paramnum <= params.length)
		{
			++idx; int type = Integer.parseInt(params[idx - 1]);
			++idx; int flag = Integer.parseInt(params[idx - 1]);

			// A camera list arrives as several messages: STXLIST opens it with the count, one
			// message per channel adds a name, and ETXLIST closes it. Opening starts a fresh name
			// list, discarding names from any earlier list.
			if (STXLIST == flag)		// STXLIST
			{
				paramnum = 3;
				if (null != params && paramnum <= params.length)
				{
					++idx; int count = Integer.parseInt(params[idx - 1]);
					pClient.m_pChannels = new ArrayList<String>();
					pClient.m_iChannelCount = (null == pClient.m_pChannels ? 0 : count);
				}
				else
				{
					return -1;
				}
			}
			else if (ETXLIST == flag)	// ETXLIST
			{
				// Bit 4 marks the list complete, and status 2 tells the tree to show this host's
				// channel names.
				pClient.m_dwFlags = SET_BIT(pClient.m_dwFlags, 4);
				pClient.m_timeLastSend = 0;
				// Send message to update client tree node's status.
				Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_M2C_CAMLIST, pClient.m_pDVR.id, 2, null);
			}
			else
			{
				paramnum = 4;
				if (null != params && paramnum <= params.length)
				{
					++idx; int channel = Integer.parseInt(params[idx - 1]);
					// The channel index is only range-checked; names are appended in arrival
					// order, and since the message is split on spaces, only the first word of a
					// name is kept.
					if (0 <= channel && pClient.m_iChannelCount > channel)
					{
						pClient.m_pChannels.add(params[idx]);
						++idx;
					}
					else
					{
						return -1;
					}
				}
				else
				{
					return -1;
				}
			}
		}
		else	// Bad message format.
		{
			return -1;
		}
		return 0;
	}
	
	int DVRServer_Version(TCLIENT_NODE pClient)
	{
		// Requests share one shape: the decimal message code, its arguments, then ETX, each
		// separated by a single space.
		String msg = String.format("%d %d %s", Global.MSG_C2M_VERSION, FILE_VERSION, ETX);
		
		return SendReqtoDVRServer(pClient.m_sockCmd, msg);
	}

	int DVRServer_Login(TCLIENT_NODE pClient, int socktype)
	{
		String msg = null;
		int			sessionid = pClient.m_iSessionID;
		SocketChannel channel = null;
		
		if (Global.SOCKET_TYPE_CMD == socktype)
		{
			channel = pClient.m_sockCmd;
			String szUser = pClient.m_pDVR.user;
			szUser.replace(' ', '\b');
			String szPassword = pClient.m_pDVR.password;
			szPassword.replace(' ', '\b');
			String enuser = Base64.encodeToString(szUser.getBytes(), Base64.NO_WRAP);
			String enpassword = Base64.encodeToString(szPassword.getBytes(), Base64.NO_WRAP);
			// Credentials are Base64-encoded, so they contain no spaces, and an empty one is sent
			// as NULLSTR so the field count stays the same.
			msg = String.format("%d %d %d %s %s %s", Global.MSG_C2M_LOGIN, sessionid, socktype,
					(enuser.length() > 0 ? enuser : Global.NULLSTR),
					(enpassword.length() > 0 ? enpassword : Global.NULLSTR),
					ETX);
		}
		else
		{
			// The stream socket logs in with only the session id obtained by the command login, so
			// the command login must come first.
			channel = pClient.m_sockLiveStream;
			msg = String.format("%d %d %d %s", Global.MSG_C2M_LOGIN, sessionid, socktype, ETX);
		}
		return SendReqtoDVRServer(channel, msg);
	}

	int DVRServer_Heartbeat(TCLIENT_NODE pClient)
	{
		String msg = String.format("%d %d %s", Global.MSG_C2M_HEARTBEAT, pClient.m_iSessionID, ETX);
		
		return SendReqtoDVRServer(pClient.m_sockCmd, msg);
	}

	int DVRServer_CamList(TCLIENT_NODE pClient)
	{
		String msg = String.format("%d %s", Global.MSG_C2M_CAMLIST, ETX);
		
		return SendReqtoDVRServer(pClient.m_sockCmd, msg);
	}

	int DVRServer_StartLive(TCLIENT_NODE pClient, int iChannel)
	{
		String msg = String.format("%d %d %s", Global.MSG_C2M_STARTLIVE, iChannel, ETX);
		
		return SendReqtoDVRServer(pClient.m_sockCmd, msg);
	}

	int DVRServer_StopLive(TCLIENT_NODE pClient, int iChannel)
	{
		String msg = String.format("%d %d %s", Global.MSG_C2M_STOPLIVE, iChannel, ETX);
		
		return SendReqtoDVRServer(pClient.m_sockCmd, msg);
	}

	int DVRServer_PTZ(TCLIENT_NODE pClient, int wParam, int lParam)
	{
		// Each 16-bit half equal to 0xFFFF is sent as -1. Example: wParam = MAKELONG(3, 0xFFFF)
		// sends channel 3 and command -1, since PTZControl packs the channel in the low word.
		int			iChannel	= (0xFFFF != Global.LOWORD(wParam) ? Global.LOWORD(wParam) : -1);
		int			iCmd		= (0xFFFF != Global.HIWORD(wParam) ? Global.HIWORD(wParam) : -1);
		int			iX			= (0xFFFF != Global.LOWORD(lParam) ? Global.LOWORD(lParam) : -1);
		int			iY			= (0xFFFF != Global.HIWORD(lParam) ? Global.HIWORD(lParam) : -1);

		String msg = String.format("%d %d %d %d %d %s", Global.MSG_C2M_PTZ, iChannel, iCmd, iX, iY, ETX);
		
		return SendReqtoDVRServer(pClient.m_sockCmd, msg);
	}
	 
	private void UpdateDlgItemText() {
		this.m_buttonBack   = findViewById(R.id.buttonBack);
		this.m_buttonSetup   = findViewById(R.id.buttonSetup);
		this.m_listTree   = findViewById(R.id.listTree);
	}
	
	/**
	 * Builds one group row per client in list order, then hands the three lists to a new adapter;
	 * it is only called from onCreate, so later changes go through UpdateCamList.
	 */
	private void UpdateDlgItem() {
		int	i = 0;
		for (TCLIENT_NODE client : theApp.m_ClientList) {
			insertItem(client, i++);
		}
		this.m_adapterTree = new TreeListAdapter(TreeActivity.this, this.group, this.child, this.status);
		this.m_listTree.setAdapter(m_adapterTree);
	}
	
	// iID means group index.
	private void UpdateCamList(int iID, int iStatus) {
		assert (0 <= iID && group.size() > iID && child.size() > iID);
		for (TCLIENT_NODE client : theApp.m_ClientList) {
			// The row is found by matching the DVR id, and that id is then used as the row index,
			// so this relies on each host's id equalling its list position. The client's channel
			// list object itself is put into child.
			if (iID == client.m_pDVR.id) {
				status.set(iID, iStatus);
				if (null != client.m_pChannels) {
					child.set(iID, client.m_pChannels);
				}
				break;
			}
		}
		this.m_adapterTree.notifyDataSetChanged();
	}
	
	private static class MainHandler extends Handler {
		private TreeActivity m_pParent = null;

		MainHandler(TreeActivity pParent) {
			m_pParent = pParent;
		}
		
		@Override
		public void handleMessage(Message msg) {
			int				nScreen		= m_pParent.theApp.m_iCurWindow;
			TCLIENT_NODE	pClient		= null;
			int				nChannel	= -1;
			
			// STARTLIVE and STOPLIVE take the host's list position in arg1 and the channel in arg2
			// and always act on screen 0; PTZ uses the host and channel of the current window,
			// with the command in arg2; LOGIN and CAMLIST both update the row's status.
			switch (msg.what) {
			case Global.MSG_C2M_STARTLIVE:		// Live view start.
				pClient		= m_pParent.GetClientbyDVRID(msg.arg1);
				nChannel	= msg.arg2;
				m_pParent.OpenVideo(pClient, nChannel, 0);
				break;
			case Global.MSG_C2M_STOPLIVE:		// Live view stop.
				pClient		= m_pParent.GetClientbyDVRID(msg.arg1);
				nChannel	= msg.arg2;
				m_pParent.CloseVideo(pClient, nChannel, 0);
				break;
			case Global.MSG_C2M_PTZ:		// PTZ control.
				pClient		= m_pParent.theApp.m_LiveViews.get(nScreen).m_hHost;
				nChannel	= m_pParent.theApp.m_LiveViews.get(nScreen).m_iChannel;
				m_pParent.PTZControl(pClient, nChannel, msg.arg2);
				break;
			case Global.MSG_M2C_LOGIN:	// Login status.
		        m_pParent.UpdateCamList (msg.arg1, msg.arg2);
				break;
			case Global.MSG_M2C_CAMLIST:	// Camera list status.
		        m_pParent.UpdateCamList (msg.arg1, msg.arg2);
				break;
			default:
				break;
			}		
		}
	};
}
