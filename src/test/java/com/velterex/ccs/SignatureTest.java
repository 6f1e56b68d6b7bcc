/*
 * Exercises the signature pad for a stop: drawing on SignatureView with synthetic touch events,
 * clearing it, and cancelling. It also saves an image file plus the signer's names onto the trip's
 * Stop. The pad is reached either from the trip list through StopActivity or by launching
 * SignatureActivity directly with a stopNumber extra. Every check reads back through TripManager's
 * Stop and the file path held in its sigMedia.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.ui.HomeActivity;
import com.velterex.ccs.ui.SignatureActivity;
import com.velterex.ccs.ui.SignatureView;
import com.velterex.ccs.ui.StopActivity;
import com.velterex.ccs.ui.TripActivity;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consignee signs for a stop. */
public class SignatureTest extends AppHarness {

    /** A horizontal stroke across the pad at y = 20. */
    private static void sign(SignatureView pad) {
        // The three events share one timestamp; down, move and up in that order draw a line from x
        // 10 to x 100 along y 20.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 20, 0));
    }

    private static boolean inked(Bitmap image) {
        // Point (50, 20) lies on the stroke drawn by sign. A red channel under 100 counts as ink,
        // which a cleared pad's Color.LTGRAY (red 204) never meets.
        return Color.red(image.getPixel(50, 20)) < 100;
    }

    /** From the trip's stop list, the stop's sign button (which StopActivity keeps hidden) opens the pad. */
    private static SignatureActivity openPad(StopActivity stop) {
        // performClick fires the listener even though the button is hidden, since it does not
        // check visibility.
        stop.findViewById(R.id.btnStopDetailsSign).performClick();
        return launch(SignatureActivity.class, nextStarted(stop, SignatureActivity.class));
    }

    @Test
    public void signClearSaveAndCancel() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.layout_home_trip).performClick();
        TripActivity trip = launch(TripActivity.class, nextStarted(home, TripActivity.class));
        ListView list = trip.findViewById(R.id.listTripStops);
        int row = 0;
        // Stop 3 is searched for because its row position depends on the adapter's order; if no
        // row matched, getItem would run past the end and throw.
        while (!((Stop) list.getAdapter().getItem(row)).stopNumber.equals("3"))
            row++;
        // performItemClick needs a row view, so one is built from the adapter for that position
        // and the row index doubles as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        StopActivity stop = launch(StopActivity.class, nextStarted(trip, StopActivity.class));

        SignatureActivity pad = openPad(stop);
        SignatureView view = pad.findViewById(R.id.signatureView1);
        sign(view);
        assertTrue(inked(view.getImage()));
        // The click handler is called directly with a null view, which the test shows it accepts.
        pad.clearSignature(null);
        // Clearing repaints with exactly Color.LTGRAY, so an exact pixel compare is used here
        // instead of inked.
        assertEquals(Color.LTGRAY, view.getImage().getPixel(50, 20));
        sign(view);
        ((EditText) pad.findViewById(R.id.edSigFirstName)).setText("Jo");
        ((EditText) pad.findViewById(R.id.edSigLastName)).setText("Park");
        pad.saveSignature(null);
        assertTrue(pad.isFinishing());
        // RESULT_OK is what StopActivity receives back as the sign that a signature was saved.
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        Stop s = TripManager.getInstance().getStopByNum("3");
        assertEquals("Jo", s.sigFirstName);
        assertEquals("Park", s.sigLastName);
        // sigMedia holds a URI string; its path is decoded from disk to show the saved file
        // contains the stroke and not a blank pad.
        assertTrue(inked(BitmapFactory.decodeFile(Uri.parse(s.sigMedia).getPath())));

        SignatureActivity again = openPad(stop);
        again.cancelSignature(null);
        assertTrue(again.isFinishing());
        // Cancelling does not bring the earlier signature back: the names and media cleared on
        // opening stay empty.
        assertEquals("", s.sigFirstName + s.sigLastName + s.sigMedia);   // opening the pad cleared the stop's signature
    }

    private static SignatureActivity padFor(String stopNumber) {
        // Launched straight from an intent, the pad finds its stop only through the stopNumber
        // extra, so a trip must already be loaded.
        return launch(SignatureActivity.class, new Intent().putExtra("stopNumber", stopNumber));
    }

    @Test
    public void eachStopKeepsItsOwnSignatureAndAFailedWriteIsNoSuccess() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.layout_home_trip).performClick();
        launch(TripActivity.class, nextStarted(home, TripActivity.class));
        SignatureActivity pad = padFor("3");
        sign(pad.findViewById(R.id.signatureView1));
        pad.saveSignature(null);
        // Stop 2 must get its own file path, or one save would overwrite the other stop's image.
        padFor("2").saveSignature(null);   // a blank pad for stop 2
        Stop s3 = TripManager.getInstance().getStopByNum("3");
        Stop s2 = TripManager.getInstance().getStopByNum("2");
        assertNotEquals(s3.sigMedia, s2.sigMedia);
        assertTrue(inked(BitmapFactory.decodeFile(Uri.parse(s3.sigMedia).getPath())));

        File file = new File(Uri.parse(s2.sigMedia).getPath());   // a folder where the file goes: it can't be written
        // Deleting the saved file and making a directory with the same path makes the next image
        // write fail; both calls must return true or the setup itself did not take.
        assertTrue(file.delete() && file.mkdir());
        pad = padFor("2");
        ((EditText) pad.findViewById(R.id.edSigFirstName)).setText("Jo");
        pad.saveSignature(null);
        // After a failed write the pad stays open and the stop keeps no name and no media, so a
        // typed name is not stored without its image.
        assertFalse(pad.isFinishing());
        assertEquals("", s2.sigFirstName + s2.sigMedia);
    }

    @Test
    public void padOfAStopNotFoundIgnoresClearAndSave() {
        signIn("1001");
        // Stop 99 matches nothing on the trip, so clear and save must do nothing and leave the pad
        // open.
        SignatureActivity pad = padFor("99");
        pad.clearSignature(null);
        pad.saveSignature(null);
        assertFalse(pad.isFinishing());
    }
}
