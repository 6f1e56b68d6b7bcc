/*
 * Lets the user enter an odometer reading with notes and a location, asks for confirmation when
 * the reading looks wrong, then stores the value in TripManager and sends it to the server.
 * onCreated fills the odometer field with TripManager's current value and wires the notes field's
 * Enter or Done key to onBtnSave. onBtnSave checks the service and the network, then compares the
 * entered number with the stored one. It either calls doSave directly or goes through
 * saveOdometerWarn, where only a Yes answer reaches doSave.
 */
package com.velterex.ccs.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

public class OdometerActivity extends MasterActivity {
    EditText notesText;

    @Override
    public void onCreated() {
        super.onCreated();

        stub = (ViewStub) findViewById(R.id.odometerStub);
        inflated = stub.inflate();
        makeToolbarLine(toolbarLine1, R.id.btnSave, 0, R.id.btnCancel);
        enableToolbarListeners();

        setTitleDesc(getString(R.string.label_log_odometer));

        // The field is prefilled with the last stored reading, so an unchanged value passes the
        // lower-than check in onBtnSave.
        setOdometerControl(R.id.edOdometerValue, Integer.toString(TripManager.getInstance().getOdometer()));

        notesText = (EditText)findViewById(R.id.edOdometerNotes);
        notesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                boolean handled = false;
                // A hardware Enter comes as key-down and key-up (with the field's IME action on
                // Android 14 and later); only the key-down saves.
                if (((event!=null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        ((id == EditorInfo.IME_ACTION_DONE) && ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
                    onBtnSave();
                    // Returning true consumes the action; unmatched events, such as the key-up,
                    // are left to default handling.
                    handled = true;
                }
                return handled;
            }
        });

        CCSLog.d("CCS", "OdometerActivity Finished");
    }

    /**
     * Reached for a zero or lower reading. The string 0 (after trimming) gets an invalid-value
     * alert; anything else gets a Yes/No prompt quoting the stored odometer, and only Yes saves.
     */
    public void saveOdometerWarn(String odometer) {
        if (!odometer.trim().equals("0") && !odometer.contains(".")) {
            String msg = String.format(getString(R.string.msg_odometer_less), TripManager.getInstance().getOdometer());
            UiUtils.askYesNo(thisActivity, msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    doSave();
                }
            });
        } else
            UiUtils.showAlert(thisActivity,
                    getString(R.string.title_dialog),
                    getString(R.string.msg_odometer_invalid));
    }

    @Override
    public void onBtnSave() {
        // Both checks return before anything is read or saved; a missing network is reported with
        // a toast.
        if (!UiUtils.isServiceWorking(this))
            return;
        if (!HttpThread.isNetwork(this)) {
            UiUtils.showToast(this, "Mobile network not available");
            return;
        }

        // Dots are stripped so thousands separators are accepted: 12.345 becomes 12345, which
        // against a stored 13000 is lower and asks for confirmation. A value of 0, or text that
        // yields the default 0, also goes to the warning.
        String str = getTextValue(R.id.edOdometerValue).replace(".", "");
        int val = HashtableUtils.safeGetInt(str, 0);
        if (val < TripManager.getInstance().getOdometer() || val == 0)
            saveOdometerWarn(str);
        else
            doSave();
    }

    private void doSave() {
        // The field is read again because doSave can run later from the dialog; the same dot
        // stripping is applied so the saved and sent values match onBtnSave's check.
        String odometer = getTextValue(R.id.edOdometerValue).replace(".", "");
        String notes = getTextValue(R.id.edOdometerNotes);
        String location = getSpinnerValue(R.id.spinnerOdometerLocation);

        UiUtils.showToast(thisActivity, getString(R.string.msg_requesting));
        // The local odometer is updated and saved before the request is sent.
        TripManager.getInstance().setOdometer(HashtableUtils.safeGetInt(odometer, 0));
        TripManager.getInstance().save();

        // Each save uses a fresh HttpThread with this activity as listener, and the waiting
        // indicator is shown before the command is issued.
        mHttpBaseThread = HttpThread.newInstance();
        mHttpBaseThread.setListener(this);

        showWaiting();
        new NetCommand(mHttpBaseThread).sendOdometer(odometer, location, notes);
    }

}
