/*
 * Holds a SYS record's field table and copies its known fields into public strings and counts. The
 * fields are read through HashtableUtils with lowercased names, so they match the keys the parser
 * stores. The record also carries a sign requirement and a challenge, which are set only through
 * setRequireSign.
 */
package com.velterex.ccstrack.net;

import com.velterex.ccstrack.utils.HashtableUtils;

import java.util.Hashtable;

public class SysRecord {
    public Hashtable fields;
    private boolean requireSign = false;
    private byte[] challenge;
    public String status = "";
    public String message = "";
    public String error = "";
    public int recCount = 0;
    public int totalCount = 0;
    public String requestID = "";
    public String messages = "";
    public String tripChanged = "";
    public String UnitOdometer = "";
    public String diagnostic = "";
    public String forcegps = "";
    public String StatusSETGPSON = "";
    
    
    /**
     * Any failure while reading the string fields becomes one generic exception. A missing field
     * just leaves "".
     */
    public SysRecord(Hashtable fields) throws Exception {
        this.fields = fields;
        try {
            status = HashtableUtils.safeGetStr(fields,"Status");
            message = HashtableUtils.safeGetStr(fields,"Message");
            error = HashtableUtils.safeGetStr(fields,"Error");
            messages = HashtableUtils.safeGetStr(fields,"Messages");
            tripChanged = HashtableUtils.safeGetStr(fields,"TripChanged");
            UnitOdometer = HashtableUtils.safeGetStr(fields,"UnitOdometer");
            diagnostic = HashtableUtils.safeGetStr(fields,"Diagnostic");
            forcegps = HashtableUtils.safeGetStr(fields,"ForceGPS");
            StatusSETGPSON = HashtableUtils.safeGetStr(fields,"StatusSETGPSON");
        } catch (Exception e) {
            throw new Exception("Wrong system record from server.");
        }
        // Optional fields; failures here are ignored.
        try {
            // safeGetInt already returns 0 for a missing or non-numeric value, so for example
            // RecCount=abc gives 0.
            recCount = HashtableUtils.safeGetInt(fields,"RecCount");
            totalCount = HashtableUtils.safeGetInt(fields,"TotalCount");
            requestID = HashtableUtils.safeGetStr(fields,"requestID");
        } catch (Exception e) {
        }
    }
    
    /**
     * The check ignores case, so a status of ok or Ok counts as OK.
     */
    public boolean isStatusOK() {
        return status.toUpperCase().equals("OK");
    }

    public boolean isRequireSign() {
        return requireSign;
    } // isRequireSign
    
    public void setRequireSign(byte[] challenge) {
        requireSign = true;
        this.challenge = challenge;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    /**
     * Returns 0 when the field is missing or is not an integer.
     */
    public int getSafeInt(String fldName) {
        return HashtableUtils.safeGetInt(fields,fldName);
    }

    public String getSafeStr(String fldName) {
        return HashtableUtils.safeGetStr(fields,fldName);
    }
    
    public Hashtable getFields(){
        return fields;
    }
}
