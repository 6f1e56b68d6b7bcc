/*
 * Holds one driver log day (header fields, signing state, and its vehicle and status entries) and
 * stores it in the "HOSDay" table. SaveToDB writes the day row first and then saves each child
 * under the day's row id through HOSVehicle and HOSStatus. LoadItemsFromDB rebuilds every day
 * ordered by start time, and loads each day's children only after the day cursor is closed.
 * newCopy and newRevision derive an unsigned, uninspected copy whose revision is one higher, and
 * normalize sorts the statuses and fills in their end times.
 */
package com.velterex.ccs.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Collections;
import java.util.Vector;

public class HOSDay extends DataStorage
{
    /**
     * Zero means the row was never inserted, which makes SaveToDB insert instead of update.
     */
    public long     DBId = 0;           // local
    public long     serverId = 0;
    /**
     * timeInside treats the day as the half-open span from this value up to one DAY later.
     */
    public long     startDayDate;
    /**
     * Zero means unsigned; sign sets it to the current UTC time, and isSigned tests for a positive
     * value.
     */
    public long     signedTime = 0;
    public int      revision = 1;
    public int      inspected = 0;
    public int      defferal = 1;
    private String clientId = "";        // time_r<revision>_<start day time>

    /**
     * Entries stay in insertion order until normalize sorts status; getVehicles and getStatuses
     * return these same vectors, so changes made by callers apply directly to the day.
     */
    protected Vector<HOSVehicle> vehicle = new Vector<>();
    protected Vector<HOSStatus>  status  = new Vector<>();

    public String ShippingDoc = "";
    public String Shipper = "";
    public String DriverName = "";
    public String SignDriver = "";
    public String SignCoDriver = "";
    public String CarrierName = "";
    public String CarrierAddress = "";
    public String HomeAddress = "";

    /**
     * Leaves the start at zero, but the carrier fields are still taken from Configuration through
     * init.
     */
    private HOSDay()
    {
        startDayDate = 0;
        init();
    }

    public HOSDay(long dt)
    {
        startDayDate = dt;
        init();
    }

    /**
     * Only fills an empty id, so a loaded or explicitly set id survives later saves; e.g. revision
     * 2 and start 1000 give the current UTC time followed by "_r2_1000".
     */
    private void generateClientId()
    {
        if(clientId.length() == 0)
        {
            clientId = Long.toString(DateUtilsEx.getUTCTime()) + "_r" + Integer.toString(revision) + "_" + Long.toString(startDayDate);
        }
    }
    public String getClientId() { return clientId; }
    public void setClientId(String sz) { clientId = sz; }

    @Override protected String getStorageName() { return "HOSDay"; }

    /**
     * Both constructors call this, so a new day starts with the carrier name and addresses from
     * the current Configuration; LoadItemsFromDB then overwrites them with the stored values.
     */
    private void init()
    {
        CarrierName = Configuration.getInstance().CarrierName;
        CarrierAddress = Configuration.getInstance().CarrierAddress;
        HomeAddress = Configuration.getInstance().HomeAddress;
    }

    public static HOSDay newCopy(HOSDay hosday)
    {
        // The carrier fields are not copied from the source; the constructor refills them from the
        // current Configuration.
        HOSDay    hd = new HOSDay(hosday.startDayDate);

        // The row id is kept, so saving the copy updates the source's row. clientId is left empty,
        // so the next save generates a new one that carries the new revision.
        hd.DBId = hosday.DBId;
        hd.signedTime = 0;
        hd.revision = hosday.revision + 1;
        hd.inspected = 0;
        hd.defferal = hosday.defferal;

        hd.ShippingDoc = hosday.ShippingDoc;
        hd.Shipper = hosday.Shipper;
        hd.DriverName = hosday.DriverName;
        hd.SignDriver = hosday.SignDriver;
        hd.SignCoDriver = hosday.SignCoDriver;
        hd.serverId = 0;

        // Children are copied through their copy constructors; HOSStatus copies keep their DBId,
        // so saving them updates the existing status rows.
        for(HOSVehicle item : hosday.vehicle)
        {
            hd.addHOSVehicle(new HOSVehicle(item));
        }

        for(HOSStatus item : hosday.status)
        {
            hd.addHOSStatus(new HOSStatus(item));
        }

        return hd;
    }

    public static HOSDay newRevision(HOSDay hosday)
    {
        // The revision ends one above the source (e.g. 3 becomes 4), the same value newCopy
        // already sets.
        HOSDay    hd = newCopy(hosday);
        hd.revision = hosday.revision + 1;
        return hd;
    }

    //
    // db
    //
    public boolean SaveToDB(SQLDb db)
    {
        // A null handle makes the method open a new SQLDb on the app activity instance.
        if(db == null)
            db = new SQLDb(AppActivity.getInstance());

        boolean ret = true;

        // Runs before the values are built, so the clientId column is written with a generated
        // value whenever the id was still empty.
        generateClientId();

        ContentValues values = new ContentValues();
        values.put("signTime",  signedTime);
        values.put("revision",  revision);
        values.put("inspected", inspected);
        values.put("time",      startDayDate);
        values.put("defferal",  defferal);

        values.put("shippingDoc",   ShippingDoc);
        values.put("shipper",       Shipper);
        values.put("driverName",    DriverName);
        values.put("signDriver",    SignDriver);
        values.put("signCoDriver",  SignCoDriver);
        values.put("clientId",      clientId);
        values.put("serverId",      serverId);
        values.put("carrierName",      CarrierName);
        values.put("carrierAddress",   CarrierAddress);
        values.put("homeAddress",      HomeAddress);

        // Returns false if an insert yields no positive id or an update touches no row.
        if(DBId == 0)
        {
            CCSLog.d("CCS", "HOSDay: SaveToDB: insert");
            CCSLog.d("CCS", "HOSDay: SaveToDB: DriverName=" + DriverName);
            DBId = db.insert("HOSDay", values);
            CCSLog.d("CCS", "HOSDay: SaveToDB: insert: DBId=" + DBId);
            if(DBId<=0)
                ret = false;
        }
        else
        {
            CCSLog.d("CCS", "HOSDay: SaveToDB: update: id=" + DBId);
            int cnt = db.update("HOSDay",
                    values,
                    "id=?",
                    new String[] { String.valueOf(DBId) });
            if(cnt<=0)
                ret = false;

            CCSLog.d("CCS", "HOSDay: SaveToDB: update: " + cnt + " row(s) updated");
        }

        // Children are saved after the day row so that they receive its DBId; their own results do
        // not change the return value.
        int i;
        for(i=0; i<vehicle.size(); i++)
        {
            vehicle.elementAt(i).SaveToDB(db, DBId);
        }

        for(i=0; i<status.size(); i++)
        {
            status.elementAt(i).SaveToDB(db, DBId);
        }

        return ret;
    }

    static public Vector<HOSDay> LoadItemsFromDB(SQLDb db)
    {
        Vector<HOSDay> ret = new Vector<>();
        int i;
        CCSLog.d("CCS", "HOSDay: LoadFromDB");

        // Days come back sorted by start time; a null cursor yields an empty vector.
        Cursor cursor = db.query("SELECT * FROM HOSDay ORDER BY time");
        if(cursor == null)
            return ret;

        boolean bItem = cursor.moveToFirst();

        if(bItem)
        {
            do
            {
                // The Configuration carrier values set by the constructor are replaced below with
                // the stored ones.
                HOSDay day = new HOSDay(cursor.getLong(cursor.getColumnIndex("time")));
                day.DBId = cursor.getLong(cursor.getColumnIndex("id"));
                day.clientId = cursor.getString(cursor.getColumnIndex("clientId"));
                day.serverId = cursor.getLong(cursor.getColumnIndex("serverId"));
                day.revision = cursor.getInt(cursor.getColumnIndex("revision"));
                day.signedTime = cursor.getLong(cursor.getColumnIndex("signTime"));
                day.inspected = cursor.getInt(cursor.getColumnIndex("inspected"));
                day.defferal = cursor.getInt(cursor.getColumnIndex("defferal"));
                day.ShippingDoc = cursor.getString(cursor.getColumnIndex("shippingDoc"));
                day.Shipper = cursor.getString(cursor.getColumnIndex("shipper"));
                day.DriverName = cursor.getString(cursor.getColumnIndex("driverName"));
                day.SignDriver = cursor.getString(cursor.getColumnIndex("signDriver"));
                day.SignCoDriver = cursor.getString(cursor.getColumnIndex("signCoDriver"));
                day.CarrierName = cursor.getString(cursor.getColumnIndex("carrierName"));
                day.CarrierAddress = cursor.getString(cursor.getColumnIndex("carrierAddress"));
                day.HomeAddress = cursor.getString(cursor.getColumnIndex("homeAddress"));
                CCSLog.d("CCS", "HOSDay: LoadFromDB: DBId=" + day.DBId);
                CCSLog.d("CCS", "HOSDay: LoadFromDB: DriverName=" + day.DriverName);
                ret.add(day);
            }
            while(cursor.moveToNext());
        }

        // Closed before the children are loaded; each child loader runs its own query on the same
        // database.
        cursor.close();

        //
        // load statuses and vehicles
        //
        if(bItem)
        {
            for(i=0; i<ret.size(); i++)
            {
                // The vectors are replaced rather than appended to, so each day holds exactly the
                // children stored under its id.
                HOSDay day = ret.elementAt(i);

                //
                //status
                //
                day.status = HOSStatus.LoadItemsFromDB(db, day.DBId);

                //
                //vehicle
                //
                day.vehicle = HOSVehicle.LoadItemsFromDB(db, day.DBId);
            }
        }

        CCSLog.d("CCS", "HOSDay: LoadFromDB: count days=" + ret.size());

        return ret;
    }

    public boolean isSigned()
    {
        return signedTime > 0;
    }

    public boolean isInspected()
    {
        return inspected > 0;
    }

    /**
     * Matches on tsTime, the UTC creation time, whereas findVehicle(long) matches eventTime;
     * returns null when nothing matches.
     */
    public HOSStatus findStatus(long eventTime)
    {
        for(HOSStatus s : status)
        {
            if(s.tsTime == eventTime)
                return s;
        }

        return null;
    }

    public HOSVehicle findVehicle(String vin)
    {
        for(HOSVehicle s : vehicle)
        {
            if(s.VIN.equals(vin))
                return s;
        }

        return null;
    }

    public boolean statusExists(long time)
    {
        return findStatus(time) != null;
    }

    /**
     * Returns the first vehicle whose eventTime equals the given time, or null.
     */
    public HOSVehicle findVehicle(long time)
    {
        for(HOSVehicle s : vehicle)
        {
            if(s.eventTime == time)
                return s;
        }

        return null;
    }

    public boolean vehicleExists(long time)
    {
        return findVehicle(time) != null;
    }

    public void addHOSVehicle(HOSVehicle vec)
    {
        vehicle.addElement(vec);
    }

    public void addHOSStatus(HOSStatus sta)
    {
        status.addElement(sta);
    }

    public Vector<HOSVehicle> getVehicles()
    {
        return vehicle;
    }

    public Vector<HOSStatus> getStatuses()
    {
        return status;
    }

    /**
     * remove relies on equals, which HOSStatus does not override, so only this very object is
     * removed.
     */
    public void deleteStatus(HOSStatus sta)
    {
        status.remove(sta);
    }

    public void deleteVehicle(HOSVehicle veh)
    {
        vehicle.remove(veh);
    }

    /**
     * Picks the entry with the largest tsTime and keeps the earliest one in vector order on ties;
     * returns null when there are no statuses.
     */
    public HOSStatus lastStatus()
    {
        HOSStatus sta = null;
        for(HOSStatus s : status)
        {
            if(sta == null)
                sta = s;

            if(s.tsTime > sta.tsTime)
                sta = s;
        }

        return sta;
    }

     public void sign(String sdr, String scodr)
    {
        SignDriver = sdr;
        SignCoDriver = scodr;

        signedTime = DateUtilsEx.getUTCTime();
    }

    public boolean timeInside(long tim)
    {
        return (tim >= startDayDate && tim < (startDayDate + DateUtilsEx.DAY));
    }

    /**
     * A day can be edited only while it is neither signed nor inspected.
     */
    public boolean canEdit()
    {
        return !isSigned() && !isInspected();
    }

    /**
     * Shifts the given time by the HOS time-zone offset so it can be compared with the local
     * eventTime, then drops every status and vehicle at or before that point. The index advances
     * only when nothing was removed; e.g. eventTimes 100, 200 and 300 with a shifted time of 200
     * leave only 300.
     */
    public void clearFrom(long fromTs)
    {
        long ts = fromTs + HOS.getInstance().TZOffset();
        int i = 0;
        while(i < status.size())
        {
            HOSStatus st = status.elementAt(i);
            if(st.eventTime <= ts)
                status.remove(i);
            else
                i++;
        }

        i = 0;
        while(i<vehicle.size())
        {
            HOSVehicle vh = vehicle.elementAt(i);
            if(vh.eventTime <= ts)
                vehicle.remove(i);
            else
                i++;
        }
    }

    /**
     * Sorts statuses by eventTime, drops each entry whose status equals the one kept before it,
     * and makes each kept entry end where the next one begins. E.g. ON 08:00, ON 09:00, DR 10:00
     * (with a different shift time) become OF 00:00-08:00, ON 08:00-10:00, DR 10:00 to now or to
     * the end of the day. With a single status and no inserted entry the loop never runs, so that
     * entry's end time is left unchanged.
     */
    public void normalize(HOSDay prev)
    {
        Collections.sort(status, HOSStatus.comparator());

        printStatuses("normalize");

        if(status.size() > 0)
        {
            int i = 0;
            HOSStatus prev_s = status.elementAt(i);
            // When the first entry's time of day differs from the shift time, an OffDuty entry is
            // put in front of it, running from roundToDate of that event up to the event itself.
            if (DateUtilsEx.roundToTime(prev_s.eventTime) != HOS.getInstance().getShiftTime())
            {
               prev_s = new HOSStatus(DateUtilsEx.roundToDate(prev_s.eventTime),
                       prev_s.eventTime, HOSStatus.OffDuty);

                status.insertElementAt(prev_s, 0);
            }

            // merge consecutive entries with the same status; index advances only when nothing was removed
            i = 1;
            while (i < status.size())
            {
                HOSStatus s = status.elementAt(i);
                if (s.status != prev_s.status)
                {
                    prev_s.eventEndTime = s.eventTime;
                    i++;
                    prev_s = s;
                } else
                {
                    status.remove(s);
                }

                // Reached once the last element has been examined, whether it was kept or removed.
                // That element's day decides the end of prev_s: the current UTC time if it is
                // today, otherwise one before roundToDate of prev_s plus DAY.
                if (i == status.size())
                {
                    if (DateUtilsEx.isToday(s.eventTime))
                    {
                        prev_s.eventEndTime = DateUtilsEx.getUTCTime();
                    } else
                    {
                        prev_s.eventEndTime = DateUtilsEx.roundToDate(prev_s.eventTime) + DateUtilsEx.DAY - 1;
                    }
                }
            }

            printStatuses("normalized");
        }
    }

    /**
     * Writes each status's toString to the debug log, prefixed with msg.
     */
    public void printStatuses(String msg)
    {
        for(int i=0; i<status.size(); i++)
        {
            HOSStatus st = status.elementAt(i);
            Log.d("CCS", msg + ":" + st.toString());
        }
    }
}
