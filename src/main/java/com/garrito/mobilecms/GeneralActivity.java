/*
 * Shows a two-row settings list whose check boxes toggle the remember-password and auto-login
 * flags held in the shared theApp.m_SystemParam. onCreate binds the views, builds the rows from
 * the current flags and adds a click listener that flips the flag for the clicked row and marks
 * the screen as changed. The changes stay in memory until onDestroy, which writes both flags to
 * the INI store and saves it if anything was toggled.
 */
package com.garrito.mobilecms;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneralActivity extends Activity {

	private String											TAG							= "ACTIVITY_GENERAL";
	
	private DVRHostApp										theApp						= null;
	private Button											m_buttonBack				= null;
	private ListView										m_listSetup					= null;
	private SimpleAdapter									m_adapterSetup				= null;
	private List<Map<String, Object>>						list						= null;
	
	/**
	 * Set by any toggle. onDestroy writes the INI file only when this is true, so closing the
	 * screen without changes leaves the file as it is.
	 */
	private boolean											needsave					= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);
		theApp = (DVRHostApp)getApplicationContext();
		Log.i(TAG, "onCreate()");
		this.list = new ArrayList<Map<String, Object>>();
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
				CheckBox checkItem = view.findViewById(R.id.value);
				assert checkItem != null;
				// Positions follow the row order built in getListData: 0 is remember-password and
				// 1 is auto-login. Any other position is ignored.
				switch(position) {
				case 0:
					theApp.m_SystemParam.m_bRememberPassword = !theApp.m_SystemParam.m_bRememberPassword;
					// The stored flag is flipped first and then copied to the box, so the box
					// shows the value that onDestroy will save.
					checkItem.setChecked(theApp.m_SystemParam.m_bRememberPassword);
					needsave = true;
					break;
					
				case 1:
					theApp.m_SystemParam.m_bAutoLogin = !theApp.m_SystemParam.m_bAutoLogin;
					checkItem.setChecked(theApp.m_SystemParam.m_bAutoLogin);
					needsave = true;
					break;
				}
			}
		});
	}
	
	@Override
    protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		if (theApp.m_IniSystem != null && this.needsave) {
			// Both flags are written even if only one changed. UpdateFile runs after the writes so
			// that both are saved.
			theApp.m_IniSystem.WriteBool("USER", "RememberPassword", theApp.m_SystemParam.m_bRememberPassword);
			theApp.m_IniSystem.WriteBool("USER", "AutoLogin", theApp.m_SystemParam.m_bAutoLogin);
			theApp.m_IniSystem.UpdateFile();
		}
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
		// SimpleAdapter binds each row's "name" string to R.id.name and its Boolean "value" to the
		// check box R.id.value through setChecked.
		m_adapterSetup = new SimpleAdapter(this, list, R.drawable.listview_tc,
				new String[] { "name", "value" }, new int[] { R.id.name, R.id.value });
		m_listSetup.setAdapter(m_adapterSetup);
	}
	
	private void getListData() {
		// The list is cleared first so a repeat call rebuilds exactly two rows instead of adding
		// more.
		list.clear();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", this.getString(R.string.list_general_0));
		map.put("value", theApp.m_SystemParam.m_bRememberPassword);
		list.add(map);
		
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("name", this.getString(R.string.list_general_1));
		map1.put("value", theApp.m_SystemParam.m_bAutoLogin);
		list.add(map1);
	}
}
