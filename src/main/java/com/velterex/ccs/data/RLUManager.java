/*
 * Caches address lookups keyed by latitude and longitude strings in a singleton DataStorage and
 * sends new lookups to the server. Callers build request strings with buildAskString and pass them
 * to askLocations, or call askLastGPS for TrackManager's last position. Each request runs on a
 * fresh HttpThread. Results enter the cache through the insert overloads and are read back with
 * find.
 */
package com.velterex.ccs.data;

import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;
import java.util.Vector;

public class RLUManager extends DataStorage {

	static RLUManager _instance = null;
	
	public static RLUManager getInstance() {
		if(_instance == null)
			_instance = new RLUManager();
		return _instance;
	} // end of getInstance()
	
	/**
	 * For latitude "45.5" and longitude "-73.6" this yields "rlu=l:45.5;lo:-73.6".
	 */
	public static String buildAskString(String latitude, String longitude) {
		return "rlu=" + "l:"+latitude+";" + "lo:"+longitude;
	}
	
	public void askLocations(Vector<String> vLocations) {
		// An empty vector returns before any thread is created, so nothing is sent.
		if(vLocations.isEmpty()) return; 
		
		// Start a new thread and send request to server
		CCSLog.d("CCS.RLUManager.askLocations");
		HttpThread thread = HttpThread.newInstance();
		thread.setListener(new RLUManager.RLUNetDataListener());
		new NetCommand(thread).sendRLU(vLocations);
	} // end of askLocations()
	
	public void askLastGPS() {
		if(!TrackManager.getInstance().hasGPS()) {
			CCSLog.d("CCS.RLUManager.findLastGPS", "No current GPS.");
			return;
		}
		String lat = TrackManager.getInstance().getLastLat();
		String lon = TrackManager.getInstance().getLastLon();
		Vector<String> vLocations = new Vector<String>();
		vLocations.add(RLUManager.buildAskString(lat, lon));
		askLocations(vLocations);
	} // end of askLastGPS()
	
	/**
	 * Linear scan with exact string equality, so "45.50" does not match a stored "45.5"; returns
	 * null when no entry matches.
	 */
	public RLU find(String lat, String lon) {
		RLU rlu = null;
		for(int i=0; i<this.getCount(); i++) {
			rlu = (RLU)this.get(i);
			if(rlu.Latitude.equals(lat) && rlu.Longitude.equals(lon))
				return rlu;
		}
		return null;
	} // end of find()
	
	/**
	 * Leaves AdminDistrict and AdminDistrict2 at their empty defaults and, unlike the Hashtable
	 * overload, does not call notifyStorageChanged.
	 */
	public void insert(String Latitude, String Longitude, String AddressLine, 
					   String Locality, String Province, String CountryRegion, 
					   String FormattedAddress, String PostalCode) {
		RLU rlu = new RLU();
		rlu.Latitude = Latitude;
		rlu.Longitude = Longitude;
		rlu.CountryRegion = CountryRegion;
		rlu.Locality = Locality;
		rlu.FormattedAddress = FormattedAddress;
		rlu.Province = Province;
		rlu.AddressLine = AddressLine;
		rlu.PostalCode = PostalCode;
		this.insert(rlu);
		CCSLog.d("CCS.RLUManager.insert", "");
	} // end of insert()
	
	/**
	 * Reads all ten RLU fields from the table under their own names, then notifies storage
	 * observers.
	 */
	public void insert(Hashtable params) {
		RLU rlu = new RLU();
		rlu.Latitude = HashtableUtils.safeGetStr(params, "Latitude");
		rlu.Longitude = HashtableUtils.safeGetStr(params, "Longitude");
		rlu.AdminDistrict = HashtableUtils.safeGetStr(params, "AdminDistrict");
		rlu.AdminDistrict2 = HashtableUtils.safeGetStr(params, "AdminDistrict2");
		rlu.CountryRegion = HashtableUtils.safeGetStr(params, "CountryRegion");
		rlu.Locality = HashtableUtils.safeGetStr(params, "Locality");
		rlu.FormattedAddress = HashtableUtils.safeGetStr(params, "FormattedAddress");
		rlu.Province = HashtableUtils.safeGetStr(params, "Province");
		rlu.AddressLine = HashtableUtils.safeGetStr(params, "AddressLine");
        rlu.PostalCode = HashtableUtils.safeGetStr(params, "PostalCode");
		this.insert(rlu);
		CCSLog.d("CCS.RLUManager.insert", "");
		super.notifyStorageChanged(null);
	} // end of insert()
	
	@Override
	protected String getStorageName() {
		return "rlu";
	}
	
	/**
	 * Listener given to each request thread; it only logs connecting, error and parsed events and
	 * leaves the other callbacks empty.
	 */
	class RLUNetDataListener implements HttpThreadListener {
		
		public RLUNetDataListener() {
		}

		@Override
		public void connecting(String host) {
			CCSLog.d("CCS.RLUManager", "Connecting...");
		}
		@Override
		public void connected(String host, int port, String seesionId) {}
		@Override
		public void disconnected(String cause) {}
		@Override
		public void error(String error) {
			CCSLog.d("CCS.RLUManager", "ERROR:" + error);
		}
		@Override
		public void terminated() {
		}
		
		@Override
		public void parsed() {
			// Any exception here is logged and reported by email through UiUtils and is not
			// propagated.
			try {
				CCSLog.d("CCS.RLUManager", "Parsed");
			} catch(Exception error) {
				CCSLog.e("CCS.RLUManager", "Parsed error:"+error.getMessage());
				UiUtils.sendEmail("Error information : RLUNetDataListener");
			}
		} // end of parsed()
		
	} // end of RLUNetDataListener

} // end of RLUManager class
