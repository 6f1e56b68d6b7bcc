/*
 * Tracks the device position by registering listeners with both the GPS and the network location
 * providers, copying each fix into the static lat, lon and gps_fixedtime that other code reads
 * directly. A single instance is obtained through getInstance; Start registers the listeners and
 * Stop removes them. While running, a Handler message repeats every 120.5 seconds to clear the
 * per-provider update flags. An optional fixListener receives every fix from either provider.
 */
package com.velterex.ccs.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;

public class GpsService {

    private static final String TAG = "CCS-GPSSevice";

    /**
     * Shared instance set by the first getInstance call; later calls return it and ignore their
     * Context.
     */
    public static GpsService _gps = null;

    public static double lon = 0.0;
    public static double lat = 0.0;
    public static long gps_fixedtime;
    private GpsService.GPSLocationListener gps_locationListener;
    private GpsService.NetworkLocationListener network_locationListener;

    private LocationManager lm = null;
    private double gps_lat = 0.0;
    private double gps_lon = 0.0;
    private double gps_speed = 0.0;
    private double gps_accuracy = 0.0;
    private double n_lat = 0.0;
    private double n_lon = 0.0;
    private double n_speed = 0.0;
    private double n_accuracy = 0.0;
    public static boolean gpsStart = false;
    /**
     * Minimum time between updates requested from each provider, 60000 ms; GPSDistance 0 asks for
     * updates regardless of distance moved.
     */
    private int GPSInterval = 60000;
    private int GPSDistance = 0;

    private SharedPreferences pref_Info;

    /** Gets the message periodically and reads it */
    private static final int MESSAGE_REFRESH = 101;
    /**
     * Period of the flag-clearing loop: 120000 + 500 = 120500 ms, a little over two provider
     * intervals of 60000 ms.
     */
    private static long REFRESH_TIMEOUT_MILLIS = 120000 + 500;
    private static long lastSendTime = 0;
    private static boolean GPSUPDATE = false;
    private static boolean NETWORKUPDATE = false;

    private Context mContext;
    public LocationListener fixListener = null;

    public static GpsService getInstance(Context context) {

        if (_gps != null) {
            return _gps;
        }

        _gps = new GpsService(context);

        return _gps;
    }

    public GpsService(Context context) {
        mContext = context;
    }

    /**
     * Registers each provider only if it is enabled at call time, so a provider switched on later
     * is not picked up until Start runs again. Any exception is logged and reported by email
     * instead of thrown.
     */
    public void Start() {

        Log.d(TAG, "GPS Start.");

        try {

            lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

            gps_locationListener = new GPSLocationListener();
            network_locationListener = new NetworkLocationListener();

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPSInterval, GPSDistance, gps_locationListener);
            }

            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, GPSInterval, GPSDistance, network_locationListener);
            }

            gpsStart = true;
            // Starts the refresh loop, which keeps rescheduling itself while gpsStart is true.
            mHandler.sendEmptyMessage(MESSAGE_REFRESH);

            // Resets the shared coordinates to 0.0, so readers see 0.0 until a provider reports a
            // new fix.
            lat = 0.0;
            lon = 0.0;
        } catch (Exception e) {
            Log.e("CCS", "GPSService Start exception:" + e.getMessage());
            CCSLog.d("CCS", "ERROR:" + e.toString());
            UiUtils.sendEmail("Error information: GPSService Start exception");
        }
    }

    /**
     * Unregisters both listeners and drops the LocationManager; clearing gpsStart ends the refresh
     * loop at its next tick. Called before Start, it only clears gpsStart, since lm is still null.
     */
    public void Stop() {

        Log.d(TAG, "stop.");

        if (lm != null) {
            lm.removeUpdates(gps_locationListener);
            lm.removeUpdates(network_locationListener);

            lm = null;
        }

        gpsStart = false;
    }

    /** Periodically clears the update flags and reschedules itself while GPS is running */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == MESSAGE_REFRESH) {

                if (gpsStart) {
                    // Clearing both flags each period means a true flag shows that provider
                    // delivered a fix within the last 120.5 seconds.
                    GPSUPDATE = NETWORKUPDATE = false;

                    // Reschedules only while gpsStart is true; once Stop clears it, the message
                    // already queued runs once more and the loop ends.
                    mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH, REFRESH_TIMEOUT_MILLIS);
                }

            } else {
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Handles GPS fixes; both listeners write the same static lat, lon and gps_fixedtime, so
     * whichever provider reported last wins.
     */
    protected class GPSLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {

            Log.d(TAG, "GPSLocationListener::onLocationChanged..");

            try {

                gps_lat = location.getLatitude();
                gps_lon = location.getLongitude();
                gps_speed = location.getSpeed();
                gps_accuracy = location.getAccuracy();
                lat = gps_lat;
                lon = gps_lon;
                gps_fixedtime = location.getTime();
                GPSUPDATE = true;
                // Forwards the raw fix to the optional external listener after the shared fields
                // are updated, so it can read them consistently.
                if (fixListener != null) fixListener.onLocationChanged(location);
            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                CCSLog.d("CCS", "GPSLocationListener:" + ex.toString());
                UiUtils.sendEmail("Error information: GPSLocationListener");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

            Log.d(TAG, "GPS ProviderDisabled.");
        }

        @Override
        public void onProviderEnabled(String provider) {

            Log.d(TAG, "GPS ProviderEnabled,provider:" + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Mirrors the GPS listener for network fixes, storing into the n_ fields and setting
     * NETWORKUPDATE instead.
     */
    protected class NetworkLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {

            Log.d(TAG, "networkLocationListener::onLocationChanged..");

            try {
                n_lat = location.getLatitude();
                n_lon = location.getLongitude();
                n_speed = location.getSpeed();
                n_accuracy = location.getAccuracy();
                lat = n_lat;
                lon = n_lon;
                gps_fixedtime = location.getTime();
                NETWORKUPDATE = true;
                if (fixListener != null) fixListener.onLocationChanged(location);


            } catch (Exception ex) {
                Log.d(TAG, ex.toString());
                CCSLog.d("CCS.NetworkLocationListener",  "onLocationChanged:" + ex.toString());
                UiUtils.sendEmail("Error information : NetworkLocationListener onLocationChanged");
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "GPS ProviderDisabled.");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "GPS ProviderEnabled,provider:" + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
