/*
 * A scheduled job that checks the background service through Utils when it runs, schedules its own
 * next run, and then reports the work as finished.
 */
package com.velterex.ccstrack;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

public class BGMonitorJobService extends JobService {
    private static final String TAG = "SyncService";
    
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG,  "====BGMonitorJobService onStartJob=========");
        stringUtils.Log_This( "====BGMonitorJobService onStartJob=========");
        if (getApplicationContext() != null) {
            Utils.checkBGService(getApplicationContext());
            // Scheduling again from inside the job keeps the check recurring; when there is no
            // application context, both calls are skipped.
            Utils.scheduleJob(getApplicationContext());
        }
        return false;   // the work is done, so the job ends here
    }
 
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
