/*
 * Converts and formats times held as epoch milliseconds, and counts calendar days for date
 * arithmetic. Truncating a value to its date or its time of day is plain division by the
 * millisecond constants. Local time is represented by adding the current zone offset to the UTC
 * value. The formatters read that shifted value through a GMT calendar, so it prints as wall-clock
 * time. A separate day counter, dateToDays, numbers days from the start of year 1 and backs
 * getCurrDays and the text parsers.
 */
package com.velterex.ccs.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtilsEx {
    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR; // 0x05265c00

    // Days per month: row 0 for common years, row 1 for leap years
    private static int MonthDays[][] =
            {
                    {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31},
                    {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31}
            };

    public static long getUTCTime() {
        //return UTC time
        return (new Date()).getTime();
    }

    public static long getUTCToday() {
        // Midnight UTC of the current day, in epoch milliseconds.
        return DateUtilsEx.toDateOnly((new Date()).getTime());
    }

    /**
     * Gives the same result as roundToDate. Java's remainder keeps the sign, so a negative dt
     * moves up toward zero: -1 gives 0.
     */
    public static long toDateOnly(long dt) {
        //only date component of input dt.
        return (dt - (dt % DAY));
    }

    /**
     * new_time is a millisecond offset from midnight, such as a value from toTime.
     */
    public static long changeTime(long dt, long new_time) {
        return (toDateOnly(dt) + new_time);
    }

    public static long roundToMin(long dt) {
        // truncate to whole minutes
        return (dt / MINUTE) * MINUTE;
    }

    /**
     * Shifted so that the GMT-based formatters below print the local wall-clock time.
     */
    public static long getLocalTime() {
        return (new Date()).getTime() + getTZOffset();
    }

    public static long toLocalTime(long dt) {
        return dt + getTZOffset();
    }

    public static long toUTCTime(long dt) {
        return dt - getTZOffset();
    }

    public static int getTZOffset() {
        TimeZone tz = TimeZone.getDefault();
        return getTZOffset(tz);
    }

    /**
     * Returns tz's offset in milliseconds, daylight saving included, for the current GMT calendar
     * date at millisecond 0 of that day. Era 1 is AD.
     */
    public static int getTZOffset(TimeZone tz) {
        TimeZone utcTz = TimeZone.getTimeZone("GMT");
        Calendar cal = Calendar.getInstance(utcTz);
        return tz.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), 0);
    }

    /**
     * Day number of today's date in the default time zone, counted the way dateToDays counts.
     */
    public static long getCurrDays() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        return dateToDays(year, month, date);
    }

    /**
     * birthMonth is 1-based while Calendar.MONTH is 0-based, hence month+1. With a current month
     * index of 2 and birthMonth 5, the birthday has not come yet this year, so one is taken off
     * the year difference.
     */
    public static long calcAge(int birthYear, int birthMonth, int birthDay) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int date = calendar.get(Calendar.DAY_OF_MONTH);
        int age = year-birthYear;
        if (birthMonth > month+1 || (birthMonth == month+1 && birthDay > date))
            --age;
        return age;
    }

    /**
     * Gregorian rule: every fourth year is a leap year, except century years not divisible by 400.
     * So year 100 is common and year 400 is leap.
     */
    private static boolean isLeapYear(int year) {
        boolean isLeap = true;
        if (year % 4 != 0 || (year % 100 == 0 && year % 400 != 0)) {
            isLeap = false;
        }
        return isLeap;
    }

    /**
     * month is 0-based; a value outside 0..11 throws ArrayIndexOutOfBoundsException.
     */
    public static int daysInMonth(int year, int month) {
        boolean isLeap = isLeapYear(year);
        return MonthDays[isLeap ? 1 : 0][month];

    }

    /**
     * Numbers days so that the first day of year 1 is day 1. For year 5, month 2, day 1: restYears
     * is 4 with one leap day, giving 4*365+1+1 = 1462. Adding 31+28 for the two earlier months
     * gives 1521.
     */
    public static long dateToDays(int year, int month, int date) {
        long dayCounter = 0;
        boolean isLeap = isLeapYear(year);
        // The month range checks run before the table lookup, so an out-of-range month returns 0
        // instead of throwing.
        if (year > 9999 || month < 0 || month > 11 || date < 1 || date > MonthDays[isLeap ? 1 : 0][month])
            return 0;

        int numLeaps = 0;
        int restYears = year - 1;
        // Leap days in years 1 through year-1.
        numLeaps = restYears / 4 - restYears / 100 + restYears / 400;
        dayCounter = (long) restYears * 365 + numLeaps + date;

        // add the days of the preceding months
        for (int i = 0; i < month; i++) {
            // The table row follows this year's leap flag, so February counts 29 days in a leap
            // year.
            dayCounter += MonthDays[isLeap ? 1 : 0][i];
        }
        return dayCounter;
    }

    /**
     * Expects fixed positions, year at 0-3, month at 5-6, day at 8-9. Shorter text returns 0, and
     * non-digits throw NumberFormatException. Days count from 1970, so 1 January 1970 is day 1;
     * an invalid date returns 0.
     */
    public static long strToDays(String text) {
        // A null text throws NullPointerException here. The separator characters at positions 4
        // and 7 are never checked.
        if (text.length() < 10)
            return 0;

        int year = Integer.parseInt(text.substring(0, 4));
        int month = Integer.parseInt(text.substring(5, 7)) - 1;
        int date = Integer.parseInt(text.substring(8, 10));

        // The leap year is the real one; the days up to 31 December 1969 are taken off after.
        long days = dateToDays(year, month, date);
        // The last day of 1969 also gives 0, the same result as an invalid date.
        return days == 0 ? 0 : days - dateToDays(1969, 11, 31);
    }


    /**
     * Reads the hour at 11-12, the minute at 14-15 and the second at 17-18, and returns 0 for text
     * under 19 characters. Seconds of the day are added to the day count in seconds and then
     * scaled to milliseconds, so a time of 12:34:56 adds 45296 seconds.
     */
    public static long strToDateTime(String text) {
        if (text.length() < 19)
            return 0;

        int hour = Integer.parseInt(text.substring(11, 13));
        int min = Integer.parseInt(text.substring(14, 16));
        int sec = Integer.parseInt(text.substring(17, 19));

        // The date part counts days as strToDays does, with the leap year taken on the real year.
        return (strToDays(text) * 86400L + hour*3600+min*60 + sec) * 1000L;
    }

    public static long toDate(int month, int date, int year) {
        // month is 0-based, and the argument order is month, date, year. The result is midnight
        // GMT of that date.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(year, month, date, 0, 0, 0);
        // Calendar.set leaves the milliseconds of the current instant in place, so they are
        // cleared here to land exactly on midnight.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }


    public static String toServerDateTime(long date) {
        return Long.toString(date);
    }

    public static String toServerDate(long date) {
        // Rounds down to a multiple of 86400 before converting, so 100000 becomes 86400.
        return toServerDateTime(date / 86400L * 86400L);
    }


    public static String extractDate(String serverTime) {
        // Returns the text before the first space. With no space (index -1) or a leading space
        // (index 0) the whole input comes back, so "ab cd" gives "ab".
        int n = serverTime.indexOf(' ');
        if (n <= 0)
            return serverTime;

        return serverTime.substring(0, n);
    }

    public static String toServerReadable( long date) {
        // Fields are read in GMT and joined with no separators in the order year, month, day,
        // hour, minute. Month gets 1 added because Calendar counts months from 0.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(date));

        return StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.YEAR)), 4)+
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MONTH)+1), 2)+
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.DATE)), 2) +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), 2) +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MINUTE)), 2);
    }

    public static String toReadableWithGMT(long date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(date));

        // Hour and minute sit together with no separator before " Hrs", as in "0930 Hrs GMT".
        String ret = StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.YEAR)), 4) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MONTH) + 1), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.DATE)), 2) + " " +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), 2) +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MINUTE)), 2) + " Hrs";

        ret += " GMT";
        return ret;
    }


    public static String toDDMMYYYY(long date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(date));
        return StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.DATE)), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MONTH) + 1), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.YEAR)), 4);
    }

    /**
     * Joins the date and the time with '-' and includes seconds.
     */
    public static String toMMDDYYYYTime(long date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(date));
        return StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MONTH) + 1), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.DATE)), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.YEAR)), 4) + "-" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), 2) + ":" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MINUTE)), 2) + ":" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.SECOND)), 2);
    }

    public static String toMMDDYYYYHHMM(long date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(date));
        return StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MONTH) + 1), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.DATE)), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.YEAR)), 4) + " " +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), 2) + ":" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MINUTE)), 2);
    }

    public static String toMMDDYYYY(long date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(date));
        return StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MONTH) + 1), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.DATE)), 2) + "/" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.YEAR)), 4);
    }

    public static String toHHMM(long date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(new Date(date));
        return StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), 2) + ":" +
                StringUtilitesEx.toLeadValues(Integer.toString(calendar.get(Calendar.MINUTE)), 2);
    }

    public static String toDuration(long date, boolean asMinutes) {

        // Zero or negative input returns a fixed zero text; asMinutes matters only here.
        if (date <= 0)
            return asMinutes ? "0m" : "0s";

        // Units are peeled from the largest down: 90061000 ms gives "1d 1h 1m 1s ", with a
        // trailing space. Zero units are left out, so a positive value under one second returns an
        // empty string.
        long days = date / DAY;
        date = date % DAY;
        long hours = date / HOUR;
        date = date % HOUR;
        long minutes = date / MINUTE;
        date = date % MINUTE;
        long seconds = date / SECOND;

        String ret = "";

        if (days > 0) {
            ret = Long.toString(days) + "d ";
        }

        if (hours > 0) {
            ret = ret + Long.toString(hours) + "h ";
        }

        if (minutes > 0) {
            ret = ret + Long.toString(minutes) + "m ";
        }

        if (seconds > 0) {
            ret = ret + Long.toString(seconds) + "s ";
        }

        return ret;
    }

    public static boolean isToday(long currDate) {
        // Both sides go through the GMT formatter, and the current time is shifted by the zone
        // offset first. currDate is therefore expected to be shifted the same way.
        return toMMDDYYYY(currDate).equals(toMMDDYYYY(getLocalTime()));
    }

    public static String toMMMDDYYY(long date) {
        // Unlike the GMT formatters, this SimpleDateFormat uses the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        return sdf.format(date);
    }

    public static long minutesOfDay(long date) {
        // Milliseconds past midnight UTC, in whole minutes: 90061000 leaves 3661000, which is 61.
        return (date - (date / DAY) * DAY) / MINUTE;
    }

    public static long roundToTime(long date) {
        return (date - (date / DAY) * DAY);
    }

    public static long roundToDate(long date) {
        return (date / DAY) * DAY;
    }

    public static String getDateTime(long dt) {
        // Negative input gives an empty string; 0 formats as the epoch instant in GMT.
        if (dt < 0)
            return (new String());
        else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTimeInMillis(dt);
            formatter.setTimeZone(calendar.getTimeZone());
            return formatter.format(calendar.getTime());
        }
    }

    public static long toTime(int houres, int mns, int sec) {
        // The sum is computed as an int and widened afterwards, so it overflows past 2147483647
        // seconds. toTime(1, 2, 3) gives 3723000.
        return ((long)(houres*3600 + mns*60 + sec))*1000L;
    }

}
