/*
 * Models one tractor or trailer used on an HOS day, with its odometer span kept as a start reading
 * plus a distance, and stores it as a row of the HOSVehicle table. A vehicle is built from a
 * TSRecord, directly or through switchVehicle, and widened by update or setEndOdometer as readings
 * arrive. SaveToDB inserts it on the first call and updates the same row afterwards, and
 * LoadItemsFromDB rebuilds a day's vehicles from the columns SaveToDB writes.
 */
package com.velterex.ccs.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

import java.util.Vector;

public class HOSVehicle {
	public final static int TRACTOR = 0;
	public final static int TRAILER = 1;
	/**
	 * Zero means no row exists yet; SaveToDB replaces it with the id returned by insert, so later
	 * saves update that row.
	 */
	public long DBId = 0;
	public long HOSDayId = 0;
	public long serverId = 0;
	public long eventTime = 0;
	public int type;
	public int startOdometer = 0;
	/**
	 * Distance covered since startOdometer; the end reading is startOdometer + Kms and has no
	 * field of its own.
	 */
	public int Kms = 0;
	public String VIN = "";
	public String license = "";
	
	public HOSVehicle() {
		super();
	}

	/**
	 * Copies all nine instance fields, including DBId, so saving the copy writes to the source's
	 * row.
	 */
	public HOSVehicle(HOSVehicle other) {
		super();
		this.DBId = other.DBId;
		this.HOSDayId = other.HOSDayId;
		this.eventTime = other.eventTime;
		this.type = other.type;
		this.startOdometer = other.startOdometer;
		this.Kms = other.Kms;
		this.VIN = other.VIN;
		this. license = other.license;
		this.serverId = other.serverId;
	}
	
	/**
	 * vehicleType 0 gives a tractor with orTractor as VIN and the record's license; any other
	 * value gives a trailer with trailerNum as VIN and an empty license. eventTime is the record's
	 * local time under the HOS singleton's offset.
	 */
	public HOSVehicle(TSRecord tsRecord) {
		super();
		if (tsRecord.vehicleType == 0) { // tractor 
			this.type = HOSVehicle.TRACTOR;
			this.startOdometer = HashtableUtils.safeGetInt(tsRecord.odometer, 0);
			this.VIN = tsRecord.orTractor;
			this.license = tsRecord.license;
		} else { // trailer
			this.type = HOSVehicle.TRAILER;
			this.VIN = tsRecord.trailerNum;
			this.startOdometer = HashtableUtils.safeGetInt(tsRecord.odometer, 0);
		}
		this.eventTime = tsRecord.timeLocal(HOS.getInstance().TZOffset());
	} // end of HOSVehicle()
	
	/**
	 * Takes type and eventTime from the TSRecord constructor, then overwrites odometer, VIN and
	 * license with nOdometer, nTractor and license for either type.
	 */
	public static HOSVehicle switchVehicle(TSRecord tsRecord) {
		HOSVehicle hosVehicle = new HOSVehicle(tsRecord);
		hosVehicle.startOdometer = HashtableUtils.safeGetInt(tsRecord.nOdometer, 0);
		hosVehicle.VIN = tsRecord.nTractor;
		hosVehicle.license = tsRecord.license;
		return hosVehicle;
	} // end of switchVehicle()
	
	/**
	 * Widens the span to cover the reading and keeps the other end fixed: with start 100 and Kms
	 * 50 (end 150), 90 gives start 90 and Kms 60, 170 gives Kms 70, and 120 changes nothing.
	 */
	public void update(int odometerValue) {
		int endPoint = this.startOdometer + this.Kms;
		if(odometerValue < this.startOdometer) {
			this.startOdometer = odometerValue;
			this.Kms = endPoint - this.startOdometer;
		} else {
			if(odometerValue > endPoint) {
				this.Kms = odometerValue - this.startOdometer;
			}
		}
	} // end of update()
	
	/**
	 * Sets HOSDayId before building the values so the object and the row agree; returns true when
	 * insert yields a positive id or the update touches a row.
	 */
	public boolean SaveToDB(SQLDb hdb, long hosDayId) {
		this.HOSDayId = hosDayId;
		ContentValues cv = new ContentValues();
		cv.put("hosDayId", HOSDayId);
		cv.put("serverId", serverId);
		cv.put("eventTime", eventTime);
		cv.put("type", type);
		cv.put("startOdometer", startOdometer);
		cv.put("kms", Kms);
		cv.put("vin", VIN);
		cv.put("license", license);
		if(this.DBId == 0) { // new
			CCSLog.d("CCS", "HOSVehicle: SaveToDB: insert");
			CCSLog.d("CCS", "HOSVehicle: SaveToDB: VIN="+this.VIN);
			this.DBId = hdb.insert("HOSVehicle", cv);
			CCSLog.d("CCS", "HOSVehicle: SaveToDB: insert: DBId="+String.valueOf(this.DBId));
			return (this.DBId > 0);
		} else {
			CCSLog.d("CCS", "HOSVehicle: SaveToDB: update: id="+String.valueOf(this.DBId));
			int rows = hdb.update("HOSVehicle", cv, "id=?", new String[]{String.valueOf(this.DBId)});
			CCSLog.d("CCS", "HOSVehicle: SaveToDB: update: "+rows+" row(s) updated");
			return (rows > 0);
		}
	} // end of SaveToDB()
	
	public static Vector<HOSVehicle> LoadItemsFromDB(SQLDb db, long hosDayId) {
		Vector<HOSVehicle> vHOSVehicles = new Vector<HOSVehicle>();
		CCSLog.d("CCS", "HOSVehicle: LoadFromDB: hosDayId="+String.valueOf(hosDayId));
		// Rows are sorted by eventTime, so the vector lists vehicles in event order.
		Cursor cursor = db.query(
				        "SELECT * FROM HOSVehicle WHERE hosDayId=? ORDER BY eventTime",
				        new String[] {String.valueOf(hosDayId)});
		// A null cursor gives an empty vector, so callers never receive null.
		if(cursor==null) return vHOSVehicles;
		if (cursor.moveToFirst()) {
			do {
				HOSVehicle v= new HOSVehicle();
				v.DBId = cursor.getLong(cursor.getColumnIndex("id"));
				v.HOSDayId = cursor.getLong(cursor.getColumnIndex("hosDayId"));
				v.serverId = cursor.getLong(cursor.getColumnIndex("serverId"));
				v.eventTime = cursor.getLong(cursor.getColumnIndex("eventTime"));
				v.type = cursor.getInt(cursor.getColumnIndex("type"));
				v.startOdometer = cursor.getInt(cursor.getColumnIndex("startOdometer"));
				v.Kms = cursor.getInt(cursor.getColumnIndex("kms"));
				v.VIN = cursor.getString(cursor.getColumnIndex("vin"));
				v.license = cursor.getString(cursor.getColumnIndex("license"));
				
				CCSLog.d("CCS", "HOSVehicle: LoadFromDB: DBId="+String.valueOf(v.DBId));
				CCSLog.d("CCS", "HOSVehicle: LoadFromDB: VIN="+v.VIN);
				vHOSVehicles.add(v);
			} while (cursor.moveToNext());
		}
		cursor.close();
		CCSLog.d("CCS", "HOSVehicle: LoadFromDB: count vehivcles="+String.valueOf(vHOSVehicles.size()));
		return vHOSVehicles;
	} // end of LoadItemsFromDB()
	 
	public String getTypeName() {
		if(this.type == TRACTOR) return "Tractor";
		else if(this.type == TRAILER) return "Trailer";
		else return "";
	}
	
	public int getTypeServer() {
		if(this.type == TRACTOR) return 1; // for the server: 1 -- tractor
		else if(this.type == TRAILER) return 2; // for the server: 2 -- trailer
		else return 3;
	}
	
	public int getEndOdometer() {
		return this.startOdometer + this.Kms;
	}
	
	/**
	 * Clamps at zero: with start 100, 130 sets Kms to 30, while 100 or 90 sets Kms to 0.
	 */
	public void setEndOdometer(int endOdometer) {
		if(endOdometer > this.startOdometer) {
			this.Kms = endOdometer - this.startOdometer;
		} else {
			this.Kms = 0;
		}
	}
	
	@Override
	public String toString() {
		return	" Type:"+ Integer.toString(this.type)
				+" VIN:"+ this.VIN
				+" OdoStart:"+ Integer.toString(this.startOdometer)
				+" OdoEnd:"+ Integer.toString(this.Kms)
				;
	} // end of toString()
	
} // end of HOSVehicle class
