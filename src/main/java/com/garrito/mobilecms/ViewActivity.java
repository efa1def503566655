/*
 * Runs the live-view screen: it binds its buttons from activity_view, registers itself and a
 * message handler on the shared DVRHostApp, and turns taps into messages posted to the tree
 * activity's handler, which carries out PTZ moves and starting or stopping live streams. Prev and
 * Next pick a neighbouring channel for the current window, stepping into the adjacent client of
 * m_ClientList at either end of a client's channels. Full screen and snapshot are handled locally
 * through the window and the OpenGL view. On destroy it asks for every occupied window's stream to
 * stop, then clears its references on the app.
 */
package com.garrito.mobilecms;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewActivity extends Activity {
	private String TAG = "ACTIVITY_VIEW";
	private DVRHostApp theApp = null;
	
    /**
     * Set in UpdateDlgItemText; capture, onPause and onResume call into it, so the layout must
     * provide staticView.
     */
    public OpenGLView m_staticView = null;

    private Button m_buttonBack;
    private Button m_buttonUp;
    private Button m_buttonDown;
    private Button m_buttonLeft;
    private Button m_buttonRight;
    private Button m_buttonIn;
    private Button m_buttonOut;
    private Button m_buttonFull;
    private Button m_buttonCapture;
    private Button m_buttonPrev;
    private Button m_buttonNext;
    private boolean m_bFullScreen = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        
        // The listeners set below dereference these fields, so UpdateDlgItemText must run before
        // them to fill them from the layout.
        m_buttonBack = null;
        m_buttonUp = null;
        m_buttonDown = null;
        m_buttonLeft = null;
        m_buttonRight = null;
		m_buttonIn = null;
        m_buttonOut = null;
        m_buttonFull = null;
        m_buttonCapture = null;
        m_buttonPrev = null;
        m_buttonNext = null;
        
        theApp = (DVRHostApp)getApplicationContext();
        Log.i(TAG, "onCreate()");
        // Published on the app so other parts can reach this screen and its handler; onDestroy
        // sets both back to null.
        theApp.m_ViewActivity = this;
    	theApp.m_handlerViewActivity = new MainHandler(this);
		
		//set content
        UpdateDlgItemText();
        UpdateDlgItem();
		
		//Button handlers
        m_buttonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewActivity.this.finish();
			}
		});
        m_buttonUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first argument is always 0; the second is the PTZ command code.
				OnPTZControl(0, Global.PTZ_CMD_UP);
			}
		});
        m_buttonDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnPTZControl(0, Global.PTZ_CMD_DOWN);
			}
		});
        m_buttonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnPTZControl(0, Global.PTZ_CMD_LEFT);
			}
		});
        m_buttonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnPTZControl(0, Global.PTZ_CMD_RIGHT);
			}
		});
        m_buttonIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnPTZControl(0, Global.PTZ_CMD_IN);
			}
		});
        m_buttonOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnPTZControl(0, Global.PTZ_CMD_OUT);
			}
		});
        m_buttonFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Full screen hides the PTZ and channel buttons; a second tap brings them back.
				m_bFullScreen = !m_bFullScreen;
				if (m_bFullScreen) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (null != getActionBar()) {
						getActionBar().hide();
					}
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					if (null != getActionBar()) {
						getActionBar().show();
					}
				}
				// Back, Full and Capture are left out, so the user can still leave full screen,
				// capture or close.
				Button[] buttons = { m_buttonUp, m_buttonDown, m_buttonLeft, m_buttonRight, m_buttonIn, m_buttonOut, m_buttonPrev, m_buttonNext };
				for (Button button : buttons) {
					button.setVisibility(m_bFullScreen ? View.GONE : View.VISIBLE);
				}
			}
		});
        m_buttonCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the frame shown into the snapshot folder, named by date and time.
				File dir = new File(theApp.m_SystemParam.m_szSnapshotPath);
				// Creates the folder and any missing parent folders before the file is written.
				dir.mkdirs();
				// The milliseconds keep two captures in the same second apart, and Locale.US keeps
				// the digits ASCII whatever the device language.
				String strName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
				m_staticView.Capture(new File(dir, strName).getAbsolutePath());
			}
		});
        //Switch the current window to the previous channel
        m_buttonPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current window's host and channel decide the target; -1 in nChannel below
				// means no target was found.
				int nScreen = theApp.m_iCurWindow;
				Global.TCLIENT_NODE pOldClient = theApp.m_LiveViews.get(nScreen).m_hHost;
				int nOldChannel = theApp.m_LiveViews.get(nScreen).m_iChannel;
				Global.TCLIENT_NODE pClient = null;
				int nChannel = -1;
				if(pOldClient!=null && -1!=nOldChannel)
				{
					// Example: channel 3 on a client steps to channel 3-1 = 2 on the same client;
					// channel 0 on the client with DVR id 2 steps to the last channel of
					// m_ClientList entry 1, which assumes list index equals DVR id. Channel 0 of
					// id 0 finds nothing.
					if(nOldChannel-1 >= 0)
					{
						pClient = pOldClient;
						nChannel = nOldChannel-1;
					}
					else if(pOldClient.m_pDVR.id-1 >= 0)
					{
						pClient = theApp.m_ClientList.get(pOldClient.m_pDVR.id-1);
						nChannel = pClient.m_iChannelCount-1;
					}
				}
				// Nothing is sent unless a target was found; the old stream is stopped before the
				// new one starts, both through the tree activity's handler.
				if(pClient!=null && -1!=nChannel)
				{
					Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_C2M_STOPLIVE, pOldClient.m_pDVR.id, nOldChannel, null);
					Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_C2M_STARTLIVE, pClient.m_pDVR.id, nChannel, null);
				}
			}
		});
        //Switch the current window to the next channel
        m_buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int nScreen = theApp.m_iCurWindow;
				Global.TCLIENT_NODE pOldClient = theApp.m_LiveViews.get(nScreen).m_hHost;
				int nOldChannel = theApp.m_LiveViews.get(nScreen).m_iChannel;
				Global.TCLIENT_NODE pClient = null;
				int nChannel = -1;
				if(pOldClient!=null && -1!=nOldChannel)
				{
					// Example: with 4 channels, channel 2 moves to 3, but channel 3 fails 4 > 4
					// and moves to channel 0 of m_ClientList entry id+1; on the last client's last
					// channel nothing changes.
					if(pOldClient.m_iChannelCount > nOldChannel+1)
					{
						pClient = pOldClient;
						nChannel = nOldChannel+1;
					}
					else if(theApp.m_ClientList.size() > pOldClient.m_pDVR.id+1)
					{
						pClient = theApp.m_ClientList.get(pOldClient.m_pDVR.id+1);
						nChannel = 0;
					}
				}
				if(pClient!=null && -1!=nChannel)
				{
					Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_C2M_STOPLIVE, pOldClient.m_pDVR.id, nOldChannel, null);
					Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_C2M_STARTLIVE, pClient.m_pDVR.id, nChannel, null);
				}
			}
		});
	}
	
	/* Free resources */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");

		// Sends a live view stop for every occupied window so streams are not left running after
		// the view closes.
		for(int i=0; i<Global.MAX_SCREEN_NUM; i++)
		{
			Global.TCLIENT_NODE pOldClient = theApp.m_LiveViews.get(i).m_hHost;
			int nOldChannel = theApp.m_LiveViews.get(i).m_iChannel;
			if(pOldClient!=null && -1!=nOldChannel)
			{
				Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_C2M_STOPLIVE, pOldClient.m_pDVR.id, nOldChannel, null);
			}
		}
		
		theApp.m_handlerViewActivity = null;
        theApp.m_ViewActivity = null;
        super.onDestroy();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The OpenGL view is paused and resumed along with the activity, after the super calls.
		m_staticView.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		m_staticView.onResume();
	}

	private void UpdateDlgItemText()
	{
        m_buttonBack = findViewById(R.id.buttonBack);
        m_buttonUp = findViewById(R.id.buttonUp);
        m_buttonDown = findViewById(R.id.buttonDown);
        m_buttonLeft = findViewById(R.id.buttonLeft);
        m_buttonRight = findViewById(R.id.buttonRight);
        m_buttonIn = findViewById(R.id.buttonIn);
        m_buttonOut = findViewById(R.id.buttonOut);
        m_buttonFull = findViewById(R.id.buttonFull);
        m_buttonCapture = findViewById(R.id.buttonCapture);
        m_buttonPrev = findViewById(R.id.buttonPrev);
        m_buttonNext = findViewById(R.id.buttonNext);
        
        m_staticView = findViewById(R.id.staticView); 
	}
	
    /**
     * Empty, so calling it in onCreate changes nothing.
     */
    private void UpdateDlgItem()
    {
    }
    
    private void OnPTZControl(int iID, int iCmd)
    {
    	// The PTZ message carries the PTZ id and command as its two integer arguments.
    	Global.SendMessage(theApp.m_handlerTreeActivity, Global.MSG_C2M_PTZ, iID, iCmd, null);
    }
    
    /**
     * Holds the activity given at construction, but every message falls to the default case, so
     * anything posted to m_handlerViewActivity is ignored.
     */
    private static class MainHandler extends Handler {
		private ViewActivity m_pParent = null;
		MainHandler(ViewActivity objParent)
		{
			m_pParent = objParent;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				default:
					break;
			}
		}

	};
}
