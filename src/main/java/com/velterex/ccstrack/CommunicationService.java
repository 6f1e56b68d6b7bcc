/*
 * Runs as a sticky background service that, on a timer driven by a main-thread Handler, pushes
 * stored vehicle inspection records to the server, uploads scanned timesheet images, and downloads
 * a server-side list of communication files. Every network step creates a HttpThread, gives it a
 * records handler and a listener, and sends one NetCommand query. The listener's terminated or
 * error callback then either starts the next step of the same chain or clears the shared current*
 * fields, so that the next timer tick can begin again. Three chains run independently, each
 * guarded by its own thread field and a 20-minute busy timeout. At the end of a pass, the finished
 * inspection steps are kept in a server-side VirListLocal and written back to storage.
 */
package com.velterex.ccstrack;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.DocumentInfo;
import com.velterex.ccs.data.LocalImageData;
import com.velterex.ccs.data.NewsInfo;
import com.velterex.ccs.data.NewsLocal;
import com.velterex.ccs.data.ScannedDocumentLocal;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.VIRManager;
import com.velterex.ccs.data.VIRServerManager;
import com.velterex.ccs.data.VIRVehicle;
import com.velterex.ccs.data.VirListLocal;
import com.velterex.ccs.data.VirServerSendingData;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.FileUtils;
import com.velterex.ccs.utils.HashtableUtils;
import com.velterex.ccstrack.net.HttpThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CommunicationService extends Service {
    private static final String TAG = "CommunicationService";

    /**
     * Codes for the three Handler messages. A tick of 101 or 102 queues its own next tick, so one
     * initial message keeps a loop running until 104 removes the pending ones.
     */
    private static final int CHECK_OBJ_REFRESH = 101;
    private static final int CHECK_OBJ_NEWS_REFRESH = 102;
    private static final int MESSAGE_REMOVE = 104;

    /**
     * This is the delay between inspection passes, so sendLocalVir is tried once a minute. The
     * news pass uses its own literal delays of 300000 ms and 30000 ms instead.
     */
    private static final int REFRESH_TIMEOUT_MILLIS = 60000;

    /**
     * There is one HttpThread slot per chain. A non-null value marks that chain as busy. Listeners
     * set it back to null when a request ends, and the busy checks also discard it after 20
     * minutes.
     */
    com.velterex.ccs.network.HttpThread httpThread = null;
    com.velterex.ccs.network.HttpThread httpNewsThread = null;
    com.velterex.ccs.network.HttpThread httpDocumentThread = null;

    /**
     * These are the record, news item and document that each chain is working on right now.
     * Listener callbacks and record handlers read these fields instead of receiving the item, so
     * each must be set before its request is sent and kept until the callback has run.
     */
    VIRVehicle currentVir = null;
    NewsInfo currentNews = null;
    DocumentInfo currentDocument = null;

    /**
     * virListLocal holds local inspection records with pending insert, update, report or delete
     * flags. virServerListLocal holds VirServerSendingData entries that mark which of those steps
     * already reached the server. Both are loaded from storage and dropped once a pass has walked
     * the whole list. localImageData is the damage report being uploaded, together with its
     * remaining images.
     */
    VirListLocal virListLocal = null;
    VirListLocal virServerListLocal = null;
    LocalImageData localImageData = null;
    private Context mContext = null;

    /**
     * Throttle state for the isSendEmail overloads: the last error text or record ID, and how
     * often it has been seen in a row. Both overloads share mCurSendCount.
     */
    public long mCurErrorID = 0;
    public int mCurSendCount = 0;
    public String mCurErrorMessage = "";

    /**
     * Start times for the busy checks of the inspection and news chains. They are compared against
     * System.currentTimeMillis() with a 1200000 ms (20 minute) limit.
     */
    private long mStartWorkingTime = 0;
    private long mStartNewsWorkingTime = 0;

    /**
     * mServerNewsList is the latest item list from the GetComlist query, with download progress
     * for each item. mSaveNewsList holds the items that are complete on storage. When both lists
     * have the same non-zero size, the news pass has nothing left to fetch.
     */
    NewsLocal mServerNewsList = new NewsLocal();
    NewsLocal mSaveNewsList = new NewsLocal();

    /**
     * Static, so a loaded timesheet batch outlives this service instance within the process. Null
     * means no batch is loaded, and CheckTimesheet then scans the timesheet folder for an .obj
     * file.
     */
    static ScannedDocumentLocal mScannedDocumentLocal = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is driven only through start
        // commands.
        Log.d(TAG, "==CommunicationService==Bind====");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "====CommunicationService onCreate=========");
        stringUtils.Log_This(  "====CommunicationService onCreate=========");
        // Kept for network checks, system services, preferences and broadcasts. The application
        // context is held rather than the service itself.
        mContext = this.getApplicationContext();
    }

    //启动后一定会执行onStartCommand()方法
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "====CommunicationService onStartCommand=========");
        stringUtils.Log_This(  "====CommunicationService onStartCommand=========");
        super.onStartCommand(intent, flags, startId);
        // Each start command queues one immediate tick of both loops. Each tick then reschedules
        // itself, so work begins at start-up rather than after the first delay.
        Start();

        //START_STICKY内存不足时，会被杀死，当内存再次空闲的时候被系统自动start
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This is posted rather than run inline, so the queued ticks are removed only when the
        // Handler reaches this message after onDestroy returns. Ticks already due ahead of it
        // still run.
        mHandler.sendEmptyMessage(MESSAGE_REMOVE);

        Log.d(TAG, "====CommunicationService onDestroy=========");
        stringUtils.Log_This(  "====CommunicationService onDestroy=========");
        Stop();
    }

    public void Start() {
        Log.d(TAG, "====CommunicationService Start=========");
        stringUtils.Log_This(  "====CommunicationService Start=========");
        mHandler.sendEmptyMessage(CHECK_OBJ_REFRESH);
        mHandler.sendEmptyMessage(CHECK_OBJ_NEWS_REFRESH);
    }

    /**
     * Stop only logs. The loops end through the MESSAGE_REMOVE message sent from onDestroy.
     */
    public void Stop() {
        Log.d(TAG, "stop.");
        stringUtils.Log_This(  "CommunicationService stop ---destroy");
    }

    /**
     * Built with the no-argument constructor while the service object is constructed, so it uses
     * the looper of that thread, which is the main thread for a service. All message cases
     * therefore run there, one at a time.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case CHECK_OBJ_REFRESH: {
                    stringUtils.Log_This(  "CHECK_OBJ_REFRESH --- Calling" );
                    Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- Calling=========");
                    try {
                        // With no network the pass is skipped, but the tick below is still
                        // rescheduled, so the check repeats every minute.
                        if (HttpThread.isNetwork(mContext)) {
                            Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- Connected =========");
                            stringUtils.Log_This(  "CHECK_OBJ_REFRESH --- network is ready " );
                            ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
                            // execute(...).get() waits for the AsyncTask result, so this Handler
                            // thread blocks until the running-process list has been read.
                            Boolean isAppOnForeground = foregroundCheckTask.execute(mContext).get();

                            // Uploads run only when the app is not in the foreground, or when it
                            // is in the foreground but the screen is locked. While the user is
                            // actively in the app, this pass does nothing.
                            if (!isAppOnForeground) {
                                stringUtils.Log_This(  "CHECK_OBJ_REFRESH --- it is in background " );
                                Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- background =========");
                                sendLocalVir();
                            }
                            else {
                                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                boolean isLockScreen = keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
                                if(isLockScreen) {
                                    stringUtils.Log_This(  "CHECK_OBJ_REFRESH --- Screen locked " );
                                    Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- locked =========");
                                    sendLocalVir();
                                }
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                        stringUtils.Log_This(  "CHECK_OBJ_REFRESH --- handleMessage exception "+e.toString() );

                        // Any exception in the pass drops the current record from the in-memory
                        // list and clears the chain state. The next tick therefore starts a new
                        // search instead of waiting out the 20-minute busy limit. The email goes
                        // out only when isSendEmail allows it.
                        if(isSendEmail("Communication background service handle Message exception")) UiUtils.sendEmail("Communication background service handle Message exception");
                        httpThread = null;
                        localImageData = null;
                        if (currentVir != null && virListLocal != null && virListLocal.mLocalVirList != null)
                            virListLocal.mLocalVirList.remove(currentVir);
                        currentVir = null;

                        Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- Exception=========" + e.toString());
                    }

                    // Rescheduled whether the pass sent something, was skipped or threw.
                    mHandler.sendEmptyMessageDelayed(CHECK_OBJ_REFRESH, REFRESH_TIMEOUT_MILLIS);
                    break;
                }
                case CHECK_OBJ_NEWS_REFRESH: {
                    stringUtils.Log_This(  "CHECK_OBJ_NEWS_REFRESH --- Calling" );
                    Log.d(TAG, "====CommunicationService CHECK_OBJ_NEWS_REFRESH --- Calling=========");
                    try {
                        if (HttpThread.isNetwork(mContext)) {
                            // The timesheet upload is called before the foreground check, so it
                            // runs whenever the network is up, even while the app is in use. Only
                            // the news download is limited to background or lock screen.
                            Log.d(TAG, "====CommunicationService CHECK_OBJ_NEWS_REFRESH --- Connected =========");
                            stringUtils.Log_This(  "CHECK_OBJ_NEWS_REFRESH --- network is ready " );
                            //Check Timesheet document upload
                            CheckTimesheet();

                            ForegroundCheckTask foregroundCheckTask = new ForegroundCheckTask();
                            Boolean isAppOnForeground = foregroundCheckTask.execute(mContext).get();
                            if (!isAppOnForeground) {
                                stringUtils.Log_This(  "CHECK_OBJ_NEWS_REFRESH --- it is in background " );
                                Log.d(TAG, "====CommunicationService CHECK_OBJ_NEWS_REFRESH --- background =========");
                                sendNewsQuery();
                            }
                            else {
                                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                                boolean isLockScreen = keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
                                if(isLockScreen) {
                                    stringUtils.Log_This(  "CHECK_OBJ_NEWS_REFRESH --- Screen locked " );
                                    Log.d(TAG, "====CommunicationService CHECK_OBJ_NEWS_REFRESH --- locked =========");
                                    sendNewsQuery();
                                }
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        // Exceptions here are only logged. News and timesheet state stays as it
                        // is, and the tick is rescheduled below.
                        e.printStackTrace();
                        stringUtils.Log_This(  "CHECK_OBJ_NEWS_REFRESH --- handleMessage exception "+e.toString() );
                        Log.d(TAG, "====CommunicationService CHECK_OBJ_NEWS_REFRESH --- Exception=========" + e.toString());
                    }

                    // Polls every 300000 ms (5 minutes) when the server and saved lists have equal
                    // size, and every 30000 ms (30 seconds) otherwise, so a pending download makes
                    // one chunk request about every 30 seconds. Example: 3 items listed and 1
                    // complete on storage gives 30 s. Two empty lists also count as equal, so a
                    // missing list is asked for again after 5 minutes.
                    if (mServerNewsList.mLocalNewsList.size() == mSaveNewsList.mLocalNewsList.size())
                        mHandler.sendEmptyMessageDelayed(CHECK_OBJ_NEWS_REFRESH, 300000);
                    else
                        mHandler.sendEmptyMessageDelayed(CHECK_OBJ_NEWS_REFRESH, 30000);
                    break;
                }
                case MESSAGE_REMOVE: {
                    // This only removes queued ticks. A request already in flight still reaches
                    // its listener.
                    mHandler.removeMessages(CHECK_OBJ_REFRESH);
                    mHandler.removeMessages(CHECK_OBJ_NEWS_REFRESH);
                    stringUtils.Log_This(  "====CommunicationService mHandler MESSAGE REMOVE=========");
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads the running-process list on a background thread. The caller fetches the result
     * synchronously with get().
     */
    class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppOnForeground(context);
        }

        /**
         * Returns true only when a process named exactly like this app's package has
         * IMPORTANCE_FOREGROUND. Processes under other names are ignored. A null process list is
         * read as background, which lets the upload pass run.
         */
        private boolean isAppOnForeground(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * Runs one step of the inspection chain per call. With no list loaded, it only loads
     * virListLocal and virServerListLocal from storage, so the first send happens on the next
     * tick. With a list loaded, it walks the records in order, starts the first network step that
     * virServerListLocal does not mark as done, and returns, leaving the rest to the listener
     * callbacks. When no record needs anything, it cleans and saves the server list, drops both
     * lists and reloads them at once.
     */
    private void sendLocalVir()
    {
        if (virListLocal != null) {
            stringUtils.Log_This(  "sendLocalVir --- has local VIR data " );
            Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- Has data file and load it to value =========");
            // If any of the three fields is set, a chain step is in flight. Within 1200000 ms (20
            // minutes) of mStartWorkingTime this call backs off. After that, the step is treated
            // as lost: its record is removed from the in-memory list and the chain state is
            // cleared.
            if (httpThread != null || currentVir != null || localImageData != null ) {
                if (System.currentTimeMillis() - mStartWorkingTime < 1200000) {
                    stringUtils.Log_This(  "sendLocalVir --- current http communication is busy" );
                    return;
                }

                if (currentVir != null)
                    virListLocal.mLocalVirList.remove(currentVir);   //bad data, so delete it.
                currentVir = null;
                localImageData = null;
                httpThread = null;
                stringUtils.Log_This(  "sendLocalVir --- 20 minutes timeout " );

            }

            // Marks the start of a new busy window. It is refreshed again for every record visited
            // below.
            mStartWorkingTime = System.currentTimeMillis();
            stringUtils.Log_This(  "sendLocalVir --- idle and check vir check each local inspection" );
            Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- in idle, check each local inspection=========");
            stringUtils.Log_This(  "sendLocalVir --- virListLocal.mLocalVirList.size" + Integer.toString(virListLocal.mLocalVirList.size()) );
            for (int index = 0; index < virListLocal.mLocalVirList.size(); index++) {
                VIRVehicle virVehicle = (VIRVehicle) virListLocal.mLocalVirList.get(index);
                mStartWorkingTime = System.currentTimeMillis();//mark time
                stringUtils.Log_This(  "sendLocalVir --- working index" + Integer.toString(index) );
                // For each record the order is insert, update, delete, then damage report. Each
                // check consults virServerListLocal, so a step that already reached the server is
                // skipped and the next flag is tried. The record becomes currentVir before any
                // request, because the listeners and VirHandler act on that field.
                if (virVehicle.sendInsert || virVehicle.sendUpdate || virVehicle.sendReport || virVehicle.sendDelete) { //local VIR with pending task
                    currentVir = virVehicle;
                    stringUtils.Log_This(  "sendLocalVir --- loop in check VIR task");

                    if (virVehicle.sendInsert) {
                        Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- send insert =========");
                        stringUtils.Log_This(  "====sendLocalVir insert task=========");
                        // An insert starts the chain PTI1, then PTI0, then damage report, through
                        // BlockPTINetDataListener. Update and delete for the same record wait for
                        // a later pass.
                        boolean isInsertSentVIR = VIRServerManager.isInsertSentVIR(virVehicle, virServerListLocal);
                        if (!isInsertSentVIR) {
                            Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- Handle VIR =========");
                            stringUtils.Log_This(  "sendLocalVir --- new send VIR" );
                            sendPti(currentVir);

                            /* release the function, so wait the result*/
                            return;
                        }
                    }

                    if (virVehicle.sendUpdate) {
                        stringUtils.Log_This("====sendLocalVir update task=========");

                        boolean isUpdateSentVIR = VIRServerManager.isUpdateSentVIR(virVehicle, virServerListLocal);
                        if (!isUpdateSentVIR) {
                            // Update, delete and report need the server's ID. If the record lacks
                            // it, lookVIRID searches the server list for it. If no ID is found,
                            // continue skips the whole record for this pass, so its later steps
                            // are not tried either.
                            if (TextUtils.isEmpty(virVehicle.VIRVehicleID)) {
                                virVehicle.VIRVehicleID = VIRServerManager.lookVIRID(virVehicle, virServerListLocal);
                            }

                            if (!TextUtils.isEmpty(virVehicle.VIRVehicleID)) {
                                stringUtils.Log_This(  "sendLocalVir --- send new update" );
                                sendUpdateVir(currentVir);

                                /* release the function, so wait the result*/
                               return;
                            } else {
                                stringUtils.Log_This(  "sendLocalVir --- no find VIRVehicleID, continue to next VIR" );
                                continue;
                            }
                        }
                    }

                    if (virVehicle.sendDelete) {
                        stringUtils.Log_This(  "sendLocalVir --- delete task" );
                        boolean isDeleteSentVIR = VIRServerManager.isDeleteSentVIR(virVehicle, virServerListLocal);
                        if (!isDeleteSentVIR) {
                            if (TextUtils.isEmpty(virVehicle.VIRVehicleID)) {
                                virVehicle.VIRVehicleID = VIRServerManager.lookVIRID(virVehicle, virServerListLocal);
                            }

                            if (!TextUtils.isEmpty(virVehicle.VIRVehicleID)) {
                                stringUtils.Log_This(  "sendLocalVir --- send new delete" );
                                sendDeleteVir(currentVir);

                                /* release the function, so wait the result*/
                              return;
                            } else {
                                stringUtils.Log_This(  "sendLocalVir --- no find VIRVehicleID, continue to next VIR" );
                                continue;
                            }
                        }
                    }

                    // The report step needs a report file name and, through
                    // isDamageReportFileAvailable, an available file. Otherwise nothing is sent
                    // for this record and the loop moves on.
                    if (virVehicle.sendReport && !TextUtils.isEmpty(virVehicle.localDamagedReportFile)) {
                        stringUtils.Log_This(  "sendLocalVir --- send report task" );
                        boolean isReportSendVIR = VIRServerManager.isReportSentVIR(virVehicle, virServerListLocal);
                        if (!isReportSendVIR) {
                            if (VIRServerManager.isDamageReportFileAvailable(virVehicle.localDamagedReportFile)) {
                                if (TextUtils.isEmpty(virVehicle.VIRVehicleID)) {
                                    virVehicle.VIRVehicleID = VIRServerManager.lookVIRID(virVehicle, virServerListLocal);
                                }

                                if (!TextUtils.isEmpty(virVehicle.VIRVehicleID)) {
                                    stringUtils.Log_This(  "sendLocalVir --- send report" );
                                    sendDamageReport(currentVir);

                                    /* release the function, so wait the result*/
                                  return;
                                } else {
                                    stringUtils.Log_This(  "sendLocalVir --- no find VIRVehicleID, continue to next VIR" );
                                    continue;
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when no record started a request. cleanServerData trims
            // virServerListLocal against the local list. The server list is written back if that
            // trim, or any listener during this pass (mDataChanged), changed it.
            Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- delete list file =========");
            stringUtils.Log_This(  "sendLocalVir --- on pending VIR list and reload file" );
            boolean serverChanged = VIRServerManager.cleanServerData(virListLocal, virServerListLocal);
            if (mDataChanged || serverChanged){
                stringUtils.Log_This(  "sendLocalVir --- task list changed, save to local file" );
                VIRServerManager.saveServerVirToLocal(virServerListLocal);
            }
            // Dropping both lists lets the load block below run in this same call, so the next
            // tick walks freshly loaded data.
            virListLocal = null;
            virServerListLocal = null;
            mDataChanged = false;

            resetAndStartNewLoop();
            stringUtils.Log_This(  "sendLocalVir --- no pending vir and check local damage report" );
        }
        // Loading happens whenever a local list file is present, including right after a finished
        // pass. A missing or unreadable server list file is deleted and replaced by an empty
        // VirListLocal. An unreadable local list file is deleted outright.
        if (VIRManager.isVirLocalListAvailable()) {
            mDataChanged = false;
            stringUtils.Log_This(  "sendLocalVir --- isVirLocalListAvailable true" );
            Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- read list from file =========");
            Object virListLocalObj = VIRManager.readVirListFromLocal();
            if (virListLocalObj != null) {
                stringUtils.Log_This(  "sendLocalVir --- read a valid object and sign to local value" );
                virListLocal = (VirListLocal) virListLocalObj;
                Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- read object and set a vir list from file =========");
                VirListLocal serverVirListLocal = VIRServerManager.readVirFromLocal();
                if (serverVirListLocal != null) {
                    stringUtils.Log_This(  "sendLocalVir --- read a valid object and sign to local server value" );
                    virServerListLocal = serverVirListLocal;
                    Log.d(TAG, "====CommunicationService CHECK_OBJ_REFRESH --- read object and set a server vir list from file =========");
                }
                else {
                    stringUtils.Log_This(  "sendLocalVir --- delete local vir task list" );
                    if (VIRServerManager.isVirServerLocalListAvailable())
                        VIRServerManager.deleteLocalVirList();
                    virServerListLocal = new VirListLocal();
                }
            }else {
                stringUtils.Log_This(  "=========== sendLocalVir --- cannot open delete local vir list" );
                VIRManager.deleteLocalVirList();
                virListLocal = null;
                resetAndStartNewLoop();
            }
        }

    }

    /**
     * Set when a listener adds an entry to virServerListLocal, or when sendUpdateVir or
     * sendDeleteVir drops a record. It makes the end of the pass save the server list. It is reset
     * after that save and on each load.
     */
    private boolean mDataChanged = false;

    /**
     * Picks at most one scanned document and starts its upload. It first looks in the batch
     * already in memory for a document that is neither sent nor failed. If none remains, it
     * forgets the batch and loads an .obj file from the timesheet folder on external storage. When
     * several .obj files exist, the last one returned by listFiles is used and the others wait for
     * later passes.
     */
    private void CheckTimesheet()
    {
        stringUtils.Log_This(  "CheckTimesheet starting ");
        // The busy check uses the document's StartSendingTime, which is stamped after the query is
        // issued. After 1200000 ms the in-flight upload is abandoned and a document can be picked
        // again.
        if (httpDocumentThread != null) {
            if (System.currentTimeMillis() - currentDocument.StartSendingTime < 1200000) {
                stringUtils.Log_This(  "CheckTimesheet --- current http sendTimeSheet is busy" );
                return;
            }
            httpDocumentThread = null;
            stringUtils.Log_This(  "CheckTimesheet --- 20 minutes timeout " );
        }
        //check existed data
        stringUtils.Log_This(  "CheckTimesheet --- check existed mScannedDocumentLocal" );
        currentDocument = null;
        if (mScannedDocumentLocal != null) {
            stringUtils.Log_This(  "CheckTimesheet --- loop existed document list" );
            for (int index = 0; index < mScannedDocumentLocal.mLocalDocumentList.size(); index++) {
                DocumentInfo tmpDocumentLM = mScannedDocumentLocal.mLocalDocumentList.get(index);
                if (tmpDocumentLM != null && !tmpDocumentLM.isSend && !tmpDocumentLM.isFaild) {
                    stringUtils.Log_This(  "CheckTimesheet --- find one" );
                    currentDocument = tmpDocumentLM;
                    break;
                }
            }
            if (currentDocument != null) {
                sendTimeSheet();
                return;
            }
        }

        //check obj file
        stringUtils.Log_This(  "CheckTimesheet --- loop timesheet obj in folder" );
        // The in-memory batch is discarded here, so isFaild marks set by the upload listener are
        // no longer consulted. The file-based loop below does not check isFaild.
        mScannedDocumentLocal = null;
        currentDocument = null;
        String fileFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "radius" + File.separator + "timesheet"+File.separator;
        File filePath = new File(fileFolder);
        if (!filePath.exists()){
            return ;
        }
        File[] files = filePath.listFiles();
        if ( files == null ) {
            return ;
        }
        String objFilename = "";
        for (int i = 0; i < files.length; i++) {
            File fileT = files[i];
            if (fileT.isDirectory()) {
                continue;
            } else {
                String filename = fileT.getName();
                if (filename.endsWith(".obj")) //find obj
                {
                    objFilename = filename;
                }
            }
        }
        if (TextUtils.isEmpty(objFilename)){
            return;
        }
        stringUtils.Log_This(  "CheckTimesheet --- find obj file:"+objFilename );
        readDocumentFromLocal(objFilename);
        // A file that cannot be read as a ScannedDocumentLocal is deleted, so it is not retried on
        // every tick.
        if (mScannedDocumentLocal == null) {
            stringUtils.Log_This(  "CheckTimesheet --- read document failed" );
            FileUtils.deleteFile(fileFolder + objFilename); //delete it
            return;
        }
        stringUtils.Log_This(  "CheckTimesheet --- loop obj file" );
        currentDocument = null;
        for (int index=0; index < mScannedDocumentLocal.mLocalDocumentList.size(); index++){
            DocumentInfo tmpDoc = mScannedDocumentLocal.mLocalDocumentList.get(index);
            // An unsent document whose image file is gone is marked sent so it is skipped. The
            // first unsent one with an existing file becomes currentDocument. Example: with A
            // unsent and its file missing, and B unsent with its file present, A is marked sent
            // and B is uploaded.
            if (tmpDoc != null && !tmpDoc.isSend ) {
                if (FileUtils.isFileExisted(tmpDoc.FileName)){
                    stringUtils.Log_This(  "CheckTimesheet --- find one document need to send" );
                    currentDocument = tmpDoc;
                    break;
                }
                tmpDoc.isSend = true;
            }
        }
        // This deletes by the DocumentObjFileName stored inside the object, not by the folder path
        // built above.
        if (currentDocument == null){
            stringUtils.Log_This(  "CheckTimesheet --- all document sent, delete obj file" );
            FileUtils.deleteFile(mScannedDocumentLocal.DocumentObjFileName);
            return;
        }
        sendTimeSheet();
    }

    /**
     * Issues at most one news request per call. With an empty server list it sends the list query
     * (GetComlist). Otherwise it sends one chunk request for the first item not yet downloaded,
     * resuming at that item's startPoint. Nothing is sent while a request is in flight, within 20
     * minutes of the last start.
     */
    private void sendNewsQuery(){
        if (httpNewsThread != null) {
            if (System.currentTimeMillis() - mStartNewsWorkingTime < 1200000) {
                stringUtils.Log_This(  "sendLocalVir --- current http communication is busy" );
                return;
            }
            httpNewsThread = null;
            stringUtils.Log_This(  "sendLocalVir --- 20 minutes timeout " );

        }

        if (httpNewsThread == null) {
            // Clearing the list makes the size checks below fall through to a new GetComlist query
            // in this same call.
            if (mServerNewsList.updateTime + 18000000 < DateUtilsEx.getUTCTime()) { //5*60*60*1000 (older than five hours, we reload the news)
                mServerNewsList.mLocalNewsList.clear();
                stringUtils.Log_This(  "sendNewsQuery reset news list after one hour" );
            }

            // check local, if the server side's list and local list is same, then check next
            if ((mServerNewsList.mLocalNewsList.size()!=0) && (mServerNewsList.mLocalNewsList.size()==mSaveNewsList.mLocalNewsList.size())) {
                stringUtils.Log_This(  "sendNewsQuery server's and local's list size is same" );
                return;
            }

            mStartNewsWorkingTime = System.currentTimeMillis();

            // Items marked isDownload are skipped. The first remaining item becomes currentNews,
            // which NewsDataHandler appends to and NewsDataBlockNetDataListener finishes. Saved
            // and temp paths are filled in only if either is empty.
            if (mServerNewsList.mLocalNewsList.size()!=0) {
                    for (int index = 0; index < mServerNewsList.mLocalNewsList.size(); index++) {
                        NewsInfo tmpNewsLM = mServerNewsList.mLocalNewsList.get(index);
                        if (tmpNewsLM.isDownload) {
                            stringUtils.Log_This("sendNewsQuery news downloaded:" + tmpNewsLM.FileName );
                            continue;
                        } else {
                            stringUtils.Log_This("sendNewsQuery send news data query: " + tmpNewsLM.FileName);
                            currentNews = tmpNewsLM;
                            if (TextUtils.isEmpty(tmpNewsLM.SavedFileName) || TextUtils.isEmpty(tmpNewsLM.SavedTempFileName)){
                                tmpNewsLM.SavedFileName = getSavedNewsFile(tmpNewsLM);
                                tmpNewsLM.SavedTempFileName = getSavedTempNewsFile(tmpNewsLM);
                            }
                            // The server is asked for data starting at startPoint bytes, and each
                            // reply chunk advances startPoint, so a download resumes across ticks.
                            // Example: with SizeInBytes 250000 and startPoint 100000 after the
                            // first reply, the next tick asks for readpos 100000.
                            queryNewsData(tmpNewsLM.FileName, tmpNewsLM.startPoint);
                            break;
                        }
                    }
            } else {
                stringUtils.Log_This("sendNewsQuery send news list query");
                queryNews();
                // The radius, news and update folders are prepared in the list branch, ahead of
                // the chunk requests that write temp files into them.
                FileUtils.createDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator);
                FileUtils.createDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator + "news" + File.separator);
                FileUtils.createDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator + "update" + File.separator);
            }
        }
    }

    /**
     * Builds <external storage>/radius/news/<FileName>.<Type>, or uses the update folder when Type
     * equals apk ignoring case. Example: FileName bulletin with Type pdf gives
     * .../radius/news/bulletin.pdf; with Type APK it gives .../radius/update/bulletin.APK.
     */
    private String getSavedNewsFile(NewsInfo news){
        String fileName = "";
        String subFolder = "";
        fileName = news.FileName + "."+news.Type;
        subFolder =  Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "radius" + File.separator + "news"+File.separator;
        if (news.Type.compareToIgnoreCase("apk") == 0){
            subFolder =  Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "radius" + File.separator + "update"+File.separator;
        }
        return subFolder + fileName;
    }

    /**
     * Uses the same folder choice as getSavedNewsFile, with a leading underscore on the name, for
     * example .../radius/news/_bulletin.pdf. Chunks are appended to this file, and it is renamed
     * to the saved name once complete. clearNewsFolder keeps both names.
     */
    private String getSavedTempNewsFile(NewsInfo news){
        String fileName = "";
        String subFolder = "";
        fileName = "_" + news.FileName + "."+news.Type;
        subFolder =  Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "radius" + File.separator + "news"+File.separator;
        if (news.Type.compareToIgnoreCase("apk") == 0){
            subFolder =  Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "radius" + File.separator + "update"+File.separator;
        }
        return subFolder + fileName;
    }

    /**
     * Accepts a path only when its canonical form lies strictly below the news folder, or the
     * update folder for apk. getCanonicalPath resolves .. segments, so FileName ../x with Type pdf
     * becomes .../radius/x.pdf and is rejected. Adding File.separator to the base also rejects
     * sibling folders such as .../radius/newsX, and the folder itself. An IOException counts as
     * outside.
     */
    private boolean isInNewsFolder(NewsInfo news, String path) {
        String subFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "radius" + File.separator + "news";
        if (news.Type.compareToIgnoreCase("apk") == 0){
            subFolder = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "radius" + File.separator + "update";
        }
        try {
            String base = new File(subFolder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Sends the damage report text fields (virdamagereport) when localImageData has no image ID
     * yet. DamagedIDHandler stores the returned damageid in localImageData.imageID, and
     * SubmitReportBlockNetDataListener then starts sending the images one by one. A null argument
     * only resets the chain state.
     */
    private void sendReport(LocalImageData imageData)
    {
        if (imageData == null) {
            resetAndStartNewLoop();
            stringUtils.Log_This(  "LocalImageData is null, continue" );
            return;
        }

        stringUtils.Log_This(  "sendReport" );
        try {
            // Hashtable rejects null values. A null field among the unconditional puts therefore
            // throws NullPointerException into the catch below, which drops the record from the
            // in-memory list.
            final Hashtable parameters = new Hashtable();
            parameters.put("virvehicleid", imageData.virID);
            parameters.put("maintmsg", imageData.reportTo);
            parameters.put("notes", imageData.reportNotes);
            parameters.put("TimesheetID", imageData.timesheetID);
            if (!TextUtils.isEmpty(imageData.driverNumber)) parameters.put("driver", imageData.driverNumber);
            parameters.put("TripID", imageData.tripID);
            setDefaultValue(parameters);
            httpThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpThread.setRecordsHandler(new DamagedIDHandler());
            httpThread.setListener(new SubmitReportBlockNetDataListener());
            NetCommand netCommand = new NetCommand(httpThread);

            netCommand.sendQuery("virdamagereport", parameters);

        }
        catch(Exception e){
            stringUtils.Log_This(  "sending report exception:"+e.toString() );
            if(isSendEmail("Communication background service, send report exception")) UiUtils.sendEmail("Communication background service, send report exception");
            if (currentVir != null && virListLocal!= null)
                virListLocal.mLocalVirList.remove(currentVir);
            httpThread = null;
            currentVir = null;
            localImageData = null;
        }

    }

    /**
     * Throttles repeated error emails by message text, compared ignoring case. A new message
     * returns true and sets the count to 1. The same message returns true again only when the
     * count reaches 240, then restarts from 0. Example: the same exception on every 60-second
     * inspection tick sends one email at first and the next on the 240th call, about four hours
     * later. Two messages that alternate reset each other, so every call returns true.
     */
    public boolean isSendEmail(String message) {

        if (TextUtils.isEmpty(mCurErrorMessage)){
            mCurErrorMessage = message;
            mCurSendCount = 1;
            return true;
        }
        if (!message.equalsIgnoreCase(mCurErrorMessage)) {
            mCurErrorMessage = message;
            mCurSendCount = 1;
            return true;
        }
        else {
            mCurSendCount ++;
            if (mCurSendCount == 240)
            {
                mCurSendCount = 0;
                return true;
            }
            return false;
        }
    }
    /**
     * Throttles by the current record instead of by text. A new currentVir.VIRLocalID returns true
     * and zeroes the count. The same ID counts modulo 60 and returns true when the count lands on
     * 1, then bumps it to 2. Trace: new ID gives true (count 0); the next call gives 1, so true
     * (count 2); then 3 up to 59, then 0, and the following call hits 1 and returns true. Without
     * a current record it returns true at count 0 and at every multiple of 60.
     */
    public boolean isSendEmail() {

        if (currentVir != null){
            if  (mCurErrorID == currentVir.VIRLocalID ){
                mCurSendCount ++;
                mCurSendCount = mCurSendCount%60; //repeat after 60 times
                if (mCurSendCount == 1) {
                    mCurSendCount ++;
                    return true;
                }
                else
                    return false;

            }
            else{
                mCurErrorID = currentVir.VIRLocalID;
                mCurSendCount = 0;
                return true;
            }
        }
        else {
            if (mCurSendCount ==0){
                mCurSendCount++;
                return true;
            }
            else {
                if (mCurSendCount % 60 == 0) {
                    mCurSendCount++;
                    return true;
                } else {
                    mCurSendCount++;
                    return false;
                }
            }

        }
    }

    /**
     * Tells other parts of the app that inspection data changed, through a broadcast with action
     * com.velterex.ccs.Track and command virChanged.
     */
    private void sendVIRChangedBroadCast() {
        Intent mIntent = new Intent();
        mIntent.setAction("com.velterex.ccs.Track");
        mIntent.putExtra("command", "virChanged");
        mContext.sendBroadcast(mIntent);
        stringUtils.Log_This(  "sendVIRChangedBroadCast command virChanged" );
    }

    /**
     * Sends only the first entry of mBitmapDataArray, prefixed with ImageData=, to
     * virdamagereportphoto under the report's imageID (dmgrepid). BlockSendImageDataListener
     * removes that entry on success and calls back here for the next one, so a report with n
     * images takes n requests. A null argument drops the record from the in-memory list.
     */
    private void sendImage(LocalImageData imageData) {

        if (imageData == null) {
            stringUtils.Log_This(  "LocalImageData is null return" );
            if (currentVir != null && virListLocal != null && virListLocal.mLocalVirList != null)
                virListLocal.mLocalVirList.remove(currentVir);
            resetAndStartNewLoop();
            return;
        }
        try {
            stringUtils.Log_This(  "sendImage" );
            final Hashtable parameters = new Hashtable();
            parameters.put("dmgrepid", imageData.imageID);
            parameters.put("TimesheetID", imageData.timesheetID);
            if (!TextUtils.isEmpty(imageData.driverNumber)) parameters.put("driver", imageData.driverNumber);
            parameters.put("TripID", imageData.tripID);
            setDefaultValue(parameters);
            // An empty array still sends a post whose ImageData value is empty.
            if ( imageData.mBitmapDataArray.size() > 0) {
                String imageString =  "ImageData=" + imageData.mBitmapDataArray.get(0);
                parameters.put("postimage", imageString);
            }
            else {
                String imageString = "ImageData=";
                parameters.put("postimage", imageString);
            }

            httpThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpThread.setListener(new BlockSendImageDataListener());
            NetCommand netCommand = new NetCommand(httpThread);
            netCommand.sendQuery("virdamagereportphoto", parameters);
            return;
        } catch(Exception e) {
            CCSLog.d("CCS", "ERROR:"+e.toString());
            if(isSendEmail("encode image exception")) UiUtils.sendEmail("encode image exception");
            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            httpThread = null;
            currentVir = null;
            localImageData = null;
        }
    }

    /**
     * First of the two insert requests (PTI1). It sends the TS record from toTS(vir, 0), then the
     * record's Insert XML, closed with </Event>. VirHandler copies the server's virvehicleid onto
     * currentVir, and BlockPTINetDataListener(true) then calls sendPtiFinish.
     */
    public void sendPti(VIRVehicle vir) {
        try {
            stringUtils.Log_This("sendPti --- send first VIR" );
            StringBuffer xmlData = new StringBuffer();
            xmlData.append(VIRManager.getInstance().toTS(vir, 0).generateQueryXml(false));
            xmlData.append(vir.generateXml(true, "Insert"));
            xmlData.append("\n</Event>");

            final Hashtable parameters = new Hashtable();
            parameters.put("postxml", xmlData.toString());
            // A missing TimesheetID or TripID is sent as 0. An empty driver is left out here, so
            // setDefaultValue fills it from settings.
            if (!TextUtils.isEmpty(vir.timesheetID)) parameters.put("TimesheetID", vir.timesheetID);
            else parameters.put("TimesheetID", "0");
            if (!TextUtils.isEmpty(vir.driverNumber)) parameters.put("driver", vir.driverNumber);
            if (!TextUtils.isEmpty(vir.tripID)) parameters.put("TripID", vir.tripID);
            else parameters.put("TripID", "0");
            setDefaultValue(parameters);

            httpThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpThread.setRecordsHandler(new VirHandler());
            httpThread.setListener(new BlockPTINetDataListener(true));

            NetCommand netCommand = new NetCommand(httpThread);

            netCommand.sendQuery("PTI1", parameters);

        }
        catch( Exception e )
        {
            stringUtils.Log_This(  "sendPti --- exception"+e.toString() );
            if(isSendEmail("sendPti --- exception")) UiUtils.sendEmail("Communication Service sendPti: exception"+e.toString());
            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            httpThread = null;
            currentVir = null;
            localImageData = null;
        }
    }
    /**
     * Adds the fields every request carries. SerialNumber and driver are added only when the
     * caller has not set them, so per-request values such as a batch's DriverID take priority. The
     * driver falls back to the driverNumber preference, which may be an empty string. ver and lang
     * are always overwritten. Callers must therefore put their own driver before calling this.
     */
    private void setDefaultValue(Hashtable param){
        if (!TextUtils.isEmpty(Configuration.getInstance(mContext).getDevicePIN())&& !param.containsKey("SerialNumber"))
            param.put("SerialNumber", Configuration.getInstance(mContext).getDevicePIN());
        if (!param.containsKey("driver")) {
            //Read setting from the configuration file
            SharedPreferences setting = mContext.getSharedPreferences("com.velterex.ccstrack.setting", MODE_MULTI_PROCESS);
            String driver = setting.getString("driverNumber", "");
            param.put("driver", driver);
        }


        param.put("ver", Utils.getAPPVersion(mContext));
        param.put("lang", "E");
    }
    /**
     * Second insert request (PTI0), built from toTS(vir, 1) and the record's XML with false as the
     * first argument. Its success records the insert in virServerListLocal as action type 0 and
     * continues with sendDamageReport.
     */
    public void sendPtiFinish(VIRVehicle vir) {
        try {
            stringUtils.Log_This(  "sendPti --- send finish VIR" );
            TSRecord tsRecord = VIRManager.getInstance().toTS(vir, 1);
            StringBuffer xmlData = new StringBuffer();
            xmlData.append(tsRecord.generateQueryXml(false));
            xmlData.append(vir.generateXml(false, "Insert"));
            xmlData.append("\n</Event>");

            final Hashtable parameters = new Hashtable();
            parameters.put("postxml", xmlData.toString());
            if (!TextUtils.isEmpty(vir.timesheetID)) parameters.put("TimesheetID", vir.timesheetID);
            else parameters.put("TimesheetID", "0");
            if (!TextUtils.isEmpty(vir.driverNumber)) parameters.put("driver", vir.driverNumber);
            if (!TextUtils.isEmpty(vir.tripID)) parameters.put("TripID", vir.tripID);
            else parameters.put("TripID", "0");
            setDefaultValue(parameters);

            httpThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpThread.setRecordsHandler(new VirHandler());
            httpThread.setListener(new BlockPTINetDataListener(false));

            NetCommand netCommand = new NetCommand(httpThread);

            netCommand.sendQuery("PTI0", parameters);

        }
        catch( Exception e )
        {

            stringUtils.Log_This(  "sendPtiFinish --- exception"+e.toString() );
            if(isSendEmail("sendPtiFinish --- exception")) UiUtils.sendEmail("Communication Service sendPtiFinish: exception"+e.toString());
            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            httpThread = null;
            currentVir = null;
            localImageData = null;
        }
    }

    /**
     * Sends UpdateInspection for a record that has a server ID, using the TS record from toTS(vir,
     * 2) and the Update XML. Without an ID, the record is removed from the local list and
     * mDataChanged is set; sendLocalVir calls this only after resolving the ID. On success,
     * BlockNetDataListener(true) records action type 1 with updateActionTime.
     */
    public void sendUpdateVir(VIRVehicle vir) {

        if (TextUtils.isEmpty(vir.VIRVehicleID)) {//can not do the update task, so delete the data
            virListLocal.mLocalVirList.remove(vir);
            mDataChanged = true;
            stringUtils.Log_This(  "sendUpdateVir --- cannot find VIRVehicleID and delete it" );
            resetAndStartNewLoop();
            return;
        }
        try {
            StringBuffer xmlData = new StringBuffer();

            xmlData.append(VIRManager.getInstance().toTS(vir, 2).generateQueryXml(false));
            xmlData.append(vir.generateXml(true, "Update"));
            xmlData.append("\n</Event>");
            final Hashtable parameters = new Hashtable();
            parameters.put("postxml", xmlData.toString());
            parameters.put("TimesheetID", vir.timesheetID);
            if (!TextUtils.isEmpty(vir.driverNumber)) parameters.put("driver", vir.driverNumber);
            parameters.put("TripID", vir.tripID);
            setDefaultValue(parameters);

            httpThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpThread.setListener(new BlockNetDataListener(true));

            // InspectionID is put after setDefaultValue. That method does not touch this key, so
            // the order has no effect.
            parameters.put("InspectionID", vir.VIRVehicleID);
            NetCommand netCommand = new NetCommand(httpThread);
            netCommand.sendQuery("UpdateInspection", parameters);
        }
        catch( Exception e )
        {
            stringUtils.Log_This(  "sendUpdateVir --- exception"+e.toString() );
            if(isSendEmail("sendUpdateVir --- exception")) UiUtils.sendEmail("Communication Service sendUpdateVir: exception"+e.toString());
            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            httpThread = null;
            currentVir = null;
            localImageData = null;
        }
    }

    /**
     * DeleteInspection needs only the IDs, with no XML. On success, BlockNetDataListener(false)
     * records action type 2 with deleteActionTime.
     */
    public void sendDeleteVir(VIRVehicle vir) {

        if (TextUtils.isEmpty(vir.VIRVehicleID)) {//can not do the delete task, so delete the data
            virListLocal.mLocalVirList.remove(vir);
            mDataChanged = true;
            stringUtils.Log_This(  "sendDeleteVir --- cannot find VIRVehicleID and delete it" );
            resetAndStartNewLoop();
            return;
        }
        try {
            final Hashtable parameters = new Hashtable();
            parameters.put("TimesheetID", vir.timesheetID);
            if (!TextUtils.isEmpty(vir.driverNumber)) parameters.put("driver", vir.driverNumber);
            parameters.put("TripID", vir.tripID);
            parameters.put("InspectionID", vir.VIRVehicleID);
            setDefaultValue(parameters);

            httpThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpThread.setListener(new BlockNetDataListener(false));

            NetCommand netCommand = new NetCommand(httpThread);
            netCommand.sendQuery("DeleteInspection", parameters);
        }
        catch( Exception e )
        {
            stringUtils.Log_This(  "sendDeleteVir --- exception"+e.toString() );
            if(isSendEmail("Communication Service sendDeleteVir: exception")) UiUtils.sendEmail("Communication Service sendDeleteVir: exception"+e.toString());
            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            httpThread = null;
            currentVir = null;
            localImageData = null;
        }
    }

    /**
     * Entry point of the report chain, reached from sendLocalVir or after a successful insert. It
     * re-checks the flags and the server list, then loads the LocalImageData stored in
     * localDamagedReportFile. If an image ID is stored or found by lookImageID, it sends the
     * images directly; otherwise it sends the report first to obtain the ID. Every exit that sends
     * nothing calls resetAndStartNewLoop, so the next tick can continue.
     */
    private void sendDamageReport(VIRVehicle vir) {

        if (!vir.sendReport || TextUtils.isEmpty(vir.localDamagedReportFile)) { //have no photo, so not continue
            resetAndStartNewLoop();
            return;
        }
        boolean isReportSendVIR = VIRServerManager.isReportSentVIR(vir, virServerListLocal);
        if (isReportSendVIR){ //check damage file is sent or not
            resetAndStartNewLoop();
            return;
        }

        if (TextUtils.isEmpty(vir.VIRVehicleID)){
            vir.VIRVehicleID = VIRServerManager.lookVIRID(vir, virServerListLocal);
        }

        // Unlike the continue in sendLocalVir, this path removes a record with no server ID from
        // the in-memory list.
        if (TextUtils.isEmpty(vir.VIRVehicleID)) {//can not do the report task, so delete the data
            virListLocal.mLocalVirList.remove(vir);
            resetAndStartNewLoop();
            return;
        }

        stringUtils.Log_This("sendDamageReport --- sendDamageReport function");

        if (!TextUtils.isEmpty(vir.localDamagedReportFile)) {
            stringUtils.Log_This(  "sendDamageReport --- damage report: "+vir.localDamagedReportFile );
            Object damageReportLoad = VIRManager.getInstance().readVirReportToLocal(vir.localDamagedReportFile);
            if (damageReportLoad != null){
                localImageData = (LocalImageData) damageReportLoad;
                if (TextUtils.isEmpty(localImageData.imageID))
                    localImageData.imageID = VIRServerManager.lookImageID(vir, virServerListLocal);
                if (!TextUtils.isEmpty(localImageData.imageID)) {
                    // A report whose image list is already empty is treated as done: its file is
                    // deleted and the field cleared. Nothing is added to virServerListLocal in
                    // this case.
                    if (localImageData.mBitmapDataArray.size() == 0) {
                        stringUtils.Log_This(  "sendDamageReport --- no damage report" );
                        VIRManager.deleteVirReportToLocal(vir.localDamagedReportFile);
                        vir.localDamagedReportFile = "";
                        resetAndStartNewLoop();
                        return;
                    }

                    localImageData.virID = vir.VIRVehicleID;
                    localImageData.localImageName = vir.localDamagedReportFile;
                    stringUtils.Log_This(  "sendDamageReport --- directly send image report" );
                    sendImage(localImageData);


                    /* release the function, so wait the result*/
                  return;
                } else { //no image ID yet, so send the report first
                    localImageData.virID = vir.VIRVehicleID;
                    localImageData.localImageName = vir.localDamagedReportFile;
                    stringUtils.Log_This(  "sendDamageReport --- send report" );
                    sendReport(localImageData);

                    /* release the function, so wait the result*/
                    return;
                }
            } else {
                // An unreadable report file is deleted and the field cleared, so later passes no
                // longer see a report for this record.
                stringUtils.Log_This(  "sendDamageReport --- no object read from file, damage report: "+vir.localDamagedReportFile );
                VIRManager.deleteVirReportToLocal(vir.localDamagedReportFile);
                vir.localDamagedReportFile = "";
                resetAndStartNewLoop();
                return;
            }
        }
        resetAndStartNewLoop();
    }

    /**
     * Clears only currentVir and localImageData; the listeners clear httpThread. With all three
     * null, the next sendLocalVir call passes its busy check and starts a new walk.
     */
    private void resetAndStartNewLoop() {
        stringUtils.Log_This("resetAndStartNewLoop");
        currentVir = null;
        localImageData = null;
    }

    /**
     * Follows the virdamagereport request. On error, the record is dropped and the chain state
     * cleared. On a clean finish with an empty image list, it records the report as done (action
     * type 3, with the image ID that DamagedIDHandler filled in) and deletes the report file.
     * Otherwise it starts sendImage for the first image.
     */
    class SubmitReportBlockNetDataListener implements HttpThreadListener {
        boolean mReportError = false;
        @Override
        public void connecting(String message) {

        }

        @Override
        public void connected(String host, int port, String message) {

        }

        @Override
        public void disconnected(String message) {

        }

        @Override
        public void error(String message) {
            mReportError = true;
            stringUtils.Log_This(  "Receive error message:" + message );
            if(isSendEmail(message)) UiUtils.sendEmail("Communication background service, send damage report error from server");
            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            currentVir = null;
            localImageData = null;
            httpThread = null;
        }

        @Override
        public void terminated() {
            //  now loop to send image data
            httpThread = null;
            // The flag keeps a terminated call that comes after error from advancing the chain
            // again.
            if (!mReportError){//no error on send report, so we start to send image
                mDataChanged =true;
                if (localImageData != null) {
                    if (localImageData.mBitmapDataArray.size() == 0) {
                        VIRManager.deleteVirReportToLocal(localImageData.localImageName);
                        if (currentVir != null){
                            VirServerSendingData mServerImg = new VirServerSendingData();
                            mServerImg.mVIRDateTime = currentVir.VIRLocalID;
                            mServerImg.actionType = 3;
                            mServerImg.imageFileName = currentVir.localDamagedReportFile;
                            mServerImg.VIRVehicleID = currentVir.VIRVehicleID;
                            mServerImg.sentLocal = true;
                            mServerImg.mImageID = localImageData.imageID;
                            virServerListLocal.mLocalVirList.add(mServerImg);
                        }
                        resetAndStartNewLoop();
                        return;
                    } else {  // still images, continue to send it
                        sendImage(localImageData);
                        return;
                    }
                }
                else {
                    resetAndStartNewLoop();
                }
            }
        }

        @Override
        public void parsed() {

        }
    }
    /**
     * Follows each virdamagereportphoto request. Success removes the sent image at index 0, then
     * either sends the next image or, when none is left, deletes the report file and records
     * action type 3. Example: three images take three requests, and after the third the list is
     * empty and the entry is added.
     */
    public class BlockSendImageDataListener implements HttpThreadListener {
        boolean mErrorFound = false;
        @Override
        public void connecting(String message) {

        }

        @Override
        public void connected(String host, int port, String message) {

        }

        @Override
        public void disconnected(String message) {

        }

        @Override
        public void error(String message) {
            mErrorFound = true;
            stringUtils.Log_This(  "Receive error message:" + message );
            if(isSendEmail(message)) UiUtils.sendEmail("Error information from background communication server");

            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            localImageData = null;
            currentVir = null;
            httpThread = null;
        }

        @Override
        public void terminated() {
            httpThread = null;
            if (!mErrorFound) {
                mDataChanged = true;
                if (localImageData != null) {
                    if (localImageData.mBitmapDataArray.size() > 0)
                        localImageData.mBitmapDataArray.remove(0);
                    if (localImageData.mBitmapDataArray.size() == 0) {
                        VIRManager.deleteVirReportToLocal(localImageData.localImageName);
                        if (currentVir != null) {
                            VirServerSendingData mServerImg = new VirServerSendingData();
                            mServerImg.mVIRDateTime = currentVir.VIRLocalID;
                            mServerImg.actionType = 3;
                            mServerImg.imageFileName = currentVir.localDamagedReportFile;
                            mServerImg.VIRVehicleID = currentVir.VIRVehicleID;
                            mServerImg.mImageID = localImageData.imageID;
                            mServerImg.sentLocal = true;
                            virServerListLocal.mLocalVirList.add(mServerImg);
                        }
                        resetAndStartNewLoop();
                    } else {  // still images
                        sendImage(localImageData);
                    }
                }
                else{
                    resetAndStartNewLoop();
                }
            }
        }

        @Override
        public void parsed() {

        }
    }

    /**
     * Used for both insert requests, with mFistTime selecting the step. After PTI1 it sends PTI0
     * for the same currentVir. After PTI0 it records action type 0 with insertActionTime and moves
     * on to the damage report, keeping currentVir set so that sendLocalVir stays busy.
     */
    class BlockPTINetDataListener implements HttpThreadListener {
        boolean mErrorFound = false;
        boolean mFistTime = true;
        public BlockPTINetDataListener(boolean fisttime) {
            mErrorFound = false;
            mFistTime = fisttime;
        }

        @Override
        public void connecting(String message) {

        }

        @Override
        public void connected(String host, int port, String message) {

        }

        @Override
        public void disconnected(String message) {
        }

        @Override
        public void error(String message) {
            mErrorFound = true;
            if(isSendEmail(message)) UiUtils.sendEmail("Error information from Communication server");
            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            stringUtils.Log_This( "Receive error message:" + message );

            localImageData = null;
            currentVir = null;
            httpThread = null;
        }

        @Override
        public void terminated() {
            httpThread = null;
            if (!mErrorFound) {
                if (mFistTime) {
                    sendPtiFinish(currentVir);

                    /* release the function, so wait the result*/
                    return;
                }

                mDataChanged = true;
                if (currentVir != null) {
                    VirServerSendingData mServerImg = new VirServerSendingData();
                    mServerImg.mVIRDateTime = currentVir.VIRLocalID;
                    mServerImg.actionType = 0;
                    mServerImg.actionTime = currentVir.insertActionTime;
                    mServerImg.VIRVehicleID = currentVir.VIRVehicleID;
                    mServerImg.sentLocal = true;
                    virServerListLocal.mLocalVirList.add(mServerImg);
                    sendDamageReport(currentVir);

                    /* release the function, so wait the result*/
                    return;
                }
            }
        }

        @Override
        public void parsed() {

        }
    }
    /**
     * Shared by update and delete. mUpdate picks the action type (1 or 2) and which action time is
     * stored. Unlike the other VIR listeners, terminated always ends with resetAndStartNewLoop,
     * error or not.
     */
    class BlockNetDataListener implements HttpThreadListener {
        boolean mErrorFound = false;
        boolean mUpdate = true;
        public BlockNetDataListener(Boolean update) {
            mErrorFound = false;
            mUpdate = update;
        }

        @Override
        public void connecting(String message) {

        }

        @Override
        public void connected(String host, int port, String message) {

        }

        @Override
        public void disconnected(String message) {
            httpThread = null;
        }

        @Override
        public void error(String message) {
            mErrorFound = true;
            stringUtils.Log_This("Receive error message:" + message);
            if(isSendEmail(message)) UiUtils.sendEmail("Error information from Communication server");

            if (currentVir != null && virListLocal != null)
                virListLocal.mLocalVirList.remove(currentVir);
            httpThread = null;
            currentVir = null;
            localImageData = null;
        }

        @Override
        public void terminated() {
            httpThread = null;
            if (!mErrorFound) {
                mDataChanged = true;
                if (currentVir != null) {
                    VirServerSendingData mServerImg = new VirServerSendingData();
                    mServerImg.mVIRDateTime = currentVir.VIRLocalID;
                    mServerImg.actionType = (mUpdate)?1:2;
                    mServerImg.actionTime = (mUpdate)?currentVir.updateActionTime:currentVir.deleteActionTime;
                    mServerImg.VIRVehicleID = currentVir.VIRVehicleID;
                    mServerImg.sentLocal = true;
                    virServerListLocal.mLocalVirList.add(mServerImg);
                }
            }

            resetAndStartNewLoop();
        }

        @Override
        public void parsed() {

        }
    }

    /**
     * Reads damageid from VIRDMG records into localImageData.imageID, which sendImage later sends
     * as dmgrepid. It relies on sendDamageReport having set localImageData before sendReport runs.
     */
    public class DamagedIDHandler extends RecordsHandler {
        public boolean processDataRec(Hashtable record, String tableName) throws Exception {
            if( tableName.equalsIgnoreCase("VIRDMG") )
            {
                localImageData.imageID = HashtableUtils.safeGetStr(record, "damageid");
            }
            return true;
        }
    }
    /**
     * Copies virvehicleid from VIR records onto currentVir. The later update, delete and report
     * steps need this ID.
     */
    public class VirHandler extends RecordsHandler {
        public boolean processDataRec(Hashtable record, String tableName) throws Exception {

            if( tableName.equalsIgnoreCase("VIR") )
            {
                if( currentVir != null )
                {
                    currentVir.VIRVehicleID = HashtableUtils.safeGetStr(record, "virvehicleid");
                }
            }

            return true;
        }
    }

    /**
     * Turns each COMMUNICATIONITEM record into a NewsInfo with saved and temp paths and appends it
     * to mServerNewsList, which queryNews cleared just before the request. Items with a negative
     * size, or whose paths resolve outside their folder, are left out. A SizeInBytes that is not a
     * number makes Long.valueOf throw NumberFormatException out of this method.
     */
    public class NewsHandler extends RecordsHandler {
        public boolean processDataRec(Hashtable record, String tableName) throws Exception {
            if( tableName.equalsIgnoreCase("COMMUNICATIONITEM") )
            {
                NewsInfo newsInfo = new NewsInfo();
                newsInfo.Title = HashtableUtils.safeGetStr(record, "Title");
                newsInfo.Type= HashtableUtils.safeGetStr(record, "Type");
                newsInfo.DateUpload = HashtableUtils.safeGetStr(record, "DateUpload");
                newsInfo.FileName = HashtableUtils.safeGetStr(record, "FileName");
                newsInfo.SizeInBytes = Long.valueOf(HashtableUtils.safeGetStr(record, "SizeInBytes"));
                newsInfo.SavedFileName = getSavedNewsFile(newsInfo);
                newsInfo.SavedTempFileName = getSavedTempNewsFile(newsInfo);
                if (newsInfo.SizeInBytes >= 0L
                        && isInNewsFolder(newsInfo, newsInfo.SavedFileName)
                        && isInNewsFolder(newsInfo, newsInfo.SavedTempFileName))
                    mServerNewsList.mLocalNewsList.add(newsInfo);
            }
            return true;
        }
    }

    /**
     * Appends one Base64 chunk from a READCOMFILE record's partialimg field to the temp file of
     * currentNews. startPoint then advances by the decoded byte count, which sets readpos for the
     * next request. An empty chunk changes nothing. On a write failure startPoint is not advanced,
     * so the same range is requested again.
     */
    public class NewsDataHandler extends RecordsHandler {
        public boolean processDataRec(Hashtable record, String tableName) throws Exception {
            if( tableName.equalsIgnoreCase("READCOMFILE") )
            {
                String partialData= HashtableUtils.safeGetStrWithCase(record, "partialimg");
                if (partialData == null || partialData.isEmpty())
                    return true;

                byte[] image = Base64.decode(partialData, Base64.DEFAULT);
                File fl = new File(currentNews.SavedTempFileName);
                if((fl.exists()) == false) {
                    try {
                        fl.createNewFile();
                    }catch (IOException e) {
                        stringUtils.Log_This(  "NewsDataHandler create new file exception:" + e.toString() );
                    }
                }
                try {
                    // Opened in append mode, so chunks pile up in the order of the requests.
                    FileOutputStream fos = new FileOutputStream(fl, true);
                    fos.write(image, 0, image.length);
                    fos.close();
                    currentNews.startPoint +=  image.length;
                }catch (IOException e) {
                    stringUtils.Log_This(  "NewsDataHandler write file exception:" + e.toString() );
                    e.printStackTrace();
                }
                catch (Exception e) {
                    stringUtils.Log_This(  "NewsDataHandler write file exception:" + e.toString() );
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    /**
     * Follows the GetComlist query. On success it stamps updateTime, which starts the 5-hour
     * reload window in sendNewsQuery, and runs loopExistedFile to match the new list against
     * storage. httpNewsThread is cleared either way.
     */
    class NewsBlockNetDataListener implements HttpThreadListener {
        Context mContext;
        boolean mErrorFound = false;
        public NewsBlockNetDataListener(Context context) {
            mContext = context;
        }

        @Override
        public void connecting(String message) {
            CCSLog.d("CCS", "connecting to get news list");
        }

        @Override
        public void connected(String host, int port, String message) {
            CCSLog.d("CCS", "connected to get news list ");
        }

        @Override
        public void disconnected(String message) {
            httpThread = null;
        }

        @Override
        public void error(String message) {
            mErrorFound = true;
            stringUtils.Log_This(  "NewsBlockNetDataListener error:"+message );
            CCSLog.d("CCS", "ERROR:"+message);
            httpNewsThread = null;
        }

        @Override
        public void terminated() {
            //save to local
            if (!mErrorFound){
                mServerNewsList.updateTime = DateUtilsEx.getUTCTime();
                stringUtils.Log_This(  "NewsBlockNetDataListener loop files" );
                loopExistedFile();
            }
            httpNewsThread = null;
        }

        @Override
        public void parsed() {

        }
    }

    /**
     * Follows each ReadComFile chunk request. When startPoint has reached SizeInBytes, the temp
     * file is renamed to its saved name and the item is marked downloaded. Otherwise nothing
     * changes, and the next news tick asks for the following chunk. On error, the item is removed
     * from mServerNewsList, so it is not fetched again until the list is reloaded.
     */
    class NewsDataBlockNetDataListener implements HttpThreadListener {
        Context mContext;
        boolean mErrorFound = false;
        public NewsDataBlockNetDataListener(Context context) {
            mContext = context;
        }

        @Override
        public void connecting(String message) {
            CCSLog.d("CCS", "connecting to get news data");
        }

        @Override
        public void connected(String host, int port, String message) {
            CCSLog.d("CCS", "connected to get news data");
        }

        @Override
        public void disconnected(String message) {
            httpThread = null;
        }

        @Override
        public void error(String message) {
            if (currentNews != null)
                mServerNewsList.mLocalNewsList.remove(currentNews);
            mErrorFound = true;
            stringUtils.Log_This(  "NewsDataBlockNetDataListener error:"+message );
            CCSLog.d("CCS", "ERROR:"+message);
            // Only the throttle state is updated here; no email is sent for chunk errors.
            isSendEmail(message);
            currentNews = null;
            httpNewsThread = null;
        }

        @Override
        public void terminated() {
            //save to local
            if (!mErrorFound){
                // Example: SizeInBytes 250000 and startPoint 250000 after the last chunk means the
                // download is complete.
                if (currentNews.SizeInBytes <= currentNews.startPoint){
                    currentNews.isDownload = true;
                    renameTempToSave(currentNews);
                    if (currentNews.Type.compareToIgnoreCase("apk") != 0){  //apk files are not kept in the saved news list
                        mSaveNewsList.mLocalNewsList.add(currentNews);
                        SaveNewsListToLocal();
                    }
                    stringUtils.Log_This(  "NewsDataBlockNetDataListener finish file download" );
                }
            }
            currentNews = null;
            httpNewsThread = null;
        }

        @Override
        public void parsed() {

        }
    }

    /**
     * Moves the finished temp download onto its saved name. Both paths lie in the same folder, as
     * built by getSavedNewsFile and getSavedTempNewsFile.
     */
    private void renameTempToSave(NewsInfo news){
        stringUtils.Log_This("renameTempToSave rename file");
        File tmpFile = new File(news.SavedTempFileName);
        File savedFile = new File(news.SavedFileName);
        tmpFile.renameTo(savedFile);
    }


    /**
     * Writes mSaveNewsList to radius/news/newslist.obj on external storage. The .obj suffix keeps
     * clearNewsFolder from deleting it.
     */
    private void SaveNewsListToLocal(){
        stringUtils.Log_This(  "SaveNewsListToLocal" );
        String saveFileName = "";
        String saveFolder =  Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "radius" + File.separator + "news"+File.separator;
        saveFileName = saveFolder + "newslist.obj";
        DataStorage.saveObjectToExtFile(saveFileName, mSaveNewsList);
    }


    /**
     * Loads a ScannedDocumentLocal from the named file in the timesheet folder into the static
     * mScannedDocumentLocal. A null result, a wrong type or any other exception leaves it null,
     * which CheckTimesheet treats as unreadable.
     */
    public void readDocumentFromLocal(String objFilename) {
        CCSLog.d("CCS", "mScannedDocumentLocal");
        try {
            String dataFileSrc= Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "radius" + File.separator + "timesheet"+File.separator;
            String dataFile=dataFileSrc+objFilename;
            Object obj = DataStorage.getObjectFromExtFile(dataFile);
            if (obj != null) {
                CCSLog.d("CCS", "readNewsFromLocal read data");
                mScannedDocumentLocal = (ScannedDocumentLocal) obj;
            } else {
                mScannedDocumentLocal = null;
                CCSLog.d("CCS", "readNewsFromLocal read data is null");
            }
        } catch (Exception e) {
            mScannedDocumentLocal = null;
            CCSLog.d("CCS", "readNewsFromLocal exception:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds mSaveNewsList from what is on storage after a fresh list arrives. A saved file of
     * exactly SizeInBytes counts as done, and its temp file is removed. A saved file of another
     * size is deleted. With no saved file, a temp file sets startPoint to its length so the
     * download resumes, and it is renamed if it already holds the full size. Then the list is
     * saved and unknown files are swept from the news folder.
     */
    private void loopExistedFile() {

        if (mServerNewsList == null || mServerNewsList.mLocalNewsList.size() == 0) {
            stringUtils.Log_This(  "mServerNewsList is null or size is zero" );
            return;
        }

        mSaveNewsList.mLocalNewsList.clear();
        try {
            stringUtils.Log_This(  "Start to loop exist download files" );
            for (int index=0 ; index < mServerNewsList.mLocalNewsList.size(); index++){
                NewsInfo tmpNewsLM = mServerNewsList.mLocalNewsList.get(index);
                // Every item starts as not downloaded, so only what is verified below counts.
                tmpNewsLM.isDownload = false;
                stringUtils.Log_This(  "File Name:"+tmpNewsLM.FileName);
                File lF = new File(tmpNewsLM.SavedFileName);
                if  ((lF.exists()) == true) {
                    stringUtils.Log_This(  "File download" );
                    // Example: with 5000 bytes on the server and 4800 on storage, the saved file
                    // is deleted. The item stays not downloaded and is fetched again by later
                    // ticks from its startPoint.
                    if (lF.length() == tmpNewsLM.SizeInBytes){
                        stringUtils.Log_This(  "The file is the same size as server side" );
                        tmpNewsLM.isDownload = true;
                        //save to list
                        File lTmp = new File(tmpNewsLM.SavedTempFileName);
                        if (lTmp.exists())
                            lTmp.delete();
                        mSaveNewsList.mLocalNewsList.add(tmpNewsLM);
                    } else {
                        stringUtils.Log_This(  "File has the different size as server" );
                        lF.delete();
                        stringUtils.Log_This(  "File deleted since different size as server" );
                    }
                }
                else{
                    //check the temp file size; if fully downloaded, rename it and save to the list
                    File lTmp = new File(tmpNewsLM.SavedTempFileName);
                    if  ((lTmp.exists()) == true) {
                        stringUtils.Log_This(  "local temp File is downloaded" );
                        tmpNewsLM.startPoint = lTmp.length();
                        if ((tmpNewsLM.startPoint >= tmpNewsLM.SizeInBytes )){
                            stringUtils.Log_This(  "local temp File is downloaded, sized is ok" );
                            tmpNewsLM.isDownload = true;
                            //rename to save
                            renameTempToSave(tmpNewsLM);
                            //save to list
                            mSaveNewsList.mLocalNewsList.add(tmpNewsLM);
                        }
                    }
                }
            }

            stringUtils.Log_This(  "Save the news list to local" );
            SaveNewsListToLocal();
            //delete files in the news folder that are no longer in the server list
            clearNewsFolder();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if(isSendEmail("loop existed news file exception")) UiUtils.sendEmail("loop existed news file exception:"+ex.toString());
        }
    }

    /**
     * Deletes plain files in radius/news whose names match neither <FileName>.<Type> nor
     * _<FileName>.<Type> of any listed item, ignoring case. .obj files and subfolders are kept,
     * and the update folder is never swept. Files are collected first and deleted after the scan.
     */
    private void clearNewsFolder(){
        if (mServerNewsList == null && mServerNewsList.mLocalNewsList.size() == 0) {
            return;
        }
        String fileFolder =  Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "radius" + File.separator + "news"+File.separator;
        File filePath = new File(fileFolder);
        File[] files = filePath.listFiles();
        if ( files == null ) {
            return ;
        }
        ArrayList<File> deleteFileList = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File fileT = files[i];
            boolean bFound = false;
            if (fileT.isDirectory()) {
                continue;
            } else {
                String filename = fileT.getName();
                if (filename.endsWith(".obj")) //find obj
                {
                    continue;
                }
                else{
                    for (int index = 0; index < mServerNewsList.mLocalNewsList.size(); index++) {
                        NewsInfo newsInfo = mServerNewsList.mLocalNewsList.get(index);
                        if (filename.equalsIgnoreCase(newsInfo.FileName+"."+newsInfo.Type) || filename.equalsIgnoreCase("_"+newsInfo.FileName+"."+newsInfo.Type)){
                            bFound = true;
                            break;
                        }
                    }
                    if (!bFound){
                        deleteFileList.add(fileT);
                    }
                }
            }
        }
        if (deleteFileList.size() > 0){
            for (File fTmp: deleteFileList){
                fTmp.delete();
            }
        }
    }

    /**
     * Requests the item list (GetComlist) for the driverNumber stored in shared settings. Without
     * a driver number nothing is sent and the list stays as it was. The server list is emptied
     * first, so NewsHandler rebuilds it from the reply.
     */
    private void queryNews() {

        try {
            SharedPreferences setting = mContext.getSharedPreferences("com.velterex.ccstrack.setting", MODE_MULTI_PROCESS);
            String driver = setting.getString("driverNumber", "");
            if (TextUtils.isEmpty(driver)){
                stringUtils.Log_This(  "queryNews driver number is null" );
                return;
            }
            mServerNewsList.mLocalNewsList.clear();
            final Hashtable parameters = new Hashtable();

            httpNewsThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpNewsThread.setRecordsHandler(new NewsHandler());
            httpNewsThread.setListener( new NewsBlockNetDataListener(this));
            parameters.put("driver", driver);
            NetCommand netCommand = new NetCommand(httpNewsThread);

            netCommand.sendQuery("GetComlist", parameters);
        }
        catch( Exception e )
        {

            stringUtils.Log_This(  "queryNews error:"+e.getMessage() );
            CCSLog.d("CCS", "queryNews ERROR:"+e.getMessage());
            httpNewsThread = null;
        }
    }

    /**
     * Requests one chunk of file fName, starting at byte readpos, for the stored driver. Without a
     * driver number it returns before setting httpNewsThread, so the next tick tries again.
     */
    private void queryNewsData(String fileName, long readPos) {
        try {
            SharedPreferences setting = mContext.getSharedPreferences("com.velterex.ccstrack.setting", MODE_MULTI_PROCESS);
            String driver = setting.getString("driverNumber", "");
            if (TextUtils.isEmpty(driver)){
                stringUtils.Log_This(  "queryNewsData driver number is null" );
                return;
            }
            final Hashtable parameters = new Hashtable();
            httpNewsThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpNewsThread.setRecordsHandler(new NewsDataHandler());
            httpNewsThread.setListener( new NewsDataBlockNetDataListener(this));
            stringUtils.Log_This(  "queryNewsData File name:"+fileName );
            stringUtils.Log_This(  "queryNewsData readpos:"+String.valueOf(readPos) );
            parameters.put("fName", fileName);
            parameters.put("readpos", String.valueOf(readPos));
            parameters.put("driver", driver);
            NetCommand netCommand = new NetCommand(httpNewsThread);
            netCommand.sendQuery("ReadComFile", parameters);
        }
        catch( Exception e )
        {
            stringUtils.Log_This(  "queryNewsData error:"+e.getMessage() );
            CCSLog.d("CCS", "queryNewsData ERROR:"+e.getMessage());
            httpNewsThread = null;
        }
    }


    /**
     * Uploads currentDocument as a JPEG page through submittimesheetimage. The encoded image is
     * cached in reserveString1, so a retry does not decode the file again. A document that yields
     * no image has its file deleted and is marked sent. The trip date comes from the batch's
     * reserveString when it parses as a number of at least 20180101; otherwise today's date in
     * yyyyMMdd form is used.
     */
    private void sendTimeSheet(){

        if(currentDocument == null) {
            return;
        }

        try {
            stringUtils.Log_This("sendTimeSheet --- start to send document");

            Bitmap bitmap = null;
            Bitmap resizeBitmap = null;
            Bitmap bmp565 = null;
            // Decoding happens only when nothing is cached. BitmapFactory.decodeFile returns null
            // for a missing or non-image file.
            if (TextUtils.isEmpty(currentDocument.reserveString1) && !TextUtils.isEmpty(currentDocument.FileName)){
                bitmap = BitmapFactory.decodeFile(currentDocument.FileName);
            }
            if (bitmap != null) {   // a file that is no picture is dropped below
                // scale the page to 1100 x 1425
                resizeBitmap = Bitmap.createScaledBitmap(bitmap, 1100, 1425, true);
                // The scaling ignores the page's aspect ratio. The result is copied to RGB_565,
                // compressed as JPEG at quality 100, Base64-encoded and then URL-encoded. All
                // three bitmaps are recycled right after to free their memory.
                bmp565 = resizeBitmap.copy(Bitmap.Config.RGB_565, true);
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp565.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                final String strBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                currentDocument.reserveString1 = URLEncoder.encode(strBase64, "utf-8");
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
                if (resizeBitmap != null && !resizeBitmap.isRecycled())
                    resizeBitmap.recycle();
                if (bmp565 != null && !bmp565.isRecycled())
                    bmp565.recycle();
            }

            if (TextUtils.isEmpty(currentDocument.reserveString1)){
                stringUtils.Log_This("sendTimeSheet --- cannot generate bitmap");
                if (FileUtils.isFileExisted(currentDocument.FileName))
                    FileUtils.deleteFile(currentDocument.FileName);
                currentDocument.isSend = true;
                currentDocument = null;
                return;
            }

            final Hashtable parameters = new Hashtable();
            String imageString =  "ImageData=" + currentDocument.reserveString1;

            parameters.put("postimage", imageString);
            if (!TextUtils.isEmpty(mScannedDocumentLocal.DriverID))
                parameters.put("driver", mScannedDocumentLocal.DriverID);
            if (!TextUtils.isEmpty(mScannedDocumentLocal.SerialNumber))
                parameters.put("SerialNumber", mScannedDocumentLocal.SerialNumber);

            // Example: a reserveString of 20190312 is kept. A value of 20171231 or abc is cleared,
            // since a parse failure leaves dateNum at 0, and is then replaced by today's date.
            String timesheetID = mScannedDocumentLocal.reserveString;
            if (!TextUtils.isEmpty(timesheetID)){
                int dateNum = 0;
                try{
                    dateNum = Integer.parseInt(timesheetID);
                }catch(NumberFormatException e) {
                    System.out.println("Could not parse trip date"+timesheetID );
                    timesheetID = "";
                }
                if (dateNum < 20180101){
                    timesheetID = "";
                }
            }
            // temp set current date
            if (TextUtils.isEmpty(timesheetID)){
                long since = System.currentTimeMillis();
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd");
                timesheetID = dateFormatter.format(since);
            }
            if (TextUtils.isEmpty(timesheetID)){
                stringUtils.Log_This("sendTimeSheet --- cannot find Timesheet");
                currentDocument.isSend = true;
                currentDocument = null;
                return;
            }

            parameters.put("tripdate", timesheetID);
            stringUtils.Log_This("sendTimeSheet --- send image:" + currentDocument.FileName);
            stringUtils.Log_This("sendTimeSheet --- driver number" + mScannedDocumentLocal.DriverID);
            parameters.put("TripID", String.valueOf(mScannedDocumentLocal.TripID));
            setDefaultValue(parameters);

            httpDocumentThread = com.velterex.ccs.network.HttpThread.newInstance();
            httpDocumentThread.setListener(new DocumentDataBlockNetDataListener());
            NetCommand netCommand = new NetCommand(httpDocumentThread);

            netCommand.sendQuery("submittimesheetimage", parameters);
            // Stamped only after the query is issued. CheckTimesheet's busy check reads it.
            currentDocument.StartSendingTime = System.currentTimeMillis();

        } catch(Exception e) {
            Configuration.getInstance(getApplicationContext());
            CCSLog.d("CCS", "ERROR:"+e.toString());
            // Neither isSend nor isFaild is set here, so the document stays eligible for a later
            // pass.
            if(isSendEmail("send document error")) UiUtils.sendEmail("send document error");
        }
    }

    /**
     * Follows a timesheet upload. On success it marks the document sent and deletes its image
     * file. When every document in the batch is sent, it also deletes the batch .obj file and
     * unloads the batch. On failure it marks the document isFaild, so CheckTimesheet skips it
     * while the batch stays in memory.
     */
    class DocumentDataBlockNetDataListener implements HttpThreadListener {
        boolean mErrorFound = false;
        public DocumentDataBlockNetDataListener() {
        }

        @Override
        public void connecting(String message) {
            CCSLog.d("CCS", "connecting to get news data");
        }

        @Override
        public void connected(String host, int port, String message) {
            CCSLog.d("CCS", "connected to get news data");
        }

        @Override
        public void disconnected(String message) {
            httpThread = null;
        }

        @Override
        public void error(String message) {
            mErrorFound = true;
            stringUtils.Log_This(  "DocumentDataBlockNetDataListener error:"+message );
            CCSLog.d("CCS", "ERROR:"+message);
            if(isSendEmail("Scan Document")) UiUtils.sendEmail("Error information from server: Scan Document");
            httpDocumentThread = null;
        }

        @Override
        public void terminated() {
            // On success httpDocumentThread is cleared here; on failure error() has already
            // cleared it.
            if (!mErrorFound){
                httpDocumentThread = null;
                if (currentDocument != null) {
                    currentDocument.isSend = true;
                    if (currentDocument.DocumentImage != null && !currentDocument.DocumentImage.isRecycled())
                        currentDocument.DocumentImage.recycle();
                    FileUtils.deleteFile(currentDocument.FileName);
                    currentDocument = null;
                    if (mScannedDocumentLocal == null) {
                        return;
                    }
                    int index;
                    for (index=0 ; index < mScannedDocumentLocal.mLocalDocumentList.size(); index++ ) {
                        DocumentInfo tmpDocumentLM = mScannedDocumentLocal.mLocalDocumentList.get(index);
                        if (tmpDocumentLM != null && !tmpDocumentLM.isSend){
                            break;
                        }
                    }
                    // The index equals the size only when the loop found no unsent non-null
                    // document. Null entries count as finished.
                    if (index == mScannedDocumentLocal.mLocalDocumentList.size()) {
                        FileUtils.deleteFile(mScannedDocumentLocal.DocumentObjFileName);
                        mScannedDocumentLocal = null;
                    }
                }
            }
            else{
                if (currentDocument != null)
                    currentDocument.isFaild = true;
            }

        }

        @Override
        public void parsed() {

        }
    }

}
