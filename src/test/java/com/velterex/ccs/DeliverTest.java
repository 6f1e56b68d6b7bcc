/*
 * Robolectric tests of delivering at stop S3 on the trip TripHarness starts. openDelivery drives
 * the stop screen into unloading and opens DeliverActivity. The scan, answer, returnTo and camera
 * helpers stand in for the barcode scanner, the androidx dialogs, returning screens and the
 * camera. Tests check item statuses in the list, what TripManager keeps locally, and the fields of
 * the requests the stub server receives, such as deliveryitemscanned, damagecommodity, podsubmit
 * and wf_droptrailer.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.content.FileProvider;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Commodity;
import com.velterex.ccs.data.objects.DamageItem;
import com.velterex.ccs.ui.DeliverActivity;
import com.velterex.ccs.ui.DeliverManualPickupActivity;
import com.velterex.ccs.ui.DeliverManualReasonCodeActivity;
import com.velterex.ccs.ui.DeliverScanConfirmActivity;
import com.velterex.ccs.ui.DeliverScanDamagedDetailsActivity;
import com.velterex.ccs.ui.DeliverScanDamagedItemsActivity;
import com.velterex.ccs.ui.StopActivity;
import com.velterex.ccs.ui.SubmitDocumentActivity;
import com.velterex.ccs.ui.TripActivity;
import com.velterex.ccs.data.objects.ScannedItem;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.time.Duration;

import ccsserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan to deliver on stop S3 of driver 1001's trip, damaged items and the proof of delivery. */
public class DeliverTest extends TripHarness {
    private TripActivity trip;
    private StopActivity stop;

    /** With the day started, starts unloading S3 and opens Deliver from its menu, as the driver does. */
    private DeliverActivity openDelivery() {
        // trip and stop are kept in fields because a test later returns the delivery's result to
        // this stop screen.
        trip = startedTrip();
        stop = tapStop(trip, 2);
        awaitRequest("getdamagereason");   // the stop screen waits for the damage reasons, then keeps them
        // awaitRequest returns as soon as the request arrives, before the reply is stored, so this
        // waits for the local copy.
        waitFor("damage reasons", () -> TripManager.getInstance().isDamageReasonLocalValid());
        stop.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_startUnload));
        // Starting to unload finishes the stop screen. Tapping the stop again opens a fresh one
        // whose menu now offers Deliver.
        waitFor("unloading", stop::isFinishing);
        stop = tapStop(trip, 2);
        assertTrue(menuShows(stop, R.id.action_stop_deliver));
        stop.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_deliver));
        return launch(DeliverActivity.class, nextStarted(stop, DeliverActivity.class));
    }

    private static boolean menuShows(Activity activity, int id) {
        // Runs both create and prepare, as the system does, so an item hidden in either step reads
        // as hidden. The item must exist in the menu, or findItem gives null and this throws.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    /** The scanner app the activity opened reads barcode (null: nothing read) and returns it. */
    private static void scan(Activity activity, String barcode) {
        Intent scanner = nextStarted(activity, CaptureActivity.class);
        // A null barcode gives RESULT_OK with no SCAN_RESULT extra, which is how an empty read
        // arrives.
        Intent data = barcode == null ? new Intent() : new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "CODE_39");
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, data);
    }

    /** Answers the app's dialog on screen (an androidx one). */
    private static void answer(int button) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs what the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Commodity item(ListView items, int position) {
        return (Commodity) items.getItemAtPosition(position);
    }

    @Test
    public void scanItemsShowsPendingAndConfirmsAWrongBarcode() {
        DeliverActivity deliver = openDelivery();
        ListView items = deliver.findViewById(R.id.listView_item);
        // S3 has three items. Scanning 100000000012 below marks the one at position 1 with status
        // 1.
        assertEquals(3, items.getCount());
        // On this screen btnLeftCancel opens the scanner, as scan then asserts.
        deliver.findViewById(R.id.btnLeftCancel).performClick();
        scan(deliver, "100000000012");
        assertEquals(1, item(items, 1).status);
        // Advances the main looper clock by one second, running anything posted with a delay up to
        // then, before the next action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliver.onOptionsItemSelected(new RoboMenuItem(R.id.action_deliver_pending));
        // The pending view leaves out the scanned item: 3 - 1 = 2, with 100000000013 now at
        // position 1.
        assertEquals(2, items.getCount());
        assertEquals("100000000013", item(items, 1).BarcodeNumber);
        // A barcode that is not on the stop leads to the confirm screen with the invalid-barcode
        // label.
        scan(deliver, "100000000099");
        Intent started = nextStarted(deliver, DeliverScanConfirmActivity.class);
        DeliverScanConfirmActivity confirm = launch(DeliverScanConfirmActivity.class, started);
        assertEquals(deliver.getString(R.string.label_invalid_barcode),
                ((TextView) confirm.findViewById(R.id.text_description)).getText().toString());
        confirm.findViewById(R.id.btnLeftCancel).performClick();
        returnTo(deliver, started, confirm);
        // Leaving the confirm screen that way sends the driver back to the scanner.
        nextStarted(deliver, CaptureActivity.class);
        deliver.onOptionsItemSelected(new RoboMenuItem(R.id.action_deliver_show_all));
        assertEquals(3, items.getCount());
    }

    @Test
    public void unscannableItemIsDeliveredWithAReason() {
        DeliverActivity deliver = openDelivery();
        deliver.onOptionsItemSelected(new RoboMenuItem(R.id.action_deliver_unscannedable));
        Intent started = nextStarted(deliver, DeliverManualPickupActivity.class);
        DeliverManualPickupActivity pickup = launch(DeliverManualPickupActivity.class, started);
        ((ListView) pickup.findViewById(R.id.listView_item)).performItemClick(null, 2, 2);
        pickup.findViewById(R.id.btnLeftSubmit).performClick();
        Intent reasonIntent = nextStarted(pickup, DeliverManualReasonCodeActivity.class);
        DeliverManualReasonCodeActivity reason = launch(DeliverManualReasonCodeActivity.class, reasonIntent);
        awaitRequest("getdeliverymanualreasoncode");
        ListView reasons = reason.findViewById(R.id.reason_code_list);
        // The four reason codes arrive on a worker thread, so the test waits for the list to fill
        // before clicking.
        waitFor("reason codes", () -> reasons.getCount() == 4);
        reasons.performItemClick(null, 1, 1);
        reason.onBtnActionClicked(null);
        // Results travel back in order: reason to pickup, then pickup to deliver.
        returnTo(pickup, reasonIntent, reason);
        confirm();
        returnTo(deliver, started, pickup);
        Commodity rice = item(deliver.findViewById(R.id.listView_item), 2);
        assertEquals(1, rice.status);
        assertTrue(rice.manualInputBarcode);
        assertEquals(1, rice.ManualDeliveryReasonIndex);
        // Only the manual delivery is in the local scanned list.
        assertEquals(1, TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode.size());
        for (int press = 0; press < 2; press++) {   // two items still pending: check again, then tell dispatch
            deliver.findViewById(R.id.btnLeftSubmit).performClick();
            answer(AlertDialog.BUTTON_POSITIVE);
        }
        deliver.findViewById(R.id.btnLeftSubmit).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);   // no damage to report
        StubServer.Request sent = awaitRequest("deliveryitemscanned");
        // The item delivered by hand is the one reported as not scanned, with the reason index 1
        // picked above.
        assertEquals("100000000013", sent.field("CommoditiesNOTscanned"));
        assertEquals("1", sent.field("CommoditiesNOTScannedReasonCode"));
    }

    /** From the damaged-items list: scan the item, take a photo through the FileProvider, pick a reason, add notes. */
    private void reportDamage(DeliverActivity deliver, Activity damagedList, Intent listIntent, String barcode) throws Exception {
        damagedList.findViewById(R.id.btnLeftCancel).performClick();
        returnTo(deliver, listIntent, damagedList);
        scan(deliver, barcode);
        Intent started = nextStarted(deliver, DeliverScanDamagedDetailsActivity.class);
        DeliverScanDamagedDetailsActivity details = launch(DeliverScanDamagedDetailsActivity.class, started);
        // Installed before the photo button is pressed, so the capture intent resolves to the
        // registered camera.
        installCamera();
        details.findViewById(R.id.btnLeftCancel).performClick();
        Intent capture = shadowOf(details).getNextStartedActivity();
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.ccs.radius.provider", photo.getAuthority());
        // Writes a 400 x 300 JPEG to the output URI, as a camera app would, before the result
        // comes back.
        try (OutputStream out = details.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(details).receiveResult(capture, Activity.RESULT_OK, null);
        Spinner reasons = details.findViewById(R.id.reason_spinner);
        reasons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Position 1 is the reason stored and sent as D2 in the tests below.
        reasons.setSelection(1);
        ((EditText) details.findViewById(R.id.damage_notes)).setText("Box crushed on one side");
        details.findViewById(R.id.btnLeftSubmit).performClick();
        returnTo(deliver, started, details);
    }

    @Test
    public void damagedItemIsReportedWithPhotoReasonAndNotes() throws Exception {
        DeliverActivity deliver = openDelivery();
        deliver.onOptionsItemSelected(new RoboMenuItem(R.id.action_deliver_damages));
        Intent started = nextStarted(deliver, DeliverScanDamagedItemsActivity.class);
        DeliverScanDamagedItemsActivity damaged = launch(DeliverScanDamagedItemsActivity.class, started);
        // Cancelling the damaged list makes deliver open the scanner, which the scan below
        // answers.
        damaged.findViewById(R.id.btnLeftCancel).performClick();
        returnTo(deliver, started, damaged);
        scan(deliver, null);   // the scanner read nothing: the list says so
        started = nextStarted(deliver, DeliverScanDamagedItemsActivity.class);
        damaged = launch(DeliverScanDamagedItemsActivity.class, started);
        assertEquals(deliver.getString(R.string.label_invalid_barcode),
                ((TextView) damaged.findViewById(R.id.text_description)).getText().toString());
        reportDamage(deliver, damaged, started, "100000000011");
        // The damaged item 100000000011 at position 0 now has status 3.
        assertEquals(3, item(deliver.findViewById(R.id.listView_item), 0).status);
        // After a report, deliver reopens the damaged list, which now holds that one item.
        damaged = launch(DeliverScanDamagedItemsActivity.class, nextStarted(deliver, DeliverScanDamagedItemsActivity.class));
        ListView list = damaged.findViewById(R.id.listView_item);
        assertEquals(1, list.getCount());
        assertEquals("100000000011", item(list, 0).BarcodeNumber);
        DamageItem saved = TripManager.getInstance().readOneDamageItemLocal();
        assertEquals("D2", saved.mReasonCode);
        assertEquals("Box crushed on one side", saved.mNotes);
        // The photo is stored as non-empty Base64 text.
        assertFalse(saved.mImageData.isEmpty());
    }

    @Test
    public void finishSendsScansDamageAndProofOfDelivery() throws Exception {
        DeliverActivity deliver = openDelivery();
        deliver.findViewById(R.id.btnLeftCancel).performClick();
        scan(deliver, "100000000012");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scan(deliver, "100000000013");
        deliver.onOptionsItemSelected(new RoboMenuItem(R.id.action_deliver_damages));
        Intent started = nextStarted(deliver, DeliverScanDamagedItemsActivity.class);
        reportDamage(deliver, launch(DeliverScanDamagedItemsActivity.class, started), started, "100000000011");
        nextStarted(deliver, DeliverScanDamagedItemsActivity.class);   // the list reopens; the driver goes back

        deliver.findViewById(R.id.btnLeftSubmit).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        StubServer.Request scanned = awaitRequest("deliveryitemscanned");
        assertEquals("PL1001", scanned.param("prolegNumber"));
        // The damaged item is sent among the scanned ones, with barcodes joined by semicolons in
        // ascending order.
        assertEquals("100000000011;100000000012;100000000013", scanned.field("CommoditiesScanned"));
        StubServer.Request damage = awaitRequest("damagecommodity");
        assertEquals("100000000011", damage.param("itembarcode"));
        assertEquals("D2", damage.param("reasoncode"));
        assertEquals("Box crushed on one side", damage.param("notes"));
        awaitReplies();   // the damage's reply ends the step after it marks the damage sent
        assertTrue(TripManager.getInstance().mStopDeliveryLocal.mDamagedItemSent);

        // A second submit, answered positively this time, leads to the proof-of-delivery scan.
        deliver.findViewById(R.id.btnLeftSubmit).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        SubmitDocumentActivity submit = DocumentScanTest.scanPage(deliver);
        submit.findViewById(R.id.button_use_photo_another).performClick();
        returnTo(deliver, submit.getIntent(), submit);
        assertEquals("PL1001", awaitRequest("podsubmit").param("prolegNumber"));
        waitFor("delivery closed", deliver::isFinishing);
        // The damage photo is uploaded first, keyed trip/proleg/barcode, and the proof of delivery
        // second, keyed trip/proleg.
        assertEquals("T100/PL1001/100000000011", server.images().get(0).key);
        assertEquals("T100/PL1001", server.images().get(1).key);
        assertEquals("PODRECEIVED", TripManager.getInstance().getStopByNum("3").getStopStatus());
        // Returning the delivery's result to the stop switches its menu from Deliver to Finish
        // Unload.
        returnTo(stop, deliver.getIntent(), deliver);
        assertTrue(menuShows(stop, R.id.action_stop_finishUnload));
        assertFalse(menuShows(stop, R.id.action_stop_deliver));
    }

    @Test
    public void dropTrailerGoesStraightToProofOfDelivery() {
        DeliverActivity deliver = openDelivery();
        deliver.onOptionsItemSelected(new RoboMenuItem(R.id.action_deliver_drop_trailer));
        confirm();
        // After the trailer drop is confirmed, the scan button is no longer shown.
        assertFalse(deliver.findViewById(R.id.btnLeftCancel).isShown());
        deliver.findViewById(R.id.btnLeftSubmit).performClick();
        assertEquals("S3", awaitRequest("wf_droptrailer").param("StopID"));
        waitFor("proof of delivery asked", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals(deliver.getString(R.string.title_deliver_pod),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dropping the trailer sends no scan report at all.
        assertFalse(server.requests().stream().anyMatch(r -> r.query.equals("deliveryitemscanned")));
    }

    @Test
    public void damageOfABarcodeWithSlashAndSpaceIsKeptAndDeleted() {
        // Saving, reading and deleting locally must keep a barcode with a space and a slash
        // intact, and reading after the delete gives null.
        DamageItem item = new DamageItem();
        item.mStopID = "S3";
        item.mBarcode = "CX 12/7";
        TripManager.getInstance().saveOneDamageItemLocal(item, "0");
        assertEquals("CX 12/7", TripManager.getInstance().readOneDamageItemLocal().mBarcode);
        TripManager.getInstance().deleteOneDamageItemLocal(item, "0");
        assertNull(TripManager.getInstance().readOneDamageItemLocal());
    }

    @Test
    public void damagePhotoKeepsItsShape() throws Exception {
        DeliverActivity deliver = openDelivery();
        deliver.onOptionsItemSelected(new RoboMenuItem(R.id.action_deliver_damages));
        Intent started = nextStarted(deliver, DeliverScanDamagedItemsActivity.class);
        reportDamage(deliver, launch(DeliverScanDamagedItemsActivity.class, started), started, "100000000011");
        // The stored image is Base64 text, decoded here back into image bytes.
        byte[] png = Base64.decode(TripManager.getInstance().readOneDamageItemLocal().mImageData, Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The width is scaled to 1100, and 1100 * 300 / 400 gives the 825 height.
        assertEquals(1100, photo.getWidth());
        assertEquals(825, photo.getHeight());   // the camera's 400 x 300 shot at the same shape
    }

    @Test
    public void cameraScanIsKeptLocallyForTheReopenedStop() {
        DeliverActivity deliver = openDelivery();
        deliver.findViewById(R.id.btnLeftCancel).performClick();
        scan(deliver, "100000000012");
        // Dropping the in-memory copy makes the check read only what was stored locally.
        TripManager.getInstance().mScannedBarcodeLocal = null;
        TripManager.getInstance().readScannedBarcodeLocal();   // what reopening the stop reads
        assertTrue(TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode.stream()
                .anyMatch(i -> "100000000012".equals(((ScannedItem) i).mBarcode) && ((ScannedItem) i).mStatus == 1));
    }
}
