/*
 * Drives the sign-in screens through requests to the test server and checks what each path leaves
 * behind. That includes the stored driver details in shared preferences, the trip loaded into
 * TripManager, a tripstatus broadcast, and the next screen started. signIn returns the home screen
 * once a typed number has been accepted. awaitRequest picks a recorded request by its query name,
 * so request order matters only where a test reads requests() by index.
 */
package com.velterex.ccs;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.ui.BaseSignInActivity;
import com.velterex.ccs.ui.DialogDriverRegistration;
import com.velterex.ccs.ui.FilledSignInActivity;
import com.velterex.ccs.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ccsserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in against the server's stand-in. */
public class SignInTest extends AppHarness {

    @Test
    public void typedDriverNumberSignsInAndOpensHome() {
        HomeActivity home = signIn("1001");
        // Index 0 fixes authentication as the first request for a typed number, ahead of the lgn
        // request checked next.
        assertEquals("authentication", server.requests().get(0).query);
        assertEquals("1001", awaitRequest("lgn").param("driver"));
        SharedPreferences prefs = BaseSignInActivity.getSharedPreferences(Configuration.StorageName);
        assertEquals("1001", prefs.getString("onboard_driver_number", ""));
        assertEquals("Ann", prefs.getString("onboard_driver_first_name", ""));
        assertEquals("Lee", prefs.getString("onboard_driver_last_name", ""));
        // Only that a sign-in time was stored is checked, since its value follows the clock; 0 is
        // the default returned when the key is absent.
        assertTrue(prefs.getLong("onboard_last_time", 0) > 0);
        assertEquals("T100", TripManager.getInstance().getNumber());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The extra is read with getStringExtra, so isLogin must be put as the string "true"; a
        // boolean extra would read back as null and fail the match.
        assertTrue(broadcasts.stream().anyMatch(i -> "com.velterex.ccstrack.tripstatus".equals(i.getAction())
                && "true".equals(i.getStringExtra("isLogin"))));
        assertFalse(home.isFinishing());
    }

    @Test
    public void unknownDriverShowsTheServerMessage() {
        // The number typed below is one the server does not accept, so sign-in must stop on this
        // form.
        AppActivity signIn = launch(AppActivity.class, new Intent());
        ((EditText) signIn.findViewById(R.id.drivernumber)).setText("9999");
        signIn.findViewById(R.id.login).performClick();
        awaitRequest("authentication");
        // The login button turning enabled again is the sign that the reply was handled; reading
        // the status line earlier would catch it before the error is shown.
        waitFor("error shown", () -> signIn.findViewById(R.id.login).isEnabled());
        String status = ((TextView) signIn.findViewById(R.id.statusLogin)).getText().toString();
        // The status text is passed as the assertion message so a failure shows what was
        // displayed, and NetCommand.isErrorLogin decides whether it counts as a login error
        // instead of a fixed wording.
        assertTrue(status, com.velterex.ccs.network.NetCommand.isErrorLogin(status));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void unregisteredDeviceIsRegisteredThenSignsIn() {
        AppActivity signIn = launch(AppActivity.class, new Intent());
        ((EditText) signIn.findViewById(R.id.drivernumber)).setText("1002");
        signIn.findViewById(R.id.login).performClick();
        // For this number the app answers with the registration dialog instead of signing in
        // directly.
        waitFor("registration dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogDriverRegistration);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_registration_first_name)).setText("Marc");
        ((EditText) dialog.findViewById(R.id.dialog_registration_last_name)).setText("Roy");
        ((EditText) dialog.findViewById(R.id.dialog_registration_driver_number)).setText("1002");
        ((EditText) dialog.findViewById(R.id.dialog_registration_email)).setText("marc@example.com");
        dialog.findViewById(R.id.button_alert_submit).performClick();
        // Submitting the dialog sends an activation request whose parameters are the typed fields.
        StubServer.Request activation = awaitRequest("activation");
        assertEquals("Marc", activation.param("FirstName"));
        assertEquals("marc@example.com", activation.param("Email"));
        // The sign-in screen finishing marks the end of the activation and sign-in sequence, and
        // by then the dialog must be gone.
        waitFor("sign-in", signIn::isFinishing);
        assertFalse(dialog.isShowing());
        assertEquals("1002", awaitRequest("lgn").param("driver"));
        nextStarted(signIn, HomeActivity.class);
    }

    @Test
    public void storedDriverSignsInAgainAndAnotherDriverCanBeChosen() {
        signIn("1001");
        // Clearing the recorded requests keeps the first sign-in's authentication request from
        // hiding a second one in the final check.
        server.clearRequests();
        // With a driver now stored, launching the form forwards to FilledSignInActivity, and that
        // started intent is launched in turn.
        FilledSignInActivity filled = launch(FilledSignInActivity.class,
                nextStarted(launch(AppActivity.class, new Intent()), FilledSignInActivity.class));
        filled.findViewById(R.id.driver_name_other_driver).performClick();
        AppActivity other = launch(AppActivity.class, nextStarted(filled, AppActivity.class));
        // Reached from the filled screen, the form shows a back arrow that returns there, unlike
        // the launcher form checked in StartTest.
        assertTrue(visible(other, R.id.image_back));
        other.findViewById(R.id.image_back).performClick();
        filled = launch(FilledSignInActivity.class, nextStarted(other, FilledSignInActivity.class));
        filled.findViewById(R.id.login).performClick();
        waitFor("sign-in", filled::isFinishing);
        nextStarted(filled, HomeActivity.class);
        assertEquals("1001", awaitRequest("lgn").param("driver"));
        // A stored driver signs in again with lgn alone, with no authentication query.
        assertTrue(server.requests().stream().noneMatch(r -> r.query.equals("authentication")));
    }
}
