/*
 * Runs one client's command connection on its own looper thread. A self-rescheduling message 0
 * connects to the server, drives a handshake and reads replies, while the other messages forward
 * live-view and PTZ requests to the tree activity. Connection state lives in the shared
 * TCLIENT_NODE (socket, flag bits, receive buffer, last send time). Received bytes are split into
 * ETX-terminated messages before parsing. When the looper is quit, run returns after closing the
 * selector.
 */
package com.garrito.mobilecms;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;

public class CommandThread extends Thread {

  private String                TAG = "CommandThread";

  private DVRHostApp            theApp = null;
  private Global.TCLIENT_NODE   pClient = null;

  private Selector              selector = null;
  private ByteBuffer            recvbuf = null;
  private int                   ETXLen = Global.ETX.length();
  private long                  m_timeout = 100; 

  // --------------------------------------------------------------------------
  // CommandThread (...)
  public CommandThread(Application on_application, Global.TCLIENT_NODE on_client) {
    theApp = (DVRHostApp)on_application;
    pClient = on_client;

    Log.i(TAG, "CommandThread()");

    try {
      selector = Selector.open();
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    recvbuf = ByteBuffer.allocate(Global.PACKETSIZE);

  }

  // --------------------------------------------------------------------------
  // ~CommandThread ()
  public void onDestroy() {
    Log.i(TAG, "~CommandThread()");
    try {
      if (selector != null) {
        selector.close();
        selector = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void run() {
    Looper.prepare();
    // The handler must exist before SetInterval, which posts through pClient.m_handlerCommand and
    // does nothing while it is null. Storing the handler on the node lets other threads post
    // commands to this thread.
    pClient.m_handlerCommand = new MainHandler(this);
    SetInterval(m_timeout); 
    // Blocks until the looper is quit; only then is the selector closed.
    Looper.loop();

    onDestroy();
    return;
  }

  private static class MainHandler extends Handler {
    private CommandThread           m_pParent = null;
    private Global.TCLIENT_NODE     pClient = null;

    MainHandler(CommandThread pParent) {
      m_pParent   = pParent;
      pClient     = m_pParent.pClient;
    }

    @Override
    public void handleMessage(Message msg) {

      switch (msg.what) {

      // --------------------------------------------------------------------
      // Periodic connect / handshake / receive step
      case 0x0: {
        // The resolved address is cached on the node, and a socket is opened only while none
        // exists, so each pass repeats only the steps still missing.
        try {  
          if (pClient.m_addrServer == null) {
            InetAddress address = InetAddress.getByName(pClient.m_pDVR.address);
            int         port  = pClient.m_pDVR.port;
            pClient.m_addrServer = new InetSocketAddress(address, port);
          }

          if ( (pClient.m_sockCmd == null) && (pClient.m_addrServer != null) ) {
            SocketChannel sock = SocketChannel.open();
            sock.configureBlocking(false);

            sock.connect(pClient.m_addrServer);
            Log.i(m_pParent.TAG, String.format("connect to %s:%d", pClient.m_pDVR.address, pClient.m_pDVR.port));
            pClient.m_sockCmd = sock;
            // Clearing bit 0 on each new socket restarts the handshake from the version request.
            pClient.m_dwFlags = Global.CLR_BIT(pClient.m_dwFlags, 0);
            pClient.m_sockCmd.register(m_pParent.selector, SelectionKey.OP_CONNECT);
          }

          // Handshake in order: version, login, camera list
          if ( (pClient.m_sockCmd != null) && (pClient.m_sockCmd.isConnected()) ) {
            long curtime = new Date().getTime() / 1000;

            // Each step waits for the previous step's flag bit (0, then 1, then 4) and for more
            // than 3 seconds since the last send. With a last send at second 100, the next request
            // can go out at second 104.
            if ( (!Global.GET_BIT(pClient.m_dwFlags, 0)) && (3 < (curtime - pClient.m_timeLastSend)) ) {
              m_pParent.theApp.m_TreeActivity.DVRServer_Version(pClient);
              pClient.m_timeLastSend = curtime;
            }
            if ( (!Global.GET_BIT(pClient.m_dwFlags, 1)) && (Global.GET_BIT(pClient.m_dwFlags, 0)) && (3 < (curtime - pClient.m_timeLastSend)) ) {
              m_pParent.theApp.m_TreeActivity.DVRServer_Login(pClient, Global.SOCKET_TYPE_CMD);
              pClient.m_timeLastSend = curtime;
            }
            if ( (!Global.GET_BIT(pClient.m_dwFlags, 4)) && (Global.GET_BIT(pClient.m_dwFlags, 1)) && (3 < (curtime - pClient.m_timeLastSend)) ) {
              m_pParent.theApp.m_TreeActivity.DVRServer_CamList(pClient);
              pClient.m_timeLastSend = curtime;
            }
          }

          // select waits up to one second, so a pass can block that long, and any message queued
          // behind it waits too.
          if ( (pClient.m_sockCmd != null) && (m_pParent.selector.select(1000) > 0) ) {
            Iterator<SelectionKey> keyIter = m_pParent.selector.selectedKeys().iterator();
            while ( keyIter.hasNext() ) {
              SelectionKey key = keyIter.next();
              keyIter.remove();
              if ( key.isConnectable() ) {
                try {
                  pClient.m_sockCmd.finishConnect();
                  // Once the connect completes, the key switches to read interest. A failed
                  // connect closes and nulls the socket, so the next pass opens a new one.
                  pClient.m_sockCmd.register(m_pParent.selector, SelectionKey.OP_READ);
                } catch (IOException e) {
                  pClient.m_sockCmd.close();
                  pClient.m_sockCmd = null;
                }
              } else if ( key.isReadable() ) {
                m_pParent.OnClient_Receive(Global.SOCKET_TYPE_CMD, pClient, pClient.m_sockCmd);
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

        // The reschedule sits after the catch, so a pass that throws does not stop the polling.
        m_pParent.SetInterval(m_pParent.m_timeout); 
      } break;
      
      case Global.MSG_C2M_STARTLIVE: {
        m_pParent.theApp.m_TreeActivity.DVRServer_StartLive(pClient, msg.arg1);
      } break;
      case Global.MSG_C2M_STOPLIVE: {
        m_pParent.theApp.m_TreeActivity.DVRServer_StopLive(pClient, msg.arg1);
      } break;
      case Global.MSG_C2M_PTZ: {
        m_pParent.theApp.m_TreeActivity.DVRServer_PTZ(pClient, msg.arg1, msg.arg2);
      } break;

      default: {
        break;
      }
      } // switch(msg.what)

      return;
    }      // public void handleMessage(Message msg)
  };
  
  private void SetInterval(long milliseconds) {
    if (pClient.m_handlerCommand != null) { 
      pClient.m_handlerCommand.sendEmptyMessageDelayed(0, milliseconds);
    }
  }

  
  /**
   * Reads what is available into recvbuf, appends it to the node's receive buffer, and passes each
   * complete ETX-terminated message to ParseDVRServerMsg. Returns -1 and sets flag bit 31 when
   * read returns 0 or -1; otherwise returns 0.
   */
  int 
  OnClient_Receive(int SockType, Global.TCLIENT_NODE pClient, SocketChannel sock)
  {
    int     iRet = 0;
    int     recvlen;
    int     pos;

    try {
      
      recvbuf.clear();
      recvlen  = sock.read(recvbuf);
      recvbuf.flip();
      
      if (recvlen  <= 0) {
        pClient.m_dwFlags = Global.SET_BIT(pClient.m_dwFlags, 31);
        iRet = -1;
        return iRet;
      } else if (pClient.m_szRecvBuf == null) {
        // Without a receive buffer on the node, the bytes just read are dropped.
        return iRet;
      }
      
      // If the new bytes would overflow MSGBUFSIZE, both the pending partial data and the new
      // bytes are discarded.
      if (Global.MSGBUFSIZE < pClient.m_iRecvDataLen + recvlen) {
        recvlen = 0;
        pClient.m_iRecvDataLen = 0;
      }
        
      System.arraycopy(recvbuf.array(), 0, pClient.m_szRecvBuf, pClient.m_iRecvDataLen, recvlen);
      pClient.m_iRecvDataLen += recvlen;

      // Dispatch every complete message terminated by ETX
      while ( (pos = Global.FindStrFromBuf(pClient.m_szRecvBuf, pClient.m_iRecvDataLen, Global.ETX.getBytes(), ETXLen, 0)) >= 0 ) {
        // The message passed on includes its ETX, and the remainder is then shifted to the start.
        // For a match at pos with ETX length e, pos+e bytes are consumed, and a partial tail waits
        // for the next read.
        String strLine = new String(pClient.m_szRecvBuf, 0, pos+ETXLen);
        
        theApp.m_TreeActivity.ParseDVRServerMsg(pClient, SockType, strLine, pos+ETXLen);

        System.arraycopy(pClient.m_szRecvBuf, pos+ETXLen, pClient.m_szRecvBuf, 0, pClient.m_iRecvDataLen - (pos+ETXLen));
        pClient.m_iRecvDataLen -= (pos+ETXLen);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return iRet;
  }

}
