/*
 * Ends a running delay. The notes field's Enter or Done key and the save button both run
 * onBtnSave, which checks the service, the network and that the trip is in the delay status. It
 * requires notes when the reason is "Other*", restores the trip's earlier status, and sends a DLY0
 * request with the reason, notes, start time, duration and a finish-delay record. A waiting
 * indicator shows while the request runs on its own thread, with this activity as listener.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Hashtable;

public class DelayFinishActivity extends MasterActivity {

    EditText notesText;

    @Override
    public void onCreated() {
        super.onCreated();

        stub = (ViewStub)findViewById( R.id.delayStartedStub );
        inflated = stub.inflate();
        makeToolbarLine( toolbarLine1, 0, 0, 0 );
        enableToolbarListeners();

        setTitleDesc( getString(R.string.label_finish_delay) );

        notesText = (EditText)findViewById( R.id.edDelayNotes );
        notesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
 
                // Enter or Done in the notes field submits the same as the save button.
                // A hardware Enter comes here on key-down and again on key-up (from Android 14 with the
                // Done action id too), so only the key-down saves.
                if ( (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        ||  (actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) ) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                          Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
                    onBtnSave();
                    handled = true;
                }
                return handled;
            }
        });

	
        CCSLog.d( "CCS", "DelayActivity Finished" );
    }

    /**
     * Empty, so this screen does nothing with a delay countdown.
     */
    public void onDelayTimer( int delayLeft ) {
    }

    @Override
    public void onBtnSave() {
        if ( UiUtils.isServiceWorking( this ) == false )
            return;

		if( HttpThread.isNetwork( this ) == false){
			UiUtils.showToast(this, "Mobile network not available");
			return;   	
		}

		// status 3: delay started
		if(TripManager.getInstance().getStatus()!=TripManager.Status_Delay)
			return;
		
        Spinner spinner = (Spinner)findViewById(R.id.spinnerDelayReason);
		// The selected spinner item is cast to String, so the spinner must hold strings.
		String reason=(String) spinner.getSelectedItem();
        String note=getTextValue(R.id.edDelayNotes);
        
		//only for others must include a comment
		if(reason.compareToIgnoreCase("Other*")==0){
			if(note.length()==0){
				UiUtils.showToast(thisActivity, "For Other, a reason must be entered into the notes field.");
				return;
			}
		}
		
		//restore normal status
		int status=TripManager.getInstance().getStatusPrev();
		// Earlier statuses 4 and 5 are restored as they were; any other earlier status falls back
		// to 2. For example, 4 stays 4 and 1 becomes 2.
		if(status!=4&&status!=5)
			status=2;
		TripManager.getInstance().setStatus(status);
		TripManager.getInstance().save();
		


		TSRecord record = new TSRecord(TSRecord.FinishDelay);
		record.tsNotes=note;
		record.reason=reason;
		TripManager.getInstance().save();

		Hashtable<String,String> param = new Hashtable<String,String>();
		param.put("reason",reason);
		param.put("Notes",note);
		param.put("startTime",String.valueOf(TripManager.getInstance().getBreakStarted()));
		// Duration is the current UTC time minus getBreakStarted, in the same units: a start of
		// 1000 and a current time of 61000 give 60000, which is sent as "duration" and also stored
		// on the record.
		long dur=DateUtilsEx.getUTCTime()-TripManager.getInstance().getBreakStarted();
        param.put("duration",Long.toString(dur));
        record.duration=dur;
		param.put("TimesheetID",Configuration.getInstance().TimeSheetID);
		param.put("postxml", record.generateQueryXml(true));
        // A new thread is made for each save, with this activity as the listener for the reply.
        mHttpBaseThread = HttpThread.newInstance();
        mHttpBaseThread.setListener(this);
		showWaiting();
        new NetCommand(mHttpBaseThread).sendQuery("DLY0", param);


    }
}
