/*
 * Shows a settings screen with three list rows that open the general, help and about screens, a
 * back button that closes this screen, and a logout button that returns to MainActivity. onCreate
 * loads the layout, looks up the views, binds the list adapter and then attaches the listeners.
 * The lookup must run first because the listeners are set on the fields it fills.
 */
package com.garrito.mobilecms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupActivity extends Activity {
	private String		TAG = "ACTIVITY_SETUP";
	/**
	 * Holds this activity so the anonymous listeners can use it as the Context for their intents.
	 */
	private	SetupActivity	m_pParent = null;
	private	Button			m_buttonBack = null;
	private	Button			m_buttonLogout = null;
	private	ListView		m_listSetup = null;
	private	SimpleAdapter	m_adapterSetup = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        
        m_pParent = this;
        
        Log.i(TAG, "onCreate()" );

        // UpdateDlgItemText must run before UpdateDlgItem and before the listener setup, because
        // both use the view fields it assigns; reversing the order throws NullPointerException.
        UpdateDlgItemText();
        UpdateDlgItem();
        
		/* Set Button Listener */
		m_buttonBack.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) {
				finish();
			} 
		}); 

		/* Set Button Listener */
		m_buttonLogout.setOnClickListener(new View.OnClickListener() { 
			@Override 
			public void onClick(View v) {
				Intent intent = new Intent(m_pParent, MainActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the
				// activities above it (this one included) are finished instead of a new copy being
				// stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				m_pParent.startActivity(intent);
			} 
		}); 
		
		/* Set ListView ItemClick */
		m_listSetup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the row order built in getData: 0 is general, 1 is help and 2
				// is about. Any other position does nothing.
				switch(position)
				{
					case 0:	/* GeneralActivity */
					{
						Intent intent = new Intent(m_pParent, GeneralActivity.class);
						m_pParent.startActivity(intent);
					}	break;
					case 1:	/* HelpActivity */
					{
						Intent intent = new Intent(m_pParent, HelpActivity.class);
						m_pParent.startActivity(intent);
					}	break;
					case 2: /* AboutActivity */
					{
						Intent intent = new Intent(m_pParent, AboutActivity.class);
						m_pParent.startActivity(intent);
					}	break;
				}
		    }
		});
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()" );
		super.onDestroy();
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private void UpdateDlgItemText()
	{
		m_buttonBack = findViewById(R.id.buttonBack);
		m_buttonLogout = findViewById(R.id.buttonLogout);
		m_listSetup = findViewById(R.id.listSetup);
	}
	
	private void UpdateDlgItem()
	{
		// Each row map supplies "name", "value" and "image", which the adapter binds to the row
		// views with ids name, value and image. The value view gets empty text.
		m_adapterSetup = new SimpleAdapter(this, getData(), R.drawable.listview_tti,
                new String[] {"name", "value", "image"}, 
                new int[] {R.id.name, R.id.value, R.id.image});
		
		m_listSetup.setAdapter(m_adapterSetup);
	}
	
	private	List<Map<String,Object>> getData() {
		// The row order here sets the positions that the item-click switch relies on, so adding or
		// reordering rows means changing that switch as well.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", getString(R.string.title_activity_general));
		map.put("value", "");
		map.put("image", R.drawable.list_arrow);
        list.add(map);
        
		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.title_activity_help));
		map.put("value", "");
		map.put("image", R.drawable.list_arrow);
        list.add(map);
        
		map = new HashMap<String, Object>();
		map.put("name", getString(R.string.title_activity_about));
		map.put("value", "");
		map.put("image", R.drawable.list_arrow);
        list.add(map);
          
        return list;
    }
}
