/*
 * Drives the trip screen against a stub server. Each test signs a driver in or starts from a trip
 * whose day is already started, works the menus and child screens, and then checks two things: the
 * requests the server recorded, and what the screens and the TripManager singleton show
 * afterwards. Child screens are launched from the intents their parents recorded, and results go
 * back to parents by hand. Because TripManager is shared, a wait on its trip-changed flag only
 * means something if the flag is cleared first. Most UI checks wait on a named request or on the
 * replies before reading views.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.view.Menu;
import android.view.View;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.LocationAddress;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.ui.AdHocActivity;
import com.velterex.ccs.ui.AddActivityActivity;
import com.velterex.ccs.ui.AddStopActivity;
import com.velterex.ccs.ui.FilledSignInActivity;
import com.velterex.ccs.ui.FinishDayActivity;
import com.velterex.ccs.ui.LookupLocationActivity;
import com.velterex.ccs.ui.NearbyActivity;
import com.velterex.ccs.ui.StopActivity;
import com.velterex.ccs.ui.TripActivity;
import com.velterex.ccs.ui.VIRListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.stream.Collectors;

import ccsserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trip screen, its stops, the start and the end of the day. */
public class TripTest extends TripHarness {

    /**
     * Looks the list up on every call, so an assertion sees whatever adapter the activity holds
     * after a refresh or a show/hide toggle.
     */
    private static ListView stops(TripActivity trip) {
        return trip.findViewById(R.id.listTripStops);
    }

    private static String row(TripActivity trip, int position) {
        ListView list = stops(trip);
        // Builds the row from the adapter with no convertView, so it reads the text the adapter
        // renders at that position even if the row is not laid out on screen. The position must be
        // below the list's count.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    /** Refresh from the menu; the list follows once the reply is stored. */
    private void refresh(TripActivity trip) {
        // Without this reset, a flag left true by the earlier load would let the wait below pass
        // before this refresh's reply has been stored.
        TripManager.getInstance().setTripChanged(false);
        menu(trip, R.id.refreshTrip);
        awaitRequest("gettrip");
        waitFor("trip refreshed", () -> TripManager.getInstance().getTripChanged());
        awaitReplies();   // the work flows are applied after the trip is stored
    }

    @Test
    public void tripShowsStopsHidesCompletedAndRefreshes() {
        home = signIn("1001");
        TripActivity trip = openTrip();
        assertTrue(visible(trip, R.id.listTripStops));
        assertEquals(4, stops(trip).getCount());
        // The row text doubles as the failure message, so a failure shows what the first row
        // really reads. The completed stop is listed first, with COMPLETE at the end of its row.
        assertTrue(row(trip, 0), row(trip, 0).endsWith("COMPLETE"));
        menu(trip, R.id.show_hide_completed_stop);
        assertEquals(3, stops(trip).getCount());
        assertEquals("Northern Paper", ((Stop) stops(trip).getItemAtPosition(0)).customer);
        // The refresh runs while completed stops are hidden. The count must stay three after it,
        // so the hide choice survives the reload, and toggling again brings back all four.
        refresh(trip);
        assertEquals(3, stops(trip).getCount());
        menu(trip, R.id.show_hide_completed_stop);
        assertEquals(4, stops(trip).getCount());
    }

    @Test
    public void startDayAsksTheOdometerThenHomeOpensTheInspection() {
        home = signIn("1001");
        TripActivity trip = openTrip();
        startDay(trip);
        // Starting the day sends two requests in order: an odometer log, then START. Both carry
        // the odometer value typed in, and the START xml must be tagged as an SOD event.
        assertEquals("152400", awaitRequest("LOGOD").param("Odometer"));
        StubServer.Request start = awaitRequest("START");
        assertEquals("152400", start.param("Odometer"));
        assertTrue(start.xml.contains("eventtype=\"SOD\""));
        assertTrue(TripManager.getInstance().dayStarted());
        // The trip hands RESULT_OK back to its caller. Feeding that result into home is what makes
        // home open the inspection list with the DirectToInspection extra set.
        assertEquals(Activity.RESULT_OK, shadowOf(trip).getResultCode());
        shadowOf(home).receiveResult(new Intent(home, TripActivity.class), Activity.RESULT_OK, null);
        assertTrue(nextStarted(home, VIRListActivity.class).getBooleanExtra("DirectToInspection", false));
    }

    @Test
    public void stopDetailsThenPickupAndDeliveryStartAndFinish() {
        TripActivity trip = startedTrip();
        // Position 1 is the second stop, S2. Its details show the customer, the address, a tel:
        // link span on the phone text, the probill and the ordered skids formatted as 2.0.
        StopActivity stop = tapStop(trip, 1);
        assertEquals("Northern Paper", ((TextView) stop.findViewById(R.id.StopDetailsCustomer)).getText().toString());
        assertTrue(((TextView) stop.findViewById(R.id.StopDetailsAddress)).getText().toString().startsWith("25 Mill St"));
        Spanned phone = (Spanned) ((TextView) stop.findViewById(R.id.StopDetailsPhoneNumer)).getText();
        assertTrue(phone.getSpans(0, phone.length(), URLSpan.class)[0].getURL().startsWith("tel:(905) 555-0200"));
        assertTrue(((TextView) stop.findViewById(R.id.StopProbillBOL2)).getText().toString().contains("P1002"));
        assertEquals("2.0", ((TextView) stop.findViewById(R.id.edStopDetailsOSDSkidsOrdered)).getText().toString());
        // The map arrives through a callback, so it is stored in a one-element array that the
        // lambda can assign and the wait can poll.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) stop.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor("map", () -> map[0] != null);
        assertEquals("Northern Paper", map[0].getMarkers().get(0).getTitle());

        // Starting the load sends LOD1 with the stop id and type load, and the stop screen closes
        // itself. The trip row only reads INPROGRESS after a refresh.
        menu(stop, R.id.action_stop_startLoad);
        StubServer.Request lod1 = awaitRequest("LOD1");
        assertEquals("S2", lod1.param("stopID"));
        assertEquals("load", lod1.param("type"));
        waitFor("stop closes", stop::isFinishing);
        refresh(trip);
        assertTrue(row(trip, 1), row(trip, 1).endsWith("INPROGRESS"));

        // Reopening the same stop now allows finish load. The typed skids and odometer travel as
        // fields of LOD0, and TripManager marks stop 2 COMPLETE without any refresh.
        stop = tapStop(trip, 1);
        text(stop, R.id.edStopDetailsOSDSkidsRecieved, "2");
        text(stop, R.id.StopDetailsOdometer, "152450");
        menu(stop, R.id.action_stop_finishLoad);
        StubServer.Request lod0 = awaitRequest("LOD0");
        assertEquals("2", lod0.field("SkidsRecieved"));
        assertEquals("152450", lod0.field("Odometer"));
        waitFor("stop closes", stop::isFinishing);
        assertEquals("COMPLETE", TripManager.getInstance().getStopByNum("2").getStopStatus());

        // Clearing the recorded requests means the earlier LOD1 and LOD0 can't satisfy the awaits
        // that follow. Only the unload of the fourth stop, S4, can.
        server.clearRequests();
        stop = tapStop(trip, 3);
        // The menu is built by hand on a PopupMenu and passed through the activity's create and
        // prepare callbacks. This shows which actions this stop offers: unload but not load.
        Menu offered = new PopupMenu(stop, stop.findViewById(R.id.map)).getMenu();
        stop.onCreateOptionsMenu(offered);
        stop.onPrepareOptionsMenu(offered);
        assertTrue(offered.findItem(R.id.action_stop_startUnload).isVisible());
        assertFalse(offered.findItem(R.id.action_stop_startLoad).isVisible());
        menu(stop, R.id.action_stop_startUnload);
        assertEquals("unload", awaitRequest("LOD1").param("type"));
        waitFor("stop closes", stop::isFinishing);
        stop = tapStop(trip, 3);
        text(stop, R.id.edStopDetailsOSDPcsRecieved, "2");
        menu(stop, R.id.action_stop_finishUnload);
        lod0 = awaitRequest("LOD0");
        assertEquals("S4", lod0.param("stopID"));
        assertEquals("unload", lod0.param("type"));
        assertEquals("2", lod0.field("PcsRecieved"));
        waitFor("stop closes", stop::isFinishing);
    }

    @Test
    public void addStopIsSentAndTheTripShowsIt() {
        TripActivity trip = startedTrip();
        menu(trip, R.id.action_add_stop);
        // The add screen is started for a result. Its intent is kept so the result can be
        // delivered back to the trip later.
        ShadowActivity.IntentForResult toAdd = shadowOf(trip).getNextStartedActivityForResult();
        AddActivityActivity add = launch(AddActivityActivity.class, toAdd.intent);
        // Submitting the add screen moves on to the add-stop form.
        add.onSubmit(null);
        Intent toForm = nextStarted(add, AddStopActivity.class);
        AddStopActivity form = launch(AddStopActivity.class, toForm);
        // One submit button walks the form through three pages: pickup, then delivery, then
        // customer and reference. Only the third click sends adhocstop.
        text(form, R.id.edit_add_stop_pickup_location_name, "Dépôt Lévis");
        text(form, R.id.edit_add_stop_pickup_address, "1 rue Côté");
        text(form, R.id.edit_add_stop_pickup_city, "Lévis");
        form.setSpinnerValue(R.id.edit_add_stop_pickup_province, "Quebec");
        form.findViewById(R.id.button_add_stop_submit).performClick();
        text(form, R.id.edit_add_stop_delivery_location_name, "Entrepôt Québec");
        text(form, R.id.edit_add_stop_delivery_address, "2 rue Saint-Jean");
        text(form, R.id.edit_add_stop_delivery_city, "Québec");
        form.setSpinnerValue(R.id.edit_add_stop_delivery_province, "Quebec");
        form.findViewById(R.id.button_add_stop_submit).performClick();
        text(form, R.id.edit_add_stop_customer_name, "Épicerie Côté");
        text(form, R.id.edit_add_stop_reference_number, "R77");
        form.findViewById(R.id.button_add_stop_submit).performClick();
        // The delivery city reaches the request with its accents intact.
        assertEquals("Québec", awaitRequest("adhocstop").field("deliverycity"));
        waitFor("form closes", form::isFinishing);
        // Results travel back by hand, from form to add screen to trip, each with the child's
        // recorded result code. The trip then reloads with gettrip, and the list grows from four
        // stops to six.
        shadowOf(add).receiveResult(toForm, shadowOf(form).getResultCode(), null);
        shadowOf(trip).receiveResult(toAdd.intent, shadowOf(add).getResultCode(), null);
        awaitRequest("gettrip");
        waitFor("new stops listed", () -> stops(trip).getCount() == 6);
        assertEquals("Dépôt Lévis", ((Stop) stops(trip).getItemAtPosition(4)).customer);   // accented names come back as typed
        assertEquals("Entrepôt Québec", ((Stop) stops(trip).getItemAtPosition(5)).customer);
    }

    @Test
    public void adHocStopAtTheCurrentPlace() {
        TripActivity trip = startedTrip();
        // A fix is seeded before the lookup screen opens, so its nearby search has a position to
        // use.
        seedFix();
        menu(trip, R.id.action_addhoc);
        LookupLocationActivity lookup = launch(LookupLocationActivity.class, nextStarted(trip, LookupLocationActivity.class));
        ListView near = lookup.findViewById(R.id.listLocView);
        waitFor("nearby places", () -> near.getCount() > 0);
        assertEquals("FreshMart Store 12", ((LocationAddress) near.getItemAtPosition(0)).Name);
        // Undefined location switches the lookup to customer search. The action bar title only
        // changes once the main looper has run the switch.
        lookup.findViewById(R.id.btnLocUndefined).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Select Customer", ((TextView) lookup.getActionBar().getCustomView().findViewById(R.id.actionbar_textview)).getText());
        text(lookup, R.id.editTextCustomerName, "fresh");
        lookup.findViewById(R.id.btnCustomerSearch).performClick();
        ListView customers = lookup.findViewById(R.id.listCustomerView);
        waitFor("customers", () -> customers.getCount() > 0);
        // Picking the first customer opens the ad hoc form. The app then sends RLU, whose rlu
        // field must hold the coordinate checked here, and fills the street and province from the
        // reply.
        customers.performItemClick(null, 0, 0);
        AdHocActivity adhoc = launch(AdHocActivity.class, nextStarted(lookup, AdHocActivity.class));
        assertTrue(awaitRequest("RLU").field("rlu").contains("43.64412"));
        waitFor("address from RLU", () -> adhoc.getTextValue(R.id.edAdHocStreetAddress).equals("800 King St W"));
        assertEquals("Ontario", adhoc.getSpinnerValue(R.id.spinnerAdHocProvince));
        adhoc.findViewById(R.id.btnAdHocSubmit).performClick();
        assertTrue(awaitRequest("AdHocStop").xml.contains("<Name>FreshMart Stores</Name>"));
        // Submitting sends AdHocStop named after the customer, and the trip grows from four stops
        // to five.
        waitFor("stop listed", () -> stops(trip).getCount() == 5);
    }

    @Test
    public void finishDaySignsOutToTheSignIn() {
        TripActivity trip = startedTrip();
        menu(trip, R.id.finishday);
        // Finish day asks for confirmation before it opens the finish screen.
        confirm();
        FinishDayActivity finish = launch(FinishDayActivity.class, nextStarted(trip, FinishDayActivity.class));
        text(finish, R.id.edFinishDayOdometerValue, "152600");
        finish.findViewById(R.id.btnLeftSubmit).performClick();
        // Finish carries the typed odometer, and LGT follows. The screen then closes onto the
        // sign-in screen, and TripManager ends in the not-logged status.
        assertEquals("152600", awaitRequest("Finish").param("Odometer"));
        awaitRequest("LGT");
        waitFor("back to sign-in", finish::isFinishing);
        nextStarted(finish, FilledSignInActivity.class);
        assertEquals(TripManager.Status_NotLogged, TripManager.getInstance().getStatus());
    }

    @Test
    public void nearbyListsThePlacesAroundTheFix() {
        home = signIn("1001");
        TripActivity trip = openTrip();
        seedFix();
        menu(trip, R.id.action_nearby);
        NearbyActivity nearby = launch(NearbyActivity.class, nextStarted(trip, NearbyActivity.class));
        // The nearby request sends the seeded fix's longitude as its long parameter.
        assertEquals("-79.40187", awaitRequest("getLocationsNearFix").param("long"));
        ListView list = nearby.findViewById(R.id.listNearby);
        // The adapter stays null until the places arrive, so it is checked before the count.
        waitFor("places", () -> list.getAdapter() != null && list.getCount() > 0);
        assertEquals("FreshMart Store 12", ((LocationAddress) list.getItemAtPosition(0)).Name);
    }

    @Test
    public void refreshAnsweredWithAnErrorKeepsTheTrip() {
        home = signIn("1001");
        TripActivity trip = openTrip();
        Configuration.getInstance().setDriverNum("1099");   // the office no longer knows the driver
        menu(trip, R.id.refreshTrip);
        awaitRequest("gettrip");
        // Draining the replies lets the error answer be handled before counting. The four stops
        // loaded earlier must still be there.
        awaitReplies();
        assertEquals(4, TripManager.getInstance().getCount());
    }

    private static Set<Thread> timers() {
        // java.util.Timer names its threads Timer- followed by a number, so this collects every
        // live timer thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void stopScreenTimerEndsWithTheScreen() {
        TripActivity trip = startedTrip();
        // The click only records the started intent. The activity is built by hand afterwards, so
        // the timer threads that existed before it can be taken first.
        stops(trip).performItemClick(null, 1, 1);
        Set<Thread> before = timers();
        ActivityController<StopActivity> stop = Robolectric.buildActivity(StopActivity.class, nextStarted(trip, StopActivity.class)).setup();
        Set<Thread> started = timers();
        // What remains are the threads started while the stop screen was set up. There must be at
        // least one, and every one must end after pause, stop and destroy.
        started.removeAll(before);
        assertFalse(started.isEmpty());
        stop.pause().stop().destroy();
        waitFor("the stop screen's timer ends", () -> started.stream().noneMatch(Thread::isAlive));
    }

    /** Waits until a request's thread has posted its result to the main looper, leaving it unrun. */
    private static void awaitPosted(String what) {
        long end = System.currentTimeMillis() + 20000;
        // While the looper is idle, nothing has been posted yet. The loop returns as soon as
        // something is queued, without running it, and fails once the 20000 ms deadline passes.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                // Sleeping gives the background thread time to post. An interrupt is rethrown
                // unchecked, so the test fails instead of looping on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void customerSearchWithNoTextAndLeftBeforeItsResults() {
        home = signIn("1001");
        ActivityController<LookupLocationActivity> controller = Robolectric.buildActivity(LookupLocationActivity.class,
                new Intent().putExtra("isAddHoc", true)).setup();
        LookupLocationActivity lookup = controller.get();
        lookup.findViewById(R.id.btnLocUndefined).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lookup.findViewById(R.id.btnCustomerSearch).performClick();   // nothing typed
        // An empty search must leave the list shown and no progress bar spinning.
        assertTrue(visible(lookup, R.id.listCustomerView));
        assertFalse(visible(lookup, R.id.progressBarCustomer));
        awaitReplies();
        text(lookup, R.id.editTextCustomerName, "fresh");
        lookup.findViewById(R.id.btnCustomerSearch).performClick();
        // Returning while the accounts result is queued but not yet run means destroying the
        // screen makes that result arrive after the screen is gone. The final idle runs it, and
        // the test passes only if that throws nothing.
        awaitPosted("the accounts");
        controller.pause().stop().destroy();   // the driver left the screen before the results showed
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unloadingAStopThatAsksASignatureShowsItsSection() {
        TripActivity trip = startedTrip();
        StopActivity stop = tapStop(trip, 2);   // S3 asks for a signature, not for temperatures
        // Opening the stop fetches damage reasons, and they must be held locally before the unload
        // starts.
        awaitRequest("getdamagereason");
        waitFor("damage reasons", () -> TripManager.getInstance().isDamageReasonLocalValid());
        menu(stop, R.id.action_stop_startUnload);
        waitFor("unloading", stop::isFinishing);
        // After the unload starts, the reopened S3 shows the signature section and leaves out the
        // temperature section.
        stop = tapStop(trip, 2);
        assertEquals(View.VISIBLE, stop.findViewById(R.id.gridLoadFinishDetailsSign).getVisibility());
        assertEquals(View.GONE, stop.findViewById(R.id.gridLoadFinishDetailsTemp).getVisibility());
    }

    private static long showingDialogs() {
        // Only dialogs that are still showing count; ones that were shown and then dismissed are
        // left out.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    @Test
    public void waitingDialogDismissedRightAfterItIsShownGoes() {
        TripActivity trip = startedTrip();
        StopActivity stop = tapStop(trip, 1);
        // Replies are drained first, so dialogs raised while loading the stop have settled before
        // the baseline is taken.
        awaitReplies();
        long showing = showingDialogs();
        // Showing and at once dismissing the waiting dialog on both screens must leave the showing
        // count unchanged, even after queued work has run.
        trip.showWaiting();
        trip.dismissWaiting();
        stop.showWaiting();
        stop.dismissWaiting();
        awaitReplies();
        assertEquals(showing, showingDialogs());
    }
}
