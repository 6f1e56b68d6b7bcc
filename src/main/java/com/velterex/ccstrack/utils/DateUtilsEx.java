package com.velterex.ccstrack.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtilsEx {
    public static final long MINUTE = 1000 * 60;
    public static final long FULL_DAY = 1000 * 60 * 60 * 24;
    /**
     * Row 0 is for common years and row 1 for leap years; they differ only in February.
     */
    private static int[][] MonthDays = new int[][] { { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 }, { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 } };

    public static long getUTCTime() {
        Date dt = new Date();
        return dt.getTime();
    }

    /**
     * Same value as getUTCTime: milliseconds since the epoch.
     */
    public static long getUTCTimeOnly() {
        Date dt = new Date();
        return dt.getTime();
    }

    /**
     * Returns current time shifted by the default time zone offset.
     */
    public static long getLocalTime() {
        // The result includes the offset, so it is not epoch time; toUTCTime reverses it.
        return new Date().getTime() + getTZOffset();
    }

    public static long toLocalTime(long UTCTime) {
        return UTCTime + getTZOffset();
    }

    public static long toUTCTime(long localTime) {
        return localTime - getTZOffset();
    }

    public static int getTZOffset() {
        return getTZOffset(TimeZone.getDefault());
    }

    public static int getTZOffset(TimeZone tz) {
        Calendar calndr = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // The offset is in milliseconds for today's GMT date at midnight, so daylight saving
        // follows that date. A UTC+2 zone gives 7200000.
        return tz.getOffset(GregorianCalendar.AD, calndr.get(Calendar.YEAR), calndr.get(Calendar.MONTH), calndr.get(Calendar.DATE), calndr.get(Calendar.DAY_OF_WEEK), 0);
    }

    /**
     * Returns current date as days count.
     */
    public static long getCurrDays() {
        // Uses the default time zone, unlike the GMT-based formatters below.
        Calendar calndr = Calendar.getInstance();
        return dateToDays(calndr.get(Calendar.YEAR), calndr.get(Calendar.MONTH), calndr.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Calculates current age in years.
     */
    public static long calcAge(int birthYear, int birthMonth, int birthDate) {
        Calendar calndr = Calendar.getInstance();
        int year = calndr.get(Calendar.YEAR);
        int month = calndr.get(Calendar.MONTH);
        int date = calndr.get(Calendar.DATE);
        int age = year - birthYear;
        // Calendar months run 0..11 while birthMonth is one-based. For birth month 6 and day 15,
        // on month 6 day 14 the year difference is reduced by one.
        month += 1;
        if (birthMonth > month || birthMonth == month && birthDate > date)
            --age;
        return age;
    }

    /**
     * Returns true, if given year is leap.
     */
    private static boolean isLeapYear(int year) {
        // Gregorian rule: 1900 is not a leap year, 2000 is.
        return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
    }

    /**
     * Returns quantity of days in given month.
     * 
     * @param year
     *            - full year (ex. 2005)
     * @param month
     *            - some month from 0 to 11
     */
    public static int daysInMonth(int year, int month) {
        // A month outside 0..11 throws ArrayIndexOutOfBoundsException.
        return MonthDays[isLeapYear(year) ? 1 : 0][month];
    }

    /**
     * Calculates days count for the given date, or 0 if the date is invalid.
     * 
     * @param year
     *            - full year.
     * @param month
     *            - zero based month (January is 0, December is 11.
     * @param date
     *            - one based date of month
     */
    public static long dateToDays(int year, int month, int date) {
        boolean lpYear = isLeapYear(year);
        int yearIdx = lpYear ? 1 : 0;
        // 0 marks an invalid date; every valid date gives at least 1.
        if (year > 9999 || month < 0 || month > 11 || date < 1 || date > MonthDays[yearIdx][month])
            return 0;
        // Counts the days in all full years before this one under the Gregorian rule. Year 1,
        // month 0, date 1 gives 0 + 1 = 1; year 2, month 0, date 1 gives 365 + 1 = 366.
        long result = (year - 1) * 365 + (year - 1) / 4 - (year - 1) / 100 + (year - 1) / 400;
        for (int i = 0; i < month; i++) {
            result += MonthDays[yearIdx][i];
        }
        result += date;
        return result;
    } // dateToDays

    /**
     * Days count of the given full year's date from the end of 1969, so January 1 of 1970 is day
     * 1; leap days are those of the real year. Gives 0 if the date is invalid.
     */
    private static long epochDays(int year, int month, int date) {
        long days = dateToDays(year, month, date);
        return days == 0 ? 0 : days - dateToDays(1969, 11, 31);
    }

    /**
     * Converts date string into days count. String format is YYYY-MM-DD.
     * 
     * @param str
     *            - full date as string
     */
    public static long strToDays(String str) {
        // A shorter string gives 0. Past that, only positions are used, and non-digit parts throw
        // NumberFormatException.
        if (str.length() < 10)
            return 0;
        // Days count from the end of 1969, so January 1 of 1970 yields day 1.
        int year = Integer.parseInt(str.substring(0, 4));
        int month = Integer.parseInt(str.substring(5, 7)) - 1;
        int date = Integer.parseInt(str.substring(8, 10));
        return epochDays(year, month, date);
    } // strToDays

    /**
     * Converts date-time string into milliseconds.
     * 
     * @param str
     *            - full time as YYYY-MM-DD HH:NN:SS.
     */
    public static long strToDateTime(String str) {
        if (str.length() < 19)
            return 0;
        int year = Integer.parseInt(str.substring(0, 4));
        int month = Integer.parseInt(str.substring(5, 7)) - 1;
        int date = Integer.parseInt(str.substring(8, 10));
        int hour = Integer.parseInt(str.substring(11, 13));
        int min = Integer.parseInt(str.substring(14, 16));
        int sec = Integer.parseInt(str.substring(17, 19));
        // The 86400l literal makes the multiply long. A day count of 1 plus 30 seconds gives
        // (86400 + 30) * 1000 = 86430000.
        return (epochDays(year, month, date) * 86400l + hour * 3600 + min * 60 + sec) * 1000;
    } // strToDateTime

    /**
     * Converts string date as DD/MM/YYYY into milliseconds.
     * 
     * @param str
     *            - date string
     */
    public static long strToDate(String str) {
        if (str.length() < 10)
            return 0;
        int date = Integer.parseInt(str.substring(0, 2));
        int month = Integer.parseInt(str.substring(3, 5)) - 1;
        int year = Integer.parseInt(str.substring(6, 10));
        // Same day count as strToDays; January 1 of 1970 gives 86400000.
        return epochDays(year, month, date) * 86400l * 1000;
    } // strToDate

    /**
     * Converts month-day-year date into milliseconds.
     * 
     * @param month
     *            - one based month
     * @param day
     *            - day of month
     * @param year
     *            - full year
     */
    public static long toDate(int month, int day, int year) {
        // The month is one-based here and shifted to zero-based for epochDays.
        return epochDays(year, month - 1, day) * 86400l * 1000;
    } // toDate

    public static String toServerDateTime(long dateTime) {
        return Long.toString(dateTime);
    }

    /**
     * Converts date into string in format, which server expects.
     * 
     * @param date
     *            - some date
     */
    public static String toServerDate(long date) {
        // Truncates to a whole multiple of 86400: 100000 becomes "86400". Negative values truncate
        // toward zero.
        return Long.toString(date / 86400L * 86400L);
    } // toServerDate
    
    public static String extractDate(String strDateTime) {
    	// With no space, or a space at index 0, the whole string is returned.
    	int spacePosition = strDateTime.indexOf(' ');
    	if(spacePosition <= 0) 
    		return strDateTime;	
    	else
    		return strDateTime.substring(0,spacePosition);
    }
    
    public static String toServerReadable(long dateTime) {
        // Fields are taken in GMT and joined with no separators as YYYYMMDDHHmm, using widths 4,
        // 2, 2, 2 and 2.
        Calendar calndr = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calndr.setTime(new Date(dateTime));
        return StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.YEAR)),4)+
        StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.MONTH)+1),2)+
        StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.DAY_OF_MONTH)),2)+
        StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.HOUR_OF_DAY)),2)+
        StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.MINUTE)),2);
    }

    /**
     * Returns date converted into readable format.
     * 
     * @param dateTime
     *            - some time as strLong
     */
    public static String toReadableWithGMT(long dateTime) {
        Calendar calndr = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calndr.setTime(new Date(dateTime));
        // Hour and minute are joined without a colon, as in "HHmm Hrs GMT".
        String s = StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.YEAR)),4)+"/"+
        	StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.MONTH)+1),2)+"/"+
        	StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.DAY_OF_MONTH)),2)+" "+
        	StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.HOUR_OF_DAY)),2)+
        	StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.MINUTE)),2)+" Hrs";
        s += " GMT";
        return s;
    }
    
    /**
     * Returns date converted into readable format.
     * 
     * @param dateTime
     *            - some time as strLong
     */
    public static String toDDMMYYYY(long dateTime) {
        // Day, month and year are taken in GMT, not local time.
        Calendar calndr = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calndr.setTime(new Date(dateTime));
        String s = StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.DAY_OF_MONTH)),2) + "/"
                + StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.MONTH) + 1),2) + "/"
                + StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.YEAR)),4);
        return s;
    }
    public static String toMMDDYYYY(long dateTime) {
        Calendar calndr = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calndr.setTime(new Date(dateTime));
        String s = StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.MONTH) + 1),2)+"/"+
        StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.DAY_OF_MONTH)),2)+"/"+
        StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.YEAR)),4);
        return s;
    }
    public static String toHHMM(long dateTime) {
        Calendar calndr = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calndr.setTime(new Date(dateTime));
        String s = StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.HOUR_OF_DAY)),2)+":"+StringUtilitesEx.toLeadValues(Integer.toString(calndr.get(Calendar.MINUTE)),2);
        return s;
    }
    /**
     * Always returns an empty string.
     */
    public static String formatReadableDate(long dateTime) {
    	return "";
    }

    /**
     * Always returns an empty string.
     */
    public static String formatReadableDateOnly(long dateTime) {
        return "";
    } // formatReadableDateOnly

    /**
     * Always returns an empty string.
     */
    public static String formatReadableTime(long dateTime) {
     return "";
    } // formatReadableTime

    /**
     * Converts time passed as hour-min-sec arguments.
     * 
     * @param hour
     *            - some hour of daytime
     * @param min
     *            - any minute
     * @param sec
     *            - desired second
     * @return time in milliseconds (e.g. 13:43:00 is 49380000ms).
     */
    public static long toTime(int hour, int min, int sec) {
        return (hour * 3600 + min * 60 + sec) * 1000L;
    } // toTime
}
