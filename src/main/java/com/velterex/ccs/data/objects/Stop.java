/*
 * Models one route stop, built from a Hashtable row, from a generated ID or from a fixed set of
 * labels, and turns its fields into display text. The kind of stop is judged from its name:
 * isPickup, isDelivery, isStart and isFinish compare name case-insensitively. calcOrdered uses
 * that kind to choose which Commodity rows to total, keeps running sums in package-level double
 * fields, and writes the non-zero sums into the OSDOrdered strings. Each call to getDetails reads
 * data again and refreshes deliveryTime and handlingNotes as it goes.
 */
package com.velterex.ccs.data.objects;

import android.net.Uri;

import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;
import java.util.Vector;

public class Stop {
	public String stopID = "";
	public String stopNumber = "";
	public String orderNumber = "";
	public String name = "";
	public String customer = "";
	public String streetAddress = "";
	public String streetAddress2 = "";
	public String city = "";
	public String province = "";
	public String latitude = "";
	public String longitude = "";
	public String probillNumber = "";
	public String prolegNumber = "";
	public String deliveryTime = "";
	public String phoneNumber = "";
	public String phoneNumberExt = "";
	public String handlingNotes = "";
	public String StopStatus = "";
	public String Action = "";

	public String postalCode = "";
	public Vector<Uri> imagesUri = new Vector<Uri>();
	public String sigFirstName = "";
	public String sigLastName = "";
	public String sigMedia = "";
	public String adHocNotes = "";

	public String OSDNotes = "";
	public String OSDOrderedSkids = "";
	public String OSDRecievedSkids = "";
	public String OSDDamagedSkids = "";
	public String OSDOrderedLbs = "";
	public String OSDRecievedLbs = "";
	public String OSDDamagedLbs = "";
	public String OSDOrderedKGs = "";
	public String OSDRecievedKGs = "";
	public String OSDDamagedKGs = "";
	public String OSDOrderedPcs = "";
	public String OSDRecievedPcs = "";
	public String OSDDamagedPcs = "";
	public String OSDOrderedFt = "";
	public String OSDRecievedFt = "";
	public String OSDDamagedFt = "";
	public String OSDOrderedCube = "";
	public String OSDRecievedCube = "";
	public String OSDDamagedCube = "";

	public String WFType = "";

	/**
	 * Set from the "Sequence" key by the table constructor and to 1 by the name constructor; the
	 * default constructor leaves it at 0.
	 */
	public int sequence;

	public boolean processed;

	public Hashtable data;

	public boolean isScanningObligation;
	public boolean isTemperatureReadings;
	public boolean isSignatureCapture;

	/**
	 * Values for StopStatus; Pending_Status is the status each constructor falls back to.
	 */
	public static final String Pending_Status = "PENDING";
	public static final String InProgress_Status = "INPROGRESS";
	public static final String Completed_Status = "COMPLETE";
	public static final String PodReceived_Status = "PODRECEIVED";

	/**
	 * Creates an ad-hoc stop whose ID and number are both the current UTC time as a decimal
	 * string; data is not assigned here, so it stays null.
	 */
	public Stop() {
		processed = false;

		stopID = "";
		stopNumber = "";
		orderNumber = "";
		name = "";
		customer = "";
		streetAddress = "";
		streetAddress2 = "";
		city = "";
		province = "";
		latitude = "";
		longitude = "";
		probillNumber = "";
		prolegNumber = "";
		deliveryTime = "";
		handlingNotes = "";

		phoneNumber = "";
		phoneNumberExt = "";

		postalCode = "";
		imagesUri = new Vector<Uri>();
		sigFirstName = "";
		sigLastName = "";
		sigMedia = "";
		adHocNotes = "";

		OSDNotes = "";
		OSDOrderedSkids = "";
		OSDRecievedSkids = "";
		OSDDamagedSkids = "";
		OSDOrderedLbs = "";
		OSDRecievedLbs = "";
		OSDDamagedLbs = "";
		OSDOrderedKGs = "";
		OSDRecievedKGs = "";
		OSDDamagedKGs = "";
		OSDOrderedPcs = "";
		OSDRecievedPcs = "";
		OSDDamagedPcs = "";
		OSDOrderedFt = "";
		OSDRecievedFt = "";
		OSDDamagedFt = "";
		OSDOrderedCube = "";
		OSDRecievedCube = "";
		OSDDamagedCube = "";

		stopID = Long.toString(DateUtilsEx.getUTCTime());

		stopNumber = stopID;
		StopStatus = Pending_Status;
	}

	/**
	 * Fills the fields with fixed label text, uses the argument as stopID, makes stopNumber that
	 * ID with an "S" prefix, and gives the stop an empty table.
	 */
	public Stop(String name) {
		processed = false;

		data = new Hashtable();
		stopID = name;
		stopNumber = "S" + stopID;
		this.name = "Name";
		customer = "Location Name";
		streetAddress = "StreetAddress";
		streetAddress2 = "StreetAddress2";
		city = "City";
		province = "Province";
		sequence = 1;

		probillNumber = "ProbillNumber";
		prolegNumber = "ProlegNumber";
		StopStatus = Pending_Status;
	}

	/**
	 * Maps table keys to fields, and some keys differ from the field names, such as "Location
	 * Name" for customer, "Lat", "Long" and "Phone"; postalCode and the OSD fields are not read.
	 */
	public Stop(Hashtable data) {
		processed = false;

		this.data = data;
		stopID = HashtableUtils.safeGetStr(data, "StopID");
		stopNumber = HashtableUtils.safeGetStr(data, "StopNumber");
		orderNumber = HashtableUtils.safeGetStr(data, "OrderNumber");
		name = HashtableUtils.safeGetStr(data, "Name");
		customer = HashtableUtils.safeGetStr(data, "Location Name");
		streetAddress = HashtableUtils.safeGetStr(data, "StreetAddress");
		streetAddress2 = HashtableUtils.safeGetStr(data, "StreetAddress2");
		city = HashtableUtils.safeGetStr(data, "City");
		province = HashtableUtils.safeGetStr(data, "Province");
		sequence = HashtableUtils.safeGetInt(data, "Sequence");

		latitude = HashtableUtils.safeGetStr(data, "Lat");
		longitude = HashtableUtils.safeGetStr(data, "Long");
		phoneNumber = HashtableUtils.safeGetStr(this.data, "Phone");
		phoneNumberExt = HashtableUtils.safeGetStr(this.data,
				"PhoneExtension");

		probillNumber = HashtableUtils.safeGetStr(data, "ProbillNumber");
		prolegNumber = HashtableUtils.safeGetStr(data, "ProlegNumber");

		isScanningObligation = HashtableUtils.safeGetBool(data,
				"ScanningObligation");
		isTemperatureReadings = HashtableUtils.safeGetBool(data,
				"TemperatureReadings");
		isSignatureCapture = HashtableUtils.safeGetBool(data,
				"SignatureCapture");
		deliveryTime = HashtableUtils.safeGetStr(this.data, "Delivery Time");
		handlingNotes = HashtableUtils.safeGetStr(this.data,
				"Handling Notes");
		StopStatus = HashtableUtils.safeGetStr(this.data, "StopStatus");
		// An empty status from the table becomes PENDING.
		if (StopStatus.length() == 0)
			StopStatus = Pending_Status;
	}
	
	public String getStopStatus()
	{
		return StopStatus;
	}
	
	/**
	 * Returns the value just set, so a caller can assign and read it in one expression.
	 */
	public String setStopStatus(String status)
	{
		StopStatus = status;
		return StopStatus;
	}

	public String getProbillNumber() {
		return probillNumber;
	}

	public String getProlegNumber() {
		return prolegNumber;
	}

	public String getNumber() {
		return stopNumber;
	}

	/**
	 * Appends the extension in parentheses unless it is empty or "0"; extension "12" adds "(12)"
	 * after the formatted number.
	 */
	public String getPhoneNumber() {
		String phone = UiUtils.getFormatPhoneNumber(phoneNumber);
		if (phoneNumberExt.length() > 0
				&& !phoneNumberExt.equalsIgnoreCase("0")) {
			phone += "(" + phoneNumberExt + ")";
		}
		return phone;
	}

	/**
	 * Running totals for calcOrdered; they are reset at the start of each call and kept
	 * afterwards.
	 */
	double skids = 0;
	double pieces = 0;
	double lbs = 0;
	double kgs = 0;
	double cube = 0;
	double feet = 0;

	/**
	 * Sums the quantities of commodities whose ProlegActionTypeID is DELIVER for a delivery stop
	 * or PICKUP for a pickup stop. Any other stop compares against "", so it matches only rows
	 * with an empty action. Two DELIVER rows with PCS "2" and "3" give pieces 5.0 and
	 * OSDOrderedPcs "5.0". Every element must be a Commodity or the cast throws, and any value
	 * that Double.parseDouble rejects throws NumberFormatException.
	 */
	public void calcOrdered(Vector commoditys) {
		// Orderd
		skids = 0;
		pieces = 0;
		lbs = 0;
		kgs = 0;
		cube = 0;
		feet = 0;

		String CompType = "";
		if (isDelivery())
			CompType = "DELIVER";
		else if (isPickup())
			CompType = "PICKUP";

		for (int i = 0; i < commoditys.size(); i++) {
			Commodity com = (Commodity) commoditys.elementAt(i);

			if (CompType.equals(com.ProlegActionTypeID)) {

				if (!com.PCS.isEmpty())
					pieces += Double.parseDouble(com.PCS);
				if (!com.skids.isEmpty())
					skids += Double.parseDouble(com.skids);
				if (!com.Cube.isEmpty())
					cube += Double.parseDouble(com.Cube);
				if (!com.lbs.isEmpty())
					lbs += Double.parseDouble(com.lbs);
				if (!com.KGs.isEmpty())
					kgs += Double.parseDouble(com.KGs);
				if (!com.feet.isEmpty())
					feet += Double.parseDouble(com.feet);
			}
		}

		// A zero total leaves its OSDOrdered field as it was, so a value from an earlier call with
		// other commodities is kept.
		if (skids != 0)
			OSDOrderedSkids = Double.toString(skids);
		if (pieces != 0)
			OSDOrderedPcs = Double.toString(pieces);
		if (cube != 0)
			OSDOrderedCube = Double.toString(cube);
		if (lbs != 0)
			OSDOrderedLbs = Double.toString(lbs);
		if (kgs != 0)
			OSDOrderedKGs = Double.toString(kgs);
		if (feet != 0)
			OSDOrderedFt = Double.toString(feet);

	}

	@Override
	public String toString() {
		return name;
	}

	public String getID() {
		return stopID;
	}

	public String getType() {
		return name;
	}

	public boolean isStart() {
		return name.compareToIgnoreCase("Start") == 0;
	}

	public boolean isFinish() {
		return name.compareToIgnoreCase("Finish") == 0;
	};

	/**
	 * Accepts both "Pick up" and "Pickup" in any case, while Commodity.isPickup checks for the
	 * exact string "PICKUP".
	 */
	public boolean isPickup() {
		return name.compareToIgnoreCase("Pick up") == 0|| name.compareToIgnoreCase("Pickup") == 0;
	}

	public boolean isDelivery() {
		return name.compareToIgnoreCase("Deliver") == 0;
	}

	public void setProcessed() {
		processed = true;
	}

	public boolean isProcessed() {
		return processed;
	}

	public String getHandlingNotes() {
		return handlingNotes;
	}

	/**
	 * Builds multi-line text: a location line and a phone line only when they are non-empty, then
	 * a delivery or pickup time whose label is chosen by isDelivery, then BOL, then handling notes
	 * after a blank line. Phone "P" with extension "5" gives "Phone:P (5)". The BOL comes from
	 * this stop's own table.
	 */
	public String getDetails() {
		String phone = HashtableUtils.safeGetStr(this.data, "Phone");
		String phoneExt = HashtableUtils
				.safeGetStr(this.data, "PhoneExtension");
		deliveryTime = HashtableUtils.safeGetStr(this.data, "Delivery Time");
		String bol = HashtableUtils.safeGetStr(this.data, "BOL");

		handlingNotes = HashtableUtils.safeGetStr(this.data,
				"Handling Notes");
		String details = "";
		if (customer.length() > 0)
			details += "Location:" + customer + "\n";
		if (phone.length() > 0) {
			details += "Phone:" + phone;
			if (phoneExt.length() > 0)
				details += " (" + phoneExt + ")";
			details += "\n";
		}
		if (isDelivery())
			details += "Delivery Time:" + deliveryTime + "\n";
		else
			details += "Pickup Time:" + deliveryTime + "\n";

		details += "BOL:" + bol + "\n";

		details += "\nHandling Notes:" + handlingNotes + "\n";

		return details;

	}

	/**
	 * Joins only non-empty parts with a comma: starting from "", adding "A" gives "A", adding "B"
	 * then gives "A,B", and an empty part is skipped.
	 */
	private String addCommaField(String now, String str) {
		if (str.isEmpty())
			return now;

		String newStr = now;
		if (!newStr.isEmpty())
			newStr += ",";

		newStr += str;
		return newStr;
	}

	/**
	 * Leaves out name and customer; postalCode stays empty unless a caller sets it, because no
	 * constructor reads it.
	 */
	public String toLocationString() {

		String newStr = "";
		newStr = addCommaField(newStr, streetAddress);
		newStr = addCommaField(newStr, streetAddress2);
		newStr = addCommaField(newStr, city);
		newStr = addCommaField(newStr, province);
		newStr = addCommaField(newStr, postalCode);
		return newStr;
	}
}
