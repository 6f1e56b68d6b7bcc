/*
 * Holds the driver's current trip as a process-wide singleton: its stop list, via the inherited
 * storage, plus trip header values, commodities, workflow entries, damage reasons and the duty
 * status state machine. Stops and commodities arrive as hashtables and are wrapped into objects,
 * then grouped, looked up and marked arrived or completed as the driver works. Status changes
 * record start times, notify the inherited listeners and can start a polling break timer that
 * restores the earlier status once the estimate runs out. Trip header and status values persist to
 * shared preferences through save and are read back in loadSyncFromSignIn. Delivery work in
 * progress is serialized to files under the radius/deliver folder on external storage so it
 * survives a restart.
 */
package com.velterex.ccs.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.CCSApplication;
import com.velterex.ccs.R;
import com.velterex.ccs.data.objects.Commodity;
import com.velterex.ccs.data.objects.DamageItem;
import com.velterex.ccs.data.objects.DamageReason;
import com.velterex.ccs.data.objects.DamageReasonLocal;
import com.velterex.ccs.data.objects.PODLocal;
import com.velterex.ccs.data.objects.ScannedBarcodeLocal;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.data.objects.StopDeliveryLocal;
import com.velterex.ccs.data.objects.WorkFlow;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.FileUtils;
import com.velterex.ccs.utils.HashtableUtils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Extends the generic storage, so get, getCount, insert, insertAt, notifyStorageChanged and
 * _listeners here refer to the stop list this manager owns.
 */
public class TripManager extends DataStorage implements TrackInterface 
{
	/**
	 * Created lazily by getInstance and reused after that, so all screens share one trip state.
	 */
	static TripManager _instance;
	
	String tripNumber;
	String activeProlegNumber = "";
	String tripTractor = "";
	String tripTractorLicense = "";
	String terminalID = "";
	String tripTrailer = "";
	String tripTrailerLicense = "";
	/**
	 * Not reset by init; it is restored from preferences in loadSyncFromSignIn and written by
	 * save.
	 */
	String tripnotes;
    int tripID; 
    /**
     * Epoch milliseconds after the UTC conversion in setTrip or startDay; zero means the day has
     * not started, and dayStarted, tripExists and the sign-in sync all test against zero.
     */
    long tripStarted;
    long tripFinished;
    /**
     * Start time of the current interruption (break, fueling, delay, layover or activity);
     * getStatusTime and getBreakRest measure from it.
     */
    long breakStarted;
    public long loadStarted;
    /**
     * Planned break length in DateUtilsEx.MINUTE units; zero means no break timer is started.
     */
    int breakEstimation;
    
    /**
     * Every commodity of the trip in arrival order, filtered per stop by getStopCommodityOSD and
     * getCommodity.
     */
    Vector commodity = new Vector();
    /**
     * Workflow entries whose Action and WFType are copied onto matching stops by updateWorkFlow.
     */
    public Vector workFlow = new Vector();
    public Vector damageReason = new Vector();
    /**
     * File-backed copy of damageReason; saveDamageReasonLocal keeps the same Vector reference, so
     * later additions to damageReason also show in it.
     */
    public DamageReasonLocal mDamageReasonLocal = null;
    public ScannedBarcodeLocal mScannedBarcodeLocal = null;
    /**
     * Unlike the other local holders this one is created up front, so savePODLocal writes an empty
     * object if nothing was recorded.
     */
    public PODLocal mPODLocal = new PODLocal();
    
    /**
     * Values for status and statusPrev; they are stored as int, so any value from 0 to 9 can
     * travel through preferences unchanged.
     */
    public static final byte Status_NotLogged = 0;
    public static final byte Status_Logged = 1;
    public static final byte Status_Driving = 2;
    public static final byte Status_Delay = 3;
    public static final byte Status_Load = 4;
    public static final byte Status_UnLoad = 5;
    public static final byte Status_Break = 6;
    public static final byte Status_Fueling = 7;
    public static final byte Status_Layover = 8;
    public static final byte Status_Activity = 9;
    
    public static final String Brocast_TripChanged = "Brocast_TripChanged";
    
    // broadcast action for the break timer
	public static final String DELAY_TIMER_ACTION = "com.velterex.ccs.data.TripManager";
    
    /**
     * Status to return to when an interruption ends; setStatus fills it only when an interruption
     * status begins.
     */
    int status = Status_NotLogged;
    int statusPrev = Status_NotLogged;
    int odometer = 0;
    public TSRecord mPreviousTS;
    /**
     * Stays 0 until a pickup stop is completed in actionDone, after which getStatusName shows
     * driving instead of on duty.
     */
    int pickupLoaded = 0;
    
    private boolean mTripChanged = false;
    private boolean mTripUpdated = false;
    
    /**
     * Reports only whether the file exists; a file that fails to load is still reported as present
     * until readDamageReason deletes it.
     */
    public boolean isDamageReasonLocalValid() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
		return FileUtils.isFileExisted( rootPath + "damagereasoncode.obj" );
    }
    
    public void saveDamageReasonLocal() {
    	// An empty or missing list leaves any earlier file untouched rather than overwriting it
    	// with nothing.
    	if ((damageReason == null)||(damageReason.size() == 0)) {
    		return;
    	}
    	
    	if (mDamageReasonLocal == null) {
    		mDamageReasonLocal = new DamageReasonLocal();
    		mDamageReasonLocal.damageReason = new Vector();
    	}
    	
    	mDamageReasonLocal.damageReason = damageReason;
    	
    	mDamageReasonLocal.saveTime = System.currentTimeMillis();
    	
		// Each folder level is created in turn so the write works on a fresh device where neither
		// radius nor deliver exists yet.
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius";
		FileUtils.createDirectory(rootPath);
		rootPath = rootPath + File.separator+"deliver";
		FileUtils.createDirectory(rootPath);
		rootPath += File.separator;    
    	
    	saveObjectToExtFile ( rootPath+ "damagereasoncode.obj", mDamageReasonLocal );
    }
    
    /**
     * Replaces damageReason only when the file holds a non-null list, so downloaded reasons
     * survive a file with an empty holder; exceptions, including a failed cast, are printed and
     * swallowed.
     */
    public void readDamageReason() {
    	try  {
    		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
 	       Object obj =  getObjectFromExtFile(rootPath+ "damagereasoncode.obj");
 	       if (obj != null) {
 	    	   mDamageReasonLocal = (DamageReasonLocal) obj;
 	    	   if (mDamageReasonLocal.damageReason != null) {
 	    		   damageReason = mDamageReasonLocal.damageReason;  
 	    	   }
 	           
 	       } else {
 	    	   // A file that yields no object is removed so isDamageReasonLocalValid stops
 	    	   // reporting it.
 	    	   FileUtils.deleteFile ( rootPath + "damagereasoncode.obj" );
 	       }
 	       
 	    } catch (Exception e) {
 	       e.printStackTrace();
 	    }
    }
    
    public StopDeliveryLocal mStopDeliveryLocal;
    /**
     * Always replaces the holder, discarding any unsaved delivery state.
     */
    public void createStopDeliverLocal() {
    	mStopDeliveryLocal = new StopDeliveryLocal();
    }
    
    public boolean isStopDeliveryLocalValid() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
		return FileUtils.isFileExisted( rootPath + "stopdeliver.obj" );
    }
    
    public void deleteStopDeliveryLocal() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
    	FileUtils.deleteFile ( rootPath + "stopdeliver.obj" );
    }
    
    public void saveStopDeliveryLocal() {
    	// Nothing is written until createStopDeliverLocal or readStopDeliveryLocal has set the
    	// holder.
    	if (mStopDeliveryLocal == null) {
    		return;
    	}
    	
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius";
		FileUtils.createDirectory(rootPath);
		rootPath = rootPath + File.separator+"deliver";
		FileUtils.createDirectory(rootPath);
		rootPath += File.separator;    
    	
    	saveObjectToExtFile ( rootPath+ "stopdeliver.obj", mStopDeliveryLocal );
    }
    
    /**
     * Same recovery pattern as readDamageReason: a readable file replaces the holder, an
     * unreadable one is deleted, and any exception leaves the holder as it was.
     */
    public void readStopDeliveryLocal() {
    	try  {
    		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
 	       Object obj =  getObjectFromExtFile(rootPath+ "stopdeliver.obj");
 	       if (obj != null) {
 	    	   mStopDeliveryLocal = (StopDeliveryLocal) obj;
 	       } else {
 	    		FileUtils.deleteFile ( rootPath + "stopdeliver.obj" );
 	       }
 	       
 	    } catch (Exception e) {
 	       e.printStackTrace();
 	    }
    }
    
    /**
     * Creates the holder only once, so repeated calls keep barcodes already scanned.
     */
    public void createScannedBarcodeLocal() {
    	if (mScannedBarcodeLocal == null) {
	    	mScannedBarcodeLocal = new ScannedBarcodeLocal();
	    	mScannedBarcodeLocal.mScanndBarcode = new Vector();
    	}
    }
    
    public boolean isScannedBarcodeLocalValid() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
		return FileUtils.isFileExisted( rootPath + "scannedbarcode.obj" );
    }
    
    public void deleteBarcodeLocal() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
    	FileUtils.deleteFile ( rootPath + "scannedbarcode.obj" );
    }
    
    public void saveScannedBarcodeLocal() {
    	if (mScannedBarcodeLocal == null) {
    		return;
    	}
    	
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius";
		FileUtils.createDirectory(rootPath);
		rootPath = rootPath + File.separator+"deliver";
		FileUtils.createDirectory(rootPath);
		rootPath += File.separator;    
    	
    	saveObjectToExtFile ( rootPath+ "scannedbarcode.obj", mScannedBarcodeLocal );
    }
    
    public void readScannedBarcodeLocal() {
    	try  {
    		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
 	       Object obj =  getObjectFromExtFile(rootPath+ "scannedbarcode.obj");
 	       if (obj != null) {
 	    	   mScannedBarcodeLocal = (ScannedBarcodeLocal) obj;
 	       } else {
 	    		FileUtils.deleteFile ( rootPath + "scannedbarcode.obj" );
 	       }
 	       
 	    } catch (Exception e) {
 	       e.printStackTrace();
 	    }
    }
    
    /**
     * True when the damage folder holds at least one entry, meaning saved damage items are still
     * waiting to be processed.
     */
    public boolean isDamageItemValid() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator + "damage" + File.separator;
    	if (!FileUtils.isEmptyFolder(rootPath)) {
    		return true;
    	}
    	return false;
    }
    
    public boolean isDeliverReasonCodeValid() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
		return FileUtils.isFileExisted( rootPath + "deliverreasoncode.obj" );
    }
    
    /**
     * Overwrites the single reason code file; a null argument leaves the existing file in place.
     */
    public void saveDeliveryReasonCode(DeliverReasonCodeListLocal local) {
    	if (local == null) {
    		return;
    	}
    	
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius";
		FileUtils.createDirectory(rootPath);
		rootPath = rootPath + File.separator+"deliver";
		FileUtils.createDirectory(rootPath);
		rootPath += File.separator;
		
		saveObjectToExtFile(rootPath+ "deliverreasoncode.obj", local);
    }
    
    /**
     * Returns null both when the file yields nothing and when reading or casting throws; the
     * context argument is not used here.
     */
    public DeliverReasonCodeListLocal readDeliveryReasonCode(Context context) {
    	try  {
   		 String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
   	      Object obj =  getObjectFromExtFile(rootPath+ "deliverreasoncode.obj");
   	      if (obj != null) {
   	    	  return (DeliverReasonCodeListLocal) obj;
   	      }
   	    } catch (Exception e) {
   	      e.printStackTrace();
   	    }
    	return null;
    }
    
    public void deleteDamageItems() {
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator+"damage" + File.separator;
		FileUtils.deleteFilesInFolder(rootPath);
    }
    
    /**
     * Builds the same file name as saveOneDamageItemLocal, so the timeStamp passed must match the
     * one used when saving.
     */
    public void deleteOneDamageItemLocal(DamageItem item, String timeStamp) {
    	if (item == null) {
    		return;
    	}
    	
    	// Example: stop 12, barcode "A B*1", timestamp "100" gives "12_A B*1_100.obj", which the
    	// replacements below reduce to "12_AB1_100.obj".
    	String name = item.mStopID +"_" + item.mBarcode + "_" + timeStamp + ".obj";
    	// Spaces, asterisks, pipes and both slash kinds are stripped so barcode text cannot add
    	// folder levels or awkward characters to the file name.
    	name = name.replace(" ", "");
    	name = name.replace("*", "");
    	name = name.replace("|", "");
    	name = name.replace("\\", "");
    	name = name.replace("/", "");
    	
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius";
		rootPath = rootPath + File.separator+"deliver";
		rootPath += File.separator+"damage" +File.separator;
		
		if (FileUtils.isFileExisted(rootPath + name)) {
			FileUtils.deleteFile(rootPath + name);
		}
    }
    
    /**
     * Writes one file per stop, barcode and timestamp under radius/deliver/damage; saving the same
     * three values again overwrites the earlier file.
     */
    public void saveOneDamageItemLocal(DamageItem item,  String timeStamp) {
    	if (item == null) {
    		return;
    	}
    	
    	String name = item.mStopID +"_" + item.mBarcode + "_" + timeStamp + ".obj";
    	name = name.replace(" ", "");
    	name = name.replace("*", "");
    	name = name.replace("|", "");
    	name = name.replace("\\", "");
    	name = name.replace("/", "");
    	
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius";
		FileUtils.createDirectory(rootPath);
		rootPath = rootPath + File.separator+"deliver";
		FileUtils.createDirectory(rootPath);
		rootPath += File.separator+"damage" +File.separator;
		FileUtils.createDirectory(rootPath);
		
		// The full path is stored on the item before it is written, so the saved object carries
		// its own file location.
		item.mFileName = rootPath + name;
		 
		saveObjectToExtFile(rootPath + name, item);
    }
    
    /**
     * Returns the first file listed in the damage folder, with no set order, so callers must
     * delete or rename that file before reading the next one.
     */
    public DamageItem readOneDamageItemLocal() {
    	try  {
    		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator +
    					"radius" + File.separator+"deliver" + File.separator +"damage" + File.separator;
    		
    		File path = new File ( rootPath ); 
	    	File[] files = path.listFiles();
	    	// A missing folder yields a null array from listFiles, handled the same as an empty
	    	// folder.
	    	if (files == null || files.length == 0) {
	    		return null;
	    	} else {
	    		Object obj = getObjectFromExtFile(rootPath + files[0].getName());
	  	       if (obj != null) {
	  	    	   DamageItem mdamageItem = (DamageItem) obj;
	  	    	   mdamageItem.mFileName = rootPath + files[0].getName();
	  	    	   return mdamageItem;
	  	       }  else {
	  	    	   // An unreadable file is deleted and the scan repeats, so each bad file costs
	  	    	   // one recursive call until a good item is found or the folder is empty.
	  	    	   FileUtils.deleteFile(rootPath + files[0].getName());
	  	    	   return readOneDamageItemLocal();
	  	       }
	    	}
 	       
 	    } catch (Exception e) {
 	       e.printStackTrace();
 	       return null;
 	    }
    }
    
    /**
     * Always replaces the holder with a fresh one, discarding unsaved proof of delivery data.
     */
    public void createPODLocal() {
    	mPODLocal = new PODLocal();
    }
    
    public boolean isPODLocalValid() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
		return FileUtils.isFileExisted( rootPath + "pod.obj" );
    }
    
    public void deletePODLocal() {
    	String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
    	FileUtils.deleteFile ( rootPath + "pod.obj" );
    }
    
    public void savePODLocal() {
    	if (mPODLocal == null) {
    		return;
    	}
    	
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius";
		FileUtils.createDirectory(rootPath);
		rootPath = rootPath + File.separator+"deliver";
		FileUtils.createDirectory(rootPath);
		rootPath += File.separator;    
    	
    	saveObjectToExtFile ( rootPath+ "pod.obj", mPODLocal );
    }
    
    /**
     * Unlike the other readers, a file that yields nothing is kept, and the current holder stays
     * as it was.
     */
    public void readPODLocal() {
    	try  {
    		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+ File.separator+"radius" + File.separator+"deliver" + File.separator;
 	       Object obj =  getObjectFromExtFile(rootPath+ "pod.obj");
 	       if (obj != null) {
 	    	   mPODLocal = (PODLocal) obj;
 	       }
 	       
 	    } catch (Exception e) {
 	       e.printStackTrace();
 	    }
    }
    
    /**
     * Not synchronized; the first caller creates the instance and every later call returns it.
     */
    public static TripManager getInstance() 
    {
		if(_instance == null) 
		    _instance = new TripManager();

        return _instance;
    }


    private TripManager()
    {
    	super();
		init();
    }
    
    /**
     * Resets the trip number, tractor, times, counters and lists, but leaves status, statusPrev,
     * trailer values, trip notes and breakEstimation as they were.
     */
    private void init() 
    {
    	tripNumber = "";
		tripTractor = "";
		tripTractorLicense = "";
		tripStarted=0;
		tripFinished=0;
		breakStarted=0;
		loadStarted=0;
		pickupLoaded=0;
		odometer=0;
		tripID = 0;
		activeProlegNumber = "";
		terminalID = "";
		commodity = new Vector();
		workFlow = new Vector();
		damageReason = new Vector();
		CCSLog.d("TripManager.init");
	}
    
	/* (non-Javadoc)
	 * @see com.velterex.ccs.data.DataStorage#getStorageName()
	 */
    @Override
    protected String getStorageName()
    {
    	return Configuration.StorageName;
    }
    
    /**
     * A fixed key of zero, so the stop list always lives under one storage entry.
     */
    protected long getStorageKey()
    {
    	return 0;
    }
	
    /**
     * cleans all storage
     */
	public void clean()
    {
		CCSLog.d("TripManager.clean");
		super.clean();
		init();
    }

	/**
     * clean everything except time sheet
     */
	public void cleanTrip()
    {
		CCSLog.d("TripManager.clean");
		super.clean();
		
		commodity = new Vector();
		workFlow = new Vector();
		damageReason = new Vector();

		CCSLog.d("TripManager.cleanTrip");
    }

	/**
	 * get 1 only stop from same customer
	 * @return
	 */
	public Vector getConsolidatedList()
	{
		Vector v = new Vector();

		for (int i = 0; i < getCount(); i++)
		{
			Stop item = (Stop) get(i);

			boolean bAdd = true;
			for (int j = 0; j < v.size(); j++)
			{
				Stop consItem = (Stop) v.elementAt(j);
				// Both the pickup flag and the ID must match for a stop to count as a duplicate.
				if ((consItem.isPickup() == item.isPickup())
						&& (consItem.getID().equals(item.getID())))
				{
					// already there
					bAdd = false;
					break;
				}
			}

			if (bAdd)
				v.addElement(item);

		}

		return v;
	}
	

	/**
	 * get 1 only stop from same customer
	 * @return
	 */
	public Vector getConsolidatedList(boolean hideCompleted)
	{
		Vector v = new Vector();

		for (int i = 0; i < getCount(); i++)
		{
			Stop item = (Stop) get(i);

			boolean bAdd = true;
			for (int j = 0; j < v.size(); j++)
			{
				Stop consItem = (Stop) v.elementAt(j);
				if ((consItem.isPickup() == item.isPickup())
						&& (consItem.getID().equals(item.getID())))
				{
					// already there
					bAdd = false;
					break;
				}
			}
			
			if (bAdd) {
				// The status text is compared ignoring case, so "complete" is hidden as well.
				if (item.getStopStatus().equalsIgnoreCase("COMPLETE") && hideCompleted) {
					
				}  else {
					v.addElement(item);
				}
				
			}

		}
		return v;
	}
	

	public void addCommodity(Hashtable hashItem)
	{
		commodity.add(new Commodity(hashItem));
	}
	
	public void addStopWorkFlow(Hashtable hashItem)
	{
		workFlow.add(new WorkFlow(hashItem));
	}
	
	public void addDamageReason(Hashtable hashItem) {
		damageReason.add(new DamageReason(hashItem));
	}
	
	/**
	 * The trip changed and trip updated flags are only stored here; callers set and read them.
	 */
	public void setTripChanged(boolean val) {
		mTripChanged = val;
	}
	
	public boolean getTripChanged() {
		return mTripChanged;
	}
	
	public Vector getDamageReason() {
		return damageReason;
	}
	
	public void setTripUpdated(boolean val) {
		mTripUpdated = val;
	}
	
	public boolean getTripUpdated() {
		return mTripUpdated;
	}
	
	/**
	 * Creates a StartDay record on first use so callers such as setStatusPrevPostponed never get
	 * null.
	 */
	public TSRecord getPreviousTS() {
		if (mPreviousTS == null) {
			mPreviousTS = new TSRecord(TSRecord.StartDay);
		}
		return mPreviousTS;
	}
	
	/**
	 * Filters by exact, case-sensitive stop ID match and returns the commodity objects themselves,
	 * not copies.
	 */
	public Vector getStopCommodityOSD(String stopID)
	{
		Vector v = new Vector();
		for (int i = 0; i < commodity.size(); i++)
		{
			Commodity item = (Commodity) commodity.elementAt(i);
			if (item.StopID.equals(stopID))
				v.add(commodity.elementAt(i));
		}
		
		return v;
	}
	
	/**
	 * Despite the name it returns the first commodity whose barcode matches ignoring case, or null
	 * when none does.
	 */
	public Commodity isItemInCommodities(String barcodeNumber) {
		for (int i = 0; i < commodity.size(); i++) {
			Commodity item = (Commodity) commodity.elementAt(i);
			if (item.BarcodeNumber.equalsIgnoreCase(barcodeNumber)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Returns true if at least one workflow entry matched a stop; the match on stop ID ignores
	 * case, and a later entry for the same stop overwrites the values set by an earlier one.
	 */
	public boolean updateWorkFlow() {
		Boolean ret  = false;
		if (workFlow == null) {
			return ret;
		}
		for (int i = 0; i<workFlow.size(); i++) {
			WorkFlow item  = (WorkFlow)workFlow.elementAt(i);
			for (int j = 0; j<getCount(); j++) {
				Stop stop = (Stop)get(j);
				if (item.StopID.equalsIgnoreCase(stop.stopID)) {
					stop.Action = item.getAction();
					stop.WFType = item.getWFType();
					ret = true;
				}
				
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns a Vector of Vectors: the stop's commodities of the requested kind, grouped by
	 * probill number and BOL together.
	 */
	public Vector getCommodity(String stopID, boolean isPickup)
	{
		Vector all = new Vector();
		
		Vector v = new Vector();
		for (int i = 0; i < commodity.size(); i++)
		{
			Commodity comm = (Commodity) commodity.elementAt(i);
			
			if (comm.StopID.equals(stopID))
			{
				if (comm.isPickup() == isPickup)
					v.add(comm);
			}
		}
		
		// group by probill and BOL

		while (v.size() > 0)
		{
			Vector pro = new Vector();
			Commodity first = (Commodity) v.elementAt(0);
			int i = 0;
			while (i < v.size())
			{
				Commodity item = (Commodity) v.elementAt(i);
				if (item.ProbillNumber.equals(first.ProbillNumber) 
						&& item.BOL.equals(first.BOL)
						)
				{
					pro.addElement(item);
					// The index is not advanced after a removal because the next element shifts
					// into position i.
					v.removeElement(item);
				}
				else
					i++;
			}

			all.addElement(pro);
		}

		return all;
	}
	
	/**
	 * A trip exists when stops are loaded and no finish time is set; it does not require the day
	 * to have started.
	 */
	public boolean tripExists()
	{
		return getCount() > 0 && tripFinished == 0;
	}

	/**
	 * Only this and finishDay save on their own; setStatus by itself does not persist the new
	 * status.
	 */
	public void startDay()
	{
		CCSLog.d("TripManager.startDay");
		tripStarted = DateUtilsEx.getUTCTime();
		setStatus(Status_Driving);
		save();
	}

	/**
	 * Leaves tripStarted and tripFinished untouched, so dayStarted can still be true after the day
	 * is finished here.
	 */
	public void finishDay()
	{
		CCSLog.d("TripManager.finishDay");
		TimesheetManager.getInstance().setRevisedChanged(false);
		setStatus(Status_NotLogged);
		odometer = 0;
		setActiveProlegNumber("");
		save();
	}
	
	public boolean isTripping()
	{
		return tripExists() && dayStarted();
	}

	public boolean isLogged()
	{
		return status != Status_NotLogged;
	}

	public boolean isLoadingUnloading()
	{
		return status == Status_Load || status == Status_UnLoad;
	}

	public boolean dayStarted()
	{
		return tripStarted > 0;
	}

	public boolean dayFinished()
	{
		return tripFinished > 0;
	}

	public long getTripStarted()
	{
		return tripStarted;
	}

	public long getTripFinished()
	{
		return tripFinished;
	}

	/**
	 * Falls back to an empty proleg number when the stop number is unknown, and notifies listeners
	 * with a null item in either case.
	 */
	public void setActiveStopNumber(String stopNumber)
	{
		Stop stop = getStopByNum(stopNumber);
		if (stop != null)
			setActiveProlegNumber(stop.prolegNumber);
		else {
			setActiveProlegNumber("");
		}
		notifyStorageChanged(null);
	}

	public String getActiveProlegNumber()
	{
		return activeProlegNumber;
	}
	
	/**
	 * The new value goes to the tracking receiver at once, even when it is empty.
	 */
	public void setActiveProlegNumber(String val)
	{
		activeProlegNumber = val;
		
		TrackReceiver.getInstance().sendProlegNumber ( val );
	}

	/**
	 * The estimate is stored before setStatus so the timer started afterwards reads it through
	 * getBreakRest.
	 */
	public void setStatusDelay(int statusDelay, int breakEstimation)
	{
		CCSLog.d("TripManager.setStatusDelay " +statusDelay + " " +breakEstimation);
		this.breakEstimation = breakEstimation;
		
		setStatus(statusDelay);
		
		if (this.breakEstimation > 0)
			startBreakTimer();
	}

	/**
	 * Interruption statuses stamp breakStarted and remember the status being left; load and unload
	 * stamp loadStarted. Moving from one interruption straight into another records the first
	 * interruption as the status to return to.
	 */
	public void setStatus(int newStatus)
	{
		CCSLog.d("TripManager.setStatus " + newStatus);
		
		if (newStatus == Status_Break || 
				newStatus == Status_Fueling || 
				newStatus == Status_Delay || 
				newStatus == Status_Layover || 
				newStatus == Status_Activity)
		{
			breakStarted = DateUtilsEx.getUTCTime();
			statusPrev = status;
		}

		if (newStatus == Status_Load || newStatus == Status_UnLoad)
		{
			loadStarted = DateUtilsEx.getUTCTime();
		}

		status = newStatus;

		// Listeners are told the new status every time, even when it equals the old one.
		Enumeration e = _listeners.elements();
		while (e.hasMoreElements())
			((StorageListener) e.nextElement()).statusChanged(status);

	}

	/**
	 * The postponed path also reports the end of fueling or activity to the server; the direct
	 * path only restores statusPrev. Both save.
	 */
	public void setStatusPrev(boolean postponed)
	{
		CCSLog.d("TripManager.setStatusPrev " + statusPrev);

		if (postponed)
			setStatusPrevPostponed(DateUtilsEx.getUTCTime());
		else
			status = statusPrev;

		save();
	}

	/**
	 * When previous is zero it is set to the planned end, breakStarted plus the estimate in
	 * minutes. The durations sent below are always measured up to the current time.
	 */
	public void setStatusPrevPostponed(long previous)
	{
		CCSLog.d("TripManager.setStatusPrev(finishTime) " + previous);

		if (previous == 0)
		{
			previous = getBreakStarted();
			previous += getBreakEstimation() * DateUtilsEx.MINUTE;
		}
		
		// Fueling and activity are the only interruptions that send a finishing timesheet record;
		// breaks, delays and layovers just return to statusPrev.
		if ( status == Status_Fueling )
		{
			TSRecord t = new TSRecord(TSRecord.FinishFueling);
			t.duration = DateUtilsEx.getUTCTime() - breakStarted;
			
			Hashtable h = new Hashtable();
	        h.put("TimesheetID", Configuration.getInstance().TimeSheetID);            
	        h.put("postxml", t.generateQueryXml(true));            
	        NetCommand cmd = new NetCommand(HttpThread.getSenderInstance());
	        cmd.sendQuery("FUEL0", h);
		}else if (status == Status_Activity ){
			TSRecord t = new TSRecord(TSRecord.FinishACT);
			t.duration = DateUtilsEx.getUTCTime() - breakStarted;
			
			// Notes and activity name are carried over only when the last recorded timesheet entry
			// started this activity.
			if (TripManager.getInstance().getPreviousTS().activity == TSRecord.StartACT){
				t.tsNotes =  TripManager.getInstance().getPreviousTS().tsNotes;
				t.driverActivityName = TripManager.getInstance().getPreviousTS().driverActivityName;
			}
			
			Hashtable h = new Hashtable();
	        h.put("TimesheetID", Configuration.getInstance().TimeSheetID);            
	        h.put("postxml", t.generateQueryXml(true));            
	        NetCommand cmd = new NetCommand(HttpThread.getSenderInstance());
	        cmd.sendQuery("ACT0", h);
		}

		// Restores the status without notifying listeners or saving; setStatusPrev does the
		// saving.
		status = statusPrev;
	}

	public int getStatus()
	{
		return status;
	}

	public int getStatusPrev()
	{
		return statusPrev;
	}
	
	/**
	 * Several statuses share the on duty label; driving shows as on duty until a pickup has been
	 * completed.
	 */
	public String getStatusName()
	{
		if (status == Status_NotLogged)
			return CCSApplication.getApp().getString(R.string.status_on_duty);
		else if (status == Status_Logged)
			return CCSApplication.getApp().getString(R.string.status_signed_in);
		else if (status == Status_Driving)
		{
			if ( pickupLoaded > 0 )
				return CCSApplication.getApp().getString(R.string.status_driving);
			else
				return CCSApplication.getApp().getString(R.string.status_on_duty);
		}else if (status == Status_Delay)
			return CCSApplication.getApp().getString(R.string.status_delay);
		else if (status == Status_Load)
			return CCSApplication.getApp().getString(R.string.status_pick_up);
		else if (status == Status_UnLoad)
			return CCSApplication.getApp().getString(R.string.status_delivery);
		else if (status == Status_Break)
			return CCSApplication.getApp().getString(R.string.label_break);
		else if ( status == Status_Fueling )
			return CCSApplication.getApp().getString(R.string.status_fueling);
		else if ( status == Status_Layover )
			return CCSApplication.getApp().getString(R.string.status_lay_over);
		else if ( status == Status_Activity )
			return CCSApplication.getApp().getString(R.string.status_on_duty);
		
		return "";
	}

	/**
	 * Elapsed time is counted from the day start while driving, from loadStarted while loading or
	 * unloading, and from breakStarted for every interruption.
	 */
	public String getStatusTime()
	{
		// if logging return 00:00
		if (status == Status_NotLogged || status == Status_Logged)
			return "00:00";
		
		long time = breakStarted;
		if (status == Status_Driving)
			time = tripStarted;
		else if (status == Status_Load || status == Status_UnLoad)
			time = loadStarted;

		return DateUtilsEx.toHHMM(DateUtilsEx.getUTCTime()-time);
	}

	/**
	 * Fills fixed sample values and opens a timesheet for them without loading any stops.
	 */
	public void setTripTest()
	{
		tripNumber = "TST111";
		tripID = 1;

		tripTractor = "TRAC1";
		tripTractorLicense = "TRACLIC1";

		terminalID = "TERM1";

		// time sheet log
		TimesheetManager.getInstance().newTrip(tripNumber, tripID);
	}

	/**
	 * The notify argument is not used here. Trip number, ID, terminal and times are always
	 * replaced, while tractor and trailer values are filled only when still empty, so values
	 * already entered on the device are kept.
	 */
	public void setTrip(Hashtable h, boolean notify)
	{
		tripNumber = HashtableUtils.safeGetStr(h, "TripNumber");
		tripID = HashtableUtils.safeGetInt(h, "TripID");
		
		if ( tripTractor == null || tripTractor.length() == 0 )
			tripTractor = HashtableUtils.safeGetStr(h, "TractorNumber");
		
		if ( tripTractorLicense == null || tripTractorLicense.length() == 0)
			tripTractorLicense = HashtableUtils.safeGetStr(h, "TractorLicense");
		
		if ( tripTrailer == null || tripTrailer.length() == 0 )
			tripTrailer = HashtableUtils.safeGetStr(h, "TrailerNumber");
		
		if ( tripTrailerLicense == null || tripTrailerLicense.length() == 0)
			tripTrailerLicense = HashtableUtils.safeGetStr(h, "TrailerLicense");
		
		terminalID = HashtableUtils.safeGetStr(h, "terminalID");
		
		tripStarted = HashtableUtils.safeGetLong(h, "SDTime");
		// The server sends seconds; for example 90 becomes 90000 milliseconds before the UTC
		// conversion, and zero stays zero so the day still reads as not started.
		if (tripStarted > 0){
			tripStarted = tripStarted * 1000;
			tripStarted = DateUtilsEx.toUTCTime(tripStarted);
		}
		
		tripFinished = HashtableUtils.safeGetLong(h, "FDTime");
		if (tripFinished > 0){
			tripFinished = tripFinished * 1000;
			tripFinished = DateUtilsEx.toUTCTime(tripFinished);
		}
		
		// time sheet log
		TimesheetManager.getInstance().newTrip(tripNumber, tripID);
	}

	public String getNumber()
	{
		return tripNumber;
	}

	public int getTripID()
	{
		return tripID;
	}
	
	public String getTractorNum()
	{
		return tripTractor;
	}

	
	public void setTractorNum(String tractorNum)
	{
		tripTractor = tractorNum;
	}
	
	public String getTractorLicense()
	{
		return tripTractorLicense;
	}
	
	public void setTractorLicense(String licenseNum)
	{
		tripTractorLicense = licenseNum;
	}

	public String getTrailerNum()
	{
		return tripTrailer;
	}

	public void setTrailerNum(String trailerNum)
	{
		tripTrailer = trailerNum;
	}
	
	public String getTrailerLicense()
	{
		return tripTrailerLicense;
	}
	
	public void setTrailerLicense(String licenseNum)
	{
		tripTrailerLicense = licenseNum;
	}
	
	public String getTripNotes()
	{
		return tripnotes;
	}

	public void setTripNotes(String note)
	{
		tripnotes = note;
	}
	
	public String getTerminalID()
	{
		return terminalID;
	}

	public long getBreakStarted()
	{
		return breakStarted;
	}

	public void setBreakStarted(long time)
	{
		breakStarted = time;
	}
	
	public int getBreakEstimation()
	{
		return breakEstimation;
	}
	
	public int getOdometer()
	{
		return odometer;
	}
	
	public void setOdometer( int o)
	{
		odometer = o;
	}

	/**
	 * Wraps the hashtable in a Stop and appends it without notifying listeners.
	 */
	public void insert(Hashtable hashItem)
	{
		insert(new Stop(hashItem));
	}
	
	/**
	 * Inserts before the first stop whose sequence is equal or higher; with sequences 1, 3, 5 a
	 * new stop with sequence 4 goes in at index 2, and one with sequence 9 goes at the end.
	 */
	public void insertAdHoc(Stop stop)
	{
		CCSLog.d("TripManager.insertAdHoc");
		
		for(int i=0; i<getCount(); i++)
			if (((Stop)get(i)).sequence >= stop.sequence)
			{
				insertAt(stop, i);
				notifyStorageChanged(stop);
				return;
			}
		
		// insert to end
		insert(stop);
		notifyStorageChanged(stop);
	}

	/**
	 * Returns the first stop with an exact, case-sensitive number match, or null.
	 */
	public Stop getStopByNum(String stopNumber)
	{
		for (int i = 0; i < getCount(); i++)
		{
			Stop item = ((Stop) get(i));
			if (item.stopNumber.equals(stopNumber))
				return item;
		}
		return null;
	}

	public Stop getStopByID(String stopID)
	{
		for (int i = 0; i < getCount(); i++)
		{
			Stop consItem = (Stop) get(i);
			if (consItem.getID().equals(stopID))
				return consItem;
		}
		return null;
	}
	
	/**
	 * Unknown stop numbers are ignored silently. Completing any pickup sets pickupLoaded, which
	 * stays set until sign-in restores it from preferences.
	 */
	public void actionDone(String stopNumber, boolean notify)
	{
		Stop stop = getStopByNum(stopNumber);
		if ( stop != null )
		{
			stop.setProcessed();
			stop.setStopStatus("COMPLETE");
			
			if ( stop.isPickup() )
				pickupLoaded = 1;
			
			if ( notify )
				notifyStorageChanged(stop);		
		}
	}
	
	public void actionArrived(String stopNumber, boolean notify)
	{
		Stop stop = getStopByNum(stopNumber);
		if ( stop != null )
		{
			stop.setStopStatus("INPROGRESS");
			
			if ( notify )
				notifyStorageChanged(stop);		
		}
	}
	
	// status helpers
	public boolean canBreak()
	{
		return status == Status_Driving || status == Status_Load || status == Status_UnLoad;
	}
	
	public boolean canDelay()
	{
		return status == Status_Driving;
	}

	/**
	 * returns true if the stop is a pickup or a pickup stop exists for its proleg
	 * @param stop
	 * @return
	 */
	public boolean checkNotPickedUp(Stop stop)
	{
		if (stop.isPickup())
			return true;
		
		for(int i=0; i<getCount(); i++)
		{
			Stop s = (Stop)get(i);
			if (s.isPickup() && s.prolegNumber.equalsIgnoreCase(stop.prolegNumber))
				return true;
		}
		return false;
	}

	/**
	 * Negative once the break overruns; with a 15-minute estimate, the value is breakStarted plus
	 * 15 DateUtilsEx.MINUTE units minus the current time.
	 */
	public long getBreakRest()
	{
		return getBreakStarted() +
			getBreakEstimation() * DateUtilsEx.MINUTE -
			DateUtilsEx.getUTCTime();
	}

	/**
	 * Each call starts its own Timer thread, first run after one second and then every five
	 * seconds. The status and start time captured here let each task tell whether its break is
	 * still the current one.
	 */
	public void startBreakTimer()
	{
		CCSLog.d("TripManager.startBreakTimer");
		final int breakStatus = status;
		final long started = breakStarted;
		
		// create timer
		Timer timer = new Timer();
        timer.schedule(
        	new TimerTask()
        	{
        		@Override
        		public void run()
        		{
        			// A break the driver ended or replaced stops its timer.
        			if (status != breakStatus || breakStarted != started || StartBreakTimerMethod())
        			{
        				cancel();
        			}
        		}
        	}, 1000, 5000);
	}

	/*
	 * returns true if break timer finished, and should stop running
	 */
	protected boolean StartBreakTimerMethod()
	{
		long breakRest = getBreakRest();
		
		// send broadcast
		Intent i = new Intent();
	    i.setAction(DELAY_TIMER_ACTION);
	    i.putExtra("toFinish", breakRest);
	    CCSApplication.getApp().sendBroadcast(i);

	    if (breakRest <= 0)
	    {
			getInstance().setStatusPrev(true);
			CCSLog.d("TripManager.StartBreakTimerMethod() finishing");
			return true;
	    }
	    
	    return false;
	}

	/**
	 * get stop in Progress, PODRECEIVED
	 */
	private Stop getProgressStop()
	{		
		for(int i=0; i<getCount(); i++)
		{
			Stop stop = (Stop)get(i);
			if (stop.getStopStatus().equalsIgnoreCase("INPROGRESS") ||
					stop.getStopStatus().equalsIgnoreCase("PODRECEIVED"))
					return stop;
		}
		return null;		
	}

	/**
	 * Prefers the first stop being processed, otherwise the first stop in the list; with no stops
	 * the active proleg is left as it was.
	 */
	private void setDefaultProleg()
	{
		// find status of processing
		for(int i=0; i<getCount(); i++)
		{
			Stop stop = (Stop)get(i);
			if (stop.getStopStatus().equalsIgnoreCase("INPROGRESS") ||
					stop.getStopStatus().equalsIgnoreCase("PODRECEIVED"))
			{
				setActiveStopNumber(stop.stopNumber);
				return;
			}
		}
		
		// if not found? pick 1st
		if ( getCount() > 0 )
		{
			Stop stop = (Stop)get(0);
			if ( stop != null )
					setActiveStopNumber(stop.stopNumber);
		}
	}
	
	/**
	 * Used after the trip changes on the server: completed stops are marked processed and the
	 * active proleg is chosen again. A loading or unloading status with no stop in progress drops
	 * back to driving, without notifying listeners or saving.
	 */
	public void loadSyncFromTripChanged()
	{
		// mark as processed
		for(int i=0; i<getCount(); i++)
		{
			Stop stop = (Stop)get(i);
			if (stop.getStopStatus().equalsIgnoreCase("COMPLETE"))
				stop.setProcessed();
		}	
		
		setDefaultProleg();
		
		if ( tripStarted > 0 && tripFinished == 0 )
		{
			Stop stop = getProgressStop();
			
			if ( stop == null )
			{
				if ( status == TripManager.Status_Load || status == TripManager.Status_UnLoad )
				{
					status = TripManager.Status_Driving;
				}
			}	
		}
		
	}
	
	/**
	 * Writes only the tractor and odometer keys; the other keys that save writes keep their
	 * previous values.
	 */
	public void saveOdoAndTracktor(){
		SharedPreferences preferences = AppActivity.getSharedPreferences(Configuration.StorageName);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("tripTractor", tripTractor);
    	editor.putInt("odometer", odometer);
    	editor.commit();
	}
	
	/**
	 * Status is first derived from the stops: logged when no trip is running, load or unload for a
	 * stop in progress, otherwise driving. Stored values are then restored only when the saved
	 * driver number matches the current driver.
	 */
	public void loadSyncFromSignIn()
	{
		// mark as processed
		for(int i=0; i<getCount(); i++)
		{
			Stop stop = (Stop)get(i);
			if (stop.getStopStatus().equalsIgnoreCase("COMPLETE"))
				stop.setProcessed();
		}
		
		setDefaultProleg();
		
		if ( tripStarted <= 0 || tripFinished > 0 )
			status = Status_Logged;
		
		if ( tripStarted > 0 && tripFinished == 0 )
		{
			Stop stop = getProgressStop();
			
			if ( stop != null )
			{
				status = stop.isPickup() ? Status_Load : Status_UnLoad;
			}
			else
				status = Status_Driving;	
		}
		
		SharedPreferences preferences = AppActivity.getSharedPreferences(Configuration.StorageName);
		// A different driver keeps the values derived from the server and skips the timesheet load
		// and the listener notification below.
		if (!preferences.getString("driverNum", "").equals(Configuration.getInstance().getDriverNum())) {
			return;
		}
		
		
		// Empty stored strings never overwrite tractor or trailer values that setTrip already
		// filled.
		String s = preferences.getString("tripTractor", "");
		if ( s.length() > 0) {
			tripTractor = s;
		}
		
		s = preferences.getString("tripTractorLicense", "");
		if ( s.length() > 0) {
			tripTractorLicense = s;
		}
		
		s = preferences.getString("tripTrailer", "");
		if ( s.length() > 0)
			tripTrailer = s;
		
		s = preferences.getString("tripTrailerLicense", "");
		if ( s.length() > 0)
			tripTrailerLicense = s;	
		
		breakEstimation = preferences.getInt("breakEstimation", 0);
		odometer = preferences.getInt("odometer", 0);
		pickupLoaded = preferences.getInt("pickupLoaded", 0);
		tripnotes = preferences.getString("tripnotes", "");
		
		int stat = preferences.getInt("status", Status_Driving);
		statusPrev = preferences.getInt("statusPrev", Status_Driving);
		
		breakStarted = preferences.getLong("breakStarted", 0);
		loadStarted = preferences.getLong("loadStarted", 0);
		
		// A stored load or unload status is not restored, because the current stop state decided
		// that above; any other stored status wins.
		if (status != stat)
		{
			// special case
			if ( stat == Status_Load || stat == Status_UnLoad)
			{
				// was loading and now in another stop
			}
			else
				status = stat;
		}
		
		// update status
		if (tripStarted <= 0)
			status = Status_Logged;
		else if (tripFinished > 0)
			status = Status_Logged;
		
		{	
			// Listeners hear the final status only once, after all the rules above have run.
			Enumeration e = _listeners.elements();
			while (e.hasMoreElements())
				((StorageListener) e.nextElement()).statusChanged(status);
		}
		
		// update time sheet
		TimesheetManager.getInstance().load();
		
		// Runs a second time after the stored values and timesheet are loaded.
		setDefaultProleg();
	}
	
	/**
	 * Stores the driver number with the values so loadSyncFromSignIn can refuse to restore another
	 * driver's state; commit writes synchronously.
	 */
	public void save()
	{
		SharedPreferences preferences = AppActivity.getSharedPreferences(Configuration.StorageName);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("driverNum", Configuration.getInstance().getDriverNum());
    	editor.putInt("status", status);
    	editor.putInt("statusPrev", statusPrev);
    	editor.putString("tripTractor", tripTractor);
    	editor.putString("tripTractorLicense", tripTractorLicense);
    	editor.putString("tripTrailer", tripTrailer);
    	editor.putString("tripTrailerLicense", tripTrailerLicense);
    	editor.putLong("breakStarted", breakStarted);
    	editor.putLong("loadStarted", loadStarted);
    	editor.putInt("breakEstimation", breakEstimation);
    	editor.putInt("odometer", odometer);
    	editor.putInt("pickupLoaded", pickupLoaded);
    	editor.putString("TimeSheetID", Configuration.getInstance().TimeSheetID);
    	editor.putString("tripnotes", tripnotes);
    	editor.putString("activeProlegNumber", activeProlegNumber);
    	
    	editor.commit();		
	}
}
