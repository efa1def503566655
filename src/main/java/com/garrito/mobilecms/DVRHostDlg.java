/*
 * Runs on its own Looper thread and answers requests from the main activity: it checks a user's
 * login and builds the device list, then writes that list to an XML file. On the local network it
 * finds devices by a UDP broadcast; otherwise it asks a WAN server over TCP. run() installs
 * MainHandler into theApp.m_handlerDlgMain, and a self-rearming message keeps the loop ticking.
 * The TCP path shares m_WanserverClient, which holds the socket, the receive buffer, flag bits 7
 * (login reply seen) and 3 (host list complete), the session id and the host table;
 * ParseWanserverMsg fills these as ETX-terminated messages arrive. The host list request carries
 * the session id that a login reply stored.
 */
package com.garrito.mobilecms;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * Every request runs on this thread through MainHandler, so the blocking socket calls in
 * CheckUserLogin and SaveDevicestoTree hold back the tick messages until they return.
 */
public class DVRHostDlg extends Thread 
{
	private String		TAG = "DVRHostDlg";
	private DVRHostApp	theApp = null;
	/**
	 * Connection state shared by the login and host-list exchanges; created in InitVariables, and
	 * its socket is closed in UninitVariables.
	 */
	private Global.TWANSERVER_CLIENT m_WanserverClient = null;
	/**
	 * Delay in milliseconds between idle tick messages.
	 */
	private long		m_timeout = 100;
	
	public DVRHostDlg(Application application) 
	{
		// The application object must be a DVRHostApp, or this cast throws ClassCastException.
		theApp = (DVRHostApp) application;
		
		Log.i(TAG, "DVRHostDlg()");
		if(InitVariables() != 0)
			Log.e(TAG, "InitVariables() failed.");
	}
	
	public void onDestroy()
	{
		Log.i(TAG, "~DVRHostDlg()");
		UninitVariables();
	}
	
	public void run()
	{
        // The Looper must be prepared before MainHandler is built, so that the handler binds to
        // this thread's queue rather than the caller's.
        Looper.prepare();
        
        theApp.m_handlerDlgMain = new MainHandler(this);
        
    	SetInterval(m_timeout);
        
        Looper.loop();
        
        // Reached only after this thread's looper has quit.
        onDestroy();
    }
	
	/**
	 * Posts message 0 after the delay; MainHandler posts it again each time it arrives, which
	 * gives a repeating tick. Nothing is sent while the handler is null.
	 */
	private void SetInterval(long milliseconds)
	{
		if(theApp.m_handlerDlgMain != null)
			theApp.m_handlerDlgMain.sendEmptyMessageDelayed(0, milliseconds);
	}
	
	private int InitVariables()
	{
		m_WanserverClient = new Global.TWANSERVER_CLIENT();
		if(m_WanserverClient == null)
			return -1;
		
		return 0;
	}
	
	private void UninitVariables()
	{
		if(m_WanserverClient != null)
		{
			if(m_WanserverClient.m_sock != null)
			{
				try {
					m_WanserverClient.m_sock.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns 0 when accepted and 1 when rejected or the user is empty. For a WAN destination it
	 * returns 2 when there is no internet, or when no login reply is parsed before the connection
	 * fails or closes. Destination 0 only compares against the built-in default credentials.
	 */
	private int CheckUserLogin(String szUser, String szPassword)
	{
		int ret = 1;
		if(szUser.length() <= 0)
			return 1;
		
		if(theApp.m_SystemParam.m_iDestination == 0)
		{
			if(szUser.equals(Global.DEFAULT_SYSTEM_USER) && szPassword.equals(Global.DEFAULT_SYSTEM_PASSWORD))
				return 0;
		}
		else
		{
			ret = 2;
			if(!Global.hasInternet(theApp.m_MainActivity))
				return ret;
			
			try {
				Global.TWANSERVER_CLIENT pClient = m_WanserverClient;
				InetAddress server = InetAddress.getByName(Global.WANSERVER_HOST);
				int serverport = Integer.parseInt(Global.WANSERVER_PORT);
				InetSocketAddress remoteAddr = new InetSocketAddress(server, serverport);
				int timeout = 8000;
				
				// Any earlier socket is closed, so each login runs on a fresh connection.
				if(pClient.m_sock != null)
				{
					pClient.m_sock.close();
					pClient.m_sock = null;
				}
				
				if(pClient.m_sock == null)
				{
					Socket sock = new Socket();
					try {
						sock.connect(remoteAddr, timeout);
						pClient.m_sock = sock;
					} catch (IOException e) {
						// On a failed connect m_sock stays null, so the exchange below is skipped
						// and 2 is returned.
						sock.close();
					}
				}
				
				if(pClient.m_sock != null && pClient.m_sock.isConnected())
				{
					InputStream is = pClient.m_sock.getInputStream();
					int ETXLen = Global.ETX.length();
					int recvlen, pos, len;
					
			    	// Bit 7 is cleared before sending so that the loop waits for this login's
			    	// reply; ProcessWanserverLogin sets it.
			    	pClient.m_iFlag = (int)Global.CLR_BIT(pClient.m_iFlag, 7);
		    		Wanserver_Login(pClient, szUser, szPassword);
					while(!Global.GET_BIT(pClient.m_iFlag, 7))
			    	{
						// Appends after bytes already buffered; a result of 0 or -1 ends the wait
						// with ret unchanged.
						recvlen = is.read(pClient.m_szRecvBuf, pClient.m_iRecvDataLen, Global.MSGBUFSIZE-pClient.m_iRecvDataLen);
			            if(recvlen <= 0)
			            	break;
			            
			            pClient.m_iRecvDataLen += recvlen;
			            
						// Drains every complete message: find ETX, parse the prefix up to and
						// including it, then shift the rest to the front. Example: with 30 bytes
						// buffered, ETX at 10 and ETXLen 2, len is 12, and the remaining 18 bytes
						// move to index 0.
						while(true)
						{
				            pos = Global.FindStrFromBuf(pClient.m_szRecvBuf, pClient.m_iRecvDataLen, Global.ETX.getBytes(), ETXLen, 0);
				            if(pos < 0)
				            	break;
				            
				            len = pos + ETXLen;
				            
				            String msg = new String(pClient.m_szRecvBuf, 0, len);
				            ParseWanserverMsg(pClient, msg, len);
				            
				            System.arraycopy(pClient.m_szRecvBuf, len, pClient.m_szRecvBuf, 0, pClient.m_iRecvDataLen-len);
				            pClient.m_iRecvDataLen -= len;
				            
				            // Recomputed after every parsed message from m_iUserID, which a login
				            // reply sets to -1 for any negative user id.
				            if(pClient.m_iUserID < 0)
				            	ret = 1;
				            else ret = 0;
				            
				            // Stops as soon as the login reply flag is seen; any bytes after it
				            // stay buffered.
				            if(Global.GET_BIT(pClient.m_iFlag, 7))
				            	break;
						}
			    	} 
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	/**
	 * Returns 0 or -1. Destination 0 discovers LAN devices and saves them here. Otherwise it
	 * requests the host list from the WAN server, and ProcessWanserverHostList saves the file when
	 * the end marker arrives.
	 */
	private int SaveDevicestoTree()
	{
		if(theApp.m_SystemParam.m_iDestination == 0)
		{
			List<Global.TTREENODE>	pHostList = new ArrayList<Global.TTREENODE>();
			int iHostCount = 0;
		
			String	pDefaultUser = Global.DEFAULT_SYSTEM_USER;
			// Each discovered node stores the Base64 of the default user and an empty password.
			String pTemp = Base64.encodeToString(pDefaultUser.getBytes(), Base64.NO_WRAP);
			
			int	port_listen = 8998;
			int port_send = 8999;
			InetAddress client;
			DatagramChannel channel_listen;
			DatagramSocket sock_listen;
			DatagramSocket sock_send;
			Selector selector;
			byte[] sendbuf;
			ByteBuffer recvbuf;
			int recvlen;
			String DELIMITER = " ";
			String[] params;
			String szMsg;
			int paramnum, paramIdx;
			String name, address;
			Global.TTREENODE		pHostNode;
			int timeout = 500;
			int count = 0;
			
			try {
				channel_listen	= DatagramChannel.open();
				sock_listen	= channel_listen.socket();
				// The non-blocking channel is registered with a selector so that select(timeout)
				// bounds each wait.
				channel_listen.configureBlocking(false);
				sock_listen.bind(new InetSocketAddress(port_listen));
				client = InetAddress.getByName(Global.LAN_SEARCH_HOST);
				
				sock_send = new DatagramSocket(port_send);
				selector = Selector.open();
				sock_listen.setReuseAddress(true);
				sock_send.setBroadcast(true);
				channel_listen.register(selector, SelectionKey.OP_READ);
				
				// Broadcast a locate request and collect the replies on the listen port
				sendbuf = String.format("%d %d %s", Global.MSG_C2M_SEARCHDEVICE, 0, Global.ETX).getBytes();
				recvbuf = ByteBuffer.allocate(Global.PACKETSIZE);
				DatagramPacket packet = new DatagramPacket(sendbuf, sendbuf.length, client, port_send);
				sock_send.send(packet);
				
				while(true)
				{
					// count grows only on empty selects and is never reset by a reply. The loop
					// therefore ends on the seventh empty 500 ms select (500*6 = 3000), however
					// many replies came in between.
					if(selector.select(timeout) <= 0)
					{
						// Stop once about 3 seconds passed without replies
						if(3000 <= timeout*count++)
						{
							break;
						}
						continue;
					}
					
					Set<SelectionKey> readyKeys = selector.selectedKeys();
					Iterator<SelectionKey> iterator = readyKeys.iterator();	
					while(iterator.hasNext())
					{
						SelectionKey key = iterator.next();
						// The key is removed so that the next select can report it again.
						iterator.remove();
						if (key.isReadable())
						{
							recvbuf.clear();
							channel_listen.receive(recvbuf);
							// If nothing was waiting, the flipped buffer has limit 0 and the reply
							// is skipped.
							recvbuf.flip();
							recvlen = recvbuf.limit();
							
							if(recvlen <= 0)
								continue;
							
							szMsg = new String(recvbuf.array(), 0, recvlen);
							
							// A reply needs at least 8 space-separated fields: field 5 is the
							// name, 6 the address and 8 the port. A non-numeric field among the
							// others throws, which returns -1 from the outer catch without writing
							// the file.
							params = szMsg.split(DELIMITER);
							paramnum = 8;
							if(params == null || paramnum > params.length)
								continue;
				    		
							paramIdx = 0;						
							Integer.parseInt(params[paramIdx++]);
							Integer.parseInt(params[paramIdx++]);
							Integer.parseInt(params[paramIdx++]);
							Integer.parseInt(params[paramIdx++]);
							name = params[paramIdx++];
							address = params[paramIdx++];
							Integer.parseInt(params[paramIdx++]);
							int port = Integer.parseInt(params[paramIdx++]);
							
							// NULLSTR marks an empty field, and '\b' is turned back into a space,
							// since a real space would split the field.
							if(name.equals(Global.NULLSTR))
								name = "";
							else name = name.replace('\b', ' ');
							
							if(address.equals(Global.NULLSTR))
								address = "";
							else address = address.replace('\b', ' ');
							
							// Nodes are numbered in arrival order; a device that replies twice
							// gives two nodes. port2 repeats the port and address2 is empty.
							pHostNode = new Global.TTREENODE();
							if(pHostNode != null)
							{
								pHostNode.type = 1;
								pHostNode.id = iHostCount;
								pHostNode.name = name;
								pHostNode.address = address;
								pHostNode.port = port;
								pHostNode.address2 = "";
								pHostNode.port2 = port;
								pHostNode.user = pTemp;
								pHostNode.password = "";
							
								pHostList.add(pHostNode);
								iHostCount++;
							}
						}
					}
				}
				
				// Written even when no device replied, giving hosts number="0".
				SaveDVRTree(pHostList, null);
				
				selector.close();
				sock_listen.close();
				sock_send.close();
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		else
		{
			try {
				Global.TWANSERVER_CLIENT pClient = m_WanserverClient;
				InetAddress server = InetAddress.getByName(Global.WANSERVER_HOST);
				int serverport = Integer.parseInt(Global.WANSERVER_PORT);
				InetSocketAddress remoteAddr = new InetSocketAddress(server, serverport);
				int timeout = 8000;
				
				// Unlike CheckUserLogin, an open socket is reused here; a failed connect throws
				// and returns -1.
				if(pClient.m_sock == null)
				{
					Socket sock = new Socket();
					sock.connect(remoteAddr, timeout);
					pClient.m_sock = sock;
				}
				
				if(pClient.m_sock != null && pClient.m_sock.isConnected())
				{
					InputStream is = pClient.m_sock.getInputStream();
					int ETXLen = Global.ETX.length();
					int recvlen, pos, len;
					
			    	// Bit 3 is cleared before the request and set by ProcessWanserverHostList on
			    	// the end marker. A closed stream returns -1 before any file is written.
			    	pClient.m_iFlag = (int)Global.CLR_BIT(pClient.m_iFlag, 3);
			    	Wanserver_HostList(pClient);
					while(!Global.GET_BIT(pClient.m_iFlag, 3))
			    	{
						recvlen = is.read(pClient.m_szRecvBuf, pClient.m_iRecvDataLen, Global.MSGBUFSIZE-pClient.m_iRecvDataLen);
			            if(recvlen <= 0)
			            	return -1;
			            
			            pClient.m_iRecvDataLen += recvlen;
			            
						while(true)
						{
				            pos = Global.FindStrFromBuf(pClient.m_szRecvBuf, pClient.m_iRecvDataLen, Global.ETX.getBytes(), ETXLen, 0);
				            if(pos < 0)
				            	break;
				            
				            len = pos + ETXLen;
				            
				            String msg = new String(pClient.m_szRecvBuf, 0, len);
				            ParseWanserverMsg(pClient, msg, len);
				            
				            System.arraycopy(pClient.m_szRecvBuf, len, pClient.m_szRecvBuf, 0, pClient.m_iRecvDataLen-len);
				            pClient.m_iRecvDataLen -= len;
				            
				            if(Global.GET_BIT(pClient.m_iFlag, 3))
				            	break;		            
						}						
			    	} 
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		
		return 0;
	}
	
	/**
	 * With a null szFile it writes m_strCurPath plus tree.xml for destination 0, or treew.xml
	 * otherwise. The document is built in a StringWriter and written in one call. Errors are only
	 * printed, so callers cannot tell whether the file was saved.
	 */
	private void SaveDVRTree(List<Global.TTREENODE> pTreeList, String szFile)
	{
		String strFile;
		
		if(szFile == null)
			strFile = theApp.m_strCurPath + (theApp.m_SystemParam.m_iDestination == 0 ? "tree.xml" : "treew.xml");
		else strFile = szFile;
		
		try {
			FileOutputStream fos = new FileOutputStream(strFile);
			if(fos != null)
			{
				Log.i(TAG, String.format("file: %s", strFile));
				
				XmlSerializer serializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				
				serializer.startDocument("UTF-8", true);
				serializer.startTag("", "hosts");
				serializer.attribute("", "number", String.valueOf(pTreeList.size()));
				for(Global.TTREENODE pHostNode:pTreeList)
				{
					serializer.startTag("", "host");
					serializer.attribute("", "id", String.valueOf(pHostNode.id));
					
					serializer.startTag("", "type"); 
					serializer.text(String.valueOf(pHostNode.type)); 
					serializer.endTag("", "type"); 
					
					serializer.startTag("", "name"); 
					serializer.text(pHostNode.name); 
					serializer.endTag("", "name"); 
					
					serializer.startTag("", "pid"); 
					serializer.text(String.valueOf(pHostNode.pid)); 
					serializer.endTag("", "pid"); 
					
					serializer.startTag("", "address"); 
					serializer.text(pHostNode.address); 
					serializer.endTag("", "address"); 
					
					serializer.startTag("", "port"); 
					serializer.text(String.valueOf(pHostNode.port)); 
					serializer.endTag("", "port"); 
					
					serializer.startTag("", "address2"); 
					serializer.text(pHostNode.address2); 
					serializer.endTag("", "address2"); 
					
					serializer.startTag("", "port2"); 
					serializer.text(String.valueOf(pHostNode.port2)); 
					serializer.endTag("", "port2"); 
					
					serializer.startTag("", "user"); 
					serializer.text(pHostNode.user); 
					serializer.endTag("", "user"); 
					
					serializer.startTag("", "password"); 
					serializer.text(pHostNode.password); 
					serializer.endTag("", "password"); 
					
					serializer.endTag("", "host");
				}
				serializer.endTag("", "hosts");
				serializer.endDocument();
				
				fos.write(writer.toString().getBytes());
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first space-separated field is the numeric message type. Handlers read fixed leading
	 * fields, so the trailing ETX token is ignored. A non-numeric type throws to the caller's
	 * catch.
	 */
	private int ParseWanserverMsg(Global.TWANSERVER_CLIENT pClient, String szMsg, int iLen)
	{
		// Checked only when Java assertions are enabled.
		assert pClient != null && szMsg != null && iLen > 0;
		
		int type;
		String DELIMITER = " ";
		String[] params = szMsg.split(DELIMITER);
		if(params == null || 1 > params.length)
			return -1;
		
		type = Integer.parseInt(params[0]);
		switch(type)
		{
			case Wanserver.MSG_S2C_LOGIN:
				ProcessWanserverLogin(pClient, szMsg, iLen);
				break;
				
			case Wanserver.MSG_S2C_LOGOUT:
				ProcessWanserverLogout(pClient, szMsg, iLen);
				break;
			
			case Wanserver.MSG_S2C_HEARTBEAT:
				ProcessWanserverHeartbeat(pClient, szMsg, iLen);
				break;
		
			case Wanserver.MSG_S2C_HOSTLIST:
				ProcessWanserverHostList(pClient, szMsg, iLen);
				break;
		
			case Wanserver.MSG_S2C_DELHOST:
				ProcessWanserverDelHost(pClient, szMsg, iLen);
				break;
		
			default:
				Log.i(TAG, String.format("Unhandled message type: 0x%08X\n", type));
			
				break;
		}
		
		return 0;
	}
	
	/**
	 * Always returns 0; a write failure is only printed.
	 */
	private int SendRsptoWanserver(Global.TWANSERVER_CLIENT pClient, String msg)
	{
		try {
			OutputStream os = pClient.m_sock.getOutputStream();
			os.write(msg.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Expects "type session userid". With fewer than 3 fields it returns -1 and leaves bit 7
	 * clear, so CheckUserLogin keeps reading. Example: "type 17 5" stores session 17 and user 5.
	 */
	private int ProcessWanserverLogin(Global.TWANSERVER_CLIENT pClient, String szBuf, int iLen) 
	{
		int result = -1;
		
		int	session, userid, paramnum;
		int paramIdx;
		String DELIMITER = " ";
		String[] params;
		
		paramnum = 3;
		params = szBuf.split(DELIMITER);
		if(params != null && paramnum <= params.length)
		{
			paramIdx = 0;
			Integer.parseInt(params[paramIdx++]);
			session = Integer.parseInt(params[paramIdx++]);
			userid = Integer.parseInt(params[paramIdx++]);
			
			pClient.m_iSessionID = session;
			if(userid < 0)
				userid = -1;
			pClient.m_iUserID = userid;
			pClient.m_iFlag = (int)Global.SET_BIT(pClient.m_iFlag, 7);
			
			result = 0;
		}
		
		return result;
	}

	private int ProcessWanserverHeartbeat(Global.TWANSERVER_CLIENT pClient, String szBuf, int iLen) 
	{
		int result = -1;
		
		int paramnum, interval, paramIdx;
		String DELIMITER = " ";
		String[] params;
		
		paramnum = 2;
		params = szBuf.split(DELIMITER);
		if(params != null && paramnum <= params.length)
		{
			paramIdx = 0;
			Integer.parseInt(params[paramIdx++]);
			interval = Integer.parseInt(params[paramIdx++]);
			
			// Stored only; nothing in this class reads it.
			pClient.m_iHeartbeatInterval = interval;
			
			result = 0;
		}
		
		return result;
	}

	/**
	 * Clears the ids but not the flag bits.
	 */
	private int ProcessWanserverLogout(Global.TWANSERVER_CLIENT pClient, String szBuf, int iLen)
	{
		pClient.m_iSessionID = -1;
		pClient.m_iUserID = -1;
		
		return 0;
	}

	/**
	 * The second field selects the case: STXLIST starts a list with a count, ETXLIST ends it, and
	 * any other value is an entry's index. The expected order is start, then entries, then end.
	 */
	private int ProcessWanserverHostList(Global.TWANSERVER_CLIENT pClient, String szBuf, int iLen)
	{
		int result = -1;
		
		int paramnum, paramIdx, id, flag, count;
		Wanserver.TTABLE_HOST host;
		String DELIMITER = " ";
		String[] params;
		String pDefaultUser, pTemp;
		List<Global.TTREENODE>  pHostList;
		Global.TTREENODE pHostNode;
		
		paramnum = 2;
		params = szBuf.split(DELIMITER);
		if(params != null && paramnum <= params.length)
		{
			paramIdx = 0;
			Integer.parseInt(params[paramIdx++]);
			flag = Integer.parseInt(params[paramIdx++]);
			
			if(Global.STXLIST == flag)
			{
				paramnum = 3;
				if(params == null || paramnum > params.length)
					return -1;
				
				count = Integer.parseInt(params[paramIdx++]);
				// The count caps which entry indices are accepted and how many nodes are built at
				// the end.
				if(count < 0)
					return -1;
				// The list grows as the host entries arrive
				pClient.m_pHosts = new Wanserver.TTABLE_HOST[0];
				if(pClient.m_pHosts == null)
					count = 0;
				pClient.m_iHostCount = count;
			}
			else if(Global.ETXLIST == flag)
			{
				pHostList = new ArrayList<Global.TTREENODE>();
				pDefaultUser = "admin";
				pTemp = Base64.encodeToString(pDefaultUser.getBytes(), Base64.NO_WRAP);
				
				// Expects an entry for every index below m_iHostCount to have arrived before the
				// end marker.
				for(int i=0;i<pClient.m_iHostCount;i++)
				{
					pHostNode = new Global.TTREENODE();
					if(pHostNode != null)
					{
						pHostNode.type = 1;
						pHostNode.id = i;
						pHostNode.name = new String(pClient.m_pHosts[i].hostname);
						pHostNode.address = new String(pClient.m_pHosts[i].address);
						pHostNode.port = pClient.m_pHosts[i].port;
						pHostNode.address2 = new String(pClient.m_pHosts[i].address2);
						pHostNode.port2 = pClient.m_pHosts[i].port2;
						pHostNode.user = pTemp;
						pHostNode.password = "";
						
						// Equality here is decided by TTREENODE's equals.
						if(!pHostList.contains(pHostNode))
							pHostList.add(pHostNode);
					}
				}
				
				SaveDVRTree(pHostList, null);
				// Set only after saving, so SaveDevicestoTree's wait ends once the file is
				// written.
				pClient.m_iFlag = (int)Global.SET_BIT(pClient.m_iFlag, 3);
			}
			else
			{
				// An entry has 11 fields: type, index, id, hostname, userid, addrtype, address,
				// port, address2, port2 and a trailing flag.
				if(params == null || 11 > params.length)
					return -1;
				
				host = new Wanserver.TTABLE_HOST();
				
				// Any other flag value is the host's index in the list
				id = flag;
				host.id = Integer.parseInt(params[paramIdx++]);
				host.hostname = params[paramIdx++].toCharArray();
				host.userid = Integer.parseInt(params[paramIdx++]);
				host.addrtype = Integer.parseInt(params[paramIdx++]);
				host.address = params[paramIdx++].toCharArray();
				host.port = Integer.parseInt(params[paramIdx++]);
				host.address2 = params[paramIdx++].toCharArray();
				host.port2 = Integer.parseInt(params[paramIdx++]);
				flag = Integer.parseInt(params[paramIdx++]);
				
				if(id < 0 || pClient.m_iHostCount <= id)
					return -1;
				
				// A nonzero trailing flag makes the second address repeat the first.
				if(flag != 0)
					host.address2 = host.address;
				if(pClient.m_pHosts.length <= id)
				{
					// Growth is capped by the count. Example with count 5: id 0 gives length 1, id
					// 1 gives 2, id 2 gives 4, and id 4 gives min(5, 8) = 5.
					int newLen = Math.min(pClient.m_iHostCount, Math.max(id + 1, pClient.m_pHosts.length * 2));
					pClient.m_pHosts = Arrays.copyOf(pClient.m_pHosts, newLen);
				}
				pClient.m_pHosts[id] = host;
			}
			
			result = 0;
		}
		
		return result;
	}

	private int ProcessWanserverDelHost(Global.TWANSERVER_CLIENT pClient, String szBuf, int iLen)
	{
		
		return 0;
	}

	/**
	 * Sends "type user password ETX" with both values Base64-encoded; an empty value is sent as
	 * NULLSTR so that the field count stays fixed.
	 */
	private int Wanserver_Login(Global.TWANSERVER_CLIENT pClient, String szUser, String szPassword)
	{
		szUser.replace(' ', '\b');
		szPassword.replace(' ', '\b');
		String enuser = Base64.encodeToString(szUser.getBytes(), Base64.NO_WRAP);
		String enpassword = Base64.encodeToString(szPassword.getBytes(), Base64.NO_WRAP); 
		
		String msg = String.format("%d %s %s %s", 
				Wanserver.MSG_C2S_LOGIN, 
				enuser.length()>0?enuser:Global.NULLSTR, 
				enpassword.length()>0?enpassword:Global.NULLSTR,
				Global.ETX);
		
		return SendRsptoWanserver(pClient, msg);
	}
	
	/**
	 * Sends the stored session id, so a login reply must have set it first.
	 */
	private int Wanserver_HostList(Global.TWANSERVER_CLIENT pClient)
	{
		String msg = String.format("%d %d %s", 
				Wanserver.MSG_C2S_HOSTLIST, 
				pClient.m_iSessionID,
				Global.ETX);
		
		return SendRsptoWanserver(pClient, msg);
	}
	
	/**
	 * Created on the DVRHostDlg thread, so every message it handles runs there.
	 */
	private static class MainHandler extends Handler {
        private DVRHostDlg	m_pParent = null;

        MainHandler(DVRHostDlg pParent) {
           m_pParent = pParent;
        }

        public void handleMessage(Message msg)
        {
        	int result;
        	
            switch(msg.what){
                case 0:
                	m_pParent.SetInterval(m_pParent.m_timeout);
                    break;
                    
                // arg1 selects the operation: a login reads "user" and "password" from the bundle,
                // and a host list needs nothing. Each result is posted back to the main activity
                // handler with the matching server reply code.
                case Global.WM_WANSERVER_OPERATION:
                	switch(msg.arg1)
                	{
	                	case Wanserver.MSG_C2S_LOGIN:
	                		Bundle bundle = msg.getData(); 
	                		String strUser = bundle.getString("user");
	                		String strPassword = bundle.getString("password");
	                		
	                		result = m_pParent.CheckUserLogin(strUser, strPassword);
	                		Global.SendMessage(m_pParent.theApp.m_handlerMainActivity, msg.what, Wanserver.MSG_S2C_LOGIN, result, null);
	                		break;
	                    	
                		case Wanserver.MSG_C2S_HOSTLIST:
                			result = m_pParent.SaveDevicestoTree();
                			Global.SendMessage(m_pParent.theApp.m_handlerMainActivity, msg.what, Wanserver.MSG_S2C_HOSTLIST, result, null);
	                		break;
	                	
                		default:
                			break;
                	}
                	
                    break;

                default:
                    break;
            }
        }
	}
}
