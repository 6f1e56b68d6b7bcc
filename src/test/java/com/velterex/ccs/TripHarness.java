/*
 * Helpers that trip tests share for stepping through the screens the way a driver would: sign in,
 * open the trip screen from Home, start the day through the odometer, open a stop, press a
 * dialog's positive button, and seed a GPS fix. startedTrip chains them and stores Home in a
 * field, so openTrip only works after a sign-in has set that field.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.velterex.ccs.ui.HomeActivity;
import com.velterex.ccs.ui.OdometerActivity;
import com.velterex.ccs.ui.StopActivity;
import com.velterex.ccs.ui.TripActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps the trip tests share: the trip screen from Home, the day started, a GPS fix. */
public abstract class TripHarness extends AppHarness {
    /**
     * Set by startedTrip when driver 1001 signs in; openTrip reads it, so it must be set first.
     */
    protected HomeActivity home;

    /** Home's trip tile opens the trip screen for request 1001. */
    protected TripActivity openTrip() {
        home.findViewById(R.id.layout_home_trip).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Home opens the trip screen for a result with request code 1001, and the started intent
        // is then launched.
        assertEquals(1001, started.requestCode);
        return launch(TripActivity.class, started.intent);
    }

    /** Start Day from the trip screen: the odometer first, then START closes the screen. */
    protected static void startDay(TripActivity trip) {
        // The first Start Day opens the odometer screen; only after a reading is saved does the
        // second Start Day finish the trip screen.
        menu(trip, R.id.startDay);
        OdometerActivity odo = launch(OdometerActivity.class, nextStarted(trip, OdometerActivity.class));
        text(odo, R.id.edOdometerValue, "152400");
        odo.findViewById(R.id.btnLeftSubmit).performClick();
        waitFor("odometer saved", odo::isFinishing);
        menu(trip, R.id.startDay);
        waitFor("day started", trip::isFinishing);
    }

    /** Driver 1001 signed in with the day started, back on the trip screen. */
    protected TripActivity startedTrip() {
        home = signIn("1001");
        startDay(openTrip());
        // Takes the activity Home has just started off its queue before the trip screen is opened
        // again.
        shadowOf(home).getNextStartedActivity();
        return openTrip();
    }

    protected static void menu(Activity activity, int item) {
        // A RoboMenuItem with the item id calls the screen's menu handler directly, without
        // inflating a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(item));
    }

    protected static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    protected static StopActivity tapStop(TripActivity trip, int row) {
        ((ListView) trip.findViewById(R.id.listTripStops)).performItemClick(null, row, row);
        return launch(StopActivity.class, nextStarted(trip, StopActivity.class));
    }

    /** A GPS fix as the tracker broadcasts it to the app. */
    protected static void seedFix() {
        // The fix comes as the tracker sends it: a "locations" command with the fix string in
        // loc1.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.velterex.ccs.Track").putExtra("command", "locations")
                .putExtra("loc1", "GPSFix=t:1;l:43.64412;lo:-79.40187;c:0;s:0;a:0;v:A;st:0||||||0;pr:"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive button of the dialog on screen. */
    protected static void confirm() {
        // Only the most recent dialog is pressed; idling afterwards runs whatever the click
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
