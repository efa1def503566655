/*
 * Per-client looper thread that keeps a non-blocking live-stream connection to
 * pClient.m_addrServer and splits the incoming data into chunks that end with Global.STREAMETX.
 * Each step runs in the handler stored in pClient.m_handlerPreview and is scheduled again 3 ms
 * later. A step opens the socket if there is none, resends the stream login at most every 3
 * seconds until flag bit 2 is set, then waits on the selector for connect and read events.
 * Received data is added to pClient.m_pRecvLive, and each complete chunk goes to
 * ParseDVRServerStream.
 */
package com.garrito.mobilecms;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.Iterator;

public class PreviewThread extends Thread {
	
	private String											TAG							= "PreviewThread";
	
	private DVRHostApp										theApp						= null;
	private Global.TCLIENT_NODE								pClient						= null;
	private Selector										selector					= null;
	private ByteBuffer										recvbuf						= null;
	private int												ETXLen						= Global.STREAMETX.length();
	
	private long											m_timeout					= 3;
	
	public PreviewThread(MainActivity mainActivity, Global.TCLIENT_NODE pClient) {
		theApp = (DVRHostApp)mainActivity.getApplicationContext();
		this.pClient = pClient;
		Log.i(TAG, "PreviewThread()");
		
		try {
			selector = Selector.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A single reusable receive buffer of Global.PACKETSIZE bytes limits how much one read can
		// take.
		recvbuf = ByteBuffer.allocate(Global.PACKETSIZE);
	}

	public void onDestroy() {
		Log.i(TAG, "~PreviewThread()");
        try {
			if (null != this.selector) {
				this.selector.close();
				this.selector = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		Looper.prepare();
		pClient.m_handlerPreview = new MainHandler(this);
		
		SetInterval(m_timeout);
		
		Looper.loop();
		onDestroy();
	}
	
	private void SetInterval(long interval) {
		if (null != pClient.m_handlerPreview)
			pClient.m_handlerPreview.sendEmptyMessageDelayed(0, interval);
	}
	
	static private class MainHandler extends Handler {
		private PreviewThread	m_pParent					= null;
		private Global.TCLIENT_NODE pClient					= null;
		private long			versiontime					= 0;
		
		MainHandler(PreviewThread pParent) {
			m_pParent = pParent;
			pClient = m_pParent.pClient;
		}
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what) {
			case 0:
				try {
					if ( pClient.m_sockLiveStream == null ) {
						if ( pClient.m_addrServer != null ) {
							SocketChannel sc = SocketChannel.open();
							sc.configureBlocking( false );
							sc.connect( pClient.m_addrServer );
							pClient.m_sockLiveStream = sc;
							// Clearing bit 2 on a new socket makes the next step send the stream
							// login again.
							pClient.m_dwFlags = Global.CLR_BIT(pClient.m_dwFlags, 2);
							pClient.m_sockLiveStream.register( m_pParent.selector, SelectionKey.OP_CONNECT );
						}
					}
					if (pClient.m_sockLiveStream != null && pClient.m_sockLiveStream.isConnected() ) {
						long curtime = new Date().getTime() / 1000;
						if (!Global.GET_BIT(pClient.m_dwFlags, 2)) {
							// versiontime starts at 0, so the first check after connecting sends
							// the login at once. Later sends need more than 3 seconds to pass.
							if (3 < curtime - versiontime) {
								m_pParent.theApp.m_TreeActivity.DVRServer_Login(pClient, Global.SOCKET_TYPE_STREAM);
								versiontime = curtime;
							}
						}
					}
					// select blocks this thread for up to 1000 ms, so a quiet step lasts about a
					// second even though the interval is 3 ms.
					if( pClient.m_sockLiveStream != null && m_pParent.selector.select( 1000 ) > 0 ) {
						for( Iterator<SelectionKey> it = m_pParent.selector.selectedKeys().iterator(); it.hasNext(); ) {
							SelectionKey key = it.next();
							// The key must be removed, or the selector would report it again on
							// the next select.
							it.remove();
							if ( key.isConnectable() ) {
								try {
									pClient.m_sockLiveStream.finishConnect();
									// Registering again with the same selector changes the
									// interest from connect to read.
									pClient.m_sockLiveStream.register( m_pParent.selector, SelectionKey.OP_READ );
								} catch ( IOException ce ) {
									// A failed connect closes and clears the socket so the next
									// step opens a new one.
									pClient.m_sockLiveStream.close();
									pClient.m_sockLiveStream = null;
								}
							} else if( key.isReadable() ) {
								// The device closed the connection: the next step opens it again.
								if ( m_pParent.OnClient_Receive(Global.SOCKET_TYPE_STREAM, pClient, pClient.m_sockLiveStream) < 0 ) {
									pClient.m_sockLiveStream.close();
									pClient.m_sockLiveStream = null;
									pClient.m_iRecvLenLive = 0;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				m_pParent.SetInterval(m_pParent.m_timeout);
				break;
			}
        }
    }
	
	int OnClient_Receive(int SockType, Global.TCLIENT_NODE pClient, SocketChannel socket) {
		int RetValue = 0;
		
		try {
			int recvlen = 0;
			recvbuf.clear();
			recvlen = socket.read( recvbuf );
			recvbuf.flip();
			// Both end of stream (-1) and an empty read are treated as a closed connection.
			if ( recvlen <= 0 ) {
				RetValue = -1;
			}else{
				if ( pClient.m_pRecvLive == null ) {
					// Allocated on the first data and kept across reads, because one chunk can
					// span several packets.
					pClient.m_pRecvLive = new byte[Global.STMBUFSIZE];
					pClient.m_iRecvLenLive = 0;
				}
				
				if ( pClient.m_pRecvLive != null ) {
					// drop the packet, and the buffered data that holds no end marker, when it would
					// overflow the stream buffer
					if ( Global.STMBUFSIZE < ( pClient.m_iRecvLenLive + recvlen ) ) {
						recvlen = 0;
						pClient.m_iRecvLenLive = 0;
					}
					System.arraycopy(recvbuf.array(), 0, pClient.m_pRecvLive, pClient.m_iRecvLenLive, recvlen);
					pClient.m_iRecvLenLive += recvlen;
					int iETX = 0;
					while( true ) {
						// Each pass searches from offset 0. For example, with 100 bytes buffered
						// and the marker at offset 40, the first 40 + ETXLen bytes are parsed and
						// the remaining 60 - ETXLen bytes move to the front. The search then
						// repeats until no marker is left.
						iETX = Global.FindStrFromBuf( pClient.m_pRecvLive, pClient.m_iRecvLenLive, Global.STREAMETX.getBytes(), ETXLen, 0 );
						if ( iETX < 0 ) {
							break;
						} else {
							iETX += ETXLen;
							theApp.m_TreeActivity.ParseDVRServerStream( pClient, SockType, pClient.m_pRecvLive, iETX );
							System.arraycopy(pClient.m_pRecvLive, iETX, pClient.m_pRecvLive, 0, pClient.m_iRecvLenLive - iETX);
							pClient.m_iRecvLenLive -= iETX;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return RetValue;
	}
	
	
}
