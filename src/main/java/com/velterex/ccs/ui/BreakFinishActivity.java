/*
 * Ends a break or fueling stop. Saving requires the service to be working and a network to be
 * available, then calls setStatusPrev(true), saves TripManager and closes the screen. A timer
 * callback writes the time left into the action-bar title and closes the screen once none is left.
 */
package com.velterex.ccs.ui;

import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.utils.DateUtilsEx;

public class BreakFinishActivity  extends MasterActivity{
	TextView timerText;
	@Override  
	public void onCreated(){
		super.onCreated();
		// The screen shows the time left in its title.
		timerText = (TextView) findViewById(R.id.actionbar_textview);
		
		TripManager.getInstance().getStatus();
	}
	
	@Override
	public void onBtnSave(){
		// Saving stops silently when the service check fails and with a toast when there is no
		// network.
		if(!UiUtils.isServiceWorking(this)) return;
		if (HttpThread.isNetwork(this)==false){
			UiUtils.showToast(this, "Mobile network not available");
			return;
		}
		TripManager.getInstance().setStatusPrev(true);		
		TripManager.getInstance().save();
		thisActivity.finish();
	}
	
	/**
	 * Example: with less than one MINUTE unit left, the text reads "less 1 minute" because the
	 * substring drops the plural s. With 2.5 units left, integer division shows "2 minutes".
	 */
	public void onDelayTimer(long delayLeft) {
		if(delayLeft <= 0){
			thisActivity.finish();
			return;
		}
			
		String minUnit = " minutes";
		String minString = "";
		if (delayLeft < DateUtilsEx.MINUTE)
			minString = "less 1" + minUnit.substring(0, minUnit.length() - 1);
		else
			minString = Long.toString(delayLeft/DateUtilsEx.MINUTE)+ minUnit;
		String statusString = (TripManager.getInstance().getStatus() == TripManager.Status_Fueling ? "Fueling" : "Break");
		String timeLeft = statusString + " will automatically end in " + minString;
		// Rewrites the title only when the text differs.
		if(!timerText.getText().equals(timeLeft))
			timerText.setText(timeLeft);
   }
}
