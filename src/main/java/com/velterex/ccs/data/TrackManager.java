/*
 * Keeps the latest GPS location strings received by broadcast and returns them, tagged with the
 * active proleg number, as a GPS string and as latitude and longitude values. insertLocations
 * replaces the stored Vector v, which comes from DataStorage. The getters read only its first
 * entry and parse its ';'-separated "key:value" pieces. The class also runs one trip refresh
 * request at a time: sendRefreshTrip sets httpThread when a request starts, and the listener
 * clears it on disconnect, error or termination. When the reply parses, TripManager reloads the
 * trip and broadcasts the change, and the workflow is updated only if no error was reported.
 */
package com.velterex.ccs.data;

import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.util.Hashtable;
import java.util.Vector;

public class TrackManager extends DataStorage {
	static TrackManager _instance;
	
	/**
	 * Creates the shared instance on the first call; later calls return the same object.
	 */
	public static TrackManager getInstance() {
		if (_instance == null)
			_instance = new TrackManager();
        return _instance;
	}
	
	// Replaces the "pr:" part of a location string with the active proleg number
	private String insertProleg(String str) {
		String prolegNumber = TripManager.getInstance().getActiveProlegNumber();
		if (prolegNumber.length() == 0 || str.length() == 0)
			return str;
		
		StringBuffer newStr = new StringBuffer();
		
		// Everything from "pr:" onward is dropped and rebuilt, so with proleg "7",
		// "...;st:0||||||0;pr:" becomes "...;st:0||||||0;pr:7\n".
		int ipr = str.indexOf("pr:");
		if (ipr > 0) {
			newStr.append(str.substring(0, ipr));
		}
		newStr.append("pr:").append(prolegNumber).append("\n");
		CCSLog.d("TrackManager", "insertProleg loc: " + newStr.toString());
		return newStr.toString();
	}
	
    /**
     * Null or empty arguments are skipped and the rest are packed in order, so entry 0 is the
     * first non-empty one. Only loc4 and loc5 get the proleg inserted here, while entry 0 gets it
     * again when getGPSString reads it.
     */
    public void insertLocations(String loc1, String loc2, String loc3, String loc4, String loc5) {
        try {
            CCSLog.d("TrackManager", "insertLocations");
            int count = 0;
            Vector<String> locations = new Vector<String>();
            if (loc1 != null && !loc1.isEmpty()) {
                locations.addElement(loc1);
                CCSLog.d("TrackManager loc1", loc1);
                count++;
            }
            if (loc2 != null && !loc2.isEmpty()) {
                locations.addElement(loc2);
                CCSLog.d("TrackManager loc2", loc2);
                count++;
            }
            if (loc3 != null && !loc3.isEmpty()) {
                locations.addElement(loc3);
                CCSLog.d("TrackManager loc3", loc3);
                count++;
            }
            if (loc4 != null && !loc4.isEmpty()) {
            	String s = insertProleg(loc4);
                locations.addElement(s);
                CCSLog.d("TrackManager loc4", s);
                count++;
            }
            if (loc5 != null && !loc5.isEmpty()) {
            	String s = insertProleg(loc5);
                locations.addElement(s);
                CCSLog.d("TrackManager loc5", s);
                count++;
            }
            // When every argument is empty, v keeps the previous locations rather than being
            // cleared.
            if (count > 0) {
                v = locations;
            }
            CCSLog.d("TrackManager", "insertLocations DONE. Valid count:" + count);
        } catch (Exception e) {
            CCSLog.e("CCS.TrackManager", "insertLocations error:" + e.getMessage());
            UiUtils.sendEmail("Error information: TrackManager insertLocations");
        }
	}
	
    public String getGPSString() {
    	StringBuffer buf = new StringBuffer();
    	// With no stored location, the placeholder string is used, so callers always get a
    	// location line.
    	if (v.size() > 0) {
    		String s = insertProleg((String)v.elementAt(0));
    		buf.append(s).append("\n");
    	} else {
    		String s = getEmptyLocationString();
    		s = insertProleg(s);
    		buf.append(s).append("\n");
    	}
    	return buf.toString();
    }
    
    /**
     * Returns false only when nothing is stored or the first entry has no value for l or lo; a
     * stored entry with l:0 and lo:0 still counts as having GPS.
     */
    public boolean hasGPS() {
    	return !getLastLat().isEmpty() && !getLastLon().isEmpty();
    }
    
	@Override
	protected String getStorageName() {
		return "track";
	}
	
    public String getLastLat() {
    	if (v.size() == 0)
    		return "";
    	return getParam("l", (String)v.elementAt(0));
    }
    
    public String getLastLon() {
    	if (v.size() == 0)
    		return "";
    	return getParam("lo", (String)v.elementAt(0));
    }

    /**
     * The colon is part of the key, so asking for "l" never matches a "lo:" piece. For example, in
     * "l:45.1;lo:-73.5" the name "lo" returns "-73.5". The first matching piece wins, and a
     * missing key gives "".
     */
    private String getParam(String name, String s) {
    	Vector params = StringUtilitesEx.parseString(s, ';');
    	for (int i=0; i<params.size(); i++) {
    		String param = (String)params.elementAt(i);
    		String key = name + ":";
    		if (param.startsWith(key))
    			return param.substring(key.length());
    	}
    	return "";
    }
    
    /**
     * A new request starts only while httpThread is null; a call made while a request is pending
     * is dropped, not queued.
     */
    public void sendRefreshTrip() {
    	CCSLog.d("CCS.TripNetDataListener", "Trip Changed sendRefreshTrip");

		if (httpThread != null) {
			CCSLog.d("CCS.TripNetDataListener", "Current request to server not finished.");
			return;
		}
		
		httpThread = HttpThread.newInstance();
		httpThread.setListener(new TripNetDataListener());
		httpThread.setRecordsHandler(new TripRecordsHandler());
		NetCommand command = new NetCommand(httpThread);
		command.sendCommand("gettrip");
    }
	
	/**
	 * Set by sendRefreshTrip and reset to null by the listener's disconnected, error and
	 * terminated callbacks.
	 */
	HttpThread httpThread = null;
	
	// The trip is cleaned only once the reply's SYS record says OK, just before the new trip's
	// records; an error reply keeps it.
	class TripRecordsHandler extends RecordsHandler {
		@Override
		public boolean processSysRec(Hashtable fields) throws Exception {
			// Base processing runs first and its result is passed back unchanged; the status check
			// comes after it.
			boolean result = super.processSysRec(fields);
			if (sysRec.isStatusOK())
				TripManager.getInstance().cleanTrip();
			return result;
		}
	}
	
	class TripNetDataListener implements HttpThreadListener {
		/**
		 * A new listener is built for each request, so this flag covers a single request: error
		 * sets it and terminated reads it.
		 */
		private boolean mErrorFound = false;
		public TripNetDataListener() {
			
		}
		
		@Override
		public void connecting(String connectTo) {
			CCSLog.d("CCS.TripNetDataListener", "Connecting...");
		}

		@Override
		public void connected(String connectedTo, int responseCode, String responseMessage) {
			CCSLog.d("CCS.TripNetDataListener", "connected.");
		}

		@Override
		public void disconnected(String disconnectedFrom) {
			httpThread = null;
		}

		@Override
		public void error(String errMsg) {
			httpThread = null;
			
			CCSLog.d("CCS.TripNetDataListener", "ERROR:" + errMsg);
			mErrorFound = true;
		}

		@Override
		public void terminated() {
			httpThread = null;
			
			// The workflow update is skipped for a request that reported an error.
			if (!mErrorFound) {
				TripManager.getInstance().updateWorkFlow();
			}
		}

		@Override
		public void parsed() {
            try {
            	CCSLog.d("CCS.TripNetDataListener", "Parsed");
            	// The trip is reloaded before the changed flag is set and the broadcast is sent,
            	// so the notification follows the new data.
            	TripManager.getInstance().loadSyncFromTripChanged();
            	CCSLog.d("CCS.TripNetDataListener", "loadSync DONE");
            	TripManager.getInstance().setTripChanged(true);
            	TripManager.getInstance().notifyStorageChanged("Brocast_TripChanged");
            	CCSLog.d("CCS.TripNetDataListener", "notifyStorageChanged DONE");
            } catch (Exception e) {
            	CCSLog.e("CCS.TripNetDataListener", "refreshList Runnable error:" + e.getMessage());
            	UiUtils.sendEmail("Error information: TripNetDataListener refreshList");
            }
		}
		
	};
	
	/**
	 * Placeholder in the same ';'-separated format that getParam reads; it ends in an empty "pr:"
	 * that insertProleg fills in.
	 */
	public String getEmptyLocationString() {
		return "GPSFix=t:0;l:0;lo:0;c:0;s:0;a:0;v:N;st:0||||||0;pr:";
	}
}
