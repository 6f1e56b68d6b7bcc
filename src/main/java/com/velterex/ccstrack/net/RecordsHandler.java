package com.velterex.ccstrack.net;

import android.util.Log;

import com.velterex.ccstrack.stringUtils;

import java.util.Hashtable;

/**
 * Class for processing SYS and other records of CompactCS server answer.
 * Used by PacketParser.
 */
public class RecordsHandler {
    protected String requestURL;
    protected String queryType;
    protected String requestID;
    protected SysRecord sysRec;
    public static String recTypeKey = "$REC_TYPE";
    public static String recPushID = "$PUSH_ID";
    
    

    /**
     * A missing table or key gives "". Values are lower-cased, so comparisons against queryType
     * must use lower case.
     */
    private String getQueryParam(Hashtable params, String paramName) {
        String value = params != null ? (String)params.get(paramName) : null;
        return value == null ? "" : value.toLowerCase();
    }
    
    public void setRequestURL(String requestURL) {
        this.requestURL = requestURL;
    }

    /**
     * This resets per-packet state so one handler can parse several packets. If no SYS record
     * arrives, sysRec stays null and finishPacket returns null.
     */
    public void startPacket(Hashtable queryParams) {
        sysRec = null;
        queryType = getQueryParam(queryParams,"query");
        requestID = "";
    }


    /**
     * Status is required, and a non-OK status must come with a message. A throw here reaches the
     * parser's error path, where handleError decides whether to rethrow.
     */
    public boolean processSysRec(Hashtable fields) throws Exception {
        System.out.println("CCS Record processSysRec:\n");
        stringUtils.Log_This("CCS Record processSysRec:\n");
        
        sysRec = new SysRecord(fields);
        requestID = sysRec.requestID;
        if (sysRec.status.equals(""))
            throw new Exception("Invalid SYS record: no status");
        if (!sysRec.isStatusOK() && sysRec.message.equals(""))
            throw new Exception("Invalid SYS record: no message");
        return true;
    }

    public boolean processDataRec(Hashtable fields, String recType) throws Exception {
        // A data record may come before the SYS record of its packet, while sysRec is still null.
        Log.d("Recordhandler", "sysRecMessage is: "+ (sysRec != null ? sysRec.message : ""));
        return true;
    }

    public boolean processPushRec(Hashtable fields, String rec) throws Exception {
        return true;
    }
    
    /**
     * Common record router. Routes records to approprate processXXX routines.
     */
    public boolean processRecord(Hashtable fields, String rec) throws Exception {
        String recType;
        System.out.println("CCS Record received:\n"+rec);
        stringUtils.Log_This("CCS Record received:\n"+rec);
                
        // The parser keeps '$' keys in their sent case, so this exact-case lookup matches
        // "$REC_TYPE" only. The type itself is compared upper-cased.
        if (!fields.containsKey(recTypeKey))
            throw new Exception("Record type is not specified.");
        recType = ((String)fields.get(recTypeKey)).toUpperCase();
        if (recType.equals("SYS")) {
            return processSysRec(fields);
        } else  
            return processDataRec(fields, recType);
    }

    public SysRecord finishPacket(Hashtable queryParams) throws Exception {
        return sysRec;
    }
    
    /**
     * Returns true if the parse error was handled; false lets the parser rethrow it.
     */
    public boolean handleError(Hashtable fields, String errorMessage){
        // The default handles nothing, so every parse error is rethrown.
        return false;
    }
    
    private void onLogged() {
    }
    
}
