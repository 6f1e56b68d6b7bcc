package com.velterex.ccstrack.utils;

import java.util.Hashtable;

/**
 * Utility class with methods, retrieved value of given Hashtable field without need to
 * check is it exists and to have try/catch.
 */
public class HashtableUtils {
    
    /**
     * Checks is value is exist in the table and return result
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static boolean safeValueExists(Hashtable table, String fldName) {
        // Lower-cases the name to match parser keys. A '$' key such as "$REC_TYPE" is stored as
        // sent, so use safeValueExistsWithCase for it.
        return table.containsKey(fldName.toLowerCase());
    }
    /**
     * Checks is value is exist in the table and return result
     * However does not convert key value to lower case
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static boolean safeValueExistsWithCase(Hashtable table, String fldName) {
        return table.containsKey(fldName);
    }
    /**
     * Simply get string value from hashtable or "" if value is not found.
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static String safeGetStr(Hashtable table, String fldName) {
        // Lower-cases the name; for '$' keys use safeGetStrWithCase.
        return safeGetStrWithCase(table, fldName.toLowerCase());
    }
    /**
     * Simply get string value from hashtable or "" if value is not found.
     * However does not convert key value to lower case
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static String safeGetStrWithCase(Hashtable table, String fldName) {
        if (table == null)
            return "";
        // A value that is not a String throws ClassCastException.
        String res = (String)table.get(fldName);
        return res == null ? "" : res;
    }
    
    /**
     * Simply get int value from hashtable or 0 if value is not found.
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static int safeGetInt(Hashtable table, String fldName) {
        // Any failure, including a non-numeric value, gives 0, the same as a missing field.
        try {
            return safeGetIntWithCase(table, fldName.toLowerCase());
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Simply get int value from hashtable or 0 if value is not found.
     * However does not convert key value to lower case
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static int safeGetIntWithCase(Hashtable table, String fldName) throws Exception {
        if (table == null)
            return 0;
        String res = (String)table.get(fldName);
        int result = 0;
        // An empty string counts as missing.
        if (res == null || res.equals(""))
            return 0;
        try {
            result = Integer.parseInt(res);
        } catch (Exception e) {
            // The message names the field; the NumberFormatException is not kept.
            throw new Exception("Invalid integer in field \"" + fldName + "\".");
        }
        return result;
    }

    /**
     * Simply get char value from hashtable or ' ' if value is not found.
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static char safeGetChar(Hashtable table, String fldName) throws Exception {
        if (table == null)
            return ' ';
        String res = (String)table.get(fldName.toLowerCase());
        if (res == null || res.length() == 0)
            return ' ';
        // Only the first character is returned; a missing or empty value gives ' '.
        return res.charAt(0);
    }
    
    /**
     * Simply get long value from hashtable or 0 if value is not found.
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static long safeGetLong(Hashtable table, String fldName) {
        try {
            return safeGetLongWithCase(table, fldName.toLowerCase());
        } catch (Exception e) {
            // The failure is printed and 0 returned, so callers never see the exception.
            System.out.println("HashtableUtils.safeGetLong EXCEPTION:"+e.getMessage());
            return 0;
        }
    }
    
    /**
     * Simply get long value from hashtable or 0 if value is not found.
     * However does not convert key value to lower case
     * 
     * @param table -
     *            any instance of java.util.Hashtable.
     * @param fldName -
     *            desired field name.
     */
    public static long safeGetLongWithCase(Hashtable table, String fldName) throws Exception {
        if (table == null)
            return 0;
        String res = (String)table.get(fldName);
        long result = 0;
        if (res == null || res.equals(""))
            return 0;
        try {
            result = Long.parseLong(res);
        } catch (Exception e) {
            throw new Exception("Invalid number in field \"" + fldName + "\".");
        }
        return result;
    }
    
    /**
     * A malformed string is printed and gives 0.
     */
    public static long safeGetLong(String s) {
       long result = 0;
       if (s == null || s.equals(""))
            return 0;
        try {
            result = Long.parseLong(s);
        } catch (Exception e) {
            System.out.println("Invalid number" +  " \"" + s + "\".");
        }
        return result;
    }
    
    public static long safeGetInt(String s) {
        long result = 0;
        if (s == null || s.equals(""))
            return 0;
        try {
            // Parses within int range before widening, so "3000000000" gives 0 although the return
            // type is long.
            result = Integer.parseInt(s);
        } catch (Exception e) {
            System.out.println("Invalid number"  + " \"" + s + "\".");
        }
        return result;
    }
    
    
    /**
     * Simply get string value of datetime from hashtable.
     * 
     * @param table
     *            - any instance of java.util.Hashtable.
     * @param fldName
     *            - desired field name.
     * @return formatted date string or "" if failed.
     */
    public static String safeGetDateStr(Hashtable table, String fldName) {
        long dt = 0;
        try {
            dt = safeGetLong(table, fldName);
        } catch (Exception e) {
            return "";
        }
        // formatReadableDateOnly always returns "", so this method does too.
        return DateUtilsEx.formatReadableDateOnly(dt);
    }

    /**
     * Simply get string value of datetime from hashtable.
     * 
     * @param table
     *            - any instance of java.util.Hashtable.
     * @param fldName
     *            - desired field name.
     * @return formatted date string or "" if failed.
     */
    public static String safeGetDateTimeStr(Hashtable table, String fldName) {
        long dt = 0;
        try {
            dt = safeGetLong(table, fldName);
        } catch (Exception e) {
            return "";
        }
        // formatReadableDate always returns "", so this method does too.
        return DateUtilsEx.formatReadableDate(dt);
    }
}
