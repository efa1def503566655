/*
 * Shows the About screen: a four-row list with the app's name, version and date, where tapping the
 * fourth row checks for a new version and can download and install it. onCreate finds the views,
 * fills the shared list and adapter, and wires the Back button and the row tap. OnUpdate shows a
 * progress dialog and runs the check or the download on a new thread. The thread posts its result
 * code to MainHandler, which closes that dialog and shows a result dialog. A new-version dialog's
 * OK runs OnUpdate again for the download, and a finished download is opened with the package
 * installer.
 */
package com.garrito.mobilecms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.garrito.common.Updater;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutActivity extends Activity {

	private String											TAG							= "ACTIVITY_ABOUT";
	
	private DVRHostApp										theApp						= null;
	private Button											m_buttonBack				= null;
	private ListView										m_listSetup					= null;
	private SimpleAdapter									m_adapterSetup				= null;
	/**
	 * Row maps read by m_adapterSetup; getListData clears and refills it in place.
	 */
	private List<Map<String, Object>>						list						= null;
	private Handler											m_handlerAbout				= null;
	/**
	 * Set by OnUpdate and cleared by MainHandler on the next message it gets.
	 */
	private ProgressDialog									m_dlgProgress				= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		theApp = (DVRHostApp)getApplicationContext();
		Log.i(TAG, "onCreate()");
		this.list = new ArrayList<Map<String, Object>>();
		this.m_handlerAbout = new MainHandler(this);
		// Must run before UpdateDlgItem and the listeners below, which use the views it looks up.
		this.UpdateDlgItemText();
		this.UpdateDlgItem();
		
		m_buttonBack.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
    	});
		
		m_listSetup.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the fourth row, the one built with no value and an arrow, starts the
				// version check.
				if (3 == position) {
					OnUpdate(Updater.WM_CHECKVERSION);
				}
			}
		});
	}
	
	@Override
    protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		// A worker thread started by OnUpdate may still post its result after this.
		m_handlerAbout = null;
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void UpdateDlgItemText() {
		m_buttonBack = findViewById(R.id.buttonBack);
		m_listSetup = findViewById(R.id.listSetup);
	}
	
	private void UpdateDlgItem() {
		this.getListData();
		m_adapterSetup = new SimpleAdapter(this, list, R.drawable.listview_tti,
				new String[] { "name", "value", "image" }, new int[] { R.id.name, R.id.value, R.id.image });
		m_listSetup.setAdapter(m_adapterSetup);
	}
	
	private void getListData() {
		int[] names = { R.string.list_about_0, R.string.list_about_1, R.string.list_about_2, R.string.list_about_3 };
		// Parallel to names; 0 marks a row with no value text.
		int[] values = { R.string.app_name, R.string.app_version, R.string.app_date, 0 };
		list.clear();
		for (int i = 0; i < names.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", this.getString(names[i]));
			// For i = 3, values[3] is 0, so the row gets "" as its value and list_arrow as its
			// image; rows 0 to 2 get their string and image 0.
			map.put("value", 0 != values[i] ? this.getString(values[i]) : "");
			map.put("image", 0 != values[i] ? 0 : R.drawable.list_arrow);
			list.add(map);
		}
	}
	
	// Runs the update check (WM_CHECKVERSION) or the download (WM_DOUPDATE) off the main thread;
	// the result comes back to the handler as WM_CHECKVERSION_RESULT or WM_DOUPDATE_RESULT.
	private void OnUpdate(final int iStep) {
		// Read here on the calling thread so the worker thread only gets a plain string.
		final String strCurrent = getString(R.string.app_version);
		m_dlgProgress = ProgressDialog.show(this, getString(R.string.msg_update_title),
				getString(Updater.WM_CHECKVERSION == iStep ? R.string.msg_update_checking : R.string.msg_update_updating));
		new Thread() {
			public void run() {
				int result;
				if (Updater.WM_CHECKVERSION == iStep) {
					result = Updater.CheckVersion(theApp.m_strCurPath, strCurrent);
					Global.SendMessage(m_handlerAbout, Updater.WM_CHECKVERSION_RESULT, result, 0, null);
				} else {
					result = Updater.DoUpdate(theApp);
					Global.SendMessage(m_handlerAbout, Updater.WM_DOUPDATE_RESULT, result, 0, null);
				}
			}
		}.start();
	}
	
	private void ShowMessage(String strMessage, DialogInterface.OnClickListener listenerOK, boolean bCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.msg_update_title)
			.setMessage(strMessage)
			.setPositiveButton(R.string.button_ok, listenerOK);
		if (bCancel) {
			builder.setNegativeButton(R.string.button_cancel, null);
		}
		builder.show();
	}
	
	static class MainHandler extends Handler {
		private AboutActivity	m_pParent						= null;
		
		MainHandler(AboutActivity pParent) {
			m_pParent = pParent;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// Any result first closes the progress dialog that OnUpdate opened.
			if (null != m_pParent.m_dlgProgress) {
				m_pParent.m_dlgProgress.dismiss();
				m_pParent.m_dlgProgress = null;
			}
			switch (msg.what) {
			case Updater.WM_CHECKVERSION_RESULT:
				if (0 == msg.arg1) {		// New version.
					// SetupTest expects the served version string, such as 1.0.1, in this message.
					m_pParent.ShowMessage(m_pParent.getString(R.string.msg_update_check_newversion, Updater.strUpdate),
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the second step, the download, with a new progress
								// dialog.
								m_pParent.OnUpdate(Updater.WM_DOUPDATE);
							}
						}, true);
				} else {
					// arg1 2 means already up to date; any code other than 0 or 2 is reported as a
					// failed check.
					m_pParent.ShowMessage(m_pParent.getString(2 == msg.arg1 ? R.string.msg_update_check_latest : R.string.msg_update_check_failed), null, false);
				}
				break;
			case Updater.WM_DOUPDATE_RESULT:
				if (0 == msg.arg1) {
					// The finish message and the installer start together; the dialog does not
					// wait for OK.
					m_pParent.ShowMessage(m_pParent.getString(R.string.msg_update_update_finish), null, false);
					// Hand the downloaded package to the installer.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// SetupTest checks that this file holds exactly the bytes the update server
					// sent.
					intent.setDataAndType(Uri.fromFile(new File(Updater.strFile)), "application/vnd.android.package-archive");
					m_pParent.startActivity(intent);
				} else {
					m_pParent.ShowMessage(m_pParent.getString(R.string.msg_update_update_failed), null, false);
				}
				break;
			default:
				break;
			}
		}
	}
}
