/*
 * Base activity for the stop screens. It builds the shared master layout, which has a bottom
 * toolbar and three top tabs, and binds its views. Menu items and toolbar buttons go to onBtn
 * handlers. These check TripManager state (day started, no blocking status) and then change and
 * save the trip status, open a follow-up activity or send a network query. A Timer started at the
 * end of onCreate posts ScreenTimer_Tick to the UI thread every second to refresh the status text,
 * and onDestroy cancels it. startDelayTimer registers a receiver that forwards delay broadcasts to
 * onDelayTimer until onStop unregisters it. The HttpThreadListener callbacks track an error flag
 * so that terminated() closes the screen only after an error-free exchange.
 */
package com.velterex.ccs.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.HOS;
import com.velterex.ccs.data.StorageListener;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.util.LanguageHelper;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses fill in the empty hooks (onBtnSave, onTabSelectIndex, onDelayTimer, onShowDeliver and
 * the others) and the onCreated step that onCreate calls once the views are bound.
 */
public abstract class MasterActivityStop extends BaseStopActivity implements StorageListener,
        HttpThreadListener {
    /**
     * A value of 0 selects R.layout.masterlayout in onCreate. A subclass can store another layout
     * resource here before onCreate reaches that check, and that layout is then used instead.
     */
    int masterlayout = 0;
    public Stop s;
    /**
     * When non-null, ScreenTimer_Tick keeps this view's text equal to TripManager's current status
     * name.
     */
    TextView statusTrip;
    LinearLayout toolbarLine1;
    LinearLayout toolbarLine2;
    Button btnLeftCancel;
    Button btnRightSubmit;
    Button btnAction;
    View inflated;
    ImageButton btnMessage;
    ViewStub stub;
    TextView statusTimer;

    private Button topTab1;
    private Button topTab2;
    private Button topTab3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no Configuration instance, only the superclass setup runs. No layout, views,
        // listeners or timer are created, so every view field and timer_tick stay null.
        if (Configuration.getInstance() == null) {
            super.onCreate(savedInstanceState);
            return;
        }

        super.onCreate(savedInstanceState);

        // The check runs after super.onCreate, so a layout assigned by a subclass field
        // initializer or earlier code is kept.
        if (masterlayout == 0) {
            masterlayout = R.layout.masterlayout;
        }

        CCSLog.d("CCS", "MasterActivityStop onCreate ");
        setContentView(masterlayout);

        // findViewById returns null for ids missing from the chosen layout. enableToolbarListeners
        // checks the two toolbar buttons for null, but the tab methods call the topTab fields
        // directly and expect the layout to provide all three.
        toolbarLine1 = (LinearLayout) findViewById(R.id.layoutbottomToolbar);
        toolbarLine2 = (LinearLayout) findViewById(R.id.layoutbottomToolbar2);
        btnLeftCancel = (Button) findViewById(R.id.btnLeftCancel);
        btnRightSubmit = (Button) findViewById(R.id.btnLeftSubmit);
        btnAction = (Button) findViewById(R.id.btnAction);
        topTab1 = (Button)findViewById(R.id.toptab_1);
        topTab2 = (Button)findViewById(R.id.toptab_2);
        topTab3 = (Button)findViewById(R.id.toptab_3);

        // onCreated runs after the button fields are bound and before listeners are attached. A
        // subclass that reassigns btnRightSubmit or btnLeftCancel there gets the save and cancel
        // listeners on its own buttons.
        onCreated();

        enableToolbarListeners();

        // The timer starts last, so its first tick, 500 ms later, finds the views already bound.
        startTimer();
        CCSLog.d("CCS", "MasterActivityStop Finished");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's base context is replaced by whatever LanguageHelper.onAttach returns, so
        // resources and getString calls go through that context.
        super.attachBaseContext(LanguageHelper.onAttach(newBase));
    }


    @Override
    public void onStop() {
        super.onStop();
        CCSLog.d("CCS", "MasterActivityStop onStop.");
        // Only startDelayTimer registers this receiver. The null check skips unregisterReceiver
        // when nothing was registered, which would otherwise throw IllegalArgumentException.
        // Resetting the field stops a second unregister on a later onStop, so after a restart the
        // receiver must be registered again.
        if(delayReceiver != null) {
            this.unregisterReceiver(delayReceiver);
            delayReceiver = null;
        }
    }

    @Override
    public void onDestroy(){
        CCSLog.d("CCS", "MasterActivitystop onDestroy.");
        // timer_tick is null when onCreate returned early. Cancelling stops further
        // ScreenTimer_Tick posts once the activity is going away.
        if (timer_tick != null)
            timer_tick.cancel();
        super.onDestroy();
    }

    /**
     * Receives the toFinish extra of each delay broadcast, or 0 when the broadcast carries no such
     * extra.
     */
    public void onDelayTimer(long toFinish){

    }

    /**
     * Called with 0, 1 or 2 after a top tab click, once setSelectedTab has already updated the tab
     * look.
     */
    public void onTabSelectIndex(int index){

    }
    public void setTopTabsName(String name_1, String name_2, String name_3){
        topTab1.setText(name_1);
        topTab2.setText(name_2);
        topTab3.setText(name_3);
    }
    /**
     * Only 0 and 1 have their own branches, so any other value selects the third tab. For example,
     * setSelectedTab(5) or setSelectedTab(-1) highlights topTab3 and resets topTab1 and topTab2.
     */
    public void setSelectedTab(int index){
        if(index==0) {
            topTab1.setBackgroundResource(R.drawable.tabselectedmain);
            topTab1.setTextColor(0xFF002F5E);
            topTab2.setBackgroundResource(R.drawable.tabdefault);
            topTab2.setTextColor(0xFF696969);
            topTab3.setBackgroundResource(R.drawable.tabdefault);
            topTab3.setTextColor(0xFF696969);
        }
        else
        if(index==1){
            topTab2.setBackgroundResource(R.drawable.tabselectedmain);
            topTab2.setTextColor(0xFF002F5E);
            topTab1.setBackgroundResource(R.drawable.tabdefault);
            topTab1.setTextColor(0xFF696969);
            topTab3.setBackgroundResource(R.drawable.tabdefault);
            topTab3.setTextColor(0xFF696969);
        }
        else{
            topTab3.setBackgroundResource(R.drawable.tabselectedmain);
            topTab3.setTextColor(0xFF002F5E);
            topTab2.setBackgroundResource(R.drawable.tabdefault);
            topTab2.setTextColor(0xFF696969);
            topTab1.setBackgroundResource(R.drawable.tabdefault);
            topTab1.setTextColor(0xFF696969);
        }
    }
    /**
     * Each top-bar handler updates the visual selection first and then tells the subclass the
     * index. Its View parameter lets the handler be used as a layout click target.
     */
    public void onTopbar1Clicked(View v){
        setSelectedTab(0);
        onTabSelectIndex(0);
    }
    public void onTopbar2Clicked(View v){
        setSelectedTab(1);
        onTabSelectIndex(1);
    }
    public void onTopbar3Clicked(View v){
        setSelectedTab(2);
        onTabSelectIndex(2);
    }

    /**
     * Only makes the given row visible.
     */
    public void makeToolbarLine(LinearLayout layout, int leftBtnVisibility, int midBtnVisibility, int rightBtnVisibility) {
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * GONE removes the row from layout, so the space it used is given to the other views. A null
     * layout is ignored.
     */
    public void hideToolbarLine(LinearLayout layout){
        if(layout!=null)
            layout.setVisibility(View.GONE);
    }

    /**
     * The button is returned without a parent, so the caller must add it to a toolbar row. Width 0
     * with weight 1 makes buttons in one row share its width equally: three such buttons each get
     * a third.
     */
    public Button addToolbarButton(int btnId){
        Button childButton = new Button(this);
        // An id of 0 yields an INVISIBLE placeholder. Unlike GONE, it still takes its weighted
        // share, which keeps the other buttons in their positions.
        if(btnId != 0){
            childButton.setId(btnId);
        }
        else
            childButton.setVisibility(View.INVISIBLE);

        childButton.setWidth(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        childButton.setLayoutParams(params);
        setButtonStyleCCS(thisActivity, childButton);
        return childButton;
    }

    public void makeTopTabsVisiable(boolean flag){
        // Shows or hides the whole topthreetabs container, not the single tab buttons.
        findViewById(R.id.topthreetabs).setVisibility((flag)?View.VISIBLE:View.GONE);
    }

    public void makeTopTwoTabs(){
        // Only the third tab is hidden, so setSelectedTab(2) and onTopbar3Clicked are out of the
        // user's reach after this.
        topTab3.setVisibility(View.GONE);
    }

    /**
     * btnRightSubmit is bound to the view with id btnLeftSubmit and triggers onBtnSave, while
     * btnLeftCancel triggers onBtnCancel. A layout lacking either button simply gets no listener
     * for it.
     */
    public void enableToolbarListeners(){
        if(btnRightSubmit!=null)
            btnRightSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBtnSave();
                }
            });

        if(btnLeftCancel!=null)
            btnLeftCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBtnCancel();
                }
            });
    }

    public void onBtnSave(){
    }

    public void onBtnCenterCustom(){

    }

    /**
     * Returns true after showing an alert when the trip is in break, delay, fueling, layover or
     * activity status. Callers treat true as a reason to stop the requested action.
     */
    public boolean checkOnBreak() {
        int status = TripManager.getInstance().getStatus();
        if (status == TripManager.Status_Break
                || status == TripManager.Status_Delay
                || status == TripManager.Status_Fueling
                || status == TripManager.Status_Layover
                || status == TripManager.Status_Activity
                )
        {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_finish_current_activity));
            return true;
        }
        return false;
    }

    public void onBtnCancel(){
        thisActivity.finish();
    }

    public void onBtnStartDay() {
    }

    public void onBtnAddInspection(){
    }

    /**
     * Starting a load needs a started day and no blocking status. The status is then set to
     * Status_Load and saved at once, with no confirmation.
     */
    public void onBtnLoadStart() {
        if (TripManager.getInstance().dayStarted() == false)
            return;

        if (checkOnBreak())
            return;

        TripManager.getInstance().setStatus(TripManager.Status_Load);
        TripManager.getInstance().save();
    }

    public void onBtnUnLoadStart() {
        if (TripManager.getInstance().dayStarted() == false)
            return;
        if (checkOnBreak())
            return;
        TripManager.getInstance().setStatus(TripManager.Status_UnLoad);
        TripManager.getInstance().save();
    }

    /**
     * Finishing a load only acts when the current status is Status_Load, and it moves the trip
     * back to Status_Driving. Any other status is ignored without a message.
     */
    public void onBtnLoadFinish() {
        int status = TripManager.getInstance().getStatus();
        if (status != TripManager.Status_Load)
            return;
        if (checkOnBreak())
            return;
        TripManager.getInstance().setStatus(TripManager.Status_Driving);
        TripManager.getInstance().save();
    }

    public void onBtnUnLoadFinish() {
        int status = TripManager.getInstance().getStatus();
        if (status != TripManager.Status_UnLoad)
            return;
        if (checkOnBreak())
            return;
        TripManager.getInstance().setStatus(TripManager.Status_Driving);
        TripManager.getInstance().save();
    }

    /**
     * The checks rely on the ordering of the status constants. Nothing happens on break or when
     * the status is numerically below Status_Driving. From there, checkOnBreak still blocks the
     * delay, fueling, layover and activity states before FinishDayActivity opens.
     */
    public void onBtnFinishDay() {
        if( TripManager.getInstance().getStatus() == TripManager.Status_Break){
            ;
        }else if( TripManager.getInstance().getStatus() < TripManager.Status_Driving){
            ;
        }else{
            if (checkOnBreak())
                return;

            Intent intentStop = new Intent(this, FinishDayActivity.class);
            startActivity(intentStop);
        }
    }

    /**
     * Works as a toggle. If a delay is already running, onBtnDelayFinish opens DelayFinishActivity
     * and returns true. This must come before checkOnBreak, which counts Status_Delay as blocking
     * and would otherwise only show an alert.
     */
    public void onBtnDelayStart() {
        if (onBtnDelayFinish() == true)
            return;

        if (TripManager.getInstance().dayStarted() == false)
            return;
        if (checkOnBreak())
            return;

        UiUtils.askContineCancel(thisActivity, getString(R.string.msg_start_delay), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                // On confirmation, the Delay status is saved first. Then a StartDelay record is
                // serialized with generateQueryXml(true) and sent as the DLY1 query, together with
                // the current TimesheetID, through the shared sender thread.
                TripManager.getInstance().setStatus(TripManager.Status_Delay);
                TripManager.getInstance().save();

                TSRecord tr = new TSRecord(TSRecord.StartDelay);
                TripManager.getInstance().save();

                Hashtable params = new Hashtable();
                params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
                params.put("postxml",  tr.generateQueryXml(true));

                NetCommand cmd = new NetCommand(HttpThread.getSenderInstance());
                cmd.sendQuery("DLY1", params);
            }
        });

    }

    /**
     * Returns true only when the trip is in delay, after opening DelayFinishActivity. Callers use
     * false to mean the request was not handled here.
     */
    public boolean onBtnDelayFinish() {
        if (TripManager.getInstance().getStatus() == TripManager.Status_Delay) {
            Intent intentStop = new Intent(thisActivity, DelayFinishActivity.class);
            startActivity(intentStop);
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as the dialog is shown, before the user answers. setStatusPrev(true)
     * and save run only when the user confirms.
     */
    public boolean onBtnActivityFinish() {
        if (TripManager.getInstance().getStatus() == TripManager.Status_Activity) {
            UiUtils.askContineCancel(thisActivity, getString(R.string.msg_finish_activity), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    CCSLog.d("CCS", "onBtnActivityFinish.onCreated");
                    TripManager.getInstance().setStatusPrev(true);
                    TripManager.getInstance().save();
                }
            });
            return true;
        }
        return false;
    }
    /**
     * Break and fueling share one finish path. Only the prompt text differs: break uses a string
     * resource, and fueling uses a fixed English message.
     */
    public boolean onBtnBreakFinish() {
        if (TripManager.getInstance().getStatus() == TripManager.Status_Break
                || TripManager.getInstance().getStatus() == TripManager.Status_Fueling
                )
        {
            String msg;
            if( TripManager.getInstance().getStatus() == TripManager.Status_Break )
                msg = getString(R.string.msg_finish_break);
            else
                msg = "Finish fueling. Do you want to continue?";
            UiUtils.askContineCancel(thisActivity, msg, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which){
                    CCSLog.d("CCS", "BreakFinishActivity.onCreated");
                    TripManager.getInstance().setStatusPrev(true);
                    TripManager.getInstance().save();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * VIRListActivity is opened with DirectToInspection set to false. Menu item R.id.action_VIR
     * builds the same intent but checks for a started day instead of a blocking status.
     */
    public void onBtnInspection() {
        if (checkOnBreak())
            return;
        Bundle bund = new Bundle();
        bund.putBoolean("DirectToInspection", false);
        Intent intent = new Intent(thisActivity, VIRListActivity.class);
        intent.putExtras(bund);
        startActivity(intent);
    }

    /**
     * Works as a toggle. It tries to finish an ongoing activity first, because checkOnBreak treats
     * Status_Activity as blocking and would otherwise stop the user from ending it.
     */
    public void onBtnActivityStart() {
        if (onBtnActivityFinish() == true)
            return;

        if (TripManager.getInstance().dayStarted() == false)
            return;
        if (checkOnBreak())
            return;
        // When TripManager.canBreak() is false, the method returns here with nothing shown.
        if( TripManager.getInstance().canBreak() == false )
            return;

        Intent intent = new Intent(thisActivity, ActivityStartActivity.class);
        startActivity(intent);
    }

    /**
     * Same order as onBtnActivityStart: break or fueling is finished before the blocking check can
     * reject the request.
     */
    public void onBtnBreakStart() {
        if (onBtnBreakFinish() == true)
            return;

        if (TripManager.getInstance().dayStarted() == false)
            return;
        if (checkOnBreak())
            return;
        if( TripManager.getInstance().canBreak() == false )
            return;

        Intent intent = new Intent(thisActivity, BreakStartActivity.class);
        startActivity(intent);
    }

    public void onShowDeliver(){
    }

    @Override
    public void statusChanged(int status) {
        if (statusTrip != null) {
            Runnable Status_Changed = new Runnable() {
                public void run() {
                    statusTrip.setText(TripManager.getInstance().getStatusName());
                }
            };
        }
    }

    @Override
    public void objectInserted(Object o, DataStorage ds) {

    }

    @Override
    public void storageChanged(Object o, DataStorage ds) {

    }

    public void onMessageClick(View v){
    }

    private void updateMessageLink(){
    }

    /**
     * Runs on the UI thread through ScreenTimerMethod. Comparing the text first skips setText when
     * the status has not changed, so an unchanged label is not rewritten every second.
     */
    protected Runnable ScreenTimer_Tick = new Runnable() {
        public void run() {
            String status = TripManager.getInstance().getStatusName();
            if(statusTrip != null){
                String oldStatus = statusTrip.getText().toString();
                if(oldStatus.equals(status) == false)
                    statusTrip.setText(status);
            }
        }
    };

    /**
     * Returns true after alerting when the day has not been started. Menu branches return right
     * after a true result.
     */
    public boolean checkWarnDayStarted() {
        if (TripManager.getInstance().dayStarted() == false) {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), "Not available until Start Day has been pressed");
            return true;
        }
        return false;
    }

    /**
     * The intent starts only from the dialog's positive button. The caller builds the intent
     * beforehand, with the NoGPS extra set to "Y".
     */
    public void askStartLocationWithoutGPS(final Intent intent) {
        UiUtils.askYesNo(thisActivity, getString(R.string.msg_no_gps), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(intent);
            }
        });
    }

    /**
     * Returns true for every listed id, even when a check blocks the action, and false only for
     * unknown ids. This lets onOptionsItemSelected pass just unknown ids to the superclass.
     */
    public boolean onMenuSelected(int itemId) {
        Intent intent;
        switch (itemId) {
            case android.R.id.home:
                thisActivity.finish();
                return true;

            case R.id.AddInspection:
                onBtnAddInspection();
                return true;

            case R.id.startDay:
            case R.id.action_startDay:
                onBtnStartDay();
                return true;

            case R.id.action_addhoc:
                if (checkWarnDayStarted() == true) return true;
                // A track count of 0 means there are no recorded positions. The user is then asked
                // to go on without GPS. Otherwise LookupLocationActivity opens with a flag naming
                // the action (isAddHoc here, and isSwitchTractor, isDropHook or isFueling below).
                if (TrackManager.getInstance().getCount() == 0) {
                    intent = new Intent(thisActivity, AdHocActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("NoGPS", "Y");
                    intent.putExtras(bundle);
                    askStartLocationWithoutGPS(intent);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isAddHoc", true);
                    intent = new Intent(thisActivity, LookupLocationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;

            case R.id.action_switchtractor:
                if (checkWarnDayStarted() == true) return true;
                if (checkOnBreak()) return true;
                if (TrackManager.getInstance().getCount() == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("NoGPS", "Y");
                    intent = new Intent(thisActivity, SwitchTractorActivity.class);
                    intent.putExtras(bundle);
                    askStartLocationWithoutGPS(intent);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isSwitchTractor", true);
                    intent = new Intent(thisActivity, LookupLocationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;

            case R.id.action_droptrailer:
                if (checkWarnDayStarted() == true) return true;
                if (checkOnBreak()) return true;
                // Dropping a trailer requires isTripping(). Otherwise the item is consumed with no
                // message.
                if (TripManager.getInstance().isTripping() == false)
                    return true;
                if (TrackManager.getInstance().getCount() == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("NoGPS", "Y");
                    intent = new Intent(thisActivity, DropHookActivity.class);
                    intent.putExtras(bundle);
                    askStartLocationWithoutGPS(intent);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isDropHook", true);
                    intent = new Intent(thisActivity, LookupLocationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;

            case R.id.action_startfueling:
                if (checkWarnDayStarted() == true) return true;
                // In Fueling status this item ends fueling through onBtnBreakFinish. That has to
                // happen before checkOnBreak, which counts fueling as blocking.
                if (TripManager.getInstance().getStatus() == TripManager.Status_Fueling) { // finish fueling
                    onBtnBreakFinish();
                    return true;
                }
                if (checkOnBreak()) return true;
                if (TrackManager.getInstance().getCount() == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("NoGPS", "Y");
                    intent = new Intent(thisActivity, FuelingStartActivity.class);
                    intent.putExtras(bundle);
                    askStartLocationWithoutGPS(intent);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFueling", true);
                    intent = new Intent(thisActivity, LookupLocationActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                return true;

            case R.id.action_startlayover:
                if (checkWarnDayStarted() == true) return true;
                // When a layover is running, the item opens LayoverFinishActivity with
                // TripActivity's instance as the intent's context, not this activity.
                if (TripManager.getInstance().getStatus() == TripManager.Status_Layover) { // finish layover
                    intent = new Intent(TripActivity.getInstance(), LayoverFinishActivity.class);
                    startActivity(intent);
                    return true;
                }
                if (checkOnBreak()) return true;
                // A layover can only start while tripping. Otherwise the item does nothing.
                if (TripManager.getInstance().isTripping()) {
                    UiUtils.askContineCancel(thisActivity, getString(R.string.msg_start_layover), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // On confirmation, the Layover status is saved. A StartLayover record
                            // is sent as LAY1 with the TimesheetID. Then a separate new
                            // StartLayover record is added to TimesheetManager.
                            TripManager.getInstance().setStatus(TripManager.Status_Layover);
                            TripManager.getInstance().save();

                            TSRecord tr = new TSRecord(TSRecord.StartLayover);

                            Hashtable params = new Hashtable();
                            params.put("postxml", tr.generateQueryXml(true));
                            params.put("TimesheetID", Configuration.getInstance().TimeSheetID);

                            NetCommand cmd = new NetCommand(HttpThread.getSenderInstance());
                            cmd.sendQuery("LAY1", params);

                            TimesheetManager.getInstance().addRecord(new TSRecord(TSRecord.StartLayover));
                        }
                    });
                }
                return true;


            case R.id.action_finishday:
                if (checkWarnDayStarted() == true) return true;
                onBtnFinishDay();
                return true;

            case R.id.action_stop_startLoad:
                onBtnLoadStart();
                return true;

            case R.id.action_stop_startUnload:
                onBtnUnLoadStart();
                return true;

            case R.id.action_stop_finishLoad:
                onBtnLoadFinish();
                return true;

            case R.id.action_stop_finishUnload:
                onBtnUnLoadFinish();
                return true;

            case R.id.action_stop_deliver:
                onShowDeliver();
                return true;

            case R.id.action_stop_startDelay:
                onBtnDelayStart();
                return true;

            case R.id.action_stop_finishDelay:
                onBtnDelayFinish();
                return true;

            case R.id.action_startDelay:
                onBtnDelayStart();
                return true;

            case R.id.action_stop_finishbreak:
                onBtnBreakFinish();
                return true;

            case R.id.action_startActivity:
                if (checkWarnDayStarted() == true) return true;
                onBtnActivityStart();
                return true;

            case R.id.virInspection:
            case R.id.action_VIR:
                if (checkWarnDayStarted() == true) return true;

                Bundle bund = new Bundle();
                bund.putBoolean("DirectToInspection", false);
                intent = new Intent(thisActivity, VIRListActivity.class);
                intent.putExtras(bund);
                startActivity(intent);
                return true;

            case R.id.action_stop_startbreak:
            case R.id.action_startbreak:
                if (checkWarnDayStarted() == true) return true;
                onBtnBreakStart();
                return true;

            case R.id.action_viewtimesheet:
                if (checkWarnDayStarted() == true) return true;
                intent = new Intent(thisActivity, TimesheetActivity.class);
                startActivity(intent);
                return true;

            case R.id.signout:
            case R.id.action_logout:
                // Sends the LGT command through the shared sender thread and closes the screen
                // straight away, without waiting for a reply.
                NetCommand cmdOut = new NetCommand(HttpThread.getSenderInstance());
                cmdOut.sendCommand("LGT");

                thisActivity.finish();
                return true;

            case R.id.action_logodometer:
                if (checkWarnDayStarted() == true) return true;
                // The odometer screen opens only while tripping.
                if (TripManager.getInstance().isTripping()) {
                    intent = new Intent(thisActivity, OdometerActivity.class);
                    startActivity(intent);
                }
                return true;

            case R.id.action_hosstatus:
                return true;

            case R.id.action_hos7:
                // Nothing happens while either HOS reset time is 0. With no last HOS day and no
                // timesheet records, an alert is shown. Otherwise inspection mode is turned off,
                // timesheet data goes through TSToHOS, and lastDay() is called.
                if (HOS.getInstance().CycleResetUTC == 0 || HOS.getInstance().ShiftResetUTC == 0){
                }
                else {
                    if (HOS.getInstance().getLastDay() == null
                            && TimesheetManager.getInstance().getCount() <= 0) {
                        UiUtils.showAlertSync(this, "There is no HOS days.");
                    } else {
                        HOS.getInstance().setInspection(false);
                        HOS.getInstance().TSToHOS();
                        HOS.getInstance().lastDay();
                    }
                }
                return true;

            case R.id.action_hosrecap:
                // This branch acts only in the no-data case: both reset times are nonzero, there
                // is no last HOS day and there are no timesheet records.
                if (HOS.getInstance().CycleResetUTC == 0 || HOS.getInstance().ShiftResetUTC == 0){
                }
                else{
                    if (HOS.getInstance().getLastDay() == null
                            && TimesheetManager.getInstance().getCount() <= 0)
                    {
                        UiUtils.showAlertSync(this, "There is no HOS days.");
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * Always reports the item as handled. For ids that onMenuSelected does not know, the
     * superclass still runs first, but its return value is ignored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(!onMenuSelected(item.getItemId())) {
            super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Null until startTimer runs, so it stays null when onCreate returned early.
     */
    Timer timer_tick = null;

    public void startTimer() {
        // The first tick comes after 500 ms, then one every 1000 ms until onDestroy cancels it.
        // TimerTask runs on the Timer thread, so the UI work is posted through runOnUiThread.
        timer_tick = new Timer();
        timer_tick.schedule(new TimerTask() {
            @Override
            public void run() {
                ScreenTimerMethod();
            }
        }, 500, 1000);
    }
    /**
     * Called on the Timer's background thread, so it only posts ScreenTimer_Tick to the UI thread.
     * Subclasses can override it to add more work per tick.
     */
    protected void ScreenTimerMethod() {
        this.runOnUiThread(ScreenTimer_Tick);
    }

    /**
     * Below TIRAMISU, only broadcasts from senders that hold the given permission are delivered.
     * The null handler argument means onReceive runs on the main thread.
     */
    public void startDelayTimer(){
        // Listens for the app's own broadcasts with the action "com.velterex.ccs.data.TripManager"
        // until onStop unregisters the receiver.
        IntentFilter intentFilter = new IntentFilter("com.velterex.ccs.data.TripManager");
        delayReceiver = new DelayBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(delayReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(delayReceiver, intentFilter, "com.velterex.ccs.permission.TRACK", null);
    }

    // Forwards the remaining delay time from TripManager broadcasts
    public class DelayBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CCSLog.d("CCS", "DelayBroadcastReceiver");
            // The extra defaults to 0 when the broadcast does not carry toFinish.
            long toFinish = intent.getLongExtra("toFinish", 0);
            onDelayTimer(toFinish);
        }
    }

    /**
     * Set by startDelayTimer and cleared by onStop after unregistering, so a non-null value means
     * the receiver is registered.
     */
    DelayBroadcastReceiver delayReceiver = null;

    //////////////////////////////////////////////// HttpThreadListener /////////////////////////////////////////////////////
    protected HttpThread mHttpBaseThread = null;
    /**
     * Reset by connecting and set by error. terminated reads it to decide whether to close the
     * screen.
     */
    protected boolean mErrorFound = false;
    @Override
    public void connecting(String serverUrl) {
        // The flag is cleared at the start of each connection, so an error from an earlier
        // exchange does not stop a later successful one from finishing the activity.
        mErrorFound = false;
        CCSLog.d("CCS", "connecting to get data");
    }

    @Override
    public void connected(String serverUrl, int responseCode, String message) {
        CCSLog.d("CCS", "connected to get data");
    }

    @Override
    public void parsed()
    {
    }

    @Override
    public void disconnected(String serverUrl) {
        // Clearing the reference marks that no request thread is active for this screen.
        mHttpBaseThread = null;
    }

    @Override
    public void error(String message) {
        // The flag is set before the alert, so the terminated call that follows keeps the screen
        // open for the user to read the error. The error also hides the waiting indicator and
        // passes a fixed text to UiUtils.sendEmail.
        mErrorFound = true;
        CCSLog.d("CCS", "ERROR:" + message);
        dismissWaiting();
        UiUtils.showAlertSync(this, message);
        UiUtils.sendEmail("Error information from server");
    }

    @Override
    public void terminated() {
        // The waiting indicator is always hidden and the thread reference cleared. The activity
        // finishes only when no error was reported since the last connecting call.
        dismissWaiting();
        mHttpBaseThread = null;

        if (!mErrorFound) {
            finish();
        }
    }


}
