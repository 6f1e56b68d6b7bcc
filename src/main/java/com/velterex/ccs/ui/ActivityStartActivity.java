/*
 * Screen where the driver starts a named activity. onCreated inflates the stub, builds the toolbar
 * and hooks the notes field so that Done or Enter saves. onBtnSave needs a non-empty name. It sets
 * the trip status to Activity with zero delay, saves the trip and builds a StartACT timesheet
 * record whose fields are mirrored into the previous record. It then sends the record, notes, name
 * and timesheet ID as an "ACT1" query and closes.
 */
package com.velterex.ccs.ui;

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

import java.util.Hashtable;

public class ActivityStartActivity extends MasterActivity {

    EditText notesText;

    @Override
    public void onCreated() {
        super.onCreated();

        stub = (ViewStub) findViewById(R.id.sctivityStartStub);
        inflated = stub.inflate();

        makeToolbarLine(toolbarLine1, 0, 0, 0);
        enableToolbarListeners();
        setTitleDesc("Start Activity");

        notesText = (EditText)findViewById(R.id.edActivityNotes);
        notesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int keyCode, KeyEvent event) {
                // Returning false for any other action leaves the key or action to the editor's
                // default handling.
                boolean handled = false;
                // The second argument carries the editor action id, so Done is matched there. The
                // event is null for IME actions, so a hardware Enter is checked only when an event
                // exists. A hardware Enter comes here on key-down and again on key-up (from Android 14
                // with the Done action id too), so only the key-down saves.
                if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (keyCode == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
                    // The keyboard path runs the same validation as the save button, so an empty
                    // name still only shows the alert.
                    onBtnSave();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onBtnSave() {
        String name = getTextValue(R.id.edActivityName);
        // An empty name returns here, before the trip status or any record is touched.
        if (name.length() == 0) {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.message_enter_activity));
            return;
        }

        // Status and save come first; no later step can return early, so a valid name always
        // changes the trip state.
        TripManager.getInstance().setStatusDelay(TripManager.Status_Activity, 0);
        TripManager.getInstance().save();

        String notes = getTextValue(R.id.edActivityNotes);

        // event 22 is a driver activity
        TSRecord ts = new TSRecord(TSRecord.StartACT);
        ts.tsNotes = notes;
        ts.driverActivityName = name;
        // The previous record is updated field by field with the new activity, notes and name
        // rather than being replaced by the new object.
        TripManager.getInstance().getPreviousTS().activity = TSRecord.StartACT;
        TripManager.getInstance().getPreviousTS().tsNotes = ts.tsNotes;
        TripManager.getInstance().getPreviousTS().driverActivityName = ts.driverActivityName;
        Hashtable<String, String> args = new Hashtable<String, String>();
        args.put("Notes", notes);
        args.put("Name", name);
        args.put("TimesheetID", Configuration.getInstance().TimeSheetID);
        // This posts the record's XML as generated; the ad hoc stop screen instead passes false
        // and appends its own body and closing tag.
        args.put("postxml", ts.generateQueryXml(true));

        new NetCommand(HttpThread.getSenderInstance()).sendQuery("ACT1", args);

        thisActivity.finish();
    }
}
