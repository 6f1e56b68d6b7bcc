/*
 * Starts a break. It inflates the break layout, prefills the odometer from TripManager and lets
 * Enter or Done in the notes field save. Saving checks the service and network, validates the
 * odometer through setOdometer, which may block on a confirmation, copies the values into
 * TripManager's previous record and sends a BRK1 query with a waiting spinner. When the request
 * ends with no error, terminated() records the Break status and saves.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;

import java.util.Hashtable;

public class BreakStartActivity extends MasterActivity{
	EditText notesText;
	@Override  
	public void onCreated(){
		super.onCreated();
		// A ViewStub can be inflated only once, so onCreated must not run twice on the same
		// layout.
		stub = (ViewStub) findViewById(R.id.breakStartStub);
        // Inflate the break start layout
  		inflated = stub.inflate();
  		makeToolbarLine(toolbarLine1, 0,0,0);
  		enableToolbarListeners();
		setTitleDesc(getString(R.string.label_start_break));
		// Prefilled with the stored trip odometer, so an unchanged value passes setOdometer
		// without a confirmation.
		setOdometerControl(R.id.edBreakStartOdometerValue, Integer.toString( TripManager.getInstance().getOdometer()));
		notesText = (EditText) findViewById(R.id.edBreakStartNotes);
		notesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter or the Done action hides the keyboard and saves, just like the save
				// button. A hardware Enter comes here on key-down and again on key-up (from Android 14
				// with the Done action id too), so only the key-down saves.
				if ((event!=null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) ) {
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);              
					mgr.hideSoftInputFromWindow(notesText.getWindowToken(), 0);

					onBtnSave(); 
					return true;
				}
				else {
					return false;
				}
			}
		});
        CCSLog.d("CCS", "breakActivity Finished");
	}
	
	@Override
	public void onBtnSave(){
		if (!UiUtils.isServiceWorking(this)) return;
		if (!HttpThread.isNetwork(this)) {
			UiUtils.showToast(this,	getString(R.string.msg_no_network));
			return;
		}

		String odometer = getTextValue(R.id.edBreakStartOdometerValue);
		// A false result ends the save: the reading was "0", had a decimal point, or the user
		// declined a value below the stored odometer.
		if (!setOdometer(odometer,TripManager.getInstance().getTractorNum()))
			return;

		// A checked lunch box sends BreakType "Lunch"; otherwise it sends an empty string.
		boolean isLunch =  getCheckBoxValue(R.id.BreakStartRadioEstimateLunch);
		String breakType = (isLunch ? "Lunch": "");
		String note = getTextValue(R.id.edBreakStartNotes); 

		TSRecord ts = new TSRecord(TSRecord.StartBreak);
		ts.tsNotes = note;
		ts.odometer = odometer;
		ts.orTractor  =  TripManager.getInstance().getTractorNum();
		ts.isLunch  =  isLunch ? 1 :0;
		// The previous record is updated before the request goes out, so it holds these values
		// even if the request fails.
		TripManager.getInstance().getPreviousTS().activity = TSRecord.StartBreak;
		TripManager.getInstance().getPreviousTS().tsNotes = ts.tsNotes;
		TripManager.getInstance().getPreviousTS().odometer = ts.odometer;
		TripManager.getInstance().getPreviousTS().orTractor  = ts.orTractor;
		TripManager.getInstance().getPreviousTS().isLunch  = ts.isLunch;

		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("BreakType", breakType);
		params.put("Notes", note);
		params.put("Odometer", odometer);
		params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		params.put("postxml", ts.generateQueryXml(true));

		// Each save uses a new HttpThread, with this activity registered as its listener for the
		// response.
		mHttpBaseThread = HttpThread.newInstance();
		mHttpBaseThread.setListener(this);

		// The spinner is shown before the query is sent.
		showWaiting();
		NetCommand cmd = new NetCommand(mHttpBaseThread);
		cmd.sendQuery("BRK1", params);
	}
	@Override
	public void terminated() {
		super.terminated();
		// The Break status and save are applied only when the request ended with no error.
		if(!mErrorFound)
		{
			TripManager.getInstance().setStatusDelay(TripManager.Status_Break, 0);
			TripManager.getInstance().save();    			
		}
	}
}
