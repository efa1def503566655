/*
 * Shows the help text from the raw resource R.raw.help in a text view, with a back button that
 * closes the screen.
 */
package com.garrito.mobilecms;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends Activity {

	private String											TAG					= "ACTIVITY_HELP";
	
	private DVRHostApp										theApp				= null;
	private Button											m_buttonBack		= null;
	private TextView										m_staticSetup		= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		theApp = (DVRHostApp)getApplicationContext();
		Log.i(TAG, "onCreate()");
		
		this.UpdateDlgItemText();
		this.UpdateDlgItem();
		
		m_buttonBack.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});
	}
	
	@Override
    protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void UpdateDlgItemText() {
		m_buttonBack = findViewById(R.id.buttonBack);
		m_staticSetup = findViewById(R.id.staticSetup);
	}
	
	/**
	 * Reads the resource in 1024-byte chunks into a growing byte stream, then decodes it with the
	 * platform default charset through toString.
	 */
	private void UpdateDlgItem() {
		String text = "";
		byte[]  buffer = new byte[1024];
		InputStream is = theApp.getResources().openRawResource(R.raw.help);
		try {
			int readlen;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// read returns -1 at the end of the stream, which ends the loop. A chunk may be
			// shorter than 1024 bytes, so only readlen bytes are copied.
			while ((readlen = is.read( buffer, 0, 1024 )) > 0)
				bytes.write(buffer, 0, readlen);
			text = bytes.toString();
			is.close();
		}
		catch (IOException e) {
			// On a read error, text is still empty, so the view is cleared instead of showing part
			// of the help text.
			e.printStackTrace();
		}
		m_staticSetup.setText(text);
	}
}
