/*
 * Writes each message to Android logcat and also appends it as one timestamped line to a text file
 * at the root of external storage. The d and e methods build a tag plus the local time and pass
 * the message to Log.d. They then hand the combined text to LogToFile. LogToFile creates the file
 * when it is absent, starts it over once it reaches the size limit, and then appends the line.
 */
package com.velterex.ccs.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class CCSLog {
    private static final String LOGFILENAME = "Radius_log.txt";

    static public String localTimeFull() {
        // Formats in the device's default time zone, with a new formatter built on every call.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        long today = System.currentTimeMillis();
        return dateFormat.format(today);
    }

    public static void LogToFile(String str) {
        String path;
        path = Environment.getExternalStorageDirectory() + File.separator;

        String fullPath = path + LOGFILENAME;
        File myFile = new File(fullPath);

        //New File If not exist
        if (!myFile.exists()) {
            try {
                myFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                // Without a file nothing can be written, so the call ends here.
                return;
            }
        } else {
            try {
                // This is integer division, so the quotient exceeds 1 only from 2097152 bytes (2
                // MiB) up. A 1.9 MiB file keeps growing, while a 2 MiB file is deleted and
                // recreated empty.
                if (myFile.length() / 1048576 > 1) {
                    myFile.delete();
                    myFile = new File(fullPath);
                    if (!myFile.exists())
                        myFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        //Writing text on file
        try {
            BufferedWriter bw;
            bw = new BufferedWriter(
                    new FileWriter(myFile, true));
            bw.append(localTimeFull() + "  " + str);
            bw.newLine();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public static void d(String tag, String msg) {
        Log.d(tag + " " + localTimeFull(), msg);
        LogToFile(tag + " " + localTimeFull() + ":" + msg);
    }

    public static void e(String tag, String msg) {
        Log.d(tag + " " + localTimeFull(), msg);
        LogToFile(tag + " " + localTimeFull() + ":" + msg);
    }

    public static void d(String msg) {
        d("CCS", msg);
    }

    public static void e(String msg) {
        e("CCS", msg);
    }
}
