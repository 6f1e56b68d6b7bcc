/*
 * Reacts to system broadcasts: shutdown is only logged, and any other action starts the periodic
 * background check. On Android O and later it uses the job scheduler; on older versions it sets a
 * repeating wake-up alarm that fires GpsTrackerAlarmReceiver.
 */
package com.velterex.ccstrack;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";

    public BootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

       // Every action other than ACTION_SHUTDOWN takes the else branch, not only the boot action.
       if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
            // Handle shutdown
           stringUtils.Log_This( "====BootReceiver ACTION_SHUTDOWN=========");
            Log.d(TAG, "====BootReceiver ACTION_SHUTDOWN=========");
        } else {
           // Handle boot

            Log.d(TAG, "====BootReceiver onReceive=========");
           stringUtils.Log_This( "====BootReceiver onReceive=========");
           if (context == null) {
               Log.d(TAG, "====BootReceiver onReceive context =========");
               stringUtils.Log_This( "====BootReceiver onReceive=========");
               return;
           }

           try {
               if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                   Utils.scheduleJob(context);
               } else {
                   AlarmManager alarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
                   Intent newintent = new Intent(context, GpsTrackerAlarmReceiver.class); // 브로드캐스트
                   // The alarm first fires immediately; setRepeating with an equal PendingIntent
                   // (same target, request code 0) replaces any earlier alarm for it.
                   PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, newintent, 0);
                   // Repeat every 5 minutes, waking the device, based on elapsed time since boot
                   alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 300000, pendingIntent);
               }
           } catch (Exception ex){
               // Scheduling failures are only logged, so the receiver does not crash on them.
               stringUtils.Log_This("====BootReceiver exception========="+ex.getMessage());
           }
        }

    }
}
