/*
 * Ties the com.velterex.ccs.network.GpsService singleton to this service's lifetime. onCreate
 * makes this service the singleton's fixListener and starts it, and onDestroy stops it. Each fix
 * is formatted as a GPSFix string carrying the stored prolegnumber and appended to the static
 * lastFiveGPSFixed list, which drops its oldest entry beyond five. The other public static fields
 * are shared values this file only declares.
 */
package com.velterex.ccstrack;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the fixes of com.velterex.ccs.network.GpsService and keeps the last five (newest last)
 * in the GPSFix form TrackService hands to the app.
 */
public class GpsService extends Service implements LocationListener {
    private static final String TAG = "GpsService";
    public static int currentSendGPSInterval = 300000;
    public static int sendOneMinuteCounts = 0;
    public static int previous_GPSInterver = 300000;
    public static boolean FORCEGPS = false;
    public static List<String> lastFiveGPSFixed = new ArrayList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "====GpsService onCreate=========");
        com.velterex.ccs.network.GpsService gps = com.velterex.ccs.network.GpsService.getInstance(getApplicationContext());
        // The listener is set before Start, so fixes from the start on reach onLocationChanged.
        gps.fixListener = this;
        gps.Start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "====GpsService onDestroy=========");
        com.velterex.ccs.network.GpsService.getInstance(getApplicationContext()).Stop();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Read on every fix, so a changed proleg number applies from the next fix on. With none
        // stored, the pr field is empty.
        String prolegNumber = getSharedPreferences("com.velterex.ccstrack.setting",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getString("prolegnumber", "");
        String fix = "GPSFix=t:" + location.getTime() + ";l:" + location.getLatitude()
                + ";lo:" + location.getLongitude() + ";c:" + location.getBearing()
                + ";s:" + location.getSpeed() + ";a:" + location.getAccuracy()
                + ";v:Y;st:0||||||0;pr:" + prolegNumber;
        lastFiveGPSFixed.add(fix);
        // On the sixth add the size is 6, and remove(0) drops the oldest entry, leaving five with
        // the newest last.
        if (lastFiveGPSFixed.size() > 5) {
            lastFiveGPSFixed.remove(0);
        }
        stringUtils.Log_This("GPS fix: " + fix);
    }
}
