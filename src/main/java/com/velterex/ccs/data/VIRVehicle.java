/*
 * Holds one vehicle inspection report: the unit details, its defects, and flags for pending
 * insert, update, delete and report uploads that VIRServerManager compares against its list of
 * sent actions. A new inspection comes from the default constructor, one already on the server
 * comes from a response Hashtable, and postTrip derives a post-trip report from a pre-trip one.
 * generateXml turns the fields and both defect lists into the upload body, using makeXmlParam so
 * empty optional fields are left out. The display helpers turn the type code into labels and
 * timesheet notes.
 */
package com.velterex.ccs.data;

import android.app.Activity;
import android.database.Cursor;
import android.text.TextUtils;

import com.velterex.ccs.R;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.HashtableUtils;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

/***
 * Implements a VIR Vehicle object
 */
public class VIRVehicle implements Serializable {

    private static final long serialVersionUID = 1113799434508676095L;

    /**
     * Codes for the type field. unitTypeName and both displayTypeName methods only name 0 to 2,
     * and any other value yields an empty string.
     */
    public static final int TRACTOR = 0;
    public static final int TRAILER = 1;
    public static final int CONVERTER = 2;
    public static final int Moffett = 3;

    public long DBId = 0;
    public long parentId = 0;
    public long idTime = 0;

    public int signed = 0;
    /**
     * A nonzero sent makes getViewOnly true. isNew is 1 for an inspection created on the device
     * and 0 for one loaded from the server.
     */
    public int sent = 0;
    public int isNew = 1;
    public int postTrip = 0;
    private int finished = 0;

    public String tripID;            // Associated Trip
    public String timesheetID;        // Associated Timesheet
    public String driverNumber;

    public String postXML = "";

    public String localDamagedReportFile = "";

    /**
     * Each send flag pairs with an action time. VIRServerManager treats an action as sent only
     * when the flag is set and its stored actionTime equals this time, so assigning a new time
     * marks the action unsent again. sendReport has no time; it is matched by
     * localDamagedReportFile instead.
     */
    public boolean sendInsert = false;
    public long insertActionTime = 0;
    public boolean sendUpdate = false;
    public long updateActionTime = 0;
    public boolean sendDelete = false;
    public long deleteActionTime = 0;
    public boolean sendReport = false;

    public Vector<VIRDefect> defects = new Vector<VIRDefect>();
    /**
     * Defects the user removed; generateXml sends them with Action Delete after the current
     * defects.
     */
    public Vector<VIRDefect> deleteDefects = new Vector<VIRDefect>();

    private long reportTime = 0L;

    private long reportDate = 0L;

    public long finishTime;            // Unix Time when finished

    public long startTime;            // Unix Time when creation started

    public int type;

    public String odometer;
    public String province;
    public String license;
    public String vehicleNum;
    public String location;
    public boolean isDefects;
    public String companyName;
    public String personInspectingName;
    public String driverName;
    public String remarks;

    /**
     * VIRLocalID is the key that VirServerSendingData.mVIRDateTime must equal for sent actions to
     * be tied to this vehicle.
     */
    public long VIRDate, VIRLocalID;
    public String MobileDeviceEventID;
    public String VIRVehicleID;

    // "Public" functions

    public boolean isNew() {
        return isNew == 1;
    }

    public VIRVehicle() {
        idTime = DateUtilsEx.getUTCTime();
        // startTime and finishTime start out equal, so getDuration is 0 until finishTime is moved.
        startTime = finishTime = DateUtilsEx.getUTCTime();
        type = TRACTOR;
        odometer = province = license = vehicleNum = location = "";
        isDefects = false;
        companyName = personInspectingName = driverName = remarks = "";
    }

    public VIRVehicle(Cursor c) {
        LoadFromDB(c);
    }

    /**
     * Marked as sent and not new, so a report loaded from the server is view-only. Missing keys
     * are read through HashtableUtils.safeGetStr.
     */
    public VIRVehicle(Hashtable data) {
        isNew = 0;
        companyName = HashtableUtils.safeGetStr(data, "CompanyName");
        String defects = HashtableUtils.safeGetStr(data, "Defects").toLowerCase();
        // Any value containing "y" in any case, such as "Y" or "Yes", sets isDefects. An empty
        // value clears it.
        isDefects = defects.contains("y");
        driverName = HashtableUtils.safeGetStr(data, "DriverName");
        license = HashtableUtils.safeGetStr(data, "License");
        location = HashtableUtils.safeGetStr(data, "Location");
        MobileDeviceEventID = HashtableUtils.safeGetStr(data, "MobileDeviceEventID");
        odometer = HashtableUtils.safeGetStr(data, "Odometer");
        personInspectingName = HashtableUtils.safeGetStr(data, "PersonInspecting");
        String postTripStr = HashtableUtils.safeGetStr(data, "PostTrip");
        // Only the exact value "1" marks a post-trip; anything else, including "true", gives 0.
        if (postTripStr.equalsIgnoreCase("1")){
            postTrip = 1;
        }else{
            postTrip = 0;
        }
        province = HashtableUtils.safeGetStr(data, "Province");
        remarks = HashtableUtils.safeGetStr(data, "Remarks");
        vehicleNum = HashtableUtils.safeGetStr(data, "UnitNumber");
        String unitType = HashtableUtils.safeGetStr(data, "UnitType");
        // Anything other than converter or trailer, including an empty value, falls back to
        // TRACTOR.
        if (unitType.equalsIgnoreCase("converter")) type = CONVERTER;
        else if (unitType.equalsIgnoreCase("trailer")) type = TRAILER;
        else type = TRACTOR;
        String postLocalTime = HashtableUtils.safeGetStr(data, "VIRDate");
        // VIRLocalID defaults to the current time and is replaced by the parsed VIRDate only when
        // parsing succeeds with a non-negative value. On a parse failure, VIRDate, finishTime,
        // startTime and idTime stay at their default of 0.
        VIRLocalID = DateUtilsEx.getUTCTime();
        if (postLocalTime.length() > 0) {
            // Expects month/day/year with a 12-hour clock and an AM/PM marker. SimpleDateFormat
            // parses it in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a");
            try {
                VIRDate = formatter.parse(postLocalTime).getTime();
                finishTime = VIRDate;
                idTime = finishTime;
                startTime = finishTime;
                if (VIRDate >= 0) {
                    VIRLocalID = VIRDate;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        VIRVehicleID = HashtableUtils.safeGetStr(data, "VIRVehicleID");
        sent = 1;
    }

    /**
     * Copies the unit identity, trip, driver and inspector fields from the pre-trip, links
     * parentId to the pre-trip's DBId, and sets sendInsert so the result is queued for upload.
     * Defects are not copied here; copyToPostTrip does that.
     */
    public static VIRVehicle postTrip(VIRVehicle preTrip) {
        VIRVehicle postTrip = new VIRVehicle();

        postTrip.license = preTrip.license;
        postTrip.type = preTrip.type;
        postTrip.vehicleNum = preTrip.vehicleNum;
        postTrip.postTrip = 1;
        postTrip.parentId = preTrip.DBId;
        postTrip.province = preTrip.province;

        postTrip.timesheetID = preTrip.timesheetID;
        postTrip.tripID = preTrip.tripID;
        postTrip.odometer = preTrip.odometer;
        postTrip.driverName = preTrip.driverName;
        postTrip.driverNumber = preTrip.driverNumber;
        postTrip.personInspectingName = preTrip.personInspectingName;

        postTrip.localDamagedReportFile = "";
        postTrip.sendInsert = true;

        postTrip.DBId = preTrip.DBId;
        postTrip.idTime = DateUtilsEx.getUTCTime();

        // Example: a tractor numbered like TripManager's current tractor, with a trip odometer of
        // 120500, gets odometer "120500" instead of the pre-trip value. A trip odometer of 0 keeps
        // the copied value.
        if (postTrip.type == VIRVehicle.TRACTOR) {
            if (postTrip.vehicleNum.equalsIgnoreCase(TripManager.getInstance().getTractorNum()) && TripManager.getInstance().getOdometer() > 0) {
                postTrip.odometer = Integer.toString(TripManager.getInstance().getOdometer());
            }
        }

        return postTrip;
    }

    /**
     * Defects are replaced by fresh VIRDefect objects that carry only code, remark, repaired and
     * notDefect. Their VIRVehicleDefectID is therefore not carried over, and generateXml sends
     * them as Insert when it is empty.
     */
    public static void copyToPostTrip(VIRVehicle preTrip, VIRVehicle postTrip) {
        postTrip.license = preTrip.license;
        postTrip.type = preTrip.type;
        postTrip.vehicleNum = preTrip.vehicleNum;
        postTrip.province = preTrip.province;
        postTrip.odometer = preTrip.odometer;
        postTrip.defects.removeAllElements();
        for (VIRDefect defect : preTrip.defects) {
            VIRDefect copyDefect = new VIRDefect();
            copyDefect.code = defect.code;
            copyDefect.remark = defect.remark;
            copyDefect.repaired = defect.repaired;
            copyDefect.notDefect = defect.notDefect;
            postTrip.defects.add(copyDefect);
        }
    }

    /**
     * Returns an empty string for a null or empty value, so optional fields are left out of the
     * XML. Only values of type "String" are XML-encoded. Example: ("UnitNum", "String", "T12")
     * gives <UnitNum type="String">T12</UnitNum>.
     */
    public static String makeXmlParam(String name, String type, String value) {
        String out = "";
        if (value == null) {
            value = "";
        }
        if (value.length() > 0) {
            out = String.format("<%s type=\"%s\">%s</%s>", name, type,
                    type.equals("String") ? StringUtilitesEx.encodeXMLString(value) : value, name);
        }
        return out;
    }

    public boolean isSaved() {
        return (DBId <= 0);
    }

    // Database functions

    public void LoadDefectFromDB(Cursor c) {
        // No Op
    }

    public void LoadFromDB(Cursor c) {
        // No-op
    }

    public boolean LoadFromDB(SQLDb db, long entryID) {
        return true;
    }

    public boolean SaveToDB(SQLDb db, String patrolID) {
        // No-op
        return true;
    }

    // Setters & Getters

    public void setReportDate(long time) {
        // Rounds down to a whole multiple of DateUtilsEx.DAY. Example: 2*DAY + 5 is stored as
        // 2*DAY.
        reportDate = time - (time % DateUtilsEx.DAY);
    }

    public long getReportDate() {
        return reportDate;
    }

    public long getDuration() {
        // Divides the millisecond difference by 1000, dropping any fraction, so 1999 ms gives 1.
        return (finishTime - startTime) / 1000;
    }

    public long getDurationMillis() {
        return finishTime - startTime;
    }

    public void setReportTime(long time) {
        // Keeps only the remainder within a day when time exceeds one DAY. A value of exactly DAY
        // is stored unchanged, because the test is strictly greater than.
        if (time > DateUtilsEx.DAY) {
            reportTime = time % DateUtilsEx.DAY;
        } else {
            reportTime = time;
        }
    }

    public long getReportTime() {
        return reportTime;
    }

    /**
     * For the "Update" action, VIRDate is the current UTC time. Otherwise it is startTime when
     * start is true and finishTime when it is false. CompanyName, PersonInspecting, Driver and
     * Remarks are written directly, so their tags appear even when the value is empty.
     */
    public String generateXml(boolean start, String action) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<VIRVehicle>\n");
        buffer.append(makeXmlParam("PostTrip", "Boolean", (postTrip > 0) ? "Y" : "N"));
        if (action.equalsIgnoreCase("Update")) {
            buffer.append(makeXmlParam("VIRDate", "UnixDateTime", Long.toString(DateUtilsEx.getUTCTime())));
        } else {
            buffer.append(makeXmlParam("VIRDate", "UnixDateTime", Long.toString(start ? startTime : finishTime)));
        }
        buffer.append(String.format("<CompanyName type=\"String\" >%s</CompanyName>\n", StringUtilitesEx.encodeXMLString(companyName)));
        buffer.append(String.format("<PersonInspecting type=\"String\" >%s</PersonInspecting>\n", StringUtilitesEx.encodeXMLString(personInspectingName)));

        // The configured driver number wins; the vehicle's own driverNumber is used only when no
        // number is configured.
        if (TextUtils.isEmpty(Configuration.getInstance().getDriverNum())){
            buffer.append(String.format("<Driver type=\"String\" >%s</Driver>\n", StringUtilitesEx.encodeXMLString(driverNumber)));
        }else{
            buffer.append(String.format("<Driver type=\"String\" >%s</Driver>\n", StringUtilitesEx.encodeXMLString(Configuration.getInstance().getDriverNum())));
        }

        buffer.append(makeXmlParam("Location", "String", location));
        buffer.append(makeXmlParam("UnitNum", "String", vehicleNum));
        buffer.append(makeXmlParam("UnitType", "String", unitTypeName()));
        buffer.append(makeXmlParam("License", "String", license));
        buffer.append(makeXmlParam("Province", "String", province));
        buffer.append(makeXmlParam("Odometer", "Int", odometer));
        buffer.append(makeXmlParam("Defects", "Boolean", isDefects ? "Y" : "N"));
        buffer.append(makeXmlParam("CompanyName", "String", companyName));
        buffer.append(makeXmlParam("DriverName", "String", driverName));
        buffer.append(String.format("<Remarks type=\"String\" >%s</Remarks>\n", StringUtilitesEx.encodeXMLString(remarks)));
        // The trip number comes from TripManager's current trip, not from this vehicle's tripID.
        buffer.append(makeXmlParam("TripNumber", "String", TripManager.getInstance().tripNumber));

        buffer.append("\n<VIRVehicleDefects>");
        for (VIRDefect defect : defects) {
            buffer.append("\n<VIRVehicleDefect>");
            buffer.append(makeXmlParam("VIRVehicleID", "String", defect.VIRVehicleID));

            // Defects without a server VIRVehicleDefectID are sent as Insert, and those that have
            // one are sent as Update.
            if (defect.VIRVehicleDefectID == null || defect.VIRVehicleDefectID.length() <= 0) {
                buffer.append(makeXmlParam("Action", "String", "Insert"));
            } else {
                buffer.append(makeXmlParam("Action", "String", "Update"));
            }
            buffer.append(makeXmlParam("Code", "String", defect.code));
            buffer.append(makeXmlParam("DefectFormatted", "String", defect.code + " " + defect.defectType + "\n" + defect.defectName));
            buffer.append(makeXmlParam("Notes", "String", defect.remark));
            buffer.append(makeXmlParam("RepairRequested", "Boolean", defect.repaired > 0 ? "Y" : "N"));
            buffer.append(makeXmlParam("VIRDefectID", "String", defect.VIRDefectID));
            buffer.append(makeXmlParam("VIRVehicleDefectID", "String", defect.VIRVehicleDefectID));
            buffer.append("</VIRVehicleDefect>\n");
        }
        // Removed defects are always sent with Action Delete and without DefectFormatted.
        for (VIRDefect defect : deleteDefects) {
            buffer.append("\n<VIRVehicleDefect>");
            buffer.append(makeXmlParam("VIRVehicleID", "String", defect.VIRVehicleID));
            buffer.append(makeXmlParam("Action", "String", "Delete"));
            buffer.append(makeXmlParam("Code", "String", defect.code));
            buffer.append(makeXmlParam("Notes", "String", defect.remark));
            buffer.append(makeXmlParam("RepairRequested", "Boolean", defect.repaired > 0 ? "Y" : "N"));
            buffer.append(makeXmlParam("VIRDefectID", "String", defect.VIRDefectID));
            buffer.append(makeXmlParam("VIRVehicleDefectID", "String", defect.VIRVehicleDefectID));
            buffer.append("</VIRVehicleDefect>\n");
        }
        buffer.append("</VIRVehicleDefects>\n");
        buffer.append("</VIRVehicle>\n");

        return buffer.toString();
    }

    public int getFinished() {
        return finished;
    }

    public void setFinished(int finished) {
        this.finished = finished;
    }

    public boolean getViewOnly() {
        return sent > 0;
    }

    public String unitTypeName() {
        if (type == TRACTOR)
            return "Tractor";
        else if (type == TRAILER)
            return "Trailer";
        else if (type == CONVERTER)
            return "Converter";
        else
            return "";
    }

    /**
     * Uses localized resource labels. The no-argument version returns fixed English text, and both
     * show a tractor as "Truck", while unitTypeName sends "Tractor" in the XML.
     */
    public String displayTypeName(Activity activity) {
        if (type == TRACTOR)
            return activity.getString(R.string.label_truck);
        else if (type == TRAILER)
            return activity.getString(R.string.label_trailer);
        else if (type == CONVERTER)
            return activity.getString(R.string.label_converter);
        else
            return "";
    }

    public String displayTypeName() {
        if (type == TRACTOR)
            return "Truck";
        else if (type == TRAILER)
            return "Trailer";
        else if (type == CONVERTER)
            return "Converter";
        else
            return "";
    }

    /**
     * Example: a post-trip trailer T5 with plate ABC in province ON gives "POST TRIP Trailer
     * T5,plate:ABC,prov:ON. ", ending in a space so notes can be appended.
     */
    public String generateTSNote() {
        StringBuffer buf = new StringBuffer("");
        buf.append(postTrip > 0 ? "POST TRIP " : "").append(displayTypeName()).append(" ").append(vehicleNum).append(",");
        buf.append("plate:").append(license).append(",");
        buf.append("prov:").append(province);
        buf.append(". ");
        return buf.toString();
    }

    @Override
    public String toString() {
        return (postTrip > 0 ? "POST TRIP " : "") +
                displayTypeName() + " " + vehicleNum + " " + license + " " + province;
    }
}
