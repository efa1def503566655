/*
 * Background looper thread that checks theApp.m_ClientList every 500 ms. For each client with flag
 * bit 1 set, it sends a heartbeat when the client's interval has passed. It closes any such client
 * that has received nothing for over 30 seconds or has flag bit 31 set. The handler stored in
 * theApp.m_handlerMonitor schedules the next pass after each one, and onDestroy runs once the
 * looper quits.
 */
package com.garrito.mobilecms;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Date;

public class MonitorThread extends Thread {
	
	private String											TAG							= "MonitorThread";
	
	private DVRHostApp										theApp						= null;
	
	private long											m_timeout					= 500;
	
	public MonitorThread(Application application) {
		theApp = (DVRHostApp)application;
		Log.i(TAG, "MonitorThread()");
	}
	
	public void onDestroy() {
		Log.i(TAG, "~MonitorThread()");
	}

	@Override
	public void run() {
		Looper.prepare();
		theApp.m_handlerMonitor = new MainHandler(this);
		
		SetInterval(m_timeout);
		
		Looper.loop();
		onDestroy();
	}
	
	private void SetInterval(long interval) {
		if (null != theApp.m_handlerMonitor)
			theApp.m_handlerMonitor.sendEmptyMessageDelayed(0, interval);
	}
	
	static private class MainHandler extends Handler {
		private MonitorThread	m_pParent						= null;
		
		MainHandler(MonitorThread pParent) {
			m_pParent = pParent;
		}
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what) {
			case 0:
				long curtime = new Date().getTime() / 1000;
				for (Global.TCLIENT_NODE pClient : m_pParent.theApp.m_ClientList) {
					if (!Global.GET_BIT(pClient.m_dwFlags, 1)) {
						continue;
					}
					
					// Times are in seconds. With an interval of 10 and the last send at 100, a
					// pass at 110 sends (10 <= 10) and records 110.
					if (pClient.m_iHeartbeatInterval <= curtime - pClient.m_timeLastHBSend) {
						m_pParent.theApp.m_TreeActivity.DVRServer_Heartbeat(pClient);
						pClient.m_timeLastHBSend = curtime;
					}
					
					// If the last heartbeat was received at 100, a pass at 130 keeps the client
					// and a pass at 131 closes it.
					if (30 < curtime - pClient.m_timeLastHBRecv || Global.GET_BIT(pClient.m_dwFlags, 31)) {
						Log.i(m_pParent.TAG, "Host disconnected.\n");
						m_pParent.theApp.m_TreeActivity.OnClient_Close(Global.SOCKET_TYPE_CMD, pClient);
						continue;
					}
				}
				
				m_pParent.SetInterval(m_pParent.m_timeout);
				break;
			}
        }
    }
}
