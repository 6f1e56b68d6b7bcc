/*
 * Receives the tracking broadcast and dispatches on its "command" extra. Trip changes start a
 * TrackManager refresh, VIR changes set a VIRManager status, location batches go to
 * TrackManager.insertLocations, and odometer readings update TripManager. It also sends broadcasts
 * under a separate tripstatus action, either asking for GPS or passing on the active proleg
 * number.
 */
package com.velterex.ccs.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velterex.ccs.CCSApplication;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

public class TrackReceiver extends BroadcastReceiver implements TrackInterface {
	public static final int STATUS_VIR_CHANGED = 5;
	
	public static final String BROADCAST_ACTION = "com.velterex.ccs.Track";
	public static final String PARAM_CMD = "command";
	public static final String CMD_NEWMESSAGE = "newMessage";
	public static final String CMD_LOCATIONS = "locations";
	public static final String CMD_TRIP_CHANGED = "tripChanged";
	public static final String CMD_VIR_CHANGED = "virChanged";
	public static final String CMD_GPS = "gps";
	public static final String CMD_PROLEGNUMBER = "prolegnumber";
	public static final String CMD_UNITODOMETER = "unitOdometer";

	static TrackReceiver _instance;
	
	/**
	 * Creates the shared instance lazily on the first call.
	 */
	public static TrackReceiver getInstance() {
		if (_instance == null)
			_instance = new TrackReceiver();
		return _instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String cmd = intent.getStringExtra(PARAM_CMD);
		CCSLog.d("TrackReceiver", "onReceive: cmd = " + cmd);
		// Commands that match no branch are ignored.
		if (cmd.equals(CMD_NEWMESSAGE)) {
		}
		else if (cmd.equals(CMD_TRIP_CHANGED)) {
			TrackManager.getInstance().sendRefreshTrip();
		}
		else if (cmd.equals(CMD_VIR_CHANGED)) {
			VIRManager.getInstance().setStatus(STATUS_VIR_CHANGED);
		}
		else if (cmd.equals(CMD_LOCATIONS)) {
			TrackManager.getInstance().insertLocations(
					intent.getStringExtra("loc1"),
					intent.getStringExtra("loc2"),
					intent.getStringExtra("loc3"),
					intent.getStringExtra("loc4"),
					intent.getStringExtra("loc5")
					);
		} else if (cmd.equals(CMD_UNITODOMETER)) {
			// The reading arrives in an extra keyed by the command name itself.
			String strOdometer = intent.getStringExtra(CMD_UNITODOMETER);
			int odometer = TripManager.getInstance().getOdometer();
			// A reading of "0" is ignored. A non-numeric reading parses to 0 and then fails the
			// greater-than test. The odometer only moves forward: a stored 1200 with "1250"
			// becomes 1250, while "1100" leaves 1200.
			if (strOdometer.trim().equals("0"))
				return;
			int newOdometer = HashtableUtils.safeGetInt(strOdometer, 0);
			if (newOdometer > odometer)
				TripManager.getInstance().setOdometer(newOdometer);
			CCSLog.d("TrackReceiver", "odometer = " + odometer);
		}
	}

	public void sendGetGPS(Activity activity) {
		Intent intent = new Intent();
		intent.setAction("com.velterex.ccstrack.tripstatus");
    	intent.putExtra(PARAM_CMD, CMD_GPS);
    	activity.sendBroadcast(intent);
	}

	public void sendProlegNumber(String prolegNumber) {
		Intent intent = new Intent();
		intent.setAction("com.velterex.ccstrack.tripstatus");
    	intent.putExtra(PARAM_CMD, CMD_PROLEGNUMBER);
    	intent.putExtra(CMD_PROLEGNUMBER, prolegNumber);
    	// Sent through the application object, so unlike sendGetGPS this works without an
    	// activity.
    	CCSApplication.getApp().sendBroadcast(intent);
    	CCSLog.d("TrackReceiver", "sendProlegNumber: " + prolegNumber);
	}
}
