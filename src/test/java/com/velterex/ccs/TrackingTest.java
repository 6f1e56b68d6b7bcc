/*
 * Robolectric tests drive the tracker's services from start to upload: the app start or the boot
 * job starts TrackService, which starts the GPS, communication and request-queue services once
 * READ_PHONE_STATE is granted, and the tests then feed positions, broadcasts and queued requests
 * and check what reaches the stub server. Robolectric only records started services, so
 * runStartedServices builds and starts each one, and runUntil advances the main looper's clock so
 * the services' timers fire. The tracker's static state, such as the last fixes and the send
 * interval, is read directly, and a test that needs no fix clears it first. The last tests check
 * the date, text and packet utilities on their own.
 */
package com.velterex.ccs;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.DocumentInfo;
import com.velterex.ccs.data.ScannedDocumentLocal;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.VIRManager;
import com.velterex.ccs.data.VIRVehicle;
import com.velterex.ccs.ui.AboutActivity;
import com.velterex.ccs.ui.HomeActivity;
import com.velterex.ccstrack.BGMonitorJobService;
import com.velterex.ccstrack.CommunicationService;
import com.velterex.ccstrack.GpsService;
import com.velterex.ccstrack.TrackService;
import com.velterex.ccstrack.checkRequestQueueService;
import com.velterex.ccstrack.net.HttpThread;
import com.velterex.ccstrack.net.PacketParser;
import com.velterex.ccstrack.net.RecordsHandler;
import com.velterex.ccstrack.net.SysRecord;
import com.velterex.ccstrack.stringUtils;
import com.velterex.ccstrack.utils.DateUtilsEx;
import com.velterex.ccstrack.utils.StringUtilitesEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import ccsserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tracking service started by the app and at boot, positions, diagnostics and the uploads. */
public class TrackingTest extends AppHarness {
    /**
     * The application under test; its shadow is used to grant or deny permissions and to read the
     * queue of services it asked to start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartRunsTheTrackingServiceWhichStartsTheOthersOncePermitted() throws Exception {
        // With phone-state permission denied, only the first service may start, so the list has
        // exactly one entry, and its foreground notification is checked.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        List<Service> started = runStartedServices();
        assertEquals(1, started.size());
        Notification shown = shadowOf(started.get(0)).getLastForegroundNotification();
        assertEquals("Radius service is running", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.title_dialog), shown.extras.getString(Notification.EXTRA_TITLE));

        // Granting the permission and letting six seconds of main-looper time pass lets the
        // waiting service start the other three; the first call already drained the earlier start,
        // so the second call sees only the new ones, in order.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        List<Class<?>> classes = new ArrayList<>();
        runStartedServices().forEach(s -> classes.add(s.getClass()));
        assertEquals(Arrays.asList(GpsService.class, CommunicationService.class, checkRequestQueueService.class), classes);
    }

    @Test
    public void aFixReachesTheAppsRequestsAndSigningInAndOutSwitchesTheInterval() throws Exception {
        runStartedServices();
        simulateFix(LocationManager.GPS_PROVIDER, 45.42, -75.69, 0);
        // The newest fix is the last element of lastFiveGPSFixed, and the latitude and longitude
        // appear in it as ";l:" and ";lo:" fields.
        String last = GpsService.lastFiveGPSFixed.get(GpsService.lastFiveGPSFixed.size() - 1);
        assertTrue(last, last.contains(";l:45.42;lo:-75.69;"));

        HomeActivity home = signIn("1001");   // Home asks the service for its fixes
        // Signing in sets the send interval to 60000 ms (one minute); signing out later puts it
        // back to 300000 ms (five minutes).
        assertEquals(60000, GpsService.currentSendGPSInterval);
        String sent = awaitRequest("GetDriverMetric").field("GPSFix");
        // The fix sent to the server keeps the position and ends with a ";pr:" field that carries
        // the signed-in driver's id.
        assertTrue(sent, sent.contains(";l:45.42;lo:-75.69;") && sent.endsWith(";pr:PL1001"));

        home.findViewById(R.id.toolbar_sign_out).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300000, GpsService.currentSendGPSInterval);
    }

    @Test
    public void sendLogsAndTheServersFlagsBringDiagnosticsAndTheChangedTrip() throws Exception {
        runStartedServices();
        HomeActivity home = signIn("1001");
        // the office adds a stop to the driver's trip and asks the device for a diagnostic
        HttpURLConnection office = (HttpURLConnection) new URL("https://127.0.0.1:" + Integer.getInteger("ccs.stub.port", 4000)
                + "/?query=adhocstop&driver=1001").openConnection();
        office.setDoOutput(true);
        office.getOutputStream().write("deliverylocationname=Depot\n".getBytes());
        assertEquals(200, office.getResponseCode());
        // Two diagnostics are expected after this: one from Send Logs on the About screen and one
        // because the server asked for it.
        server.requestDiagnostic("1001");

        home.findViewById(R.id.toolbar_about).performClick();
        launch(AboutActivity.class, nextStarted(home, AboutActivity.class)).onSendLogsButtonClicked(null);
        StubServer.Request diagnostic = awaitRequest("diagnosticResponse");
        assertEquals("1001", diagnostic.param("driver"));
        assertEquals("T100", diagnostic.param("TripNumber"));
        assertEquals("1.0", diagnostic.param("ver"));
        // A count of 2 shows that the server's diagnostic flag produced its own response, separate
        // from the one Send Logs sent.
        waitFor("the diagnostic the server asked for", () -> sent("diagnosticResponse") == 2);
        awaitRequest("gettrip");
        // The added stop shows up as stop number 5 only after the trip has been fetched again with
        // gettrip.
        waitFor("the new stop", () -> TripManager.getInstance().getStopByNum("5") != null);
    }

    @Test
    public void pagesUploadAtOnceInspectionsAndNewsOnlyInTheBackground() throws Exception {
        runStartedServices();
        signIn("1001");
        // The pages are written where the uploader looks for them: a JPEG file and a serialized
        // ScannedDocumentLocal whose .obj file lists it.
        File dir = new File(Environment.getExternalStorageDirectory(), "radius/timesheet");
        dir.mkdirs();
        DocumentInfo page = new DocumentInfo();
        page.FileName = new File(dir, "page1.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(page.FileName)) {
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ScannedDocumentLocal pages = new ScannedDocumentLocal();   // as SubmitDocumentActivity saves them
        pages.mLocalDocumentList.add(page);
        pages.DriverID = "1001";
        pages.reserveString = "20250101";
        pages.DocumentObjFileName = new File(dir, "20250101080000.obj").getPath();
        DataStorage.saveObjectToExtFile(pages.DocumentObjFileName, pages);
        // An inspection report marked for insert is saved locally as well, so both kinds of upload
        // are waiting at the same time.
        VIRVehicle vir = VIRManager.getInstance().newReport(0, "TR7");   // as VIRVehicleActivity saves one
        vir.sendInsert = true;
        VIRManager.getInstance().insertLocalVir(vir);
        VIRManager.getInstance().saveVirToLocal();

        runUntil("the page upload", () -> sent("submittimesheetimage") > 0);
        // The stored image key is the driver id and the reserveString joined by a slash, here
        // 1001/20250101.
        assertEquals("1001/20250101", server.images().get(0).key);
        // While the app still counts as running, neither the inspection upload (PTI1) nor the news
        // list (GetComlist) has gone out, although the page has.
        assertEquals(0, sent("PTI1") + sent("GetComlist"));

        // An empty process list makes the app look as if it is no longer running, which is when
        // the inspection and the news are sent.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
        runUntil("the inspection upload", () -> sent("PTI0") > 0);
        File news = new File(Environment.getExternalStorageDirectory(), "radius/news/safety1.pdf");
        runUntil("the news download", news::exists);
        // The downloaded news file must match the stub server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/news/safety1.pdf")), Files.readAllBytes(news.toPath()));
    }

    @Test
    public void bootSchedulesTheMonitorJobWhichStartsTheTrackingServiceWhenItIsNotRunning() {
        shadowOf(Looper.getMainLooper()).idle();
        // The app's own start check has already queued a service start; clearing it means any
        // later start can only come from the boot path.
        shadowOf(app).clearStartedServices();   // the app's own start check
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast leaves exactly the monitor job pending; the first pending job is the
        // one checked.
        JobInfo job = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(BGMonitorJobService.class.getName(), job.getService().getClassName());

        BGMonitorJobService monitor = Robolectric.buildService(BGMonitorJobService.class).create().get();
        // With no TrackService running, the monitor's run starts it; the null parameters are not
        // used on this path.
        monitor.onStartJob(null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrackService.class.getName(), start.getComponent().getClassName());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = start.getComponent();
        // Once TrackService is listed as running, a second run of the monitor starts nothing, so
        // the queue of started services is empty.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        monitor.onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aSecondStartKeepsOneReceiverWhichTakesTheServersForceGpsAndRequestsBeforeAnyFix() throws Exception {
        GpsService.lastFiveGPSFixed.clear();   // no fix yet
        List<Service> started = runStartedServices();
        // A second start command with startId 2, on the same instance, must not register a second
        // receiver; two receivers would double the requests counted below.
        started.get(0).onStartCommand(null, 0, 2);   // started again, as the app's start check and the boot job do
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent("com.velterex.ccstrack.forcegps"));   // as the tracker's HttpThread sends it
        shadowOf(Looper.getMainLooper()).idle();
        // The forcegps broadcast sets the send interval to 60000 ms even though no fix has been
        // received.
        assertEquals(60000, GpsService.currentSendGPSInterval);

        // A tripstatus broadcast flagged as an HTTP request is sent to the server as the query it
        // names, for the driver it names.
        app.sendBroadcast(new Intent("com.velterex.ccstrack.tripstatus").putExtra("isCCSHTTP", "true")
                .putExtra("http_query", "GPSStatus").putExtra("http_driver", "1001"));
        assertEquals("1001", awaitRequest("GPSStatus").param("driver"));
        signIn("1001");
        app.sendBroadcast(new Intent("com.velterex.ccstrack.serverrequest").putExtra("command", "diagnostic")
                .putExtra("fromAbout", true));
        awaitRequest("diagnosticResponse");
        awaitReplies();
        // Exactly one diagnostic and one GPSStatus request show that each broadcast was handled by
        // one receiver only.
        assertEquals(1, sent("diagnosticResponse"));
        assertEquals(1, sent("GPSStatus"));
    }

    @Test
    public void aPhotoQueuedBeforeATextRequestGoesAsAPhotoAndTheTextAsAPost() throws Exception {
        runStartedServices();
        Hashtable<String, String> photo = new Hashtable<>();
        photo.put("query", "photo");
        photo.put("driver", "1001");
        photo.put("TripNumber", "T100");
        Hashtable<String, String> fix = new Hashtable<>();
        fix.put("query", "GPSStatus");
        fix.put("driver", "1001");
        fix.put("post", "GPSFix=t:1;l:45.42;lo:-75.69");
        // Holding the sender instance's monitor while both items are queued means the photo is
        // first in the queue and the text request second when sending starts.
        synchronized (HttpThread.getSenderInstance(app)) {   // both queued before the sender takes the first
            checkRequestQueueService.addRequestItem("photo", photo, "AQID");
            checkRequestQueueService.addRequestItem("post", fix, "");
        }
        assertEquals("t:1;l:45.42;lo:-75.69", awaitRequest("GPSStatus").field("GPSFix"));
        awaitReplies();
        // The photo reaches the server as an image keyed driver/trip, with the payload's bytes,
        // while the text request arrives as a post with its GPSFix field.
        assertEquals("1001/T100", server.images().get(0).key);
        assertArrayEquals(new byte[]{1, 2, 3}, server.images().get(0).bytes);
    }

    @Test
    public void anUnreadablePagesFileAndAPageThatIsNoPictureAreDroppedNotRetried() throws Exception {
        runStartedServices();
        File dir = new File(Environment.getExternalStorageDirectory(), "radius/timesheet");
        dir.mkdirs();
        File broken = new File(dir, "20250101070000.obj");
        Files.write(broken.toPath(), "not saved pages".getBytes());
        // A .obj file that does not hold saved pages is deleted rather than retried on every timer
        // tick.
        runUntil("the unreadable pages file removed", () -> !broken.exists());

        DocumentInfo page = new DocumentInfo();
        page.FileName = new File(dir, "page1.jpg").getPath();
        Files.write(Paths.get(page.FileName), "not a picture".getBytes());
        ScannedDocumentLocal pages = new ScannedDocumentLocal();
        pages.mLocalDocumentList.add(page);
        pages.DriverID = "1001";
        pages.DocumentObjFileName = new File(dir, "20250101080000.obj").getPath();
        DataStorage.saveObjectToExtFile(pages.DocumentObjFileName, pages);
        // A page whose file is not a picture causes its whole pages file to be deleted, and no
        // image is ever sent.
        runUntil("the page dropped", () -> !new File(pages.DocumentObjFileName).exists());
        assertTrue(server.images().isEmpty());
    }

    @Test
    public void theMonitorJobEndsWithItsRun() {
        // Returning false from onStartJob tells JobScheduler that the job's work is already done.
        assertFalse(Robolectric.buildService(BGMonitorJobService.class).create().get().onStartJob(null));
    }

    @Test
    public void trackerDatesCountRealLeapDays() {
        // strToDays counts 1970-01-01 as day 1, so each result is the number of days since the
        // epoch plus one.
        assertEquals(1, DateUtilsEx.strToDays("1970-01-01"));
        assertEquals(19783, DateUtilsEx.strToDays("2024-02-29"));   // 29 February 2024 is day 19782 of the epoch
        // The leap day is counted: one day after 29 February comes 1 March, not 29 February again.
        assertEquals(19784, DateUtilsEx.strToDays("2024-03-01"));
        assertEquals(19783L * 86400000 + 30000, DateUtilsEx.strToDateTime("2024-02-29 00:00:30"));
        assertEquals(19783L * 86400000, DateUtilsEx.strToDate("29/02/2024"));
        assertEquals(19783L * 86400000, DateUtilsEx.toDate(2, 29, 2024));
        // A date that does not exist, such as 29 February in a non-leap year, gives 0.
        assertEquals(0, DateUtilsEx.strToDays("2023-02-29"));
    }

    @Test
    public void trackerTextKeepsNonAsciiAndRecordsMayComeBeforeTheSysRecord() throws Exception {
        // decodeURL turns "+" into a space and percent escapes into UTF-8 characters, and leaves
        // text that is not encoded as it is.
        assertEquals("Pneu à plat & co", StringUtilitesEx.decodeURL("Pneu+%C3%A0+plat+%26+co"));
        assertEquals("Pneu à plat", StringUtilitesEx.decodeURL("Pneu à plat"));
        assertEquals("Pneu à plat & co", stringUtils.decodeURL("Pneu+%C3%A0+plat+%26+co"));
        // Only the XML special characters are escaped; accented letters are kept.
        assertEquals("Système &amp; &lt;freins&gt;", StringUtilitesEx.encodeXMLString("Système & <freins>"));
        assertEquals("Système &amp; &lt;freins&gt;", stringUtils.encodeXMLString("Système & <freins>"));
        // The default 7 is returned for "-5", while " 42px" gives its number 42 despite the
        // leading space and trailing letters.
        assertEquals(7, StringUtilitesEx.getIntFromString("-5", 7));
        assertEquals(42, StringUtilitesEx.getIntFromString(" 42px", 7));

        // A LOC record comes before the SYS record, and the parser still returns the SYS record
        // with its status.
        SysRecord sys = PacketParser.parse("$REC_TYPE=LOC\nName=Depot\nEOR\n$REC_TYPE=SYS\nStatus=OK\nEOR\n",
                new Hashtable<String, String>(), new RecordsHandler());
        assertTrue(sys.isStatusOK());
    }

    /** Creates and starts the services the app asked for, as the system would (Robolectric only records them). */
    private List<Service> runStartedServices() throws Exception {
        // Idling first lets any start requested on the main looper reach the queue of started
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        List<Service> started = new ArrayList<>();
        // The loop drains the queue, so services started by one just created are picked up in the
        // same call, in the order they were asked for.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            // Each service is created and given one start command with flags 0 and startId 1, as
            // the system would do for a first start.
            started.add(Robolectric.buildService(type, i).create().startCommand(0, 1).get());
            // Idling after each start lets that service's posted work run before the next service
            // is built.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return started;
    }

    /** Lets the services' timers run, 30 s of clock at a time. */
    private static void runUntil(String what, java.util.function.BooleanSupplier done) {
        waitFor(what, () -> {
            // Each poll moves the main looper's clock on by 30 seconds, so periodic timers fire,
            // before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return done.getAsBoolean();
        });
    }

    @Test
    public void aFixIsKeptAsTheAppsPosition() throws Exception {
        // The network provider has to be enabled for the later network fix to be delivered.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        runStartedServices();
        simulateFix(LocationManager.GPS_PROVIDER, 45.42, -75.69, 1700000000000L);
        assertEquals(45.42, com.velterex.ccs.network.GpsService.lat, 0);
        assertEquals(-75.69, com.velterex.ccs.network.GpsService.lon, 0);
        assertEquals(1700000000000L, com.velterex.ccs.network.GpsService.gps_fixedtime);
        // A later fix from the network provider replaces the GPS one, so the app's position always
        // follows the newest fix, whichever provider sent it.
        simulateFix(LocationManager.NETWORK_PROVIDER, 45.43, -75.7, 1700000060000L);
        assertEquals(45.43, com.velterex.ccs.network.GpsService.lat, 0);
        assertEquals(1700000060000L, com.velterex.ccs.network.GpsService.gps_fixedtime);
    }

    /** The device reports a position from this provider. */
    private void simulateFix(String provider, double lat, double lon, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The fix time is what the app keeps as gps_fixedtime.
        fix.setTime(time);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Location listeners are called on the main looper, so idling delivers the fix before the
        // caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
