/*
 * Models one timesheet event (the start or finish of a load, delivery, break, delay, fueling,
 * layover, inspection or driver activity, or a single event such as sign-in, odometer log or
 * drop/hook) and converts it to and from XML attributes. Records are built in two ways. The app
 * constructors stamp the current time and the active proleg through onInit. The XmlPullParser
 * constructor copies each non-empty attribute into the public fields and takes its time only from
 * the parser. getActivityByEventType and getCodeForXML translate between activity constants and
 * event codes, and getName and getActivityByName do the same for English labels. generateXml and
 * generateQueryXml both wrap generateXmlContent, which picks the attributes for the activity, and
 * comparator() orders records by time.
 */
package com.velterex.ccs.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.velterex.ccs.R;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;

public class TSRecord  {

    /**
     * Activity constants held in the activity field and used as switch cases below. Most come in
     * Start/Finish pairs with codes ending in 1 and 0 in getCodeForXML. Login, LogOdometer,
     * SwitchTractor, AdHoc, DropHook, LGT and UpdateInspection stand alone.
     */
    public static final int StartDay = 0;
    public static final int StartLoad = 1;
    public static final int FinishLoad = 2;
    public static final int StartUnLoad = 3;
    public static final int FinishUnLoad = 4;
    public static final int StartBreak = 5;
    public static final int FinishBreak = 6;
    public static final int StartDelay = 7;
    public static final int FinishDelay = 8;
    public static final int StartFueling = 9;
    public static final int FinishFueling = 10;
    public static final int LogOdometer = 11;
    public static final int StartLayover = 12;
    public static final int FinishLayover = 13;
    public static final int FinishDay = 14;
    public static final int Login = 15;
    public static final int SwitchTractor = 16;
    public static final int AdHoc = 17;
    public static final int DropHook = 18;
    public static final int StartVir = 19;
    public static final int FinishVir = 20;
    public static final int LGT = 21;
    public static final int StartACT = 22;
    public static final int FinishACT = 23; // ACT = driver activity
    public static final int UpdateInspection = 24;

    /**
     * AUTO/MANUAL are values for createType and HOOK/DROP are values for dropHookType. The two
     * pairs share the numbers 0 and 1, so the field a value sits in decides what it means.
     */
    public static final int AUTO = 0;
    public static final int MANUAL = 1;
    public static final int HOOK = 1;
    public static final int DROP = 0;

    /**
     * Sequence number kept only through setNum/getNum; nothing else in this class reads it.
     */
    private int num = 0;
    /**
     * Event time. onInit sets it from System.currentTimeMillis(). setTime, the boolean constructor
     * or the XML "time" attribute can replace it. It is the sort key in comparator() and the
     * "time" attribute in generateXmlContent.
     */
    private long time = 0;
    /**
     * Creation stamp from DateUtilsEx.getUTCTime() in onInit, or the parsed "time" value for
     * records read from XML. setTime leaves it unchanged.
     */
    private long tsCreated = 0;
    public int createType = AUTO;   // 0 = automatic, 1 = manual
    public int estimatedMinDelay = 0;
    /**
     * 0 = tractor, 1 = trailer, 2 = converter, as written by getUnitTypeXML and read from
     * "unittype". The value 1 also makes generateXmlContent add the "unittrailer" attribute.
     */
    public int vehicleType = 0;
    /**
     * Same unit as time: getStartLocalTime subtracts it from time, and FinishVir output adds it to
     * time.
     */
    public long duration = 0;
    /**
     * Raw text of the XML "duration" attribute; duration holds its parsed value.
     */
    public String savedDuration = "0";
    public String tsNotes = "";
    public String reason = "";
    /**
     * Written as "odo" unless it is "0" or empty.
     */
    public String odometer = "";
    public String fuelingType = "";
    /**
     * New-tractor odometer and number, written as "odo1" and "unit1" only for SwitchTractor, next
     * to the old unit in "unit".
     */
    public String nOdometer = "";
    /**
     * Written as "unit" by every activity when non-empty; DropHook writes it inside its own block
     * instead.
     */
    public String orTractor = "";
    public String nTractor = "";
    public String license = "";
    /**
     * Filled from "unittrailer" or, later and with priority, from "trailerno". Written as
     * "trailerno" for DropHook and as "unittrailer" when vehicleType is 1.
     */
    public String trailerNum = "";
    /**
     * Comma-joined text from buildAddress, set only by the Stop constructor; no XML method here
     * writes it.
     */
    public String address = "";
    public String longitude = "";
    public String latitude = "";
    /**
     * "Pickup", a stop name or the XML "loadtype". "Deliver" is what the XML constructor uses to
     * tell unloads from loads.
     */
    public String loadType = "";
    public String probillNumber = "";
    /**
     * Set by onInit from TripManager's active proleg, overridden by the Stop constructor and read
     * from "proleg" in XML.
     */
    public String prolegNumber = "";
    public String customer = "";
    public String lat = "";
    public String lon = "";
    public String driver = "";
    public String inspector = "";
    public String companyName = "";
    /**
     * Lower-case city/province come from a Stop; the capitalised fields further down are the ones
     * written to XML. province is also the value written as "licenseprovince".
     */
    public String city = "";
    public String province = "";
    /**
     * Treated as flags: any non-zero value is written as "1".
     */
    public int postTrip = 0;
    public int isLunch = 0;
    public String LocationName = "";   //Name parameter in Server XML
    /**
     * Address parts written by makeAddressXml, in this order after LocationName.
     */
    public String Address1 = "";
    public String Address2 = "";
    public String City = "";
    public String Province = "";
    public String PostalCode = "";
    public String Country = "";
    public String driverTSEventID = "";
    /**
     * Raw text of the XML "time" attribute; time and tsCreated hold its parsed value.
     */
    public String SavedTime = "";
    public String driverActivityName = "";
    public String deliveryTime = "";
    /**
     * Read as 1 only when "isdefects" is "1"; written back as "0" or "1".
     */
    public int isVIRDefects = 0;
    public int isVIRFinish = 0;
    public int isDamages = 0;
    public int dropHookType; //0-drop, 1-hook; selects the event code written to XML
    /**
     * One of the activity constants. A record parsed from XML keeps 0 (StartDay) when "eventtype"
     * is missing and becomes -1 when the code is not known.
     */
    public int activity;

    /**
     * Only the activity is given; onInit stamps the time, the creation stamp and the active
     * proleg.
     */
    public TSRecord(int activity) {
        this.activity = activity;
        onInit();
    }

    /**
     * Fills the address fields from a stop. stop, stop.name and stop.customer must not be null,
     * since equalsIgnoreCase and buildAddress call methods on them.
     */
    public TSRecord(int activity, Stop stop) {
        this.activity = activity;
        onInit();
        // "Pick Up" in any case becomes "Pickup"; any other stop name, such as "Deliver", is kept
        // as it is.
        this.loadType = stop.name.equalsIgnoreCase("Pick Up")?"Pickup":stop.name;
        this.city = stop.city;
        this.province = stop.province;
        // Keeps a display address built from the stop; the separate Address1..PostalCode fields
        // below are what XML output uses.
        this.address = buildAddress(stop.customer, stop.streetAddress, stop.streetAddress2, stop.city, stop.province, stop.postalCode);
        // Runs after onInit, so the stop's proleg replaces the active one that onInit took.
        this.probillNumber = stop.probillNumber;
        this.prolegNumber = stop.prolegNumber;
        this.customer = stop.customer;
        this.LocationName = stop.customer;
        this.Address1 = stop.streetAddress;
        this.Address2 = stop.streetAddress2;
        this.City = stop.city;
        this.Province = stop.province;
        this.PostalCode = stop.postalCode;
        // A Stop supplies no country, so the "country" attribute is left out of the XML.
        this.Country = "";
        this.deliveryTime = stop.deliveryTime;
    }


    /**
     * onInit runs last, but it touches only time, tsCreated and prolegNumber, so the fields set
     * above stay as given.
     */
    public TSRecord(int activity, String LocationName, String Address1, String Address2, String City, String Province, String PostalCode, String Country) {
        this.activity = activity;
        this.LocationName = LocationName;
        this.Address1 = Address1;
        this.Address2 = Address2;
        this.City = City;
        this.Province = Province;
        this.PostalCode = PostalCode;
        this.Country = Country;
        onInit();
    }

    /**
     * Does not call onInit. Without a "time" or "proleg" attribute, time and tsCreated stay 0 and
     * prolegNumber stays "". Every field is set only when its attribute is present and non-empty,
     * so missing attributes keep the field defaults.
     */
    public TSRecord(XmlPullParser parser) {
        String sTime = parser.getAttributeValue(null, "time");
        // With no event code, activity keeps its default 0 and the record reads as StartDay.
        if (parser.getAttributeValue(null, "eventtype") != null && parser.getAttributeValue(null, "eventtype").length() > 0) {
            String eventCode = parser.getAttributeValue(null, "eventtype");
            activity = getActivityByEventType(eventCode);
            if (activity == -1)
                activity = getActivityByEventType(eventCode);
            // HOOKTR and DROPTR share DropHook; the code tells which one it was.
            dropHookType = eventCode.equalsIgnoreCase("HOOKTR") ? HOOK : DROP;
        }
        // The load type is kept, so the event is written back with it. It also undoes the shared
        // LOD1/LOD0 code: with a "Deliver" load type, StartLoad becomes StartUnLoad and any other
        // activity becomes FinishUnLoad.
        if (parser.getAttributeValue(null, "loadtype") != null && parser.getAttributeValue(null, "loadtype").length() > 0)
            this.loadType = parser.getAttributeValue(null, "loadtype");
        if (parser.getAttributeValue(null, "loadtype") != null && parser.getAttributeValue(null, "loadtype").length() > 0
                && parser.getAttributeValue(null, "loadtype").equalsIgnoreCase("Deliver"))
            if (activity == StartLoad) {
                activity = StartUnLoad;
            } else
                activity = FinishUnLoad;

        // "location", read further down, overwrites this value when both attributes are present.
        if (parser.getAttributeValue(null, "name") != null && parser.getAttributeValue(null, "name").length() > 0)
            this.LocationName = parser.getAttributeValue(null, "name");
        if (parser.getAttributeValue(null, "deliverytime") != null && parser.getAttributeValue(null, "deliverytime").length() > 0)
            this.deliveryTime = parser.getAttributeValue(null, "deliverytime");
        // Integer.parseInt throws NumberFormatException on non-numeric text, which aborts the
        // constructor; the same holds for "postrip".
        if (parser.getAttributeValue(null, "lunch") != null && parser.getAttributeValue(null, "lunch").length() > 0)
            this.isLunch = Integer.parseInt(parser.getAttributeValue(null, "lunch"));


        // One value sets both time and tsCreated. For example, time="1700000000000" makes both
        // equal 1700000000000. Long.parseLong throws on non-numeric text.
        if (parser.getAttributeValue(null, "time") != null && parser.getAttributeValue(null, "time").length() > 0) {
            this.SavedTime = parser.getAttributeValue(null, "time");
            if (this.SavedTime.length() > 0)
                time = tsCreated = Long.parseLong(this.SavedTime);
            else
                this.time = this.tsCreated = 0;
        }
        if (parser.getAttributeValue(null, "addr1") != null && parser.getAttributeValue(null, "addr1").length() > 0)
            this.Address1 = parser.getAttributeValue(null, "addr1");
        if (parser.getAttributeValue(null, "addr2") != null && parser.getAttributeValue(null, "addr2").length() > 0)
            this.Address2 = parser.getAttributeValue(null, "addr2");

        if (parser.getAttributeValue(null, "driverActivityName") != null && parser.getAttributeValue(null, "driverActivityName").length() > 0)
            this.driverActivityName = parser.getAttributeValue(null, "driverActivityName");

        if (parser.getAttributeValue(null, "city") != null && parser.getAttributeValue(null, "city").length() > 0)
            this.City = parser.getAttributeValue(null, "city");
        if (parser.getAttributeValue(null, "prov") != null && parser.getAttributeValue(null, "prov").length() > 0)
            this.Province = parser.getAttributeValue(null, "prov");
        if (parser.getAttributeValue(null, "pcode") != null && parser.getAttributeValue(null, "pcode").length() > 0)
            this.PostalCode = parser.getAttributeValue(null, "pcode");
        if (parser.getAttributeValue(null, "country") != null && parser.getAttributeValue(null, "country").length() > 0)
            this.Country = parser.getAttributeValue(null, "country");
        if (parser.getAttributeValue(null, "proleg") != null && parser.getAttributeValue(null, "proleg").length() > 0)
            this.prolegNumber = parser.getAttributeValue(null, "proleg");
        if (parser.getAttributeValue(null, "postrip") != null && parser.getAttributeValue(null, "postrip").length() > 0)
            this.postTrip = Integer.parseInt(parser.getAttributeValue(null, "postrip"));
        // Inverse of getUnitTypeXML, except that any unknown text becomes 0 and is written back as
        // "tractor".
        if (parser.getAttributeValue(null, "unittype") != null && parser.getAttributeValue(null, "unittype").length() > 0) {
            String unitType = parser.getAttributeValue(null, "unittype");
            if (unitType.equalsIgnoreCase("converter"))
                this.vehicleType = 2;
            else if (unitType.equalsIgnoreCase("trailer"))
                this.vehicleType = 1;
            else
                this.vehicleType = 0;
        }
        if (parser.getAttributeValue(null, "isdefects") != null && parser.getAttributeValue(null, "isdefects").length() > 0) {
            if (parser.getAttributeValue(null, "isdefects").equalsIgnoreCase("1"))
                this.isVIRDefects = 1;
            else
                this.isVIRDefects = 0;
        }
        // The old or current unit number, later written back as "unit".
        if (parser.getAttributeValue(null, "unit") != null && parser.getAttributeValue(null, "unit").length() > 0)
            this.orTractor = parser.getAttributeValue(null, "unit");
        if (parser.getAttributeValue(null, "unittrailer") != null && parser.getAttributeValue(null, "unittrailer").length() > 0)
            this.trailerNum = parser.getAttributeValue(null, "unittrailer");
        if (parser.getAttributeValue(null, "odo") != null && parser.getAttributeValue(null, "odo").length() > 0)
            this.odometer = parser.getAttributeValue(null, "odo");
        if (parser.getAttributeValue(null, "license") != null && parser.getAttributeValue(null, "license").length() > 0)
            this.license = parser.getAttributeValue(null, "license");
        // Stored in province, the same field the Stop constructor fills with the stop's province.
        if (parser.getAttributeValue(null, "licenseprovince") != null && parser.getAttributeValue(null, "licenseprovince").length() > 0)
            this.province = parser.getAttributeValue(null, "licenseprovince");
        if (parser.getAttributeValue(null, "drivername") != null && parser.getAttributeValue(null, "drivername").length() > 0)
            this.driver = parser.getAttributeValue(null, "drivername");
        if (parser.getAttributeValue(null, "inspectingname") != null && parser.getAttributeValue(null, "inspectingname").length() > 0)
            this.inspector = parser.getAttributeValue(null, "inspectingname");
        if (parser.getAttributeValue(null, "carriername") != null && parser.getAttributeValue(null, "carriername").length() > 0)
            this.companyName = parser.getAttributeValue(null, "carriername");
        // Read after "name", so for inspection events that carry "location" this value wins.
        if (parser.getAttributeValue(null, "location") != null && parser.getAttributeValue(null, "location").length() > 0)
            this.LocationName = parser.getAttributeValue(null, "location");
        if (parser.getAttributeValue(null, "tsnotes") != null && parser.getAttributeValue(null, "tsnotes").length() > 0)
            this.tsNotes = parser.getAttributeValue(null, "tsnotes");

        if (parser.getAttributeValue(null, "unit1") != null && parser.getAttributeValue(null, "unit1").length() > 0)
        this.nTractor = parser.getAttributeValue(null, "unit1");
        if (parser.getAttributeValue(null, "odo1") != null && parser.getAttributeValue(null, "odo1").length() > 0)
        this.nOdometer = parser.getAttributeValue(null, "odo1");
        // Read after "unittrailer", so "trailerno" wins when both are present.
        if (parser.getAttributeValue(null, "trailerno") != null && parser.getAttributeValue(null, "trailerno").length() > 0)
        this.trailerNum = parser.getAttributeValue(null, "trailerno");
        // Parsed with Long.parseLong, which throws on non-numeric text; savedDuration keeps the
        // original text.
        if (parser.getAttributeValue(null, "duration") != null && parser.getAttributeValue(null, "duration").length() > 0) {
            this.savedDuration = parser.getAttributeValue(null, "duration");
            if (this.savedDuration.length() > 0)
                duration = Long.parseLong(this.savedDuration);
            else
                duration = 0;
        }
    }

    /**
     * Matching ignores case, and code must not be null. HOOKTR and DROPTR both map to DropHook.
     * dropHookType is not set here; the XML constructor sets it from the code.
     */
    public static int getActivityByEventType(String code) {
        // Throws NullPointerException on a null code. It never returns StartUnLoad or
        // FinishUnLoad, because unloads share LOD1/LOD0 with loads, and it returns -1 for any code
        // not listed.
        if (code.equalsIgnoreCase("LGN"))
            return TSRecord.Login;
        if (code.equalsIgnoreCase("SOD"))
            return TSRecord.StartDay;
        if (code.equalsIgnoreCase("LOD1"))
            return TSRecord.StartLoad;
        if (code.equalsIgnoreCase("LOD0"))
            return TSRecord.FinishLoad;
        if (code.equalsIgnoreCase("BRK1"))
            return TSRecord.StartBreak;
        if (code.equalsIgnoreCase("BRK0"))
            return TSRecord.FinishBreak;
        if (code.equalsIgnoreCase("DLY1"))
            return TSRecord.StartDelay;
        if (code.equalsIgnoreCase("DLY0"))
            return TSRecord.FinishDelay;
        if (code.equalsIgnoreCase("FUEL1"))
            return TSRecord.StartFueling;
        if (code.equalsIgnoreCase("FUEL0"))
            return TSRecord.FinishFueling;
        if (code.equalsIgnoreCase("ODO"))
            return TSRecord.LogOdometer;
        if (code.equalsIgnoreCase("LAY1"))
            return TSRecord.StartLayover;
        if (code.equalsIgnoreCase("LAY0"))
            return TSRecord.FinishLayover;
        if (code.equalsIgnoreCase("FINISH"))
            return TSRecord.FinishDay;
        if (code.equalsIgnoreCase("SWITCHP"))
            return TSRecord.SwitchTractor;
        if (code.equalsIgnoreCase("AdHocStop"))
            return TSRecord.AdHoc;
        if (code.equalsIgnoreCase("PTI1"))
            return TSRecord.StartVir;
        if (code.equalsIgnoreCase("PTI0"))
            return TSRecord.FinishVir;
        if (code.equalsIgnoreCase("HOOKTR"))
            return TSRecord.DropHook;
        if (code.equalsIgnoreCase("DROPTR"))
            return TSRecord.DropHook;
        if (code.equalsIgnoreCase("LGT"))
            return TSRecord.LGT;
        if (code.equalsIgnoreCase("ACT1"))
            return TSRecord.StartACT;
        if (code.equalsIgnoreCase("ACT0"))
            return TSRecord.FinishACT;
        if (code.equalsIgnoreCase("UpdateInspection"))
            return TSRecord.UpdateInspection;
        return -1;
    }


    /**
     * Sets three values, and constructors that assign time or prolegNumber afterwards override
     * them. time comes from System.currentTimeMillis(), tsCreated from DateUtilsEx.getUTCTime(),
     * and prolegNumber from TripManager's singleton, which must be available when any app
     * constructor runs.
     */
    protected void onInit() {
        time = System.currentTimeMillis();
        tsCreated = DateUtilsEx.getUTCTime();
        this.prolegNumber = TripManager.getInstance().getActiveProlegNumber();
    }

    /**
     * Changes only time; tsCreated keeps its first value.
     */
    public void setTime(long newTime) {
        time = newTime;
    }

    public long time() {
        return time;
    }

    /**
     * Adds the offset without conversion, so it must be in time's unit. For example, time 3600000
     * with an offset of -1800000 gives 1800000.
     */
    public long timeLocal(long timezoneOffset) {
        return time + timezoneOffset;
    }

    public long timeCreated() {
        return tsCreated;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    /**
     * Converts time with DateUtilsEx.toLocalTime and formats the result with DateUtilsEx.toHHMM.
     */
    public String getTimeLocal() {
        return DateUtilsEx.toHHMM(DateUtilsEx.toLocalTime(time));
    }


    /**
     * Start = time minus duration. For example, time 5000 and duration 2000 format the local value
     * of 3000. A result of 0 or less, such as a duration longer than time, gives "".
     */
    public String getStartLocalTime() {
        if (time - duration > 0) {
            return DateUtilsEx.toHHMM(DateUtilsEx.toLocalTime(time - duration));
        }
        return "";
    }

    /**
     * English labels; getActivityByName maps each of them back. UpdateInspection and unknown
     * activities give "", so makeXmlParam then leaves out "eventtypedesc".
     */
    public  String getName() {
        switch (activity) {
            case TSRecord.StartDay:
                return "Start Day";
            case TSRecord.FinishDay:
                return "Finish Day";
            case TSRecord.Login:
                return "Signed In";
            case TSRecord.LGT:
                return "Signed Out";
            case TSRecord.FinishLoad:
                return "Finish Pickup";
            case TSRecord.StartLoad:
                return "Start Pickup";
            case TSRecord.FinishUnLoad:
                return "Finish Delivery";
            case TSRecord.StartUnLoad:
                return "Start Delivery";
            case TSRecord.FinishBreak:
                return "Finish Break";
            case TSRecord.StartBreak:
                return "Start Break";
            case TSRecord.FinishDelay:
                return "Finish Delay";
            case TSRecord.StartDelay:
                return "Start Delay";
            case TSRecord.FinishFueling:
                return "Finish Fueling";
            case TSRecord.StartFueling:
                return "Start Fueling";
            case TSRecord.LogOdometer:
                return "Log Odometer";
            case TSRecord.FinishLayover:
                return "Finish Layover";
            case TSRecord.StartLayover:
                return "Start Layover";
            case TSRecord.SwitchTractor:
                return "Switch Tractor";
            case TSRecord.FinishVir:
                return "Finish Inspection";
            case TSRecord.StartVir:
                return "Start Inspection";
            case TSRecord.DropHook:
                return "Drop/Hook";
            case TSRecord.AdHoc:
                return "Add Stop";
            case TSRecord.StartACT:
                return "Start Driver Activity";
            case TSRecord.FinishACT:
                return "Finish Driver Activity";

        }
        return "";
    }

    /**
     * Localized labels for single events and Finish events only. Start events, UpdateInspection
     * and unknown values give "". Fueling is a fixed English string, not a resource.
     */
    public  String getTimeSheetName(Context context) {
        switch (activity) {
            case TSRecord.StartDay:
                return context.getString(R.string.label_start_day);
            case TSRecord.FinishDay:
                return context.getString(R.string.label_finish_day);
            case TSRecord.Login:
                return context.getString(R.string.status_signed_in);
            case TSRecord.LGT:
                return context.getString(R.string.label_sign_out);
            case TSRecord.FinishLoad:
                return context.getString(R.string.status_pick_up);
            case TSRecord.FinishUnLoad:
                return context.getString(R.string.status_delivery);
            case TSRecord.FinishBreak:
                return context.getString(R.string.label_break);
            case TSRecord.FinishDelay:
                return context.getString(R.string.status_delay);
            case TSRecord.FinishFueling:
                return "Fueling";
            case TSRecord.LogOdometer:
                return context.getString(R.string.label_log_odometer);
            case TSRecord.FinishLayover:
                return context.getString(R.string.status_lay_over);
            case TSRecord.SwitchTractor:
                return context.getString(R.string.label_switch_tractor);
            case TSRecord.FinishVir:
                return context.getString(R.string.label_inspection);
            case TSRecord.DropHook:
                return context.getString(R.string.label_drop_hook);
            case TSRecord.AdHoc:
                return context.getString(R.string.label_add_stop);
            case TSRecord.FinishACT:
                return context.getString(R.string.label_driver_activity);

        }
        return "";
    }

    /**
     * Exact, case-sensitive match against the getName labels, plus "UpdateInspection", which
     * getName does not produce. A null name throws NullPointerException and any other text gives
     * -1.
     */
    public static int getActivityByName(String codeName) {

        if (codeName.equals("Signed In"))
            return TSRecord.Login;
        if (codeName.equals("Start Day"))
            return TSRecord.StartDay;
        if (codeName.equals("Start Pickup"))
            return TSRecord.StartLoad;
        if (codeName.equals("Finish Pickup"))
            return TSRecord.FinishLoad;
        if (codeName.equals("Start Delivery"))
            return TSRecord.StartUnLoad;
        if (codeName.equals("Finish Delivery"))
            return TSRecord.FinishUnLoad;
        if (codeName.equals("Start Break"))
            return TSRecord.StartBreak;
        if (codeName.equals("Finish Break"))
            return TSRecord.FinishBreak;
        if (codeName.equals("Start Delay"))
            return TSRecord.StartDelay;
        if (codeName.equals("Finish Delay"))
            return TSRecord.FinishDelay;
        if (codeName.equals("Start Fueling"))
            return TSRecord.StartFueling;
        if (codeName.equals("Finish Fueling"))
            return TSRecord.FinishFueling;
        if (codeName.equals("Log Odometer"))
            return TSRecord.LogOdometer;
        if (codeName.equals("Start Layover"))
            return TSRecord.StartLayover;
        if (codeName.equals("Finish Layover"))
            return TSRecord.FinishLayover;
        if (codeName.equals("Finish Day"))
            return TSRecord.FinishDay;
        if (codeName.equals("Switch Tractor"))
            return TSRecord.SwitchTractor;
        if (codeName.equals("Add Stop"))
            return TSRecord.AdHoc;
        if (codeName.equals("Drop/Hook"))
            return TSRecord.DropHook;
        if (codeName.equals("Start Inspection"))
            return TSRecord.StartVir;
        if (codeName.equals("Finish Inspection"))
            return TSRecord.FinishVir;
        if (codeName.equals("Signed Out"))
            return TSRecord.LGT;

        if (codeName.equals("Start Driver Activity"))
            return TSRecord.StartACT;
        if (codeName.equals("Finish Driver Activity"))
            return TSRecord.FinishACT;
        if (codeName.equals("UpdateInspection"))
            return TSRecord.UpdateInspection;
        return -1;
    }

    /**
     * Inverse of getActivityByEventType, with two losses. Unloads share LOD1/LOD0 with loads, so a
     * reader needs loadType to tell them apart. DropHook needs dropHookType to choose its code.
     */
    public String getCodeForXML() {
        switch (activity) {
            case TSRecord.StartDay:
                return "SOD";
            case TSRecord.FinishDay:
                return "FINISH";
            case TSRecord.Login:
                return "LGN";
            case TSRecord.LGT:
                return "LGT";
            case TSRecord.FinishLoad:
                return "LOD0";
            case TSRecord.StartLoad:
                return "LOD1";
            case TSRecord.FinishUnLoad:
                return "LOD0";
            case TSRecord.StartUnLoad:
                return "LOD1";
            case TSRecord.FinishBreak:
                return "BRK0";
            case TSRecord.StartBreak:
                return "BRK1";
            case TSRecord.FinishDelay:
                return "DLY0";
            case TSRecord.StartDelay:
                return "DLY1";
            case TSRecord.FinishFueling:
                return "FUEL0";
            case TSRecord.StartFueling:
                return "FUEL1";
            case TSRecord.LogOdometer:
                return "ODO";
            case TSRecord.FinishLayover:
                return "LAY0";
            case TSRecord.StartLayover:
                return "LAY1";
            case TSRecord.SwitchTractor:
                return "SWITCHP";
            case TSRecord.AdHoc:
                return "AdHocStop";
            case TSRecord.StartVir:
                return "PTI1";
            case TSRecord.FinishVir:
                return "PTI0";
            case TSRecord.DropHook:
                // dropHookType 0 (DROP) gives "DROPTR" and any other value gives "HOOKTR".
                if (this.dropHookType == DROP)
                    return "DROPTR";
                else
                    return "HOOKTR";
            case TSRecord.UpdateInspection:
                return "UpdateInspection";
            case TSRecord.StartACT:
                return "ACT1";
            case TSRecord.FinishACT:
                return "ACT0";

        }
        // An unknown activity gives "", so "eventtype" is dropped by makeXmlParam and generateXml
        // writes a bare "<".
        return "";
    }

    // Joins customer, street lines, city and province with commas; the postal code is not included
    public static String buildAddress(String customer, String streetAddress, String streetAddress2, String city, String province, String postalCode) {
        // A comma is added only when the text so far is non-empty, so only leading empty parts are
        // skipped. For example, ("", "12 Main", "", "Town", "ON") gives "12 Main,,Town,ON".
        // customer must not be null.
        String address = customer + (!customer.isEmpty() ? "," : "") + streetAddress;
        address = address + (!address.isEmpty() ? "," : "") + streetAddress2;
        address = address + (!address.isEmpty() ? "," : "") + city;
        return address + (!address.isEmpty() ? "," : "") + province;
    }

    /**
     * Null or empty values give "", so absent fields drop their attribute. Otherwise the value is
     * escaped by StringUtilitesEx.encodeXMLString and a leading space is added: ("city", "Town")
     * gives ` city="Town"`.
     */
    public static String makeXmlParam(String name, String value) {
        if (value == null || value.length() == 0)
            return "";
        return (" " + name + "=\"" + StringUtilitesEx.encodeXMLString(value) + "\"");
    }


    /**
     * Inverse of the "unittype" parsing in the XML constructor; values other than 0, 1 or 2 give
     * "", and that drops the attribute.
     */
    public String getUnitTypeXML() {
        if (vehicleType == 1)
            return "trailer";
        if (vehicleType == 0)
            return "tractor";
        if (vehicleType == 2)
            return "converter";
        return "";
    }


    /**
     * Concatenates name, addr1, addr2, city, prov, pcode and country attributes; any empty part is
     * simply absent.
     */
    public String makeAddressXml() {
        return new StringBuffer()
                .append(makeXmlParam("name", LocationName))
                .append(makeXmlParam("addr1", Address1))
                .append(makeXmlParam("addr2", Address2))
                .append(makeXmlParam("city", City))
                .append(makeXmlParam("prov", Province))
                .append(makeXmlParam("pcode", PostalCode))
                .append(makeXmlParam("country", Country))
                .toString();
    }



    /**
     * Produces `<Event>`, a newline, and then `<EventData eventtype=.. eventtypedesc=.. ... />`.
     * The event code and the English label come first, followed by the activity's attributes.
     */
    public String generateQueryXml( boolean finishQuery) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<Event>");
        String code = getCodeForXML();
        buffer.append("\n<EventData");
        buffer.append(makeXmlParam("eventtype", code));
        buffer.append(makeXmlParam("eventtypedesc", getName()));
        buffer.append(generateXmlContent());
        // With finishQuery false the text ends with a newline and `<Event>` is left unclosed in
        // the returned string.
        if (finishQuery)
            buffer.append("\n</Event>");
        else buffer.append("\n");
        return buffer.toString();
    }

    /**
     * Creates a record with a given time and notes. true becomes MANUAL and false becomes AUTO.
     */
    public TSRecord(boolean createType, int activity, long time, String tsNotes) {
        // Runs first so the time passed in replaces the clock time onInit set; tsCreated keeps the
        // onInit stamp.
        onInit();
        this.createType = createType ? MANUAL : AUTO;
        this.activity = activity;
        this.time = time;
        this.tsNotes = tsNotes;
    }

    /**
     * Returns a space-separated attribute list ending in " />". Callers supply the opening tag.
     * The per-activity blocks come first and the shared attributes (unit, odo, unittrailer,
     * tsnotes) follow.
     */
    private String generateXmlContent() {
        StringBuffer sb = new StringBuffer();

        // Inspection events write time inside their own blocks, so every activity gets exactly one
        // "time" attribute.
        if (activity != StartVir && activity != FinishVir && activity != UpdateInspection)
            sb.append(makeXmlParam("time", Long.toString(time)));
        if (activity == StartDay)
            sb.append(makeXmlParam("proleg", this.prolegNumber));
        // StartVir and UpdateInspection share these attributes; only UpdateInspection also carries
        // a duration.
        if (activity == StartVir || activity == UpdateInspection){
            sb.append(makeXmlParam("time", Long.toString(time)));
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("postrip", postTrip == 0 ? "0" : "1"));
            sb.append(makeXmlParam("unittype", getUnitTypeXML()));
            sb.append(makeXmlParam("license", license));
            // province here holds the license province read from "licenseprovince".
            sb.append(makeXmlParam("licenseprovince", province));
            sb.append(makeXmlParam("drivername", driver));
            sb.append(makeXmlParam("inspectingname", inspector));
            sb.append(makeXmlParam("carriername", companyName));
            sb.append(makeXmlParam("location", LocationName));
            sb.append(makeXmlParam("isdefects", isVIRDefects == 0 ? "0" : "1"));
            if (activity == UpdateInspection)
                sb.append(makeXmlParam("duration", Long.toString(duration)));
        }
        if (activity == FinishVir) {
            // Writes the end time: time 1000 with duration 300 gives time="1300".
            sb.append(makeXmlParam("time", Long.toString(time + duration)));
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("duration", Long.toString(duration)));
            sb.append(makeXmlParam("postrip", postTrip == 0 ? "0" : "1"));
            sb.append(makeXmlParam("unittype", getUnitTypeXML()));
            sb.append(makeXmlParam("license", license));
            sb.append(makeXmlParam("licenseprovince", province));
            sb.append(makeXmlParam("drivername", driver));
            sb.append(makeXmlParam("inspectingname", inspector));
            sb.append(makeXmlParam("carriername", companyName));
            sb.append(makeXmlParam("location", LocationName));
            sb.append(makeXmlParam("isdefects", isVIRDefects == 0 ? "0" : "1"));
        }
        if (activity == StartFueling) {
            sb.append(makeXmlParam("unittype", getUnitTypeXML()));
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeAddressXml());
        }

        if (activity == FinishFueling) {
            sb.append(makeXmlParam("duration", Long.toString(duration)));
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("unittype", getUnitTypeXML()));
        }

        if (activity == StartDelay)
            sb.append(makeXmlParam("proleg", this.prolegNumber));

        if (activity == FinishDelay) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("duration", Long.toString(duration)));
            sb.append(makeXmlParam("reason", reason));
        }

        if (activity == StartBreak) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("reason", reason));
            sb.append(makeXmlParam("lunch", (isLunch == 0) ? "0" : "1"));
        }

        if (activity == FinishBreak) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("duration", Long.toString(duration)));
            sb.append(makeXmlParam("reason", reason));
            sb.append(makeXmlParam("lunch", (isLunch == 0) ? "0" : "1"));
        }

        if (activity == AdHoc) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeAddressXml());
        }



        // Loads and unloads write the same attributes; only the event code and loadType tell them
        // apart.
        if (activity == StartLoad || activity == StartUnLoad) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("loadtype", loadType));
            sb.append(makeXmlParam("deliverytime", deliveryTime));
            sb.append(makeAddressXml());
        }

        if (activity == FinishLoad || activity == FinishUnLoad) {
            // Unlike the Start block, this one writes the duration and writes "proleg" after the
            // load fields.
            sb.append(makeXmlParam("duration", Long.toString(duration)));
            sb.append(makeXmlParam("loadtype", loadType));
            sb.append(makeXmlParam("deliverytime", deliveryTime));
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeAddressXml());
        }

        if (activity == StartLayover)
            sb.append(makeXmlParam("proleg", this.prolegNumber));

        if (activity == FinishLayover) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("duration", Long.toString(duration)));
        }

        if (activity == LogOdometer)
            sb.append(makeXmlParam("proleg", this.prolegNumber));

        if (activity == SwitchTractor) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("unit1", nTractor));
            sb.append(makeXmlParam("odo1", nOdometer));
            sb.append(makeXmlParam("license", license));
            sb.append(makeXmlParam("licenseprovince", province));
            sb.append(makeAddressXml());
        }

        if (activity == StartACT) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("driverActivityName", driverActivityName));
        }

        if (activity == FinishACT) {
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("driverActivityName", driverActivityName));
            sb.append(makeXmlParam("duration", Long.toString(duration)));
        }

        // DropHook writes its unit here. The shared "unit" step below skips DropHook so the
        // attribute is not written twice.
        if (activity == DropHook) {
            sb.append(makeXmlParam("unit", orTractor));
            sb.append(makeXmlParam("trailerno", trailerNum));
            sb.append(makeXmlParam("proleg", this.prolegNumber));
            sb.append(makeXmlParam("license", license));
            sb.append(makeAddressXml());
        }

        if (activity == FinishDay)
            sb.append(makeXmlParam("proleg", this.prolegNumber));

        // Drop/hook writes its unit above.
        if (orTractor.length() > 0 && activity != DropHook)
            sb.append(makeXmlParam("unit", orTractor));

        // Leaves "odo" out for "0"; an empty value is also dropped by makeXmlParam.
        if (!odometer.equalsIgnoreCase("0"))
            sb.append(makeXmlParam("odo", odometer));

        // Only trailers (vehicleType 1) carry the trailer number in "unittrailer"; DropHook also
        // writes it as "trailerno".
        if (vehicleType == 1)
            sb.append(makeXmlParam("unittrailer", trailerNum));



        // Written for every activity when notes are non-empty.
        sb.append(makeXmlParam("tsnotes", tsNotes));



        // Closes the element. The content must come last after whatever opening the caller wrote.
        sb.append(" />");
        return sb.toString();
    }



    public void save(SharedPreferences.Editor editor, int batchNum) {

    }

    public void load(SharedPreferences settings, int batchNum) {

    }

    /**
     * Uses the event code itself as the element name, for example `<BRK1 time="..." ... />` for
     * StartBreak, with a leading newline.
     */
    public String generateXml() {
        StringBuffer buffer = new StringBuffer();
        String code = getCodeForXML();
        buffer.append("\n<").append(code).append(generateXmlContent());
        return buffer.toString();
    }

    /**
     * Orders records by ascending time. It compares instead of subtracting, because the difference
     * of two longs can overflow the int result.
     */
    public static Comparator<TSRecord> comparator() {
        return new Comparator<TSRecord>() {
            @Override
            public int compare(TSRecord a, TSRecord b) {
                // Equal times compare as 0, so a stable sort keeps such records in their input
                // order.
                if (a.time == b.time)
                    return 0;
                if (a.time < b.time)
                    return -1;
                else
                    return 1;
            }
        };
    }

}
