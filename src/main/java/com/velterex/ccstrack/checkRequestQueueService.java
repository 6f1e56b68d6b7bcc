/*
 * Stores the application context from onCreate in a static field so that the static addRequestItem
 * can pass each request to HttpThread's sender instance. Until this service has been created,
 * mContext is null.
 */
package com.velterex.ccstrack;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.velterex.ccstrack.net.HttpThread;

import java.util.Hashtable;

/**
 * Hands queued requests to the tracker's HttpThread sender, which queues and sends them.
 */
public class checkRequestQueueService extends Service {
    private static Context mContext = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getApplicationContext();
    }

    // apiCall is "post" or "photo"; for a photo, postData is sent as the body bytes.
    public static void addRequestItem(String apiCall, Hashtable<String, String> params, String postData) {
        // Copies params into an Object-valued table so photo bytes can sit beside the strings,
        // leaving the caller's table unchanged.
        Hashtable<String, Object> request = new Hashtable<String, Object>(params);
        boolean isPhoto = apiCall.equalsIgnoreCase("photo");
        if (isPhoto) {
            // getBytes() with no argument encodes postData in the platform's default charset.
            request.put("photo", postData.getBytes());
        }
        stringUtils.Log_This("addRequestItem " + apiCall);
        HttpThread.getSenderInstance(mContext).write(request, isPhoto);
    }
}
