/*
 * Drives the document-scan flow under Robolectric. A tile and a date dialog lead to the camera
 * screen, whose capture goes through ScanActivity to SubmitDocumentActivity, where pages are
 * retaken, swiped, deleted or kept. takePage and scanPage chain these screens: each is launched
 * from the intent the previous one started and handed back to its caller with returnTo, so the
 * caller's next started activity shows where the flow goes. Kept pages land in radius/timesheet on
 * external storage, which saved() counts, and a CommunicationService run then uploads them to the
 * test server and empties that folder.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;

import com.velterex.ccs.ui.DocumentScannerCameraXActivity;
import com.velterex.ccs.ui.HomeActivity;
import com.velterex.ccs.ui.ScanActivity;
import com.velterex.ccs.ui.SubmitDocumentActivity;
import com.velterex.ccs.ui.TripActivity;
import com.velterex.ccstrack.CommunicationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning documents (date, camera, page, submit screen) and the upload of the saved pages. */
public class DocumentScanTest extends AppHarness {

    /** The camera caller opened takes a page and ScanActivity keeps it; returns what caller started next. */
    static Intent takePage(Activity caller) {
        // The caller must already have started the camera screen, because its pending intent
        // becomes the camera's launch intent.
        Intent started = nextStarted(caller, DocumentScannerCameraXActivity.class);
        DocumentScannerCameraXActivity camera = launch(DocumentScannerCameraXActivity.class, started);
        long second = System.currentTimeMillis() / 1000;   // the camera names its file by the second
        // Two captures in one second would get the same file name. For example, if the last
        // capture ran at second 100, this waits until 101 so the new page does not overwrite it.
        waitFor("the next second", () -> System.currentTimeMillis() / 1000 > second);
        camera.findViewById(R.id.btn_takepicture).performClick();
        // Handing the camera's result back to the caller is what makes the caller start
        // ScanActivity next.
        returnTo(caller, started, camera);
        started = nextStarted(caller, ScanActivity.class);
        ScanActivity scan = launch(ScanActivity.class, started);
        assertNotNull(((ImageView) scan.findViewById(R.id.scan_image)).getDrawable());
        scan.findViewById(R.id.btnLeftSubmit).performClick();
        returnTo(caller, started, scan);
        // This is null when the caller starts nothing more. On a retake, the submit screen keeps
        // the page itself.
        return shadowOf(caller).getNextStartedActivity();
    }

    /** Takes a page and opens the submit screen it leads to. */
    static SubmitDocumentActivity scanPage(Activity caller) {
        Intent next = takePage(caller);
        assertEquals(SubmitDocumentActivity.class.getName(), next.getComponent().getClassName());
        SubmitDocumentActivity submit = launch(SubmitDocumentActivity.class, next);
        ImageView page = submit.findViewById(R.id.view_take_photo);
        // The page view's tag stays null until the processed image is shown, so tests wait on it
        // before swiping or checking page indexes.
        waitFor("page shown", () -> page.getTag() != null);
        return submit;
    }

    private static File[] saved() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "radius/timesheet").listFiles();
        // listFiles returns null when the folder does not exist yet, so an empty array makes the
        // count read zero.
        return files == null ? new File[0] : files;
    }

    @Test
    public void homeTileScansTwoPagesThatAreUploaded() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.layout_home_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dateDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dateDialog.findViewById(R.id.button_date_select).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May. The button then reads 2024/05/30 and the
        // trip date extra is 20240530.
        picker.updateDate(2024, 4, 30);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024/05/30", ((Button) dateDialog.findViewById(R.id.button_date_select)).getText().toString());
        dateDialog.findViewById(R.id.button_continue).performClick();
        SubmitDocumentActivity submit = scanPage(home);
        assertEquals("20240530", submit.getIntent().getStringExtra("tripdate"));

        // A retake adds a second page to the same screen. After it, the tag is 1, the second page.
        submit.onRetake(null);
        assertNull("the retake stays on this screen", takePage(submit));
        ImageView page = submit.findViewById(R.id.view_take_photo);
        assertEquals(1, page.getTag());
        // Swiping right moves to the earlier page (index 0) and swiping left moves back to the
        // later one (1).
        submit.onViewImageRight(null);
        assertEquals(0, page.getTag());
        submit.onViewImageLeft(null);
        assertEquals(1, page.getTag());

        // Using the photo saves the pages, finishes the submit screen and leaves Home without a
        // further screen.
        submit.findViewById(R.id.button_use_photo).performClick();
        assertTrue(submit.isFinishing());
        returnTo(home, submit.getIntent(), submit);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(3, saved().length);   // two pages and the list to upload

        Robolectric.buildService(CommunicationService.class).create().startCommand(0, 1);
        waitFor("first page uploaded", () -> server.images().size() == 1);
        awaitReplies();   // the next check starts the next page only once this one's reply is in
        // Five simulated minutes let the service's next check come due, and that check sends the
        // second page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor("second page uploaded", () -> server.images().size() == 2);
        // The upload key joins the driver number and the trip date with a slash.
        assertEquals("1001/20240530", server.images().get(1).key);
        byte[] jpeg = server.images().get(1).bytes;
        assertEquals(1100, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // After the images, a submittimesheetimage request carries the trip id.
        assertEquals("42", awaitRequest("submittimesheetimage").param("TripID"));
        // The folder empties only after every page and the upload list have been sent.
        waitFor("all sent", () -> saved().length == 0);
    }

    @Test
    public void tripMenuScanThenSubmitAndScanAnother() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.layout_home_trip).performClick();
        TripActivity trip = launch(TripActivity.class, nextStarted(home, TripActivity.class));
        // The trip menu's scan item starts the camera directly, with no date dialog first.
        trip.onMenuSelected(R.id.trip_document_scan);
        SubmitDocumentActivity submit = scanPage(trip);
        // Using the photo and asking for another keeps the page, returns to the trip screen and
        // shows the scan dialog again. Two files remain: the page and the upload list.
        submit.findViewById(R.id.button_use_photo_another).performClick();
        returnTo(trip, submit.getIntent(), submit);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_continue).isShown());
        assertEquals(2, saved().length);
    }

    @Test
    public void deletingThePageDiscardsTheScan() {
        HomeActivity home = continuedScan();
        SubmitDocumentActivity submit = scanPage(home);
        // Before the page is used, only the page file exists and there is no upload list yet.
        assertEquals(1, saved().length);
        submit.onDeleteImage(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(submit.isFinishing());
        assertEquals(0, saved().length);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(submit).getResultCode());
    }

    /** The camera is bound to the screen's lifecycle: it is stopped with the screen and started again. */
    @Test
    public void cameraStopsWithTheScreen() {
        HomeActivity home = continuedScan();
        Intent started = nextStarted(home, DocumentScannerCameraXActivity.class);
        // setup() takes the camera screen through create, start and resume.
        ActivityController<DocumentScannerCameraXActivity> camera = Robolectric.buildActivity(DocumentScannerCameraXActivity.class, started).setup();
        assertTrue(camera.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        camera.pause().stop();
        assertFalse(camera.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        camera.start();
        assertTrue(camera.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED));
        camera.stop().destroy();
    }

    @Test
    public void swipingBeforeThePageIsShownWaitsForIt() {
        HomeActivity home = continuedScan();
        Intent next = takePage(home);
        List<Runnable> processing = new ArrayList<>();
        // Robolectric's AsyncTask executor is swapped for one that only collects tasks, so the
        // page's processing is held until it is run by hand.
        ShadowPausedAsyncTask.overrideExecutor(processing::add);   // the page is still being processed
        SubmitDocumentActivity submit = launch(SubmitDocumentActivity.class, next);
        // Restoring the default executor keeps later tasks running normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // These swipes come before any page is shown, so the screen must ignore them without
        // failing.
        submit.onViewImageLeft(null);
        submit.onViewImageRight(null);
        processing.forEach(Runnable::run);
        ImageView page = submit.findViewById(R.id.view_take_photo);
        waitFor("page shown", () -> page.getTag() != null);
        // With one page, a swipe after it is shown leaves the index at 0, so the early swipes have
        // not shifted it.
        submit.onViewImageRight(null);
        assertEquals(0, page.getTag());
    }

    /** Signs in, opens the scan and goes on past its date dialog. */
    private HomeActivity continuedScan() {
        // Continuing without picking a date leaves the dialog's default date.
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.layout_home_scan).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_continue).performClick();
        return home;
    }
}
