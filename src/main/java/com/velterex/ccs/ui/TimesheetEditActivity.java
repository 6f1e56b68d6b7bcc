/*
 * Shows one timesheet event, found by the "tsrecordNum" extra, with its times, action, notes and
 * odometer; the action, notes and time controls are disabled. onBtnSave shifts the event time by
 * how far the start picker moved since onCreated, and recomputes the duration for events that have
 * an end time. It then sends an "updatetimesheetevent" query, saves and notifies TimesheetManager,
 * and closes. The oldStartTime baseline taken in onCreated is what makes that shift work.
 */
package com.velterex.ccs.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Hashtable;

public class TimesheetEditActivity extends MasterActivity {
	/**
	 * This is the event being edited. It stays null when the extra is empty or no event matches,
	 * and onCreated then leaves the controls unfilled.
	 */
	TSRecord r = null;
	TimePicker startTime;
	TimePicker endTime;
	/**
	 * These are the picker readings taken right after filling, used as baselines when saving.
	 */
	long oldStartTime = 0;
	long oldEndTime = 0;
	EditText notesText;

    @Override
    public void onCreated() {
        super.onCreated();
        Bundle extras = getIntent().getExtras();
        // When the ID is empty, finish() is called, but this method carries on, so the stub below
        // is still inflated.
        String eventID = extras.getString("tsrecordNum", "");
        
		if ( eventID.length() > 0 ) {
			r = TimesheetManager.getInstance().findByEventID(eventID);
		}
		else {
			thisActivity.finish();
		}
        
        stub = (ViewStub) findViewById(R.id.timesheetEditStub);
        inflated = stub.inflate();

        setTitleDesc("View Timesheet");
        
        
        if ( r != null ) {
        	// These activities have no end time
        	if ( r.activity==TSRecord.StartDay  || 
        			r.activity==TSRecord.Login || 
        			r.activity==TSRecord.FinishDay || 
        			r.activity==TSRecord.LogOdometer || 
        			r.activity==TSRecord.SwitchTractor ||
        			r.activity==TSRecord.DropHook ||
        			r.activity==TSRecord.AdHoc) {
            	setViewGone(R.id.textViewEndTime);
            	setViewGone(R.id.timePickerEndTime);       	
            }
            
        	startTime = (TimePicker) findViewById(R.id.timePickerStartTime);
        	endTime = (TimePicker) findViewById(R.id.timePickerEndTime);

        	// Both pickers show the record time plus DateUtilsEx.getTZOffset(). The end picker
        	// adds savedDuration on top.
        	setTimeValue(R.id.timePickerStartTime, r.time()+ DateUtilsEx.getTZOffset());
        	// Long.parseLong throws NumberFormatException if savedDuration holds non-numeric text.
        	long tsMs = Long.parseLong(r.savedDuration);

        	setTimeValue(R.id.timePickerEndTime, r.time()+tsMs+ DateUtilsEx.getTZOffset());
        	// The baselines are read back from the pickers, not taken from the values passed in,
        	// so onBtnSave compares one picker reading with another.
        	oldStartTime = getTimeValue(R.id.timePickerStartTime);
        	oldEndTime = getTimeValue(R.id.timePickerEndTime);
        	
            setSpinnerValue(R.id.spinnerTimesheetAction,r.getTimeSheetName(TimesheetEditActivity.this));
            setTextValue(R.id.edTSNotes,r.tsNotes);
            setTextValue(R.id.edTSOdometer,r.odometer);
            setTextViewValue(R.id.textViewTSTime,"Report Time: "+r.getTimeLocal());

            // The action, notes and both pickers are disabled, while the odometer field keeps the
            // value set above.
            setViewDisabled(R.id.spinnerTimesheetAction);
            setViewDisabled(R.id.timePickerTimesheet);
            setViewDisabled(R.id.edTSNotes);
            setViewDisabled(R.id.timePickerStartTime);
            setViewDisabled(R.id.timePickerEndTime);
        	

        }
        else {        	
        	extras.getLong("tsrecordTime", -1);
        }
        

        Spinner s = (Spinner) findViewById(R.id.spinnerTimesheetAction);
        if ( s != null ) {
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView,
                                           View selectedItemView,
                                           int position,
                                           long id) {

                    String selString = (String) parentView.getItemAtPosition(position);

                    // Fueling shows the fueling type selector
                    if ( TSRecord.getActivityByName(selString) == TSRecord.StartFueling ) {
                        setViewVisible(R.id.TSspinnerFuelingType);
                    }
                    else {
                        setViewInvisible(R.id.TSspinnerFuelingType);
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
        }
        
		notesText = (EditText) findViewById(R.id.edTSNotes);
		notesText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;		
				// Only IME_ACTION_DONE triggers a save; the key event is not examined.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
					onBtnSave();
					handled = true;
				}
				return handled;
			}
		});
    }

    @Override
    public void onBtnSave() {
        if(!UiUtils.isServiceWorking(this)) return;
        // No record was found for the event ID, so there is nothing to save.
        if ( r == null ) return;

		long startTime = getTimeValue(R.id.timePickerStartTime);
		long endTime = getTimeValue(R.id.timePickerEndTime);

		boolean isConveyanceForm = false;
		// The same set whose end picker is hidden in onCreated; these skip the start/end comparison.
		if ( r.activity==TSRecord.StartDay  || 
			r.activity==TSRecord.Login || 
			r.activity==TSRecord.FinishDay || 
			r.activity==TSRecord.LogOdometer || 
			r.activity==TSRecord.SwitchTractor ||
			r.activity==TSRecord.DropHook ||
			r.activity==TSRecord.AdHoc) {
			isConveyanceForm = true;
		}
		// For other activities the start must be strictly earlier than the end, so equal readings
		// are rejected. The duration becomes the end reading minus the start reading.
		if ( !isConveyanceForm ) {
			if ( startTime >= endTime ) {
				UiUtils.showAlert(TimesheetEditActivity.this,getString(R.string.title_dialog),getString(R.string.msg_enter_correct_time));
				return;		
			}

			r.duration = endTime-startTime;
		}
		
		// Only the start picker's change is applied, so whatever part of r.time() the picker does
		// not show is kept. A start moved 15 minutes later moves the event 15 minutes later.
		r.setTime(r.time()+startTime-oldStartTime);
		
		r.tsNotes = getTextValue(R.id.edTSNotes);
		if ( r.activity==TSRecord.StartFueling ) {
			r.fuelingType = getSpinnerValue(R.id.TSspinnerFuelingType);
		}

		Hashtable params = new Hashtable();
		params.put("DriverTimesheetEventID", r.driverTSEventID);
		params.put("postxml", r.generateQueryXml(true));

		// The query goes through HttpThread.getSenderInstance(), and no listener is set here.
		NetCommand netCommand = new NetCommand(HttpThread.getSenderInstance());
		netCommand.sendQuery("updatetimesheetevent", params);
       
		// Listeners are told about the edited record after the store has been saved.
		TimesheetManager.getInstance().save();
		TimesheetManager.getInstance().notifyStorageChanged(r);
                            
        thisActivity.finish();
    }
}
