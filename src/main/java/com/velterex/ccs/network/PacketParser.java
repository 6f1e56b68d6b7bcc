/*
 * Parses text made of tag=value lines into Hashtable records and passes each record to a
 * RecordsHandler. Both parse overloads return null for null input; otherwise parseInt calls
 * startPacket, then processRecord for each record, and returns what finishPacket returns. A record
 * ends at an EOR line or at the end of input. parsePushNotify runs this with query "push" and
 * turns any exception into a log line, a sendEmail call and a null result.
 */
package com.velterex.ccs.network;

import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccstrack.utils.StringInputStream;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.io.InputStream;
import java.util.Hashtable;

public class PacketParser 
{
	static public SysRecord parsePushNotify(String data)
	{
		Hashtable params = new Hashtable();
		
		params.put("query", "push");
		try
		{
			return parse(data,params,new RecordsHandler());
		}
		catch (Exception e)
		{
			CCSLog.d("CCS", "PacketParser ERROR:"+e.toString());
			UiUtils.sendEmail("Error information :PacketParser parsePushNotify ");
		}
		return null;
	}
	static public SysRecord parse(InputStream stream,Hashtable params,RecordsHandler handler) throws Exception {
		if (stream != null) {
			return parseInt(stream,params,handler);
		}
		return null;
	}
	static public SysRecord parse(String data,Hashtable params,RecordsHandler handler) throws Exception {
		if (data != null) {
			InputStream is = new StringInputStream(data);
			return parseInt(is,params,handler);
		}
		return null;
	}
	static private void doProcessField(Hashtable record,String tag, String value)
		throws Exception
	{
		// The literal text "(null)" becomes a Java null; any other value is URL-decoded. Tags are
		// lower-cased unless they start with '$', so "Name" is stored as "name" and "$Key" is kept
		// as is.
		if (!value.equals("(null)"))
			value = StringUtilitesEx.decodeURL(value);
		else
			value = null;
		if (tag != null)
			record.put((tag.charAt(0) != '$')?tag.toLowerCase():tag,value);
	}
	static private void doProcessSubrecord(StringBuffer tag,Hashtable record)
	{
		System.out.println("Subrecord:"+tag.toString());
	}
	
	// Reads "tag=value" lines; a line "EOR" closes a record.
	static private SysRecord parseInt(InputStream str,Hashtable params,RecordsHandler rh) 
		throws Exception 
	{
		Hashtable rec = new Hashtable();
		if (rh == null)
			throw new Exception("RecordsHandler could not be null.");
		int count = 0;
		StringBuffer tag = new StringBuffer(100);
		StringBuffer value = new StringBuffer();
		int c;
		// True while a tag is being read; false after the line's first '='.
		boolean type = true;

		StringBuffer recBody = new StringBuffer();

		rh.startPacket(params);

		try
		{
			boolean cont = true;

			while (cont) {
				c = str.read();
				if (c < 0) 
					break;

				char s = (char)c; 
				recBody.append(s);


		    	switch (c) {
		    	case '\n':
		    		// An EOR line closes the current record. An EOR with no fields before it is
		    		// ignored, and a false return from processRecord stops reading the rest of the
		    		// stream.
		    		if (type && tag.toString().equals("EOR")) {
		    			if (count > 0) {
		    				cont = rh.processRecord(rec,recBody.toString());
		    				rec = new Hashtable();
		    			}
		    			// Clearing recBody gives each record only its own raw lines, including its
		    			// EOR line.
		    			recBody.setLength(0);
		    			count = 0;
		    		}
		    		else if (!type && tag.length() > 0) {
		    			doProcessField(rec,tag.toString(),value.toString());
		    			count++;
		    		}
		    		type = true;
		    		tag.setLength(0);
		    		value.setLength(0);
		    		break;
		    	// Carriage returns are skipped, so CRLF input parses the same as LF input.
		    	case '\r':
		    		break;
		    	case '=':
		    		// Only the first '=' splits the line; later ones fall through into the value,
		    		// so "a=b=c" gives tag "a" and value "b=c".
		    		if (type) {
		    			type = false;
		    			break;
		    		}
		    	default:
		    		if (type) tag.append((char)c);
		    		else value.append((char)c);
		    	}

			}

			// Stores a last field that has no trailing newline.
			if (!type && tag.length()>0) {
				if (!tag.toString().equals("EOR")) {
					doProcessField(rec,tag.toString(),value.toString());
					count++;
				}
			}

			// Fields after the last EOR still form a final record. processRecord's return value is
			// ignored here.
			if (count > 0) {
				rh.processRecord(rec,recBody.toString());
				rec = new Hashtable();
			}
			return rh.finishPacket(params);
		}
		catch(Exception e)
		{
			// A NullPointerException gets fixed text, since its message may be null. If
			// handleError returns true, null is returned; otherwise the exception is rethrown.
			String errMsg = (e instanceof NullPointerException) ? "Invalid pointer operation" : e.getMessage();
			CCSLog.d("CCS.PacketParser","PacketParser parseInt ERROR:"+errMsg);

			if ((rh != null) && (rh.handleError(params,errMsg))) return null;
			throw e;
		}
	}
}
