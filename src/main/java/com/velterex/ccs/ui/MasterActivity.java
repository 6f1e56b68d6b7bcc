/*
 * Serves as the abstract base screen that sets up a shared layout with top tabs and a bottom
 * toolbar, then routes menu selections, toolbar taps and tab clicks into hooks that subclasses
 * override. Trip state changes such as load, unload, break, fueling, delay, layover and activity
 * go through the TripManager singleton, guarded by day-started and in-progress checks, and are
 * saved after each change. Delay-start and break-finish requests are posted on an HttpThread with
 * this activity as listener. terminated() then applies the matching status change using
 * mCurrentCommandType and mErrorFound, which the request path and connecting() set first. The
 * document scan flow chains a camera permission check, a camera screen, a scan screen and a submit
 * screen through onActivityResult request codes.
 */
package com.velterex.ccs.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.HOS;
import com.velterex.ccs.data.StorageListener;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.util.LanguageHelper;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.FileUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

/***
 * Base activity for other activities.
 ***/
public abstract class MasterActivity extends BaseActivity implements StorageListener, HttpThreadListener {
    /**
     * Label that statusChanged refreshes with the trip status name; it stays null unless a
     * subclass assigns it, and while it is null status callbacks update nothing.
     */
    TextView statusTrip = null;
    /**
     * Layout resource passed to setContentView; a subclass may set a non-zero id before onCreate
     * runs, otherwise the shared masterlayout is used.
     */
    int masterlayout = 0;

    Timer myTimer = null;

    /**
     * Request codes for the document chain: the camera result comes back under TAKINGRESULT, the
     * scan screen result under DOCUMENTACTIVITYRESULT and the submit screen result under
     * DOCUMENT_ACTIVITY_ANOTHER_RESULT, all dispatched in onActivityResult.
     */
    public final int DOCUMENTACTIVITYRESULT = 24;
    public final int DOCUMENTACTIVITYTAKINGRESULT = 25;
    public final int DOCUMENT_ACTIVITY_ANOTHER_RESULT = 32;

    /**
     * Records which network request is in flight so terminated() knows which status change to
     * apply; Delay or Break is set just before the request is sent and reset to None when
     * terminated runs.
     */
    static final int Base_Command_Type_None = -1;
    static final int Base_Command_Type_Delay = 0;
    static final int Base_Command_Type_Break = 1;
    protected int mCurrentCommandType = Base_Command_Type_None;

    /**
     * Thread for the current delay or break-finish request; a new one is created per request and
     * the field is cleared in both disconnected() and terminated().
     */
    protected HttpThread mHttpBaseThread = null;
    /**
     * Set by error() and cleared by connecting(); terminated() applies a status change or finishes
     * the screen only while it is false.
     */
    protected boolean mErrorFound = false;


    View inflated;
    ViewStub stub;
    ImageButton btnMessage;
    Button btnLeftCancel;
    Button btnRightSubmit;
    Button btnAction;
    private Button topTab1;
    private Button topTab2;
    private Button topTab3;
    /**
     * Bottom toolbar rows looked up in onCreate; a layout without them leaves these null, which
     * hideToolbarLine tolerates.
     */
    LinearLayout toolbarLine1;
    LinearLayout toolbarLine2;
    Locale myLocale;
    /**
     * Request code for the add-stop screen started by onBtnAddStop.
     */
    final int ADDACTIVITYRESULT = 9;

    /**
     * Scan date dialog, kept in a field so the Cancel and Continue listeners can dismiss the
     * dialog they belong to.
     */
    private AlertDialog mScanDateDlg = null;
    /**
     * Date chosen in the scan dialog; mMonth is zero-based as Calendar and DatePicker use it, so
     * it is shown and formatted as mMonth + 1. A year below 2018, including the initial 0, means
     * no date has been picked yet.
     */
    int mYear = 0;
    int mMonth = 0;
    int mDay = 0;

    /**
     * Runs platform setup, sets the layout and resolves the shared views, then lets the subclass
     * build its content before toolbar listeners are attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without a Configuration instance only the platform setup runs; the layout, toolbar
        // fields and subclass hooks are all skipped, so every view field stays null.
        if( Configuration.getInstance() == null ) {
            super.onCreate(savedInstanceState);
            return;
        }

        // The layout must be set before the findViewById calls below, and both subclass hooks run
        // afterwards so they see the resolved views.
        super.onCreate(savedInstanceState);
        if (masterlayout == 0)
            masterlayout = R.layout.masterlayout;

        CCSLog.d("CCS", "MasterActivity onCreate 2:" + masterlayout);
        setContentView(masterlayout);
        toolbarLine1 = (LinearLayout) findViewById(R.id.layoutbottomToolbar);
        toolbarLine2 = (LinearLayout) findViewById(R.id.layoutbottomToolbar2);

        btnLeftCancel = ((Button) findViewById(R.id.btnLeftCancel));
        // The field named for the right-hand submit button is bound to the btnLeftSubmit id; its
        // clicks go to onBtnSave through enableToolbarListeners.
        btnRightSubmit = ((Button) findViewById(R.id.btnLeftSubmit));
        btnAction = ((Button) findViewById(R.id.btnAction));

        topTab1 = ((Button) findViewById(R.id.toptab_1));
        topTab2 = ((Button) findViewById(R.id.toptab_2));
        topTab3 = ((Button) findViewById(R.id.toptab_3));

        // Both hooks run in this order, onCreatedWithState with the saved state first; listeners
        // are attached only after them, so a subclass that swaps the button fields inside a hook
        // gets the listeners on its own buttons.
        onCreatedWithState(savedInstanceState);
        onCreated();

        enableToolbarListeners();

        updateMessageLink();
        CCSLog.d("CCS", "MasterActivity Finished");
    }

    /**
     * Wraps the base context through LanguageHelper before any resources load, so the language
     * stored by setLocale applies to this screen's strings.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageHelper.onAttach(newBase));
    }

    @Override
    public void onStop() {
        super.onStop();
        CCSLog.d("CCS", "MasterActivity onStop.");

    }


    @Override
    public void onDestroy() {
        CCSLog.d("CCS", "MasterActivity onDestroy.");
        super.onDestroy();

    }

    /**
     * topTab1 and topTab2 must exist in the layout; tab3Name is ignored when there is no third tab.
     */
    public void setTopTabsName(String tab1Name, String tab2Name, String tab3Name) {
        topTab1.setText(tab1Name);
        topTab2.setText(tab2Name);
        if (topTab3 != null)
            topTab3.setText(tab3Name);

    }

    /**
     * Highlights one tab and resets the others: 0 selects the first, 1 the second, and any other
     * value, such as 2 or -1, selects the third when it exists. With no third tab, any value other
     * than 0 or 1 leaves all tabs shown as unselected.
     */
    public void setSelectedTab(int index) {

        if (index == 0) {
            topTab1.setBackgroundResource(R.drawable.tabselectedmain);
            topTab1.setTextColor(Color.parseColor("#002F5E"));

            topTab2.setBackgroundResource(R.drawable.tabdefault);
            topTab2.setTextColor(Color.parseColor("#696969"));
            if (topTab3 != null) {
                topTab3.setBackgroundResource(R.drawable.tabdefault);
                topTab3.setTextColor(Color.parseColor("#696969"));
            }
        } else if (index == 1) {

            topTab2.setBackgroundResource(R.drawable.tabselectedmain);
            topTab2.setTextColor(Color.parseColor("#002F5E"));

            topTab1.setBackgroundResource(R.drawable.tabdefault);
            topTab1.setTextColor(Color.parseColor("#696969"));

            if (topTab3 != null) {
                topTab3.setBackgroundResource(R.drawable.tabdefault);
                topTab3.setTextColor(Color.parseColor("#696969"));
            }
        } else {

            if (topTab3 != null) {
                topTab3.setBackgroundResource(R.drawable.tabselectedmain);
                topTab3.setTextColor(Color.parseColor("#002F5E"));
            }
            topTab2.setBackgroundResource(R.drawable.tabdefault);
            topTab2.setTextColor(Color.parseColor("#696969"));

            topTab1.setBackgroundResource(R.drawable.tabdefault);
            topTab1.setTextColor(Color.parseColor("#696969"));
        }

    }

    /**
     * Empty hooks for subclasses to override; onBtnSave is wired to the submit button in
     * enableToolbarListeners, onBtnStartDay to both start-day menu ids and onBtnAddInspection to
     * the AddInspection menu id.
     */
    public void onBtnAddInspection() {

    }

    public void onBtnSave() {

    }

    public void onBtnStartDay() {

    }

    public void onBtnCenterCustom() {

    }

    public void onMessageClick(View view) {
    }

    /**
     * Broadcasts the trip status action with isLogin as the string false rather than a boolean, so
     * a receiver must read it as a string extra; both sign-out menu cases call this before sending
     * the logout command.
     */
    protected void signOut() {
        Intent intent = new Intent("com.velterex.ccstrack.tripstatus");
        intent.putExtra("isLogin", "false");
        sendBroadcast(intent);
    }

    /**
     * Hook called after setSelectedTab with the clicked tab index 0, 1 or 2; subclasses switch
     * their visible content here.
     */
    public void onTabSelectIndex(int index) {

    }

    /**
     * Tab click handlers restyle the tabs first and then notify the subclass; other methods here
     * call them with a null view to switch tabs from code.
     */
    @SuppressLint("ResourceAsColor")
    public void onTopbar1Clicked(View target) {

        setSelectedTab(0);
        onTabSelectIndex(0);

    }

    @SuppressLint("ResourceAsColor")
    public void onTopbar2Clicked(View target) {

        setSelectedTab(1);
        onTabSelectIndex(1);

    }

    @SuppressLint("ResourceAsColor")
    public void onTopbar3Clicked(View target) {

        setSelectedTab(2);
        onTabSelectIndex(2);

    }

    /**
     * Opens the camera at once when the camera permission is already held; otherwise requests it
     * with code 22, and onRequestPermissionsResult resumes the flow when the answer arrives.
     */
    public void checkAndRequestPermissions() {
        int permissionCamera = ContextCompat.checkSelfPermission(app,
                Manifest.permission.CAMERA);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 22);
            }
        } else {
            openCamera();
        }
    }

    /**
     * Handles only request code 22 from checkAndRequestPermissions; other codes are ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        if (requestCode == 22) {
            // Camera starts as granted in the map and is overwritten by the real answer. For
            // example, permissions holding only CAMERA with grantResults holding DENIED leaves
            // CAMERA mapped to DENIED and leads to the dialogs below.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);

            // An empty grantResults array skips everything, so no camera and no dialog appear.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    // While the system still allows a rationale, Yes asks again and No opens the
                    // settings screen. When it does not, a new request would show no prompt, so
                    // Yes opens settings and No only closes the dialog.
                    boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                    if (shouldShow) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                        builder.setTitle(MasterActivity.this.getString(R.string.title_dialog));
                        builder.setMessage(getString(R.string.msg_camera_permission));
                        builder.setPositiveButton(getString(R.string.button_yes), new Dialog.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                checkAndRequestPermissions();
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.button_no), new Dialog.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                                dialog.cancel();
                            }
                        });
                        builder.show();

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
                        builder.setTitle(MasterActivity.this.getString(R.string.title_dialog));
                        builder.setMessage(getString(R.string.msg_camera_permission));
                        builder.setPositiveButton(getString(R.string.button_yes), new Dialog.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.button_no), new Dialog.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();

                    }
                }
            }
        }
    }

    /**
     * Entry point for the scan menu item; the camera opens only after the permission check in
     * checkAndRequestPermissions passes.
     */
    public void openDocumentScan() {
        checkAndRequestPermissions();
    }

    /**
     * Starts the camera screen with selectContent 4 passed through; its result comes back under
     * DOCUMENTACTIVITYTAKINGRESULT.
     */
    public void openCamera() {
        Intent intent = new Intent(this, DocumentScannerCameraXActivity.class);
        intent.putExtra("selectContent", 4);
        startActivityForResult(intent, DOCUMENTACTIVITYTAKINGRESULT);
    }

    /**
     * Same as openCamera() but also passes the deliver flag; onActivityResult reads a deliver
     * extra from the result intent, defaulting to false.
     */
    public void openCamera(boolean deliver) {
        Intent intent = new Intent(this, DocumentScannerCameraXActivity.class);
        intent.putExtra("selectContent", 4);
        intent.putExtra("deliver", deliver);
        startActivityForResult(intent, DOCUMENTACTIVITYTAKINGRESULT);
    }

    /**
     * Builds and shows the scan date dialog inside runOnUiThread, so callers on any thread can use
     * it. Continue dismisses it and calls openCamera() directly, without going through
     * checkAndRequestPermissions.
     */
    public void showScanDateInformationDialog() {
        final Activity curActivity = this;
        MasterActivity.this.runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(curActivity, R.style.MyAlertDialogStyle);
                LayoutInflater inflater = curActivity.getLayoutInflater();
                final View view = inflater.inflate(R.layout.scan_date_selection, null);
                builder.setView(view);

                // With no date picked yet, today's date is used; a date picked earlier stays in
                // the fields, so the next scan dialog starts on that same date.
                if (mYear < 2018) {
                    Calendar cal = Calendar.getInstance();
                    mYear = cal.get(Calendar.YEAR);
                    mMonth = cal.get(Calendar.MONTH);
                    mDay = cal.get(Calendar.DAY_OF_MONTH);
                }
                builder.setTitle(getString(R.string.scan_document));

                // Month index 2 with day 5 is shown as 03/05 after the year, because the stored
                // month is zero-based and the format pads to two digits.
                final Button dateSelect = (Button)view.findViewById(R.id.button_date_select);
                dateSelect.setText(String.format("%04d/%02d/%02d", mYear, mMonth + 1, mDay));
                dateSelect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerDialog picker = new DatePickerDialog(curActivity, new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                mYear = year;
                                mMonth = month;
                                mDay = day;
                                dateSelect.setText(String.format("%04d/%02d/%02d", mYear, mMonth + 1, mDay));
                            }
                        }, mYear, mMonth, mDay);

                        picker.show();
                    }
                });

                Button btnCancel = (Button)view.findViewById(R.id.button_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // mScanDateDlg is assigned by builder.create() before show(), so it is set
                        // by the time any button in the dialog can be clicked.
                        mScanDateDlg.dismiss();
                    }
                });

                Button btn_continue = (Button)view.findViewById(R.id.button_continue);
                btn_continue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mScanDateDlg.dismiss();
                        openCamera();
                    }
                });

                mScanDateDlg = builder.create();
                mScanDateDlg.show();

            }});
    }

    /**
     * Three results chain the scan flow: the camera result opens ScanActivity, the scan result
     * opens SubmitDocumentActivity with a trip date, and a successful submit reopens the date
     * dialog so another document can be scanned.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, Intent data) {

        // A missing or empty filename, or a file that does not exist, returns before the next
        // screen opens and before the superclass sees the result.
        if (requestCode == DOCUMENTACTIVITYRESULT && resultCode == RESULT_OK) {
            String fileName = data.getStringExtra("filename");
            Boolean deliver = data.getBooleanExtra("deliver", false);
            if (TextUtils.isEmpty(fileName)) {
                return;
            } else if (!FileUtils.isFileExisted(fileName)) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("filename", fileName);
            bundle.putBoolean("deliver", deliver);
            // trip_date is yyyyMMdd built from the dialog fields, so month index 0 and day 7
            // become 01 and 07 after the year; with no date picked, a year below 2018, today is
            // formatted with SimpleDateFormat instead.
            String trip_date = String.format("%04d%02d%02d", mYear, mMonth + 1, mDay);
            if (mYear < 2018) {
                Calendar calendar = Calendar.getInstance();
                Date currentDate = calendar.getTime();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                trip_date = simpleDateFormat.format(currentDate);
            }
            bundle.putString("tripdate", trip_date);
            Intent intent = new Intent(thisActivity,
                    SubmitDocumentActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, DOCUMENT_ACTIVITY_ANOTHER_RESULT);

        }

        // Only a successful submit reopens the date dialog; a cancelled submit ends the chain.
        if (requestCode == DOCUMENT_ACTIVITY_ANOTHER_RESULT) {
            if (resultCode == RESULT_OK) {
                showScanDateInformationDialog();
            }
        }

        // The deliver flag read from the camera result is forwarded to ScanActivity, and the scan
        // result later forwards its own deliver extra to the submit screen.
        if (requestCode == DOCUMENTACTIVITYTAKINGRESULT && resultCode == RESULT_OK) {
            String fileName = data.getStringExtra("filename");
            boolean deliver = data.getBooleanExtra("deliver", false);
            if (TextUtils.isEmpty(fileName)) {
                return;
            } else if (!FileUtils.isFileExisted(fileName)) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("filename", fileName);
            bundle.putBoolean("deliver", deliver);
            Intent intent = new Intent(thisActivity,
                    ScanActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, DOCUMENTACTIVITYRESULT);

        }

        // The superclass receives every result that reaches here, including the ones handled
        // above; the early returns for bad filenames skip this call.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Only a count of 2 changes anything, hiding the third tab when present; any other count
     * leaves the tabs as they are.
     */
    public void setTabCount(int i) {

        if (i == 2) {
            if (topTab3 != null) {
                topTab3.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Shows the given row; unlike hideToolbarLine it does not check for null, so the row must
     * exist.
     */
    public void makeToolbarLine(LinearLayout layout, int line1, int line2, int line3) {

        layout.setVisibility(View.VISIBLE);
    }

    public void hideToolbarLine(LinearLayout layout) {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    /**
     * Creates a button with zero width and weight 1, so buttons added to the same horizontal row
     * share its width equally. An id of 0 gives an invisible button that still takes up its share.
     * The caller must add the returned button to a layout.
     */
    public Button addToolbarButton(int id) {

        Button button = new Button(this);
        if (id != 0)
            button.setId(id);
        else
            button.setVisibility(View.INVISIBLE);

        button.setWidth(0);

        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lparam.weight = 1.0f;

        button.setLayoutParams(lparam);
        setButtonStyleCCS(thisActivity, button);

        return button;
    }

    /**
     * Shows or hides the whole tab strip; the topthreetabs view must exist in the layout.
     */
    public void makeTopTabsVisiable(boolean Visible) {

        View ll = findViewById(R.id.topthreetabs);

        if (Visible == true)
            ll.setVisibility(View.VISIBLE);
        else
            ll.setVisibility(View.GONE);
    }

    /**
     * Hides the third tab when the layout has one; the first two stay as they are.
     */
    public void makeTopTwoTabs() {

        if (topTab3 != null) {
            topTab3.setVisibility(View.GONE);
        }
    }

    /**
     * Submit calls onBtnSave and Cancel calls onBtnCancel, which finishes the screen unless
     * overridden; either button may be missing from the layout.
     */
    public void enableToolbarListeners() {
        if (btnRightSubmit != null) {
            btnRightSubmit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBtnSave();
                }

            });

        }
        if (btnLeftCancel != null) {
            btnLeftCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBtnCancel();

                }

            });
        }

    }

    /**
     * Returns true and shows an alert when the trip is in break, delay, fueling, layover or
     * activity; callers return early on true so no new state starts over one that is still
     * running.
     */
    public boolean checkOnBreak() {
        int status = TripManager.getInstance().getStatus();

        if (status == TripManager.Status_Break
                || status == TripManager.Status_Delay
                || status == TripManager.Status_Fueling
                || status == TripManager.Status_Layover
                || status == TripManager.Status_Activity) {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog),
                    getString(R.string.msg_finish_current_activity));
            return true;
        }
        return false;
    }

    /**
     * Same check as checkOnBreak for the load and unload states, with the same alert.
     */
    public boolean checkOnLoading() {
        int status = TripManager.getInstance().getStatus();

        if (status == TripManager.Status_Load
                || status == TripManager.Status_UnLoad) {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog),
                    getString(R.string.msg_finish_current_activity));
            return true;
        }
        return false;
    }

    /**
     * Does nothing before the day starts or while a break-type state runs; otherwise sets and
     * saves the load status, and a trip screen switches to its second tab.
     */
    public void onBtnLoadStart() {
        if (!TripManager.getInstance().dayStarted())
            return;
        if (checkOnBreak())
            return;

        TripManager.getInstance().setStatus(TripManager.Status_Load);
        TripManager.getInstance().save();
        if (thisActivity instanceof TripActivity)
            onTopbar2Clicked(null);

    }

    public void onBtnUnLoadStart() {
        if (!TripManager.getInstance().dayStarted())
            return;
        if (checkOnBreak())
            return;

        TripManager.getInstance().setStatus(TripManager.Status_UnLoad);
        TripManager.getInstance().save();

        if (thisActivity instanceof TripActivity)
            onTopbar2Clicked(null);
    }

    /**
     * Acts only while loading; the status returns to driving and is saved before this screen
     * finishes.
     */
    public void onBtnLoadFinish() {
        if (TripManager.getInstance().getStatus() != TripManager.Status_Load)
            return;
        if (checkOnBreak())
            return;

        TripManager.getInstance().setStatus(TripManager.Status_Driving);
        TripManager.getInstance().save();
        thisActivity.finish();

        if (thisActivity instanceof TripActivity)
            onTopbar2Clicked(null);
    }

    /**
     * The intent uses the HomeActivity instance as its context and CLEAR_TOP, so an existing
     * add-stop screen in the task is brought forward with the screens above it closed; the result
     * returns under ADDACTIVITYRESULT.
     */
    public void onBtnAddStop() {
        Intent intent = new Intent(HomeActivity.getInstance(),
                AddActivityActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, ADDACTIVITYRESULT);
    }

    /**
     * Mirror of onBtnLoadFinish for unloading: acts only while unloading, returns to driving and
     * saves.
     */
    public void onBtnUnLoadFinish() {
        if (TripManager.getInstance().getStatus() != TripManager.Status_UnLoad)
            return;
        if (checkOnBreak())
            return;

        TripManager.getInstance().setStatus(TripManager.Status_Driving);
        TripManager.getInstance().save();
        thisActivity.finish();

        if (thisActivity instanceof TripActivity)
            onTopbar2Clicked(null);
    }

    /**
     * Blocked while a break-type state runs. From the inspection list that screen finishes first;
     * the confirmation is then built either way, and Yes opens FinishDayActivity from the
     * HomeActivity context.
     */
    public void onBtnFinishDay() {
        if (checkOnBreak())
            return;
        if (thisActivity instanceof VIRListActivity) {
            thisActivity.finish();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle(MasterActivity.this.getString(R.string.title_dialog));
        builder.setMessage(getString(R.string.msg_finish_day));
        builder.setPositiveButton(getString(R.string.button_yes),
                new Dialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(HomeActivity.getInstance(),
                                FinishDayActivity.class);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.button_no),
                new Dialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    public void onBtnCancel() {
        thisActivity.finish();
    }

    /**
     * Works as a toggle. Checks run in this order: service running, network available, then
     * onBtnDelayFinish, which opens the finish screen and returns true when a delay is already
     * running. Only after that do the day-started and break checks apply, and a confirmed dialog
     * sends the delay request.
     */
    public void onBtnDelayStart() {
        if (!UiUtils.isServiceWorking(this)) {
           return;
        }
        if (!HttpThread.isNetwork(this)) {
            UiUtils.showToast(this, getString(R.string.msg_no_network));
            return;
        }

        if (onBtnDelayFinish()) {
            return;
        }

        if (!TripManager.getInstance().dayStarted())
            return;
        if (checkOnBreak())
            return;

        final MasterActivity activity = this;
        UiUtils.askContineCancel(thisActivity,
                getString(R.string.msg_start_delay), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The command type is set before sending so terminated() switches the
                        // status to Delay; the status itself changes only after the request ends
                        // without an error.
                        mCurrentCommandType = Base_Command_Type_Delay;
                        TSRecord record = new TSRecord(TSRecord.StartDelay);

                        Hashtable<String, String> params = new Hashtable<String, String>();
                        params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
                        params.put("postxml", record.generateQueryXml(true));

                        // A fresh thread per request with this activity as listener; showWaiting
                        // is matched by dismissWaiting in error() and terminated().
                        mHttpBaseThread = HttpThread.newInstance();
                        mHttpBaseThread.setListener(activity);
                        showWaiting();
                        NetCommand nc = new NetCommand(mHttpBaseThread);
                        // The command code DLY1 and the params, including the TimesheetID from
                        // Configuration, are handed to NetCommand as they are.
                        nc.sendQuery("DLY1", params);
                    }
                });
    }

    /**
     * Returns whether a delay was running, which lets onBtnDelayStart act as a toggle; a trip
     * screen also switches to its first tab.
     */
    public boolean onBtnDelayFinish() {
        if (TripManager.getInstance().getStatus() == TripManager.Status_Delay) {
            startActivity(new Intent(thisActivity, DelayFinishActivity.class));
            if (thisActivity instanceof TripActivity)
                onTopbar1Clicked(null);
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as the confirmation is shown, before the user answers; confirming calls
     * setStatusPrev(true) and saves, and declining leaves the activity status in place.
     * onBtnActivityStart uses the return value as a toggle.
     */
    public boolean onBtnActivityFinish() {
        if (TripManager.getInstance().getStatus() == TripManager.Status_Activity) {
            UiUtils.askContineCancel(thisActivity, getString(R.string.msg_finish_activity),
                    new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CCSLog.d("CCS", "onBtnActivityFinish.onCreated");
                            TripManager.getInstance().setStatusPrev(true);
                            TripManager.getInstance().save();
                            if (thisActivity instanceof TripActivity)
                                onTopbar1Clicked(null);
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Handles both break and fueling and returns true once the confirmation is shown. Confirming
     * posts a FinishBreak record with command BRK0 and leaves the status change to terminated();
     * fueling uses a fixed English message rather than a string resource.
     */
    public boolean onBtnBreakFinish() {

        if (TripManager.getInstance().getStatus() == TripManager.Status_Break ||
                TripManager.getInstance().getStatus() == TripManager.Status_Fueling) {

            String msg = (TripManager.getInstance().getStatus() == TripManager.Status_Break
                    ? getString(R.string.msg_finish_break) : "Finish fueling. Do y ou want to continue?");
            final MasterActivity activity = this;
            UiUtils.askContineCancel(thisActivity, msg,
                    new Dialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CCSLog.d("CCS", "BreakFinishActivity.onCreated");
                            mCurrentCommandType = Base_Command_Type_Break;
                            TSRecord record = new TSRecord(TSRecord.FinishBreak);
                            // Duration is the current UTC time minus the break start stored in
                            // TripManager, so both values must come from the same clock and unit.
                            record.duration = DateUtilsEx.getUTCTime()
                                    - TripManager.getInstance()
                                    .getBreakStarted();

                            Hashtable<String, String> params = new Hashtable<String, String>();
                            // When the previous record is a break start, its lunch flag and notes
                            // carry over to the finishing record.
                            if (TripManager.getInstance().getPreviousTS() != null
                                    && TripManager.getInstance().mPreviousTS.activity == TSRecord.StartBreak) {
                                record.isLunch = TripManager.getInstance()
                                        .getPreviousTS().isLunch;
                                record.tsNotes = TripManager.getInstance()
                                        .getPreviousTS().tsNotes;
                            }
                            params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
                            params.put("postxml", record.generateQueryXml(true));

                            mHttpBaseThread = HttpThread.newInstance();
                            mHttpBaseThread.setListener(activity);
                            showWaiting();
                            NetCommand nc = new NetCommand(mHttpBaseThread);
                            nc.sendQuery("BRK0", params);
                        }
                    });
            return true;
        }

        return false;
    }

    /**
     * Opens the inspection list with DirectToInspection and Trailer both false.
     */
    public void onBtnInspection() {

        Bundle bundle = new Bundle();
        bundle.putBoolean("DirectToInspection", Boolean.FALSE);
        bundle.putBoolean("Trailer", Boolean.FALSE);
        Intent intent = new Intent(thisActivity, VIRListActivity.class);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Does nothing when there is no HomeActivity instance. Otherwise it opens the inspection list
     * from it with NO_HISTORY, so that screen leaves no back-stack entry once left, and CLEAR_TOP,
     * passes the trailer and toast flags, and finishes this screen.
     */
    public void onInspectionFromTripList(boolean isTrailer) {
        if (HomeActivity.getInstance() != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("DirectToInspection", Boolean.FALSE);
            bundle.putBoolean("Trailer", isTrailer);
            bundle.putBoolean("toast", true);
            Intent intent = new Intent(HomeActivity.getInstance(), VIRListActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Toggle: a running activity brings up the finish prompt instead. Otherwise the loading,
     * day-started, break and canBreak checks must all pass, in that order, before
     * ActivityStartActivity opens; no status is set here.
     */
    public void onBtnActivityStart() {
        if (onBtnActivityFinish())
            return;
        if (checkOnLoading())
            return;

        if (!TripManager.getInstance().dayStarted())
            return;
        if (checkOnBreak())
            return;
        if (!TripManager.getInstance().canBreak())
            return;

        startActivity(new Intent(thisActivity, ActivityStartActivity.class));

        if (thisActivity instanceof TripActivity)
            onTopbar1Clicked(null);
    }

    /**
     * Toggle: a running break or fueling brings up the finish prompt instead. Otherwise the
     * day-started, break and canBreak checks must pass before BreakStartActivity opens; no status
     * is set here.
     */
    public void onBtnBreakStart() {
        if (onBtnBreakFinish())
            return;

        if (!TripManager.getInstance().dayStarted())
            return;
        if (checkOnBreak())
            return;
        if (!TripManager.getInstance().canBreak())
            return;

        startActivity(new Intent(thisActivity, BreakStartActivity.class));
        if (thisActivity instanceof TripActivity)
            onTopbar1Clicked(null);
    }

    /**
     * StorageListener callbacks; only statusChanged does anything in this class.
     */
    @Override
    public void objectInserted(Object obj, DataStorage storage) {
    }

    @Override
    public void storageChanged(Object obj, DataStorage storage) {
    }

    /**
     * Uses runOnUiThread so callers on any thread can trigger it; the label text comes from
     * TripManager when the runnable runs, not from newStatus.
     */
    @Override
    public void statusChanged(int newStatus) {

        if (statusTrip != null)
            runOnUiThread(new Runnable() {
                public void run() {
                    statusTrip.setText(TripManager.getInstance().getStatusName());
                }
            });
    }

    /**
     * Returns true with an alert when the day has not started; most menu cases return early on
     * true.
     */
    public boolean checkWarnDayStarted() {
        if (!TripManager.getInstance().dayStarted()) {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog),
                    getString(R.string.msg_ask_start_day));
            return true;

        }
        return false;
    }

    /**
     * Confirmation shown when no GPS points have been tracked; Yes starts the given intent, No
     * does nothing.
     */
    public void askStartLocationWithoutGPS(final Intent intent) {
        UiUtils.askYesNo(thisActivity,
                getString(R.string.msg_no_gps),
                new Dialog.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(intent);
                    }
                });
    }

    /**
     * Central dispatcher for menu ids. It returns false only for unknown ids, so
     * onOptionsItemSelected can pass them to the superclass. The two inspection ids break out of
     * the switch to the shared code after it; every other handled id returns true inside the
     * switch.
     */
    public boolean onMenuSelected(int id) {

        switch (id) {

            case android.R.id.home:
                thisActivity.finish();
                return true;
            case R.id.startDay:
                onBtnStartDay();

                return true;
            case R.id.finishday:
                if (checkWarnDayStarted())
                    return true;
                onBtnFinishDay();
                return true;
            // Sign-out broadcasts the logout status and sends LGT through the shared sender
            // thread. It then opens AppActivity, finishes this screen, and also finishes
            // HomeActivity when that is a different, existing instance.
            case R.id.signout:
                signOut();
                new NetCommand(HttpThread.getSenderInstance())
                        .sendCommand("LGT");
                startActivity(new Intent(this, AppActivity.class));
                thisActivity.finish();
                if (thisActivity != HomeActivity.getInstance()
                        && HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().finish();
                }

                return true;

            case R.id.action_startDay:
                onBtnStartDay();

                return true;
            case R.id.action_startbreak:
                if (checkWarnDayStarted())
                    return true;
                onBtnBreakStart();
                return true;
            case R.id.action_startActivity:
                if (checkWarnDayStarted())
                    return true;
                onBtnActivityStart();
                return true;
            case R.id.action_viewtimesheet:
                if (checkWarnDayStarted())
                    return true;
                startActivity(new Intent(thisActivity, TimesheetActivity.class));
                return true;

            // Toggles between French and English. setLocale restarts HomeActivity only when the
            // stored language differs, while the Configuration language code is set to F or E
            // either way.
            case R.id.action_language:

                if (Configuration.getInstance().isEnglish()) {
                    setLocale("fr");
                    Configuration.getInstance().setLanguage("F");
                } else {
                    setLocale("en");
                    Configuration.getInstance().setLanguage("E");
                }

                return true;

            // Dropping a trailer needs a started day, no break-type state and an active trip; each
            // failed check returns silently except the first two, which show alerts.
            case R.id.action_droptrailer:
                if (checkWarnDayStarted())
                    return true;
                if (checkOnBreak())
                    return true;

                if (!TripManager.getInstance().isTripping())
                    return true;
                // With no tracked GPS points the driver must confirm before DropHookActivity opens
                // with NoGPS set to Y; otherwise it opens directly with isDropHook true.
                if (TrackManager.getInstance().getCount() == 0) {
                    Bundle bd = new Bundle();
                    bd.putString("NoGPS", "Y");
                    Intent in = new Intent(thisActivity, DropHookActivity.class);
                    in.putExtras(bd);
                    askStartLocationWithoutGPS(in);
                } else {
                    Bundle bd = new Bundle();
                    bd.putBoolean("isDropHook", true);
                    Intent in = new Intent(thisActivity, DropHookActivity.class);
                    in.putExtras(bd);
                    startActivity(in);
                }
                return true;

            // Same pattern as drop trailer but without the active-trip check;
            // SwitchTractorActivity gets NoGPS or isSwitchTractor.
            case R.id.action_switchtractor:
                if (checkWarnDayStarted())
                    return true;
                if (checkOnBreak())
                    return true;

                if (TrackManager.getInstance().getCount() == 0) {
                    Bundle bd = new Bundle();
                    bd.putString("NoGPS", "Y");
                    Intent in = new Intent(thisActivity, SwitchTractorActivity.class);
                    in.putExtras(bd);
                    askStartLocationWithoutGPS(in);
                } else {
                    Bundle bd = new Bundle();
                    bd.putBoolean("isSwitchTractor", true);
                    Intent in = new Intent(thisActivity, SwitchTractorActivity.class);
                    in.putExtras(bd);
                    startActivity(in);
                }

                return true;
            case R.id.action_startDelay:
                onBtnDelayStart();
                return true;

            // Both delay-start ids go through onBtnDelayStart, which itself switches to finishing
            // a delay that is already running.
            case R.id.action_stop_startDelay:
                onBtnDelayStart();
                return true;

            case R.id.action_stop_finishDelay:
                onBtnDelayFinish();
                return true;

            case R.id.action_stop_startLoad:
                onBtnLoadStart();
                return true;

            case R.id.action_stop_finishLoad:
                onBtnLoadFinish();
                return true;

            case R.id.action_stop_startUnload:
                onBtnUnLoadStart();
                return true;

            case R.id.action_stop_finishUnload:
                onBtnUnLoadFinish();
                return true;

            case R.id.action_stop_startbreak:
               if (checkWarnDayStarted())
                    return true;
                onBtnBreakStart();
                return true;

            case R.id.action_stop_finishbreak:
                onBtnBreakFinish();
                return true;
            case R.id.action_nearby:
                onNearby();
                return true;

            case R.id.action_finishday:
                if (checkWarnDayStarted())
                    return true;

                onBtnFinishDay();
                return true;
            case R.id.action_news:
                startActivityForResult(new Intent(thisActivity, NewsActivity.class), 2);
                return true;

            // Same sequence as the signout id.
            case R.id.action_logout:
                signOut();
                new NetCommand(HttpThread.getSenderInstance())
                        .sendCommand("LGT");
                startActivity(new Intent(this, AppActivity.class));
                thisActivity.finish();
                if (thisActivity != HomeActivity.getInstance()
                        && HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().finish();
                }

                return true;

            case R.id.action_add_stop:
                onBtnAddStop();
                return true;

            case R.id.action_addhoc:
                if (checkWarnDayStarted())
                    return true;
                // With no GPS points the ad-hoc screen opens after confirmation; with points,
                // LookupLocationActivity opens instead with isAddHoc true.
                if (TrackManager.getInstance().getCount() == 0) {

                    Bundle bd = new Bundle();
                    bd.putString("NoGPS", "Y");
                    Intent in = new Intent(thisActivity, AdHocActivity.class);
                    in.putExtras(bd);
                    askStartLocationWithoutGPS(in);
                } else {
                    Bundle bd = new Bundle();
                    bd.putBoolean("isAddHoc", true);
                    Intent in = new Intent(thisActivity, LookupLocationActivity.class);
                    in.putExtras(bd);
                    startActivity(in);
                }
                return true;

            case R.id.action_logodometer:

                if (checkWarnDayStarted())
                    return true;
                if (TripManager.getInstance().isTripping()) {

                    Intent in = new Intent(thisActivity, OdometerActivity.class);
                    startActivity(in);
                }
                return true;
            // These two ids leave the switch and reach the inspection-list code that follows it.
            case R.id.action_VIR:
            case R.id.virInspection:
                break;
            // Consumed without any action.
            case R.id.action_hosstatus:
            case R.id.action_hosrecap:
                return true;
            // A running layover opens LayoverFinishActivity instead, so this item toggles.
            // Otherwise the break and loading checks apply, and only an active trip gets the
            // confirmation; with no trip the item does nothing.
            case R.id.action_startlayover:
                if (checkWarnDayStarted())
                    return true;
                if (TripManager.getInstance().getStatus() == TripManager.Status_Layover) {
                    Intent intent_Break_Finish = new Intent(HomeActivity.getInstance(),
                            LayoverFinishActivity.class);
                    startActivity(intent_Break_Finish);
                    if (thisActivity instanceof TripActivity)
                        onTopbar1Clicked(null);
                    return true;
                }
                if (checkOnBreak())
                    return true;
                if (checkOnLoading())
                    return true;

                if (TripManager.getInstance().isTripping()) {

                    UiUtils.askContineCancel(thisActivity,
                            "Start layover. Do you want to continue?",
                            new Dialog.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Unlike delay and break, the status is set and saved before
                                    // the request is sent. The request uses the shared sender
                                    // thread and this activity is not set as its listener, so
                                    // terminated() here does not run for it.
                                    TripManager.getInstance().setStatus(TripManager.Status_Layover);
                                    TripManager.getInstance().save();

                                    TSRecord record = new TSRecord(TSRecord.StartLayover);

                                    Hashtable<String, String> params = new Hashtable<String, String>();
                                    params.put("postxml", record.generateQueryXml(true));
                                    params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
                                    NetCommand nc = new NetCommand(HttpThread.getSenderInstance());
                                    nc.sendQuery("LAY1", params);
                                    // A second StartLayover record, separate from the one just
                                    // posted, is added to the local timesheet.
                                    TimesheetManager.getInstance().addRecord( new TSRecord(TSRecord.StartLayover));

                                    if (thisActivity instanceof TripActivity)
                                        onTopbar1Clicked(null);
                                }
                            }
                    );

                }

                return true;
            case R.id.AddInspection:
                onBtnAddInspection();
                return true;
            case R.id.action_About:
                startActivity(new Intent(thisActivity, AboutActivity.class));
                return true;
            // Nothing happens while either reset time is 0. With no last day and no timesheet
            // records an alert is shown. Otherwise inspection mode is cleared, TSToHOS and then
            // lastDay run, in that order.
            case R.id.action_hos7:

                if (HOS.getInstance().CycleResetUTC == 0
                        || HOS.getInstance().ShiftResetUTC == 0) {
                    return true;
                } else {
                    if (HOS.getInstance().getLastDay() == null &&
                            TimesheetManager.getInstance().getCount() <= 0) {

                        UiUtils.showAlertSync(this,
                                "There is no HOS days.");
                        return true;
                    } else {
                        HOS.getInstance().setInspection(false);
                        HOS.getInstance().TSToHOS();
                        HOS.getInstance().lastDay();
                        return true;
                    }
                }

            // A running fueling is finished through onBtnBreakFinish, which covers both break and
            // fueling. Otherwise the loading and break checks apply, then the GPS-dependent screen
            // opens; with GPS points, the first tab is selected without the TripActivity check
            // used elsewhere.
            case R.id.action_startfueling:
                if (checkWarnDayStarted())
                    return true;
                if (TripManager.getInstance().getStatus() == TripManager.Status_Fueling) {

                    onBtnBreakFinish();
                    return true;

                }
                if (checkOnLoading())
                    return true;
                if (checkOnBreak())
                    return true;


                if (TrackManager.getInstance().getCount() == 0) {

                    Bundle bd = new Bundle();
                    bd.putString("NoGPS", "Y");
                    Intent in = new Intent(thisActivity, FuelingStartActivity.class);
                    in.putExtras(bd);
                    askStartLocationWithoutGPS(in);
                } else {
                    Bundle bd = new Bundle();
                    bd.putBoolean("isFueling", true);
                    Intent in = new Intent(thisActivity, LookupLocationActivity.class);
                    in.putExtras(bd);
                    startActivity(in);

                    onTopbar1Clicked(null);

                }
                return true;

            case R.id.action_training:
                return true;
            // Trip menu ids repeat the matching action ids with the same checks and targets.
            case R.id.trip_menu_break:
                if (checkWarnDayStarted())
                    return true;
                onBtnBreakStart();
                return true;
            case R.id.trip_menu_delay:
                onBtnDelayStart();
                return true;
            case R.id.trip_menu_drop_hook:
                if (checkWarnDayStarted())
                    return true;
                if (checkOnBreak())
                    return true;

                if (!TripManager.getInstance().isTripping())
                    return true;
                if (TrackManager.getInstance().getCount() == 0) {
                    Bundle bd = new Bundle();
                    bd.putString("NoGPS", "Y");
                    Intent in = new Intent(thisActivity, DropHookActivity.class);
                    in.putExtras(bd);
                    askStartLocationWithoutGPS(in);
                } else {
                    Bundle bd = new Bundle();
                    bd.putBoolean("isDropHook", true);
                    Intent in = new Intent(thisActivity, DropHookActivity.class);
                    in.putExtras(bd);
                    startActivity(in);
                }
                return true;
            case R.id.trip_menu_log_odometer:
                if (checkWarnDayStarted())
                    return true;
                if (TripManager.getInstance().isTripping()) {

                    Intent in = new Intent(thisActivity, OdometerActivity.class);
                    startActivity(in);
                }
                return true;
            // Starts the scan chain: permission check, camera, scan screen and submit screen.
            case R.id.trip_document_scan:
                openDocumentScan();
                return true;
            case R.id.trip_menu_switch_tractor:
                if (checkWarnDayStarted())
                    return true;
                if (checkOnBreak())
                    return true;

                if (TrackManager.getInstance().getCount() == 0) {
                    Bundle bd = new Bundle();
                    bd.putString("NoGPS", "Y");
                    Intent in = new Intent(thisActivity, SwitchTractorActivity.class);
                    in.putExtras(bd);
                    askStartLocationWithoutGPS(in);
                } else {
                    Bundle bd = new Bundle();
                    bd.putBoolean("isSwitchTractor", true);
                    Intent in = new Intent(thisActivity, SwitchTractorActivity.class);
                    in.putExtras(bd);
                    startActivity(in);
                }

                return true;
            default:
                return false;
        }
        // Inspection list for action_VIR and virInspection
        Bundle bundle = new Bundle();
        // Unlike onBtnInspection, only DirectToInspection is set, so no Trailer extra is passed.
        bundle.putBoolean("DirectToInspection", false);
        Intent intent = new Intent(thisActivity, VIRListActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        return true;
    }

    /**
     * Does nothing when the stored language already matches, compared without regard to case.
     * Otherwise it stores the new language, restarts HomeActivity with driverinformation false and
     * finishes this screen, so the new language is applied through attachBaseContext.
     */
    public void setLocale(String lang) {
        if(!LanguageHelper.getLanguage(this).equalsIgnoreCase(lang)) {
            LanguageHelper.setLanguage(this, lang);
            Intent homeIntent = new Intent(this, HomeActivity.class);
            Bundle bd = new Bundle();
            bd.putBoolean("driverinformation", false);
            homeIntent.putExtras(bd);
            startActivity(homeIntent);
            finish();
        }
    }

    /**
     * Always reports the item as handled, even when the superclass received an unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!onMenuSelected(item.getItemId())) {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns an empty string unless the geocoder finds an address. The first result's first
     * address line is used, with the second line added after a comma when present.
     * Geocoder.getFromLocation is a blocking call, so this runs on whichever thread calls it.
     */
    public String getAddressByGPS(final String lat, final String lng) {

        String fullAddress = "";
        // Both coordinate strings need more than five characters; for example a latitude of "45.5"
        // has four and returns the empty string without a lookup.
        if (lat.length() > 5 && lng.length() > 5) {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this.getApplicationContext(),
                    Locale.getDefault());
            try {
                addresses = geocoder.getFromLocation(Double.parseDouble(lat),
                        Double.parseDouble(lng), 1);
                if (addresses != null && addresses.size() > 0) {
                    fullAddress = addresses.get(0).getAddressLine(0);
                    // A bad number string is logged and reported by email, while an IOException
                    // from the geocoder is only logged; both still return whatever fullAddress
                    // held.
                    if (addresses.get(0).getAddressLine(1) != null)
                        fullAddress += (", " + addresses.get(0).getAddressLine(
                                1));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                CCSLog.d("CCS.getAddressByGPS", "Parse string" + e.toString());
                UiUtils.sendEmail("Error information:getAddressByGPS Parse string");
            } catch (IOException e) {
                e.printStackTrace();
                CCSLog.d("CCS.getAddressByGPS", "Get address" + e.toString());
            }
        }

        return fullAddress;

    }

    public void onNearby() {
        startActivity(new Intent(thisActivity,
                NearbyActivity.class));
    }

    /**
     * Each request starts with the error flag cleared, so a failure on an earlier request does not
     * block this one's status change.
     */
    @Override
    public void connecting(String url) {
        mErrorFound = false;
        CCSLog.d("CCS", "connecting to get data");
    }

    @Override
    public void connected(String url, int responseCode, String message) {

        CCSLog.d("CCS", "connected to get data");

    }

    /**
     * Only clears the thread reference; status handling waits for terminated().
     */
    @Override
    public void disconnected(String url) {
        mHttpBaseThread = null;

    }

    /**
     * Records the failure for terminated(), hides the waiting indicator, shows the server message
     * and sends an error report email.
     */
    @Override
    public void error(String message) {
        mErrorFound = true;
        CCSLog.d("CCS", "ERROR:" + message);
        dismissWaiting();
        UiUtils.showAlertSync(this, message);
        UiUtils.sendEmail("Error information from server");
    }

    @Override
    public void parsed() {

    }

    /**
     * Applies the outcome of the request this activity sent, after dismissing the waiting
     * indicator. A successful break or fueling finish sets the status, a successful delay start
     * sets Delay, and any other ending only resets the command type and, without an error,
     * finishes this screen.
     */
    @Override
    public void terminated() {

        dismissWaiting();
        mHttpBaseThread = null;

        if (!mErrorFound && (TripManager.getInstance().getStatus() == TripManager.Status_Break ||
                TripManager.getInstance().getStatus() == TripManager.Status_Fueling) &&
                mCurrentCommandType == Base_Command_Type_Break) {
            // The status after a break or fueling is the previous one only when that was load or
            // unload; any other previous status, for example Delay, becomes Driving.
            int returnStatus = TripManager.getInstance().getStatusPrev();
            if (returnStatus != TripManager.Status_Load &&
                    returnStatus != TripManager.Status_UnLoad)
                returnStatus = TripManager.Status_Driving;

            TripManager.getInstance().setStatusPrev(true);
            TripManager.getInstance().setStatus(returnStatus);
            TripManager.getInstance().save();

            if (thisActivity instanceof TripActivity)
                onTopbar1Clicked(null);

            // Reset so a later termination does not repeat this status change.
            mCurrentCommandType = Base_Command_Type_None;
        } else if (!mErrorFound &&
                mCurrentCommandType == Base_Command_Type_Delay) {
            TripManager.getInstance().setStatus(TripManager.Status_Delay);
            TripManager.getInstance().save();

            if (thisActivity instanceof TripActivity)
                onTopbar1Clicked(null);
            mCurrentCommandType = Base_Command_Type_None;
        } else {
            mCurrentCommandType = Base_Command_Type_None;
            if (!mErrorFound) {
                finish();
            }
        }
    }

    /**
     * Called at the end of onCreate; its body is empty, so the message link keeps whatever the
     * layout defines.
     */
    private void updateMessageLink() {

    }

}
