package com.velterex.ccs.ui;

import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TripManager;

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
     * delayRight is in milliseconds; zero or less closes the screen. 150000 gives "2 minutes"
     * because the division truncates, and below 60000 gives "less 1 minute".
     */
    public void onDelayTimer(long delayRight) {
        if(delayRight <= 0) {
            thisActivity.finish();
            return;
        }

        String mins = (delayRight < 60000L) ? "less 1 minute" : Long.toString(delayRight/60000L) + " minutes";
        // status 7 is fueling, anything else is a break
        String fuel = (TripManager.getInstance().getStatus() == 7) ? "Fueling" : "Break";
        String message = fuel + " will automatically end in " + mins;
        // The text is only set when the message differs, so repeated calls do not redraw the view.
        if(timerText.getText().equals(message) == false) {
            timerText.setText(message);
        }
    }
}
