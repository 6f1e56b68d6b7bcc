/*
 * Starts a delay on the current trip. After checking for a working service and a network, it sets
 * the trip to the delay status, saves it, sends a DLY1 request with a start-delay timesheet
 * record, and closes the screen.
 */
package com.velterex.ccs.ui;

import android.view.ViewStub;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;

import java.util.Hashtable;

public class DelayActivity extends MasterActivity {

    @Override
    public void onCreated() {
        super.onCreated();

        stub = (ViewStub)findViewById( R.id.delayStub );
        inflated = stub.inflate();
        makeToolbarLine( toolbarLine1, 0, 0, 0 );
        enableToolbarListeners();

        setTitleDesc( "Start Delay" );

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
		if(TripManager.getInstance().getStatus()==TripManager.Status_Delay)
			return;
		
		TripManager.getInstance().setStatus(TripManager.Status_Delay);

		TSRecord record = new TSRecord(TSRecord.StartDelay);
		TripManager.getInstance().save();
		
		Hashtable<String,String> param = new Hashtable<String,String>();
		param.put("TimesheetID",Configuration.getInstance().TimeSheetID);
		param.put("postxml", record.generateQueryXml(true));
        // The request goes through the shared sender thread with no listener set here, and the
        // screen closes without waiting for a reply.
        new NetCommand(HttpThread.getSenderInstance()).sendQuery("DLY1", param);

		thisActivity.finish();

    }
}
