package com.velterex.ccs.ui;

import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.utils.DateUtilsEx;

public class ActivityFinishActivity extends MasterActivity {
    TextView timerText;

    @Override
    public void onCreated() {
        super.onCreated();
        // The screen shows the time left in its title.
        timerText = (TextView) findViewById(R.id.actionbar_textview);

        TripManager.getInstance().getStatus();
    }

    @Override
    public void onBtnSave() {
        // The status change is persisted before the screen closes.
        TripManager.getInstance().setStatusPrev(true);
        TripManager.getInstance().save();
        thisActivity.finish();
    }

    /**
     * delayLeft is in milliseconds; zero or less closes the screen. 150000 gives "2 minutes"
     * because the division truncates, and below 60000 gives "less 1 minute".
     */
    public void onDelayTimer(long delayLeft) {
        if(delayLeft <= 0) {
            thisActivity.finish();
            return;
        }

        String mins = (delayLeft < DateUtilsEx.MINUTE) ? "less 1 minute" : Long.toString(delayLeft/DateUtilsEx.MINUTE) + " minutes";
        // status 7 is fueling, anything else is a break
        String statusString = (TripManager.getInstance().getStatus() == TripManager.Status_Fueling) ? "Fueling" : "Break";
        String message = statusString + " will automatically end in " + mins;
        // The text is only set when the message differs, so repeated calls do not redraw the view.
        if(timerText.getText().equals(message) == false) {
            timerText.setText(message);
        }
    }
}
