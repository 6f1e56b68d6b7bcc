/*
 * On each broadcast it logs, then has Utils.checkBGService start TrackService if the system does
 * not list it as running.
 */
package com.velterex.ccstrack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpsTrackerAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        stringUtils.Log_This("====GpsTrackerAlarmReceiver onReceive=========");
        Utils.checkBGService(context);
    }
}
