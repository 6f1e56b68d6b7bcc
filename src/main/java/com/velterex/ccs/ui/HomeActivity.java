/*
 * Runs the home screen after sign-in. Tiles open inspections, the trip plan, news and a scan-date
 * dialog, and toolbar links open terms, language, about and sign-out. A confirmation dialog
 * showing driver, trip and tractor appears on first entry. While the screen is resumed, a timer
 * asks the server for driver metrics every five minutes. DriverBehavorHandler copies the
 * DRIVERMETRIX record into string fields, and on a clean end the listener calls
 * showDriverBehavior. That method turns the strings into the idle gauge, the 90-day idle text, the
 * unit number and the news line on the UI thread. A static instance reference and a static
 * first-entry flag outlive single instances; sign-out resets the flag.
 */
package com.velterex.ccs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cardiomood.android.controls.gauge.SpeedometerGauge;
import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.data.TrackReceiver;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends MasterActivity implements TrackInterface {
    /**
     * Points at the most recently created home screen. onDestroy clears it only if it still points
     * at the instance being destroyed, so a newer instance is not wiped.
     */
    static HomeActivity instance= null;
    /**
     * Static so it survives recreating the activity: the driver dialog shows once per sign-in, and
     * signOut sets it back to true.
     */
    static boolean mFirstIn = true;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private SpeedometerGauge mIdlePercentage;
    TextView mDriverFuel, mUnitNumber;
    TextView mSystemNewsText;
    /**
     * Holds the request of the running metric query; the listener sets it back to null on
     * disconnect or termination.
     */
    HttpThread httpThread = null;


    /**
     * The layout is set in the constructor, so it is already in place before onCreated runs.
     */
    public HomeActivity(){
        masterlayout = R.layout.home_master_layout;
    }

    @Override
    public void onCreated() {
        CCSLog.d("CCS","HomeActivity onCreate");

        // Any exception during setup is logged, reported through the email helper and closes the
        // activity. The toolbar links are still wired afterwards, because createdToolbarUI sits
        // outside the try.
        try {
            super.onCreated();
            CCSLog.d("CCS","HomeActivity onCreate 1");
            instance = this;

            stub = (ViewStub) findViewById(R.id.tripStub);
            inflated = stub.inflate();

            LinearLayout layoutInspection = (LinearLayout) findViewById(R.id.layout_home_inspection);
            layoutInspection.setOnClickListener( new LinearLayout.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuSelected(R.id.virInspection);
                }
            });

            LinearLayout layoutTripPlan = (LinearLayout) findViewById(R.id.layout_home_trip);
            layoutTripPlan.setOnClickListener( new LinearLayout.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTripActivity();
                }
            });

            LinearLayout layoutNews = (LinearLayout) findViewById(R.id.layout_home_news);
            layoutNews.setOnClickListener( new LinearLayout.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuSelected(R.id.action_news);
                }
            });


            LinearLayout layoutScan = (LinearLayout) findViewById(R.id.layout_home_scan);
            layoutScan.setOnClickListener( new LinearLayout.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showScanDateInformationDialog();
                }
            });

            setTitleDesc(Configuration.getInstance().getDriverName());

            TripManager.getInstance().addListener(this);

            // The driver dialog shows only when the screen was opened without extras and the
            // static flag is still set. Clearing the flag stops later returns and recreated
            // instances from showing it again.
            if (getIntent().getExtras()==null && mFirstIn){
                showDriverInformationDialog();
                mFirstIn = false;
            }

            TrackReceiver trackReceiver = TrackReceiver.getInstance();
            IntentFilter filter = new IntentFilter("com.velterex.ccs.Track");
            // The receiver is registered here and unregistered in onDestroy; those two calls must
            // stay paired. It takes only the app's own broadcasts: from Android 13 on not exported,
            // before that behind the app's own signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(trackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(trackReceiver, filter, "com.velterex.ccs.permission.TRACK", null);
            trackReceiver.sendGetGPS(this);

            mIdlePercentage =(SpeedometerGauge) findViewById(R.id.meter_idle);
            mDriverFuel = (TextView)findViewById(R.id.text_view_driver_fuel);
            mUnitNumber = (TextView)findViewById(R.id.text_view_unit_number);
            mSystemNewsText = (TextView)findViewById(R.id.text_view_message);
            // Shows the metric strings held at this point, which are empty on a first start; the
            // timer's queries refresh them later.
            showDriverBehavior();
            resetNewsAccount();
        }catch (Exception ex){
            CCSLog.d("CCS.HomeActivity", "onCreate Exception:" + ex.getMessage());
            UiUtils.sendEmail("Error information");
            if (thisActivity != null) {
                thisActivity.finish();
            }
        }
        createdToolbarUI();
        CCSLog.d("CCS","HomeActivity Finished");
    }

    /**
     * Wires the four toolbar text links. Terms and about open their own activities, while language
     * and sign-out go through onMenuSelected like the matching menu items.
     */
    public void createdToolbarUI(){
        TextView privacy = findViewById(R.id.toolbar_terms_of_use);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, TermsOfUseActivity.class);
                startActivity(intent);
            }
        });
        TextView language = findViewById(R.id.toolbar_language);
        language.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuSelected(R.id.action_language);
            }
        });
        TextView about = findViewById(R.id.toolbar_about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(thisActivity, AboutActivity.class);
                startActivity(intent);
            }
        });
        TextView signout = findViewById(R.id.toolbar_sign_out);
        signout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuSelected(R.id.action_logout);
            }
        });
    }

    /**
     * Starts the trip plan for a result; onActivityResult opens the inspection list when it
     * returns with RESULT_OK.
     */
    private void openTripActivity(){
        Intent intent = new Intent(thisActivity, TripActivity.class);
        startActivityForResult(intent, TRIP_RETURN_INSPECTION);
    }

    final int TRIP_RETURN_INSPECTION=1001;

    /**
     * Draws the idle gauge on a 0 to 100 scale. A negative percentage means no data: the units
     * text reads N/A and the needle goes to 0. The units text color follows the colored bands, so
     * 10 stays white, 20 turns yellow and 45 turns red.
     */
    private void showMeter(int percentage){
        if (mIdlePercentage == null){
            return;
        }

        mIdlePercentage.setMaxSpeed(100);

        SpeedometerGauge.LabelConverter converter = new SpeedometerGauge.LabelConverter() {
            @Override
            public String getLabelFor(double progress, double maxProgress) {
                // Tick labels show the rounded value, so a tick at 20.0 reads 20.
                int value = (int)Math.round(progress);
                return String.valueOf(value);
            }
        };
        mIdlePercentage.setLabelConverter(converter);

        if (percentage < 0){
            mIdlePercentage.setUnitsText("Idle: N/A");
            percentage = 0;
        }
        else {
            mIdlePercentage.setUnitsText("Idle: " + percentage+ " %");
        }
        mIdlePercentage.setMaxSpeed(100);
        mIdlePercentage.setMajorTickStep(20);
        mIdlePercentage.setMinorTicks(4);

        mIdlePercentage.addColoredRange(0, 15, Color.GREEN);
        mIdlePercentage.addColoredRange(16, 30, Color.YELLOW);
        mIdlePercentage.addColoredRange(31, 100, Color.RED);
        mIdlePercentage.setSpeed(percentage, 1000, 300);
        // Low idle values keep the default text color
        int unitTextColor = Color.WHITE;
        if (percentage < 0 || percentage > 15.0) {
            if (percentage > 15.0 && percentage <= 30.0) {
                unitTextColor = Color.YELLOW;
            } else if (percentage > 30.0) {
                unitTextColor = Color.RED;
            }
        }
        mIdlePercentage.setUnitsTextColor(unitTextColor);


    }
    /**
     * Writes the 90-day idle text with a leading space: 7 gives " 7 %" and a negative value gives
     * " N/A". It does nothing while the view reference is still null.
     */
    private void showLast90Day(int percentage){
        if (mDriverFuel==null){
            return;
        }
        String driverDesc= "";
        if (percentage<0){
            driverDesc = " N/A";
        }
        else {
            driverDesc = " " + percentage + " %";
        }

        mDriverFuel.setText(driverDesc);
    }

    @Override
    protected void signOut() {
        // Re-arms the first-entry flag so the next sign-in shows the driver dialog again.
        mFirstIn = true;
        super.signOut();
    }

    /**
     * The metric timer runs only while the screen is in the foreground: it starts on resume and is
     * cancelled on pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
     * startTimer builds a new one on the next resume.
     */
    private void stopTimer(){
        if (mMeterTimer == null){
            return;
        }

        mMeterTimer.cancel();
        mMeterTimer = null;
    }

    Timer mMeterTimer = null;

    private void startTimer(){
        // The null check keeps a second resume without a pause from starting a second timer.
        if (mMeterTimer != null) {
            return;
        }

        mMeterTimer = new Timer();
        // The first query runs 5 seconds after resume and then every 5 minutes (300000 ms). The
        // task runs on the timer's background thread, so it hands the query to the UI thread.
        mMeterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ScreenTimerMethod();
            }
        }, 5 * 1000, 5* 60 * 1000);

    }

    protected void ScreenTimerMethod()
    {
        this.runOnUiThread(ScreenMeterTimer_Tick);
    }
    protected Runnable ScreenMeterTimer_Tick = new Runnable() {
        @Override
        public void run() {
            queryDriverBehavler();
        }
    };
    /**
     * Builds the confirmation text from the driver number, driver name, trip number and planned
     * tractor, then shows it in a dialog. Yes only closes the dialog; No signs out through
     * onMenuSelected.
     */
    private void showDriverInformationDialog(){
        final HomeActivity curActivity = this;

        final String driverInformation = getString(R.string.summary_drivernumber) + "       " + Configuration.getInstance().getDriverNum() + "\n"
                + getString(R.string.summary_drivername) + "           " + Configuration.getInstance().getDriverName() + "\n"
                + getString(R.string.summary_tripnumber) + "           " + TripManager.getInstance().getNumber() + "\n"
                + getString(R.string.summary_tractor) + " " + Configuration.getInstance().getPlannedTractorNumber();

        curActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(curActivity, R.style.MyAlertDialogStyle);
                View aboutview = curActivity.getLayoutInflater().inflate(R.layout.signin_confirm_dialog, null);
                alert.setView(aboutview);
                TextView editTextInformation = aboutview.findViewById(R.id.edit_confirm_information);
                editTextInformation.setText(driverInformation);

                alert.setTitle(getString(R.string.title_dialog));
                alert.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });


                alert.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        onMenuSelected(R.id.signout);
                    }
                });

                alert.create().show();

            }
        });

    }

    /**
     * Returns null when no home screen has been created yet or after the current one was
     * destroyed.
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
                break;
            // The refresh and show/hide entries are consumed with true but do nothing here; any
            // other id goes to the base class.
            case R.id.refreshTrip:
                break;
            case R.id.show_hide_completed_stop:
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onStop(){
        super.onStop();
        CCSLog.d("CCS", "TripActivity onStop.");

    }

    @Override
    public void onDestroy(){
        CCSLog.d("CCS", "TripActivity onDestroy.");
        super.onDestroy();
        unregisterReceiver(TrackReceiver.getInstance());
        if (instance == this)
            instance = null;
    }
    private void resetNewsAccount(){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Request code 2 resets the news. TRIP_RETURN_INSPECTION with RESULT_OK opens the inspection
     * list with DirectToInspection true and Trailer false. Every result is still passed on to the
     * base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which Activity returned the result
        if (requestCode == 2) {
            resetNewsAccount();
        }
        else if (TRIP_RETURN_INSPECTION == requestCode){
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("DirectToInspection", true);
                bundle.putBoolean("Trailer", false);

                Intent intentnew = new Intent(thisActivity, VIRListActivity.class);
                intentnew.putExtras(bundle);
                startActivity(intentnew);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts one metric query. Without network it returns quietly and the shown values stay as
     * they were. Each call creates a new HttpThread with its own handler and listener, and the
     * request carries no parameters.
     */
    private void queryDriverBehavler(){
        if (!HttpThread.isNetwork(thisActivity)) return;

        httpThread = HttpThread.newInstance();
        httpThread.setRecordsHandler(new DriverBehavorHandler());
        httpThread.setListener(new DriverBehaviorBlockNetDataListener(this));

        Hashtable params = new Hashtable();

        NetCommand cmd = new NetCommand(httpThread);
        cmd.sendQuery("GetDriverMetric", params);

    }

    /**
     * Latest metric values, kept as strings from the server. The handler writes them, and
     * showDriverBehavior reads them, with its empty and -1 checks deciding what is shown.
     */
    String MeasuringOrigin = "";
    String MeasuringEnd = "";
    String UnitNumber = "";
    String percentIdle = "";
    String percent90Idle = "";
    String systemMessage = "";

    String totalDistanceKms = "";
    String kmsPerliter = "";
    String milespergal = "";

    /**
     * Returns true for every record but copies fields only from records of type DRIVERMETRIX,
     * compared without case; records of other types leave the fields untouched.
     */
    public class DriverBehavorHandler extends RecordsHandler {

        @Override
        public boolean processDataRec(Hashtable rec, String type) throws Exception {
            if (type.equalsIgnoreCase("DRIVERMETRIX")) {
                MeasuringOrigin = HashtableUtils.safeGetStr(rec, "MeasuringOrigin");
                MeasuringEnd = HashtableUtils.safeGetStr(rec, "MeasuringEnd");
                UnitNumber = HashtableUtils.safeGetStr(rec, "UnitNumber");
                percentIdle = HashtableUtils.safeGetStr(rec, "PercentIdle");
                percent90Idle = HashtableUtils.safeGetStr(rec, "Avg90IdlePerc");
                systemMessage = HashtableUtils.safeGetStr(rec,"HLNews");
                totalDistanceKms = HashtableUtils.safeGetStr(rec, "TotalDistanceKms");
                kmsPerliter = HashtableUtils.safeGetStr(rec,"KmsPerliter");
                milespergal = HashtableUtils.safeGetStr(rec,"milespergal");

            }
            return true;
        }
    }

    class DriverBehaviorBlockNetDataListener implements HttpThreadListener {
        /**
         * Set by error so that terminated does not display metrics after a failed request.
         */
        boolean mErrorFound= false;
        Context mContext;

        public DriverBehaviorBlockNetDataListener(Context context){
            super();
            mContext = context;
        }
        @Override
        public void connecting(String url) {
            CCSLog.d("CCS", "connecting to get timesheet data");
        }

        @Override
        public void connected(String url, int responseCode, String message) {
            CCSLog.d("CCS", "connected to get timesheet data");
        }

        @Override
        public void disconnected(String message) {
            httpThread = null;
        }

        @Override
        public void error(String message) {
            mErrorFound = true;
            CCSLog.d("CCS",  "ERROR:" + message);
            dismissWaiting();

        }

        @Override
        public void parsed() {

        }

        /**
         * On a clean end the parsed fields are shown and the waiting indicator is dismissed. After
         * an error, only the dismissal made in error has run.
         */
        @Override
        public void terminated() {
            httpThread = null;
            if (!mErrorFound) {
                showDriverBehavior();
                dismissWaiting();
            }
        }
    }

    /**
     * Posts the display work to the UI thread, because it is called from the network listener's
     * callbacks as well as from onCreated.
     */
    public void showDriverBehavior()
    {
        Runnable operation = new Runnable()
        {
            @Override
            public void run()
            {
                // Empty or "-1" means no data. Any other value is a number, rounded to a whole
                // percentage, so "12.5" shows as 13.
                if (TextUtils.isEmpty(percentIdle) || percentIdle.equalsIgnoreCase("-1")) {
                    showMeter(-1);
                }
                else {
                    showMeter((int) Math.round(Double.parseDouble(percentIdle)));
                }

                if (TextUtils.isEmpty(percent90Idle) || percent90Idle.equalsIgnoreCase("-1")) {
                    showLast90Day(-1);
                }
                else {
                    showLast90Day((int) Math.round(Double.parseDouble(percent90Idle)));
                }

                // Missing distance and economy values are normalized in place to "0" or "0.00", so
                // later reads see a number instead of empty or -1. None of the three is displayed
                // here.
                if (TextUtils.isEmpty(totalDistanceKms) || totalDistanceKms.equalsIgnoreCase("-1")) {
                    totalDistanceKms = "0";
                }

                if (TextUtils.isEmpty(kmsPerliter) || kmsPerliter.equalsIgnoreCase("-1")) {
                    kmsPerliter = "0";
                }

                if (TextUtils.isEmpty(milespergal) || milespergal.equalsIgnoreCase("-1")) {
                    milespergal = "0.00";
                }

                // An empty unit number shows the label_unit_tbd string instead.
                if (TextUtils.isEmpty(UnitNumber)) {
                    String strUnit = getString(R.string.label_unit_tbd);
                    mUnitNumber.setText(strUnit);
                }
                else {
                    mUnitNumber.setText(UnitNumber);
                }

                // An empty news message leaves the previously shown text in place.
                if (!TextUtils.isEmpty(systemMessage)){
                    mSystemNewsText.setText(systemMessage);
                }

            }};
        thisActivity.runOnUiThread(operation);
    }

    /**
     * Restores the four values written by onSaveInstanceState. The distance, economy and measuring
     * range fields are not saved, so they start empty again.
     */
    @Override
    public void onCreatedWithState(Bundle savedInstanceState) {
        if (savedInstanceState == null)
            return;

        this.percentIdle = savedInstanceState.getString("percentIdle", "");
        this.percent90Idle = savedInstanceState.getString("percent90Idle", "");
        this.UnitNumber = savedInstanceState.getString("UnitNumber", "");
        this.systemMessage= savedInstanceState.getString("systemMessage", "");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("percentIdle", percentIdle);
        outState.putString("percent90Idle", percent90Idle);
        outState.putString("UnitNumber", UnitNumber);
        outState.putString("systemMessage", systemMessage);
    }
}
