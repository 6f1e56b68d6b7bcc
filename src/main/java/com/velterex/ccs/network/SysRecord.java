/*
 * Wraps the SYS record of a server reply. It reads status, message, error, the trip-changed and
 * messages flags, and the request ID out of the raw field table, and keeps that table for other
 * lookups. A sign requirement and its challenge bytes are attached later through setRequireSign.
 */
package com.velterex.ccs.network;

import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;

public class SysRecord
{
	public String status = "";
	public String message = "";
	public String error = "";
	public boolean isMessages = false;
	public boolean isTripChanged = false;
	public String requestID = "";

	public Hashtable fields;

	/**
	 * Failure reading any of the first five fields aborts construction with a generic exception,
	 * after logging and emailing. A failed requestID read is only logged, and requestID stays
	 * empty.
	 */
	public SysRecord(Hashtable record) throws Exception {
		fields = record;
		try{
			status = HashtableUtils.safeGetStr(fields, "Status");
			message = HashtableUtils.safeGetStr(fields, "Message");
			error = HashtableUtils.safeGetStr(fields, "Error");
			// Both flags are true only for an exact uppercase "Y", so "y" or "Yes" give false.
			isTripChanged = HashtableUtils.safeGetStr(fields, "TripChanged").equals("Y");
			isMessages = HashtableUtils.safeGetStr(fields, "Messages").equals("Y");
		}
		catch(Exception ex){
			CCSLog.d("CCS.SysRecord", "SysRecord Wrong system record from server.");
			UiUtils.sendEmail("Error information: SysRecord");
			throw new Exception("Wrong system record from server.");
		}
		try{
			requestID = HashtableUtils.safeGetStr(fields, "requestID");
		}
		catch(Exception ex){
			CCSLog.d("CCS.SysRecord", "safeGetStr");
			UiUtils.sendEmail("Error information: SysRecord safeGetStr");
		}
	}

	public boolean isStatusOK() {
		// The check ignores case, so "ok" and "Ok" both count as OK.
		return status.toUpperCase().equals("OK");
	}

	private boolean requireSign = false;

	public boolean isRequireSign() {
		return requireSign;
	}

	public void setRequireSign(byte[] challenge) {
		requireSign = true;
		this.challenge = challenge;
	}

	private byte[] challenge;

	public byte[] getChallenge() {
		return challenge;
	}

	public int getSafeInt(String name)
	{
		return HashtableUtils.safeGetInt(fields, name);
	}

	public String getSafeStr(String name)
	{
		return HashtableUtils.safeGetStr(fields, name);
	}

	public Hashtable getFields() {
		return fields;
	}
}
