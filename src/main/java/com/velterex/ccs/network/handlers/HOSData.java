/*
 * Collects a driver's HOS data from a sequence of server records. The constructor reads the cycle
 * and shift reset times and the driver's identity. Each addDay opens a new HOSDay and makes it
 * current. addStatus and addVehicle then attach to whichever day was added last. Call order
 * therefore matters: a status or vehicle record goes to the most recent day, and neither may come
 * before the first addDay, because curDay starts null.
 */
package com.velterex.ccs.network.handlers;

import com.velterex.ccs.data.HOSDay;
import com.velterex.ccs.data.HOSStatus;
import com.velterex.ccs.data.HOSVehicle;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;
import java.util.Vector;

class HOSData {
	
	
	public Vector<HOSDay> days = new Vector<HOSDay>();
	public long cycleReset;
	public long shiftReset;
	public String driverName;
	public String driverNo;
	/**
	 * Holds the day most recently added, which is the target of addStatus and addVehicle.
	 */
	HOSDay curDay; 
	
	public HOSData(Hashtable rec){
		cycleReset = HashtableUtils.safeGetLong(rec, "cycleReset");
		shiftReset = HashtableUtils.safeGetLong(rec, "shiftReset");
		driverName = HashtableUtils.safeGetStr(rec, "driverName");
		driverNo = HashtableUtils.safeGetStr(rec, "driverNo");		
	}
	
	/**
	 * Each call replaces curDay, so later status and vehicle records belong to this day until the
	 * next addDay.
	 */
	void addDay(Hashtable rec){
		curDay = new HOSDay(HashtableUtils.safeGetLong(rec, "HosDate"));
		curDay.revision = HashtableUtils.safeGetInt(rec, "revision");
		curDay.inspected = HashtableUtils.safeGetInt(rec, "inspected");		
		curDay.defferal = HashtableUtils.safeGetInt(rec, "defferal");		
		curDay.ShippingDoc = HashtableUtils.safeGetStr(rec, "shippingDoc");
		curDay.Shipper = HashtableUtils.safeGetStr(rec, "shipper");
		curDay.signedTime = HashtableUtils.safeGetLong(rec, "signTime");
		curDay.SignDriver = HashtableUtils.safeGetStr(rec, "signDriver");
		curDay.SignCoDriver = HashtableUtils.safeGetStr(rec, "signCoDriver");
		curDay.serverId = HashtableUtils.safeGetLong(rec, "serverId");
		curDay.setClientId(HashtableUtils.safeGetStr(rec, "clientId"));
		curDay.CarrierName = HashtableUtils.safeGetStr(rec, "carrierName");
		curDay.CarrierAddress = HashtableUtils.safeGetStr(rec, "carrierAddress");
		curDay.HomeAddress = HashtableUtils.safeGetStr(rec, "homeAddress");
		days.addElement(curDay);
		
	}
	void addStatus(Hashtable rec){

		HOSStatus status = new HOSStatus(HashtableUtils.safeGetLong(rec, "tsTime"));
		status.status = HOSStatus.fromStatusServer(HashtableUtils.safeGetStr(rec, "status"));
		status.eventTime = HashtableUtils.safeGetLong(rec, "begintime");
		// begintime is rounded by DateUtilsEx.roundToTime and then offset by the current day's
		// startDayDate, which makes it an absolute time on that day. endtime gets the same
		// treatment below.
		status.eventTime = DateUtilsEx.roundToTime(status.eventTime) + curDay.startDayDate;
		status.eventEndTime = HashtableUtils.safeGetLong(rec, "endtime");
		status.eventEndTime = DateUtilsEx.roundToTime(status.eventEndTime) + curDay.startDayDate;
		// Clamp end time to the last second of the day
		if (status.eventEndTime>=curDay.startDayDate+DateUtilsEx.DAY){
			status.eventEndTime = curDay.startDayDate+DateUtilsEx.DAY-DateUtilsEx.SECOND;
		}		
		status.serverId = HashtableUtils.safeGetLong(rec, "serverId");
		status.tsTime =  HashtableUtils.safeGetLong(rec, "tsTime");
		status.city =  HashtableUtils.safeGetStr(rec, "city");
		status.province =  HashtableUtils.safeGetStr(rec, "province");
		status.comments =  HashtableUtils.safeGetStr(rec, "comments");
		curDay.addHOSStatus(status);
		
	}

	void addTestVehicle(){
		HOSVehicle vehicle = new HOSVehicle();
		vehicle.type = 0;
		vehicle.startOdometer = 110000;
		vehicle.setEndOdometer(120000);
		vehicle.serverId = 0;
		vehicle.license = "LIC12345";
		vehicle.VIN = "VIN12345";
		curDay.addHOSVehicle(vehicle);
	}
	
	void addVehicle(Hashtable rec){
		HOSVehicle vehicle = new HOSVehicle();
		// Server type codes are inverted into local ones: 1 becomes 0, and every other value,
		// including 0, becomes 1.
		vehicle.type = HashtableUtils.safeGetInt(rec, "type")==1 ? 0 : 1;
		vehicle.startOdometer = HashtableUtils.safeGetInt(rec, "StartODO");
		// The end odometer is set through setEndOdometer rather than by a direct field write,
		// unlike the start value.
		vehicle.setEndOdometer(HashtableUtils.safeGetInt(rec, "EndODO"));
		vehicle.serverId = HashtableUtils.safeGetLong(rec, "serverId");
		vehicle.license = HashtableUtils.safeGetStr(rec, "license");
		vehicle.VIN = HashtableUtils.safeGetStr(rec, "vin");
		curDay.addHOSVehicle(vehicle);
	}
	
}
