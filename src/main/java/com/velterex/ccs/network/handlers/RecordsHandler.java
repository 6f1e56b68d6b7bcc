/*
 * Consumes a server packet record by record and routes each record to the app's data singletons. A
 * caller runs startPacket first to reset per-packet state, then calls processRecord for each
 * record, and finally calls finishPacket. processRecord sends SYS records to processSysRec and all
 * others to processDataRec, chosen by their $REC_TYPE value. finishPacket hands any collected HOS
 * data to HOS and returns the SYS record. HOS, HOSDAY, HOSSTATUS and HOSVEHICLE records share the
 * hos field across calls, so a HOS record must come before its day, status and vehicle records.
 */
package com.velterex.ccs.network.handlers;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.HOS;
import com.velterex.ccs.data.RLUManager;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.SysRecord;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RecordsHandler {
	/** Field containing push message ID. */
	public static String recPushID = "$PUSH_ID";

	/** Field containing record type. */
	public static String recTypeKey = "$REC_TYPE";

	/** Last parsed SYS record. */
	protected SysRecord sysRec;

	/** Type of this packet's query. */
	protected String queryType;

	/** Last parsed request ID. */
	protected String requestID;

	/**
	 * Holds the HOS data gathered since the last HOS record. It is null until one arrives and is
	 * cleared again by processSysRec and finishPacket.
	 */
	protected HOSData hos;

	/** Request URL. */
	protected String requestURL;

	/**
	 * Returns the lowercased value, or an empty string if the table is null or the key is absent;
	 * a query of "GetTrip" yields "gettrip".
	 */
	private String getQueryParam(Hashtable fields, String name) {
		String str = fields != null ? (String)fields.get(name) : null;
		if (str == null)
			return "";
		return str.toLowerCase();
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public void startPacket(Hashtable fields) {
		sysRec = null;

		queryType = getQueryParam(fields, "query");

		requestID = "";
	}

	public boolean processSysRec(Hashtable fields) throws Exception {
		// Clearing hos here means any HOS records that arrive before the packet's SYS record are
		// discarded.
		hos = null;

		sysRec = new SysRecord(fields);

		// requestID is taken before validation, so it is set even when the checks below throw.
		requestID = sysRec.requestID;
		if (sysRec.status.equals(""))
			throw new Exception("Invalid SYS record: no status");

		// A non-OK status with no message throws. With a message, it throws that message only when
		// NetCommand.isDisplayError accepts it; otherwise the record is still accepted.
		if (!sysRec.isStatusOK()) {
			if (sysRec.message.equals(""))
				throw new Exception("Invalid SYS record: no message");

			if (NetCommand.isDisplayError(sysRec.message)) {
				throw new Exception(sysRec.message);
			}
		}
		return true;
	}

	/**
	 * A data record may come before the SYS record of its packet, while sysRec is still null.
	 * Unknown record types are accepted and ignored.
	 */
	public boolean processDataRec(Hashtable fields, String rec_type) throws Exception {
		String errStr = sysRec != null ? sysRec.message : "";

		// LGN and TRIP make the same two calls and differ only in the boolean passed: false for
		// LGN, true for TRIP.
		if (rec_type.equals("LGN")) {
			Configuration.getInstance().setInfo(fields, false);
			TripManager.getInstance().setTrip(fields, false);
		} else if (rec_type.equals("TIMEZONE")) {
			Configuration.getInstance().setTZ(fields);
		} else if (rec_type.equals("CARRIER")) {
			Configuration.getInstance().setCarrier(fields);
		} else if (rec_type.equals("CYCLE")) {
			Configuration.getInstance().setCycle(fields);
		} else if (rec_type.equals("DRIVERHOME")) {
			Configuration.getInstance().setHome(fields);

		} else if (rec_type.equals("TRIP")) {
			Configuration.getInstance().setInfo(fields, true);
			TripManager.getInstance().setTrip(fields, true);

		} else if (rec_type.equals("STOP")) {
			TripManager.getInstance().insert(fields);

		} else if (rec_type.equals("COMMODITY")) {
			TripManager.getInstance().addCommodity(fields);

		} else if (rec_type.equals("STOPWRKFLOW")) {
			TripManager.getInstance().addStopWorkFlow(fields);

		} else if (rec_type.equals("RLU")) {
			RLUManager.getInstance().insert(fields);

		} else if (rec_type.equals("MESSAGES")) {
			// MESSAGES records are ignored here
			
		} else if (rec_type.equals("HOS")){
			hos = new HOSData(fields);
		} else if (rec_type.equals("HOSDAY") && hos!=null){
			   hos.addDay(fields);	
		} else if (rec_type.equals("HOSSTATUS") && hos!=null){
		     hos.addStatus(fields);
		} else if (rec_type.equals("HOSVEHICLE") && hos!=null){
			hos.addVehicle(fields);
		} else if (rec_type.equals("DRIVERTIMESHEETEVENT")) {
			String driverTSEventID = HashtableUtils.safeGetStr(fields, "DriverTimesheetEventID");
			// EventData holds an XML document; each EventData element inside it yields one
			// TSRecord, stamped with this record's event ID.
			String eventData = HashtableUtils.safeGetStr(fields, "EventData");
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader( eventData ));
				int eventType = xpp.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT){
					if(eventType == XmlPullParser.START_DOCUMENT) {
						// do nothing
					}
					else if(eventType == XmlPullParser.START_TAG) {
						if (xpp.getName().equalsIgnoreCase("EventData"))
						{
							TSRecord record = new TSRecord(xpp);
							record.driverTSEventID = driverTSEventID;
							TimesheetManager.getInstance().addRecord(record);
						}
					}
					eventType = xpp.next();
				}

			} catch (XmlPullParserException e) {
				CCSLog.d("CCS", "RecordsHandler: processDataRec: parse xml " + e.getMessage());
				UiUtils.sendEmail("Error information: RecordsHandler: processDataRec");
			} catch (IOException e) {
				CCSLog.d("CCS", "RecordsHandler: processDataRec: parse xml " + e.getMessage());
				UiUtils.sendEmail("Error information: RecordsHandler: processDataRec IOException");
			}
		}
		return true;
	}

	public boolean processPushRec(Hashtable fields, String typeErr) throws Exception {
		return true;
	}
	/**
	 * Handle error for particular record in particular query.
	 * @param fields
	 * @param typeErr
	 * @return
	 */
	public boolean handleError(Hashtable fields, String typeErr) {
		return false;
	}

	/**
	 * Process input record: read it and call approprate action.
	 * 
	 * @param fields
	 *            Fields of the record to process.
	 * @param i_record
	 *            Raw record text, used for logging.
	 * @returns true on success; throws if the record is invalid.
	 */
	public boolean processRecord(Hashtable fields, String i_record) throws Exception {

		CCSLog.d("CCS", "Record received:\n" + i_record);

		if (!fields.containsKey(recTypeKey))
			throw new Exception("Record type is not specified.");

		// The type is uppercased so matching ignores case, and "sys" is treated as SYS.
		String rec_type = ((String)fields.get(recTypeKey)).toUpperCase();
		if (rec_type.equals("SYS")) {
			return processSysRec(fields);
		}

		return processDataRec(fields, rec_type);
	}

	public SysRecord finishPacket(Hashtable fields) throws Exception {
		// HOS data is synced once per packet and then cleared, so a second finishPacket does not
		// resend it.
		if (hos!=null){
			HOS.getInstance().syncWithServer(hos.cycleReset, hos.shiftReset,hos.days);
			hos = null;
		}
		// This is null if the packet had no SYS record.
		return sysRec;
	}

}
