/*
 * Turns a server reply of name=value text lines into records and feeds them to a RecordsHandler. A
 * bare EOR line closes a record. The handler's startPacket is called first, then processRecord
 * once per record, then finishPacket, whose SysRecord is the result. When any step throws,
 * handleError decides whether the result is null or the error is rethrown.
 */
package com.velterex.ccstrack.net;

import android.util.Log;

import com.velterex.ccstrack.stringUtils;
import com.velterex.ccstrack.utils.StringInputStream;
import com.velterex.ccstrack.utils.StringUtilitesEx;

import java.io.InputStream;
import java.util.Hashtable;

public class PacketParser {

private final static String TAG = "PacketParser";
    
    

    public PacketParser() {
    }

    /**
     * Parses data received from server that is not a response to a query,
     * using a default records handler.
     */
    public static SysRecord parsePushNotify(String packet) {
        // Only the query key is set, so the default handler's startPacket sees the query type
        // push.
        Hashtable params = new Hashtable();
        params.put("query", "push");
        try {
            return parse(packet, params, new RecordsHandler());
        } catch (Exception e) { // parse errors
            // Parse failures end up here as null, because the default handleError returns false
            // and so lets them be rethrown.
            return null;
        }
        
    }
    
    public static SysRecord parse(InputStream is, Hashtable params, RecordsHandler handler) throws Exception {
        if (is != null)
            return parseInt(is, params, handler);
        return null;
    }

    public static SysRecord parse(String packet, Hashtable params, RecordsHandler handler) throws Exception {
        if (packet != null)
            return parseInt(new StringInputStream(packet), params, handler);
        return null;
    }


    /**
     * Values other than the literal (null) are URL-decoded. Names starting with $ keep their case
     * and all others are lowercased, so Status is stored as status, which is the key SysRecord's
     * lowercased lookups expect. Callers pass only non-empty names, so charAt(0) cannot fail.
     */
    private static void doProcessField(Hashtable fields, String fldName, String value) throws Exception {
        if (!value.equals("(null)")) {
            value = StringUtilitesEx.decodeURL(value);
        }
        else
            value = null;
        if (fldName != null)
            fields.put(fldName.charAt(0)!='$' ? fldName.toLowerCase() : fldName, value);
    }

    private static void doProcessSubrecord(StringBuffer rec, Hashtable fields) {
        System.out.println("Subrecord:"+rec.toString());
    }
    
    
    private static SysRecord parseInt( InputStream is, Hashtable params, RecordsHandler handler) throws Exception {
        int b;
        char c;
        int fldCount = 0;
        Hashtable table = new Hashtable();
        if (handler == null)
            throw new Exception("RecordsHandler could not be null.");

         Log.d(TAG, "====SysRecord parseInt========= Entry");     
         stringUtils.Log_This("====SysRecord parseInt Entry=========");
           
        StringBuffer name = new StringBuffer(100);
        StringBuffer value = new StringBuffer();
        StringBuffer rec = new StringBuffer();
        StringBuffer subrec = new StringBuffer();
        StringBuffer group = new StringBuffer();
        boolean isName = true;
        boolean isNext = true;
        handler.startPacket(params);
        try {

            // isNext is tested before read, so once the handler returns false no further input is
            // consumed.
            while (isNext && (-1 != (b = is.read()))) {
                c = (char) b;
                rec.append(c);
                if (c == '\n') {
                    // A line with no '=' whose name is EOR closes the record. An EOR with no
                    // fields before it only resets the buffers.
                    if (isName && name.toString().equals("EOR")) {
                        if (fldCount > 0) {
                            // Example: the lines $REC_TYPE=SYS, Status=OK and EOR give the table
                            // {$REC_TYPE=SYS, status=OK}, with fldCount 2 and those three lines as
                            // the record text. A false return ends the loop.
                            isNext = handler.processRecord(table, rec.toString());
                            table = new Hashtable();
                        }
                        rec.setLength(0);
                        fldCount = 0;
                    } else if (!isName && name.length() > 0) {
                        doProcessField(table, name.toString(), value.toString());
                        ++fldCount;
                    }
                    name.setLength(0);
                    value.setLength(0);
                    isName = true;
                    continue;
                }
                if (c=='\r') 
                    continue;
                if (c == '=' && isName) {
                    isName = false;
                    continue;
                }
                if (isName) {
                    name.append(c);
                } else {
                    value.append(c);
                } // if
            } // while

            // A last line with no trailing newline is still stored, unless its name is EOR.
            if (!isName && name.length() > 0) { // unbalanced key. value pair
                if (!name.toString().equals("EOR")) {
                    doProcessField(table, name.toString(), value.toString());
                    ++fldCount;
                }
            }

            // Fields left over when the stream ends form a final record even without an EOR. The
            // handler's return value is ignored here.
            if (fldCount > 0) { // unbalanced record
                handler.processRecord(table, rec.toString());
                table = new Hashtable();
            }
            
            Log.d(TAG, "====SysRecord parseInt========= Exit");
            stringUtils.Log_This("====SysRecord parseInt Exit=========");
            
             // With the default handler this is the record built from the last SYS record, or null
             // if no SYS record came.
             return handler.finishPacket(params);
        } catch (Exception e) {

            String errMsg = "";
            if (e instanceof java.lang.NullPointerException)
                errMsg = "Invalid pointer operation";
            else
                errMsg = e.getMessage();
            
            Log.d(TAG, "====SysRecord parseInt========= Exception" + errMsg);
            stringUtils.Log_This("====SysRecord parseInt Exception=========" + errMsg);
            
            if (handler == null || !handler.handleError(params,errMsg)) {
                Log.d(TAG, "====SysRecord parseInt========= throw ex" + e.getMessage());
                stringUtils.Log_This("====SysRecord parseInt throw ex=========" + e.getMessage());
                
                throw e;
            }    
        }
        // This line is reached only when handleError returned true, so a handled error gives null.
        return null;    

    }

}
