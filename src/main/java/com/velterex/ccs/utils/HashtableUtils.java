/*
 * Reads typed values out of a raw Hashtable of strings without throwing at the caller. The plain
 * getters lowercase the key and delegate to the WithCase variants, which use the key as given. On
 * failure, the int and long getters log through CCSLog, call UiUtils.sendEmail, and return 0. The
 * WithCase variants instead rethrow with the key in the message. The String-only overloads parse
 * text directly with the same kind of fallback.
 */
package com.velterex.ccs.utils;

import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;

import java.util.Hashtable;

public class HashtableUtils {
  public HashtableUtils() {
  }

  public static boolean  safeValueExists(Hashtable hashbl, String key) {
    // The key is lowercased, so entries must be stored under lowercase keys to be found.
    return (hashbl.containsKey(key.toLowerCase()));
  }

  public static boolean  safeValueExistsWithCase(Hashtable hashbl, String key) {
    return (hashbl.containsKey(key));
  }

  public static String safeGetStr(Hashtable hashbl, String key) {
      return (safeGetStrWithCase(hashbl, key.toLowerCase()));
  }

  public static String safeGetStrWithCase(Hashtable hashbl, String key) {
    if (hashbl == null)
      return("");
    // A non-String value throws ClassCastException here.
    String value = (String)hashbl.get(key);
    return (value == null ? "" : value);
  }

  public static int safeGetInt(Hashtable hashbl, String key) {
      // Catches both the rethrown parse error and a cast failure, so bad input gives 0.
      try {
          return (safeGetIntWithCase(hashbl, key.toLowerCase()));
      } catch (Exception ex) {
          CCSLog.d("CCS.HashtableUtils", "Error Information: safeGetInt " + ex.toString());
          UiUtils.sendEmail("Error information: HashtableUtils safeGetInt");
          return 0;
      }
  }

    public static int safeGetIntWithCase(Hashtable hashbl, String key) throws Exception {
      int value = 0;

      if (hashbl == null)
        return 0;

      String str = (String)hashbl.get(key);
      if (str != null)
      {
          try {
              if (!str.equals("")) {
                  // "1.234" becomes 1234, while an empty value or a missing key leaves 0.
                  value = Integer.parseInt(str.replace(".", "")); // strip any '.' before parsing
              }
          }
          catch (Exception ex) {
              CCSLog.d("CCS.HashtableUtils", "Error Information: safeGetIntWithCase " + ex.toString());
              UiUtils.sendEmail("Error information: HashtableUtils safeGetIntWithCase");
              // The message carries the key exactly as it was looked up, which is lowercased when
              // reached through safeGetInt.
              throw new Exception("Invalid integer in field \"" + key + "\".");
          }
      }
      return value;
  }

    public static boolean safeGetBool(Hashtable hashbl, String key) {
    if (hashbl == null)
      return false;

    String str = (String)hashbl.get(key.toLowerCase());
    // Only a leading '1' counts as true: "1" and "10" are true, while "true" and "0" are false.
    return (str != null && str.length() != 0 && str.charAt(0) == '1');
  }

    public static char safeGetChar(Hashtable hashbl, String key) throws Exception {
    if (hashbl == null)
      return ' ';

    String str = (String)hashbl.get(key.toLowerCase());
    // A missing or empty value becomes a space character.
    return ((str == null || str.length() == 0) ? ' ' : str.charAt(0));
  }

  public static long safeGetLong(Hashtable hashbl, String key) {
      try {
        return (HashtableUtils.safeGetLongWithCase(hashbl, key.toLowerCase()));
      }
      catch (Exception ex) {
          CCSLog.d("CCS.HashtableUtils", "Error Information: safeGetLong " + ex.toString());
          UiUtils.sendEmail("Error information: HashtableUtils safeGetLong");
          System.out.println("HashtableUtils.safeGetLong EXCEPTION:" + ex.getMessage());
          return 0;
      }
  }

  public static long safeGetLongWithCase(Hashtable hashbl, String key) throws Exception {
      long value = 0;

      if (hashbl == null)
          return 0;

      String str = (String)hashbl.get(key);
      if (str != null)
      {
          try {
            // Unlike the int path, dots are not removed, so "1.5" fails and the error is rethrown.
            if (!str.equals(""))
                value = Long.parseLong(str);
          }catch (Exception ex) {
              CCSLog.d("CCS.HashtableUtils", "Error Information: safeGetLongWithCase " + ex.toString());
              UiUtils.sendEmail("Error information: HashtableUtils safeGetLongWithCase");
              throw new Exception("Invalid number in field \"" + key + "\".");
          }
      }
      return value;

  }

  /**
   * Null or empty text gives 0. Unparsable text is logged and reported, then also gives 0.
   */
  public static long safeGetLong(String str) {
      try {

          long value = 0;

          if (str != null)
          {
              if (!str.equals(""))
              value = Long.parseLong(str);
          }
          return (value);
      }
      catch (Exception ex) {
          CCSLog.d("CCS.HashtableUtils", "Error Information: safeGetLong " + ex.toString());
          UiUtils.sendEmail("Error information: HashtableUtils safeGetLong");
          System.out.println("Invalid number  \"" + str + "\".");
          return 0;
      }
  }

    /**
     * Returns long but parses with Integer.parseInt. Text beyond the int range, such as
     * "3000000000", fails and yields 0.
     */
    public static long safeGetInt(String str) {
      try {

          long value = 0;

          if (str != null)
          {
              if (!str.equals("")) {
                  value = Integer.parseInt(str.replace(".", ""));
              }
          }
          return (value);
      }
      catch (Exception ex) {
      CCSLog.d("CCS.HashtableUtils", "Error Information: safeGetInt " + ex.toString());
      UiUtils.sendEmail("Error information: HashtableUtils safeGetInt");
      System.out.println("Invalid number  \"" + str + "\".");
      return 0;
      }
  }
    // get number, falling back to the default value when parsing fails
    public static int safeGetInt(String str, int deflt) {
        try {
            // replace runs before the null check, so a null str throws here and the catch returns
            // deflt. An empty string returns 0, not deflt.
            str = str.replace(".", "");
            if (str != null && !str.equals("")) {
                return (Integer.parseInt(str));
            } else {
                return 0;
            }
        }
        catch (Exception ex) {
            CCSLog.d("CCS.HashtableUtils", "Error Information: safeGetInt " + ex.toString());
            UiUtils.sendEmail("Error information: HashtableUtils safeGetInt");
            System.out.println("Invalid number  \"" + str + "\".");
            return deflt;
        }
    }


}
