/*
 * Checks the launcher entry point and the application's start-up. AppActivity either shows the
 * empty sign-in form or, when shared preferences already hold a driver, finishes at once and
 * forwards to FilledSignInActivity with that driver's number and name. The last test checks that
 * after the application's onCreate runs, an exception thrown on a worker thread still arrives at
 * the uncaught-exception handler that was set before.
 */
package com.velterex.ccs;

import android.content.Intent;
import android.widget.TextView;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.ui.BaseSignInActivity;
import com.velterex.ccs.ui.FilledSignInActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher activity is the sign-in form, or the stored driver's screen. */
public class StartTest extends AppHarness {

    @Test
    public void launcherShowsTheSignInForm() {
        AppActivity activity = launch(AppActivity.class, new Intent(Intent.ACTION_MAIN));
        assertFalse(activity.isFinishing());
        assertTrue(visible(activity, R.id.drivernumber));
        assertTrue(visible(activity, R.id.login));
        assertTrue(visible(activity, R.id.statusLogin));
        // The back arrow stays hidden on first launch, where there is no stored driver to go back
        // to.
        assertFalse(visible(activity, R.id.image_back));
    }

    @Test
    public void storedDriverGoesToTheFilledSignIn() {
        // commit writes synchronously, so the driver is stored before the launcher reads the
        // preferences.
        BaseSignInActivity.getSharedPreferences(Configuration.StorageName).edit()
                .putString("onboard_driver_number", "1001").putString("onboard_driver_first_name", "Ann")
                .putString("onboard_driver_last_name", "Lee").commit();
        AppActivity activity = launch(AppActivity.class, new Intent(Intent.ACTION_MAIN));
        // With a stored driver the launcher finishes itself instead of showing the form.
        assertTrue(activity.isFinishing());
        FilledSignInActivity filled = launch(FilledSignInActivity.class, nextStarted(activity, FilledSignInActivity.class));
        assertEquals("1001", ((TextView) filled.findViewById(R.id.textview_driver_number)).getText().toString());
        // The name line joins the first and last names with a single space.
        assertEquals("Ann Lee", ((TextView) filled.findViewById(R.id.textview_driver_name)).getText().toString());
    }

    @Test
    public void aCrashOnAWorkerThreadReachesThePlatformsHandler() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A one-element array lets the lambda record the throwable, since a captured local must be
        // effectively final.
        Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);   // the platform's handler
        try {
            // onCreate runs after the test handler is set, so whatever handler the app installs
            // finds the test's one as the default already in place.
            RuntimeEnvironment.getApplication().onCreate();   // the app sets its handler at start
            RuntimeException crash = new RuntimeException("crash");
            Thread worker = new Thread(() -> {
                throw crash;
            });
            worker.start();
            // The uncaught handler runs on the dying worker thread, so join guarantees it has run
            // before handed is read.
            worker.join();
            assertSame(crash, handed[0]);
        } finally {
            // Restoring the earlier handler keeps the test's handler from leaking into later
            // tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
