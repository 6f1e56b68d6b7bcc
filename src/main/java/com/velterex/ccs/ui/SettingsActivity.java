/*
 * Shows the preferences layout; the private helpers read or write an EditText by view id, and
 * doSave only closes the screen.
 */
package com.velterex.ccs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.velterex.ccs.R;

public class SettingsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
	}
	
	private void readSettings()
	{
	}
	
	private void doSave()
	{
		this.finish();
	}	
	private String getTextValue(int id)
	{
		EditText ed = (EditText)findViewById(id);
		// An id with no view in the layout reads as an empty string.
		if (ed == null) return "";
		return ed.getText().toString();
	}
	private void setTextValue(String value, int id)
	{
		EditText ed = (EditText)findViewById(id);
		if (ed != null)
			ed.setText(value);
	}
}
