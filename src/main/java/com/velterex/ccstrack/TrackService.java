/*
 * Runs a sticky foreground service that waits until storage, fine-location and phone-state
 * permissions are all granted, then starts tracking. Tracking replays queued requests from a file
 * on external storage, starts the GPS, communication and request-queue services, and listens for
 * signal strength. A nested receiver handles the app's own trip, server-request and GPS on/off
 * broadcasts. It turns them into queued HTTP requests, or into changes to the shared settings file
 * and to the static GpsService interval fields. Public static fields here (signal level, battery
 * values, device name, Android version) are read directly by other code, and onDestroy undoes what
 * trackStart set up.
 */
package com.velterex.ccstrack;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ccs.radius.R;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccstrack.net.HttpThread;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Lifecycle: onCreate caches the application context and device info, each onStartCommand posts a
 * permission poll and enters the foreground, and trackStart runs only once a poll finds every
 * permission granted.
 */
public class TrackService extends Service {
    private static final String TAG = "TrackService";
    /**
     * MESSAGE_REFRESH is the handler's only message code, and REFRESH_TIMEOUT_MILLIS is the gap in
     * milliseconds between polls, so while any permission is denied the check repeats every 6
     * seconds.
     */
    private static final int MESSAGE_REFRESH = 201;
    private static final int REFRESH_TIMEOUT_MILLIS = 6000;
    /**
     * Application context set in onCreate; the handler, the receiver and trackStart all read it,
     * so none of them may run before onCreate.
     */
    private Context mContext;
    CCSClientReceiver tripStatusReceiver;
    TelephonyManager Tel;
    MyPhoneStateListener MyListener;
    /**
     * Last GSM signal strength from MyPhoneStateListener; it stays -1 until the first callback
     * arrives.
     */
    public static int signalLevel = -1;
    public static int batteryStatus = 0;
    /**
     * Read by the diagnostic response as its Battery field, so -1 is sent until another value is
     * stored here.
     */
    public static int batteryLevel = -1;
    private IntentFilter mOnRegisteredFilter;
    /**
     * Both are filled by getDeviceInfo during onCreate and are sent in the diagnostic response.
     */
    public static String androidVersion = "";
    public static String deviceName = "";

    /**
     * Polls permissions on the looper of the thread that created the service. While any of the
     * three is denied it re-posts itself with a delay instead of blocking. Once all are granted it
     * calls trackStart and drops any poll still queued.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REFRESH:
                    int storagePermission = ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    int locationPermission = ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    int phoneStatePermission = ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.READ_PHONE_STATE);


                    if ( (storagePermission != PackageManager.PERMISSION_GRANTED) ||
                            (locationPermission != PackageManager.PERMISSION_GRANTED ) ||
                            (phoneStatePermission != PackageManager.PERMISSION_GRANTED )){

                        mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH,
                                REFRESH_TIMEOUT_MILLIS);

                    }else{
                        trackStart();
                        // Each onStartCommand posts another poll, so removing the queued ones
                        // keeps a second poll from calling trackStart again. Without this,
                        // trackStart would re-read the query file and restart the services.
                        mHandler.removeMessages(MESSAGE_REFRESH);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Started-only service: returning null means no client can bind to it.
     */
    public IBinder onBind(Intent intent){
        android.util.Log.d(TAG, "onBind.");
        stringUtils.Log_This( " ==== onBind ========= ");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "====TrackService onStartCommand=========");
        stringUtils.Log_This("====TrackService onStartCommand=========");
        super.onStartCommand(intent, flags, startId);

        // Every start, including a sticky restart, posts a fresh poll. The poll runs only after
        // this method returns, so the foreground notification below is already up before
        // trackStart can run.
        mHandler.sendEmptyMessage(MESSAGE_REFRESH);
       startForegroundService();


        // Asks the system to recreate the service after it is killed; onStartCommand then runs
        // again with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "====TrackService onDestroy=========");
        stringUtils.Log_This("====TrackService onDestroy=========");

        super.onDestroy();

        // Stops the services trackStart started; DozeGpsService is only stopped on Android 6 and
        // later.
        mContext.stopService(new Intent(this, CommunicationService.class));
        mContext.stopService(new Intent(this, GpsService.class));
        mContext.stopService(new Intent(this, checkRequestQueueService.class));
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            mContext.stopService(new Intent(this, DozeGpsService.class));
        }

        // tripStatusReceiver is only assigned in trackStart, so it is still null if permissions
        // were never granted, and then unregistering is skipped.
        if(tripStatusReceiver != null )
            this.unregisterReceiver(tripStatusReceiver);

        if(Tel != null)
            Tel.listen(MyListener ,PhoneStateListener.LISTEN_NONE);
        // Resets the isServiceStart flag that trackStart sets true, so readers of this
        // multi-process settings file see the service as stopped; commit writes synchronously
        // before stopForeground.
        SharedPreferences prefs = mContext.getSharedPreferences("com.velterex.ccstrack.setting",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        prefs.edit().putBoolean("isServiceStart", false).commit();

        stopForeground(true);

    }


    /**
     * Promotes the service to the foreground with notification id 1355, and FLAG_NO_CLEAR keeps
     * the user from swiping the notification away. This overload takes no intent, so it does not
     * replace Context.startForegroundService(Intent).
     */
    public void startForegroundService(){

        Notification notification = getNotification();
        notification.flags |= Notification.FLAG_NO_CLEAR;

        startForeground(1355, notification);



    }

    /**
     * On Android 8 and later a notification must name an existing channel, so createChannel runs
     * first. On older versions the empty channel id goes to NotificationCompat, which does not use
     * channels there.
     */
    public Notification getNotification(){
        String channelId = "";
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            channelId = createChannel();

        }
        // Tapping the notification opens MessageActivity in a new task, passing the same running
        // text in the msg extra.
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("msg", "Radius service is running");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification n  = new NotificationCompat.Builder(this, channelId)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.serverviceicon)
                .setContentTitle(getString(R.string.title_dialog))
                .setContentText("Radius service is running")
                .setContentIntent((pendingIntent))
                .build();

        return n;

    }

    /**
     * The channel id and its visible name are the same string, and that id is returned for the
     * builder. Creating a channel whose id already exists updates it instead of adding a second
     * one, so repeated starts keep a single channel. If the notification manager is missing, the
     * service stops itself but still returns the id.
     */
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "Radius service is running";

        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel("Radius service is running", name, importance);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return "Radius service is running";

    }


    @Override
    public void onCreate() {
        Log.d(TAG, "Services onCreate");
        super.onCreate();
        mContext = this.getApplicationContext();

        getDeviceInfo();

    }

    /**
     * Returns the string stored under key, or defaultValue when the key is absent or holds null.
     * The bundle itself must not be null.
     */
    public String getBundleString(Bundle bundle, String key, String defaultValue) {
        String r = bundle.getString(key);
        if (r == null) {
            r = defaultValue;
        }
        return r;
    }

    /**
     * Example: manufacturer "Maker" with model "Phone 5" gives "MakerPhone 5", with no space
     * inserted. A model "Maker Phone" already starts with the manufacturer, so it is used
     * unchanged. The prefix test is case-sensitive.
     */
    public void getDeviceInfo(){

        String manufacturer = Build.MANUFACTURER;

        this.androidVersion = Build.VERSION.RELEASE;

        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            this.deviceName =  model;
        }
        else {
            this.deviceName = manufacturer + model;
        }

    }


    /**
     * Runs after a successful permission poll. The steps run in order: configuration, receiver
     * registration, replaying file requests, starting the three services, and then the signal
     * listener. Any exception jumps to the catch and is only logged, so isServiceStart becomes
     * true only when every earlier step succeeded.
     */
    private void trackStart() {
        try{
            Log.d(TAG, "====TrackService trackStart=========");
            stringUtils.Log_This("====TrackService trackStart=========");
            Configuration config = Configuration.getInstance(mContext);
            config.setServer("server.example:4000/");

            SharedPreferences prefs = mContext.getSharedPreferences("com.velterex.ccstrack.setting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

            // getPackageInfo can throw NameNotFoundException; the outer catch logs it and the
            // remaining steps are skipped.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String whatversion = pInfo.versionName;
            config.setVersion(whatversion);
            Log.d(TAG, "version is " + whatversion);
            stringUtils.Log_This("CCSC Track service onStart - v:" + whatversion);

            IntentFilter inf = new IntentFilter();
            inf.addAction("com.velterex.ccstrack.tripstatus");
            inf.addAction("com.velterex.ccstrack.serverrequest");
            inf.addAction("com.velterex.ccstrack.forcegps");
            inf.addAction("com.velterex.ccstrack.setgpson");
            inf.addAction("com.velterex.ccstrack.setgpsoff");

            // once per service, and only for the app's own broadcasts: from Android 13 on not
            // exported, before that behind the app's own signature permission
            if (tripStatusReceiver == null) {
                tripStatusReceiver = new CCSClientReceiver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    this.registerReceiver(tripStatusReceiver, inf, Context.RECEIVER_NOT_EXPORTED);
                else
                    this.registerReceiver(tripStatusReceiver, inf, "com.velterex.ccs.permission.TRACK", null);
            }

            //get Queries from file
            readQueryFromFile();


            //start GPS service
            Log.d(TAG, "====GpsService Start=========");
            stringUtils.Log_This("====checkRequestQueueService Start=========");
            mContext.startService(new Intent(mContext, GpsService.class));

            //start background service
            mContext.startService(new Intent(mContext, CommunicationService.class));

            //start queue process service
            Log.d(TAG, "====TrackService trackStart=========");
            stringUtils.Log_This("====TrackService trackStart=========");
            mContext.startService(new Intent(mContext, checkRequestQueueService.class));


            //start signal detect
            if (MyListener == null) {
                // The null check keeps a single listener registration across repeated trackStart
                // calls. Tel is assigned only here, which is why onDestroy tests Tel before
                // unregistering.
                MyListener = new MyPhoneStateListener();
                Tel = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                Tel.listen(MyListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }

            String gpsStop = prefs.getString("setgpsstatus", "OFF");

            if(gpsStop.equalsIgnoreCase("OFF")){
                GpsService.currentSendGPSInterval = 300000;
            }else{
                GpsService.currentSendGPSInterval = 300000;
            }



            // Marks the service as running in the shared settings; onDestroy writes false back.
            prefs.edit().putBoolean("isServiceStart", true).commit();

        }catch(Exception e){
            Log.d(TAG, "CCS Track service trackStart - exception" + e.toString());
            stringUtils.Log_This( "CCS Track service trackStart - exception" + e.toString());
        }
    }

    /**
     * Each non-empty line is a |-separated list of name:value pairs. For example,
     * "query:ABC|post:1,2" becomes params {query=ABC, post=1,2}, api_call post and postParameter
     * "1,2". A photo pair sets api_call to photo and also supplies postParameter, and the last
     * post or photo pair on the line wins. Each line becomes one queued request.
     */
    private void readQueryFromFile() {
        Log.d(TAG,"read queries from file");
        String readFilePath =  Environment.getExternalStorageDirectory() +  File.separator +
                "RadiusQueries.txt";

        File readF = new File(readFilePath);

        try {
            if (readF.exists()) {
                FileInputStream fstream = new FileInputStream(readFilePath);

                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine;

                while ((strLine = br.readLine()) != null)   {
                    Log.d(TAG,strLine);
                    stringUtils.Log_This("query line: " + strLine);

                    Hashtable<String, String> params = new Hashtable<String, String>();
                    if(strLine.length() > 0){
                        String paramsSet[] = stringUtils.split(strLine, "|");

                        String api_call = "post";
                        String postParameter = "";

                        for (int k = 0; k < paramsSet.length; k++) {
                            String item[] = stringUtils.split(paramsSet[k], ":");


                            if(item[0].equalsIgnoreCase("post")||item[0].equalsIgnoreCase("photo")){
                                postParameter = item[1];
                            }

                            if(item[0].equalsIgnoreCase("photo")){
                                api_call = "photo";
                            }

                            params.put(item[0], item[1]);
                        }

                        checkRequestQueueService.addRequestItem(api_call, params, postParameter);

                    }



                }


                // Closing the outer stream also closes the file stream beneath it. The file is
                // deleted only after every line is queued, so an exception partway leaves it in
                // place for the next trackStart.
                in.close();
                readF.delete();

            }


        } catch (Exception ex) {
            stringUtils.Log_This( "read queries from file  exception:" + ex.toString());
        }


    }


    /**
     * Sends the stored fixes newest first. With three entries, index 2 goes out as loc1, index 1
     * as loc2 and index 0 as loc3. An empty list sends only the command extra.
     */
    private void sendGPSFixedBroadcast()
    {

        stringUtils.Log_This("sendGPSFixedBroadcast");

        Intent newIntent = new Intent();
        newIntent.setAction("com.velterex.ccs.Track");
        newIntent.putExtra("command", "locations");

        int size = GpsService.lastFiveGPSFixed.size();
        int i = size-1;
        int item = 1;

        for(; i >= 0;i--){
            newIntent.putExtra("loc"+ item,GpsService.lastFiveGPSFixed.get(i));
            Log.d(TAG, "loc"+ item + "---" + GpsService.lastFiveGPSFixed.get(i) );
            stringUtils.Log_This( "loc"+ item + "---" + GpsService.lastFiveGPSFixed.get(i) );
            item++;
        }

        mContext.sendBroadcast(newIntent);

    }

    /**
     * getGsmSignalStrength reports the GSM value in ASU, 0 to 31, or 99 when it is unknown, and
     * that raw value is stored in the static field.
     */
    private class MyPhoneStateListener extends PhoneStateListener {


        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            signalLevel = signalStrength.getGsmSignalStrength();
        }
    }



    /**
     * Dispatches on the intent action. As an inner class it uses the service's mContext and helper
     * methods. A single try around every branch means a missing or malformed extra is logged
     * instead of ending the process.
     */
    public class CCSClientReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            try {


                SharedPreferences prefs = mContext.getSharedPreferences("com.velterex.ccstrack.setting", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                if(intent.getAction().equals("com.velterex.ccstrack.tripstatus")) {
                    Bundle bundle = intent.getExtras() ;

                    // When isCCSHTTP is the exact string "true", the extras are turned into an
                    // HTTP request. Otherwise the command or login extras update the stored state.
                    String isCCSHTTP = getBundleString(bundle,"isCCSHTTP", "false");

                    if(isCCSHTTP.contentEquals("true")){
                        stringUtils.Log_This( "isCCSHTTP is true");

                        String api_call = "get";
                        String postDataInPutString = "";
                        Hashtable<String, String> params = new Hashtable<String, String>();
                        // Only extras whose names start with http_ are used, and the prefix is
                        // stripped, so http_query=LGT becomes query=LGT. http_post also sets the
                        // request body. http_photo sets api_call to photo and supplies the body
                        // but is not put in params. Bundle key order is not defined, so when both
                        // post and photo appear, whichever comes last wins.
                        for (Iterator<String> iter = bundle.keySet().iterator(); iter.hasNext();) {



                            String paramName = iter.next();
                            String param = getBundleString(bundle,paramName, "");

                            if(paramName.startsWith("http_")){
                                Log.d(TAG,"inpue paramName  is:-" + paramName.substring(5) + "----" + param);
                                stringUtils.Log_This( "http_query parameters--" + paramName + "--" + param);


                                if(paramName.equalsIgnoreCase("http_post")){
                                    api_call = "post";
                                    params.put(paramName.substring(5), param);
                                    postDataInPutString = param;

                                }else if(paramName.equalsIgnoreCase("http_photo")){
                                    api_call = "photo";
                                    postDataInPutString = param;

                                }else{
                                    params.put(paramName.substring(5), param);
                                }


                                // A query of LGT, in any letter case, logs the driver off in the
                                // settings and sets the 300000 ms interval. This is the same reset
                                // as the isLogin false branch below, and it is persisted before
                                // the request is queued.
                                if(paramName.equalsIgnoreCase("http_query")){
                                    if(param.equalsIgnoreCase("LGT")){
                                        stringUtils.Log_This("Log off  Set gpsSendingInterval is off");
                                        prefs.edit().putString("prolegnumber", "").commit();
                                        prefs.edit().putBoolean("isLogin", false).commit();
                                        prefs.edit().putString("tripStatus", "stop").commit();
                                        prefs.edit().putString("setgpsstatus", "OFF").commit();

                                        GpsService.currentSendGPSInterval = 300000;

                                        prefs.edit().putInt("currentGPSSendInterval", GpsService.currentSendGPSInterval).commit();

                                        Log.d(TAG, "gpsSendingInterval is :"+ String.valueOf(GpsService.currentSendGPSInterval));

                                        sendGPSIntervalBroadcast(GpsService.currentSendGPSInterval);
                                    }
                                }

                            }//end of input parameters starting with http_


                        } // end of for loop

                        // A request with neither post nor photo is queued as post. It carries the
                        // newest stored fix as its post parameter when one exists, while
                        // postDataInPutString stays empty.
                        if(api_call.equalsIgnoreCase("get")){
                            //if from other thread's broadcast, need to add lat/long

                            if (!GpsService.lastFiveGPSFixed.isEmpty())
                                params.put("post", GpsService.lastFiveGPSFixed.get(GpsService.lastFiveGPSFixed.size()-1));
                            api_call = "post";
                        }

                        Log.d(TAG,"add background request---type "+ api_call);
                        checkRequestQueueService.addRequestItem(api_call, params, postDataInPutString);




                    }else{
                        // The gps and locations commands both reply with the stored fixes. The
                        // prolegnumber command only saves that extra when present, and any other
                        // or missing command falls through to the login update.
                        String gpsState = intent.getStringExtra("command");
                        //using for get last GPS fixed location for timer thread to send the GPS location to the server side
                        if (gpsState != null && gpsState.equalsIgnoreCase("gps")) {
                            Log.d(TAG,"command="+gpsState);

                                sendGPSFixedBroadcast();

                        }
                        //get five last gps fixed to timer thread to send the server side;
                        else if (gpsState != null && gpsState.equalsIgnoreCase("locations")) {
                            Log.d(TAG,"command="+gpsState);

                            sendGPSFixedBroadcast();
                        } else if (gpsState != null && gpsState.equalsIgnoreCase("prolegnumber")) {
                            Log.d(TAG,"command="+gpsState);

                            String prolegNumber = intent.getStringExtra("prolegnumber");

                            if (prolegNumber != null) {
                                prefs.edit().putString("prolegnumber", prolegNumber).commit();
                                stringUtils.Log_This( "prolegNumber:"+ prolegNumber);
                                Log.d(TAG,"ProlegNumber command--proleg number:"+prolegNumber );
                            }


                        }else {

                            // driverNumber and tripNumber are saved whenever present, before the
                            // isLogin check, so they persist even when a missing isLogin ends the
                            // handling early.
                            String isLogin = intent.getStringExtra("isLogin");
                            String tripStatus = intent.getStringExtra("tripStatus");
                            String driverNumber = intent.getStringExtra("driverNumber");
                            String tripNumber = intent.getStringExtra("tripNumber");


                            stringUtils.Log_This( "IsLogin:" + isLogin);
                            stringUtils.Log_This( "Trip State:" + tripStatus);
                            stringUtils.Log_This( "Trip number:" + tripNumber);
                            stringUtils.Log_This( "Driver number:" + driverNumber);


                            Log.d(TAG, "IsLogin:" + isLogin);
                            Log.d(TAG, "Trip State:" + tripStatus);
                            Log.d(TAG, "Trip number:" + tripNumber);
                            Log.d(TAG, "Driver number:" + driverNumber);


                            if (driverNumber != null) {
                                prefs.edit().putString("driverNumber", driverNumber).commit();


                                Configuration.getInstance(mContext).setDriverNum(driverNumber);

                            }

                            if (tripNumber != null) {
                                prefs.edit().putString("tripNumber", tripNumber).commit();
                            }

                            if (isLogin == null) {
                                return;
                            }


                            // The previous login state is used only to log a login-to-logout
                            // change.
                            boolean prevLoginState = prefs.getBoolean("isLogin", false);


                            // A login with trip stop either just resets a running trip, or
                            // switches reporting to 60000 ms with the minute counter reset and GPS
                            // status ON. A login with trip start only flips a stopped trip to
                            // start and leaves the interval as it is. A logout clears the proleg
                            // number, login and trip state and sets 300000 ms. Any other isLogin
                            // value changes only the interval write below.
                            if (isLogin.equals("true") && tripStatus.equalsIgnoreCase("stop")) {
                                //if it was in a trip, only reset the trip status; otherwise turn on the 1 min gps reporting
                                if (prefs.getString("tripStatus", "stop").equalsIgnoreCase("start")) {
                                    prefs.edit().putBoolean("isLogin", true).commit();
                                    prefs.edit().putString("tripStatus", "stop").commit();
                                } else {
                                    GpsService.currentSendGPSInterval = 60000;
                                    GpsService.sendOneMinuteCounts = 0;
                                    prefs.edit().putBoolean("isLogin", true).commit();
                                    prefs.edit().putString("tripStatus", "stop").commit();
                                    prefs.edit().putString("setgpsstatus", "ON").commit();
                                    Log.d(TAG, ">>>>>>>>>>>From logoff to Login");
                                    stringUtils.Log_This( "From Logout to Login, set report GPS interval is " + GpsService.currentSendGPSInterval);
                                }
                            } else if (isLogin.equals("true") && tripStatus.equalsIgnoreCase("start")) {
                                //check the old trip state
                                if (prefs.getString("tripStatus", "stop").equalsIgnoreCase("stop")) {
                                    prefs.edit().putString("tripStatus", "start").commit();
                                    Log.d(TAG, "Trip from stop to start");
                                    stringUtils.Log_This( "From stop to start.");
                                }
                            } else if (isLogin.equals("false")) {

                                if(prevLoginState){
                                    stringUtils.Log_This( "From Login to Logout, set report GPS off");
                                }

                                prefs.edit().putString("prolegnumber", "").commit();
                                prefs.edit().putBoolean("isLogin", false).commit();
                                prefs.edit().putString("tripStatus", "stop").commit();
                                prefs.edit().putString("setgpsstatus", "OFF").commit();
                                GpsService.currentSendGPSInterval = 300000;
                            }

                            // The interval is persisted after every login update, even when it has
                            // not changed.
                            prefs.edit().putInt("currentGPSSendInterval", GpsService.currentSendGPSInterval).commit();

                            Log.d(TAG, "gpsSendingInterval is :"+ String.valueOf(GpsService.currentSendGPSInterval));

                            // 300000 ms is logged as off, matching how logout, LGT and setgpsoff
                            // use that value.
                            if(GpsService.currentSendGPSInterval != 300000){
                                stringUtils.Log_This("gpsSendingInterval is :"+ String.valueOf(GpsService.currentSendGPSInterval));
                            }else{
                                stringUtils.Log_This("gpsSendingInterval is off");
                            }

                        }
                    }

                }else if(intent.getAction().equals("com.velterex.ccstrack.serverrequest")){

                    String request = intent.getStringExtra("command");

                    // Only the diagnostic command is acted on; any other serverrequest command
                    // does nothing.
                    if(request.equalsIgnoreCase("diagnostic")){


                        boolean gps_enabled = false;
                        boolean network_enabled = false;
                        LocationManager lm = (LocationManager)
                                context.getSystemService(Context.LOCATION_SERVICE);

                        // A flag whose provider query throws stays false, and the error is only
                        // logged.
                        try {
                            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);


                        } catch (Exception ex) {
                            ///when crash, return false
                            CCSLog.d("CCS.UiUtils", " Error Information: isProviderEnabled Exception" + ex.getMessage());

                        }


                        stringUtils.Log_This( "http_query diagnosticResponse send back to server side");

                        Hashtable<String, String> params = new Hashtable<String, String>();
                        Configuration config = Configuration.getInstance(mContext);

                        config.getDevicePIN();

                        params.put("query", "diagnosticResponse");
                        params.put("driver", prefs.getString("driverNumber", ""));
                        params.put("ver", Utils.getAPPVersion(mContext));
                        params.put("TripNumber", prefs.getString("tripNumber", "") );
                        params.put("Phone", Configuration.getInstance(mContext).getDevicePhonenumber());
                        params.put("Battery", Integer.toString(TrackService.batteryLevel));

                        // GPSEnable is 1 when either the GPS or the network provider is on, and 0
                        // only when both are off.
                        String gpsState = "1" ;
                        if(gps_enabled || network_enabled){
                            gpsState = "1" ;
                        }else{
                            gpsState = "0";
                        }

                        params.put("GPSEnable", gpsState);
                        params.put("DeviceName", deviceName);
                        params.put("OSVersion", androidVersion);



                        // The diagnostic response goes straight to HttpThread instead of through
                        // checkRequestQueueService.
                        HttpThread.getSenderInstance(mContext).write(params, false);

                        // A diagnostic email is sent unless the broadcast carries fromAbout set to
                        // true.
                        boolean emailFlag = intent.getBooleanExtra("fromAbout", false);

                        if(!emailFlag){
                            com.velterex.ccs.ui.UiUtils.sendEmail("diagnostic email");

                        }


                    }



                }else if(intent.getAction().equals("com.velterex.ccstrack.forcegps"))
                {
                    // Saves the current interval in previous_GPSInterver, then switches to 60000
                    // ms with the minute counter reset and FORCEGPS set. The new interval is
                    // persisted and passed to sendGPSIntervalBroadcast.
                    Log.d(TAG,"Force gps send interval 1 mins");
                    GpsService.previous_GPSInterver = GpsService.currentSendGPSInterval;
                    GpsService.currentSendGPSInterval = 60000;
                    GpsService.sendOneMinuteCounts = 0;
                    GpsService.FORCEGPS = true;

                    prefs.edit().putInt("currentGPSSendInterval", GpsService.currentSendGPSInterval).commit();
                    sendGPSIntervalBroadcast(GpsService.currentSendGPSInterval);
                    Log.d(TAG, "gpsSendingInterval is :"+ String.valueOf(GpsService.currentSendGPSInterval));
                    stringUtils.Log_This("Force gps send interval is "+ String.valueOf(GpsService.currentSendGPSInterval));
                    stringUtils.Log_This("previous gps send interval is "+ String.valueOf(GpsService.previous_GPSInterver));


                }else if(intent.getAction().equals("com.velterex.ccstrack.setgpson"))
                {
                    // Clears the stored fixes, switches to 60000 ms with the counter reset and
                    // saves ON. Unlike forcegps, it does not persist currentGPSSendInterval.
                    stringUtils.Log_This( "Start gps send");
                    GpsService.lastFiveGPSFixed.clear();
                    GpsService.currentSendGPSInterval = 60000;
                    GpsService.sendOneMinuteCounts = 0;

                    prefs.edit().putString("setgpsstatus", "ON").commit();


                }else if(intent.getAction().equals("com.velterex.ccstrack.setgpsoff"))
                {
                    // Sets 300000 ms and saves OFF. The stored fixes and the
                    // currentGPSSendInterval setting are left unchanged.
                    stringUtils.Log_This( "Force stop gps send");
                    GpsService.currentSendGPSInterval = 300000;
                    prefs.edit().putString("setgpsstatus", "OFF").commit();

                }
            } catch (Exception e) {
                //Something happened somewhere. Try to recover gracefully.
                Log.d(TAG, " CCSClientReceiver onReceive - exception" + e.toString());
                stringUtils.Log_This("CCSClientReceiver onReceive - exception" + e.toString());

            }


        }
    }

    private void checkStatusSETGPSON() {

    }


    private void sendGPSIntervalBroadcast(int gpsSendingInterval)
    {

    }

}
