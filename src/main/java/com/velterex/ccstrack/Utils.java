/*
 * Helpers for keeping tracking alive. checkBGService starts TrackService as a foreground service
 * when the activity manager does not list it. scheduleJob queues BGMonitorJobService to run no
 * sooner than five minutes later. getAPPVersion reads the package's version name.
 */
package com.velterex.ccstrack;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * A fixed job id means scheduling again replaces the pending job instead of adding a second
     * one.
     */
    private static final int BG_MONITOR_JOB_ID = 1356;

    // Starts TrackService unless the system lists it as running.
    public static void checkBGService(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE keeps the list from being cut short before TrackService could be found
        // in it.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TrackService.class.getName().equals(service.service.getClassName())) {
                return;
            }
        }
        Log.d(TAG, "====checkBGService start TrackService=========");
        stringUtils.Log_This("====checkBGService start TrackService=========");
        // On older platform levels ContextCompat falls back to a plain startService. On newer ones
        // the service must promote itself to the foreground shortly after starting.
        ContextCompat.startForegroundService(context, new Intent(context, TrackService.class));
    }

    public static void scheduleJob(Context context) {
        JobInfo.Builder builder = new JobInfo.Builder(BG_MONITOR_JOB_ID,
                new ComponentName(context, BGMonitorJobService.class));
        // 300000 ms is five minutes. This sets only a minimum delay with no period, so each call
        // leads to a single run.
        builder.setMinimumLatency(300000);
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(builder.build());
    }

    public static String getAPPVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo.versionName != null) {
                return pInfo.versionName;
            }
        } catch (Exception e) {
            Log.d(TAG, "getAPPVersion exception" + e.toString());
        }
        // Returns the empty string when the version name is null or the package lookup throws.
        return "";
    }
}
