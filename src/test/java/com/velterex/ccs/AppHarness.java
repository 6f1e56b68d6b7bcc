/*
 * Base class for the Robolectric tests. Before each test it resets the stub server, nulls the
 * static self-typed fields of the listed app singletons, sets HomeActivity.mFirstIn back to true,
 * clears FileProvider's path cache and grants the runtime permissions. Tests open screens through
 * launch, which records each controller so that pauseLaunched can pause them afterwards and then
 * wait in awaitReplies. waitFor drives the main looper while polling, because the app's worker
 * threads post their results there.
 */
package com.velterex.ccs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.velterex.ccs.ui.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ccsserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup: the server's stand-in with fresh state, the app's singletons cleared (Robolectric
 * keeps static fields between tests), the sign-in permissions granted, and the waits the app's
 * worker threads need.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Only a static field whose type is exactly the listed class is cleared (its own instance
     * holder). Other statics in these classes keep their values.
     */
    private static final String[] SINGLETONS = {"com.velterex.ccs.data.Configuration", "com.velterex.ccs.data.TripManager",
            "com.velterex.ccs.data.TimesheetManager", "com.velterex.ccs.data.VIRManager", "com.velterex.ccs.data.VIRServerManager",
            "com.velterex.ccs.data.DefectManager", "com.velterex.ccs.data.TrackManager", "com.velterex.ccs.data.TrackReceiver",
            "com.velterex.ccs.data.RLUManager", "com.velterex.ccs.data.HOS", "com.velterex.ccs.network.HttpThread",
            "com.velterex.ccs.network.GpsService", "com.velterex.ccstrack.Configuration", "com.velterex.ccstrack.net.HttpThread"};

    /**
     * Static, and emptied after every test by pauseLaunched.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    protected StubServer server;

    @Before
    public void setUpApp() throws Exception {
        server = StubServer.start();
        // Reset right after start, so requests and state left by earlier tests are not seen.
        server.reset();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType().getName().equals(name)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Field firstIn = HomeActivity.class.getDeclaredField("mFirstIn");   // a new process asks again
        firstIn.setAccessible(true);
        firstIn.setBoolean(null, true);
        Field roots = FileProvider.class.getDeclaredField("sCache");   // each test has its own external storage
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Granted up front, so the app's permission checks pass without showing a request dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CAMERA);
    }

    /** A camera app that answers ACTION_IMAGE_CAPTURE, as a device has. */
    protected static void installCamera() {
        // Registering this ResolveInfo makes ACTION_IMAGE_CAPTURE resolve to an activity, so the
        // app finds a camera to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Hands what done returned back to caller, which started it with started. */
    protected static void returnTo(Activity caller, Intent started, Activity done) {
        // Delivers done's result code and data to caller's onActivityResult, then runs whatever
        // that posted to the main looper.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads post their results to it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 s. Each round idles the main looper, then sleeps 20 ms so worker
        // threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked, because waitFor declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
        // After the condition holds, one more idle runs work posted in the meantime.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server has received a request of that query name and returns it (the app may not have its reply yet). */
    protected StubServer.Request awaitRequest(String query) {
        waitFor(query, () -> server.requests().stream().anyMatch(r -> r.query.equalsIgnoreCase(query)));
        // Keeps the last matching request in the list. get() cannot fail here, because waitFor has
        // already seen at least one match.
        return server.requests().stream().filter(r -> r.query.equalsIgnoreCase(query)).reduce((a, b) -> b).get();
    }

    /** How many requests of this query the server has received. */
    long sent(String query) {
        // Matches case-insensitively and gives 0 when none arrived.
        return server.requests().stream().filter(r -> r.query.equalsIgnoreCase(query)).count();
    }

    /**
     * Waits until the app has no request in flight, as its waiting dialogs do: each of its worker threads
     * has ended or waits for a new request, and what they posted to the main looper has run.
     */
    protected static void awaitReplies() {
        // Both conditions must hold at the same check: no busy app thread and an idle main looper.
        waitFor("the app's replies", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(AppHarness::working)
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** An HttpThread at work (an idle one waits in run() with an empty queue), or a thread the app started. */
    private static boolean working(Thread thread) {
        // A plain Thread with the default "Thread-" name prefix counts as working for as long as
        // it is alive, whatever it is doing.
        if (thread.getClass() == Thread.class)
            return thread.getName().startsWith("Thread-");
        // Threads of any other subclass are ignored.
        if (!(thread instanceof com.velterex.ccs.network.HttpThread || thread instanceof com.velterex.ccstrack.net.HttpThread))
            return false;
        StackTraceElement[] stack = thread.getStackTrace();
        try {
            Field queue = thread.getClass().getDeclaredField("requestQueue");
            queue.setAccessible(true);
            // An idle HttpThread has exactly two frames with wait on top and an empty
            // requestQueue. Any other shape counts as working, such as a deeper stack while it
            // sends, or queued requests.
            return stack.length != 2 || !stack[0].getMethodName().equals("wait") || !((List<?>) queue.get(thread)).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, resume and visible before the test
        // touches it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    /** Pauses what the test launched (Home's timer would otherwise fire into the next test) and lets its requests end. */
    @After
    public void pauseLaunched() {
        // Pausing then clearing leaves the list empty for the next test. awaitReplies lets their
        // requests end before the next setUpApp clears the singletons.
        launched.forEach(ActivityController::pause);
        launched.clear();
        awaitReplies();
    }

    /** The next activity the given one started, asserting its class. */
    protected static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the intent, so a second call returns the activity
        // started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null)
            fail("no activity started, expected " + expected.getSimpleName());
        // Compares class names, so the started intent must name its component explicitly.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Signs the driver in through the sign-in screen, as a user does, and returns the Home it opens. */
    protected HomeActivity signIn(String driver) {
        AppActivity signIn = launch(AppActivity.class, new Intent());
        ((EditText) signIn.findViewById(R.id.drivernumber)).setText(driver);
        signIn.findViewById(R.id.login).performClick();
        // The sign-in screen finishes itself only after the server's reply is handled, so this
        // also waits for that reply.
        waitFor("sign-in", signIn::isFinishing);
        // Home is launched with the exact intent the sign-in screen started, extras included.
        return launch(HomeActivity.class, nextStarted(signIn, HomeActivity.class));
    }

    protected static boolean visible(Activity activity, int id) {
        View view = activity.findViewById(id);
        // isShown is false when the view or any ancestor is not visible. A missing id gives null
        // and so false.
        return view != null && view.isShown();
    }
}
