/*
 * Static text helpers. They do URL-form encoding and decoding, XML escaping, substring
 * replacement, literal-delimiter splitting and timestamp formatting, and they append to and read
 * back a log file in external storage. decodeURL depends on charsToByte to turn each %XX pair into
 * a byte. logThis_old and Log_This append to the same file, stamping lines with currentTime (UTC)
 * and currentLocalTime (device zone) respectively. readFromFile reads the start of that file.
 * Every field is a constant, so no state is shared between calls.
 */
package com.velterex.ccstrack;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class stringUtils {
    /**
     * Milliseconds since the epoch, which do not depend on the time zone even though the name says
     * UTC.
     */
    public static long getUTCTime() {
        return new Date().getTime();
    }

    /**
     * Each character's index equals its nibble value, so indexOf turns a hex digit into 0 to 15.
     */
    static private final String sHexChars = "0123456789ABCDEF";

    /**
     * Indexed by a nibble 0 to 15 in encodeURL to produce one uppercase hex digit.
     */
    private static final char[] hexChars= { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };


    /**
     * Returns 0 to 255, or -1 if either character is not a hex digit. For example 'a','F' gives
     * 10<<4 plus 15, which is 175.
     */
    private static int charsToByte(char c1, char c2)
    {
        int result = 0;

        // Upper-casing first lets lowercase hex digits match the uppercase table.
        c1 = Character.toUpperCase(c1);
        c2 = Character.toUpperCase(c2);

        int nibble = sHexChars.indexOf(c1);
        if (nibble < 0) return -1;
        result += nibble << 4;

        nibble = sHexChars.indexOf(c2);
        if (nibble < 0) return -1;
        result += nibble;

        return result;
    }

    /**
     * ASCII letters and digits pass through, a space becomes '+', and every other byte becomes
     * %XX. For example "a/b c" becomes "a%2Fb+c".
     */
    public static String encodeURL(String in)
    {
        if (in == null) return null;

        StringBuffer output = new StringBuffer();
        byte [] bytes = in.getBytes();

        // Iterate over bytes
        for (int i = 0; i < bytes.length; i++)
        {
            if ((bytes[i] >= 0x30 && bytes[i] <= 0x39) ||
                    (bytes[i] >= 0x41 && bytes[i] <= 0x5a) ||
                    (bytes[i] >= 0x61 && bytes[i] <= 0x7a))
            {
                output.append((char)bytes[i]);
            }
            else if (bytes[i] == 0x20)
            {
                output.append('+');
            }
            else
            {
                output.append('%');
                // Bytes above 0x7F are negative and sign-extend when shifted, so the mask keeps
                // only the high nibble. For example byte 0xC3 is -61, and -61>>4 is -4, and -4&0xF
                // gives C.
                output.append( hexChars[( bytes[i]>>4) & 0xF] );
                output.append( hexChars[ bytes[i] & 0xF] );
            }
        }

        return output.toString();

    }

    /**
     * Replaces &, <, > and the double quote with their entities and copies every other char
     * unchanged.
     */
    public static String encodeXMLString(String in)
    {
        if (in == null) return null;

        StringBuffer output = new StringBuffer();
        char [] chars = in.toCharArray();

        // Iterate over chars, so that non-ASCII ones are kept
        for (int i = 0; i < chars.length; i++)
        {
            if (chars[i] == 0x26)
                output.append("&amp;");

            else if (chars[i] == 0x3c)
                output.append("&lt;");

            else if (chars[i] == 0x3e)
                output.append("&gt;");

            else if (chars[i] == 0x22)
                output.append("&quot;");
            else  output.append(chars[i]);
        }

        return output.toString();

    }

    /**
     * Reverses encodeURL: '+' becomes a space and a valid %XX becomes that byte. The collected
     * bytes are then read as UTF-8.
     */
    public static String decodeURL(String in)
    {
        if (in == null) return null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // bytes of the text's UTF-8 form; %XX gives a byte too, so that a multi-byte char
        // written by encodeURL reads back as one char
        byte [] bytes = in.getBytes(StandardCharsets.UTF_8);

        // Iterate over bytes
        for (int i = 0; i < bytes.length; i++)
        {
            Character b = (char)bytes[i];

            if (b == '%')
            {
                int bHigh = i+1;
                int bLow = i+2;

                if (bLow < bytes.length)
                {
                    int converted = charsToByte((char)bytes[bHigh], (char)bytes[bLow]);
                    // A '%' followed by non-hex characters is kept literally, and the two
                    // characters after it are copied by the following iterations.
                    if (converted >= 0)
                    {
                        out.write(converted);
                        i = bLow;
                    }
                    else out.write('%');
                }
            }
            else if (b == '+')
            {
                out.write(' ');
            }
            else out.write(bytes[i]);
        }

        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // Replace target with replWith in source
    public static String replaceString(String source, String target, String replWith)
    {
        // Scans left to right, dropping each match from what remains, so text from a replacement
        // is never searched again. A null replWith simply deletes every target. For example
        // "a-b-c" with "-" to "+" gives "a+b+c".
        StringBuffer dest = new StringBuffer();
        int loc;
        String leftStr = source;

        while ((loc = leftStr.indexOf(target)) >= 0)
        {
            if (loc > 0)
                dest.append(leftStr.substring(0, loc));

            if (replWith != null)
                dest.append(replWith);

            leftStr = leftStr.substring(loc+target.length());
        }

        dest.append(leftStr);

        return dest.toString();
    }

    /**
     * Zero or a negative n yields an empty string rather than a failed array allocation.
     */
    public static String stringOfChar(int n, char valOf)
    {
        if (n <= 0) return "";
        char result[] = new char[n];

        for (int i = 0; i < n; i++)
            result[i] = valOf;

        return new String(result);
    }

    /**
     * Separates words within comma separated lists
     * for now just return the second string
     */
    public static String commaListWord(String existingWord, String appendThis)
    {
        // Returns only the piece to add, not the joined list. For existing "a" and new "b" it
        // gives ",b", and for an empty existing word it gives "b".
        if (appendThis.equals("")) return "";                  //add nothing
        else if (existingWord.equals(""))                      //Does the current word exist?
            return appendThis;                                 //no append the new one
        else
            return ',' + appendThis;                           //yes then append comma and new word
    }

    /**
     *   Search the string 'where' and replace  all occurances of 'target' with new
     *   value - replWith
     */
    public static String replaceAll(String where, String target, String replWith){
        // A null input gives "". Each pass rebuilds the whole string and searches again from the
        // start, so text produced by a replacement is itself searched.
        if (where == null) return "";
        StringBuffer dest=new StringBuffer();  //create a new string buffer

        int loc;                               //variable to hold location of substring
        while   ((loc=where.indexOf(target))!=-1) {
            dest.append(where.substring(0,loc));
            dest.append(replWith);
            dest.append(where.substring(loc+target.length()));
            where=dest.toString();
            dest.delete(0,dest.length());
        }
        return  where;
    }

    // Splits input around a literal delimiter
    public static String[] split(String input, String delimiter)
    {
        // checking passed string.
        if (input == null)
        {
            throw new NullPointerException("Input string cannot be null.");
        }

        // checking passed delimeter.
        if (delimiter.length() <= 0 || delimiter == null)
        {
            throw new NullPointerException("Delimeter cannot be null or empty.");
        }

        // handling cases when input string starting with delimeter.
        if (input.startsWith(delimiter))
            input = input.substring(delimiter.length());

        // handling cases when input string ending with delimeter.
        if (!input.endsWith(delimiter))
            input = input + delimiter;

        // Example with ",a,,b" and ",": the leading delimiter is dropped and a trailing one
        // appended, giving "a,,b,", then the result is {"a","","b"}. An empty input becomes ","
        // and yields {""}.
        int dataPosition = 0;
        int delimiterPosition = 0;
        int arrayPositionCounter = 0;

        // The first pass only counts delimiters, which sizes the array exactly; the second pass
        // fills it.
        while((delimiterPosition = input.indexOf(delimiter, delimiterPosition)) != -1)
        {
            delimiterPosition = delimiterPosition + delimiter.length();
            arrayPositionCounter++;
        }

        String[] splitArray = new String[arrayPositionCounter];
        delimiterPosition = 0;
        arrayPositionCounter = 0;

        while((delimiterPosition = input.indexOf(delimiter, dataPosition)) != -1)
        {
            splitArray[arrayPositionCounter] = input.substring(dataPosition, delimiterPosition);
            delimiterPosition = delimiterPosition + delimiter.length();
            dataPosition = delimiterPosition;
            arrayPositionCounter++;
        }

        return splitArray;
    }

    public static void logThis_old(String log) {
        // Appends one line stamped with UTC time, opening and closing the file on each call. Any
        // failure is only logged under TAG.
        final String filename=Environment.getExternalStorageDirectory()+File.separator+"RadiusTrack_log.txt";
        FileWriter out = null;
        try {
            out = new FileWriter(filename, true);
            out.write(currentTime()+"--"+log+"\n");
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG,"File write failed: " + e.toString());
        }
    }

    /**
     * Creates the log file if it is absent, otherwise restarts it when it is too large, then
     * appends one line stamped with local time. If the create or restart throws, the method
     * returns without writing.
     */
    public static void Log_This(String log) {
        final String filename=Environment.getExternalStorageDirectory()+File.separator+"RadiusTrack_log.txt";
        File fl = new File(filename);
        if (!fl.exists())
            try {
                fl.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
        else
            try {
                // Whole megabytes, truncated. A 1.5 MB file gives 1 and is kept, while a 2 MB file
                // gives 2 and is deleted.
                long n=fl.length()/(1024*1024);  // 1 MB
                if(n > 1) {
                    if (fl.delete()) {

                        fl = new File(filename);
                        if (!fl.exists())
                            fl.createNewFile();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

        try
        {
            // The true flag appends to the file, and closing the writer flushes the buffered line
            // to it.
            BufferedWriter buf = new BufferedWriter(new FileWriter(fl, true));
            buf.append(currentLocalTime()+"--"+log);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Returns at most the first 512 chars of the log file, or "" if it cannot be read.
     */
    public static String readFromFile() {
        FileReader fr;
        char cbuf[]=new char[512];
        int n;
        String str = "";

        try {
            final String filename=Environment.getExternalStorageDirectory()+File.separator+"RadiusTrack_log.txt";
            fr = new FileReader(filename);
            // On an empty file read returns -1, the loop does not run and "" is returned.
            n=fr.read(cbuf);
            for(int i=0; i<n; i++)
                str += cbuf[i];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(str);
    }

    public static String currentTime() {
        long timeInMilliseconds = System.currentTimeMillis();

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Without this the formatter would use the device's default zone, as currentLocalTime
        // does.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateText = dateFormat.format(timeInMilliseconds);

        return dateText;
    }

    public static String getTimeFromTimestamp(String timestamp) {
        long   l_timestamp;

        // An empty string maps to 0, the epoch. A non-numeric string throws NumberFormatException
        // from parseLong.
        if (timestamp.length()>0)
            l_timestamp = Long.parseLong(timestamp);
        else
            l_timestamp=0;
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Formatted in the device's default time zone.
        String dateText = dateFormat.format(l_timestamp);

        return dateText;
    }

    /**
     * The same pattern as currentTime, but in the device's default zone; Log_This stamps its lines
     * with it.
     */
    public static String currentLocalTime() {
        long timeInMilliseconds = System.currentTimeMillis();

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String dateText = dateFormat.format(timeInMilliseconds);

        return dateText;
    }

    /**
     * The Android log tag used by logThis_old when its write fails.
     */
    private static final String TAG = "StringUntils";
}
