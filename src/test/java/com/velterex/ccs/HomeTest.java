/*
 * Checks HomeActivity after sign-in. It covers the confirm dialog, the driver metrics in the
 * gauge, the tiles and toolbar buttons that open other screens, the language switch, the About
 * screen's log broadcast and sign-out. Most tests click a view and then check the activity Home
 * started next or the request the test server receives through awaitRequest. The last tests call
 * HttpThread directly or rebuild Home from a saved Bundle.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.cardiomood.android.controls.gauge.SpeedometerGauge;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.ui.AboutActivity;
import com.velterex.ccs.ui.HomeActivity;
import com.velterex.ccs.ui.NewsActivity;
import com.velterex.ccs.ui.TermsOfUseActivity;
import com.velterex.ccs.ui.TripActivity;
import com.velterex.ccs.ui.VIRListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home after sign-in, its tiles and its bottom toolbar. */
public class HomeTest extends AppHarness {

    private static String text(Activity activity, int id) {
        // The cast fails if the view with this id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmDialogNoSignsOut() {
        HomeActivity home = signIn("1001");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm dialog shown after sign-in lists the driver number, name and unit, and the
        // assertion message prints the whole text if any part is missing.
        String info = ((TextView) dialog.findViewById(R.id.edit_confirm_information)).getText().toString();
        assertTrue(info, info.contains("1001") && info.contains("Ann Lee") && info.contains("T100"));
        // Answering No signs out: Home sends an LGT request, finishes and returns to AppActivity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitRequest("LGT");
        assertTrue(home.isFinishing());
        nextStarted(home, AppActivity.class);
    }

    @Test
    public void driverMetricsShowInTheGauge() {
        HomeActivity home = signIn("1001");
        // The unit number reads TBD until the GetDriverMetric reply is applied, and then the
        // reply's values replace it.
        assertEquals("TBD", text(home, R.id.text_view_unit_number));
        awaitRequest("GetDriverMetric");
        waitFor("metrics shown", () -> text(home, R.id.text_view_unit_number).equals("TR7"));
        assertEquals("Idle: 12 %", ((SpeedometerGauge) home.findViewById(R.id.meter_idle)).getUnitsText());
        assertEquals(" 15 %", text(home, R.id.text_view_driver_fuel));
        assertEquals("Drive safe: winter tires until May 1.", text(home, R.id.text_view_message));
    }

    @Test
    public void tilesOpenTheirScreens() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.layout_home_inspection).performClick();
        nextStarted(home, VIRListActivity.class);
        home.findViewById(R.id.layout_home_trip).performClick();
        nextStarted(home, TripActivity.class);
        home.findViewById(R.id.layout_home_news).performClick();
        nextStarted(home, NewsActivity.class);
        home.findViewById(R.id.layout_home_scan).performClick();
        // The scan tile opens a dialog instead of a screen, so the test waits for the dialog's
        // date button.
        waitFor("scan date dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.button_date_select) != null);
    }

    @Test
    public void termsOfUseShowTheTermsPage() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.toolbar_terms_of_use).performClick();
        TermsOfUseActivity terms = launch(TermsOfUseActivity.class, nextStarted(home, TermsOfUseActivity.class));
        // The terms are loaded into the WebView as HTML data, so the page is read from the last
        // loadDataWithBaseURL call.
        String page = shadowOf((WebView) terms.findViewById(R.id.webview_terms_of_use)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h3>Terms of use</h3>"));
    }

    @Test
    public void languageSwitchRecreatesHomeInFrench() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.toolbar_language).performClick();
        // Switching language finishes this Home and starts a new one in French.
        assertTrue(home.isFinishing());
        HomeActivity french = launch(HomeActivity.class, nextStarted(home, HomeActivity.class));
        home.onDestroy();   // the system destroys the finished Home once the new one runs
        // The old Home's destroy must not clear the instance the new Home registered.
        assertSame(french, HomeActivity.getInstance());
        assertEquals("Déconnexion", text(french, R.id.toolbar_sign_out));
        french.findViewById(R.id.toolbar_terms_of_use).performClick();
        TermsOfUseActivity terms = launch(TermsOfUseActivity.class, nextStarted(french, TermsOfUseActivity.class));
        String page = shadowOf((WebView) terms.findViewById(R.id.webview_terms_of_use)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h3>Conditions d'utilisation</h3>"));
    }

    @Test
    public void aboutShowsTheVersionAndSendsLogs() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.toolbar_about).performClick();
        AboutActivity about = launch(AboutActivity.class, nextStarted(home, AboutActivity.class));
        assertEquals("1.0", text(about, R.id.textVersion));
        about.onSendLogsButtonClicked(null);
        // The toast is waited for because it appears only after sending the logs.
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(about.getString(R.string.label_send_email), ShadowToast.getTextOfLatestToast());
        // Picks the first broadcast the application sent with the server-request action, or null
        // if there was none.
        Intent diagnostic = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.velterex.ccstrack.serverrequest".equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(diagnostic);
        assertEquals("diagnostic", diagnostic.getStringExtra("command"));
        // Sending logs also closes the About screen.
        assertTrue(about.isFinishing());
    }

    @Test
    public void signOutFromTheToolbar() {
        HomeActivity home = signIn("1001");
        home.findViewById(R.id.toolbar_sign_out).performClick();
        awaitRequest("LGT");
        assertTrue(home.isFinishing());
        nextStarted(home, AppActivity.class);
    }

    private static Hashtable<String, String> query(String name) {
        // A Hashtable rejects null keys and values, so the query name must not be null.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("query", name);
        return params;
    }

    @Test
    public void aWriteDuringARequestDoesNotWaitForItsReply() throws Exception {
        signIn("1001");
        // onTheWire opens once the first request is connecting, and written opens once the second
        // write has returned.
        CountDownLatch onTheWire = new CountDownLatch(1), written = new CountDownLatch(1);
        // An array lets the anonymous listener record the result.
        boolean[] heldUp = {false};
        HttpThread http = HttpThread.newInstance();
        http.setListener(new HttpThreadListener() {
            public void connecting(String serverUrl) {
                onTheWire.countDown();
                try {
                    // The first request is held here for up to 20 seconds. If the second write
                    // waited for this reply, the wait would time out and set heldUp.
                    heldUp[0] |= !written.await(20, TimeUnit.SECONDS);   // the request is still on the wire
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            public void connected(String serverUrl, int responseCode, String message) {}
            public void disconnected(String serverUrl) {}
            public void terminated() {}
            public void error(String errorMessage) {}
            public void parsed() {}
        });
        http.write(query("getdamagereason"));
        // Waiting here makes sure the second write happens while the first request is still in
        // flight.
        onTheWire.await();
        http.write(query("getdeliverymanualreasoncode"));
        written.countDown();
        awaitRequest("getdeliverymanualreasoncode");
        assertFalse(heldUp[0]);
    }

    @Test
    public void aServerSetWithItsSchemeIsReached() {
        signIn("1001");
        // A server address with a scheme, a port and a trailing slash must still be reached.
        Configuration.getInstance().setServer("https://server.example:4000/");
        HttpThread.newInstance().write(query("getdamagereason"));
        awaitRequest("getdamagereason");
    }

    @Test
    public void idlePercentagesWithDecimalsShowRounded() {
        HomeActivity home = signIn("1001");
        Bundle saved = new Bundle();   // what Home kept of a reply with decimal percentages
        saved.putString("percentIdle", "12.5");
        saved.putString("percent90Idle", "15.2");
        // Setting up with a saved Bundle has Home restore its percentages from the state instead
        // of a new reply. For example, 12.5 shows as 13 and 15.2 shows as 15.
        ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup(saved);
        assertFalse(again.get().isFinishing());
        assertEquals("Idle: 13 %", ((SpeedometerGauge) again.get().findViewById(R.id.meter_idle)).getUnitsText());
        assertEquals(" 15 %", text(again.get(), R.id.text_view_driver_fuel));
        // Pausing the rebuilt Home ends it in a normal lifecycle state.
        again.pause();
    }
}
