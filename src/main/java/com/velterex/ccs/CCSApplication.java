/*
 * Process-wide application object. It publishes itself through getApp(), holds the foreground
 * activity that other code sets, and puts a crash-logging handler in front of the previous default
 * uncaught-exception handler. It ties the app language to the stored configuration. On create it
 * starts a main-thread loop that calls UiUtils.isMyServiceRunning and reposts itself every five
 * minutes until MESSAGE_REMOVE cancels it. showTripUpdated shows a blocking trip-changed dialog on
 * the current activity.
 */
package com.velterex.ccs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velterex.ccs.ui.StopActivity;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.util.LanguageHelper;

public class CCSApplication extends Application {

    /**
     * 1000 × 60 × 5 = 300,000 ms, the gap between service checks.
     */
    private static final int REFRESH_TIMEOUT_MILLIS = 1000 * 60 * 5;
    private static final int CHECK_SERVICE_REFRESH = 101;
    /**
     * Set in onCreate. getApp() returns null before then.
     */
    private static CCSApplication app;
    private static final int MESSAGE_REMOVE = 104;
    /**
     * While this is null, showTripUpdated only logs and returns.
     */
    private Activity currentActivity = null;

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    /**
     * Logs the crash, then hands it on to the previous default handler.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            try {
                // Wrapped so that a failure while logging still lets the crash reach the previous
                // handler below.
                CCSLog.e("CCS.CCSApplication", "Error Information: CCSApplication Uncaught Exception " + Log.getStackTraceString(ex));
            } catch (Exception e) {
                CCSLog.d("CCS.CCSApplication", "Error Information: uncaughtException" + e.getMessage());
            }
            if (defaultUncaughtExceptionHandler != null) {
                defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // Read before installing the new handler, so the chained handler is the previous one and
        // not this one.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
        CCSLog.d("CCS", "++++++++++++++++++++CCSApplication onCreate()++++++++++++++");

        // Starts the check loop. Each handled check posts the next one.
        mHandler.sendEmptyMessage(CHECK_SERVICE_REFRESH);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context in the saved language, so resources resolve in that language from
        // the start.
        super.attachBaseContext(LanguageHelper.onAttach(base, LanguageHelper.getLanguage(base)));
    }

    @Override
    public void onTerminate() {
        // Goes through the same handler, whose MESSAGE_REMOVE case drops any pending check.
        mHandler.sendEmptyMessage(MESSAGE_REMOVE);
        super.onTerminate();
        CCSLog.d("CCS", "CCSApplication onTerminate()");
    }

    public static CCSApplication getApp() {
        return app;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The stored configuration decides the language, not newConfig: English when set,
        // otherwise French.
        if (com.velterex.ccs.data.Configuration.getInstance(this).isEnglish()) {
            setLocale("en");
        } else {
            setLocale("fr");
        }
        super.onConfigurationChanged(newConfig);
    }

    private void setLocale(String lang) {
        String currentLang = LanguageHelper.getLanguage(this);
        // Writes only when the language actually changes.
        if (!lang.equalsIgnoreCase(currentLang)) {
            LanguageHelper.setLanguage(this, lang);
        }
    }

    public void showTripUpdated() {
        if (currentActivity == null) {
            CCSLog.e("CCS", "CCSApplication showTripUpdated(): currentActivity = null");
            return;
        }
        try {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // Built inside run(), so it binds to the UI thread's looper, which is the loop
                    // started below.
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message mesg) {
                            // breaks out of the nested Looper.loop() below
                            throw new RuntimeException();
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            currentActivity, R.style.MyAlertDialogStyle);
                    builder.setTitle(getString(R.string.title_dialog));
                    builder.setMessage(getString(R.string.label_trip_changed));
                    builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            handler.sendMessage(handler.obtainMessage());
                        }
                    });
                    // Back or an outside tap acts as OK.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            handler.sendMessage(handler.obtainMessage());
                        }
                    });
                    builder.show();
                    // block until the dialog is confirmed or cancelled
                    try {
                        // The nested loop keeps the UI responsive while the code after it waits
                        // for OK or cancel. The exception from the handler is the only way out.
                        Looper.loop();
                    } catch (RuntimeException e) {
                    }
                    // After confirmation or cancel a StopActivity is closed, since its stop may no
                    // longer match the trip.
                    if (currentActivity instanceof StopActivity) {
                        currentActivity.finish();
                    }
                }
            };
            // runOnUiThread lets any thread call this. On the UI thread it runs at once, so the
            // call blocks until the dialog is dismissed.
            currentActivity.runOnUiThread(run);
        } catch (Exception e) {
            CCSLog.e("CCS", "CCSApplication showTripUpdated Exception:" + e.getMessage());
            UiUtils.sendEmail("Error information");
        }
    }

    /**
     * Bound to the looper of the thread that creates the application object, so every periodic
     * check runs there.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHECK_SERVICE_REFRESH:
                    CCSLog.d("CHECK_SERVICE_REFRESH UI --- Calling");
                    try {
                        // Exceptions are caught so that the next check below is still scheduled.
                        UiUtils.isMyServiceRunning(app);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        CCSLog.d("CHECK_SERVICE_REFRESH UI --- handleMessage exception " + ex.toString());
                    }
                    mHandler.sendEmptyMessageDelayed(CHECK_SERVICE_REFRESH, REFRESH_TIMEOUT_MILLIS);
                    break;
                case MESSAGE_REMOVE:
                    // Drops the queued check message, which ends the five-minute loop.
                    mHandler.removeMessages(CHECK_SERVICE_REFRESH);
                    CCSLog.d("==== CCSApplication mHandler MESSAGE REMOVE=========");
                    break;
                default:
            }
            super.handleMessage(msg);
        }
    };
}
