/*
 * Exercises the vehicle inspection screens against the stub server. It covers opening the list
 * from home; adding an inspection through its dialog, the defect picker and the damage-photo
 * screen; editing and deleting reports; and the service that uploads saved inspections later.
 * Child screens are launched from the intents their parents recorded, and their results are
 * delivered back by hand, so each parent runs its own result handling. Summaries are checked as
 * plain text gathered from the view tree. Waits on the VIRManager singleton and on recorded
 * requests keep each check behind the asynchronous work it depends on.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velterex.ccs.data.VIRDefect;
import com.velterex.ccs.data.VIRManager;
import com.velterex.ccs.data.VIRVehicle;
import com.velterex.ccs.ui.DefectsListActivity;
import com.velterex.ccs.ui.HomeActivity;
import com.velterex.ccs.ui.ScheduleOneActivity;
import com.velterex.ccs.ui.SubmitImageActivity;
import com.velterex.ccs.ui.VIRListActivity;
import com.velterex.ccs.ui.VIRVehicleActivity;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccstrack.CommunicationService;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ccsserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vehicle inspection reports, defects and damage reports. */
public class VirTest extends AppHarness {

    /** Every text shown under the view, one per line. */
    private static String texts(View v) {
        // A TextView gives its text even when it is hidden itself, but groups are only walked
        // while shown, so text under gone sections is left out. For example, a shown layout
        // holding labels a and b yields "a\nb\n".
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup && v.isShown())
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static String summary(VIRListActivity list) {
        // Pending main-looper work runs first, so the summary includes any result just delivered
        // to the list.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(list.findViewById(R.id.virgridlayout));
    }

    /** Home's inspection tile, once the server's list has arrived. */
    private VIRListActivity openList(HomeActivity home) {
        home.findViewById(R.id.layout_home_inspection).performClick();
        VIRListActivity list = launch(VIRListActivity.class, nextStarted(home, VIRListActivity.class));
        awaitRequest("GETVIRLIST");
        // the summary is drawn right after the server's list is copied to the local one
        waitFor("the list", () -> !VIRManager.getInstance().getUnitList(true).isEmpty()
                || !VIRManager.getInstance().getUnitList(false).isEmpty());
        awaitReplies();   // then the list is saved locally
        return list;
    }

    /** The menu's day of the server's inspection of TR7 (20 hours old: today or yesterday). */
    private static void showServersDay(VIRListActivity list) {
        // Steps back 20 hours and, if that moment falls on an earlier day, switches to yesterday's
        // view. At 10:00 it lands at 14:00 yesterday, so the menu item is chosen. At 22:00 it
        // lands at 02:00 today, so the default view stays.
        if (!DateUtilsEx.isToday(DateUtilsEx.toLocalTime(System.currentTimeMillis() - 20 * 3600000L)))
            list.onOptionsItemSelected(new RoboMenuItem(R.id.view_yesterday_inspection));
    }

    /** Taps the summary block of the unit's inspection and returns the screen it opens. */
    private static Intent tapBlock(VIRListActivity list, String unit) {
        // Every grid child tagged with a VIRVehicle of that unit number is clicked. Children with
        // other tags or no tag are skipped.
        ViewGroup grid = list.findViewById(R.id.virgridlayout);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (grid.getChildAt(i).getTag() instanceof VIRVehicle && ((VIRVehicle) grid.getChildAt(i).getTag()).vehicleNum.equals(unit))
                grid.getChildAt(i).performClick();
        return nextStarted(list, VIRVehicleActivity.class);
    }

    /** A tap on a spinner fills it (the dialog fills them lazily), then the user picks an item. */
    private static void pick(Dialog d, int id, int position) {
        Spinner s = d.findViewById(id);
        // A bare ACTION_UP is dispatched as the tap that makes the dialog fill this spinner. Only
        // after that does setSelection have an item at the position.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        s.setSelection(position);
    }

    /** The camera writes a photo to the file it was given and answers OK. */
    private static void takePhoto(SubmitImageActivity submit) throws Exception {
        submit.findViewById(R.id.button_retake_photo).performClick();
        // The retake button starts an image capture for a result. The app has already created a
        // JPEG_ file under radius/VIR; the first one listed gets a 400x300 JPEG written into it,
        // and then OK comes back.
        Intent camera = shadowOf(submit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File[] shots = new File(Environment.getExternalStorageDirectory(), "radius/VIR").listFiles((f, n) -> n.startsWith("JPEG_"));
        try (FileOutputStream out = new FileOutputStream(shots[0])) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(submit).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Add inspection: the dialog, the previous report, then the vehicle with a defect and two photos, saved. */
    private VIRListActivity newInspection(VIRListActivity list) throws Exception {
        list.findViewById(R.id.btnAction).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Picks position 1 of the VIR type and position 0 of the type and the regulation. Idling
        // then lets the dialog fill edittext_driver_number, which must read TL40.
        pick(dialog, R.id.inspection_spinnerVIRVirType, 1);
        pick(dialog, R.id.inspection_spinner_type, 0);
        pick(dialog, R.id.inspection_spinner_regulation_Type, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TL40", ((EditText) dialog.findViewById(R.id.edittext_driver_number)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.checkbox_previous_report)).setChecked(true);
        // With previous report ticked, submit asks GETPREVIOUSVIR for the unit. The reply opens a
        // second dialog whose previous-report layout must show the earlier location.
        dialog.findViewById(R.id.btnvirLeftSubmit).performClick();
        assertEquals("TL40", awaitRequest("GETPREVIOUSVIR").param("UnitNumber"));
        waitFor("previous report", () -> ShadowDialog.getLatestDialog().findViewById(R.id.layout_previous_report) != null);
        Dialog previous = ShadowDialog.getLatestDialog();
        String shown = texts(previous.findViewById(R.id.layout_previous_report));
        assertTrue(shown, shown.contains("Yard 3"));
        // Confirming the previous-report dialog opens the vehicle form for the same unit.
        previous.findViewById(R.id.btnvirLeftSubmit).performClick();

        Intent vehicleIntent = nextStarted(list, VIRVehicleActivity.class);
        VIRVehicleActivity vehicle = launch(VIRVehicleActivity.class, vehicleIntent);
        assertEquals("TL40", ((EditText) vehicle.findViewById(R.id.vir_unit_number)).getText().toString());
        ((EditText) vehicle.findViewById(R.id.vir_license)).setText("TRL777");
        ((EditText) vehicle.findViewById(R.id.vir_location)).setText("Toronto dock");

        // The defect picker loads the STD configuration, and its tree can only be used once the
        // adapter is set.
        vehicle.onBtnDefects(null);
        Intent defectsIntent = nextStarted(vehicle, DefectsListActivity.class);
        DefectsListActivity defects = launch(DefectsListActivity.class, defectsIntent);
        assertEquals("STD", awaitRequest("GETVIRCONFIG").param("InspType"));
        ExpandableListView tree = defects.findViewById(R.id.defects_list);
        waitFor("defect groups", () -> tree.getExpandableListAdapter() != null);
        tree.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // With group 0 expanded, flat position 2 is its child 1. Clicking that row only toasts the
        // description; ticking the same child's checkbox is what selects it.
        tree.performItemClick(null, 2, 0);
        assertEquals("Pushrod stroke beyond adjustment limit", ShadowToast.getTextOfLatestToast());
        tree.getExpandableListAdapter().getChildView(0, 1, false, null, tree).findViewById(R.id.cbDefectSelect).performClick();
        defects.onOptionsItemSelected(new RoboMenuItem(R.id.defect_select_save));
        // Save sets the picker's result intent, which goes to the vehicle form as its OK result
        // carrying the chosen defect.
        shadowOf(vehicle).receiveResult(defectsIntent, Activity.RESULT_OK, shadowOf(defects).getResultIntent());

        vehicle.onBtnDamage(null);
        Intent damageIntent = nextStarted(vehicle, SubmitImageActivity.class);
        SubmitImageActivity submit = launch(SubmitImageActivity.class, damageIntent);
        // A camera is installed so the capture intent can resolve. Two photos and a note make up
        // one damage report.
        installCamera();
        takePhoto(submit);
        takePhoto(submit);
        ((EditText) submit.findViewById(R.id.text_image_notes)).setText("Dented rear door");
        submit.onSubmit(null);
        shadowOf(vehicle).receiveResult(damageIntent, Activity.RESULT_OK, shadowOf(submit).getResultIntent());

        // Submit saves the report and closes the form. OK sent to the list makes it redraw with
        // the new report.
        vehicle.findViewById(R.id.btnLeftSubmit).performClick();
        assertTrue(vehicle.isFinishing());
        shadowOf(list).receiveResult(vehicleIntent, Activity.RESULT_OK, null);
        return list;
    }

    @Test
    public void homeTileListsTheServersInspection() {
        VIRListActivity list = openList(signIn("1001"));
        showServersDay(list);
        String shown = summary(list);
        assertTrue(shown, shown.contains("Truck# TR7 (License: AB1234)"));
        assertTrue(shown, shown.contains("Location Mississauga yard"));
        assertTrue(shown, shown.contains("1 defect found"));
    }

    @Test
    public void newInspectionWithDefectAndPhotosIsSavedAndListed() throws Exception {
        // The new TL40 report shows the typed license and location and its single ticked defect.
        String shown = summary(newInspection(openList(signIn("1001"))));
        assertTrue(shown, shown.contains("Trailer# TL40 (License: TRL777)"));
        assertTrue(shown, shown.contains("Location Toronto dock"));
        assertTrue(shown, shown.contains("1 defect found"));
    }

    @Test
    public void existingInspectionOpensAndKeepsTheEdit() {
        VIRListActivity list = openList(signIn("1001"));
        showServersDay(list);
        // The TR7 form opens filled from the server's report, with odometer 152300 and defect C2.
        // The changed location must appear in the summary once the list gets OK.
        Intent edit = tapBlock(list, "TR7");
        VIRVehicleActivity vehicle = launch(VIRVehicleActivity.class, edit);
        assertEquals("152300", ((EditText) vehicle.findViewById(R.id.vir_odometer)).getText().toString());
        assertTrue(texts(vehicle.findViewById(R.id.vir_defects)).contains("C2"));
        ((EditText) vehicle.findViewById(R.id.vir_location)).setText("Mississauga yard 2");
        vehicle.findViewById(R.id.btnLeftSubmit).performClick();
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        showServersDay(list);
        assertTrue(summary(list).contains("Location Mississauga yard 2"));
    }

    @Test
    public void scheduleOneShowsTheQuebecCatalogue() {
        VIRListActivity list = openList(signIn("1001"));
        // The Quebec option loads the EXT1 configuration instead of STD, and its tree lists French
        // group names.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.ScheduleOneQuebec));
        ScheduleOneActivity schedule = launch(ScheduleOneActivity.class, nextStarted(list, ScheduleOneActivity.class));
        assertEquals("EXT1", awaitRequest("GETVIRCONFIG").param("InspType"));
        ExpandableListView tree = schedule.findViewById(R.id.schedule_one_list);
        waitFor("the catalogue", () -> tree.getExpandableListAdapter() != null);
        assertTrue(texts(tree).contains("Système de freins pneumatiques"));
    }

    @Test
    public void offlineDefectsComeFromTheShippedFrenchList() {
        signIn("1001");
        // With no active network, the picker takes defects from the list shipped with the app.
        // Requests are cleared first, so an empty request log proves nothing was fetched.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.clearRequests();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefectsListActivity.class)
                .putExtra("defectlist", new ArrayList<>()).putExtra("fr", true);
        DefectsListActivity defects = launch(DefectsListActivity.class, intent);
        ExpandableListView tree = defects.findViewById(R.id.defects_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(tree).contains("Système de freins pneumatiques"));
        assertTrue(server.requests().isEmpty());
    }

    /** Lets the service's 60-second timer run until the server has received that request. */
    private StubServer.Request uploaded(String query) {
        waitFor(query, () -> {
            // Each poll moves the main looper's clock on 60 seconds so the service's timer fires,
            // and then checks whether the request has arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            return server.requests().stream().anyMatch(r -> r.query.equals(query));
        });
        return awaitRequest(query);
    }

    @Test
    public void savedInspectionsUploadWhileTheScreenIsLocked() throws Exception {
        HomeActivity home = signIn("1001");
        VIRListActivity list = newInspection(openList(home));
        Intent edit = tapBlock(list, "TL40");   // corrected before it goes out
        VIRVehicleActivity vehicle = launch(VIRVehicleActivity.class, edit);
        ((EditText) vehicle.findViewById(R.id.vir_location)).setText("Hamilton dock");
        vehicle.findViewById(R.id.btnLeftSubmit).performClick();
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        showServersDay(list);
        // Deleting TR7 goes through the form's action button and the confirmation dialog. After
        // OK, the summary must no longer mention TR7.
        Intent delete = tapBlock(list, "TR7");
        vehicle = launch(VIRVehicleActivity.class, delete);
        vehicle.findViewById(R.id.btnAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vehicle.isFinishing());
        shadowOf(list).receiveResult(delete, Activity.RESULT_OK, null);
        assertFalse(summary(list).contains("TR7"));

        server.clearRequests();
        // Restricted input mode makes the keyguard report a locked screen. The service is then
        // created and started directly.
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        Robolectric.buildService(CommunicationService.class).create().startCommand(0, 1);
        // The three awaits come one after another, and each may take several timer rounds.
        uploaded("DeleteInspection");
        uploaded("virdamagereportphoto");
        StubServer.Request update = uploaded("UpdateInspection");
        // Keeps only inspection, PTI and damage requests. The expected order is the deletion
        // first, then PTI1 and PTI0, then the damage report with its two photos, and the update
        // last.
        List<String> sent = server.requests().stream().map(r -> r.query).filter(q -> q.matches("PTI.|.*Inspection|virdamage.*")).collect(Collectors.toList());
        assertEquals(List.of("DeleteInspection", "PTI1", "PTI0", "virdamagereport", "virdamagereportphoto", "virdamagereportphoto", "UpdateInspection"), sent);
        assertEquals("1001", awaitRequest("PTI0").param("driver"));
        StubServer.Request report = awaitRequest("virdamagereport");
        assertEquals("Dented rear door", report.param("notes"));
        // The damage report points at the inspection through the same id the update sends.
        assertEquals(update.param("InspectionID"), report.param("virvehicleid"));
        assertTrue(update.xml, update.xml.contains("Hamilton dock"));
        // Both photos reached the server as images.
        assertEquals(2, server.images().size());

        // a new device signed in as the same driver gets the list from the server
        new File(Environment.getExternalStorageDirectory(), "radius/VIR/virinspectionlist.obj").delete();
        // After the saved list file is deleted, clearing VIRManager's private static _instance
        // through reflection removes all local state. Reopening the list must then rebuild it from
        // the server alone, with the edited TL40 report as the single pretrip_virListView row.
        Field vir = VIRManager.class.getDeclaredField("_instance");
        vir.setAccessible(true);
        vir.set(null, null);
        list = openList(home);
        String shown = summary(list);
        assertTrue(shown, shown.contains("Trailer# TL40 (License: TRL777)"));
        assertTrue(shown, shown.contains("Location Hamilton dock"));
        assertTrue(shown, shown.contains("1 defect found"));
        assertEquals(1, ((ListView) list.findViewById(R.id.pretrip_virListView)).getAdapter().getCount());
    }

    @Test
    public void aTickedDefectCanBeUntickedAfterTheListRedraws() {
        signIn("1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefectsListActivity.class)
                .putExtra("defectlist", new ArrayList<>()).putExtra("fr", false);
        DefectsListActivity defects = launch(DefectsListActivity.class, intent);
        ExpandableListView tree = defects.findViewById(R.id.defects_list);
        waitFor("defect groups", () -> tree.getExpandableListAdapter() != null);
        // The checkbox view is built again from the adapter after the tick. It must come back
        // ticked and still enabled, and unticking it before save leaves no result intent.
        tree.getExpandableListAdapter().getChildView(0, 1, false, null, tree).findViewById(R.id.cbDefectSelect).performClick();
        CheckBox ticked = tree.getExpandableListAdapter().getChildView(0, 1, false, null, tree).findViewById(R.id.cbDefectSelect);
        assertTrue(ticked.isChecked());
        assertTrue(ticked.isEnabled());
        ticked.performClick();
        defects.onOptionsItemSelected(new RoboMenuItem(R.id.defect_select_save));
        assertNull(shadowOf(defects).getResultIntent());
    }

    @Test
    public void postTripCopyKeepsTheRepairRequests() {
        // The pre-trip defect is built with 1 and 0, and the post-trip copy must hold repaired 1
        // and notDefect 0.
        VIRVehicle preTrip = new VIRVehicle();
        preTrip.defects.add(new VIRDefect("C2", "Cracked lens", 1, 0));
        VIRVehicle postTrip = new VIRVehicle();
        VIRVehicle.copyToPostTrip(preTrip, postTrip);
        assertEquals(1, postTrip.defects.get(0).repaired);
        assertEquals(0, postTrip.defects.get(0).notDefect);
    }

    @Test
    public void trailerButtonOpensTheTrailersReport() {
        VIRListActivity list = openList(signIn("1001"));
        // The trailer button opens the vehicle form for unit TL40.
        list.onBtnTrailer(null);
        VIRVehicleActivity vehicle = launch(VIRVehicleActivity.class, nextStarted(list, VIRVehicleActivity.class));
        assertEquals("TL40", ((EditText) vehicle.findViewById(R.id.vir_unit_number)).getText().toString());
    }

    @Test
    public void defectSearchBeforeTheListArrivesWaitsForIt() {
        signIn("1001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefectsListActivity.class).putExtra("defectlist", new ArrayList<>());
        DefectsListActivity defects;
        synchronized (server) {   // the server answers GETVIRCONFIG only after the tap
            defects = launch(DefectsListActivity.class, intent);
            ((EditText) defects.findViewById(R.id.editTextCustomerName)).setText("door");
            defects.onBtnDefectSearch(null);
        }
        ExpandableListView tree = defects.findViewById(R.id.defects_list);
        waitFor("defect groups", () -> tree.getExpandableListAdapter() != null);
        // Once the reply lands, all four groups show. Searching again with door then narrows the
        // tree to one group.
        assertEquals(4, tree.getExpandableListAdapter().getGroupCount());
        defects.onBtnDefectSearch(null);
        assertEquals(1, tree.getExpandableListAdapter().getGroupCount());
    }
}
