/*
 * Records the start of a fueling stop. The screen shows the current time, the location passed in
 * by the caller and the trip's odometer, and lets the driver pick a fuel type and add notes.
 * onBtnSave does the save, and the notes field's Enter or Done key also reaches it. It checks the
 * odometer, marks the trip as fueling and persists it locally, then sends a FUEL1 query and closes
 * the screen. That query carries the address, notes, fuel type, timesheet id and an XML record.
 * The address fields read in onCreated are the state that onBtnSave later sends.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.os.Bundle;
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
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Hashtable;

public class FuelingStartActivity extends MasterActivity {
    EditText notesText;

    /**
     * Address parts taken from the launching intent's extras. Each stays an empty string when the
     * extras are absent or lack that key, and onBtnSave sends them as they are.
     */
    String location = "";
    String Name = "";
    String StreetAddress = "";
    String StreetAddress2 = "";
    String City = "";
    String Province = "";
    String PostalCode = "";
    String Country = "";

    @Override
    public void onCreated() {
        super.onCreated();

        stub = (ViewStub) findViewById(R.id.fuelingStartStub);
        inflated = stub.inflate();

        makeToolbarLine(toolbarLine1,0,0,0);
        enableToolbarListeners();

        setTextViewValue(R.id.textViewFuelingStartedTime, DateUtilsEx.toHHMM(DateUtilsEx.getLocalTime()));
        setTitleDesc("Start Fueling");

        Bundle b = getIntent().getExtras();
        if (b!=null){
            location = b.getString("FullAddress", "");
            setTextViewValue(R.id.textViewFuelingLocation, location);

            Name = b.getString("Name", "");
            StreetAddress = b.getString("StreetAddress", "");
            StreetAddress2 = b.getString("StreetAddress2", "");
            City = b.getString("City", "");
            Province = b.getString("Province", "");
            PostalCode = b.getString("PostalCode", "");
            Country = b.getString("Country", "");
        }
        // The odometer field is prefilled with the trip's stored reading; onBtnSave reads back
        // whatever the field holds at save time.
        setOdometerControl(R.id.edFuelingStartOdometerValue, Integer.toString(TripManager.getInstance().getOdometer()));

        notesText = (EditText) findViewById(R.id.edFuelingStartNotes);

        notesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The event is null for IME actions, so it is checked before reading its key code;
                // either the Enter key or the Done action saves. A hardware Enter comes here on key-down
                // and again on key-up (from Android 14 with the Done action id too), so only the key-down
                // saves.
                if (((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {

                    // The keyboard is closed first and the save runs next. The event is then
                    // reported as handled, so the field does not process that key or action any
                    // further.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
                    onBtnSave();
                    handled = true;
                }

                return handled;
            }
        });
    }


    @Override
    public void onBtnSave(){
        // The save stops silently when the service check fails, and with a toast when there is no
        // network. In both cases neither the local trip status nor the server record changes.
        if (!UiUtils.isServiceWorking(this)) return;
        if (!HttpThread.isNetwork(this)){
            UiUtils.showToast(this, "Mobile network not available");
            return;
        }

        String odometer = getTextValue(R.id.edFuelingStartOdometerValue);
        // When setOdometer returns false for the typed reading and the current tractor number, the
        // save ends here and the screen stays open.
        if (!setOdometer(odometer, TripManager.getInstance().getTractorNum()))
            return;

        // The trip switches to the fueling status and is persisted before the query is sent. The
        // local state therefore changes even if the later send does not succeed.
        TripManager.getInstance().setStatusDelay(TripManager.Status_Fueling, 0);
        TripManager.getInstance().save();

        // save to Web:
        String fuelType = getSpinnerValue(R.id.spinnerFuelingType);
        String notes = getTextValue(R.id.edFuelingStartNotes);

        // The address, notes and fuel type travel twice: as separate parameters and inside the XML
        // record placed under postxml. The odometer and tractor number go only inside the record.
        TSRecord rec = new TSRecord(TSRecord.StartFueling, Name, StreetAddress, StreetAddress2, City, Province, PostalCode, Country);
        rec.tsNotes = notes;

        rec.fuelingType= fuelType;
        rec.odometer = odometer;
        rec.orTractor = TripManager.getInstance().getTractorNum();

        Hashtable params = new Hashtable();
        params.put("Notes", notes);
        params.put("Country", Country);
        params.put("PostalCode", PostalCode);
        params.put("Province", Province);
        params.put("City", City);
        params.put("StreetAddress2", StreetAddress2);
        params.put("StreetAddress", StreetAddress);
        params.put("Name", Name);

        params.put("FuelingType", fuelType);
        params.put("TimesheetID", Configuration.getInstance().TimeSheetID);

        params.put("postxml", rec.generateQueryXml(true));
        NetCommand cmd = new NetCommand(HttpThread.getSenderInstance());
        cmd.sendQuery("FUEL1", params);

        // The activity closes right after the query is handed to the shared sender instance,
        // without waiting for any reply.
        thisActivity.finish();
    }
}
