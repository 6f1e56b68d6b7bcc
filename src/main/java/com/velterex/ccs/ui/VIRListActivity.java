/*
 * Lists a driver's vehicle inspection reports held by the VIRManager singleton and starts new or
 * existing inspections. The reports appear in a pre-trip ListView, a post-trip ListView and a
 * per-unit summary panel filtered to today or yesterday. On creation the list comes from
 * VIRManager's local copy when one exists; otherwise it is fetched with GETVIRLIST, VirHandler
 * inserts each parsed record, and BlockNetDataListener saves and rebuilds when the request ends. A
 * dialog collects unit type, unit number, pre/post trip and regulation, then opens a new report or
 * first fetches and shows the unit's previous report. The httpThread field lets only one request
 * run at a time, and every report opens VIRVehicleActivity with request code 1 so the lists reload
 * on return.
 */
package com.velterex.ccs.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.TrackReceiver;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.VIRDefect;
import com.velterex.ccs.data.VIRManager;
import com.velterex.ccs.data.VIRVehicle;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

public class VIRListActivity extends MasterActivity implements Serializable {

    private static final long serialVersionUID = 1113799434508676095L;

    /**
     * View references and the network thread are transient, so serializing the activity skips
     * them. Of the fields declared here, only the dialog results (mUnitNumber, mVirtType and the
     * trip and regulation flags) would be written.
     */
    transient ListView mPreVirList = null;
    transient ListView mPostVirList = null;

    transient TextView noInspections = null;
    transient TextView noInspectionsPost = null;

    /**
     * Non-null while a server request is running. query and queryPreviousReport refuse to start a
     * second request while it is set. The listener callbacks disconnected and terminated both
     * reset it to null.
     */
    transient HttpThread httpThread = null;

    transient LinearLayout detailsLayout = null;
    transient LinearLayout summaryLayout = null;
    transient LinearLayout tripgridlayout = null;
    transient ScrollView swSummary = null;

    transient TextView noInspectionsSummary = null;

    /**
     * Kept from onCreateOptionsMenu so the menu handlers can move the selection icon between the
     * today and yesterday items. It stays null until the menu has been created once.
     */
    transient Menu optionsMenu;

    /**
     * Chooses the day the summary panel shows: true means today, false yesterday. It is saved
     * across recreation under "today" and is reset to true whenever the list is reloaded from the
     * server or after returning from an inspection.
     */
    transient boolean mTodayVir = true;

    // dialog
    transient private CheckBox previousReport;
    /**
     * Each of these is reassigned every time ShowInspectionPopup builds a dialog, and they are
     * read back by that dialog's Proceed handler.
     */
    transient private Spinner typeSpinner;
    transient private Spinner inspectionType;
    transient private EditText unitNumber;
    transient private Spinner regulationType;

    // GetPreviousReport info
    String mUnitNumber;
    /**
     * Unit type chosen in the dialog, stored as one of the VIRVehicle constants TRACTOR, TRAILER,
     * CONVERTER or Moffett. openInspection passes it to the report factory.
     */
    int mVirtType;
    boolean mPreTripInspection = true;
    boolean mMainRegulation = true;
    /**
     * Remembered regulation spinner position: -1 means nothing has been remembered, otherwise 0 or
     * 1. It is loaded from the shared preference "regulation" in onCreated and saved again on
     * every Proceed. When it is 0 or more, the dialog preselects that position.
     */
    int mIndexRegulation = -1;

    /**
     * Only the day choice is saved here; the report data itself is rebuilt from VIRManager when
     * the activity comes back.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putBoolean("today", mTodayVir);
    }

    /**
     * A fresh start passes no bundle, which leaves mTodayVir at its default of true. A missing key
     * also falls back to true.
     */
    @Override
    public void onCreatedWithState(Bundle bundle) {
        if (bundle != null) {
            mTodayVir = bundle.getBoolean("today", true);
        }
    }

    @Override
    public void onCreated() {
        super.onCreated();

        // Load up the layout inside the layover stub.
        stub = (ViewStub) findViewById(R.id.layoverVIRListStub);
        // Every list, text and layout view looked up below lives inside the inflated stub, so the
        // inflation has to come first or those lookups fail.
        inflated = stub.inflate();

        makeToolbarLine(toolbarLine2, 0, 0, 0);
        btnAction.setText(getString(R.string.label_add_inspection));

        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.label_title_inspection_summary));

        // Setup list
        mPostVirList = (ListView) findViewById(R.id.posttrip_virListView);
        mPreVirList = (ListView) findViewById(R.id.pretrip_virListView);
        mPostVirList.setClickable(true);

        // getItemAtPosition reads from the VirListAdapter installed by buildList, so the item is a
        // VIRVehicle taken straight from VIRManager's post-trip collection.
        mPostVirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                VIRVehicle vir = (VIRVehicle) mPostVirList.getItemAtPosition(position);

                openVehicle(vir);
            }
        });

        mPreVirList.setClickable(true);
        // Same handling for the pre-trip list; the adapter behind it reads VIRManager's pre-trip
        // collection.
        mPreVirList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                VIRVehicle vir = (VIRVehicle) mPreVirList.getItemAtPosition(position);

                openVehicle(vir);
            }
        });

        noInspections = (TextView) findViewById(R.id.textViewNoInspections);
        noInspectionsPost = (TextView) findViewById(R.id.textViewNoInspectionsPost);
        noInspectionsSummary = (TextView) findViewById(R.id.textViewNoInspectionsSummary);
        summaryLayout = (LinearLayout) thisActivity.findViewById(R.id.tripsummarylayout);
        detailsLayout = (LinearLayout) thisActivity.findViewById(R.id.triplistlayout);
        tripgridlayout = (LinearLayout) thisActivity.findViewById(R.id.virgridlayout);

        swSummary = (ScrollView) thisActivity.findViewById(R.id.swInspectionsSummary);

        // The screen opens on the summary tab; onTabSelectIndex switches between the summary and
        // these detail lists.
        detailsLayout.setVisibility(View.GONE);

        // Registers for status callbacks so that statusChanged can close this screen. onDestroy
        // removes the registration.
        VIRManager.getInstance().addListener(this);

        boolean bNewInspection = false;
        // The launching intent is expected to carry extras. The keys read are DirectToInspection,
        // Trailer and toast, and each one defaults to false.
        Bundle bundle = getIntent().getExtras();
        bNewInspection = bundle.getBoolean("DirectToInspection", false);

        SharedPreferences sp = AppActivity.getSharedPreferences(Configuration.StorageName);
        if (null != sp) {
            // Restores the regulation chosen last time so the new-inspection dialog can preselect
            // it; -1 is kept when the preference store is unavailable.
            mIndexRegulation = sp.getInt("regulation", -1);
        }

        // Direct-to-inspection path. The list is loaded the same way as in the normal path, and
        // then the dialog opens with the unit type fixed. The Trailer extra maps to spinner
        // position 1 (trailer), otherwise to position 0 (tractor).
        if (bNewInspection) {
            boolean bTrailer = bundle.getBoolean("Trailer", false);
            int nType = bTrailer ? 0x01 : 0x00;

            // A local copy is read and sorted synchronously and then drawn. Without a local copy,
            // query starts a server request and BlockNetDataListener draws the list when that
            // request terminates.
            if (VIRManager.getInstance().isVirLocalListAvailable()) {
                CCSLog.d("CCS", "VIRListActivity read local vir list: ");
                VIRManager.getInstance().readVirFromLocal();
                VIRManager.getInstance().sortLocalVir();
                buildList(false, mTodayVir);
            } else {
                CCSLog.d("CCS", "VIRListActivity query to server ");
                query();
            }

            // The dialog is posted to the UI thread, so it is built independently of whether the
            // server query above has finished.
            ShowInspectionPopup(nType);
        } else {
            if (VIRManager.getInstance().isVirLocalListAvailable()) {
                CCSLog.d("CCS", "VIRListActivity read local vir list: ");
                VIRManager.getInstance().readVirFromLocal();
                VIRManager.getInstance().sortLocalVir();
                buildList(false, mTodayVir);
            } else {
                CCSLog.d("CCS", "VIRListActivity read local vir list: ");
                query();
            }
        }

        // The launching screen can ask for a reminder toast telling the driver that inspections
        // are still pending.
        boolean bShowToast = bundle.getBoolean("toast", false);
        if (bShowToast) {
            UiUtils.showToast(thisActivity, "Please complete inspection(s)");
        }

        CCSLog.d("CCS", "VIRListActivity Finished");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the only code openVehicle uses. Any result code, including cancel,
        // reloads the local list and switches back to today, so a report that was just saved
        // becomes visible.
        if (requestCode == 1) {
            if (VIRManager.getInstance().isVirLocalListAvailable()) {
                CCSLog.d("CCS", "VIRListActivity read local vir list: ");
                VIRManager.getInstance().readVirFromLocal();
                VIRManager.getInstance().sortLocalVir();

                mTodayVir = true;

                buildList(false, mTodayVir);

                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which moves the
                // selection icon back to the today item.
                runOnUiThread(new Runnable() {
                    public void run() {
                        invalidateOptionsMenu();
                    }
                });
            } else {
                query();
            }
        }
    }

    // on Menu Tab
    @Override
    public void onTabSelectIndex(int tabIndex) {
        // Tab 0 shows the per-unit summary and tab 1 shows the two detail lists; any other index
        // leaves both layouts as they are.
        if (tabIndex == 0) {
            summaryLayout.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.GONE);

        } else if (tabIndex == 1) {
            summaryLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks for the unit's previous report, first locally and then from the server. A local hit is
     * shown at once. With no network, showPreviousReport runs with an empty set and shows the "no
     * previous report" dialog. Otherwise a GETPREVIOUSVIR request is started, and when it
     * terminates its listener shows whatever VirHandlerPrevious inserted. Exceptions are logged
     * and reported by email.
     */
    public void queryPreviousReport(String unitNum) {
        try {
            VIRManager.getInstance().FindPreviousLocalVir(unitNum);

            //check local data previous report
            if (VIRManager.getInstance().getPreviousReportTripCount() != 0) {
                showPreviousReport();
                return;
            }

            ////// Get previous report from server ///////////////////////////
            if (!HttpThread.isNetwork(this)) {
                showPreviousReport();
                return;
            }

            // A request already in flight, whether a list query or a previous-report query, blocks
            // this one, and the user gets a toast instead.
            if (httpThread != null) {
                UiUtils.showToast(this, getString(R.string.msg_request_no_finish));
                return;
            }

            showWaiting();
            // Runs before the request starts, so VirHandlerPrevious inserts into a previous-report
            // set that has just been cleaned.
            VIRManager.getInstance().cleanPreviousReport();

            httpThread = HttpThread.newInstance();
            httpThread.setRecordsHandler(new VirHandlerPrevious());

            httpThread.setListener(new PreviousReportBlockNetDataListener(this));

            NetCommand cmd = new NetCommand(httpThread);
            cmd.sendCommand1("GETPREVIOUSVIR", "UnitNumber", unitNum);
        } catch (Exception e) {
            CCSLog.d("CCS.ListFragment", "query ERROR:" + e.toString());
            UiUtils.sendEmail("Error information: ListFragment query");
        }
    }

    /**
     * STATUS_VIR_CHANGED closes the screen; every other status code is ignored.
     */
    @Override
    public void statusChanged(int statusCode) {
        if (statusCode == TrackReceiver.STATUS_VIR_CHANGED) {
            finish();
        }
    }

    /**
     * Reloads the whole list from the server. The insert order in VIRManager is clean, then each
     * record through VirHandler, then the save and rebuild in BlockNetDataListener.terminated. It
     * shares the single-request guard with queryPreviousReport. Exceptions are logged and emailed
     * rather than propagated.
     */
    public void query() {
        try {
            HttpThread.isNetwork(this);

            if (httpThread != null) {
                UiUtils.showToast(this, "Current request to server not finished.");
                return;
            }

            showWaiting();

            //Clean local data
            VIRManager.getInstance().clean();

            httpThread = HttpThread.newInstance();
            httpThread.setRecordsHandler(new VirHandler());

            httpThread.setListener(new BlockNetDataListener(this));

            NetCommand cmd = new NetCommand(httpThread);
            // notrip=yes is the single parameter sent with the GETVIRLIST command.
            cmd.sendCommand1("GETVIRLIST", "notrip", "yes");
        } catch (Exception e) {
            CCSLog.d("CCS.ListFragment", "query ERROR:" + e.toString());
            UiUtils.sendEmail("Error information: ListFragment query");
        }
    }

    @Override
    public void onDestroy() {
        CCSLog.d("CCS", "VIRListActivity onDestroy.");
        // Removes the listener added in onCreated so VIRManager stops calling back into this
        // activity once it is gone.
        VIRManager.getInstance().removeListener(this);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.virlist, menu);
        optionsMenu = menu;
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The selected day gets the icon_menu_select icon and the other day item loses its icon.
        // It uses the menu stored in optionsMenu, and each lookup tolerates a missing item.
        if (mTodayVir == true) {
            MenuItem item = optionsMenu.findItem(R.id.view_yesterday_inspection);
            if (item != null) {
                item.setIcon(null);
            }

            item = optionsMenu.findItem(R.id.view_today_inspection);
            if (item != null) {
                item.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_menu_select));
            }
        } else {
            MenuItem item = optionsMenu.findItem(R.id.view_today_inspection);
            if (item != null) {
                item.setIcon(null);
            }

            item = optionsMenu.findItem(R.id.view_yesterday_inspection);
            if (item != null) {
                item.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_menu_select));
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuSelected(int menuItem) {
        // There are three Schedule One entries. The plain one sends no "fr" extra, the Main one
        // sends fr=false and the Quebec one sends fr=true. The day items set mTodayVir and rebuild
        // without sorting defects. Unknown ids go to the superclass.
        if (menuItem == R.id.ScheduleOne) {
            startActivity(new Intent(thisActivity, ScheduleOneActivity.class));
            return true;
        } else if (menuItem == R.id.ScheduleOneMain) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fr", false);
            Intent intent = new Intent(thisActivity, ScheduleOneActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        } else if (menuItem == R.id.ScheduleOneQuebec) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fr", true);
            Intent intent = new Intent(thisActivity, ScheduleOneActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            return true;
        } else if (menuItem == R.id.view_today_inspection) {
            mTodayVir = true;

            buildList(false, mTodayVir);

            return true;
        } else if (menuItem == R.id.view_yesterday_inspection) {
            mTodayVir = false;

            buildList(false, mTodayVir);

            return true;
        }

        return super.onMenuSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Swaps the icons right away for immediate feedback, then hands the id to onMenuSelected,
        // so a menu tap and a direct onMenuSelected call share the same handling.
        if (item.getItemId() == R.id.view_today_inspection) {
            MenuItem yestItem = optionsMenu.findItem(R.id.view_yesterday_inspection);
            if (yestItem != null) {
                yestItem.setIcon(null);
            }

            item.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_menu_select));
        } else if (item.getItemId() == R.id.view_yesterday_inspection) {
            MenuItem todayItem = optionsMenu.findItem(R.id.view_today_inspection);
            if (todayItem != null) {
                todayItem.setIcon(null);
            }

            item.setIcon(ContextCompat.getDrawable(this, R.drawable.icon_menu_select));
        }

        return onMenuSelected(item.getItemId());
    }

    @Override
    public void storageChanged(Object caller, DataStorage ds) {
        super.storageChanged(caller, ds);

        VIRManager.getInstance();
    }

    /**
     * Click handler for the toolbar action button; it opens the add-inspection dialog.
     */
    public void onBtnActionClicked(View v) {
        onBtnAddInspection();
    }


    @Override
    public void onBtnAddInspection() {

        // -1 means no unit type is preselected, so the type spinner fills itself lazily on the
        // first touch.
        ShowInspectionPopup(-1);

    }

    /**
     * Builds and shows the new-inspection dialog on the UI thread. When nType is 0 or more, the
     * type spinner is filled at once and fixed to that position. Otherwise the type, inspection
     * and regulation spinners are filled only on the first touch-up, which leaves them at position
     * -1 until the user opens them. The regulation spinner is preselected when mIndexRegulation is
     * 0 or more.
     */
    private void ShowInspectionPopup(final int nType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //create a new dialog enter number
                final Dialog dialog = new Dialog(VIRListActivity.this, R.style.MyAlertDialogStyle);
                dialog.setContentView(R.layout.vir_new_inspection_dialog);
                dialog.setTitle(getString(R.string.new_inspection_title_dialog));

                //declare variables
                Button btnProceed = (Button) dialog.findViewById(R.id.btnvirLeftSubmit);
                typeSpinner = (Spinner) dialog.findViewById(R.id.inspection_spinnerVIRVirType);
                inspectionType = (Spinner) dialog.findViewById(R.id.inspection_spinner_type);
                regulationType = (Spinner) dialog.findViewById(R.id.inspection_spinner_regulation_Type);
                unitNumber = (EditText) dialog.findViewById(R.id.edittext_driver_number);
                previousReport = (CheckBox) dialog.findViewById(R.id.checkbox_previous_report);

                //Set listener
                if (nType >= 0) {
                    if (typeSpinner.getAdapter() == null) {
                        String[] itemTypes = getResources().getStringArray(
                                R.array.virtype_arr);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                VIRListActivity.this,
                                android.R.layout.simple_spinner_dropdown_item,
                                itemTypes);
                        typeSpinner.setAdapter(adapter);
                    }

                    // Removing the touch listener keeps the lazy-fill handler from replacing the
                    // adapter that was just installed.
                    typeSpinner.setOnTouchListener(null);
                    typeSpinner.setSelection(nType);
                } else {
                    typeSpinner.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent m) {
                            // On the first touch-up the adapter is installed, the listener removes
                            // itself, and performClick opens the now-filled dropdown for that same
                            // tap. Returning false leaves the event to the spinner as well.
                            if (m.getAction() == MotionEvent.ACTION_UP) {
                                if (typeSpinner.getAdapter() == null) {
                                    String[] itemTypes = getResources().getStringArray(
                                            R.array.virtype_arr);
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                            VIRListActivity.this,
                                            android.R.layout.simple_spinner_dropdown_item,
                                            itemTypes);
                                    typeSpinner.setAdapter(adapter);

                                    typeSpinner.setOnTouchListener(null);

                                    typeSpinner.performClick();
                                } else {
                                    typeSpinner.setOnTouchListener(null);
                                }
                            }
                            return false;
                        }
                    });
                }

                // The inspection type always fills lazily, so it stays at position -1 (nothing
                // selected) until the user opens it, and Proceed rejects the dialog until then.
                inspectionType.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent m) {
                        if (m.getAction() == MotionEvent.ACTION_UP) {
                            if (inspectionType.getAdapter() == null) {
                                String[] itemTypes = getResources().getStringArray(
                                        R.array.inspection_type_arr);
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                        VIRListActivity.this,
                                        android.R.layout.simple_spinner_dropdown_item,
                                        itemTypes);
                                inspectionType.setAdapter(adapter);

                                inspectionType.setOnTouchListener(null);
                                inspectionType.performClick();
                            } else {
                                inspectionType.setOnTouchListener(null);
                            }
                        }
                        return false;
                    }
                });

                // A remembered regulation from the preferences or an earlier Proceed is shown
                // preselected. With none remembered, the spinner follows the same lazy first-touch
                // fill as the others.
                if (mIndexRegulation >= 0) {
                    if (regulationType.getAdapter() == null) {
                        String[] itemTypes = getResources().getStringArray(R.array.vir_regulation_arr);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                VIRListActivity.this,
                                android.R.layout.simple_spinner_dropdown_item,
                                itemTypes);
                        regulationType.setAdapter(adapter);
                    }

                    regulationType.setOnTouchListener(null);
                    regulationType.setSelection(mIndexRegulation);
                } else {
                    regulationType.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent m) {
                            if (m.getAction() == MotionEvent.ACTION_UP) {
                                if (regulationType.getAdapter() == null) {
                                    String[] itemTypes = getResources().getStringArray(R.array.vir_regulation_arr);
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                            VIRListActivity.this,
                                            android.R.layout.simple_spinner_dropdown_item,
                                            itemTypes);
                                    regulationType.setAdapter(adapter);

                                    regulationType.setOnTouchListener(null);
                                    regulationType.performClick();
                                } else {
                                    regulationType.setOnTouchListener(null);
                                }
                            }
                            return false;
                        }
                    });
                }

                // Choosing a unit type prefills the unit number. Tractor (0) uses the current
                // trip's tractor and falls back to the planned tractor number when that is empty;
                // trailer (1) does the same with trailer numbers. Converter and Moffett clear the
                // field.
                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        if (typeSpinner.getSelectedItemPosition() == 0) {
                            String tractorNum = TripManager.getInstance().getTractorNum();
                            if (TextUtils.isEmpty(tractorNum)) {
                                tractorNum = Configuration.getInstance().getPlannedTractorNumber();
                            }
                            unitNumber.setText(tractorNum);
                        } else if (typeSpinner.getSelectedItemPosition() == 1) {
                            String trailerNum = TripManager.getInstance().getTrailerNum();
                            if (TextUtils.isEmpty(trailerNum)) {
                                trailerNum = Configuration.getInstance().getPlannedTrailerNumber();
                            }
                            unitNumber.setText(trailerNum);
                        } else if (typeSpinner.getSelectedItemPosition() == 2) {
                            unitNumber.setText("");
                        } else {
                            unitNumber.setText("");
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                btnProceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in order, and the first failure shows its alert and
                        // leaves the dialog open. An empty unit number fails first; then each
                        // spinner still at -1 fails, which is what an untouched lazily filled
                        // spinner reports.
                        mUnitNumber = unitNumber.getText().toString();
                        if (TextUtils.isEmpty(mUnitNumber)) {
                            showUnitNumnerInvalidAlert();
                            return;
                        }

                        if (typeSpinner.getSelectedItemPosition() == -1) {
                            showUnitInvalidAlert();
                            return;
                        }

                        if (inspectionType.getSelectedItemPosition() == -1) {
                            showInspectionInvalidAlert();
                            return;
                        }

                        if (regulationType.getSelectedItemPosition() == -1) {
                            showRegulationInvalidAlert();
                            return;
                        }

                        // get vir type
                        mVirtType = VIRVehicle.TRACTOR;
                        if (typeSpinner.getSelectedItemPosition() == 0) {
                            mVirtType = VIRVehicle.TRACTOR;
                        } else if (typeSpinner.getSelectedItemPosition() == 1) {
                            mVirtType = VIRVehicle.TRAILER;
                        } else if (typeSpinner.getSelectedItemPosition() == 2) {
                            mVirtType = VIRVehicle.CONVERTER;
                        } else if (typeSpinner.getSelectedItemPosition() == 3) {
                            mVirtType = VIRVehicle.Moffett;
                        } else {
                            mVirtType = VIRVehicle.Moffett;
                        }
                        // get pretrip or posttrip
                        mPreTripInspection = true;
                        switch (inspectionType.getSelectedItemPosition()) {
                            case 0:
                                mPreTripInspection = true;
                                break;

                            case 1:
                                mPreTripInspection = false;
                                break;

                            default:
                                break;
                        }

                        // get MainRegulation
                        mMainRegulation = true;
                        switch (regulationType.getSelectedItemPosition()) {
                            case 0:
                                mMainRegulation = true;
                                mIndexRegulation = 0;
                                break;

                            case 1:
                                mMainRegulation = false;
                                mIndexRegulation = 1;
                                break;

                            default:
                                break;
                        }

                        SharedPreferences sp = AppActivity.getSharedPreferences(Configuration.StorageName);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("regulation", mIndexRegulation);
                        // commit writes the preference synchronously, before the dialog closes and
                        // the next step starts.
                        editor.commit();

                        dialog.dismiss();

                        // With "previous report" checked, the previous report is shown first and
                        // its dialog's Proceed calls openInspection. Otherwise the new report
                        // opens immediately.
                        if (previousReport.isChecked()) {
                            queryPreviousReport(mUnitNumber);
                        } else {
                            openInspection();
                        }
                    }
                });

                Button btnCancel = (Button) dialog.findViewById(R.id.btnvirLeftCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Creates the report from the dialog fields saved in mVirtType, mUnitNumber,
     * mPreTripInspection and mMainRegulation, so those fields must be set before this runs.
     * Pre-trip reports come from newReport and post-trip reports from newPostReport. Both get the
     * current driver, trip id and timesheet, and both are opened at once.
     */
    private void openInspection() {
        if (mPreTripInspection) {
            VIRVehicle vir = VIRManager.getInstance().newReport(
                    mVirtType, mUnitNumber);
            vir.driverNumber = Configuration.getInstance().getDriverNum();
            vir.tripID = Integer.toString(TripManager.getInstance().getTripID());
            vir.timesheetID = Configuration.getInstance().TimeSheetID;
            // sendInsert=true also changes how showVir formats the report's completion time.
            vir.sendInsert = true;
            // DBId carries the regulation choice: 1 for the non-main regulation, 0 for the main
            // one. For example, regulation spinner position 1 gives DBId 1.
            vir.DBId = !mMainRegulation ? (long) 1 : 0;
            openVehicle(vir);
        } else {
            VIRVehicle vir = VIRManager.getInstance().newPostReport(
                    mVirtType, mUnitNumber);
            vir.driverNumber = Configuration.getInstance().getDriverNum();
            vir.tripID = Integer.toString(TripManager.getInstance().getTripID());
            vir.timesheetID = Configuration.getInstance().TimeSheetID;
            vir.sendInsert = true;
            vir.DBId = !mMainRegulation ? (long) 1 : 0;
            openVehicle(vir);
        }
    }

    /**
     * Rebuilds the pre/post trip lists and the per-unit summary for today or yesterday.
     */
    private void buildList(boolean defectOnly, final boolean today) {
        Log.d("CCS VIRListActivity", "refreshList 1");

        // Only the post-server rebuild asks for the defect sort, which runs on the calling thread
        // before the UI work is posted.
        if (defectOnly) {
            VIRManager.getInstance().sortDefect();
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    // Pre trip ListView
                    VirListAdapter myAdapter = new VirListAdapter(thisActivity, false);
                    mPreVirList.setAdapter(myAdapter);

                    // Post trip ListView
                    myAdapter = new VirListAdapter(thisActivity, true);
                    mPostVirList.setAdapter(myAdapter);

                    //////////////////////////////////////
                    // By summary
                    tripgridlayout.removeAllViews();

                    // getUnitList(today) gives the units that own the summary sections. An empty
                    // list hides the scroll view and shows the "no inspections" text instead.
                    List<String> sortedDateUnit = VIRManager.getInstance().getUnitList(today);
                    if (sortedDateUnit.size() > 0) {
                        swSummary.setVisibility(View.VISIBLE);
                        noInspectionsSummary.setVisibility(View.GONE);
                    } else {
                        swSummary.setVisibility(View.GONE);
                        noInspectionsSummary.setVisibility(View.VISIBLE);
                    }

                    // Each unit gets a grey header box followed by its matching pre-trip cards, or
                    // a pre-trip "not completed" row, and then the same for post-trip. The cards
                    // are added to tripgridlayout beside the header, not inside it. The header
                    // text is taken from the last matching record, so a post-trip match overrides
                    // a pre-trip one, and a unit with no match keeps an empty header.
                    for (String unit : sortedDateUnit) {
                        String headerTxt = "";

                        LinearLayout gridlay = new LinearLayout(VIRListActivity.this);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        gridlay.setLayoutParams(param);
                        gridlay.setOrientation(LinearLayout.VERTICAL);
                        gridlay.setBackgroundColor(Color.rgb(178, 178, 178));

                        TextView info = new TextView(VIRListActivity.this);
                        LinearLayout.LayoutParams lotParam = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lotParam.setMargins(5, 10, 0, 10);
                        gridlay.addView(info, lotParam);
                        tripgridlayout.addView(gridlay);

                        boolean has_pre_trip = false;
                        // Start showing pre-Trip vir
                        for (int i = 0; i < VIRManager.getInstance().getPreTripCount(); i++) {
                            VIRVehicle vir = (VIRVehicle) VIRManager.getInstance().getPreTrip(i);

                            // The match ignores case and any spaces around the record's number, so
                            // a record numbered " t12 " falls under unit "T12".
                            if (!unit.equalsIgnoreCase(vir.vehicleNum.trim()))
                                continue;

                            // Skip records marked for deletion
                            if (vir.sendDelete) continue;

                            // The day filter uses UiUtils.isToday or UiUtils.isYesterday depending
                            // on the chosen day.
                            if (!(today ? UiUtils.isToday(vir) : UiUtils.isYesterday(vir))) {
                                continue;
                            }

                            // Add sub vir report
                            showVir(vir, tripgridlayout);

                            // summary title from the matching report
                            headerTxt = vir.displayTypeName(VIRListActivity.this);
                            if (vir.vehicleNum.length() > 0) {
                                headerTxt += "# " + vir.vehicleNum;
                            }

                            if (vir.license.length() > 0) {
                                headerTxt += " (" + getString(R.string.label_license) + " " + vir.license + ")";
                            }

                            has_pre_trip = true;
                        }

                        // show a placeholder when there is no record
                        if (!has_pre_trip) {
                            showNoInspection(false, tripgridlayout);
                        }

                        boolean has_post_trip = false;
                        // Start showing post-Trip vir
                        for (int i = 0; i < VIRManager.getInstance().getPostTripCount(); i++) {
                            VIRVehicle vir = (VIRVehicle) VIRManager.getInstance().getPostTrip(i);

                            if (!unit.equalsIgnoreCase(vir.vehicleNum.trim()))
                                continue;

                            // Skip records marked for deletion
                            if (vir.sendDelete) continue;

                            if (!(today ? UiUtils.isToday(vir) : UiUtils.isYesterday(vir))) {
                                continue;
                            }

                            // Add sub vir report
                            showVir(vir, tripgridlayout);

                            // summary title from the matching report
                            headerTxt = vir.displayTypeName(VIRListActivity.this);
                            if (vir.vehicleNum.length() > 0) {
                                headerTxt += "# " + vir.vehicleNum;
                            }

                            if (vir.license.length() > 0) {
                                headerTxt += " (" + getString(R.string.label_license) + " " + vir.license + ")";
                            }

                            has_post_trip = true;
                        }

                        // show a placeholder when there is no record
                        if (!has_post_trip) {
                            showNoInspection(true, tripgridlayout);
                        }

                        // summary title
                        info.setText(headerTxt);

                        Typeface boldTypeface = Typeface
                                .defaultFromStyle(Typeface.BOLD);
                        info.setTextSize(15);
                        info.setTypeface(boldTypeface);
                    }
                } catch (Exception e) {
                    // A failure while drawing is logged and reported by email, and whatever was
                    // drawn up to that point stays on screen.
                    CCSLog.e("CCS VIRListActivity", "refreshList Runnable error:" + e.getMessage());

                    UiUtils.sendEmail("Error information: VIRListActivity refreshList");
                }
            }
        };

        Log.d("CCS VIRListActivity", "refreshList 2");
        // runOnUiThread runs the work at once when called on the UI thread and posts it otherwise.
        // Called from another thread, the "refreshList 3" log can therefore appear before the
        // lists are drawn.
        thisActivity.runOnUiThread(runnable);
        Log.d("CCS VIRListActivity", "refreshList 3");
    }

    /**
     * Draws one summary card: a blue pre/post-trip label, the completion time, the location and a
     * disabled defect-count checkbox. The card keeps its VIRVehicle in its tag, and tapping it
     * opens that report through openVehicle.
     */
    private void showVir(final VIRVehicle vir, LinearLayout tripgridlayout) {
        LinearLayout gridlay = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(5, 5, 5, 5);

        gridlay.setLayoutParams(param);
        gridlay.setOrientation(LinearLayout.VERTICAL);
        gridlay.setTag(vir);
        gridlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openVehicle((VIRVehicle) v.getTag());
            }
        });

        LinearLayout linearlay = new LinearLayout(this);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearlay.setLayoutParams(linearParams);
        linearlay.setOrientation(LinearLayout.HORIZONTAL);
        /// row type
        TextView type_txt = new TextView(this);
        type_txt.setTextColor(Color.rgb(93, 152, 247));
        type_txt.setText(vir.postTrip == 1 ? getString(R.string.label_posttrip) : getString(R.string.label_pretrip));

        linearlay.addView(type_txt);

        //row date
        TextView date_txt = new TextView(this);
        TimeZone tz = Calendar.getInstance().getTimeZone();

        String sDate = "";
        // Records flagged sendInsert and records that came from the server go through different
        // time conversions. A VIRDate of 0 or less leaves the time blank for sendInsert records.
        if (vir.sendInsert) {
            SimpleDateFormat localFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            localFormat.setTimeZone(tz);
            if (vir.VIRDate > 0) {
                sDate = localFormat.format(new Date(vir.VIRDate));
            }

            // For sendInsert records the offset in milliseconds is added to VIRDate and the result
            // is formatted as UTC. For example, an offset of -18000000 turns 12:00 UTC into 07:00.
            // With an offset of 0, the device's time zone is used instead.
            SimpleDateFormat offsetFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
            if (Configuration.getInstance().getTimeZoneOffset() != 0) {
                offsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                offsetFormat.setTimeZone(Calendar.getInstance().getTimeZone());
            }

            if (vir.VIRDate > 0) {
                sDate = offsetFormat.format(new Date(vir.VIRDate + Configuration.getInstance().getTimeZoneOffset()));
            }
        } else {
            // Server records go through DateUtilsEx.toLocalTime first. The configured offset is
            // added when it is non-zero; otherwise DateUtilsEx.getTZOffset is added.
            if (Configuration.getInstance().getTimeZoneOffset() != 0) {
                sDate = DateUtilsEx.toMMDDYYYYHHMM(DateUtilsEx.toLocalTime(vir.VIRDate) + Configuration.getInstance().getTimeZoneOffset());
            } else {
                sDate = DateUtilsEx.toMMDDYYYYHHMM(DateUtilsEx.toLocalTime(vir.VIRDate) + DateUtilsEx.getTZOffset());
            }
        }

        date_txt.setText(getString(R.string.label_complete_at) + " " + sDate);
        LinearLayout.LayoutParams virParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        virParam.setMargins(5, 5, 0, 5);

        linearlay.addView(date_txt, virParam);

        gridlay.addView(linearlay);

        // row location
        TextView location_txt = new TextView(this);
        location_txt.setText(getString(R.string.label_location) + " " + vir.location);
        LinearLayout.LayoutParams locationParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        locationParam.setMargins(0, 2, 0, 2);
        gridlay.addView(location_txt, locationParam);

        CheckBox chk_NoDefect = new CheckBox(this);

        // The label depends on the defect count: 0 gives "no defect found", 1 gives the singular
        // text, and 3 gives "3 " followed by the plural text. The checkbox is checked and
        // disabled, so it only displays the result.
        if (vir.defects.size() == 0) {
            chk_NoDefect.setText(getString(R.string.label_no_defect_found));
        } else if (vir.defects.size() == 1) {
            chk_NoDefect.setText(getString(R.string.label_1_defect_found));
        } else {
            chk_NoDefect.setText(String.valueOf(vir.defects.size()) + " " + getString(R.string.label_defects_found));
        }

        chk_NoDefect.setTextSize(13);
        chk_NoDefect.setChecked(true);
        chk_NoDefect.setEnabled(false);
        LinearLayout.LayoutParams defectParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        defectParam.setMargins(0, 2, 0, 2);

        gridlay.addView(chk_NoDefect, defectParam);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 15, 10, 15);
        tripgridlayout.addView(gridlay, params);

    }

    /**
     * Draws the placeholder row for a unit that has no pre-trip or post-trip record on the chosen
     * day. It has no tag and no click handler, so tapping it does nothing.
     */
    private void showNoInspection(boolean isPostTrip, LinearLayout tripgridlayout) {

        LinearLayout gridlay = new LinearLayout(this);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(5, 0, 5, 0);

        gridlay.setLayoutParams(param);
        gridlay.setOrientation(LinearLayout.VERTICAL);

        LinearLayout linearlay = new LinearLayout(this);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearlay.setLayoutParams(linearParams);
        linearlay.setOrientation(LinearLayout.HORIZONTAL);
        /// row type
        TextView type_txt = new TextView(this);
        type_txt.setTextColor(Color.rgb(93, 152, 247));
        type_txt.setText(isPostTrip ? getString(R.string.label_posttrip) : getString(R.string.label_pretrip));

        linearlay.addView(type_txt);

        //row "not completed"
        TextView date_txt = new TextView(this);

        date_txt.setText(" " + getString(R.string.label_complete_no));

        linearlay.addView(date_txt);

        gridlay.addView(linearlay);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        tripgridlayout.addView(gridlay, params);

    }

    /**
     * These alerts back the Proceed handler's checks, one for each field that can be missing.
     */
    private void showUnitNumnerInvalidAlert() {
        UiUtils.showAlertSync(this, getString(R.string.msg_previous_unit_number));
    }

    private void showInspectionInvalidAlert() {
        UiUtils.showAlertSync(this, getString(R.string.msg_error_inspection_type));
    }

    private void showUnitInvalidAlert() {
        UiUtils.showAlertSync(this, getString(R.string.msg_error_unit_type));
    }

    private void showRegulationInvalidAlert() {
        UiUtils.showAlertSync(this, getString(R.string.msg_error_regulation));
    }


    /**
     * VIRVehicleActivity receives only the report's idTime, under the key "idTime". Request code 1
     * makes onActivityResult reload the lists when that screen returns.
     */
    private void openVehicle(VIRVehicle vir) {
        Bundle bundle = new Bundle();
        bundle.putLong("idTime", vir.idTime);

        Intent intent = new Intent(thisActivity, VIRVehicleActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    /**
     * The quick-create buttons make a pre-trip report with no driver, trip or timesheet stamp.
     * Tractor and converter reports start with an empty number; the trailer report takes the
     * current trip's trailer number.
     */
    public void onBtnTractor(View view) {
        CCSLog.d("CCS", "onBtnTractor");
        VIRVehicle vir = VIRManager.getInstance().newReport(VIRVehicle.TRACTOR, "");
        openVehicle(vir);
    }

    public void onBtnTrailer(View view) {
        CCSLog.d("CCS", "onBtnTrailer");
        VIRVehicle vir = VIRManager.getInstance().newReport(VIRVehicle.TRAILER, "");
        vir.vehicleNum = TripManager.getInstance().getTrailerNum();
        openVehicle(vir);
    }

    public void onBtnConverter(View view) {
        CCSLog.d("CCS", "onBtnConverter");
        VIRVehicle vir = VIRManager.getInstance().newReport(VIRVehicle.CONVERTER, "");
        openVehicle(vir);
    }

    /**
     * Each of these buttons must carry a VIRVehicle in its tag, because the tag is cast directly.
     */
    public void onBtnPretripClicked(View view) {
        // Open the vehicle vir
        VIRVehicle vir = (VIRVehicle) view.getTag();
        openVehicle(vir);
    }

    public void onBtnPosttripClicked(View view) {
        // Open the vehicle vir
        VIRVehicle vir = (VIRVehicle) view.getTag();
        openVehicle(vir);
    }

    /**
     * Parses the GETVIRLIST response. A "VirVehicle" record becomes a VIRVehicle, is stamped with
     * the current driver, trip and timesheet, and is inserted. A "VirVehicleDefect" record is
     * inserted as a defect. Record names are matched ignoring case, other names are skipped, and
     * the result is always true.
     */
    public class VirHandler extends RecordsHandler {

        @Override
        public boolean processDataRec(Hashtable rec, String RecordName)
                throws Exception {
            if (RecordName.equalsIgnoreCase("VirVehicle")) {
                VIRVehicle vir = new VIRVehicle(rec);
                vir.driverNumber = Configuration.getInstance().getDriverNum();
                vir.tripID = Integer.toString(TripManager.getInstance().getTripID());
                vir.timesheetID = Configuration.getInstance().TimeSheetID;

                VIRManager.getInstance().insert(vir);
            }

            if (RecordName.equalsIgnoreCase("VirVehicleDefect")) {
                VIRDefect defect = new VIRDefect(rec, VIRListActivity.this);
                VIRManager.getInstance().insertDefect(defect);
            }

            return true;
        }
    }

    /**
     * Parses the GETPREVIOUSVIR response into VIRManager's previous-report set. Unlike VirHandler
     * it keeps the driver, trip and timesheet values that come with each record.
     */
    public class VirHandlerPrevious extends RecordsHandler {

        @Override
        public boolean processDataRec(Hashtable rec, String RecordName)
                throws Exception {
            if (RecordName.equalsIgnoreCase("VirVehicle")) {
                VIRVehicle vir = new VIRVehicle(rec);

                VIRManager.getInstance().insertPreviousReport(vir);
            }

            if (RecordName.equalsIgnoreCase("VirVehicleDefect")) {
                VIRDefect defect = new VIRDefect(rec, VIRListActivity.this);
                VIRManager.getInstance().insertDefectPreviousReport(defect);
            }

            return true;
        }
    }

    /**
     * Callbacks for the previous-report request. error and terminated both dismiss the waiting
     * indicator. disconnected and terminated both clear httpThread, so the next request is allowed
     * whichever of them arrives. A successful end shows the previous-report dialog, or the "none
     * found" dialog when nothing was inserted.
     */
    class PreviousReportBlockNetDataListener implements HttpThreadListener {
        Context mContext = null;

        public PreviousReportBlockNetDataListener(Context context) {
            mContext = context;
        }

        @Override
        public void connecting(String serverUrl) {
        }

        @Override
        public void connected(String serverUrl, int responseCode, String message) {
        }

        @Override
        public void error(String err) {
            VIRListActivity.this.dismissWaiting();
            CCSLog.d("CCS", "ERROR:" + err);
            UiUtils.sendEmail("Error information from server");

            // The dismissal, log entry and email above still happen after the activity is
            // destroyed; only the alert is skipped.
            if (activityDestroyed)
                return;

            UiUtils.showAlertSync(mContext, err);
        }

        @Override
        public void disconnected(String reason) {
            VIRListActivity.this.httpThread = null;
        }

        @Override
        public void parsed() {
            CCSLog.d("CCS", "");
            if (activityDestroyed) {
                return;
            }
        }

        @Override
        public void terminated() {
            VIRListActivity.this.dismissWaiting();
            VIRListActivity.this.httpThread = null;

            // No dialog is built for a destroyed activity.
            if (activityDestroyed) {
                return;
            }

            //hint if no previous report
            showPreviousReport();
        }
    }

    /**
     * Callbacks for the full list request. They share the error and guard handling of the
     * previous-report listener, but terminated saves the server data and redraws instead of
     * opening a dialog.
     */
    class BlockNetDataListener implements HttpThreadListener {
        Context mContext = null;

        public BlockNetDataListener(Context context) {
            mContext = context;
        }

        @Override
        public void connecting(String serverUrl) {
        }

        @Override
        public void connected(String serverUrl, int responseCode, String message) {
        }

        @Override
        public void error(String err) {
            VIRListActivity.this.dismissWaiting();
            CCSLog.d("CCS", "ERROR:" + err);
            UiUtils.sendEmail("Error information from server");

            if (activityDestroyed)
                return;

            UiUtils.showAlertSync(mContext, err);
        }

        @Override
        public void disconnected(String reason) {
            VIRListActivity.this.httpThread = null;
        }

        @Override
        public void parsed() {
            CCSLog.d("CCS", "");
            if (activityDestroyed) {
                return;
            }
        }

        @Override
        public void terminated() {
            VIRListActivity.this.dismissWaiting();
            VIRListActivity.this.httpThread = null;

            if (activityDestroyed) {
                return;
            }

            // Runs on the UI thread. It switches to today, calls saveServerToLocal, and rebuilds
            // with the defect sort. Writing the local copy with saveVirToLocal is then handed to a
            // new thread so that write does not run on the UI thread.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mTodayVir = true;

                    VIRManager.getInstance().saveServerToLocal();
                    buildList(true, mTodayVir);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            VIRManager.getInstance().saveVirToLocal();
                        }
                    };

                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            };

            VIRListActivity.this.runOnUiThread(runnable);
        }
    }


    /**
     * Sorts the previous report's defects and shows every previous report in a dialog as a
     * non-clickable grid. The dialog's Proceed calls openInspection with the fields saved by the
     * first dialog, so the new inspection matches what the user chose there.
     */
    public void showWithPreviousReport() {
        VIRManager.getInstance().sortPreviousReportDefect();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    // Build dialog to Display previous reports
                    final Dialog dialog = new Dialog(VIRListActivity.this, R.style.MyVirReportDialogStyle);
                    dialog.setContentView(R.layout.dialog_previous_vir_report);
                    dialog.setTitle(getString(R.string.previous_inspection_title_dialog));

                    //declare variables
                    Button btnProceed = (Button) dialog.findViewById(R.id.btnvirLeftSubmit);
                    LinearLayout previousReportLayout = (LinearLayout) dialog.findViewById(R.id.layout_previous_report);

                    //Set listener
                    btnProceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openInspection();
                            dialog.dismiss();
                        }
                    });

                    Button btnCancel = (Button) dialog.findViewById(R.id.btnvirLeftCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    previousReportLayout.removeAllViews();
                    int view_count = 0;
                    for (int i = 0; i < VIRManager.getInstance().getPreviousReportTripCount(); i++) {
                        VIRVehicle vir = (VIRVehicle) VIRManager.getInstance().getPreviousReport(i);
                        // The rows alternate backgrounds. Index 0 passes true and keeps the
                        // default background, index 1 passes false and turns grey, and so on.
                        showVir(vir, view_count % 2 == 0, previousReportLayout, false);
                        view_count++;
                    }
                } catch (Exception e) {
                    CCSLog.e("CCS VIRListActivity", "refreshList Runnable error:" + e.getMessage());

                    UiUtils.sendEmail("Error information: VIRListActivity refreshList");
                }
            }
        };

        thisActivity.runOnUiThread(runnable);
    }

    /**
     * Draws one report as an 8-row by 2-column grid, with labels[row] in column 0 and the value in
     * column 1. Row 6 holds the disabled defect-count checkbox in column 0 and an invisible
     * checkbox in column 1. Row 7 holds the defect list in column 0 and only when defects exist,
     * so its blank label is never drawn. Rows 0 to 5 are plain text cells.
     */
    private void showVir(final VIRVehicle vir, boolean bOdd, LinearLayout parentLayout, boolean bClickable) {
        GridLayout gridlay = new GridLayout(this);

        gridlay.setTag(vir);

        // The previous-report dialog passes false, which leaves the grid without a click handler.
        if (bClickable) {
            gridlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openVehicle((VIRVehicle) v.getTag());

                }

            });
        }

        // A false bOdd gives the grey background; a true bOdd keeps the default.
        if (!bOdd) gridlay.setBackgroundColor(Color.rgb(219, 219, 219));


        String[] labels = {
                getString(R.string.label_carrier_name),
                getString(R.string.label_inspection_type),
                getString(R.string.label_location),
                getString(R.string.label_person_inspection),
                getString(R.string.label_unit_number),
                getString(R.string.label_complete_at),
                getString(R.string.label_no_defect_found),
                ""};

        for (int row = 0; row < 8; row++) {
            for (int cell = 0; cell < 2; cell++) {
                TextView cellText = new TextView(this);

                cellText.setGravity(Gravity.LEFT);

                cellText.setMaxLines(2);
                cellText.setSingleLine(false);

                if (cell == 0) {
                    cellText.setPadding(10, 0, 0, 0);
                    cellText.setTextColor(Color.rgb(89, 89, 89));

                    cellText.setText(labels[row]);
                } else {
                    cellText.setPadding(20, 0, 0, 0);

                    switch (row) {
                        case 0:
                            cellText.setText(vir.companyName);
                            // The company name always takes two lines, which keeps row heights
                            // steady between reports.
                            cellText.setLines(2);
                            break;

                        case 1:
                            cellText.setText(vir.postTrip == 1 ? getString(R.string.label_post_trip_inspection) : getString(R.string.label_pre_trip_inspection));
                            break;

                        case 2:
                            cellText.setText(vir.location);
                            break;

                        case 3:
                            cellText.setText(vir.personInspectingName);
                            break;

                        // The unit description is built from the type name, "# number", and the
                        // license, each followed by a newline when present. Tractors also get the
                        // odometer in km, so a tractor "T12" with odometer "12345" and no license
                        // reads type name, "# T12", then the odometer prompt with "12345km".
                        case 4: {
                            String sDesc = vir.displayTypeName(this);

                            if (vir.vehicleNum.length() > 0) {
                                sDesc += "# " + vir.vehicleNum + "\n";
                            }

                            if (vir.license.length() > 0) {
                                sDesc += getString(R.string.label_license) + " " + vir.license + "\n";
                            }

                            // odometer only for a truck
                            if (vir.type == VIRVehicle.TRACTOR) {
                                if (vir.odometer.length() > 0) {
                                    sDesc += getString(R.string.label_odometer_prompt) + " " + vir.odometer + "km";
                                }
                            }

                            cellText.setText(sDesc);
                        }
                        break;

                        // The time uses the same rules as the summary card. For sendInsert records
                        // a VIRDate of 0 or less leaves the cell empty.
                        case 5: {
                            if (vir.sendInsert) {
                                SimpleDateFormat offsetFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                                if (Configuration.getInstance().getTimeZoneOffset() != 0) {
                                    offsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                } else {
                                    offsetFormat.setTimeZone(Calendar.getInstance().getTimeZone());
                                }

                                if (vir.VIRDate > 0) {
                                    cellText.setText(offsetFormat.format(new Date(vir.VIRDate + Configuration.getInstance().getTimeZoneOffset())));
                                }

                            } else {
                                if (Configuration.getInstance().getTimeZoneOffset() != 0) {
                                    cellText.setText(DateUtilsEx.toMMDDYYYYHHMM(DateUtilsEx.toLocalTime(vir.VIRDate) + Configuration.getInstance().getTimeZoneOffset()));
                                } else {
                                    cellText.setText(DateUtilsEx.toMMDDYYYYHHMM(DateUtilsEx.toLocalTime(vir.VIRDate) + DateUtilsEx.getTZOffset()));
                                }
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }

                GridLayout.Spec rowSpec = GridLayout.spec(row);
                GridLayout.Spec columnSpec = GridLayout.spec(cell);
                GridLayout.LayoutParams param = new GridLayout.LayoutParams(
                        rowSpec, columnSpec);
                param.setMargins(0, 10, 0, 10);
                param.setGravity(Gravity.LEFT);

                if (row == 6) {
                    CheckBox chkDefect = new CheckBox(this);

                    chkDefect.setEnabled(false);

                    if (cell == 1) {
                        chkDefect.setVisibility(View.INVISIBLE);
                    } else {
                        chkDefect.setChecked(true);

                        if (vir.defects.size() == 0) {
                            chkDefect.setText(getString(R.string.label_no_defect_found));
                        } else if (vir.defects.size() == 1) {
                            chkDefect.setText(getString(R.string.label_1_defect_found));
                        } else {
                            chkDefect.setText(String.valueOf(vir.defects.size()) + " " + getString(R.string.label_defects_found));
                        }
                    }

                    chkDefect.setTextSize(13);

                    gridlay.addView(chkDefect, param);
                } else if (row == 7 && cell == 1) {
                    // nothing is shown in this cell
                } else if (row == 7 && cell == 0) {
                    LinearLayout llMain = new LinearLayout(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    llMain.setLayoutParams(params);
                    llMain.setOrientation(LinearLayout.VERTICAL);

                    if (vir.defects.size() != 0) {
                        for (VIRDefect defect : vir.defects) {
                            LinearLayout llSub = new LinearLayout(this);
                            LinearLayout.LayoutParams paramsSub = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            llSub
                                    .setLayoutParams(paramsSub);
                            llSub.setOrientation(LinearLayout.HORIZONTAL);

                            TextView code = new TextView(this);
                            code.setText(defect.code);


                            // A defect code is shown in red when its type equals the localized
                            // "major" label, ignoring case.
                            if (defect.defectType.equalsIgnoreCase(getString(R.string.label_major)))
                                code.setTextColor(Color.RED);

                            CheckBox chkRepaired = new CheckBox(this);
                            chkRepaired.setTextSize(13);
                            chkRepaired.setEnabled(false);
                            // repaired == 1 shows as checked; any other value shows as unchecked.
                            chkRepaired.setChecked(defect.repaired == 1 ? true : false);
                            chkRepaired.setText(getString(R.string.label_repaired));

                            llSub.addView(code);
                            llSub.addView(chkRepaired);

                            llMain.addView(llSub);
                        }
                        llMain.setPadding(10, 0, 0, 0);
                        gridlay.addView(llMain, param);
                    }
                } else {
                    gridlay.addView(cellText, param);
                }
            }
        }

        LinearLayout.LayoutParams parentParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        gridlay.setPadding(0, 20, 0, 20);

        parentLayout.addView(gridlay, parentParam);
    }

    /**
     * Tells the user no previous report was found. Proceed still opens the new inspection through
     * openInspection, and Cancel closes the dialog without creating a report.
     */
    public void showNoPreviousReport() {
        VIRManager.getInstance().sortPreviousReportDefect();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Build dialog telling there is no previous report
                    final Dialog dialog = new Dialog(VIRListActivity.this, R.style.MyVirReportDialogStyle);
                    dialog.setContentView(R.layout.dialog_no_previous_vir_report);
                    dialog.setTitle(getString(R.string.previous_inspection_title_dialog));

                    //declare variables
                    Button btnProceed = (Button) dialog.findViewById(R.id.btnvirLeftSubmit);

                    //Set listener
                    btnProceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openInspection();
                            dialog.dismiss();
                        }
                    });

                    Button btnCancel = (Button) dialog.findViewById(R.id.btnvirLeftCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } catch (Exception e) {
                    CCSLog.e("CCS VIRListActivity", "refreshList Runnable error:" + e.getMessage());

                    UiUtils.sendEmail("Error information: VIRListActivity refreshList");
                }
            }
        };

        thisActivity.runOnUiThread(runnable);
    }

    /**
     * Chooses which dialog to show from the previous-report count read when the posted task runs.
     * A count of 0 shows the "none found" dialog, and any other count lists the reports. Both
     * helpers post their own UI work again, so this can be called from the network callback
     * thread.
     */
    public void showPreviousReport() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (VIRManager.getInstance().getPreviousReportTripCount() == 0) {
                    showNoPreviousReport();
                } else {
                    showWithPreviousReport();
                }
            }
        };

        runOnUiThread(runnable);
    }

    /**
     * Serves a ListView straight from VIRManager's live post-trip or pre-trip collection, chosen
     * by postTrip, without copying it. Counts and items therefore follow VIRManager until the
     * adapter is replaced, and the item id is just the position.
     */
    public class VirListAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        private boolean mPostTrip = false;

        public VirListAdapter(Context context, boolean postTrip) {
            mLayoutInflater = LayoutInflater.from(context);

            mPostTrip = postTrip;
        }

        public int getCount() {
            if (mPostTrip)
                return VIRManager.getInstance().getPostTripCount();
            else
                return VIRManager.getInstance().getPreTripCount();
        }

        public Object getItem(int position) {
            Object object = null;

            if (mPostTrip)
                object = VIRManager.getInstance().getPostTrip(position);
            else
                object = VIRManager.getInstance().getPreTrip(position);

            return object;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call and no text from an
            // earlier record is left behind.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.two_text_row,
                        null);
            }

            VIRVehicle e = (VIRVehicle) getItem(position);

            TextView unitname = (TextView) convertView
                    .findViewById(R.id.unit_info_row);
            TextView licname = (TextView) convertView
                    .findViewById(R.id.license_info_row);

            TextView defectname = (TextView) convertView
                    .findViewById(R.id.defect_info_row);

            TextView secondinfoname = (TextView) convertView
                    .findViewById(R.id.second_info_row);

            // The defect text depends on the count: 0 gives "no defect", 1 gives the singular
            // text, and more gives the count followed by the plural text.
            String defectInfo = "";
            if (e.defects.size() == 0) {
                defectInfo = getString(R.string.label_no_defect_found);
            } else if (e.defects.size() == 1) {
                defectInfo = getString(R.string.label_1_defect_found);
            }

            if (e.defects.size() > 1) {
                defectInfo = e.defects.size() + " " + getString(R.string.label_defects_found);
            }

            unitname.setText(e.unitTypeName());

            licname.setText(e.vehicleNum);
            defectname.setText(defectInfo);

            // A report with no inspector name gets a red "Signature is missing" line. Otherwise
            // the line shows the name followed by the finish time as HH:MM after
            // DateUtilsEx.toLocalTime.
            if (e.personInspectingName.length() == 0) {
                secondinfoname.setText("Signature is missing");
                secondinfoname.setTextColor(Color.parseColor("#FF3333"));
            } else {
                secondinfoname.setText(e.personInspectingName
                        + " " + getString(R.string.label_complete_at) + " "
                        + DateUtilsEx.toHHMM(DateUtilsEx.toLocalTime(e.finishTime)));
            }

            return convertView;
        }
    }
}
