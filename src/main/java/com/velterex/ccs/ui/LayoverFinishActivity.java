/*
 * Ends a layover when Save is pressed. It restores the trip status and saves the trip. It then
 * builds a FinishLayover timesheet record with the typed notes and the time since the break
 * started, and posts it while the waiting indicator shows. The record is added to the local
 * timesheet straight after the send, whatever the reply turns out to be.
 */
package com.velterex.ccs.ui;

import android.view.ViewStub;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Hashtable;

/**
 * Ends a layover started while the trip status is 8. Like DelayFinishActivity for a delay, it
 * restores the earlier status and posts LAY0, waiting for the reply with this activity as listener.
 */
public class LayoverFinishActivity extends MasterActivity {

    @Override
    public void onCreated() {
        super.onCreated();

        stub = (ViewStub) findViewById(R.id.layoverFinishStub);
        inflated = stub.inflate();
        makeToolbarLine(toolbarLine1, 0, 0, 0);

        setTitleDesc(getString(R.string.trip_finish_layover));
        setTextViewValue(R.id.textLayoverTime, String.format(getString(R.string.trip_status_time),
                TripManager.getInstance().getStatusTime()));

        CCSLog.d("CCS", "LayoverFinishActivity Finished");
    }

    @Override
    public void onBtnSave() {
        // Nothing is sent unless UiUtils.isServiceWorking succeeds and a network is available.
        if (!UiUtils.isServiceWorking(this))
            return;
        if (!HttpThread.isNetwork(this)) {
            UiUtils.showToast(this, getString(R.string.msg_no_network));
            return;
        }

        // Only a trip in layover status can end a layover; in any other status the button does
        // nothing.
        if (TripManager.getInstance().getStatus() != TripManager.Status_Layover)
            return;

        // A previous status of 4 or 5 is kept; anything else becomes 2.
        int status = TripManager.getInstance().getStatusPrev();
        // For example, a previous unload status stays unload, while a previous driving or any
        // other status becomes driving.
        if (status != TripManager.Status_Load && status != TripManager.Status_UnLoad)
            status = TripManager.Status_Driving;
        TripManager.getInstance().setStatus(status);
        TripManager.getInstance().save();

        TSRecord record = new TSRecord(TSRecord.FinishLayover);
        record.tsNotes = getTextValue(R.id.edLayoverNotes);
        // Duration in the units of getUTCTime: a break started at 1000 with now at 4600 gives
        // 3600.
        record.duration = DateUtilsEx.getUTCTime() - TripManager.getInstance().getBreakStarted();

        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
        params.put("postxml", record.generateQueryXml(true));
        mHttpBaseThread = HttpThread.newInstance();
        mHttpBaseThread.setListener(this);
        showWaiting();
        // The reply comes back to this activity as listener. The record is added to the local
        // timesheet right after this call in every case.
        new NetCommand(mHttpBaseThread).sendQuery("LAY0", params);
        TimesheetManager.getInstance().addRecord(record);
    }
}
