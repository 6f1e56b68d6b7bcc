/*
 * Covers the day's timesheet: loading it after a day is started, listing and editing its events,
 * keeping trip notes, and submitting at the end of the day. It also covers the hours-of-service
 * data (HOS, HOSDay, HOSVehicle) stored in SQLite from the timesheet reply. startedTrip builds the
 * started day through the trip menu and the odometer screen. openTimesheet waits for the action
 * button to become enabled as the sign that the reply was loaded, and tests then read
 * TimesheetManager directly to match list rows with records. HOS is a singleton, which tests reset
 * by reflection to force a reload from the database.
 */
package com.velterex.ccs;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.HOS;
import com.velterex.ccs.data.HOSDay;
import com.velterex.ccs.data.HOSStatus;
import com.velterex.ccs.data.HOSVehicle;
import com.velterex.ccs.data.SQLDb;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.ui.DelayFinishActivity;
import com.velterex.ccs.ui.HomeActivity;
import com.velterex.ccs.ui.OdometerActivity;
import com.velterex.ccs.ui.TimesheetActivity;
import com.velterex.ccs.ui.TimesheetEditActivity;
import com.velterex.ccs.ui.TripActivity;
import com.velterex.ccs.data.TruckInfo;
import com.velterex.ccs.ui.DropHookActivity;
import com.velterex.ccs.ui.TimesheetStartEndEditActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.StringReader;
import java.lang.reflect.Field;

import ccsserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;

/** The day's timesheet, editing one event, and hours of service. */
public class TimesheetTest extends AppHarness {

    /**
     * Collects the text of every TextView under a view, depth first, each followed by a newline,
     * so a row or table can be searched with contains. A TextView, EditText included, ends the
     * descent, and a view that is neither gives an empty string.
     */
    private static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** Signs in, starts the day from the trip screen (odometer with a note first) and opens the trip again. */
    private TripActivity startedTrip() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.layout_home_trip).performClick();
        TripActivity trip = launch(TripActivity.class, nextStarted(home, TripActivity.class));
        // The first startDay selection opens the odometer screen; once the reading is saved, the
        // same item starts the day and finishes the trip screen.
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.startDay));
        OdometerActivity odo = launch(OdometerActivity.class, nextStarted(trip, OdometerActivity.class));
        ((EditText) odo.findViewById(R.id.edOdometerValue)).setText("152400");
        ((EditText) odo.findViewById(R.id.edOdometerNotes)).setText("Yard gate");
        odo.findViewById(R.id.btnLeftSubmit).performClick();
        waitFor("odometer closes", odo::isFinishing);
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.startDay));
        waitFor("day started", trip::isFinishing);
        // The trip screen finished when the day started, so it is opened again from home.
        home.findViewById(R.id.layout_home_trip).performClick();
        return launch(TripActivity.class, nextStarted(home, TripActivity.class));
    }

    private TimesheetActivity openTimesheet(TripActivity trip) {
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.action_viewtimesheet));
        TimesheetActivity ts = launch(TimesheetActivity.class, nextStarted(trip, TimesheetActivity.class));
        // The action button turning enabled is the only load signal used; the GetTimesheet reply
        // must have been handled by then.
        waitFor("timesheet loaded", () -> ts.findViewById(R.id.btnAction).isEnabled());
        return ts;
    }

    private static View row(TimesheetActivity ts, int position) {
        ListView list = ts.findViewById(R.id.listViewTimesheet);
        // Rows are built straight from the adapter with no view to recycle, so each call returns a
        // fresh view.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void tripMenuShowsTodaysTimesheetAndKeepsTheNotes() {
        TripActivity trip = startedTrip();
        TimesheetActivity ts = openTimesheet(trip);
        // GetTimesheet asks for the timesheet whose id Configuration holds.
        assertEquals(Configuration.getInstance().TimeSheetID, awaitRequest("GetTimesheet").param("TimesheetID"));
        String summary = texts(ts.findViewById(R.id.ViewTimesheetSummaryTable));
        // Each value is matched together with its trailing newline from texts, so it must be the
        // whole text of one view.
        assertTrue(summary, summary.contains("T100\n") && summary.contains("main\n") && summary.contains("1001\n") && summary.contains("Ann Lee\n"));
        // Top-bar button 2 shows the events list; button 3, used below, shows the trip notes
        // field.
        ts.onTopbar2Clicked(null);
        assertTrue(visible(ts, R.id.listViewTimesheet));
        // the server's events of this timesheet (sign-in, odometer, start day) without the sign-in start event
        assertEquals(2, ((ListView) ts.findViewById(R.id.listViewTimesheet)).getAdapter().getCount());
        String odometer = texts(row(ts, 0));
        // The odometer row shows the reading, the trip's tractor and the note typed when the day
        // started.
        assertTrue(odometer, odometer.startsWith("Log odometer\n") && odometer.contains("152400") && odometer.contains("Truck #: TR7\nNotes: Yard gate"));
        assertTrue(texts(row(ts, 1)).startsWith("Start day\n"));
        ts.onTopbar3Clicked(null);
        ((EditText) ts.findViewById(R.id.edTripNotes)).setText("Gate code 4411");
        ts.findViewById(R.id.btnAction).performClick();
        // Saving the notes closes the timesheet at once and stores them in TripManager; reopening
        // fills the field from them.
        assertTrue(ts.isFinishing());
        assertEquals("Gate code 4411", TripManager.getInstance().getTripNotes());
        assertEquals("Gate code 4411", ((EditText) openTimesheet(trip).findViewById(R.id.edTripNotes)).getText().toString());
    }

    @Test
    public void rowButtonsOpenTheEditScreenWhichResendsTheEvent() {
        TripActivity trip = startedTrip();
        TimesheetActivity ts = openTimesheet(trip);
        ts.onTopbar2Clicked(null);
        // Record 0 backs row 0, the odometer event, and its id is compared with the update request
        // later.
        String eventID = ((TSRecord) TimesheetManager.getInstance().get(0)).driverTSEventID;
        // Insert passes only the row's time, and the edit screen closes at once without an event id
        row(ts, 0).findViewById(R.id.btnTimesheetInsert).performClick();
        assertTrue(launch(TimesheetEditActivity.class, nextStarted(ts, TimesheetEditActivity.class)).isFinishing());
        row(ts, 0).findViewById(R.id.btnTimesheetEdit).performClick();
        TimesheetEditActivity edit = launch(TimesheetEditActivity.class, nextStarted(ts, TimesheetEditActivity.class));
        assertFalse(edit.isFinishing());
        assertEquals("152400", ((EditText) edit.findViewById(R.id.edTSOdometer)).getText().toString());
        assertEquals("Yard gate", ((EditText) edit.findViewById(R.id.edTSNotes)).getText().toString());
        assertTrue(((TextView) edit.findViewById(R.id.textViewTSTime)).getText().toString().startsWith("Report Time: "));
        // Cleared so that the awaited update is the one sent by this submit.
        server.clearRequests();
        edit.findViewById(R.id.btnLeftSubmit).performClick();
        assertTrue(edit.isFinishing());
        StubServer.Request update = awaitRequest("updatetimesheetevent");
        // updatetimesheetevent names the edited event by DriverTimesheetEventID and carries its
        // type and notes in the XML.
        assertEquals(eventID, update.param("DriverTimesheetEventID"));
        assertTrue(update.xml, update.xml.contains("eventtype=\"ODO\"") && update.xml.contains("tsnotes=\"Yard gate\""));
        // the server replaced that event: the list reloads with the same two rows
        TimesheetActivity again = openTimesheet(trip);
        assertEquals(2, ((ListView) again.findViewById(R.id.listViewTimesheet)).getAdapter().getCount());
        assertEquals(eventID, ((TSRecord) TimesheetManager.getInstance().get(0)).driverTSEventID);
    }

    @Test
    public void timesheetReplyStoresHoursOfServiceAndSevenDaysAddsToday() throws Exception {
        TripActivity trip = startedTrip();
        openTimesheet(trip);
        Field instance = HOS.class.getDeclaredField("_instance");   // a fresh HOS reads SQLite
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new HOS that reads
        // what the timesheet reply stored.
        instance.set(null, null);
        HOS hos = HOS.getInstance();
        assertTrue(hos.CycleResetUTC > 0 && hos.ShiftResetUTC > 0);
        // Before today is added HOS holds a single day, the one taken from the reply.
        assertEquals(1, hos.days.size());
        HOSDay yesterday = hos.days.get(0);
        assertTrue(yesterday.isInspected());
        assertTrue(yesterday.getStatuses().stream().anyMatch(s -> s.status == HOSStatus.Driving && "Mississauga".equals(s.city)));
        HOSVehicle tractor = yesterday.findVehicle("TR7");
        assertEquals(HOSVehicle.TRACTOR, tractor.type);
        // 152300 is that day's last reading for TR7, below the 152400 logged today.
        assertEquals(152300, tractor.getEndOdometer());

        // action_hos7 adds today to HOS from the timesheet records.
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.action_hos7));
        TSRecord startDay = TimesheetManager.getInstance().getSorted().stream().filter(r -> r.activity == TSRecord.StartDay).findFirst().get();
        // The start-day record's time is converted with HOS's time-zone offset so it can be
        // compared with today's bounds and status times.
        long local = startDay.timeLocal(hos.TZOffset());
        HOSDay today = hos.getCurDay();
        assertTrue(today.timeInside(local));
        // Starting the day appears as an OnDuty status at exactly that local time.
        assertTrue(today.getStatuses().stream().anyMatch(s -> s.status == HOSStatus.OnDuty && s.eventTime == local));
        assertEquals(152400, today.findVehicle("TR7").getEndOdometer());
        // Today is the second day held, after the reply's one.
        assertEquals(2, hos.days.size());
    }

    /** Parses the EventData of an event as RecordsHandler does with the server's timesheet. */
    private static TSRecord reparsed(TSRecord record) throws Exception {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(record.generateQueryXml(true)));
        // Events are skipped until the EventData start tag, where the TSRecord parser constructor
        // expects to begin.
        while (xpp.next() != XmlPullParser.START_TAG || !xpp.getName().equals("EventData"))
            ;
        return new TSRecord(xpp);
    }

    @Test
    public void sentEventsReadBackTheSame() throws Exception {
        TSRecord hook = new TSRecord(TSRecord.DropHook, "", "5 Terminal Rd", "", "Mississauga", "Ontario", "", "Canada");
        hook.dropHookType = TSRecord.HOOK;
        hook.trailerNum = "TL41";
        hook.orTractor = "TR7";
        // Splitting on " unit=" gives one piece more than the matches, so this asserts the
        // attribute appears exactly once.
        assertEquals(1, hook.generateQueryXml(true).split(" unit=").length - 1);
        TSRecord read = reparsed(hook);
        assertEquals(TSRecord.DropHook, read.activity);
        assertEquals(TSRecord.HOOK, read.dropHookType);
        assertEquals("TL41", read.trailerNum);
        assertEquals("TR7", read.orTractor);
        // Read back, the hook must produce the same HOOKTR event type it was sent with.
        assertTrue(read.generateQueryXml(true).contains("eventtype=\"HOOKTR\""));

        TSRecord deliver = new TSRecord(TSRecord.StartUnLoad);
        deliver.loadType = "Deliver";
        // Parsing twice shows the load type survives more than one round trip.
        read = reparsed(reparsed(deliver));
        assertEquals(TSRecord.StartUnLoad, read.activity);
        assertEquals("Deliver", read.loadType);

        // An AdHoc record with no other fields set still keeps its type.
        assertEquals(TSRecord.AdHoc, reparsed(new TSRecord(TSRecord.AdHoc)).activity);
    }

    @Test
    public void todayInHoursOfServiceRunsToNowIsStoredAndSentForInspection() throws Exception {
        TripActivity trip = startedTrip();
        openTimesheet(trip);
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.action_hos7));
        HOS hos = HOS.getInstance();
        HOSDay today = hos.getCurDay();
        // Today's last status has an end time set, so it runs up to now instead of staying open.
        assertTrue(today.getStatuses().lastElement().eventEndTime > 0);
        long tractorTime = today.findVehicle("TR7").eventTime;
        hos.SaveToDB();
        Field instance = HOS.class.getDeclaredField("_instance");   // read back from SQLite
        instance.setAccessible(true);
        instance.set(null, null);
        hos = HOS.getInstance();
        // After saving and reloading, the latest revision for today's start date gives TR7 the
        // same event time.
        assertEquals(tractorTime, hos.findLastRevision(today.startDayDate).findVehicle("TR7").eventTime);
        // Cleared so awaitRequest finds the HOS request sent by inspection.
        server.clearRequests();
        hos.inspection();
        // inspection sends the HOS XML with the inspected flag set to Y.
        assertTrue(awaitRequest("HOS").xml.contains("<inspected type=\"Boolean\">Y</inspected>"));
    }

    @Test
    public void aNewerDatabaseIsMadeAgainFromTheAppsSql() {
        Context app = RuntimeEnvironment.getApplication();
        // A database with version 2 is left under the app's file name; SQLDb must recreate it from
        // its own SQL so the HOSDay table exists again.
        SQLiteDatabase newer = app.openOrCreateDatabase("ccs.db", Context.MODE_PRIVATE, null);
        newer.setVersion(2);
        newer.close();
        Cursor days = new SQLDb(app).query("SELECT * FROM HOSDay");
        assertNotNull(days);
        // Closing the cursor releases the database for later tests.
        days.close();
    }

    /** A delay carries no odometer: its row shows none, also in the odometer row's recycled view. */
    @Test
    public void recycledRowShowsItsOwnOdometer() {
        TripActivity trip = startedTrip();
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.trip_menu_delay));
        // The delay is confirmed through the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitRequest("DLY1");
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.trip_menu_delay));
        DelayFinishActivity finish = launch(DelayFinishActivity.class, nextStarted(trip, DelayFinishActivity.class));
        finish.setSpinnerValue(R.id.spinnerDelayReason, "Weather");
        finish.findViewById(R.id.btnLeftSubmit).performClick();
        awaitRequest("DLY0");
        waitFor("delay finished", finish::isFinishing);
        TimesheetActivity ts = openTimesheet(trip);
        ts.onTopbar2Clicked(null);
        int delay = 0;
        // The first record with an empty odometer is the delay; if none existed, get would run
        // past the list.
        while (!((TSRecord) TimesheetManager.getInstance().get(delay)).odometer.isEmpty())
            delay++;
        ListView list = ts.findViewById(R.id.listViewTimesheet);
        View odometerRow = list.getAdapter().getView(0, null, list);
        assertEquals("152400", ((TextView) odometerRow.findViewById(R.id.text_Timesheet_odometer)).getText().toString());
        // Passing the odometer row as the convertView recycles it for the delay row, so the
        // adapter must overwrite the old reading with empty text.
        View recycled = list.getAdapter().getView(delay, odometerRow, list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.text_Timesheet_odometer)).getText().toString());
    }

    /** A hardware Enter in the finish-day notes (key down, key up) is one submit attempt. */
    @Test
    public void enterInTheFinishDayNotesSubmitsOnce() {
        startedTrip();
        // The finish-day extras, empty notes and odometer 152400, open the timesheet for
        // submitting the day.
        Intent finishDay = new Intent(RuntimeEnvironment.getApplication(), TimesheetActivity.class)
                .putExtra("finishDayNotes", "").putExtra("finishDayOdometer", "152400");
        TimesheetActivity ts = launch(TimesheetActivity.class, finishDay);
        waitFor("timesheet loaded", () -> ts.findViewById(R.id.btnAction).isEnabled());
        ts.onTopbar3Clicked(null);
        View notes = ts.findViewById(R.id.edTripNotes);
        notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        awaitRequest("submittimesheet");
        awaitReplies();
        // Neither the msg_request_no_finish toast nor a second submittimesheet may follow from the
        // key pair.
        assertFalse(ShadowToast.showedToast(ts.getString(R.string.msg_request_no_finish)));
        assertEquals(1, sent("submittimesheet"));
    }

    @Test
    public void dropEventSavesAndAnEventNotFoundIsNotSaved() {
        TripActivity trip = startedTrip();
        trip.onOptionsItemSelected(new RoboMenuItem(R.id.trip_menu_drop_hook));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // on without GPS
        // Idling lets the dialog's action start the drop screen before nextStarted reads it.
        shadowOf(Looper.getMainLooper()).idle();
        DropHookActivity drop = launch(DropHookActivity.class, nextStarted(trip, DropHookActivity.class));
        ((EditText) drop.findViewById(R.id.edLocEditStreetAddress)).setText("5 Terminal Rd");
        ((EditText) drop.findViewById(R.id.edLocEditCity)).setText("Mississauga");
        drop.setSpinnerValue(R.id.spinnerLocEditProvince, "Ontario");
        ((EditText) drop.findViewById(R.id.edLocEditCountry)).setText("Canada");
        ((RadioButton) drop.findViewById(R.id.radioDrop)).setChecked(true);
        drop.findViewById(R.id.btnLeftSubmit).performClick();
        awaitRequest("DROPTR");
        waitFor("drop saved", drop::isFinishing);
        openTimesheet(trip);
        TSRecord dropped = TimesheetManager.getInstance().getSorted().stream().filter(r -> r.activity == TSRecord.DropHook).findFirst().get();
        server.clearRequests();
        // Launched directly with the event's id as tsrecordNum, the edit screen sends an update
        // for that event on submit.
        TimesheetEditActivity edit = launch(TimesheetEditActivity.class, new Intent().putExtra("tsrecordNum", dropped.driverTSEventID));
        edit.findViewById(R.id.btnLeftSubmit).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(dropped.driverTSEventID, awaitRequest("updatetimesheetevent").param("DriverTimesheetEventID"));

        edit = launch(TimesheetEditActivity.class, new Intent().putExtra("tsrecordNum", "no such event"));
        edit.findViewById(R.id.btnLeftSubmit).performClick();
        // An id that matches no record leaves the edit screen open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void wrongOdometerRowInTheStartEndEditKeepsTheTimesAndTrucks() {
        signIn("1001");
        TimesheetManager tm = TimesheetManager.getInstance();
        long started = tm.getRevisedTripStarted();
        // The trip ends eight hours after it started: 8 × 3,600,000 ms.
        long ended = started + 8 * 3600000L;
        tm.setRevisedTripEnded(ended);
        TruckInfo truck = new TruckInfo();
        truck.truckNumber = "TR7";
        truck.startOdometer = 152400;
        truck.endOdometer = 152600;
        tm.insertRevisedTruckInfo(truck);
        TimesheetStartEndEditActivity edit = launch(TimesheetStartEndEditActivity.class, new Intent());
        TimePicker start = edit.findViewById(R.id.timePickerTripStartTime);
        // The start minute moves 30 on, wrapping at 60 so it stays in range: 45 becomes 15.
        start.setCurrentMinute((start.getCurrentMinute() + 30) % 60);
        ((EditText) edit.findViewById(R.id.ed_end_Odometer0)).setText("152300");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.timesheet_edit_save));
        assertFalse(edit.isFinishing());
        // A refused save leaves the revised start, end and truck list as they were.
        assertEquals(started, tm.getRevisedTripStarted());
        assertEquals(ended, tm.getRevisedTripEnded());
        assertEquals(1, tm.getRevisedTruckListCount());
        assertEquals(152600, tm.getRevisedTruckInfoByIndex(0).endOdometer);
    }
}
