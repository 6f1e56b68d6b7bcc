/*
 * One duty-status entry of a driver log day: its status code, local event time and computed end,
 * UTC creation time, place, coordinates and comments. Entries are built from a TSRecord, copied,
 * created explicitly, or loaded from the "HOSStatus" table, and SaveToDB links each one to its day
 * through hosDayId. Helpers convert the status code to display names and two-letter server codes
 * and back. comparator orders entries by eventTime for HOSDay.normalize.
 */
package com.velterex.ccs.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Comparator;
import java.util.Vector;

public class HOSStatus
{
    /**
     * Values stored in the status column; the name and server-code helpers translate them in both
     * directions.
     */
    public static final int OffDuty = 0;
    public static final int Sleepr = 1;
    public static final int Driving = 2;
    public static final int OnDuty = 3;

    public long eventTime;      // driver's local time
    /**
     * Neither written to nor read from the database, so loaded entries hold zero here until
     * HOSDay.normalize fills it in.
     */
    public long eventEndTime;
    public long tsTime;         // UTC time

    public int  status;

    public String   city = "";
    public String   province = "";
    public String   comments = "";
    public String   lat = "";
    public String   lon = "";

    /**
     * Zero means no row exists yet; the copy constructor keeps this value, so saving a copy
     * updates the original row.
     */
    public long DBId = 0;
    public long HOSDayId = 0;
    public long serverId = 0;

    /**
     * Used by the loader, which then sets the remaining fields from the cursor.
     */
    public HOSStatus(long ts)
    {
        tsTime      = ts;
        eventEndTime   = 0;
    }

    /**
     * tsTime is stamped with the current UTC time and is not derived from eventTime.
     */
    public HOSStatus(long eventTime, long eventEndTime, int status)
    {
        this.eventTime = eventTime;
        this.eventEndTime = eventEndTime;
        this.tsTime = DateUtilsEx.getUTCTime();

        this.status = status;
    }

    public HOSStatus(HOSStatus stat)
    {
        DBId = stat.DBId;
        HOSDayId = stat.HOSDayId;
        status = stat.status;
        tsTime = stat.tsTime;
        eventTime = stat.eventTime;

        eventEndTime = stat.eventEndTime;
        city = stat.city;
        province = stat.province;
        comments = stat.comments;

        serverId = stat.serverId;
        lat = stat.lat;
        lon = stat.lon;
    }

    /**
     * eventEndTime stays zero; eventTime is the record's local time computed with the current HOS
     * time-zone offset, while tsTime is the record's creation time.
     */
    public HOSStatus(TSRecord rec)
    {
        status = TSStatusToHOS(rec.activity);
        tsTime = rec.timeCreated();
        eventTime = rec.timeLocal(HOS.getInstance().TZOffset());
        city = rec.city;
        province = rec.province;
        this.lat = rec.lat;
        this.lon = rec.lon;
    }

    /**
     * Links the entry to the given day before building the values. Returns true only when the
     * insert yields a positive id or the update touches at least one row.
     */
    public boolean SaveToDB(SQLDb db, long hos_day_id)
    {
        boolean ret = false;
        HOSDayId = hos_day_id;

        ContentValues values = new ContentValues();
        values.put("hosDayId", HOSDayId);
        values.put("serverId", serverId);
        values.put("status", status);
        values.put("eventTime", eventTime);
        values.put("tsTime", tsTime);
        values.put("city", city);
        values.put("province", province);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("comments", comments);

        if(DBId == 0)
        {
            CCSLog.d("CCS", "HOSStatus: SaveToDB: insert");
            CCSLog.d("CCS", "HOSStatus: SaveToDB: status=" + status);
            DBId = db.insert("HOSStatus", values);
            CCSLog.d("CCS", "HOSStatus: SaveToDB: insert: DBId=" + DBId);
            if(DBId>0)
                ret = true;
        }
        else
        {
            CCSLog.d("CCS", "HOSStatus: SaveToDB: update: id=" + DBId);
            int cnt = db.update("HOSStatus",
                                values,
                                "id=?",
                                new String[] { String.valueOf(DBId) });
            if(cnt>0)
                ret = true;

            CCSLog.d("CCS", "HOSStatus: SaveToDB: update: " + cnt + " row(s) updated");
        }

        return ret;
    }

    static public Vector<HOSStatus> LoadItemsFromDB(SQLDb db, long hos_day_id)
    {
        Vector<HOSStatus> ret = new Vector<>();
        CCSLog.d("CCS", "HOSStatus: LoadFromDB: hosDayId=" + hos_day_id);

        // Returns the entries of one day in eventTime order; a null cursor gives an empty vector.
        Cursor cursor = db.query("SELECT * FROM HOSStatus WHERE hosDayId=? ORDER BY eventTime",
                new String[] { String.valueOf(hos_day_id) });
        if(cursor == null)
            return ret;

        if(cursor.moveToFirst())
        {
            do
            {
                HOSStatus item = new HOSStatus(cursor.getLong(cursor.getColumnIndex("tsTime")));
                item.DBId = cursor.getLong(cursor.getColumnIndex("id"));
                item.HOSDayId = cursor.getLong(cursor.getColumnIndex("hosDayId"));
                item.serverId = cursor.getLong(cursor.getColumnIndex("serverId"));
                item.status = cursor.getInt(cursor.getColumnIndex("status"));
                item.eventTime = cursor.getLong(cursor.getColumnIndex("eventTime"));
                item.city = cursor.getString(cursor.getColumnIndex("city"));
                item.province = cursor.getString(cursor.getColumnIndex("province"));
                item.comments = cursor.getString(cursor.getColumnIndex("comments"));
                item.lat = cursor.getString(cursor.getColumnIndex("lat"));
                item.lon = cursor.getString(cursor.getColumnIndex("lon"));

                CCSLog.d("CCS", "HOSStatus: LoadFromDB: DBId=" + item.DBId);
                CCSLog.d("CCS", "HOSStatus: LoadFromDB: DriverName=" + item.status);
                ret.add(item);
            }
            while(cursor.moveToNext());
        }

        cursor.close();

        CCSLog.d("CCS", "HOSStatus: LoadFromDB: count status=" + ret.size());

        return ret;
    }

    /**
     * An unknown code gives an empty name.
     */
    public String getStatusName()
    {
        switch(status)
        {
            case OnDuty: return "On Duty";
            case Driving: return "Driving";
            case Sleepr: return "Sleepr";
            case OffDuty: return "Off Duty";
            default: return "";
        }
    }

    /**
     * The inverse of getStatusName: any unrecognised name maps to OffDuty, and a null name throws
     * NullPointerException.
     */
    public static int getStatusNum(String name)
    {
        if(name.equals("On Duty"))
            return OnDuty;
        else if(name.equals("Driving"))
            return Driving;
        else if(name.equals("Sleepr"))
            return Sleepr;
        else if(name.equals("Off Duty"))
            return OffDuty;

        return OffDuty;
    }

    /**
     * These two-letter codes are what fromStatusServer parses back; an unknown code gives an empty
     * string.
     */
    public String getStatusServer()
    {
        switch(status)
        {
            case OnDuty: return "ON";
            case Driving: return "DR";
            case Sleepr: return "SL";
            case OffDuty: return "OF";
            default: return "";
        }
    }

    /**
     * The inverse of getStatusServer: unknown codes fall back to OffDuty, and a null argument
     * throws NullPointerException.
     */
    static public int fromStatusServer(String status)
    {
        if(status.equals("OF"))
            return OffDuty;
        else if(status.equals("SL"))
            return Sleepr;
        else if(status.equals("DR"))
            return Driving;
        else if(status.equals("ON"))
            return OnDuty;

        return OffDuty;
    }

    public String getTimeStr()
    {
        return DateUtilsEx.toHHMM(eventTime);
    }

    /**
     * Text longer than 15 characters is cut to 13 plus "..", so the result never exceeds 15
     * characters; e.g. 20 characters give 15, while exactly 15 stay unchanged.
     */
    public String getComments15()
    {
        if(comments.length() > 15)
            return comments.substring(0, 13) + "..";

        return comments;
    }

    public static Comparator<HOSStatus> comparator()
    {
        return new Comparator<HOSStatus>()
        {
            @Override public int compare(HOSStatus s1, HOSStatus s2)
            {
                // Compares rather than subtracts, so large time differences cannot overflow the
                // int result; the order is ascending by eventTime, with equal times ranked equal.
                return s1.eventTime == s2.eventTime ? 0 : s1.eventTime < s2.eventTime ? -1 : 1;
            }
        };
    }

    /**
     * The server code followed by the formatted start and end times; this is the line
     * HOSDay.printStatuses logs.
     */
    @Override public String toString()
    {
        return getStatusServer() + " Start:" + DateUtilsEx.toMMDDYYYYTime(eventTime) + " End:" + DateUtilsEx.toMMDDYYYYTime(eventEndTime);
    }

    // maps a TSRecord activity code to an HOS status
    static public int TSStatusToHOS(int tsStatus)
    {
        // Starting a load, unload, delay or fueling maps to On Duty, and finishing one maps to
        // Driving. Break and layover starts map to Off Duty, a finished layover to On Duty, and
        // finishing the day to Off Duty. Any code not listed here falls through to Driving.
        switch(tsStatus)
        {
            case TSRecord.StartDay:
            case TSRecord.StartLoad:
                return OnDuty;
            case TSRecord.FinishLoad: return Driving;
            case TSRecord.StartUnLoad: return OnDuty;
            case TSRecord.FinishUnLoad: return Driving;
            case TSRecord.StartBreak: return OffDuty;
            case TSRecord.FinishBreak: return Driving;
            case TSRecord.StartDelay: return OnDuty;
            case TSRecord.FinishDelay: return Driving;
            case TSRecord.StartFueling: return OnDuty;
            case TSRecord.FinishFueling: return Driving;
            case TSRecord.LogOdometer: return OnDuty;
            case TSRecord.StartLayover: return OffDuty;
            case TSRecord.FinishLayover: return OnDuty;
            case TSRecord.FinishDay: return OffDuty;
            case TSRecord.Login:
            case TSRecord.SwitchTractor:
            case TSRecord.AdHoc:
            case TSRecord.DropHook:
            case TSRecord.StartVir:
            case TSRecord.FinishVir:
                return OnDuty;
            default: return Driving;
        }
    }
}
