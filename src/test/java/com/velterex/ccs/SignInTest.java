package com.velterex.ccs;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.ui.BaseSignInActivity;
import com.velterex.ccs.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: signing in against the server's stand-in. */
public class SignInTest extends AppHarness {

    @Test
    public void typedDriverNumberSignsInAndOpensHome() {
        HomeActivity home = signIn("1001");
        assertEquals("authentication", server.requests().get(0).query);
        assertEquals("1001", awaitRequest("lgn").param("driver"));
        SharedPreferences prefs = BaseSignInActivity.getSharedPreferences(Configuration.StorageName);
        assertEquals("1001", prefs.getString("onboard_driver_number", ""));
        assertEquals("Ann", prefs.getString("onboard_driver_first_name", ""));
        assertEquals("Lee", prefs.getString("onboard_driver_last_name", ""));
        assertTrue(prefs.getLong("onboard_last_time", 0) > 0);
        assertEquals("T100", TripManager.getInstance().getNumber());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> "com.velterex.ccstrack.tripstatus".equals(i.getAction())
                && "true".equals(i.getStringExtra("isLogin"))));
        assertFalse(home.isFinishing());
    }

    @Test
    public void unknownDriverShowsTheServerMessage() {
        AppActivity signIn = launch(AppActivity.class, new Intent());
        ((EditText) signIn.findViewById(R.id.drivernumber)).setText("9999");
        signIn.findViewById(R.id.login).performClick();
        awaitRequest("authentication");
        waitFor("error shown", () -> signIn.findViewById(R.id.login).isEnabled());
        String status = ((TextView) signIn.findViewById(R.id.statusLogin)).getText().toString();
        assertTrue(status, com.velterex.ccs.network.NetCommand.isErrorLogin(status));
        assertFalse(signIn.isFinishing());
    }
}
