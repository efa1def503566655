/*
 * Shows the activity_wait layout and, while it exists, registers itself as m_WaitActivity on the
 * shared DVRHostApp, clearing that in onDestroy so other code sees null once it is gone.
 */
package com.garrito.mobilecms;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class WaitActivity extends Activity {
	private String TAG = "ACTIVITY_WAIT";
	private DVRHostApp theApp = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait);
        
        theApp = (DVRHostApp)getApplicationContext();
        Log.i(TAG, "onCreate()");
        theApp.m_WaitActivity = this;
		
		//set content
        UpdateDlgItemText();
        // Both update methods are empty, so onCreate only sets the layout and registers the
        // activity.
        UpdateDlgItem();
	}

	/* Free resources */
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        
        theApp.m_WaitActivity = null;
        super.onDestroy();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void UpdateDlgItemText()
	{
	}
	
    private void UpdateDlgItem()
    {
    }
}
