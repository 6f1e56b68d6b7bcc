/*
 * Builds request parameter tables for the server and hands each one to an HttpThread through
 * write. Most public senders fill a fresh Hashtable with command fields and pass it to sendQuery,
 * which adds the query name, driver number, device time, a device identifier, version, trip ID,
 * language and the current GPS string. A nested Hashtable under the key "post" holds body fields;
 * sendQuery and sendQueryLoc create it when the caller has not, then put "gps" into it. The
 * Configuration, TripManager and TrackManager singletons supply the shared values, so they must be
 * set up before any sender runs.
 */
package com.velterex.ccs.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class NetCommand implements TrackInterface{
	private SysRecord sysRec;
	/**
	 * Receives every assembled parameter table through write; it is set once in the constructor.
	 */
	private HttpThread _thread;

	public static final String	ErrorNA = "n/a";
	public static final String	ErrorTooMany = "Result too large, please refine your search.";
	
	public static final String cmdPTI0 = "PTI0";
	public static final String cmdPTI1 = "PTI1";
	public static final String cmdGetMessages = "getmessages";
	public static final String cmdDeliverItemScanned = "deliveryitemscanned";
	public static final String cmdLogin = "lgn";
	public static final String cmdAuth = "authentication";
	public static final String cmdGetTrip = "gettrip";
	public static final String cmdStart = "START";
	public static final String cmdRLU = "RLU";

	public static final String cmdPhoto = "photo";
	public static final String cmdPODDeliver = "podsubmit";

	public static final String cmdDropTrailer = "wf_droptrailer";
    public static final String cmdManualDeliverReasonCode = "getdeliverymanualreasoncode";
    public static final String cmdDamageReasonCode = "getdamagereason";
	public static final String cmdDamageCommodity = "damagecommodity"; 
	public static final String cmdDeleteInspection = "DeleteInspection";
	public static final String cmdEquipmentExists = "equipmentExists";
	public static final String cmdUpdateInspection = "UpdateInspection";
		
	public static final String cmdGetPreviousReport = "GETPREVIOUSVIR";
	public static final String cmdGetVirConfig = "GETVIRCONFIG";
	public static final String cmdGetVirList = "GETVIRLIST";
	public static final String cmdGetAccounts = "getaccounts";
	public static final String cmdGetLocationsNearFix = "getLocationsNearFix";
	
	public static final String cmdGetTimesheet = "GetTimesheet";
	public static final String cmdFinishDay = "Finish";
	
	public static final String cmdActivation = "activation";

	public NetCommand(HttpThread thread) {
		_thread = thread;
	}
	
	/**
	 * Returns true for any input, including null.
	 */
	public static boolean isDisplayError(String err) {
		return true;
	}
	
	/**
	 * The match is case-sensitive, so "login failed" in lower case gives false, and a null msg
	 * throws NullPointerException.
	 */
	static public boolean isErrorLogin(String msg)
	{
		return (msg.indexOf("logon denied")>=0 
			|| msg.indexOf("please check your driver number")>=0 
			|| msg.indexOf("Login failed")>=0);
	}

	
	/**
	 * Null and empty values are skipped, so optional fields are left out rather than sent blank; a
	 * caller cannot clear a key by passing "".
	 */
	private void putValue(Hashtable params,String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			params.put(key, value);
		}
	}
	
	/**
	 * Uses the same test as putValue: a null or empty value leaves params unchanged.
	 */
	private void putValueNonEmpty(Hashtable params, String key, String value) {
		if (value != null && !value.isEmpty()) {
			params.put(key, value);
		}
	}

    /**
     * Unlike sendQuery, this adds no query or driver and does not check containsKey, so
     * DeviceTime, ver, TripID and lang overwrite values the caller already set. The GPS string
     * comes from the caller instead of TrackManager.
     */
    public void sendQueryLoc(Hashtable params, String locPack, Context context) {

        putValue(params, "DeviceTime", Long.toString(DateUtilsEx.getUTCTime()));

		if (Configuration.getInstance(context) != null)
			putValue(params, "SerialNumber", Configuration.getInstance(context).getDeviceSerialNumber());

		putValue(params, "ver", Configuration.getInstance().getVersion());
		putValue(params, "TripID", Integer.toString(TripManager.getInstance().getTripID()));

        String lang = Locale.getDefault().getLanguage();
        // Sends only the first letter of the default locale's language, upper-cased; for example
        // "en" becomes "E".
        putValue(params, "lang", lang.substring(0, 1).toUpperCase());

        // Reuses the caller's post table so that its fields go out together with the gps entry.
        Hashtable post = new Hashtable();
		if (params.containsKey("post")) {
			post = (Hashtable)params.get("post");
		}
		else params.put("post", post);

		CCSLog.d("NetCommand", "location data:"+locPack);
		post.put("gps", locPack);
        _thread.write(params);
    }

	public void sendQuery(String query,Hashtable params) {
		putValue(params, "query", query);
		
		// The caller's driver value wins; the configured driver number is only a default.
		if (!params.containsKey("driver") && Configuration.getInstance() != null)
			putValue(params, "driver", Configuration.getInstance().getDriverNum());

		putValue(params, "DeviceTime", Long.toString(DateUtilsEx.getUTCTime()));
		String ver = "";
		
		String serialNumber = ""; 
		String phoneNumber = "";
		String simSerialNumber = "";
		String androidId = ""; 
		if (Configuration.getInstance() != null) {
			serialNumber = Configuration.getInstance().getDeviceSerialNumber();
			phoneNumber = Configuration.getInstance().getDevicePhonenumber();
			simSerialNumber = Configuration.getInstance().getDeviceSimSerialNumber();
			androidId = Configuration.getInstance().getDeviceAndroidID();
			
			// fall back to other device identifiers when no serial number is available
			if (TextUtils.isEmpty(serialNumber)) {
				// Fallback order is device serial, then phone number, then SIM serial, then the
				// driver in params, then the Android ID. For example, with empty serial and phone
				// but SIM serial "X", "X" is sent.
				if (!TextUtils.isEmpty(phoneNumber))
					serialNumber = phoneNumber;
				else if (!TextUtils.isEmpty(simSerialNumber))
					serialNumber = simSerialNumber;
				
				if (TextUtils.isEmpty(serialNumber)) {
					// By this point "driver" may be the configured value added above, so the
					// driver number is chosen before the Android ID. A non-String value under
					// "driver" would throw ClassCastException.
					if (params.containsKey("driver"))
						serialNumber = (String)params.get("driver");
					else if (!TextUtils.isEmpty(androidId))
						serialNumber = androidId;
				}
			}
		}
		
		// A caller-supplied SerialNumber skips the fallback result. Otherwise an empty identifier
		// aborts the request: nothing is written, and the caller gets no error.
		if (!params.containsKey("SerialNumber")) {
			if (TextUtils.isEmpty(serialNumber)) {
				CCSLog.d("NetCommand", "serialNumber is empty !!!");
				return;
			} else {
				putValue(params, "SerialNumber", serialNumber);
			}
		}
		// Phone, SIM serial and Android ID are added only when present and only when the caller
		// has not set them.
		if (!params.containsKey("PhoneNumber")) {
			if (!TextUtils.isEmpty(phoneNumber)) {
				putValue(params, "PhoneNumber", phoneNumber);
			}
		}
		if (!params.containsKey("SimSerialNumber")) {
			if (!TextUtils.isEmpty(simSerialNumber)) {
				putValue(params, "SimSerialNumber", simSerialNumber);
			}
		}
		if (!params.containsKey("androidid")) {
			if (!TextUtils.isEmpty(androidId)) {
				putValue(params, "androidid", androidId);
			}
		}

		if (!params.containsKey("ver") && Configuration.getInstance() != null) {
			ver = Configuration.getInstance().getVersion();
			putValue(params, "ver", ver);
		}
		// A "notrip" key suppresses TripID. The key itself stays in params.
		if (!params.containsKey("TripID") && !params.containsKey("notrip") && TripManager.getInstance() != null) {
			putValue(params, "TripID", Integer.toString(TripManager.getInstance().getTripID()));
		}
			
		if(!params.containsKey("lang") && Configuration.getInstance() != null){
			String lang = Configuration.getInstance().getLanguage();
			// Takes the first letter of the configured language, so a null or empty language would
			// throw here.
			putValue(params, "lang", lang.substring(0, 1).toUpperCase());
		}

		Hashtable post = new Hashtable();
		if (params.containsKey("post")) {
			post = (Hashtable)params.get("post");
		}
		else params.put("post", post);
		// Overwrites any "gps" entry the caller placed in post.
		String locPack = TrackManager.getInstance().getGPSString();
		CCSLog.d("NetCommand", "sendQuery uses GPS 2:"+locPack);
		CCSLog.d("NetCommand", "Post XML:"+ params.get("postxml"));
		post.put("gps",locPack);
		_thread.write(params);
	}

	public void sendStartBreak(Hashtable params, String breakID) {
	}
	
	public void sendLogout() {
		Hashtable params = new Hashtable();
		TSRecord tsRec  = new TSRecord(TSRecord.LGT);
		
		// The LGT timesheet record's XML becomes the request body.
		params.put("postxml", tsRec.generateQueryXml(true));
		// Uses put rather than putValue, so a null TimeSheetID makes Hashtable.put throw
		// NullPointerException, while an empty one is sent as is.
		params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		
		sendQuery("LGT", params);
	}
	
	public void sendLogin(boolean autoRestart) {
		Hashtable params = new Hashtable();
		// This key is "language", not "lang", so sendQuery still adds its own "lang" and both are
		// sent.
		params.put("language", "E");
		// The flag is present only when autoRestart is true.
		if (autoRestart)
			params.put("autoRestart", "1");
		
		
		TSRecord tsRecord = new TSRecord(TSRecord.Login);
		
		params.put("postxml", tsRecord.generateQueryXml(true));
		sendQuery(cmdLogin, params);		
	}
	
	public void authentication() {
		// Sends only the defaults that sendQuery fills in.
		sendQuery(cmdAuth, new Hashtable());
	}
	
	public void activation(String firstname, String lastname, String email, String driverNum, String phone) {
		Hashtable params = new Hashtable();
		// Device make, model and OS release come from android.os.Build. Any empty argument is
		// omitted from the request.
		String deviceMake = Build.MANUFACTURER;
        String platformVersion = Build.VERSION.RELEASE;
        String deviceModel = Build.MODEL;
        
		putValue(params, "FirstName", firstname);
		putValue(params, "LastName", lastname);
		putValue(params, "DriverNumber", driverNum);
		putValue(params, "Email", email);
		putValue(params, "PhoneNumber", phone);
		putValue(params, "deviceMake", deviceMake);
		putValue(params, "deviceModel", deviceModel);
		putValue(params, "platformVersion", platformVersion);
		putValue(params, "appVersion", Configuration.getInstance().getVersion());
		sendQuery(cmdActivation, params);	
	}
	
	public void sendGetTimesheet() {
		Hashtable params = new Hashtable();
		params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		sendQuery(cmdGetTimesheet, params);
	}
	
	public void sendStartDay() {
		Hashtable params = new Hashtable();
		putValue(params, "TripID", Integer.toString(TripManager.getInstance().getTripID()));
		putValue(params, "TimesheetID", Configuration.getInstance().TimeSheetID);
		// The odometer is sent both as a parameter and, below, inside the StartDay record's XML.
		putValue(params, "Odometer", String.valueOf(TripManager.getInstance().getOdometer()));
		String tractorNum = "";
		TripManager trip;

		TSRecord tsRec = new TSRecord(TSRecord.StartDay);
					
		trip = TripManager.getInstance();
		// The tractor number and odometer are copied onto the record before generateQueryXml, so
		// they appear in the XML.
		tsRec.orTractor = trip.getTractorNum();
		if (tsRec.orTractor != null)
			tractorNum = tsRec.orTractor.length()==0?"No tractor number":tsRec.orTractor;
			
		tsRec.odometer = String.valueOf(TripManager.getInstance().getOdometer());

		// Overwrites the value putValue set above; here a null TimeSheetID throws instead of being
		// skipped.
		params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		params.put("postxml", tsRec.generateQueryXml(true));
		sendQuery(cmdStart, params);		
	}
	
	public void sendXml(String cmd, int tripID, String xml) {
		Hashtable params = new Hashtable();
		// Because TripID is already set, sendQuery keeps this tripID instead of the current
		// trip's. A null xml makes put throw.
		putValue(params, "TripID", Integer.toString(tripID));
		params.put("postxml", xml);
		sendQuery(cmd, params);
	}
	
	public void sendRLU(Vector<String> rlus) {
		Hashtable params = new Hashtable();
		Hashtable post = new Hashtable();

		String rluLines="";

		// Each line gets a trailing newline; for example ["a","b"] gives "a\nb\n". An empty vector
		// gives "", which putValue skips, so post has no "rlu".
		for ( int i=0;i<rlus.size();i++ ) 
			rluLines+=rlus.elementAt(i)+"\n";
		
		putValue(post, "rlu", rluLines);
		// Supplying post here means sendQuery adds "gps" to this same table.
		params.put("post", post);

		sendQuery(cmdRLU, params);
	}

	public void sendLoadFinish(String type,String stopID, String notes, String odometer, String seal,String skids,String weight,
			Stop stop, String postXmlData) {
		Hashtable params = new Hashtable();
		// Identifiers and notes go in the query parameters. Quantities go in the post table under
		// the key names written below.
		putValue(params, "type", type); 
		putValue(params, "stopID", stopID); 
		putValue(params, "TripID", Integer.toString(TripManager.getInstance().getTripID()));
		putValue(params, "TripNumber", TripManager.getInstance().getNumber());
		putValue(params, "notes", notes); 
		
		if (stop != null) {
			putValue(params, "OSDNotes", stop.OSDNotes);
			putValue(params, "ProlegNumber", stop.getProlegNumber());
		}

		params.put("TimesheetID", Configuration.getInstance().TimeSheetID);

		Hashtable post = new Hashtable();
		
		putValue(post, "Odometer", odometer);
		
		// When stop is null, post holds only Odometer, if given, and postXmlData is not sent.
		if (stop != null) {
			putValue(post, "temperature1", ""); // temperature
			putValue(post, "temperature2", ""); // temperature
			putValue(post, "temperature3", ""); // temperature
			putValue(post, "SkidsOrdered", stop.OSDOrderedSkids);
			putValue(post, "SkidsRecieved", stop.OSDRecievedSkids);
			putValue(post, "SkidsDamaged", stop.OSDDamagedSkids);
			putValue(post, "LbsOrdered", stop.OSDOrderedLbs);
			putValue(post, "LbsRecieved", stop.OSDRecievedLbs);
			putValue(post, "LbsDamaged", stop.OSDDamagedLbs);
			putValue(post, "KGsOrdered", stop.OSDOrderedKGs);
			putValue(post, "KGsRecieved", stop.OSDRecievedKGs);
			putValue(post, "KGsDamaged", stop.OSDDamagedKGs);
			putValue(post, "PcsOrdered", stop.OSDOrderedPcs);
			putValue(post, "PcsRecieved", stop.OSDRecievedPcs);
			putValue(post, "PcsDamaged", stop.OSDDamagedPcs);
			putValue(post, "FtOrdered", stop.OSDOrderedFt);
			putValue(post, "FtRecieved", stop.OSDRecievedFt);
			putValue(post, "FtDamaged", stop.OSDDamagedFt);
			putValue(post, "CubeOrdered", stop.OSDOrderedCube);
			putValue(post, "CubeRecieved", stop.OSDRecievedCube);
			putValue(post, "CubeDamaged", stop.OSDDamagedCube);
			putValue(post, "deliverpostxml", postXmlData);
		}
		params.put("post", post);
		sendQuery("LOD0", params);
	
	}

	/**
	 * Adds the current trip and timesheet fields and the stop's XML to the caller's params and
	 * sends them as an ad-hoc stop.
	 */
	public void sendAddStop(Hashtable params,String postXml) {
		// putValue overwrites any TripID or TripNumber already in the caller's table when the
		// current values are non-empty.
		putValue(params, "TripID", Integer.toString(TripManager.getInstance().getTripID()));
		putValue(params, "TripNumber", TripManager.getInstance().getNumber());
		params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		putValue(params, "postxml", postXml);
		sendQuery("addhocstop", params);
	}

	public void sendPhotos(Stop stop) {
		// Sends one "photo" request per image. An empty list sends nothing, and a null stop or
		// imagesUri throws.
		int len = stop.imagesUri.size();
		for ( int i=0;i<len;i++) {
			Hashtable params = new Hashtable();
			putValue(params, "TripNumber", TripManager.getInstance().getNumber());
			putValue(params, "ProbillNumber", stop.getProbillNumber());
			// Photo numbers are 1-based, so the third image is sent as "3". PhotoDate is read
			// again for each request.
			putValue(params, "PhotoNum", Integer.toString(i+1));
			long deviceTime = DateUtilsEx.getUTCTime();
			String time = Long.toString(deviceTime);
			putValue(params, "PhotoDate", time);
			putValue(params, "photo", stop.imagesUri.elementAt(i).toString());
			sendQuery("photo", params);
		}
	}

	public void sendSignature(Stop stop) {
		Hashtable params = new Hashtable();
		// Reuses the "photo" command, marked with isSign "1" and without PhotoNum. The signature
		// media goes in the photo field.
		putValue(params, "isSign", "1");
		putValue(params, "TripNumber", TripManager.getInstance().getNumber());
		putValue(params, "ProbillNumber", stop.getProbillNumber());
		//send sign names
		putValue(params, "SigFirstName", stop.sigFirstName);
		putValue(params, "SigLastName", stop.sigLastName);
		
		long deviceTime = DateUtilsEx.getUTCTime();
		String time = Long.toString(deviceTime);
		putValue(params, "PhotoDate", time);
	
		putValue(params, "photo", stop.sigMedia);
		sendQuery("photo", params);
	}

	public void sendOdometer(String odom, String loc, String notes) {
		TSRecord tsRec = new TSRecord(TSRecord.LogOdometer);
		TripManager trip;

		trip = TripManager.getInstance();
		tsRec.orTractor = trip.getTractorNum();
		
		tsRec.odometer = odom;
		tsRec.tsNotes = notes;
		// The location is stored in the record's reason field. Each value is sent both as a
		// parameter and inside the XML.
		tsRec.reason = loc;
		
		Hashtable params = new Hashtable();
		putValue(params, "TripID", Integer.toString(TripManager.getInstance().getTripID()));		
		putValue(params, "Odometer", odom);
		putValue(params, "Location", loc);		
		putValue(params, "notes", notes);		
		putValue(params, "TimesheetID", Configuration.getInstance().TimeSheetID);
		putValue(params, "postxml", tsRec.generateQueryXml(true));
		sendQuery("LOGOD", params);
	}
	
	public void sendCommand(String cmd) {
		// Sends the command with only the defaults that sendQuery adds.
		Hashtable params = new Hashtable();
		sendQuery(cmd, params);
	}

	public void sendCommand1(String cmd,String field,String value) {
		Hashtable params = new Hashtable();
		// Empty values are dropped. A null field name makes Hashtable.put throw only when its
		// value is non-empty.
		putValue(params, field, value);
		sendQuery(cmd, params);
	}

	public void sendCommand2(String cmd,String field1,String value1,String field2,String value2) {
		Hashtable params = new Hashtable();
		// If field1 and field2 are equal, the second non-empty value replaces the first.
		putValue(params, field1, value1);
		putValue(params, field2, value2);
		sendQuery(cmd, params);
	}

	public void sendCommand3(String cmd,String field1,String value1,String field2,String value2,String field3,String value3) {
		Hashtable params = new Hashtable();
		putValue(params, field1, value1);
		putValue(params, field2, value2);
		putValue(params, field3, value3);
		sendQuery(cmd, params);
	}

	public void sendCommand2WithAddress(String cmd,String field1,String value1,String field2,String value2,
			String address1, String address2, String address3, String city, String province, String postalCode, String country) {
		Hashtable params = new Hashtable();
		putValue(params, field1, value1);
		putValue(params, field2, value2);
		// Address parts go under fixed keys; address1 is sent as "Name".
		putValue(params, "Name", address1);
		putValue(params, "StreetAddress", address2);
		putValue(params, "StreetAddress2", address3);
		putValue(params, "City", city);
		putValue(params, "Province", province);
		putValue(params, "PostalCode", postalCode);
		putValue(params, "Country", country);
		sendQuery(cmd, params);
	}
	
	public void sendCommand3WithAddress(String cmd, String field1, String value1, String field2, String value2,
			String field3, String value3, String address1, String address2, String address3, String city, String province,
			String postalCode, String country) {
		Hashtable params = new Hashtable();
		putValue(params, field1, value1);
		putValue(params, field2, value2);
		putValue(params, field3, value3);
		// Same fixed address keys as sendCommand2WithAddress, after three caller-named fields.
		putValue(params, "Name", address1);
		putValue(params, "StreetAddress", address2);
		putValue(params, "StreetAddress2", address3);
		putValue(params, "City", city);
		putValue(params, "Province", province);
		putValue(params, "PostalCode", postalCode);
		putValue(params, "Country", country);
		sendQuery(cmd, params);
	}
	
	public void sendCommand4(String cmd,String field1,String value1,String field2,String value2,String field3,String value3,String field4,String value4) {
		Hashtable params = new Hashtable();
		putValue(params, field1, value1);
		putValue(params, field2, value2);
		putValue(params, field3, value3);
		putValue(params, field4, value4);
		sendQuery(cmd, params);
	}

	public void sendCommand5(String cmd,String field1,String value1,String field2,String value2,String field3,String value3,String field4,String value4,String field5,String value5) {
		Hashtable params = new Hashtable();
		putValue(params, field1, value1);
		putValue(params, field2, value2);
		putValue(params, field3, value3);
		putValue(params, field4, value4);
		putValue(params, field5, value5);
		sendQuery(cmd, params);
	}
}
