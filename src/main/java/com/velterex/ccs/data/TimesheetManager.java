/*
 * Keeps the current trip's timesheet as one shared instance. newTrip clears the stored records and
 * captures the trip and driver numbers, and addRecord stamps each TSRecord with the last known
 * position and a sequence number. Lookup helpers scan the records in storage order. Revised start
 * and end times and per-truck odometers entered by the driver are kept beside the records and only
 * reach output while the changed flag is set. generateSummaryXml and generateXml build XML text
 * from the records, trip data from TripManager and driver data from Configuration, deriving
 * tractor and trailer lists and distances from odometer readings.
 */
package com.velterex.ccs.data;

import android.text.TextUtils;

import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.utils.DateUtilsEx;

import java.util.Collections;
import java.util.Vector;

public class TimesheetManager extends DataStorage
{
	/**
	 * Created lazily by getInstance; every caller shares this object's records and revised state.
	 */
	static TimesheetManager _instance = null;
	/**
	 * Set by newTrip and written into both XML outputs; empty and zero until the first trip
	 * starts.
	 */
	String tripNum = "";
	/**
	 * Copied from Configuration in newTrip, so a driver change after that call is not seen here,
	 * while drivername is read live whenever XML is built.
	 */
	String driverNum = "";
	int tripID =0;
	HttpThread httpThread = null;
	/**
	 * generateSummaryXml converts these revised times to local time and subtracts them for
	 * revisedtotaltime, but only while revisedChanged is true.
	 */
	long revisedTripStarted = 0;
	long revisedTripEnded = 0;
	
	boolean revisedChanged = false;
	/**
	 * Holds the driver's corrected odometers per truck, kept apart from the records and emitted as
	 * numbered revised power units.
	 */
	Vector<TruckInfo> revisedTruckList = new Vector<TruckInfo>();
	
	private TimesheetManager()
	{
		super();
	}
    
    public void clearRevisedTruckList()
    {
    	revisedTruckList.removeAllElements();
    }
    
    public int getRevisedTruckListCount()
    {
    	return revisedTruckList.size();
    }
    
    public void insertRevisedTruckInfo(TruckInfo info)
    {
    	revisedTruckList.add(info);
    }
    
    public TruckInfo getRevisedTruckInfoByIndex(int index)
    {
    	// An index at or past the end yields null instead of an exception.
    	if(index >= getRevisedTruckListCount())
    		return null;
    	return revisedTruckList.get(index);
    }
    
    public TruckInfo getRevisedTruckInfoByTruckNumber(String truckNumber)
    {
    	for(TruckInfo truck:revisedTruckList)
    	{
    		// The match ignores case, and the first truck in insertion order wins.
    		if(truck.truckNumber.equalsIgnoreCase(truckNumber))
    			return truck;
    	}
    	
    	return null;
    }
    
	public void setRevisedTripStarted(long time)
	{
		revisedTripStarted = time;
	}
	
	public void setRevisedTripEnded(long time)
	{
		revisedTripEnded = time;
	}
	
	public long getRevisedTripStarted()
	{
		return revisedTripStarted;
	}
	
	public long getRevisedTripEnded()
	{
		return revisedTripEnded;
	}
	
	public boolean isRevisedChanged()
	{
		return revisedChanged;
	}
	
	public void setRevisedChanged(boolean changed)
	{
		revisedChanged = changed;
	}
	
	public static TimesheetManager getInstance()
	{
		if ( _instance == null )
			_instance = new TimesheetManager();
		return _instance;
	}
	
	public void newTrip(String tripNum, int tripID)
	{
		// Drops every record of the previous trip before the new trip's identifiers are stored.
		v.clear();
		this.tripNum = tripNum;
		this.tripID = tripID;
		// Captures the driver number from Configuration at the moment the trip starts.
		this.driverNum = Configuration.getInstance().getDriverNum();
	}
	
	public void addRecord(TSRecord rec)
	{
		addRecordWithoutSave(rec);
		// save here only runs calcDurations.
		save();
	}
	
	public void addRecordWithoutSave(TSRecord rec)
	{
		// The position comes from TrackManager's last fix at insert time and overwrites whatever
		// the caller set.
		rec.lat = TrackManager.getInstance().getLastLat();
		rec.lon = TrackManager.getInstance().getLastLon();
		// Numbers start at 1 and follow the current count, so with three records and one of them
		// removed, the next record is numbered 3 again.
		rec.setNum(getCount() + 1);
		insert(rec);
	}
	
	
	
	
	
	protected long getStorageKey()
	{
		return 0;
	}

	@Override
	protected String getStorageName()
	{
		return "timesheet";
	}
	
	
	private TSRecord findStartEvent(int activity, int from)
	{
		// Walks backwards from from, inclusive, and returns the nearest earlier record with the
		// activity; from must be below getCount.
		for(int i = from; i >=0; --i)
		{
			TSRecord rec = (TSRecord)get(i);
			if(rec.activity == activity )
				return rec;
		}
		
		return null;
	}
	
	
	public TSRecord last()
	{
		if(getCount() == 0)
			return null;
		return ((TSRecord)v.lastElement());
	}


	
	public TSRecord find(int num)
	{
		for(int i = 0; i < getCount(); ++i)
		{
			TSRecord rec = (TSRecord)get(i);
			// Linear scan; the first record with that number is returned.
			if(rec.getNum() == num)
				return rec;
		}
		
		return null;
	}
	
	public TSRecord findByEventID(String eventID)
	{
		for(int i = 0; i < getCount(); ++i)
		{
			TSRecord rec = (TSRecord)get(i);
			// The event ID is matched without regard to case.
			if(rec.driverTSEventID.equalsIgnoreCase(eventID))
				return rec;
		}
		return null;
	}
	
	public void deleteByEventID(String eventID)
	{
		for(int i = 0; i < getCount(); ++i)
		{
			TSRecord rec = (TSRecord)get(i);
			if(rec.driverTSEventID.equalsIgnoreCase(eventID))
			{
				// Removes only the first matching record and does not call save.
				v.remove(rec);
				return;
			}
		}

	}
	
	public TSRecord findActivity(int activity)
	{
		for(int i = 0; i < getCount(); ++i)
		{
			TSRecord rec = (TSRecord)get(i);
			// Returns the earliest record in storage order, not the most recent.
			if(rec.activity == activity)
				return rec;
		}
		return null;
	}
	
	public int findActivityPos(int activity)
	{
		for(int i = 0; i < getCount(); ++i)
		{
			TSRecord rec = (TSRecord)get(i);
			// Gives the position in storage order, or -1 when the activity is absent.
			if(rec.activity == activity)
				return i;
		}
		return -1;
	}
	
	public int getTripId()
	{
		return tripID;
	}
	
	public String generateSummaryXml()
	{
		StringBuffer xml = new StringBuffer();
		
		// Every makeXmlParam result goes inside the single EventData start tag that is closed at
		// the end with " />".
		xml.append("<Event>\n<EventData ");
		
		xml.append(TSRecord.makeXmlParam("eventtype", "TIMESHEET"));
		xml.append(TSRecord.makeXmlParam("eventtypedesc", "Driver Timesheet"));
		xml.append(TSRecord.makeXmlParam("time", Long.toString(DateUtilsEx.getUTCTime())));
		xml.append(TSRecord.makeXmlParam("tripno", tripNum));
		xml.append(TSRecord.makeXmlParam("tripid", Integer.toString(tripID)));
		xml.append(TSRecord.makeXmlParam("terminalid", TripManager.getInstance().getTerminalID()));
		xml.append(TSRecord.makeXmlParam("driverno", driverNum));
		xml.append(TSRecord.makeXmlParam("drivername", Configuration.getInstance().getDriverName()));
		xml.append(TSRecord.makeXmlParam("notes", TripManager.getInstance().getTripNotes()));
				
		long startTime = TripManager.getInstance().getTripStarted();
		// The finish time is the moment of generation, so totaltime grows with each call; a trip
		// started at 08:00 UTC and summarised at 16:30 UTC covers 8.5 hours.
		long endTime = DateUtilsEx.getUTCTime();
		
		xml.append(TSRecord.makeXmlParam("startdatetime", DateUtilsEx.toMMDDYYYYTime(DateUtilsEx.toLocalTime(startTime))));
		xml.append(TSRecord.makeXmlParam("finishdatetime", DateUtilsEx.toMMDDYYYYTime(DateUtilsEx.toLocalTime(endTime))));
		xml.append(TSRecord.makeXmlParam("totaltime", 	DateUtilsEx.toDuration(endTime - startTime, true)));
		
		// Revised times are emitted only after the driver has changed them.
		if(revisedChanged)
		{
			xml.append(TSRecord.makeXmlParam("revisedstartdatetime", DateUtilsEx.toMMDDYYYYTime(DateUtilsEx.toLocalTime(revisedTripStarted))));
			xml.append(TSRecord.makeXmlParam("revisedfinishdatetime", DateUtilsEx.toMMDDYYYYTime(DateUtilsEx.toLocalTime(revisedTripEnded))));
			xml.append(TSRecord.makeXmlParam("revisedtotaltime", 	DateUtilsEx.toDuration(revisedTripEnded - revisedTripStarted, true)));
		}
		
		Vector<String> units = findAllTractors();
		
		int totalkms = 0;
		// Each tractor gets keys numbered from 1; kms is its last minus its first nonzero reading,
		// so 10500 then 10820 gives 320.
		if(units.size() > 0)
		{
			 xml.append(TSRecord.makeXmlParam("powerunitcount", Integer.toString(units.size())));
		     for(int i=0; i<units.size();i++)
		     {
		    	 String unit = units.elementAt(i);
			     int start = findTractorFirstOdo(unit);
			     int end = findTractorLastOdo(unit);
			     int kms = end - start;
			     
			     xml.append(TSRecord.makeXmlParam("powerunitno" + (i+1), unit));
			     xml.append(TSRecord.makeXmlParam("startingodometer" + (i+1), Integer.toString(start)));
			     xml.append(TSRecord.makeXmlParam("endingodometer" + (i+1), Integer.toString(end)));
			     xml.append(TSRecord.makeXmlParam("kms" + (i+1), Integer.toString(kms)));
			     totalkms += kms;
		     }
		}
		else
		{
			// When no tractor is found, one power unit is reported from the first and last nonzero
			// odometer across all records, with no powerunitno key.
			xml.append(TSRecord.makeXmlParam("powerunitcount", Integer.toString(1)));
			
			int start = findFirstOdo();
			int end = findLastOdo();
			int kms = end - start;
			
			xml.append(TSRecord.makeXmlParam("startingodometer" + 1, String.valueOf(start)));
		    xml.append(TSRecord.makeXmlParam("endingodometer" + 1, String.valueOf(end)));
		    xml.append(TSRecord.makeXmlParam("kms" + 1, String.valueOf(kms)));
		    totalkms += kms;
		}
		
		
		xml.append(TSRecord.makeXmlParam("totalkms", Integer.toString(totalkms)));
		
		if(revisedChanged)
		{
			int newKmsTotal = 0;
			// revisedtotalkms is still written when the revised list is empty, and its value is
			// then 0.
			if(revisedTruckList.size() > 0)
			{
				xml.append(TSRecord.makeXmlParam("revisedpowerunitcount", Integer.toString(revisedTruckList.size())));
				
				for(int i = 0; i < revisedTruckList.size(); ++i)
				{
					TruckInfo info = revisedTruckList.elementAt(i);
					int kms = info.endOdometer - info.startOdometer;
					newKmsTotal += kms;
					
					xml.append(TSRecord.makeXmlParam("revisedpowerunitno" + (i + 1), info.truckNumber));
				    xml.append(TSRecord.makeXmlParam("revisedstartingodometer" + (i + 1), String.valueOf(info.startOdometer)));
				    xml.append(TSRecord.makeXmlParam("revisedendingodometer" + (i + 1), String.valueOf(info.endOdometer)));
				    xml.append(TSRecord.makeXmlParam("revisedkms" + (i + 1),	Integer.toString(kms)));
				}
				
			}
			
			xml.append(TSRecord.makeXmlParam("revisedtotalkms", Integer.toString(newKmsTotal)));
		}
		
		
		Vector<String> trailers = findAllTrailers();
		// Trailercount is left out when no trailer exists, and the numbered loop then adds
		// nothing.
		if(trailers.size() > 0)
			xml.append(TSRecord.makeXmlParam("Trailercount", Integer.toString(trailers.size())));
		for(int i=0; i<trailers.size();i++)
			xml.append(TSRecord.makeXmlParam("trailerno" + (i+1), trailers.elementAt(i)));
		
		TSRecord toRec = findLunch();
		String lunchStart;
		// The lunch key is always present, with an empty value when no lunch break was logged.
		if ( toRec  == null)
			lunchStart = "";
		else
			lunchStart = toRec.getTimeLocal();
		xml.append(TSRecord.makeXmlParam("lunch", lunchStart));
		
		// The comparison ignores case, so any casing of yes in the configuration emits the flag.
		if(Configuration.getInstance().getNoLunchApproved().equalsIgnoreCase("Yes"))
			xml.append(TSRecord.makeXmlParam("nolunchapproved", "yes"));
		
		xml.append(" />\n</Event>\n");
		
		
		System.out.println("Created XML:\n" + xml.toString());
		return xml.toString();
	}
	
	public String generateXml(String extraParams)
	{
		// calcDurations runs before the header is built.
		calcDurations();
		
		StringBuffer xml = new StringBuffer();
		
		xml.append("<TIMESHEET ");
	     
		xml.append(TSRecord.makeXmlParam("time", Long.toString(DateUtilsEx.getUTCTime())));
		xml.append(TSRecord.makeXmlParam("tripno", tripNum));
		xml.append(TSRecord.makeXmlParam("tripid", Integer.toString(tripID)));
		xml.append(TSRecord.makeXmlParam("terminalid", TripManager.getInstance().getTerminalID()));
		xml.append(TSRecord.makeXmlParam("driverno", driverNum));
		// This output uses the driver label, while the summary uses the driver name.
		xml.append(TSRecord.makeXmlParam("drivername", Configuration.getInstance().getDriverLabel()));
				
		long startTime = TripManager.getInstance().getTripStarted();
		long endTime = DateUtilsEx.getUTCTime();
		
		xml.append(TSRecord.makeXmlParam("startdatetime", DateUtilsEx.toMMDDYYYYTime(DateUtilsEx.toLocalTime(startTime))));
		xml.append(TSRecord.makeXmlParam("finishdatetime", DateUtilsEx.toMMDDYYYYTime(DateUtilsEx.toLocalTime(endTime))));
		xml.append(TSRecord.makeXmlParam("totaltime", 	DateUtilsEx.toDuration(endTime - startTime, true)));
		
		Vector<String> units = findAllTractors();
		// Unlike the summary, this output writes no fallback unit when no tractor is found, and
		// totalkms is then 0.
		if(units.size() > 0)
			xml.append(TSRecord.makeXmlParam("powerunitcount", Integer.toString(units.size())));
		
		int totalkms = 0;
		for(int i=0; i<units.size();i++)
		{
			String unit = units.elementAt(i);
			int start = findTractorFirstOdo(unit);
			int end = findTractorLastOdo(unit);
			int kms = end - start;
			
			xml.append(TSRecord.makeXmlParam("powerunitno" + (i+1), unit));
			xml.append(TSRecord.makeXmlParam("startingodometer" + (i+1), Integer.toString(start)));
			xml.append(TSRecord.makeXmlParam("endingodometer" + (i+1), Integer.toString(end)));
			xml.append(TSRecord.makeXmlParam("kms" + (i+1), Integer.toString(kms)));
			totalkms += kms;
		}
		
		xml.append(TSRecord.makeXmlParam("totalkms", Integer.toString(totalkms)));
		
		Vector<String> trailers = findAllTrailers();
		if(trailers.size() > 0)
			xml.append(TSRecord.makeXmlParam("Trailercount", Integer.toString(trailers.size())));
		for(int i=0; i<trailers.size();i++)
			xml.append(TSRecord.makeXmlParam("trailerno" + (i+1), trailers.elementAt(i)));
		
		TSRecord toRec = findLunch();
		String lunchStart;
		if ( toRec  == null)
			lunchStart = "";
		else
			lunchStart = toRec.getTimeLocal();
		xml.append(TSRecord.makeXmlParam("lunch", lunchStart));
		
		// extraParams is appended verbatim inside the start tag, before ">" closes it, so it must
		// be attribute text.
		xml.append(extraParams);
		xml.append(">");
        // Child elements follow storage order, not the order returned by getSorted.
        for(int i = 0;i < v.size(); i ++)
			xml.append(((TSRecord)v.elementAt(i)).generateXml());
		xml.append("\n</TIMESHEET>");
		
		System.out.println("Created XML:\n" + xml.toString());
		return xml.toString();
	}
	
	@Override
	public void load()
	{
		// Loading only calls clean.
		clean();
	}
	
	@Override
	public void save()
	{
		calcDurations();
	}
	
	public Vector<TSRecord> getSorted()
	{
		// Copies the references into a new Vector so that sorting leaves storage order untouched.
		Vector list = new Vector();
		TSRecord rec;
		
		for(int i = 0; i <v.size(); ++i)
		{
			rec = (TSRecord)v.elementAt(i);
			list.addElement(rec);
		}
		
		Collections.sort(list, TSRecord.comparator());
		return list;
	}
	
	// find all unique truck numbers
	public Vector<String> findAllUnits()
	{
		Vector<String> trucks = new Vector<String>();
		for(int i = 0; i < v.size(); ++i)
		{
			TSRecord rec = (TSRecord)v.elementAt(i);
			String tmp = rec.orTractor;
			// Skips empty values and keeps first-seen order; only the original tractor field is
			// read here.
			if(!trucks.contains(tmp) &&  (!tmp.isEmpty()))
				trucks.addElement(tmp);
		}
		
		return trucks;
	}
	
	// find all unique truck numbers, skipping vehicle types 1 and 2
	public Vector<String> findAllTractors()
	{
		Vector<String> trucks = new Vector<String>();
		for(int i = 0; i < v.size(); ++i)
		{
			TSRecord rec = (TSRecord)v.elementAt(i);
			String tmp = rec.orTractor;
			
			// For vehicle types 1 and 2, neither tractor field is collected.
			if(rec.vehicleType == 1)
				continue;
			
			if(rec.vehicleType == 2)
				continue;
			
			if(!trucks.contains(tmp) &&  (!tmp.isEmpty()))
				trucks.addElement(tmp);
			
			tmp = rec.nTractor;
			// TextUtils.isEmpty also treats null as empty, so a missing new tractor is skipped.
			if(TextUtils.isEmpty(tmp))
				continue;
			
			if(rec.vehicleType == 1)
				continue;
			
			if(rec.vehicleType == 2)
				continue;
			
			
			if(!trucks.contains(tmp) &&  (!tmp.isEmpty()))
				trucks.addElement(tmp);
		}
		
		return trucks;
	}
	
	public Vector<String> findAllTrailers()
	{
		Vector<String> trailers = new Vector<String>();
		for(int i = 0; i < v.size(); ++i)
		{
			TSRecord rec = (TSRecord)v.elementAt(i);
			
			// Only records of vehicle type 1 contribute trailer numbers, which are deduplicated in
			// first-seen order.
			if(rec.vehicleType != 1)
				continue;
			
			String tmp = rec.trailerNum;
			
			
			
			if(!trailers.contains(tmp) &&  (!tmp.isEmpty()))
				trailers.addElement(tmp);
		}
		
		return trailers;
	}
	
	public void removeStartEvents()
	{
		// Matches are collected first and removed in a second pass, so no removal shifts the
		// indexes of the scan in progress.
		Vector<TSRecord> newList = new Vector<TSRecord>();
		
		for(int i = 0; i < v.size(); ++i)
		{
			TSRecord rec = (TSRecord)v.elementAt(i);
			if(rec.activity == TSRecord.StartUnLoad || 
			   rec.activity == TSRecord.StartLoad ||
			   rec.activity == TSRecord.StartBreak ||
			   rec.activity == TSRecord.StartDelay ||
			   rec.activity == TSRecord.StartFueling ||
			   rec.activity == TSRecord.StartLayover ||
			   rec.activity == TSRecord.Login ||
			   rec.activity == TSRecord.StartVir ||
			   rec.activity == TSRecord.StartACT ||
			   rec.activity == TSRecord.UpdateInspection)
			{
				newList.addElement(rec);
			}
		}
		
		for(int i = 0; i < newList.size(); ++i)
		{
			Object rec = newList.elementAt(i);
			// Vector.remove(Object) drops the first element equal to rec.
			v.remove(rec);
		}
	}
	
	private int getOdometer(TSRecord rec, String truck)
	{
		// An empty main odometer returns 0 even when nOdometer holds a reading for this truck.
		if(rec.odometer.isEmpty())
			return 0;
		
		// The original tractor is checked first, so a record that names the truck in both fields
		// yields the main odometer; Integer.parseInt throws NumberFormatException on non-numeric
		// text.
		if(rec.orTractor.equals(truck))
			return Integer.parseInt(rec.odometer);
		
		if(rec.nTractor.equals(truck))
			return Integer.parseInt(rec.nOdometer);
		
		return 0;
	}
	
	public int findLastOdo()
	{
		// Scans from the newest record and skips empty and zero readings; with readings "", "0",
		// "1200" and "1350", this gives 1350 and findFirstOdo gives 1200.
		for(int i = v.size() -1; i >=0; --i)
		{
			if(((TSRecord)v.elementAt(i)).odometer.isEmpty())
				continue;
			
			int odo = Integer.parseInt(((TSRecord)v.elementAt(i)).odometer);
			
			if(odo != 0)
				return odo;
		}
		return 0;
	}
	
	public int findFirstOdo()
	{
		for(int i = 0; i < v.size(); ++i)
		{
			if(((TSRecord)v.elementAt(i)).odometer.isEmpty())
				continue;
			
			int odo = Integer.parseInt(((TSRecord)v.elementAt(i)).odometer);
			
			if(odo != 0)
				return odo;
		}
		return 0;
	}
	
	public int findTractorFirstOdo(String truck)
	{
		// Returns the first nonzero reading that getOdometer attributes to the truck, or 0 when
		// there is none.
		for(int i = 0; i < v.size(); ++i)
		{
			int odo = getOdometer((TSRecord)v.elementAt(i), truck);
			if(odo != 0)
				return odo;
		}
		return 0;
	}
	
	
	public int findTractorLastOdo(String truck)
	{
		// Applies the same rule from the newest record backwards.
		for(int i = v.size() -1; i >=0; --i)
		{
			int odo = getOdometer((TSRecord)v.elementAt(i), truck);
			if(odo != 0)
				return odo;
		}
		return 0;
	}
	
	public TSRecord findLunch()
	{
		TSRecord rec;
		
		for(int i = 0; i < v.size();++i)
		{
			rec = (TSRecord)v.elementAt(i);
			// Only the first record with activity StartBreak and isLunch 1 is returned.
			if(rec.activity == TSRecord.StartBreak && rec.isLunch == 1)
				return rec;
		}
		
		return null;
	}
		
	/**
	 * Called by save and generateXml; its body does no work.
	 */
	public void calcDurations()
	{
	}

}
