/*
 * Drives each status and equipment change offered by the trip and stop menus: break, delay, driver
 * activity, fueling, layover, drop or hook, tractor switch and odometer log. Each test checks the
 * request sent to the test server, the trip screen's status line, and the state kept by
 * TripManager and shared preferences. TripHarness supplies startedTrip, openTrip, tapStop, menu,
 * confirm and text; the trip field holds the TripActivity the private helpers act on, so each test
 * sets it first. Start requests end in 1 and finish requests in 0 (BRK1 and BRK0), and choosing
 * the same menu item while a status runs leads to finishing it.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.EditText;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.ui.ActivityFinishActivity;
import com.velterex.ccs.ui.ActivityStartActivity;
import com.velterex.ccs.ui.BaseActivity;
import com.velterex.ccs.ui.BaseSignInActivity;
import com.velterex.ccs.ui.BreakFinishActivity;
import com.velterex.ccs.ui.BreakStartActivity;
import com.velterex.ccs.ui.DelayFinishActivity;
import com.velterex.ccs.ui.DropHookActivity;
import com.velterex.ccs.ui.FuelingStartActivity;
import com.velterex.ccs.ui.LayoverFinishActivity;
import com.velterex.ccs.ui.LookupLocationActivity;
import com.velterex.ccs.ui.OdometerActivity;
import com.velterex.ccs.ui.StopActivity;
import com.velterex.ccs.ui.SwitchTractorActivity;
import com.velterex.ccs.ui.TripActivity;
import com.velterex.ccs.ui.VIRListActivity;
import com.velterex.ccs.data.RLUManager;
import com.velterex.ccs.data.TrackManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ccsserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day's status and equipment changes from the trip menu. */
public class StatusChangeTest extends TripHarness {
    /**
     * Assigned by each test before any helper runs; line, menu, finishBreak, startDelay and
     * withoutGps all read it and would throw on null otherwise.
     */
    private TripActivity trip;

    /** Waits until the trip screen's status line reads the given status name. */
    private void line(int name) {
        TextView line = trip.findViewById(R.id.textTripStatus);
        // The expected text is resolved from resources, so the check follows the app's strings
        // rather than fixed English, and the name doubles as the wait label.
        waitFor(trip.getString(name), () -> line.getText().toString().equals(trip.getString(name)));
    }

    private void menu(int item) {
        menu(trip, item);
    }

    private void finishBreak() {
        // With a break running, the break item asks to end it; confirming sends BRK0 and the line
        // returns to on duty.
        menu(R.id.trip_menu_break);
        confirm();
        awaitRequest("BRK0");
        line(R.string.status_on_duty);
    }

    /** Starts a delay and opens its finish screen. */
    private DelayFinishActivity startDelay() {
        menu(R.id.trip_menu_delay);
        confirm();
        awaitRequest("DLY1");
        line(R.string.status_delay);
        // Choosing delay again while a delay runs opens the finish screen, whose intent is then
        // launched.
        menu(R.id.trip_menu_delay);
        return launch(DelayFinishActivity.class, nextStarted(trip, DelayFinishActivity.class));
    }

    @Test
    public void nothingStartsBeforeTheDay() {
        home = signIn("1001");
        trip = openTrip();
        // Clearing earlier started activities lets the null check below prove that the break item
        // started nothing.
        shadowOf(trip).clearNextStartedActivities();
        menu(R.id.trip_menu_break);
        // Before the day is started, the break item only shows an alert asking to start the day.
        assertEquals(trip.getString(R.string.msg_ask_start_day), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(trip).getNextStartedActivity());
    }

    @Test
    public void breakStartsAndFinishes() {
        trip = startedTrip();
        menu(R.id.trip_menu_break);
        launch(BreakStartActivity.class, nextStarted(trip, BreakStartActivity.class)).findViewById(R.id.btnLeftSubmit).performClick();
        // BRK1 carries the odometer as a parameter; 152400 is the trip's reading after
        // startedTrip.
        assertEquals("152400", awaitRequest("BRK1").param("Odometer"));
        // While on break the line shows label_break rather than one of the status_ strings.
        line(R.string.label_break);
        finishBreak();
    }

    @Test
    public void delayStartsAndFinishesWithAReason() {
        trip = startedTrip();
        DelayFinishActivity finish = startDelay();
        // The reason is picked by its spinner text and arrives as the reason parameter of DLY0.
        finish.setSpinnerValue(R.id.spinnerDelayReason, "Weather");
        finish.findViewById(R.id.btnLeftSubmit).performClick();
        assertEquals("Weather", awaitRequest("DLY0").param("reason"));
        line(R.string.status_on_duty);
        // The finish screen closes only after the reply is handled, so its finishing is waited for
        // rather than asserted at once.
        waitFor("finish screen closes", finish::isFinishing);
    }

    @Test
    public void driverActivityStartsAndFinishes() {
        trip = startedTrip();
        StopActivity stop = tapStop(trip, 1);   // after a pickup the driving status reads Driving
        menu(stop, R.id.action_stop_startLoad);
        // Starting the load finishes the stop screen, so the stop must be tapped again to reach
        // the finish-load item.
        waitFor("loading", stop::isFinishing);
        stop = tapStop(trip, 1);
        menu(stop, R.id.action_stop_finishLoad);
        waitFor("loaded", stop::isFinishing);
        // With the pickup loaded the trip reads Driving, the status the driver activity will later
        // return to.
        line(R.string.status_driving);
        menu(R.id.action_startActivity);
        ActivityStartActivity start = launch(ActivityStartActivity.class, nextStarted(trip, ActivityStartActivity.class));
        text(start, R.id.edActivityName, "Washing");
        start.findViewById(R.id.btnLeftSubmit).performClick();
        assertEquals("Washing", awaitRequest("ACT1").param("Name"));
        // The status is read straight from TripManager right after ACT1 is seen, not from the
        // status line.
        assertEquals(TripManager.Status_Activity, TripManager.getInstance().getStatus());
        menu(R.id.action_startActivity);
        confirm();
        // ACT0 names the activity it ends in its driverActivityName attribute, so the name typed
        // at the start is kept until the finish.
        assertTrue(awaitRequest("ACT0").xml.contains("driverActivityName=\"Washing\""));
        // Finishing the activity restores the earlier Driving status, not on duty.
        assertEquals(TripManager.Status_Driving, TripManager.getInstance().getStatus());
        line(R.string.status_driving);
    }

    @Test
    public void fuelingAtATypedPlaceStartsAndFinishes() {
        trip = startedTrip();
        seedFix();
        menu(R.id.action_startfueling);
        LookupLocationActivity lookup = launch(LookupLocationActivity.class, nextStarted(trip, LookupLocationActivity.class));
        ListView near = lookup.findViewById(R.id.listLocView);
        // The typed-place step waits until the nearby list has loaded, so that list's later
        // arrival cannot undo the switch.
        waitFor("nearby places", () -> near.getCount() > 0);
        lookup.findViewById(R.id.btnLocUndefined).performClick();
        // Idling the main looper lets the switch to the typed-place form finish before its fields
        // are filled.
        shadowOf(Looper.getMainLooper()).idle();
        text(lookup, R.id.edLocEditName, "Petro Stop");
        text(lookup, R.id.edLocEditCity, "Milton");
        lookup.setSpinnerValue(R.id.spinnerLocEditProvince, "Ontario");
        // onBtnNext is called directly with a null view to move on to the fueling start screen.
        lookup.onBtnNext(null);
        FuelingStartActivity start = launch(FuelingStartActivity.class, nextStarted(lookup, FuelingStartActivity.class));
        // The chosen place is shown as name, city and province joined by commas with no spaces.
        assertEquals("Petro Stop,Milton,Ontario", ((TextView) start.findViewById(R.id.textViewFuelingLocation)).getText().toString());
        start.findViewById(R.id.btnLeftSubmit).performClick();
        // FUEL1 sends the typed name and province as separate parameters.
        StubServer.Request fuel = awaitRequest("FUEL1");
        assertEquals("Petro Stop", fuel.param("Name"));
        assertEquals("Ontario", fuel.param("Province"));
        line(R.string.status_fueling);
        menu(R.id.action_startfueling);
        confirm();
        awaitRequest("FUEL0");
        line(R.string.status_on_duty);
    }

    @Test
    public void layoverStartsIsKeptAndFinishes() {
        trip = startedTrip();
        menu(R.id.action_startlayover);
        confirm();
        awaitRequest("LAY1");
        line(R.string.status_lay_over);
        // The layover is also written to shared preferences under status, which this reads back
        // with 0 as the absent default.
        assertEquals(TripManager.Status_Layover, BaseSignInActivity.getSharedPreferences(Configuration.StorageName).getInt("status", 0));
        menu(R.id.action_startlayover);
        // Selecting layover again opens its finish screen directly, with no confirmation first.
        LayoverFinishActivity finish = launch(LayoverFinishActivity.class, nextStarted(trip, LayoverFinishActivity.class));
        finish.findViewById(R.id.btnLeftSubmit).performClick();
        assertTrue(awaitRequest("LAY0").xml.contains("eventtype=\"LAY0\""));
        line(R.string.status_on_duty);
        waitFor("finish screen closes", finish::isFinishing);
    }

    /** Without a fix the driver goes on without GPS and types the place. */
    private <T extends BaseActivity> T withoutGps(int item, Class<T> screen) {
        menu(item);
        // The confirmation taken after the menu item is the one that goes on without a fix,
        // leading to the given screen.
        confirm();
        T activity = launch(screen, nextStarted(trip, screen));
        // Street, city, province and country are typed because no fix fills them; the city later
        // appears in the HOOKTR request.
        text(activity, R.id.edLocEditStreetAddress, "5 Terminal Rd");
        text(activity, R.id.edLocEditCity, "Mississauga");
        activity.setSpinnerValue(R.id.spinnerLocEditProvince, "Ontario");
        text(activity, R.id.edLocEditCountry, "Canada");
        return activity;
    }

    @Test
    public void dropAndHookTrailerThenInspect() {
        trip = startedTrip();
        DropHookActivity drop = withoutGps(R.id.trip_menu_drop_hook, DropHookActivity.class);
        ((RadioButton) drop.findViewById(R.id.radioDrop)).setChecked(true);
        drop.findViewById(R.id.btnLeftSubmit).performClick();
        // The dropped trailer is the trip's current one, which the drop then clears.
        assertEquals("TL40", awaitRequest("DROPTR").param("Trailer"));
        waitFor("drop saved", drop::isFinishing);
        // After a drop or a hook the inspection list opens with the Trailer flag set.
        assertTrue(nextStarted(drop, VIRListActivity.class).getBooleanExtra("Trailer", false));
        assertEquals("", TripManager.getInstance().getTrailerNum());
        // The same helper opens the screen again; with no trailer left, hooking the typed number
        // makes it the trip's trailer.
        DropHookActivity hook = withoutGps(R.id.trip_menu_drop_hook, DropHookActivity.class);
        ((RadioButton) hook.findViewById(R.id.radioHook)).setChecked(true);
        text(hook, R.id.edDropHookTrailer, "TL41");
        hook.findViewById(R.id.btnLeftSubmit).performClick();
        assertEquals("Mississauga", awaitRequest("HOOKTR").param("City"));
        waitFor("hook saved", hook::isFinishing);
        assertTrue(nextStarted(hook, VIRListActivity.class).getBooleanExtra("Trailer", false));
        assertEquals("TL41", TripManager.getInstance().getTrailerNum());
    }

    @Test
    public void switchTractorThenInspect() {
        trip = startedTrip();
        SwitchTractorActivity sw = withoutGps(R.id.trip_menu_switch_tractor, SwitchTractorActivity.class);
        text(sw, R.id.edSwitchTractorOdom1, "152400");
        text(sw, R.id.edSwitchTractorNumNew, "TR8");
        text(sw, R.id.edSwitchTractorOdomNew, "98000");
        sw.findViewById(R.id.btnLeftSubmit).performClick();
        StubServer.Request r = awaitRequest("SWITCHP");
        // orTractor is the tractor being left, and the new tractor's typed reading goes out as
        // nOdometer.
        assertEquals("TR7", r.param("orTractor"));
        assertEquals("98000", r.param("nOdometer"));
        waitFor("switch saved", sw::isFinishing);
        // The default of true makes the check fail if the extra is missing, so a switch must set
        // Trailer to false explicitly.
        assertFalse(nextStarted(sw, VIRListActivity.class).getBooleanExtra("Trailer", true));
        assertEquals("TR8", TripManager.getInstance().getTractorNum());
        // The trip's odometer now follows the new tractor's reading, 98000, not the old one.
        assertEquals(98000, TripManager.getInstance().getOdometer());
    }

    @Test
    public void logOdometer() {
        trip = startedTrip();
        // Cleared so that awaitRequest finds this LOGOD and not any earlier one.
        server.clearRequests();
        menu(R.id.trip_menu_log_odometer);
        OdometerActivity odo = launch(OdometerActivity.class, nextStarted(trip, OdometerActivity.class));
        text(odo, R.id.edOdometerValue, "152480");
        odo.findViewById(R.id.btnLeftSubmit).performClick();
        assertEquals("152480", awaitRequest("LOGOD").param("Odometer"));
        waitFor("odometer saved", odo::isFinishing);
        assertEquals(152480, TripManager.getInstance().getOdometer());
    }

    /** A hardware Enter in a notes field: the key goes down and comes up. */
    private static void pressEnter(Activity activity, int notes) {
        View field = activity.findViewById(notes);
        // Both the down and the up event are sent; callers count the requests to show the pair
        // saves only once.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void enterInTheNotesSavesOnce() {
        trip = startedTrip();
        menu(R.id.trip_menu_break);
        pressEnter(launch(BreakStartActivity.class, nextStarted(trip, BreakStartActivity.class)), R.id.edBreakStartNotes);
        awaitRequest("BRK1");
        // awaitReplies lets any second request arrive before counting, so a duplicate send on key
        // up would show as 2.
        awaitReplies();
        assertEquals(1, sent("BRK1"));
        line(R.string.label_break);
        finishBreak();
        DelayFinishActivity finish = startDelay();
        finish.setSpinnerValue(R.id.spinnerDelayReason, "Weather");
        pressEnter(finish, R.id.edDelayNotes);
        awaitRequest("DLY0");
        awaitReplies();
        assertEquals(1, sent("DLY0"));
    }

    @Test
    public void layoverFromTheStopScreenIsKept() {
        trip = startedTrip();
        StopActivity stop = tapStop(trip, 1);
        // Layover started from the stop screen's menu is stored in preferences the same way as
        // from the trip menu.
        menu(stop, R.id.action_startlayover);
        confirm();
        awaitRequest("LAY1");
        assertEquals(TripManager.Status_Layover, BaseSignInActivity.getSharedPreferences(Configuration.StorageName).getInt("status", 0));
    }

    /** The nearby places are listed once: when the list is shown again, and when the screen is recreated. */
    @Test
    public void nearbyPlacesAreListedOnce() {
        trip = startedTrip();
        seedFix();
        menu(R.id.action_startfueling);
        Intent started = nextStarted(trip, LookupLocationActivity.class);
        // Built through a controller rather than launch so the test can recreate and pause the
        // same activity.
        ActivityController<LookupLocationActivity> lookup = Robolectric.buildActivity(LookupLocationActivity.class, started).setup();
        waitFor("nearby places", () -> ((ListView) lookup.get().findViewById(R.id.listLocView)).getCount() > 0);
        awaitReplies();
        int places = ((ListView) lookup.get().findViewById(R.id.listLocView)).getCount();
        FragmentManager fragments = lookup.get().getFragmentManager();
        Fragment list = fragments.findFragmentById(R.id.frgmCont);
        // Detaching and re-attaching the list fragment shows the list again, which asks for nearby
        // places a second time; the count must not grow, so results replace rather than add.
        fragments.beginTransaction().detach(list).commit();
        fragments.executePendingTransactions();
        fragments.beginTransaction().attach(list).commit();
        fragments.executePendingTransactions();
        // Exactly two requests: one from the first showing and one from the re-attach.
        waitFor("asked again", () -> sent("getLocationsNearFix") == 2);
        awaitReplies();
        assertEquals(places, ((ListView) lookup.get().findViewById(R.id.listLocView)).getCount());
        lookup.recreate();
        // Recreation is allowed to ask more than once, so at least three requests are enough here.
        waitFor("asked again", () -> sent("getLocationsNearFix") >= 3);
        awaitReplies();
        // A single child in the container shows the recreated activity did not stack a second list
        // on top of the restored one.
        assertEquals(1, ((ViewGroup) lookup.get().findViewById(R.id.frgmCont)).getChildCount());
        assertEquals(places, ((ListView) lookup.get().findViewById(R.id.listLocView)).getCount());
        lookup.pause();
    }

    @Test
    public void finishScreensShowTheTimeLeft() {
        home = signIn("1001");
        BreakFinishActivity breakFinish = launch(BreakFinishActivity.class, new Intent());
        // 150000 ms is two and a half minutes and the text shows whole minutes: 150000 / 60000
        // gives 2.
        breakFinish.onDelayTimer(150000);
        assertEquals("Break will automatically end in 2 minutes",
                ((TextView) breakFinish.findViewById(R.id.actionbar_textview)).getText().toString());
        ActivityFinishActivity activityFinish = launch(ActivityFinishActivity.class, new Intent());
        // 30000 ms is under a minute, which switches to the less-than-one-minute wording; the
        // activity finish screen shares the break text.
        activityFinish.onDelayTimer(30000);
        assertEquals("Break will automatically end in less 1 minute",
                ((TextView) activityFinish.findViewById(R.id.actionbar_textview)).getText().toString());
    }

    @Test
    public void odometerWithADotSavedByHardwareEnterIsSentOnce() {
        trip = startedTrip();
        server.clearRequests();
        menu(R.id.trip_menu_log_odometer);
        OdometerActivity odo = launch(OdometerActivity.class, nextStarted(trip, OdometerActivity.class));
        // A dot typed in the odometer is dropped: 152.480 goes out as 152480 and is stored as that
        // number.
        text(odo, R.id.edOdometerValue, "152.480");
        EditText notes = odo.findViewById(R.id.edOdometerNotes);
        // onKeyDown and onKeyUp are called on the field directly, skipping dispatch, and the pair
        // must still produce a single LOGOD.
        notes.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        notes.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("152480", awaitRequest("LOGOD").param("Odometer"));
        waitFor("odometer saved", odo::isFinishing);
        awaitReplies();
        assertEquals(1, sent("LOGOD"));
        assertEquals(152480, TripManager.getInstance().getOdometer());
    }

    @Test
    public void switchTractorAtAPlaceWithoutProvinceKeepsTheEnteredLicence() {
        trip = startedTrip();
        seedFix();
        // A stored place at the last fix position, with a null province, pre-fills the switch
        // screen's city while the province is picked by hand.
        RLUManager.getInstance().insert(TrackManager.getInstance().getLastLat(), TrackManager.getInstance().getLastLon(),
                "1 Pier Rd", "Toronto", null, "CA", "1 Pier Rd, Toronto", "");
        menu(R.id.trip_menu_switch_tractor);
        SwitchTractorActivity sw = launch(SwitchTractorActivity.class, nextStarted(trip, SwitchTractorActivity.class));
        assertEquals("Toronto", ((TextView) sw.findViewById(R.id.edLocEditCity)).getText().toString());
        sw.setSpinnerValue(R.id.spinnerLocEditProvince, "Ontario");
        text(sw, R.id.edSwitchTractorLicense, "AB9999");
        text(sw, R.id.edSwitchTractorOdom1, "152400");
        text(sw, R.id.edSwitchTractorNumNew, "TR7");
        text(sw, R.id.edSwitchTractorOdomNew, "152410");
        sw.findViewById(R.id.btnLeftSubmit).performClick();
        // The leading space makes the match hit the license attribute itself, not another
        // attribute whose name ends in license.
        assertTrue(awaitRequest("SWITCHP").xml.contains(" license=\"AB9999\""));
        waitFor("switch saved", sw::isFinishing);
        // Pre-filling from the stored place must not overwrite the licence typed on the screen.
        assertEquals("AB9999", TripManager.getInstance().getTractorLicense());
    }
}
