/*
 * Edits the revised trip start and end times and up to five trucks' odometer readings held by
 * TimesheetManager. onCreate fills the rows from the revised truck list and sets both pickers from
 * the revised times. The save menu item applies the pickers' changes to those times and rebuilds
 * the truck list from the rows. It then marks the revision changed and returns RESULT_OK with a
 * "revisedChanged" extra. The three get...ResIDByIndex helpers turn a row index into that row's
 * view IDs.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.data.TruckInfo;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Vector;

public class TimesheetStartEndEditActivity extends MasterActivity {
	
	TimePicker startTime;
	TimePicker endTime;
	/**
	 * These are the picker readings taken right after filling, used as baselines when saving.
	 */
	long mOldStartTime = 0;
	long mOldEndTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleDesc(getString(R.string.title_edit_timesheet));
        setContentView(R.layout.timesheetstartendedit);
        
        // Each list entry fills the row with the same index and makes its three views visible.
        for (int i = 0; i < TimesheetManager.getInstance().getRevisedTruckListCount(); i++) {
        	TruckInfo truckInfo = TimesheetManager.getInstance().getRevisedTruckInfoByIndex(i);
            TextView truckNumber = (TextView)findViewById(getTruckNumberResIDByIndex(i));
            EditText  startOdometer = (EditText)findViewById(getStartOdometerResIDByIndex(i));
            EditText  endOdometer = (EditText)findViewById(getEndOdometerResIDByIndex(i));
            
            truckNumber.setText(truckInfo.truckNumber);
            startOdometer.setText(String.valueOf(truckInfo.startOdometer));
            endOdometer.setText(String.valueOf(truckInfo.endOdometer));
            
     		truckNumber.setVisibility(View.VISIBLE);
     		startOdometer.setVisibility(View.VISIBLE);
     		endOdometer.setVisibility(View.VISIBLE);
        }
        
        startTime = (TimePicker) findViewById(R.id.timePickerTripStartTime);
        endTime = (TimePicker) findViewById(R.id.timePickerTripEndTime);

    	// Both pickers show the stored times shifted by DateUtilsEx.getTZOffset().
    	setTimeValue(R.id.timePickerTripStartTime, TimesheetManager.getInstance().getRevisedTripStarted()+ DateUtilsEx.getTZOffset());
    	setTimeValue(R.id.timePickerTripEndTime, TimesheetManager.getInstance().getRevisedTripEnded()+ DateUtilsEx.getTZOffset());
    	mOldStartTime = getTimeValue(R.id.timePickerTripStartTime);
    	mOldEndTime = getTimeValue(R.id.timePickerTripEndTime);        
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(R.id.timesheet_edit_save == id) {
    		long startTime = getTimeValue(R.id.timePickerTripStartTime);
    		long endTime = getTimeValue(R.id.timePickerTripEndTime);
    		// Each new time is the stored time plus its picker's change. Moving the start picker
    		// from 07:00 to 06:30 moves revisedStarted back half an hour and leaves the end as it
    		// was. If the start is not earlier than the end, the method returns true and stores
    		// nothing.
    		long revisedStarted = TimesheetManager.getInstance().getRevisedTripStarted() + startTime - mOldStartTime;
    		long revisedEnded = TimesheetManager.getInstance().getRevisedTripEnded() + endTime - mOldEndTime;
    		if ( revisedStarted >= revisedEnded ) {
				UiUtils.showAlert(TimesheetStartEndEditActivity.this,getString(R.string.title_dialog),getString(R.string.msg_enter_correct_time));
				return true;		
    		}
    		
            // The list is rebuilt from all five rows. A row is kept only when both odometers are
            // filled and start does not exceed end. The rows are checked first; the times and the
            // list are stored only when every row passes.
            Vector<TruckInfo> trucks = new Vector<TruckInfo>();
            for (int i = 0; i < 5; i++) {
            	TruckInfo truckInfo = new TruckInfo();
                TextView truckNumber = (TextView)findViewById(getTruckNumberResIDByIndex(i));
                EditText  startOdometer = (EditText)findViewById(getStartOdometerResIDByIndex(i));
                EditText  endOdometer = (EditText)findViewById(getEndOdometerResIDByIndex(i));
                truckInfo.truckNumber = truckNumber.getText().toString();
                if (startOdometer.getText().toString().length() > 0) {
	                // Integer.parseInt throws NumberFormatException on non-numeric text, and
	                // nothing in this method catches it.
	                truckInfo.startOdometer = Integer.parseInt(startOdometer.getText().toString());
	                if (endOdometer.getText().toString().length() > 0) {
		                truckInfo.endOdometer = Integer.parseInt(endOdometer.getText().toString());
	                	// Equal readings pass, for example 1000 and 1000. A start of 1000 with an
	                	// end of 999 shows the odometer alert.
	                	if ( truckInfo.startOdometer > truckInfo.endOdometer) {
	        				UiUtils.showAlert(TimesheetStartEndEditActivity.this,getString(R.string.title_dialog),getString(R.string.msg_enter_correct_odometer));
	                        // One bad row saves nothing; the stored times and list stay as they were.
	        				return true;		
		        		}
		        		else {
		        			trucks.add(truckInfo);
		        		}
	                }
                }
            	
            } 
    		TimesheetManager.getInstance().setRevisedTripStarted(revisedStarted);
    		TimesheetManager.getInstance().setRevisedTripEnded(revisedEnded);
            // The stored list is cleared and refilled, so rows dropped above are removed from
            // TimesheetManager too.
            TimesheetManager.getInstance().clearRevisedTruckList();
            for (TruckInfo truckInfo : trucks)
            	TimesheetManager.getInstance().insertRevisedTruckInfo(truckInfo);
    		// The change is reported twice: through setRevisedChanged(true) and through the
    		// "revisedChanged" extra in the RESULT_OK intent.
    		TimesheetManager.getInstance().setRevisedChanged(true);
    		Intent intent = new Intent();
    		intent.putExtra("revisedChanged", true);
    		setResult(RESULT_OK, intent);
            finish();        		
            return true;

        } else {
			// Other items go to the base class. True is returned either way, which marks the item
			// as handled.
			super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.timesheet_summary_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }    

    /**
     * Maps a row index from 0 to 4 to its start-odometer field ID. Index 0 and any index outside 0
     * to 4 both give row 0's ID.
     */
    private int getStartOdometerResIDByIndex(int index) {
    	int resID = R.id.ed_start_Odometer0;

    	switch (index) {
    		case 0:
        		break;
			case 1:
				resID = R.id.ed_start_Odometer1;
				break;
			case 2:
				resID = R.id.ed_start_Odometer2;
				break;
			case 3:
				resID = R.id.ed_start_Odometer3;
				break;
			case 4:
				resID = R.id.ed_start_Odometer4;
				break;
			default:
				break;
		}
		return resID;
    }

    /**
     * Maps a row index to its end-odometer field ID, with the same fallback to row 0.
     */
    private int getEndOdometerResIDByIndex(int index) {
    	int resID = R.id.ed_end_Odometer0;

    	switch (index) {
    		case 0:
        		break;
			case 1:
				resID = R.id.ed_end_Odometer1;
				break;
			case 2:
				resID = R.id.ed_end_Odometer2;
				break;
			case 3:
				resID = R.id.ed_end_Odometer3;
				break;
			case 4:
				resID = R.id.ed_end_Odometer4;
				break;
			default:
				break;
		}
		return resID;
    }

    /**
     * Maps a row index to its truck-number view ID, with the same fallback to row 0.
     */
    private int getTruckNumberResIDByIndex(int index) {
    	int resID = R.id.textViewUnit0;

    	switch (index) {
    		case 0:
        		break;
			case 1:
				resID = R.id.textViewUnit1;
				break;
			case 2:
				resID = R.id.textViewUnit2;
				break;
			case 3:
				resID = R.id.textViewUnit3;
				break;
			case 4:
				resID = R.id.textViewUnit4;
				break;
			default:
				break;
		}
		return resID;
    }
}
