/*
 * Shows the day's timesheet in three tabs (a summary table, an event list and a trip-notes field)
 * and, when opened with intent extras, submits the finished day to the server. onCreated starts a
 * get-timesheet request whose listener, on termination, strips start events and calls refreshList,
 * which rebuilds the adapter and the summary on the UI thread. In finish-day mode, submitting is a
 * chain of calls: onBtnSave calls sendSignOut, the logout listener's terminated sets mSignOutSent
 * and calls sendTimeSheet, and the submit listener's terminated calls exitApp. The httpThread
 * field is shared by every request; onCreated and sendSignOut refuse to start while it is
 * non-null, and the listeners reset it. The TimesheetManager and TripManager singletons hold all
 * the data this screen reads and writes.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.StorageListener;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.TruckInfo;
import com.velterex.ccs.data.VIRManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Hashtable;
import java.util.Vector;

public class   TimesheetActivity extends MasterActivity implements StorageListener, TrackInterface  {


    /**
     * Holds the event-list tab. refreshList does nothing while this is still null.
     */
    ListView    listView = null;
    private TableLayout tableSummary = null;
    String      finishDayNotes = "";
    String      finishDayOdometer = "";
    /**
     * Set whenever the launching intent carries any extras bundle, whatever keys it holds. It
     * turns the action button into submit, hides home navigation, adds the edit menu, blocks Back,
     * and makes onBtnSave run the sign-out and submit chain instead of a local save.
     */
    boolean     isFinishDay = false;

    private ScrollView      summaryTimesheet = null;
    String      additionalSummaryXML = "";

    /**
     * The single in-flight request. It is assigned when a request starts and reset to null by the
     * listeners' disconnected and terminated callbacks. While it is set, new fetches and sign-outs
     * are refused with a toast.
     */
    HttpThread          httpThread = null;
    /**
     * Becomes true once the logout request terminates without error. A later onBtnSave then skips
     * straight to sendTimeSheet instead of logging out again.
     */
    boolean             mSignOutSent = false;
    /**
     * Counts finish-day save attempts that passed the network check. On the third, exitApp runs
     * and nothing is sent.
     */
    int                 sendCount = 0;

    private EditText tripNotes;
    private Thread emailthread;

    /**
     * Inflates the layout, works out the mode from the extras, wires the notes field and the tabs,
     * then fetches the timesheet from the server. The action button stays disabled until the fetch
     * terminates and refreshList enables it, or until an error in a submit request calls
     * enableSubmit.
     */
    @Override
    public void		onCreated()
    {
        super.onCreated();
        stub = (ViewStub)findViewById(R.id.timesheetStub);
        inflated = stub.inflate();
        // The two strings are null when their keys are missing from the bundle; finish-day mode is
        // chosen either way.
        Bundle  bundle = getIntent().getExtras();
        if( bundle != null )  {
            isFinishDay = true;
            finishDayNotes = bundle.getString("finishDayNotes");
            finishDayOdometer = bundle.getString("finishDayOdometer");
        }

        makeToolbarLine(toolbarLine2,0,0,0);
        btnAction.setText(getString(isFinishDay ? R.string.label_submit : R.string.button_save));
        btnAction.setEnabled(false);//设置按钮禁选

        listView = (ListView) findViewById(R.id.listViewTimesheet);
        // Durations are computed on whatever records the manager already holds, before the adapter
        // first reads them.
        TimesheetManager.getInstance().calcDurations();
        tableSummary = (TableLayout) thisActivity.findViewById(R.id.ViewTimesheetSummaryTable);
        summaryTimesheet = (ScrollView) thisActivity.findViewById(R.id.layoutSummaryTimesheet);
        tripNotes=(EditText) findViewById(R.id.edTripNotes);
        // Pressing Enter or Done in the notes field runs the same save as the action button, so in
        // finish-day mode it also counts toward sendCount.
        tripNotes.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView vv, int actionId, KeyEvent event)
            {
                boolean ret = false;
                // Both the Enter key and the IME Done action save. The keyboard is hidden first.
                // A hardware Enter comes here on key-down and again on key-up (from Android 14 with the
                // Done action id too), so only the key-down saves.
                if((null != event && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || (actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)))
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tripNotes.getWindowToken(), 0);
                    onBtnSave();
                    ret=true;
                }
                return ret;
            }
        });
        setSelectedTab(0);// 设置第一个Tab选中
        TSListAdapter adapter = new TSListAdapter(thisActivity);
        listView.setAdapter(adapter);
        listView.setClickable(true);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(!isFinishDay);
        if(isFinishDay) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        setTitleDesc(getString(R.string.label_tab_timesheet_summary));
        TimesheetManager.getInstance().addListener(this);
        // The summary tab is shown first, so the list stays hidden until tab 1 is chosen.
        listView.setVisibility(View.GONE);//默认隐藏tab2
        setTextValue(R.id.edTripNotes,TripManager.getInstance().getTripNotes());
        // The fetch returns early with a toast when a request is already running or there is no
        // network. In that case the tabs are not set up and the action button stays disabled.
        do{
            try
            {
                // 使用try-catch来捕捉异常
                if(null != httpThread) {
                    UiUtils.showToast(thisActivity, getString(R.string.msg_request_no_finish));
                    return;
                }
                if (!HttpThread.isNetwork(thisActivity)) {
                    UiUtils.showToast(thisActivity, getString(R.string.msg_no_network));
                    return;
                }
                makeTopTabsVisiable(true);
                makeTopTwoTabs();
                setTopTabsName(getString(R.string.tripTabSummary), getString(R.string.tripTabDetails), getString(R.string.label_notes));
                showWaiting();
                // The manager is emptied before the request. The adapter reads it directly, so the
                // list shows only what the fetch loads once terminated calls refreshList.
                TimesheetManager.getInstance().clean();
                httpThread = HttpThread.newInstance();
                httpThread.setListener(new TimesheetBlockNetDataListener(this));
                NetCommand netCommand = new NetCommand(httpThread);
                netCommand.sendGetTimesheet();
            }
            catch (Exception ex)
            {
                // An exception while setting up the request is logged and reported by email, and
                // the screen stays as built so far.
                CCSLog.d("CCS.TimesheetActivity", "onCreated ERROR:" + ex.toString());
                UiUtils.sendEmail("Error information: TimesheetActivity onCreated");
            }
            CCSLog.d("CCS", "VIRVehicleActivity Finished");
        }while(false);
    }

    /**
     * Request code 1 is the start/end edit screen opened from the menu. The summary is rebuilt
     * whatever the result code is, so revised times show on return.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode==1)
            makeSummary();
    }

    /**
     * Each known index shows exactly one of the three views and hides the other two. Any other
     * index changes nothing.
     */
    @Override
    public void onTabSelectIndex(int index)
    {
        if(index==0)
        {
            summaryTimesheet.setVisibility(View.VISIBLE);
            tripNotes.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }else if(index==1){
            summaryTimesheet.setVisibility(View.GONE);
            tripNotes.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }else if(index==2){
            summaryTimesheet.setVisibility(View.GONE);
            tripNotes.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    /**
     * The edit item exists only in finish-day mode, because the menu is inflated only then. Every
     * item is reported as handled, including those passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_timesheet_edit) {
            Intent intent = new Intent(thisActivity, TimesheetStartEndEditActivity.class);
            startActivityForResult(intent,1);
        } else {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if( isFinishDay )
            getMenuInflater().inflate(R.menu.time_sheet_menu, menu);

        return true;
    }


    /**
     * The StorageListener callbacks do nothing. The list refreshes only through refreshList after
     * a fetch.
     */
    @Override
    public void storageChanged(Object rec, DataStorage dataStorage)
    {

    }

    @Override
    public void objectInserted(Object rec, DataStorage st)
    {

    }

    /**
     * Called from the fetch listener's terminated callback, so the work is posted to the UI
     * thread. A fresh adapter is set instead of notifying the old one, and the summary table is
     * rebuilt in the same pass.
     */
    public void refreshList()
    {
        if( listView == null )
            return;
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                btnAction.setEnabled(true);//设置按钮可选
                TSListAdapter adapter = new TSListAdapter(TimesheetActivity.this);
                listView.setAdapter(adapter);
                makeSummary();
            }
        };
        thisActivity.runOnUiThread(runnable);
    }

    /**
     * Re-enables the action button from any thread after a submit or sign-out error, so the user
     * can try again.
     */
    public void enableSubmit(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                btnAction.setEnabled(true);
            }
        };
        thisActivity.runOnUiThread(runnable);
    }

    /**
     * Nothing happens unless the service check passes. The button is disabled before saving to
     * block repeat taps until an error or a refresh enables it again.
     */
    public void onBtnActionClicked(View v)//按钮点击事件
    {
        if(!UiUtils.isServiceWorking(this)) return;
        v.setEnabled(false);//设置按钮不可选
        onBtnSave();
    }

    /**
     * First step of the finish-day chain. It stores the notes text, sends the day's VIRs, then
     * sends logout with a listener flagged as sign-out. Its terminated callback continues with
     * sendTimeSheet.
     */
    public void sendSignOut(){
        do{
            if(null != httpThread) {
                UiUtils.showToast(this, getString(R.string.msg_request_no_finish));
                return;
            }

            if (!HttpThread.isNetwork(this)) {
                UiUtils.showToast(this, getString(R.string.msg_no_network));
                return;
            }

            TripManager.getInstance().setTripNotes(getTextValue(R.id.edTripNotes));
            TripManager.getInstance().getTripID();

            VIRManager.getInstance().sendDayVIRs();

            httpThread = HttpThread.newInstance();
            httpThread.setListener(new TimesheetSubmitSignoutBlockNetDataListener(this, true));
            NetCommand netCommand = new NetCommand(httpThread);
            netCommand.sendLogout();
        }while(false);

    }

    /**
     * Second step of the chain. Unlike sendSignOut, it does not check httpThread, because its
     * caller in the chain has already cleared the field.
     */
    public void sendTimeSheet(){
        do{
            if (!HttpThread.isNetwork(this)) {
                UiUtils.showToast(this, getString(R.string.msg_no_network));
                return;
            }

            SharedPreferences prefs = AppActivity.getSharedPreferences(Configuration.StorageName);
            SharedPreferences.Editor ed = prefs.edit();

            // The stored driver number is blanked and committed before the submit request is
            // built.
            ed.putString("driverNum", "");
            ed.commit();

            // The request carries the timesheet id from Configuration, the trip odometer as a
            // decimal string (for example 154230 becomes "154230"), and the summary XML from
            // TimesheetManager.
            Hashtable<String, String> props = new Hashtable<String, String>();
            String timeSheetID = Configuration.getInstance().TimeSheetID;
            props.put("TimesheetID", timeSheetID);
            int odometer = TripManager.getInstance().getOdometer();
            String odo = Integer.toString(odometer);
            props.put("Odometer", odo);
            String postxml = TimesheetManager.getInstance().generateSummaryXml();
            props.put("postxml", postxml);

            httpThread = HttpThread.newInstance();
            httpThread.setListener(new TimesheetSubmitSignoutBlockNetDataListener(this, false));
            NetCommand netCommand = new NetCommand(httpThread);
            netCommand.sendQuery("submittimesheet", props);

            // The trip-stop broadcast goes out as soon as the request is queued, not when it
            // completes, carrying the driver and trip numbers.
            Intent intent = new Intent();
            intent.setAction("com.velterex.ccstrack.tripstatus");
            intent.putExtra("isLogin", "false");
            intent.putExtra("tripStatus", "stop");
            String driverNumber =  Configuration.getInstance().getDriverNum();
            String tripNumber = TripManager.getInstance().getNumber();
            intent.putExtra("driverNumber", driverNumber);
            intent.putExtra("tripNumber", tripNumber);
            thisActivity.sendBroadcast(intent);

            // The trip screen is closed only if an instance is currently registered.
            if( TripActivity.getInstance() != null )
                TripActivity.getInstance().finish();
        }while(false);

    }

    /**
     * Final step: clears and ends the trip, clears and saves the timesheet, starts AppActivity,
     * then closes this screen.
     */
    public void exitApp(){
        TripManager.getInstance().clean();
        TripManager.getInstance().finishDay();
        TimesheetManager.getInstance().clean();
        TimesheetManager.getInstance().save();
        Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        thisActivity.finish();
    }

    /**
     * Outside finish-day mode this only stores the notes, saves the trip and closes. In finish-day
     * mode the network check comes before sendCount is bumped, so offline attempts don't count.
     * Example: attempt 1 sends logout and it fails; attempt 2 sees mSignOutSent still false and
     * sends logout again; attempt 3 calls exitApp whatever the server state is.
     */
    @Override
    public void onBtnSave()
    {
        if( !isFinishDay )
        {
            TripManager.getInstance().setTripNotes(getTextValue(R.id.edTripNotes));
            TripManager.getInstance().save();
            thisActivity.finish();
        }
        else
        {
            if( !HttpThread.isNetwork(this) ){
                UiUtils.showToast(this, getString(R.string.msg_no_network));
                return;
            }

            UiUtils.showToast(thisActivity, getString(R.string.msg_sign_out));

            sendCount++;
            if ( sendCount == 3 ){
                exitApp();
            }else {

                if( !mSignOutSent ) {
                    sendSignOut();
                }else{
                    // The waiting dialog is shown only on this direct submit path; the chained
                    // call from the logout listener does not show it.
                    showWaiting();
                    sendTimeSheet();
                }
            }

        }
    }

    /**
     * In finish-day mode the stored timesheet is reloaded into the manager before closing.
     */
    @Override
    public void onBtnCancel()
    {
        if(isFinishDay ) {
            TimesheetManager.getInstance().load();
        }
        thisActivity.finish();
    }

    /**
     * Handles both the logout and the submit requests; mSignOut picks which one. terminated moves
     * the chain on only if error was never called for this request.
     */
    class TimesheetSubmitSignoutBlockNetDataListener implements HttpThreadListener {

        boolean mErrorFound = false;
        boolean mSignOut = true;

        Context mContext;
        public TimesheetSubmitSignoutBlockNetDataListener(Context context, boolean aSignOut){
            mContext = context;
            mSignOut = aSignOut;
        }

        @Override
        public void parsed() {

        }

        @Override
        public void connecting(String serverUrl) {
            CCSLog.d("CCS", "connecting to get timesheet data");
        }

        @Override
        public void connected(String serverUrl, int responseCode, String message) {
            CCSLog.d("CCS", "connected to get timesheet data");
        }

        @Override
        public void disconnected(String serverUrl) {
            httpThread = null;
        }

        @Override
        public void error(String msg) {
            // Recording the error stops terminated from continuing the chain. The action button is
            // re-enabled so onBtnSave can retry.
            mErrorFound = true;
            CCSLog.d("CCS", "ERROR:" + msg);
            dismissWaiting();
            UiUtils.showAlertSync(mContext, msg);
            UiUtils.sendEmail("Error information from server");
            enableSubmit();
        }

        /**
         * httpThread is cleared before sendTimeSheet runs, because sendTimeSheet assigns the field
         * again for the submit request. A successful logout leads to submit, and a successful
         * submit leads to exitApp.
         */
        @Override
        public void terminated() {
            httpThread = null;
            if( !mErrorFound && mSignOut ){
                mSignOutSent = true;
                sendTimeSheet();
            }

            if( !mErrorFound && !mSignOut ){
                dismissWaiting();
                exitApp();
            }
        }
    }

    /**
     * Handles the initial get-timesheet request. It keeps no error flag, so terminated refreshes
     * the list even after error has run.
     */
    class TimesheetBlockNetDataListener implements HttpThreadListener
    {
        Context mContext;
        boolean autoRestart = false;

        public TimesheetBlockNetDataListener(Context context)
        {
            mContext = context;
        }

        @Override
        public void parsed() {

        }

        @Override
        public void connecting(String serverUrl) {
            CCSLog.d("CCS", "connecting to get timesheet data");
        }

        @Override
        public void connected(String serverUrl, int responseCode, String message) {
            CCSLog.d("CCS", "connected to get timesheet data");
        }

        @Override
        public void disconnected(String serverUrl) {
            httpThread = null;
        }

        @Override
        public void error(String msg) {
            CCSLog.d("CCS", "ERROR:" + msg);
            dismissWaiting();
            UiUtils.showAlertSync(mContext, msg);
            UiUtils.sendEmail("Error information from server");
        }

        /**
         * Start events are removed from the fetched data before refreshList builds the list and
         * summary from it.
         */
        @Override
        public void terminated() {
            dismissWaiting();
            httpThread = null;
            TimesheetManager.getInstance().removeStartEvents();
            refreshList();
        }
    }

    /**
     * Appends a row with a grey title cell. The value cell is added only when rowValue is
     * non-empty, so ("No lunch approved", "") gives a single-cell row. rowValue must not be null,
     * because isEmpty is called on it.
     */
    private void addSummaryRow(TableLayout aTable, boolean aBold, String rowTitle, String rowValue)
    {
        TableRow tr = new TableRow(this);
        tr.setPadding(0, 2, 5, 2);
        tr.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,  TableLayout.LayoutParams.WRAP_CONTENT));

        TextView labelname = new TextView(this);
        labelname.setText(rowTitle);
        labelname.setPadding(0, 2, 10, 2);
        labelname.setTextColor(0xFF696969);

        tr.addView(labelname);
        if( !rowValue.isEmpty() ) {
            TextView labelvalue = new TextView(this);
            labelvalue.setText(rowValue);
            labelvalue.setPadding(0, 5, 10, 5);
            tr.addView(labelvalue);
        }

        aTable.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,  TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Clears and rebuilds the whole summary table on each call. The start time is the revised
     * start if the manager reports a revision, otherwise the trip start. The end time is the
     * revised end, otherwise the current UTC time, so an unrevised total grows each time the
     * summary is rebuilt.
     */
    private void makeSummary()
    {
        TimesheetManager tm = TimesheetManager.getInstance();

        tableSummary.removeAllViews();

        String  temp;


        StringBuffer tsXml = new StringBuffer();

        String tripNum = TripManager.getInstance().getNumber();

        addSummaryRow(tableSummary, false, getString(R.string.label_trip_prompt), tripNum);

        addSummaryRow(tableSummary, false, getString(R.string.summary_terminal), TripManager.getInstance().getTerminalID());
        tsXml.append(TSRecord.makeXmlParam("term", TripManager.getInstance().getTerminalID()));

        addSummaryRow(tableSummary, false, getString(R.string.summary_drivernumber), Configuration.getInstance().getDriverNum());
        addSummaryRow(tableSummary, false, getString(R.string.summary_drivername), Configuration.getInstance().getDriverName());
        tsXml.append(TSRecord.makeXmlParam("firstname", Configuration.getInstance().getDriverFirstName()))
                .append(TSRecord.makeXmlParam("lastname", Configuration.getInstance().getDriverLastName()));

        long         startTripTime;
        if( TimesheetManager.getInstance().isRevisedChanged() ) {
            startTripTime = TimesheetManager.getInstance().getRevisedTripStarted();
        }else
        {
            startTripTime = TripManager.getInstance().getTripStarted();
        }
        long         finishDayTime;

        if( TimesheetManager.getInstance().isRevisedChanged() ) {
            finishDayTime = TimesheetManager.getInstance().getRevisedTripEnded();
        }else
        {
            finishDayTime = DateUtilsEx.getUTCTime();
        }

        addSummaryRow(tableSummary, false, getString(R.string.label_trip_start_time), DateUtilsEx.toMMDDYYYYTime(DateUtilsEx.toLocalTime(startTripTime)));
        summaryTimesheet.setVisibility(View.VISIBLE);

        // Outside finish-day mode, the lunch rows appear only when the no-lunch-approved setting
        // equals "Yes" in any letter case. The lunch time is blank if no lunch record exists.
        if( !isFinishDay ) {

            TSRecord   tsLunch = tm.findLunch();
            if (Configuration.getInstance().getNoLunchApproved().equalsIgnoreCase("Yes")) {
                addSummaryRow(tableSummary, false, getString(R.string.label_lunch) + ":", tsLunch == null ? "" : tsLunch.getTimeLocal());
                addSummaryRow(tableSummary, false, getString(R.string.label_no_lunch_approved), "");
            }
        }
        else {
            addSummaryRow(tableSummary, false, getString(R.string.label_trip_end_time), DateUtilsEx.toMMDDYYYYTime(DateUtilsEx.toLocalTime(finishDayTime)));

            // The total time is the plain difference of the end and start stamps, formatted by
            // toDuration.
            temp = DateUtilsEx.toDuration(finishDayTime - startTripTime, true);
            addSummaryRow(tableSummary, false, getString(R.string.label_total_time_prompt), temp);
            // Without a revision, the computed start and end are stored as the revised values and
            // the revised truck list is emptied before the tractor list refills it.
            if( !TimesheetManager.getInstance().isRevisedChanged() ) {
                TimesheetManager.getInstance().setRevisedTripStarted(startTripTime);
                TimesheetManager.getInstance().setRevisedTripEnded(finishDayTime);
                TimesheetManager.getInstance().clearRevisedTruckList();
            }
            int         totalKms = 0;
            // This branch derives trucks from tractor records and stores each as revised truck
            // info. The other branch shows the stored revised list instead.
            if( !TimesheetManager.getInstance().isRevisedChanged() ) {
                Vector<String> tractorNums = tm.findAllTractors();

                for (int i = 0; i < tractorNums.size(); i++) {
                    TruckInfo truckInfo = new TruckInfo();
                    truckInfo.truckNumber = tractorNums.elementAt(i);
                    truckInfo.startOdometer = tm.findTractorFirstOdo(truckInfo.truckNumber);
                    truckInfo.endOdometer = tm.findTractorLastOdo(truckInfo.truckNumber);
                    // Each tractor adds last odometer minus first odometer. For example, first
                    // 120000 and last 120450 add 450 to the total.
                    totalKms += truckInfo.endOdometer - truckInfo.startOdometer;
                    if( !TimesheetManager.getInstance().isRevisedChanged() )
                        TimesheetManager.getInstance().insertRevisedTruckInfo(truckInfo);
                }

                // In this branch the total km row comes before the per-unit rows. The revised
                // branch puts it after them.
                addSummaryRow(tableSummary, false, getString(R.string.label_total_kms_prompt), Integer.toString(totalKms));

                // Units are numbered from 1 in the labels, through the pre-increment of j.
                int j = 0;
                for (int i = 0; i < tractorNums.size(); i++) {
                    temp = tractorNums.elementAt(i);
                    int startOdo = tm.findTractorFirstOdo(temp);
                    int endOdo = tm.findTractorLastOdo(temp);
                    addSummaryRow(tableSummary, false, getString(R.string.label_power_unit) + ++j + "#: ", temp);
                    addSummaryRow(tableSummary, false, getString(R.string.label_starting_odometer) + ":", Integer.toString(startOdo));
                    addSummaryRow(tableSummary, false, getString(R.string.label_ending_odometer) + ":", Integer.toString(endOdo));
                    temp = Integer.toString(endOdo - startOdo);
                    addSummaryRow(tableSummary, false, getString(R.string.label_kms) + ":", temp);
                }

            }
            else
            {
                for( int i=0; i < TimesheetManager.getInstance().getRevisedTruckListCount(); i++ ){
                    TruckInfo truckInfo = TimesheetManager.getInstance().getRevisedTruckInfoByIndex(i);
                    int ikms = truckInfo.endOdometer - truckInfo.startOdometer;
                    totalKms += ikms;
                    addSummaryRow(tableSummary, false, getString(R.string.label_power_unit) + (i+1) + "#: ", truckInfo.truckNumber);
                    addSummaryRow(tableSummary, false, getString(R.string.label_starting_odometer), Integer.toString(truckInfo.startOdometer));
                    addSummaryRow(tableSummary, false, getString(R.string.label_ending_odometer), Integer.toString(truckInfo.endOdometer));
                    temp = Integer.toString(ikms);
                    addSummaryRow(tableSummary, false, getString(R.string.label_kms), temp);
                }
                addSummaryRow(tableSummary, false, getString(R.string.label_total_kms_prompt), Integer.toString(totalKms));
            }

            // Trailers are listed in both branches, numbered from 1, with no odometer data.
            Vector<String> trailerNums = tm.findAllTrailers();

            for(int i=0;i<trailerNums.size();i++) {
                temp = trailerNums.elementAt(i);
                addSummaryRow(tableSummary, false, getString(R.string.label_trailer) + (i + 1) + "#: ", temp);
            }
        }

    }

    /**
     * Back is always consumed. It closes the screen only outside finish-day mode, so a finished
     * day is left through submit or cancel. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back pressed
            if( !isFinishDay )
                thisActivity.finish();

            return true;
        }
        return false;
    }

    /**
     * Keeps no copy of the records. The count, the items and each bound row read the
     * TimesheetManager singleton at call time, which is why refreshList can simply set a new
     * adapter.
     */
    public class TSListAdapter extends BaseAdapter
    {
        private LayoutInflater mLayoutInflater;
        private Context context;

        public TSListAdapter(Context context)
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mLayoutInflater = LayoutInflater.from(context);
            this.context = context;
        }


        @Override
        public int getCount()
        {
            return TimesheetManager.getInstance().getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return TimesheetManager.getInstance().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        public String getString(int position)
        {
            return ((TSRecord)TimesheetManager.getInstance().get(position)).getName();
        }

        /**
         * Builds one row: name, time, odometer, and a details line assembled from the parts that
         * apply to the record's activity. The record is stored as the row's tag for the edit and
         * insert buttons.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            View v;
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (view == null)
            {
                v = mLayoutInflater.inflate(R.layout.timesheetitem, null);

            }else{
                v = view;
            }
            String	str = "";

            TSRecord rec = (TSRecord) TimesheetManager.getInstance().get(position);
            TextView nameText = (TextView) v.findViewById(R.id.itemTimesheet1);
            TextView odometerText = (TextView) v.findViewById(R.id.text_Timesheet_odometer);

            TextView timeText = (TextView) v.findViewById(R.id.text_Timesheet_time);
            String localtime=rec.getTimeLocal();
            String localtimeshow="";
            //增加起始和结束事件显示
            if(rec.activity == TSRecord.FinishDelay || rec.activity == TSRecord.FinishBreak || rec.activity == TSRecord.FinishFueling || rec.activity == TSRecord.FinishVir || rec.activity == TSRecord.FinishLoad || rec.activity == TSRecord.FinishUnLoad)
                localtimeshow=rec.getStartLocalTime()+" - "+localtime;
            else
                localtimeshow=localtime;

            nameText.setText(rec.getTimeSheetName(context));
            TextView detailsText = (TextView) v.findViewById(R.id.itemTimesheet2);
            timeText.setText(localtimeshow);
            // The odometer text is reset even when empty, because a recycled row would otherwise
            // keep the previous record's value.
            if( !rec.odometer.isEmpty() )
                odometerText.setText(rec.odometer);
            else
                odometerText.setText("");

            if( rec.activity == TSRecord.FinishBreak )
                str += (rec.isLunch ==1)? context.getString(R.string.label_lunch) : "";

            if( rec.activity == TSRecord.FinishACT )
                str += context.getString(R.string.label_name_prompt) +  rec.driverActivityName;

            if( rec.activity == TSRecord.LogOdometer )
                str += context.getString(R.string.label_truck_id_prompt) + " " + rec.orTractor;

            if( rec.activity == TSRecord.FinishDelay )
                str += rec.reason;

            // DROP shows the drop label. Any other value shows hook.
            if( rec.activity == TSRecord.DropHook )
                str += (rec.dropHookType == TSRecord.DROP)? context.getString(R.string.label_type_drop) + " " : context.getString(R.string.label_type_hook);

            if( rec.activity == TSRecord.DropHook )
                str += "    " + context.getString(R.string.label_trailer_id_prompt) + " " + rec.trailerNum;

            if( rec.activity == TSRecord.FinishFueling )
                str += context.getString(R.string.label_truck_id_prompt) + " " + rec.orTractor + " " + rec.getUnitTypeXML() + "    " + context.getString(R.string.label_odometer_prompt) + " " + rec.odometer;

            if( rec.activity == TSRecord.SwitchTractor )
                str += context.getString(R.string.label_original_prompt) + " " + rec.orTractor + "    " + context.getString(R.string.label_new_prompt) + " " + rec.nTractor;

            if( rec.activity == TSRecord.FinishVir )
            {
                // A separator is added only when earlier parts already produced text.
                if( !str.isEmpty() )
                    str += "  ";
                str += (rec.postTrip == 1) ? context.getString(R.string.label_post_trip_on) + " " : context.getString(R.string.label_pre_trip_on) + " ";
                str += rec.getUnitTypeXML();
                str +=  (rec.isVIRDefects > 0)? "  " + context.getString(R.string.label_defect_or_more_found) : "  " + context.getString(R.string.label_no_defect_found);
            }

            if ((rec.activity == TSRecord.FinishLoad || rec.activity == TSRecord.FinishUnLoad)) {
                if (rec.Address1.length() > 0) {
                    str += rec.Address1;
                }
            }

            // The notes prompt is added only when other details come before the notes. Notes on
            // their own appear without a prompt.
            if( !rec.tsNotes.isEmpty() )
            {
                if( !str.isEmpty() )
                    str += "\n" + context.getString(R.string.label_notes_prompt);
                str += rec.tsNotes;
            }

            if( !str.isEmpty() ) {
                detailsText.setText(str);
                detailsText.setVisibility(View.VISIBLE);
            }
            else
                detailsText.setVisibility(View.GONE);

            v.setTag(rec);
            // The listeners are reattached on every bind. The handlers read the tag from the
            // button's parent, so both buttons must sit directly inside the inflated root that
            // carries the tag.
            v.findViewById(R.id.btnTimesheetEdit).setOnClickListener(b -> editOnClickHandler((View) b.getParent()));
            v.findViewById(R.id.btnTimesheetInsert).setOnClickListener(b -> insertOnClickHandler((View) b.getParent()));

            return v;
        }

        /**
         * The edit and insert handlers differ only in the flag they pass to edit.
         */
        public void editOnClickHandler(View v)
        {
            TSRecord rec = (TSRecord) v.getTag();
            edit(rec, false);
        }

        public void insertOnClickHandler(View v)
        {
            TSRecord rec = (TSRecord) v.getTag();
            edit(rec, true);
        }

        /**
         * An insert passes the record's time, or nothing when rec is null. An edit passes the
         * record's event id, so rec must not be null for an edit.
         */
        private void edit(TSRecord rec, boolean insert)
        {
            Intent intent = new Intent(thisActivity, TimesheetEditActivity.class);
            Bundle dataBundle = new Bundle();
            if( insert )
            {
                if(rec!=null) {
                    dataBundle.putLong("tsrecordTime", rec.time());
                }
            }
            else
                dataBundle.putString("tsrecordNum", rec.driverTSEventID);

            intent.putExtras(dataBundle);

            // The editor is started without a result, so onActivityResult does not rebuild the
            // summary when it closes.
            startActivity(intent);
        }
    }

}
