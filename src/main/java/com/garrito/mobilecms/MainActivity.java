/*
 * Login screen. onCreate stores the activity and a MainHandler in theApp, fills the controls from
 * theApp.m_SystemParam and starts a login at once when auto-login is on. Login posts a login
 * request with the user name and password to theApp.m_handlerDlgMain and shows a progress bar.
 * MainHandler handles the replies: a successful login opens WaitActivity and requests the host
 * list, and the host-list reply closes that wait screen and opens TreeActivity. Destroying this
 * activity calls theApp.ExitInstance.
 */
package com.garrito.mobilecms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import net.youmi.android.AdManager;

public class MainActivity extends Activity {

	private String											TAG							= "ACTIVITY_MAIN";

	private DVRHostApp										theApp						= null;
	
	private EditText										m_editUser					= null;
	private EditText										m_editPassword				= null;
	private Spinner											m_comboDest					= null;
	private CheckBox										m_checkPassword				= null;
	private CheckBox										m_checkAutologin			= null;
	private Button											m_buttonLogin				= null;
	private ProgressBar										m_progressLoading			= null;
	
	/**
	 * True from a successfully posted login request until the MSG_S2C_LOGIN reply arrives. While
	 * it is set, Login returns early, so repeated taps or an auto-login cannot queue a second
	 * request.
	 */
	private boolean											m_bWaitLogin				= false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		theApp = (DVRHostApp)getApplicationContext();
		Log.i(TAG, "onCreate()");
		
		// 初始化 SDK
		AdManager.getInstance(this).init("YOUR_APP_ID", "YOUR_APP_SECRET", false);   
		
		// Stored in the application object so other parts of the app can reach this screen and
		// post to its handler.
		theApp.m_MainActivity = this;
		theApp.m_handlerMainActivity = new MainHandler(this);
		
		this.UpdateDlgItemText();
		this.UpdateDlgItem();
		
		// Runs after UpdateDlgItem, so the controls already show the stored values. Login(true)
		// sends those stored values without reading the controls.
		if (theApp.m_SystemParam.m_bAutoLogin) {
			this.Login(true);
		}
		
		m_comboDest.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> a, View v, int position, long id){
            	// Position 0 loads the stored system user and password into the fields. Other
            	// positions leave the fields unchanged.
            	if (0 == position) {
            		m_editUser.setText(theApp.m_SystemParam.m_strSystemUser);
            		m_editPassword.setText(theApp.m_SystemParam.m_strSystemPassword);
            	}
            }
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
		
		m_buttonLogin.setOnClickListener(new Button.OnClickListener() {
    		public void onClick(View v) {
    			Login(false);
    		}
    	});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
    protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		theApp.ExitInstance();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bDone = false;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	            new AlertDialog.Builder(this)
	                .setTitle(R.string.msg_exit_title)
	                .setMessage(R.string.msg_exit_content)
	                .setPositiveButton(R.string.button_ok, new AlertDialog.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	            			finish();
	                    }
	                })
	                .setNegativeButton(R.string.button_cancel, new AlertDialog.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	            			dialog.cancel();
	                    }
	                })
	                .show();
	            bDone = true;
	            break;
        }
        // The back key is consumed so the default back action does not also close the screen. All
        // other keys get the default handling.
        return bDone ? true : super.onKeyDown(keyCode, event);
    }
	
	private void UpdateDlgItemText() {
		m_editUser = this.findViewById(R.id.editUser);
		m_editPassword = this.findViewById(R.id.editPassword);
		m_comboDest = this.findViewById(R.id.comboDest);
		m_checkPassword = this.findViewById(R.id.checkPassword);
		m_checkAutologin = this.findViewById(R.id.checkAutologin);
		m_buttonLogin = this.findViewById(R.id.buttonLogin);
		m_progressLoading = findViewById(R.id.progressLoading);
		
		// The two destination entries are added in order, so positions 0 and 1 are the values
		// saved in m_iDestination.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		adapter.add(this.getString(R.string.combo_dest_0));
		adapter.add(this.getString(R.string.combo_dest_1));
		m_comboDest.setAdapter(adapter);
	}
	
	private void UpdateDlgItem() {
		m_editUser.setText(theApp.m_SystemParam.m_strUser);
		m_editPassword.setText(theApp.m_SystemParam.m_strPassword);
		// m_iDestination is used directly as a spinner position, so it must match one of the two
		// entries added above.
		m_comboDest.setSelection(theApp.m_SystemParam.m_iDestination);
		m_checkPassword.setChecked(theApp.m_SystemParam.m_bRememberPassword);
		m_checkAutologin.setChecked(theApp.m_SystemParam.m_bAutoLogin);
	}
	
	private void Login(boolean bAuto) {
		if (m_bWaitLogin) {
			return;
		}
		
		// Only a manual login copies the controls into the shared parameters. An automatic login
		// sends whatever was loaded.
		if (!bAuto) {
			theApp.m_SystemParam.m_strUser = m_editUser.getText().toString();
			theApp.m_SystemParam.m_strPassword = m_editPassword.getText().toString();
			theApp.m_SystemParam.m_iDestination = m_comboDest.getSelectedItemPosition();
			theApp.m_SystemParam.m_bRememberPassword = m_checkPassword.isChecked();
			theApp.m_SystemParam.m_bAutoLogin = m_checkAutologin.isChecked();
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("user", theApp.m_SystemParam.m_strUser);
		bundle.putString("password", theApp.m_SystemParam.m_strPassword);
		// The wait flag and progress bar are set only when the message was posted. If SendMessage
		// reports failure, nothing changes and a later tap can try again.
		if(Global.SendMessage(theApp.m_handlerDlgMain, Global.WM_WANSERVER_OPERATION, Wanserver.MSG_C2S_LOGIN, 0, bundle)) {
			m_bWaitLogin = true;
			m_progressLoading.setVisibility(View.VISIBLE);
		}
		// Settings are saved only for a manual login. The user name, and the password when
		// remembering is on, are stored Base64 encoded with NO_WRAP so each one stays on a single
		// line.
		if (theApp.m_IniSystem != null && !bAuto) {
			theApp.m_IniSystem.WriteInteger("SYSTEM", "Destination", theApp.m_SystemParam.m_iDestination);
			theApp.m_IniSystem.WriteString("USER", "Name", android.util.Base64.encodeToString(theApp.m_SystemParam.m_strUser.getBytes(), android.util.Base64.NO_WRAP));
			if (theApp.m_SystemParam.m_bRememberPassword) {
				theApp.m_IniSystem.WriteString("USER", "Password", android.util.Base64.encodeToString(theApp.m_SystemParam.m_strPassword.getBytes(), android.util.Base64.NO_WRAP));
			}
			theApp.m_IniSystem.WriteBool("USER", "RememberPassword", theApp.m_SystemParam.m_bRememberPassword);
			theApp.m_IniSystem.WriteBool("USER", "AutoLogin", theApp.m_SystemParam.m_bAutoLogin);
			theApp.m_IniSystem.UpdateFile();
		}
	}
	
	/**
	 * Created on the main thread in onCreate, so handleMessage runs on the UI thread and can
	 * change the parent's views directly.
	 */
	static class MainHandler extends Handler {
		private MainActivity	m_pParent						= null;
		
		MainHandler(MainActivity pParent) {
			m_pParent = pParent;
		}
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what) {
			case Global.WM_WANSERVER_OPERATION:
				switch(msg.arg1) {
				case Wanserver.MSG_S2C_LOGIN: {
					// arg2 carries the result: 0 is success, 1 selects the login-failed message,
					// and any other value selects the server-failed message.
					int result = msg.arg2;
					// Cleared before the result is checked, so a failed login can be retried.
					m_pParent.m_bWaitLogin = false;
					m_pParent.m_progressLoading.setVisibility(View.INVISIBLE);
					if (0 != result) {
						new AlertDialog.Builder(m_pParent)
							.setTitle(R.string.msg_login_title)
							.setMessage(1 == result ? R.string.msg_login_login_failed : R.string.msg_login_server_failed)
							.setPositiveButton(R.string.button_ok, new AlertDialog.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							})
							.show();
						return;
					}
					Intent intent = new Intent(m_pParent, WaitActivity.class);
					m_pParent.startActivity(intent);
					// On success the host list is requested at once. Its reply, MSG_S2C_HOSTLIST,
					// is handled in the next case.
					Global.SendMessage(m_pParent.theApp.m_handlerDlgMain, Global.WM_WANSERVER_OPERATION, Wanserver.MSG_C2S_HOSTLIST, 0, null);
					break;
				}
					
				case Wanserver.MSG_S2C_HOSTLIST: {
					// The reference is cleared after the wait screen is finished, so a second
					// host-list reply does not try to finish it again.
					if (null != m_pParent.theApp.m_WaitActivity) {
						m_pParent.theApp.m_WaitActivity.finish();
						m_pParent.theApp.m_WaitActivity = null;
					}
					Intent intent = new Intent(m_pParent, TreeActivity.class);
					m_pParent.startActivity(intent);
					break;
				}
				}
				break;
			}
		}
	}
}
