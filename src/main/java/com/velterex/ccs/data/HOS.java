/*
 * Keeps one shared hours-of-service log: the driver's name and number, the cycle and shift reset
 * times, and a list of day records in which one calendar date can appear several times as
 * successive revisions. getInstance creates the object and loads the header row and the days from
 * SQLite. TSToHOS then turns the sorted timesheet records into days, statuses and vehicles, and
 * normalizes each day against the latest revision of the day before it. The curDay field is a
 * cursor that the navigation methods move. Single days are serialized to XML and sent, and
 * syncWithServer replaces every local day with the server's list and rewrites the database.
 */
package com.velterex.ccs.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.HashtableUtils;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.util.Vector;

public class HOS extends DataStorage {
	/**
	 * Row id of the header in the HOS table; 0 means no row has been inserted yet, so SaveToDB
	 * inserts instead of updating.
	 */
	public long		DBId;
	
	private static HOS _instance = null;
	
	public String	DriverName;
	public String	DriverNo;
	public long	CycleResetUTC;
	public long	ShiftResetUTC;
	
	/**
	 * Navigation cursor; null until lastDay, moveTo or newRevision sets it, and cleared again by
	 * syncWithServer.
	 */
	public HOSDay curDay;
	/**
	 * Ordered day list; a revision is inserted right after the day it revises, and lookups here
	 * scan the whole list and keep the last match, so list order decides which revision wins.
	 */
	public Vector<HOSDay> days;
	/**
	 * Only read and written through its accessor pair; inspection() does not consult it.
	 */
	private boolean isInspection = false;

	private HOS() {
		DBId = 0;
		DriverName = "";
		DriverNo = "";
		CycleResetUTC = 0;
		ShiftResetUTC = 0;
		curDay = null;
		days = new Vector<HOSDay>();
	}
	
	/**
	 * The database load runs once, right after the first construction; later calls return the same
	 * object without reloading.
	 */
	public static HOS getInstance() {
		if (_instance == null) {
			_instance = new HOS();
			_instance.LoadFromDB();
		}
		return _instance;
	}

	/**
	 * Converts the configured offset from minutes into DateUtilsEx time units, e.g. an offset of
	 * -300 gives -300 * MINUTE.
	 */
	public long TZOffset() {
		return Configuration.getInstance().TZOffsetMinutes() * DateUtilsEx.MINUTE;
	}
	
	/**
	 * Builds seven sample days ending with today. Each day has vehicles at 09:00 and 17:00 with
	 * start odometers i and 400+i, and six statuses: off duty at midnight, then driving at 9, on
	 * duty at 10 and driving at 12, 14 and 17. The result replaces days without saving it and
	 * without touching curDay.
	 */
	public void generateTestServerRecords() {
		Vector<HOSDay> serverDays = new Vector<HOSDay>();
		
		// Starts six days before today's UTC midnight, so the seventh iteration is today.
		long HTZNow = DateUtilsEx.getUTCToday() - 6 * DateUtilsEx.DAY;
		for (int i=0; i < 7; i++) {
			HOSDay hd = new HOSDay(HTZNow);
			hd.ShippingDoc = "Doc" + i;
			hd.Shipper = "Shipper " + i;
			hd.DriverName = Configuration.getInstance().getDriverName();
			HOSVehicle hv1 = new HOSVehicle();
			hv1.license = "LIC" + i;
			hv1.startOdometer = i;
			hv1.eventTime = HTZNow + 9 * DateUtilsEx.HOUR;
			hv1.VIN = "VIN" + i;
			hd.addHOSVehicle(hv1);

			HOSVehicle hv = new HOSVehicle();
			hv.eventTime = HTZNow + 17 * DateUtilsEx.HOUR + i;
			hv.license = "LIC" + i;
			hv.startOdometer = 400 + i;
			hv.VIN = "VIN" + i;
			hd.addHOSVehicle(hv);
			
			HOSStatus hs = new HOSStatus(HTZNow);
			hs.status = HOSStatus.OffDuty;
			hs.eventTime = hs.tsTime + 0;
			hs.comments = "Comments " + i;
			hd.addHOSStatus(hs);
			hs = new HOSStatus(hv1.eventTime);
			hs.status = HOSStatus.Driving;
			hs.eventTime = hs.tsTime + 0;
			hs.comments = "Comments driving " + i;
			hd.addHOSStatus(hs);
			hs = new HOSStatus(HTZNow + 10 * DateUtilsEx.HOUR);
			hs.status = HOSStatus.OnDuty;
			hs.eventTime = hs.tsTime + 0;
			hs.comments = "Comments on duty " + i;
			hd.addHOSStatus(hs);
			hs = new HOSStatus(HTZNow + 12 * DateUtilsEx.HOUR);
			hs.status = HOSStatus.Driving;
			hs.eventTime = hs.tsTime + 0;
			hs.comments = "Comments driving " + i;
			hd.addHOSStatus(hs);
			hs = new HOSStatus(HTZNow + 14 * DateUtilsEx.HOUR);
			hs.status = HOSStatus.Driving;
			hs.eventTime = hs.tsTime + 0;
			hs.comments = "Comments driving 2" + i;
			hd.addHOSStatus(hs);
			hs = new HOSStatus(HTZNow + 17 * DateUtilsEx.HOUR);
			hs.status = HOSStatus.Driving;
			hs.eventTime = hs.tsTime + 0;
			hs.comments = "Comments driving " + i;
			hd.addHOSStatus(hs);
			
			// Each generated day is normalized against the one built just before it; the first day
			// has none and gets null.
			hd.normalize(serverDays.size() == 0?null:serverDays.lastElement());
			
			serverDays.addElement(hd);
			HTZNow += DateUtilsEx.DAY;
		}
		days = serverDays;
	}
	
	/**
	 * Returns null for an empty list; otherwise returns the last entry in list order, which may be
	 * a revision rather than the latest date.
	 */
	public HOSDay getLastDay() {
		if (days.isEmpty())
			return null;
		
		return days.lastElement();
	}

	/**
	 * Same seven-day layout as the sample generator, but each day holds only one off-duty status
	 * starting at its midnight.
	 */
	public void generateHOS() {
		Vector<HOSDay> serverDays = new Vector<HOSDay>();
		
		long HTZNow = DateUtilsEx.getUTCToday() - 6 * DateUtilsEx.DAY;
		for (int i=0; i < 7; i++) {
			HOSDay hd = new HOSDay(HTZNow);
			hd.DriverName = Configuration.getInstance().getDriverName();

			HOSStatus hs = new HOSStatus(HTZNow);
			hs.status = HOSStatus.OffDuty;
			hs.eventTime = hs.tsTime + 0;
			hd.addHOSStatus(hs);
			
			hd.normalize(serverDays.size() == 0?null:serverDays.lastElement());
			
			serverDays.addElement(hd);
			HTZNow += DateUtilsEx.DAY;
		}
		days = serverDays;
	}

	/**
	 * Every day is checked, not just the first hit, so when several revisions cover t the one
	 * latest in the list is returned; null means no day covers t.
	 */
	public HOSDay findLastRevision(long t) {
		HOSDay res = null;
		for (HOSDay d : days) {
			CCSLog.d("findLastRevision HOSDay time:" + DateUtilsEx.toMMDDYYYYTime(d.startDayDate));
			if (d.timeInside(t))
				res = d;
		}
		return res;
	}
	
	/**
	 * Clears the timesheet and adds one StartDay record at 09:00 local time today, that is UTC
	 * midnight plus the offset plus nine hours.
	 */
	private void generateTSTestRecords() {
		TimesheetManager tm = TimesheetManager.getInstance();
		tm.clean();
		
		long HTZNow = DateUtilsEx.getUTCToday() + TZOffset();
		tm.addRecord(new TSRecord(false, TSRecord.StartDay, HTZNow + 9 * DateUtilsEx.HOUR, "Start"));
	}

	/**
	 * Records are handled in sorted time order, so consecutive records usually land on the same
	 * day and each day only needs normalizing once, when processing moves off it.
	 */
	public void TSToHOS() {
		CCSLog.d("CCS", "HOS: TSToHOS");

		DriverName = Configuration.getInstance().getDriverName();
		DriverNo = Configuration.getInstance().getDriverNum();
		TimesheetManager tm = TimesheetManager.getInstance();
		Vector<TSRecord> recs = tm.getSorted();
		HOSDay lastDay = null;
		
		for (int i=0; i < recs.size(); i++) {
			TSRecord rec = recs.get(i);
			long htz = rec.timeLocal(TZOffset());
			CCSLog.d("TS time HTZ:" + DateUtilsEx.toMMDDYYYYTime(htz));

			// Three cases: if no day covers the time, a new day is appended at the end of the
			// list; if the covering day can't be edited, a revision is inserted after it and also
			// becomes curDay; otherwise records are added to the existing day.
			HOSDay cd = findLastRevision(htz);
			if (cd == null) {
				CCSLog.d("CCS", "TSToHOS: no revision, new Day:" + DateUtilsEx.toMMDDYYYYTime(htz));
				cd = new HOSDay(htz);
			  days.addElement(cd);
			} else if (!cd.canEdit()) {
				CCSLog.d("CCS", "TSToHOS: revision is readonly, new Revision:" + DateUtilsEx.toMMDDYYYYTime(htz));
				cd = newRevision(cd);
			}
			
			// A day is normalized against its previous day once records move on to another day.
			// The last day touched is normalized the same way after the loop.
			if (lastDay != cd) {
				if (lastDay != null)
				  lastDay.normalize(findPrevDay(lastDay));
				lastDay = cd;
			}

			// HOS Status: skip vehicle-related activities
			if ((rec.activity != TSRecord.LogOdometer) && (rec.activity != TSRecord.StartVir) && (rec.activity != TSRecord.FinishVir) && 
					(rec.activity != TSRecord.DropHook) && (rec.activity != TSRecord.SwitchTractor) && (rec.activity != TSRecord.AdHoc) ) {
				HOSStatus hs = new HOSStatus(rec);
				cd.addHOSStatus(hs);
			}
			
			// Vehicle type 2 is ignored here. The vehicle is matched by tractor or trailer id on
			// the current day; a match gets its odometer updated, and otherwise a vehicle is built
			// from the record.
			if (((rec.activity == TSRecord.LogOdometer) ||
				   (rec.activity == TSRecord.StartVir) ||
				   (rec.activity == TSRecord.FinishVir) ||
			     (rec.activity == TSRecord.DropHook)) && 
			     (rec.vehicleType != 2) ) {
				// HOS Vehicle: type 0 is a tractor, otherwise a trailer
				String id = (rec.vehicleType == 0)?rec.orTractor:rec.trailerNum;
				HOSVehicle hv = cd.findVehicle(id);
				if (hv == null) {
					hv = new HOSVehicle(rec);
					cd.addHOSVehicle(hv);
				} else {
					hv.update(HashtableUtils.safeGetInt(rec.odometer, 0));
				}
				CCSLog.d("CCS", "TSToHOS: HOSVehicle:" + hv);
			}
			
			// Every other activity falls to the else branch, so a tractor odometer log whose
			// odometer and nTractor are non-empty updates the same vehicle again with the same
			// reading.
			if (rec.activity == TSRecord.SwitchTractor) {
				// Close out the current vehicle before switching
				HOSVehicle hv = cd.findVehicle(rec.orTractor);
				if (hv != null)
					hv.update(HashtableUtils.safeGetInt(rec.odometer, 0));
				
				// The replacement vehicle is always added as a new entry, even if the day already
				// lists it.
				hv = HOSVehicle.switchVehicle(rec);
				cd.addHOSVehicle(hv);
				CCSLog.d("CCS", "TSToHOS: HOSVehicle:" + hv);
			} else {
				if ( (rec.odometer.length() != 0) &&
					(rec.nTractor.length() != 0) &&
					(rec.vehicleType == 0)) {
					HOSVehicle hv = cd.findVehicle(rec.orTractor);
					if (hv != null)
						hv.update(HashtableUtils.safeGetInt(rec.odometer, 0));
					else {
						hv = new HOSVehicle(rec);
						cd.addHOSVehicle(hv);
					}
				}
		  }
		} 
		// Normalizes the last day touched; with no timesheet records nothing is normalized.
		if (lastDay != null)
		  lastDay.normalize(findPrevDay(lastDay));
	}

	/**
	 * The day covering the current local time is skipped, so only past or future days that are
	 * unsigned make a signature necessary.
	 */
	public boolean needsSign() {
		for (HOSDay d : days) {
			if (!d.timeInside(DateUtilsEx.getLocalTime()) && !d.isSigned())
				return true;
		}
		return false;
	}
	
	public long getShiftTime() {
		return DateUtilsEx.roundToTime(ShiftResetUTC);
	}
	
	public HOSDay getCurDay() { 
		return curDay;
	}
	
	/**
	 * The revision goes right after the original, so findLastRevision picks it over the original
	 * for the same times. getInstance().days is this same list because only getInstance calls the
	 * private constructor. If d is not in the list, indexOf gives -1 and the revision is inserted
	 * at the front.
	 */
	public HOSDay newRevision(HOSDay d) {
		curDay = HOSDay.newRevision(d);
		int idx = days.indexOf(d);
		getInstance().days.insertElementAt(curDay, idx + 1);
		return curDay;
	}
	
	/**
	 * Walks back from ch, skipping earlier revisions of the same date, and returns the last
	 * revision covering the first different date found. Example: from Tue r0 in [Mon r0, Mon r1,
	 * Tue r0], it reaches Mon r1 and returns it. If ch is not in the list, the index becomes -2
	 * and the result is null.
	 */
	public HOSDay findPrevDay(HOSDay ch) {
		if (ch == null)
			return null;
		
		int id = days.indexOf(ch);
		id--;
		while (id >= 0) {
			HOSDay d = days.elementAt(id--);
			if (d.startDayDate != ch.startDayDate)
				return findLastRevision(d.startDayDate);
		}
		return null;
	}

	/**
	 * Mirror of findPrevDay going forward. If ch is not in the list, indexOf returns -1, so the
	 * scan starts at index 0 and returns the first entry whose date differs from ch's.
	 */
	public HOSDay findNextDay(HOSDay ch) {
		if (ch == null)
			return null;

		int id = days.indexOf(ch);
		id++;
		while (id < days.size()) {
			HOSDay d = days.elementAt(id++);
			if (d.startDayDate != ch.startDayDate)
				return findLastRevision(d.startDayDate);
		}
		return null;
	}
	
	/**
	 * Points the cursor at the last list entry; an empty list leaves curDay unchanged.
	 */
	public void lastDay() {
		if (days.size() == 0)
			return;
		
		curDay = days.elementAt(days.size() - 1);
	}
	
  public void moveTo(HOSDay day) {
  	curDay = day;
  }

  /**
   * Returns false and leaves the cursor unchanged when there is no cursor or no earlier date.
   */
  public boolean movePrevDay() {
  	if (curDay == null)
  		return false;
  	
  	HOSDay prev = findPrevDay(curDay);
  	if (prev != null) {
  		moveTo(prev);
  		return true;
  	} else {
    	return false;
  	}
  }

  public boolean moveNextDay() {
    if (curDay == null) 
    	return false;
    	
  	HOSDay next = findNextDay(curDay);
  	if (next != null) {
  		moveTo(next);
  		return true;
  	} else {
  		return false;
  	}
  }	
  
  /**
   * The window is measured from today's UTC midnight, not from now. Example: d at midnight seven
   * days ago gives a difference of exactly 7 * DAY and passes, while any d later than the current
   * time fails.
   */
  public static boolean checkCycleDate(long d) {
  	long todayUTC = DateUtilsEx.getUTCToday();
  	return	DateUtilsEx.getUTCTime() >= d && todayUTC - d <= 7 * DateUtilsEx.DAY + DateUtilsEx.SECOND; //	7 days + 1 second
  }

  /**
   * Accepts d from yesterday's UTC midnight up to now; a d after today's midnight gives a negative
   * difference and passes as long as it is not in the future.
   */
  public static boolean checkShiftDate(long d) {
  	long todayUTC = DateUtilsEx.getUTCToday();
  	return	DateUtilsEx.getUTCTime() >= d && todayUTC - d <= DateUtilsEx.DAY; //	1 day
  }

  public boolean isInspection() {
		return isInspection;
	}

	public void setInspection(boolean isInspection) {
		this.isInspection = isInspection;
	}

	/**
	 * Sets inspected to 1 on each day not yet inspected and sends it, so a repeated call sends
	 * nothing new; the flag is not written to the database here.
	 */
	public void inspection() {
  	for (HOSDay d: days) {
  		if (d.isInspected())
  			continue;
  		
  		d.inspected = 1;
  		send(d);
  	}
  }

	/**
	 * Collects every entry with ch's date, in list order, including ch itself.
	 */
	public Vector<HOSDay> getRevisions(HOSDay ch) {
		Vector<HOSDay> res = new Vector<HOSDay>();
		for (HOSDay d : days) {
			if (d.startDayDate == ch.startDayDate)
				res.addElement(d);
		}
		return res;
	}

	/**
	 * Wraps a single day in the HOS header fields. Inspected is written as Y when greater than 0,
	 * otherwise N, and each status and vehicle becomes a nested element.
	 */
	public String generateXml(HOSDay hd) {
		StringBuffer buf = new StringBuffer();
		buf.append("<HOS>\n");
		buf.append(StringUtilitesEx.makeXmlParam("driverNo", "String", DriverNo));
		buf.append(StringUtilitesEx.makeXmlParam("driverName", "String", DriverName));
		buf.append(StringUtilitesEx.makeXmlParam("cycleReset", "Long", Long.toString(CycleResetUTC)));
	  buf.append(StringUtilitesEx.makeXmlParam("shiftReset", "Long", Long.toString(ShiftResetUTC)));

		buf.append("\n<HOSDays>");
		buf.append("\n<HOSDay>");
		buf.append(StringUtilitesEx.makeXmlParam("HosDate", "Long", Long.toString(hd.startDayDate)));
		buf.append(StringUtilitesEx.makeXmlParam("revision", "Int", Integer.toString(hd.revision)));
		buf.append(StringUtilitesEx.makeXmlParam("inspected", "Boolean", hd.inspected > 0?"Y":"N"));
		buf.append(StringUtilitesEx.makeXmlParam("defferal", "Int", Integer.toString(hd.defferal)));
		buf.append(StringUtilitesEx.makeXmlParam("shippingDoc", "String", hd.ShippingDoc));
		buf.append(StringUtilitesEx.makeXmlParam("shipper", "String", hd.Shipper));
		buf.append(StringUtilitesEx.makeXmlParam("signTime", "Long", Long.toString(hd.signedTime)));
		buf.append(StringUtilitesEx.makeXmlParam("signDriver", "String", hd.SignDriver));
		buf.append(StringUtilitesEx.makeXmlParam("signCoDriver", "String", hd.SignCoDriver));
		buf.append(StringUtilitesEx.makeXmlParam("serverId", "Long", Long.toString(hd.serverId)));
		buf.append(StringUtilitesEx.makeXmlParam("clientId", "String", hd.getClientId()));
		buf.append(StringUtilitesEx.makeXmlParam("carrierName", "String", hd.CarrierName));
		buf.append(StringUtilitesEx.makeXmlParam("carrierAddress", "String", hd.CarrierAddress));
		buf.append(StringUtilitesEx.makeXmlParam("homeAddress", "String", hd.HomeAddress));
		
		buf.append("\n<HOSStatuses>");
		for (HOSStatus s : hd.status) {
			buf.append("\n<HOSStatus>");
			buf.append(StringUtilitesEx.makeXmlParam("status", "String", s.getStatusServer()));
			buf.append(StringUtilitesEx.makeXmlParam("begintime", "Long", Long.toString(s.eventTime)));
			buf.append(StringUtilitesEx.makeXmlParam("endtime", "Long", Long.toString(s.eventEndTime)));
			buf.append(StringUtilitesEx.makeXmlParam("serverId", "Long", Long.toString(s.serverId)));
			buf.append(StringUtilitesEx.makeXmlParam("tsTime", "Long", Long.toString(s.tsTime)));
			buf.append(StringUtilitesEx.makeXmlParam("city", "String", s.city));
			buf.append(StringUtilitesEx.makeXmlParam("province", "String", s.province));
			buf.append(StringUtilitesEx.makeXmlParam("comments", "String", s.comments));
			buf.append("</HOSStatus>\n");
		}
		buf.append("</HOSStatuses>\n");

		buf.append("\n<HOSVehicles>");
		for (HOSVehicle v : hd.vehicle) {
			buf.append("\n<HOSVehicle>");
			buf.append(StringUtilitesEx.makeXmlParam("type", "Int", Integer.toString(v.getTypeServer())));
			buf.append(StringUtilitesEx.makeXmlParam("StartODO", "Int", Integer.toString(v.startOdometer)));
			buf.append(StringUtilitesEx.makeXmlParam("EndODO ", "Int", Integer.toString(v.getEndOdometer())));
			buf.append(StringUtilitesEx.makeXmlParam("license", "String", v.license));
			buf.append(StringUtilitesEx.makeXmlParam("vin", "String", v.VIN));
			buf.append(StringUtilitesEx.makeXmlParam("serverId", "Long", Long.toString(v.serverId)));
			buf.append("</HOSVehicle>\n");
		}
		buf.append("</HOSVehicles>\n");
		buf.append("</HOSDay>\n");
		buf.append("</HOSDays>\n");
		buf.append("</HOS>\n");
		
		return buf.toString();
	}
	
	/**
	 * Builds the XML for one day and hands it to the sender thread under the HOS tag, tagged with
	 * the current trip id.
	 */
	public void send(HOSDay d) {
		CCSLog.d("CCS", "HOS: sending day=" + DateUtilsEx.toDDMMYYYY(d.startDayDate));
		String xml = generateXml(d);
		NetCommand ns = new NetCommand(HttpThread.getSenderInstance());
		ns.sendXml("HOS", TimesheetManager.getInstance().getTripId(), xml);
	}
	
	@Override
	protected String getStorageName() {
		return "HOS";
	}

	/**
	 * Writes the header row and then every day through the same SQLDb, so the days are saved even
	 * if the header write affects no rows.
	 */
	public void SaveToDB() {
		ContentValues values = new ContentValues();
		values.put("cycleReset", CycleResetUTC);
		values.put("shiftReset", ShiftResetUTC);
		values.put("driverName", DriverName);
		values.put("driverNo", DriverNo);
		SQLDb sqldb = new SQLDb(AppActivity.getInstance());
		if (DBId == 0) {
			CCSLog.d("CCS", "HOS: SaveToDB: insert");
			CCSLog.d("CCS", "HOS: SaveToDB: DriverName=" + DriverName);
			CCSLog.d("CCS", "HOS: SaveToDB: DriverNo=" + DriverNo);
			// Keeps the returned row id so that the next save takes the update path.
			DBId = sqldb.insert("HOS", values);
			CCSLog.d("CCS", "HOS: SaveToDB: insert: DBId=" + DBId);
		} else {
			CCSLog.d("CCS", "HOS: SaveToDB: update: id=" + DBId);
		  String whereArgs[] = new String[1];
		  whereArgs[0] = String.valueOf(DBId);
			int count = sqldb.update("HOS", values, "id=?", whereArgs);
			CCSLog.d("CCS", "HOS: SaveToDB: update: " + count + " row(s) updated");
		}
		for (int i=0; i < days.size(); i++)
			days.elementAt(i).SaveToDB(sqldb);
	}

	/**
	 * Reads only the first header row. Days are loaded only when that row exists; otherwise the
	 * constructor defaults stay. The result is false only when the query returns no cursor.
	 */
	public boolean LoadFromDB() {
		CCSLog.d("CCS", "HOS: LoadFromDB");
		SQLDb sqldb = new SQLDb(AppActivity.getInstance());
		Cursor cs = sqldb.query("SELECT * FROM HOS");
		boolean result = false;
        if (cs == null)
        	return false;
        
        if (cs.moveToFirst()) {
        	CCSLog.d("CCS", "HOS: LoadFromDB: EXISTS");
        	DBId = cs.getInt(cs.getColumnIndex("id"));
    		DriverName = cs.getString(cs.getColumnIndex("driverName"));
    		DriverNo = cs.getString(cs.getColumnIndex("driverNo"));
    		CycleResetUTC = cs.getLong(cs.getColumnIndex("cycleReset"));
    		ShiftResetUTC = cs.getLong(cs.getColumnIndex("shiftReset"));
    		result = true;
        } else {
        	CCSLog.d("CCS", "HOS: LoadFromDB: NOT EXISTS");
        }
      	cs.close();
      	CCSLog.d("CCS", "HOS: LoadFromDB: DriverName=" + DriverName);
      	CCSLog.d("CCS", "HOS: LoadFromDB: DriverNo=" + DriverNo);
      	if (result) {
      		days = HOSDay.LoadItemsFromDB(sqldb);
      	}
	    return true;
	}
	
	/**
	 * Each table is emptied in its own try block, so one failure doesn't stop the others; the HOS
	 * header row is kept.
	 */
	private void clearDB() {
		SQLDb sqldb = new SQLDb(AppActivity.getInstance());
		try {
			sqldb.execSQL("DELETE FROM HOSDay");
		} catch (Exception e) {
			CCSLog.e("clearDB() HOSDay error:" + e.getMessage());
		}
		try {
			sqldb.execSQL("DELETE FROM HOSStatus");
		} catch (Exception e) {
			CCSLog.e("clearDB() HOSStatus error:" + e.getMessage());
		}
		try {
			sqldb.execSQL("DELETE FROM HOSVehicle");
		} catch (Exception e) {
			CCSLog.e("clearDB() HOSVehicle error:" + e.getMessage());
		}
	}
	
	/**
	 * clearDB runs before SaveToDB so that no old day rows remain next to the server's copies.
	 * Each server day is normalized with null because no previous day is linked.
	 */
	public void syncWithServer(long cycleReset, long shiftReset, Vector<HOSDay> serverDays) {
		CCSLog.d("CCS", "HOS: syncWithServer serverDays.count=" + serverDays.size());
		CycleResetUTC = cycleReset;
		ShiftResetUTC = shiftReset;
		clearDB();
		curDay = null;
		days = serverDays;
		for (HOSDay day : days) {
			day.normalize(null);
		}
		SaveToDB();
	}

}
