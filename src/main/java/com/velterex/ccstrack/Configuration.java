/*
 * Holds device identity and session settings in a single shared instance built from the first
 * Context passed in. The constructor reads the IMEI or device ID, phone number, SIM serial and
 * Android ID. When the device ID is unavailable, it falls back to a serial stored in the CCSServer
 * preferences, then to FileUtils.read_SN, saving a file value back into preferences. The
 * getDevice* accessors return the cached value and repeat the platform lookup only while it is
 * empty. Driver number, name, server and version are set by callers after construction.
 */
package com.velterex.ccstrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velterex.ccs.utils.FileUtils;
import com.velterex.ccstrack.utils.HashtableUtils;

import java.util.Hashtable;

public class Configuration {
    public final static boolean CCS_TEST = false;
    public final static boolean OL_TEST = true;
    /**
     * Created by the first getInstance(Context) call; contexts passed in later calls are ignored.
     */
    private static Configuration _instance;

    private String driverNum = "";
    private String driverName = "";
    private String devicePIN = "";
    private String phoneNumber = "";
    private String simSerialNumber = "";
    private String androidID = "";
    private String version = "";
    private String server = "";
    private Context context;

    protected Configuration(Context _context) {
        context = _context;
        // getPIN also saves any ID it finds to preferences and to the file, so the fallbacks below
        // matter only when the platform lookup yields nothing.
        devicePIN = getPIN();
        phoneNumber = getPhoneNumber();
        simSerialNumber = getSimSerailNumber();
        androidID = getAndroidID();
        SharedPreferences sharedPreferences = null;
        if (TextUtils.isEmpty(devicePIN)) { // get serialNumber from Shared Preferences
            sharedPreferences =  context.getSharedPreferences("CCSServer", Context.MODE_PRIVATE);
            devicePIN = sharedPreferences.getString("serialNumber", "");
        }
        if (TextUtils.isEmpty(devicePIN)) {
            devicePIN = FileUtils.read_SN();
            // Only a non-empty file value is copied into preferences, so the next startup finds it
            // there without reading the file.
            if (!TextUtils.isEmpty(devicePIN)) {
                if (sharedPreferences == null) {
                    sharedPreferences =  context.getSharedPreferences("CCSServer", Context.MODE_PRIVATE);
                }
                SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
                sharedPreferenceEditor.putString("serialNumber",devicePIN);
                sharedPreferenceEditor.commit();
            }
        }
    }

    public static Configuration getInstance(Context _context)
    {
        if (_instance == null)
        {
            _instance = new Configuration(_context);
        }
        return _instance;
    }
    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static Configuration getInstance()
    {
        return _instance;
    }

    public void setInfo(Hashtable ht)
    {
        // The driver name is the first and last name joined by a single space.
        driverName = HashtableUtils.safeGetStr(ht, "FirstName") + " " + HashtableUtils.safeGetStr(ht, "LastName");
        driverNum = HashtableUtils.safeGetStr(ht, "DriverNumber");
    }

    public void setDriverNum(String driverNum) {
        this.driverNum = driverNum;
    }

    public void setServer(String _server) {
        server = _server;
    }

    public String getServer() {
        return server;
    }

    public String getDevicePIN() {
        return devicePIN;
    }

    public void setVersion(String _version) {
        version = _version;
    }

    public String getVersion() {
        return version;
    }

    public String getDriverNum() { return driverNum; }
    public Context getContext() {
        return context;
    }

    /**
     * Uses getImei on O and later and getDeviceId before that; any exception, such as a
     * SecurityException when the phone-state permission is missing, is caught and leaves the
     * result empty.
     */
    private String getPIN() {
        if (context == null) {
            return "";
        }
        String pin = "";
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //do something for phone running Android Version O or greater
                pin = tm.getImei();
            } else {
                //do something for phones running an SDK before O
                pin = tm.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(pin)) {
            SharedPreferences sharedPreferences =  context.getSharedPreferences("CCSServer", Context.MODE_PRIVATE);
            SharedPreferences.Editor sharedPreferenceEditor = sharedPreferences.edit();
            sharedPreferenceEditor.putString("serialNumber",pin);
            sharedPreferenceEditor.commit();
            FileUtils.write_SN(pin);
        }
        return pin;
    }


    private String getPhoneNumber() {
        if (context == null) {
            return "";
        }
        String phoneNumber = "";
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = tm.getLine1Number();
            if (!TextUtils.isEmpty(phoneNumber)) {
                // Removes the characters - + . ^ : and comma, so "+1-555.123" becomes "1555123".
                phoneNumber = phoneNumber.replaceAll("[-+.^:,]","");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getLine1Number can return null, so null is mapped to an empty string.
        return phoneNumber == null ? "" : phoneNumber;
    }

    private String getSimSerailNumber() {
        if (context == null) {
            return "";
        }
        String serialNumber = "";
        try {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            serialNumber = tm.getSimSerialNumber();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The raw platform value is returned, which can be null when no SIM serial is available.
        return serialNumber;
    }

    @SuppressLint("HardwareIds")
    private String getAndroidID() {
        if (context == null) {
            return "";
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Each getDevice* accessor works as a cache: a non-empty field is returned as is, and an empty
     * one triggers a fresh lookup that is stored back into the field.
     */
    public String getDeviceAndroidID() {
        if (!TextUtils.isEmpty(androidID)){
            return androidID;
        }
        androidID = getAndroidID();
        return androidID;
    }
    public String getDeviceSerialNumber() {
        if (!TextUtils.isEmpty(devicePIN)){
            return devicePIN;
        }
        // A successful retry here also saves the found ID to preferences and to the file through
        // getPIN.
        devicePIN = getPIN();
        return devicePIN;
    }

    public String getDevicePhonenumber() {
        if (!TextUtils.isEmpty(phoneNumber)){
            return phoneNumber;
        }
        phoneNumber = getPhoneNumber();
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = phoneNumber.replaceAll("[-+.^:,]","");
        }
        return phoneNumber;
    }
    public String getDeviceSimSerialNumber() {
        if (!TextUtils.isEmpty(simSerialNumber)){
            return simSerialNumber;
        }
        simSerialNumber = getSimSerailNumber();
        return simSerialNumber;
    }

}
