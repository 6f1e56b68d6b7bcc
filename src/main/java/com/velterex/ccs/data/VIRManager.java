/*
 * Keeps vehicle inspection reports (VIRVehicle) in memory for the current driver and mirrors them
 * to a serialized list on external storage. Current reports are split into pre-trip and post-trip
 * vectors. Defect records are held apart until sortDefect attaches them to reports with the same
 * VIRVehicleID. A second pair of vectors holds an earlier report for one vehicle. The local list
 * is loaded by readVirFromLocal, filtered into the trip vectors by sortLocalVir, and written back
 * by saveVirToLocal. Inserts and removals set isChanged and notify the listeners inherited from
 * DataStorage, and sendVIR turns one report into two XML events queued on the shared HTTP sender.
 */
package com.velterex.ccs.data;

import android.os.Environment;
import android.text.TextUtils;

import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.FileUtils;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class VIRManager extends DataStorage {

	/**
	 * Single shared instance, created by getInstance on its first call and reused for every later
	 * call.
	 */
	static VIRManager _instance = null;

	private Vector preTripVirList;
	private Vector postTripVirList;
	private Vector defectsVirList;
	/**
	 * Wrapper whose mLocalVirList vector is what gets serialized to virinspectionlist.obj.
	 * readVirFromLocal replaces the whole wrapper, so code holding the old wrapper or its vector
	 * will not see later contents.
	 */
	VirListLocal mLocalVirList;
	/**
	 * Filled by FindPreviousLocalVir or insertPreviousReport with an earlier report, kept apart
	 * from the current pre/post-trip vectors.
	 */
	private Vector previousTripVirList;
	private Vector previousDefectsVirList;

	private VIRManager() {
		super();
		preTripVirList = new Vector();
		postTripVirList = new Vector();
		defectsVirList = new Vector();
		mLocalVirList = new VirListLocal();
		previousTripVirList = new Vector();
		previousDefectsVirList = new Vector();
		// LoadFromDB only returns true, so the trip vectors start empty until reports are inserted
		// or sorted in from the local list.
		LoadFromDB();
	}

	/**
	 * The constructor is private, so this is the only way to obtain the manager.
	 */
	public static VIRManager getInstance() {
		if (_instance == null) {
			_instance = new VIRManager();
		}

		return _instance;
	}

	/**
	 * Serializes the whole wrapper rather than just the vector, which is what lets
	 * readVirFromLocal cast the stored object back to VirListLocal. The directory is created first
	 * so the file has a parent folder.
	 */
	public void saveVirToLocal() {
		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "radius"
				+ File.separator
				+ "VIR" + File.separator;
		FileUtils.createDirectory(SDCardRoot);
		String VirFile = SDCardRoot + "virinspectionlist.obj";
		saveObjectToExtFile(VirFile, mLocalVirList);
	}

	/**
	 * Static variant for callers holding their own VirListLocal. It writes the same file, so it
	 * overwrites whatever the instance last saved.
	 */
	public static void saveVirToLocal(VirListLocal vir) {

		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "radius"
				+ File.separator
				+ "VIR" + File.separator;
		FileUtils.createDirectory(SDCardRoot);
		String VirFile = SDCardRoot + "virinspectionlist.obj";
		saveObjectToExtFile(VirFile, vir);
	}

	/**
	 * Adds only to the persisted local list, not to the pre/post-trip vectors. The file on disk
	 * changes only on the next saveVirToLocal.
	 */
	public void insertLocalVir(Object vir) {
		isChanged = true;

		mLocalVirList.mLocalVirList.addElement(vir);
		callInsertListeners(vir);
	}

	/**
	 * fileName is appended to the VIR directory as given, so any separator in it leads into a
	 * subfolder.
	 */
	public static void saveVirReportToLocal(String fileName, Object vir) {

		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "radius"
				+ File.separator
				+ "VIR" + File.separator;
		FileUtils.createDirectory(SDCardRoot);
		String VirFile = SDCardRoot + fileName;
		saveObjectToExtFile(VirFile, vir);
	}

	/**
	 * Exceptions are printed and swallowed, so the caller never learns whether the delete worked.
	 */
	public static void deleteVirReportToLocal(String fileName) {
		try {
			String SDCardRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "radius"
					+ File.separator
					+ "VIR" + File.separator;

			String VirFile = SDCardRoot + fileName;
			FileUtils.deleteFile(VirFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns null when reading throws, otherwise whatever getObjectFromExtFile returned. The
	 * caller must cast the result itself.
	 */
	public Object readVirReportToLocal(String fileName) {
		try {
			String SDCardRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "radius"
					+ File.separator
					+ "VIR" + File.separator;

			String VirFile = SDCardRoot + fileName;
			return getObjectFromExtFile(VirFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	public static Object readVirListFromLocal() {
		try {
			String SDCardRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "radius"
					+ File.separator
					+ "VIR" + File.separator;

			String VirFile = SDCardRoot + "virinspectionlist.obj";
			return getObjectFromExtFile(VirFile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * The vector of the current wrapper is emptied first. Then one of three things happens. A
	 * successful read replaces the wrapper with the stored one. A null read deletes the file and
	 * uses an empty wrapper. An exception uses an empty wrapper but leaves the file in place.
	 */
	public void readVirFromLocal() {
		CCSLog.d("CCS", "readVirFromLocal");
		mLocalVirList.mLocalVirList.clear();
		try {
			String SDCardRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "radius"
					+ File.separator
					+ "VIR" + File.separator;

			String VirFile = SDCardRoot + "virinspectionlist.obj";
			Object data = getObjectFromExtFile(VirFile);

			if (data != null){
				CCSLog.d("CCS", "readVirFromLocal read data");
				mLocalVirList = (VirListLocal)data;
			} else {
				deleteLocalVirList();
				CCSLog.d("CCS", "readVirFromLocal read data is null");
				mLocalVirList = new VirListLocal();
			}
		} catch (Exception ex) {
			mLocalVirList = new VirListLocal();
			CCSLog.d("CCS", "readVirFromLocal exception:" + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Picks, among local reports not marked sendDelete whose vehicleNum matches ignoring case, the
	 * one with the largest VIRDate. Example: matching reports dated 100 and 250 leave only the 250
	 * report in previousTripVirList. Because previousTime starts at 0, a report with VIRDate 0 or
	 * less is never picked. The previous defects list is cleared but not refilled here.
	 */
	public void FindPreviousLocalVir(String vehicleNum) {
		VIRVehicle previous = null;
		previousTripVirList.clear();
		previousDefectsVirList.clear();

		long previousTime = 0;
		for (Enumeration vehicles = mLocalVirList.mLocalVirList.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());

			// Every local report needs a non-null vehicleNum here, or compareToIgnoreCase throws.
			if ((vehicle.vehicleNum.compareToIgnoreCase(vehicleNum) == 0)
					&& (!vehicle.sendDelete)) {
				if (vehicle.VIRDate > previousTime) {
					previous = vehicle;
					previousTime = vehicle.VIRDate;
				}
			} else {
				continue;
			}

		}

		if (previous != null) {
			previousTripVirList.addElement(previous);
		}
	}

	/**
	 * Checks only that the file exists, not that it can be deserialized.
	 */
	public static boolean isVirLocalListAvailable() {
		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "radius"
				+ File.separator
				+ "VIR" + File.separator;

		String VirFile = SDCardRoot + "virinspectionlist.obj";
		return FileUtils.isFileExisted(VirFile);
	}

	public static void deleteLocalVirList() {
		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ "radius"
				+ File.separator
				+ "VIR" + File.separator;

		String VirFile = SDCardRoot + "virinspectionlist.obj";
		FileUtils.deleteFile(VirFile);
	}

	/**
	 * Passes the state code unchanged to every registered listener, in registration order.
	 */
	public void setStatus(int state) {
		for (Enumeration e = _listeners.elements(); e.hasMoreElements();) {
			StorageListener listener = (StorageListener) (e.nextElement());
			listener.statusChanged(state);
		}
	}

	/**
	 * Collects distinct unit numbers from local reports not marked sendDelete. selectToday true
	 * keeps reports dated today and false keeps yesterday's, as UiUtils judges the date. Blank
	 * unit numbers are skipped. Duplicates are compared ignoring case after trimming, and the
	 * first spelling seen is kept. Example: " ab1" then "AB1" yields just "ab1".
	 */
	public List<String> getUnitList(boolean selectToday){
		List<String> unitList = new ArrayList();
		for (Enumeration vehicles = mLocalVirList.mLocalVirList.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());
			if (vehicle.sendDelete) {
				continue;
			}
			if (selectToday ? !UiUtils.isToday(vehicle) : !UiUtils.isYesterday(vehicle))
				continue;

			if (TextUtils.isEmpty(vehicle.vehicleNum)) {
				continue;
			}

			boolean existed = false;

			for (String vir: unitList) {
				// Entries in unitList are already trimmed, so trimming here lets " X1" match "X1".
				if (vehicle.vehicleNum.trim().equalsIgnoreCase(vir)) {
					existed = true;
					break;
				}
			}

			if (existed == false) {
				unitList.add(vehicle.vehicleNum.trim());
			}

		}

		return unitList;
	}

	/**
	 * Rebuilds both trip vectors from the local list. It keeps only reports of the configured
	 * driver (driverNumber compared ignoring case) that are not marked sendDelete. postTrip == 1
	 * goes to the post-trip list and any other value to the pre-trip list. Each insert sets
	 * isChanged and fires listeners. sortDefect only reaches reports present in the vectors when
	 * it runs, so it belongs after this.
	 */
	public void sortLocalVir(){
		preTripVirList.clear();
		postTripVirList.clear();
		// The lists are cleared before this check, so a missing local list leaves both trip lists
		// empty.
		if (mLocalVirList == null ||
				mLocalVirList.mLocalVirList == null)
			return;
		for (Enumeration vehicles = mLocalVirList.mLocalVirList.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());
			if (vehicle
					.driverNumber.compareToIgnoreCase(Configuration.getInstance().getDriverNum()) != 0) {
				continue;
			}

			if (vehicle.sendDelete) {
				continue;
			}

			if (vehicle.postTrip == 1) {
				insertPostTrip(vehicle);
			} else {
				insertPreTrip(vehicle);
			}
		}
	}

	/**
	 * Treats VIRLocalID as a UTC timestamp in the unit of DateUtilsEx.DAY. Integer division means
	 * a report must be at least eight whole days old to go; 7.9 days rounds down to 7 and is kept.
	 * Removals are collected first because removing from the Vector while enumerating it would
	 * shift elements and skip some. No listener is notified and nothing is saved to disk.
	 */
	public void cleanTimeoutVIR(){
		Vector removeVir = new Vector();

		for (Enumeration vehicles = mLocalVirList.mLocalVirList.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());

			long diff = DateUtilsEx.getUTCTime() - vehicle.VIRLocalID;
			long days = diff / DateUtilsEx.DAY;
			if (days > 7) {
				removeVir.add(vehicle);
			}
		}

		for (Enumeration vehicles = removeVir.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());

			mLocalVirList.mLocalVirList.remove(vehicle);
		}
	}

	/**
	 * callInsertListeners(null) serves as a plain change signal after a removal, as in the other
	 * remove methods.
	 */
	public void removeLocalVir(Object vir) {
		isChanged = true;

		mLocalVirList.mLocalVirList.removeElement(vir);
		callInsertListeners(null);
	}

	public boolean LoadFromDB() {
		return true;
	}

	protected long getStorageKey() {
		return 0;
	}

	protected String getStorageName() {
		return "vir";
	}

	/**
	 * Empties the current trip and defect vectors after the base cleanup. The previous-report
	 * vectors and the local list are kept; cleanPreviousReport clears the former.
	 */
	public void clean() {
		super.clean();
		preTripVirList.removeAllElements();
		postTripVirList.removeAllElements();
		defectsVirList.removeAllElements();
	}

	public void cleanPreviousReport() {
		previousTripVirList.removeAllElements();
		previousDefectsVirList.removeAllElements();
	}

	/**
	 * Casts to VIRVehicle, so any other type throws ClassCastException. postTrip == 1 chooses the
	 * post-trip list, and every other value goes to pre-trip.
	 */
	public void insert(Object vir) {
		if (((VIRVehicle) vir).postTrip == 1)
			insertPostTrip(vir);
		else
			insertPreTrip(vir);
	}

	
	public void insertPreviousReport(Object vir) {
		VIRVehicle vi = (VIRVehicle)vir;
		previousTripVirList.addElement(vi);
	}

	/**
	 * Defects stay unattached until sortDefect runs.
	 */
	public void insertDefect(Object defect) {
		defectsVirList.addElement(defect);
	}

	public void insertDefectPreviousReport(Object defect) {
		previousDefectsVirList.addElement(defect);
	}

	/**
	 * Appends each defect to every pre- and post-trip report whose VIRVehicleID matches ignoring
	 * case. Nothing checks a report's existing defects, so calling this twice appends each defect
	 * twice.
	 */
	public void sortDefect() {
		for (Enumeration defects = defectsVirList.elements(); defects
				.hasMoreElements();) {
			VIRDefect defect = (VIRDefect) (defects.nextElement());

			for (Enumeration vehicles = preTripVirList.elements(); vehicles
					.hasMoreElements();) {
				VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());

				if ((vehicle.VIRVehicleID
						.equalsIgnoreCase(defect.VIRVehicleID))) {
					vehicle.defects.add(defect);
				}
			}

			for (Enumeration vehicles = postTripVirList.elements(); vehicles
					.hasMoreElements();) {
				VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());

				if ((vehicle.VIRVehicleID
						.equalsIgnoreCase(defect.VIRVehicleID))) {
					vehicle.defects.add(defect);
				}
			}
		}
	}
	
	/**
	 * Replaces the local list's contents with all pre-trip reports followed by all post-trip
	 * reports. Nothing reaches disk until saveVirToLocal.
	 */
	public void saveServerToLocal() {
		mLocalVirList.mLocalVirList.clear();
		for (Enumeration vehicles = preTripVirList.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());
			mLocalVirList.mLocalVirList.add(vehicle);
		}
		
		for (Enumeration vehicles = postTripVirList.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());
			mLocalVirList.mLocalVirList.add(vehicle);
		}
	}

	public void sortPreviousReportDefect() {
		for (Enumeration defects = previousDefectsVirList.elements(); defects
				.hasMoreElements();) {
			VIRDefect defect = (VIRDefect) (defects.nextElement());

			for (Enumeration vehicles = previousTripVirList.elements(); vehicles
					.hasMoreElements();) {
				VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());
				if ((vehicle.VIRVehicleID
						.equalsIgnoreCase(defect.VIRVehicleID)))
					vehicle.defects.add(defect);
			}
		}
	}

	/**
	 * Pre-trip reports are searched first, so if both lists hold the same idTime, the pre-trip
	 * report is returned. Returns null when no report matches.
	 */
	public VIRVehicle find(long idTime) {
		for (Enumeration vehicles = preTripVirList.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());

			if (vehicle.idTime == idTime) {
				return vehicle;
			}
		}

		for (Enumeration vehicles = postTripVirList.elements(); vehicles
				.hasMoreElements();) {
			VIRVehicle vehicle = (VIRVehicle) (vehicles.nextElement());

			if (vehicle.idTime == idTime) {
				return vehicle;
			}
		}

		return null;

	}

	/**
	 * Returns a space followed by name="encoded value", ready to drop inside an XML start tag. An
	 * empty value yields an empty string, so the attribute is left out. A null value throws.
	 */
	public static String makeXmlParam(String paramName, String paramValue) {
		if (paramValue.length() > 0) {
			return " " + paramName + "=\""
					+ StringUtilitesEx.encodeXMLString(paramValue) + "\"";
		} else {
			return "";
		}
	}

	public boolean SaveToDB(VIRVehicle vehicle, String xmlData) {
		return true;
	}

	public void insertPreTrip(Object vehicle) {
		isChanged = true;

		preTripVirList.addElement(vehicle);
		callInsertListeners(vehicle);
	}

	public void insertPostTrip(Object vehicle) {
		isChanged = true;

		postTripVirList.addElement(vehicle);
		callInsertListeners(vehicle);
	}

	/**
	 * Both the inspector name and the driver name are built from the configured first and last
	 * name joined by a space. The report is inserted immediately, so it appears in the pre-trip
	 * list and listeners fire before it is returned.
	 */
	public VIRVehicle newReport(int type, String vehicleNumber) {
		VIRVehicle vi = new VIRVehicle();
		vi.type = type;
		vi.vehicleNum = vehicleNumber;
		vi.personInspectingName = Configuration.getInstance()
				.getDriverFirstName()
				+ " "
				+ Configuration.getInstance().getDriverLastName();
		vi.driverName = Configuration.getInstance().getDriverFirstName() + " "
				+ Configuration.getInstance().getDriverLastName();
		insertPreTrip(vi);
		return vi;
	}

	/**
	 * Derives the post-trip report from the given one via VIRVehicle.postTrip and adds only the
	 * new report, to the post-trip list.
	 */
	public VIRVehicle newPostReport(VIRVehicle vi) {
		VIRVehicle pvi = VIRVehicle.postTrip(vi);

		insertPostTrip(pvi);
		return pvi;
	}

	public VIRVehicle newPostReport(int type, String vehicleNumber) {
		VIRVehicle vi = new VIRVehicle();
		vi.type = type;
		vi.postTrip = 1;
		vi.vehicleNum = vehicleNumber;
		vi.personInspectingName = Configuration.getInstance()
				.getDriverFirstName()
				+ " "
				+ Configuration.getInstance().getDriverLastName();
		vi.driverName = Configuration.getInstance().getDriverFirstName() + " "
				+ Configuration.getInstance().getDriverLastName();
		insertPostTrip(vi);
		return vi;
	}

	/**
	 * A post-trip report is linked to its pre-trip report by parentId equal to the pre-trip DBId.
	 * The first match wins, and null means there is none.
	 */
	public VIRVehicle findPostTrip(VIRVehicle preTrip) {
		for (Enumeration postTrips = postTripVirList.elements(); postTrips
				.hasMoreElements();) {
			VIRVehicle postTrip = (VIRVehicle) (postTrips.nextElement());

			if (preTrip.DBId == postTrip.parentId) {
				return postTrip;
			}
		}
		return null;
	}

	/**
	 * Does nothing unless the post-trip report is signed (signed > 0). It marks the post-trip
	 * report finished, then marks finished the first report in v whose DBId equals its parentId,
	 * then notifies storage listeners once.
	 */
	public void proccessPostTrip(VIRVehicle postTrip) {
		if (postTrip.signed <= 0) {
			return;
		}

		postTrip.setFinished(1);
		for (Enumeration preTrips = v.elements(); preTrips.hasMoreElements();) {
			VIRVehicle preTrip = (VIRVehicle) (preTrips.nextElement());

			if (preTrip.DBId == postTrip.parentId) {
				preTrip.setFinished(1);
				break;
			}
		}

		notifyStorageChanged(null);
	}
	
	public int getPreTripCount() {
		return preTripVirList.size();
	}
	
	public int getPreviousReportTripCount() {
		return previousTripVirList.size();
	}

	public int getPostTripCount() {
		return postTripVirList.size();
	}

	/**
	 * Like the other index getters, n must lie in 0..count-1, or elementAt throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object getPreTrip(int n) {
		return preTripVirList.elementAt(n);
	}

	public Object getPreviousReport(int n) {
		return previousTripVirList.elementAt(n);
	}

	public Object getPostTrip(int n) {
		return postTripVirList.elementAt(n);
	}

	public void removePreTrip(int n) {
		isChanged = true;

		preTripVirList.removeElementAt(n);
		callInsertListeners(null);
	}

	public void removePostTrip(int n) {
		isChanged = true;

		postTripVirList.removeElementAt(n);
		callInsertListeners(null);
	}

	public void removePostTrip(Object vehicle) {
		isChanged = true;

		postTripVirList.removeElement(vehicle);
		callInsertListeners(null);
	}

	public void removePreTrip(Object vehicle) {
		isChanged = true;

		preTripVirList.removeElement(vehicle);
		callInsertListeners(null);
	}

	/**
	 * tripType 0 gives a StartVir record. 1 gives FinishVir, the only case that carries a
	 * duration. Any other value gives UpdateInspection. A trailer reports odometer "0" and a
	 * tractor its own odometer; other types set neither unit field nor odometer.
	 */
	public final TSRecord toTS(VIRVehicle vir, int tripType) {
		TSRecord ts = null;

		if (tripType == 0) {
			ts = new TSRecord(TSRecord.StartVir);
		} else if (tripType == 1) {
			ts = new TSRecord(TSRecord.FinishVir);
		} else {
			ts = new TSRecord(TSRecord.UpdateInspection);
		}

		if (tripType == 1) {
			ts.duration = vir.getDurationMillis();
		}

		ts.tsNotes = vir.remarks;
		ts.vehicleType = vir.type;
		ts.postTrip = vir.postTrip;
		ts.isVIRFinish = vir.signed;

		if (vir.type == VIRVehicle.TRAILER) {
			ts.trailerNum = vir.vehicleNum;
			ts.odometer = "0";
		} else if (vir.type == VIRVehicle.TRACTOR) {
			ts.orTractor = vir.vehicleNum;
			ts.odometer = vir.odometer;
		}

		ts.license = vir.license;
		ts.province = vir.province;

		ts.driver = vir.driverName;
		ts.inspector = vir.personInspectingName;
		ts.companyName = vir.companyName;
		ts.isVIRDefects = vir.isDefects ? 1 : 0;

		return ts;
	}

	/**
	 * Each report goes out at most once, because sent > 0 returns early. finishTime is stamped
	 * with the current UTC time before either event is built. The start event, built with
	 * generateXml(true), is queued as PTI1. After a one-second pause on the calling thread, the
	 * finish event, built with generateXml(false), is queued as PTI0. sent is set right after
	 * queuing, without checking the outcome of either sendQuery.
	 */
	public void sendVIR(VIRVehicle vir, String signImages) {
		if (vir.sent > 0) {
			CCSLog.d("CCS", "VIRManager: vehicle sent already");
			return;
		}

		vir.finishTime = DateUtilsEx.getUTCTime();
		TSRecord ts = null;
		ts = toTS(vir, 0);
		StringBuffer xmlData = new StringBuffer();
		xmlData.append(ts.generateQueryXml(false));
		xmlData.append(vir.generateXml(true, signImages));
		xmlData.append("\n</Event>");

		Hashtable params = new Hashtable();
		params.put("postxml", xmlData.toString());
		params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		NetCommand cmd = new NetCommand(HttpThread.getSenderInstance());
		cmd.sendQuery("PTI1", params);
		try {
			// Spaces the two queries one second apart. If interrupted, the error is logged and
			// emailed, and the second query still goes out.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			CCSLog.e("CCS.VIRManager", "sendVIR error:" + e.getMessage());
			UiUtils.sendEmail("Error information : VIRManager sendVIR");
		}

		ts = toTS(vir, 1);
		xmlData = new StringBuffer();
		xmlData.append(ts.generateQueryXml(false));
		xmlData.append(vir.generateXml(false, signImages));
		xmlData.append("\n</Event>");
		params = new Hashtable();
		params.put("postxml", xmlData.toString());
		params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		cmd = new NetCommand(HttpThread.getSenderInstance());
		cmd.sendQuery("PTI0", params);

		vir.sent = 1;

	}

	/**
	 * Marks every current pre- and post-trip report finished, then clean() empties the lists. No
	 * network call is made here.
	 */
	public void sendDayVIRs() {
		for (Enumeration items = preTripVirList.elements(); items
				.hasMoreElements();) {
			VIRVehicle item = (VIRVehicle) (items.nextElement());
			item.setFinished(1);
		}

		for (Enumeration items = postTripVirList.elements(); items
				.hasMoreElements();) {
			VIRVehicle item = (VIRVehicle) (items.nextElement());
			item.setFinished(1);
		}

		clean();
	}

	/**
	 * Checks both current trip lists ignoring case. A null unit throws.
	 */
	public boolean isExistedUnit(String unit) {
		for (Enumeration items = preTripVirList.elements(); items
				.hasMoreElements();) {
			VIRVehicle item = (VIRVehicle) (items.nextElement());
			if ((unit.equalsIgnoreCase(item.vehicleNum))) {
				return true;
			}
		}

		for (Enumeration items = postTripVirList.elements(); items
				.hasMoreElements();) {
			VIRVehicle item = (VIRVehicle) (items.nextElement());
			if ((unit.equalsIgnoreCase(item.vehicleNum))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when any current report has an empty inspector name. A null name would throw instead.
	 */
	public boolean needsSign() {
		for (Enumeration items = preTripVirList.elements(); items
				.hasMoreElements();) {
			VIRVehicle item = (VIRVehicle) (items.nextElement());

			if (item.personInspectingName.length() == 0) {
				return true;
			}
		}

		for (Enumeration items = postTripVirList.elements(); items
				.hasMoreElements();) {
			VIRVehicle item = (VIRVehicle) (items.nextElement());

			if (item.personInspectingName.length() == 0) {
				return true;
			}
		}

		return false;
	}
}
