/*
 * Holds driver and device settings in one shared instance. The constructor gathers device
 * identifiers and reloads flags and choices saved in the StorageName shared preferences. setInfo,
 * setTZ, setCycle and setHome copy fields out of Hashtables handed in by callers, and getters
 * serve them to the rest of the app. The language, timesheet id, serial number, video flags and
 * per-news read flags are committed to those preferences, so a later constructor reads them back.
 * getInstance(Context) must run once before the no-argument getInstance returns anything but null.
 */
package com.velterex.ccs.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.data.objects.LocationAddress;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.FileUtils;
import com.velterex.ccs.utils.HashtableUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class Configuration
{
	public static final String LANGUAGE_FRENCH = "F";
	public static final String LANGUAGE_ENGLISH = "E";
	public static final boolean SEND_HTTP_BYTRACK = true;
	
	/**
	 * Created by the first getInstance(Context) call and never replaced afterwards.
	 */
	private static Configuration _instance = null;

	private String driverNum = "";
	private String driverName = "";
	private String firstName = "";
	private String lastName = "";
	
	private String devicePIN = "";
	private String phoneNumber = "";
	private String simSerialNumber = "";
	private String androidID = "";

	private String DriverTerminal = "";
	/**
	 * Stored already multiplied by DateUtilsEx.HOUR; stays 0 until setInfo receives a non-empty
	 * DriverTerminalTZoneOffset.
	 */
	private long offsetTimeTermial = 0;
	
	private String version = "";
	private String server = "";
	
	/**
	 * Name of the SharedPreferences file that every read and write in this class uses, so the
	 * constructor only finds values saved under the same name.
	 */
	public static String StorageName = "CCSTrip";
	/**
	 * May hold any string; getLanguage and isEnglish recognise only "E" and "F" and treat anything
	 * else as English.
	 */
	private String locallanguage = LANGUAGE_ENGLISH;
	private boolean englishVideoRead = false;
	private boolean frenchVideoRead = false;
	private boolean punjabiVideoRead = false;
	private boolean englisheBeaverRead = false;
	private boolean frencheBeaverRead = false;
	
	private String tractorNumber = "";
	private String tractorLicense = "";
	private String trailerNumber = "";
	private String trailerLicense = "";
	private String plannedStart = "";
	private String noLunchApproved = "";
	private String Province = "";
	
	public String TZStandardName = "";
    /**
     * These defaults (-300 and "EST") apply until setTZ overwrites all three fields.
     */
    public int TZUnadjustedUTCBiasMinutes = -300;	
	public String TZStandardAbbreviation = "EST";
	
	public String HomeAddress = "";
	public String CycleDescription = "";	
	public String CarrierName 	= "";
	public String CarrierAddress = "";
	public String TimeSheetID = "";
	private Context context = null;
	
	/**
	 * Only the first call's Context is kept; later calls ignore their argument and return the same
	 * instance.
	 */
	public static Configuration getInstance(Context cn)
	{
		if(_instance == null)
		{
			_instance = new Configuration(cn);
		}
		
		return _instance;
	}

	/**
	 * Returns null until getInstance(Context) has created the instance.
	 */
	public static Configuration getInstance()
	{
		return _instance;
	}
	
	/**
	 * Device identifiers are read before the preferences, because getSerailNumber itself commits a
	 * found serial number that the fallback below would otherwise miss.
	 */
	protected Configuration(Context cn)
	{
		context = cn;
		devicePIN = getSerailNumber();
		phoneNumber = getPhoneNumber();
		simSerialNumber = getSimSerailNumber();
		androidID = getAndroidID();
		
		SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
		driverNum = prefs.getString("driverNum", "");
		locallanguage = prefs.getString("locallanguage", "");
		englishVideoRead = prefs.getBoolean("englishVideoRead", false);
		frenchVideoRead = prefs.getBoolean("frenchVideoRead", false);
		punjabiVideoRead = prefs.getBoolean("punjabiVideoRead", false);
		englisheBeaverRead = prefs.getBoolean("englisheBeaverRead", false);
		frencheBeaverRead = prefs.getBoolean("frencheBeaverRead", false);
		
		// First fallback: the serial number committed by an earlier run.
		if(TextUtils.isEmpty(devicePIN))
			devicePIN = prefs.getString("serialNumber","");
			
		// Second fallback: the copy that getSerailNumber wrote with FileUtils.write_SN. A
		// non-empty result is committed back to the preferences so the next start finds it one
		// step earlier.
		if(TextUtils.isEmpty(devicePIN))
		{
			devicePIN = FileUtils.read_SN();
			if(TextUtils.isEmpty(devicePIN))
			{}
			else
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("serialNumber", devicePIN);
				editor.commit();
			}
		}
		
		// With no saved choice, the first letter of the default locale's language is uppercased,
		// so "fr" gives "F" and "en" gives "E". Another language such as "de" gives "D", which
		// getLanguage later reads as "E".
		if(TextUtils.isEmpty(locallanguage))
		{
			if(Locale.getDefault() != null)
			{
				locallanguage = Locale.getDefault().getLanguage();
				locallanguage = locallanguage.substring(0, 1).toUpperCase();
			}
			else
				locallanguage = LANGUAGE_ENGLISH;
		}
	}
	
	public Context getContext()
	{
		return context;
	}
	
	/**
	 * Picks getImei on API 26 (O) and later and getDeviceId before it. Any exception, such as one
	 * raised for a missing phone permission, is printed and leaves the result empty.
	 */
	private String getSerailNumber()
	{
		if(context == null)
			return "";
		
		String sn = "";
		try
		{
			TelephonyManager tman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				sn = tman.getImei();
			}
			else
			{
				sn = tman.getDeviceId();
			}
		}
		catch(Exception e)
		{
    		e.printStackTrace();
		}
		
		// A found number is saved both to the preferences and through FileUtils.write_SN, feeding
		// the constructor's two fallbacks on a later start.
		if(!TextUtils.isEmpty(sn))
		{
			SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("serialNumber", sn);
			editor.commit();
			FileUtils.write_SN(sn);
		}
		
		return sn;
	}
	
	/**
	 * Returns "" when there is no context or the telephony call throws; otherwise it returns
	 * whatever getSimSerialNumber returned.
	 */
	private String getSimSerailNumber()
	{
		if(context == null)
			return "";
		
		String sn = "";
		try
		{
			TelephonyManager tman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			sn = tman.getSimSerialNumber();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return sn;
	}
	
	private String getAndroidID()
	{
		if(context == null)
			return "";

		// Settings.Secure.ANDROID_ID, read on each call; the getDeviceAndroidID getter caches it.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getPhoneNumber()
	{
	    TelephonyManager tman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    String phoneNumber = tman.getLine1Number();
	    // Removes the characters - + . ^ : and , so "+1-234.567" becomes "1234567"; digits and
	    // spaces stay.
	    if( !TextUtils.isEmpty(phoneNumber))
	    	phoneNumber = phoneNumber.replaceAll("[-+.^:,]","");
	    
	    return phoneNumber;
	}
	
	//login: true keeps the saved timesheet id, false takes it from the table and saves it
	public void setInfo(Hashtable table, boolean login)
	{
		// With both names missing, driverName becomes a single space, not an empty string.
		driverName = HashtableUtils.safeGetStr(table, "FirstName") + " " + HashtableUtils.safeGetStr(table, "LastName");
		
		String newDriverNum = HashtableUtils.safeGetStr(table, "DriverNumber");
		
		firstName = HashtableUtils.safeGetStr(table, "FirstName");
		lastName = HashtableUtils.safeGetStr(table, "LastName");
		DriverTerminal = HashtableUtils.safeGetStr(table, "DriverTerminal");
		String driverterminaltimezoneoffset = HashtableUtils.safeGetStr(table, "DriverTerminalTZoneOffset");
		// An empty offset keeps the previous value. A non-numeric one makes Long.parseLong throw
		// NumberFormatException out of setInfo, before any later field is set.
		if(!TextUtils.isEmpty(driverterminaltimezoneoffset))
		{
			offsetTimeTermial = Long.parseLong(driverterminaltimezoneoffset);
			// For example "-5" becomes -5 × DateUtilsEx.HOUR, which getTimeZoneOffset returns.
			offsetTimeTermial = offsetTimeTermial*DateUtilsEx.HOUR;//millisec
		}
		
		
		//--Get carrier---------------------------------------------------------------------------------------------------------
        Map<String, String> hmDriverTerminalToCarrierName = new HashMap<String, String>();
        // Built afresh on each setInfo call; the keys are lowercase terminal names and the values
        // are carrier names.
        hmDriverTerminalToCarrierName.put("contract", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("ctc", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("direct to home", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("dupont", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("east", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("edpro", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("etobicoke", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("fbspecialty", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("fms", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("harmony", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("home depot", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("ltl", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("main", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("main_hall", "Sample Freight Co.");
        hmDriverTerminalToCarrierName.put("matrix", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("ottawa", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("shop", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("sobeys", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("sobeys_whitby", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("sonar_main", "Alpha Logistics Co.");
        hmDriverTerminalToCarrierName.put("sysco", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("t1", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("vegas", "Example Haulage Co.");
        hmDriverTerminalToCarrierName.put("cgyexp", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("cgytrn", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("d2h", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("driver school", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("edmexp", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("edmtrn", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("express", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("fmswest", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("home depot west", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("motorcoach", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("regtrn", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("safeway", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("sastrn", "Beta Carriers Co.");
        // This second put for "t1" replaces the earlier one, so "t1" resolves to this value.
        hmDriverTerminalToCarrierName.put("t1", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("transport", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("vancouver", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("wcitytrn", "Gamma Freight Co.");
        hmDriverTerminalToCarrierName.put("wpgexp", "Beta Carriers Co.");
        hmDriverTerminalToCarrierName.put("wpgtrn", "Beta Carriers Co.");
        // The terminal is lowercased before lookup, so "Ottawa" matches "ottawa". An unknown
        // terminal gets null from the map, and the next check turns that into the default carrier.
        CarrierName = hmDriverTerminalToCarrierName.get(DriverTerminal.toLowerCase());
        if (TextUtils.isEmpty(CarrierName))
        	CarrierName = "Example Haulage Co.";//default
		//--end carrier---------------------------------------------------------------------------------------------------------
		
		if(!login)
		{
			// Outside login, the table is the source of the timesheet id. It is committed so a
			// later login call, which reads it back, keeps it.
			TimeSheetID = HashtableUtils.safeGetStr(table, "TimesheetID");
			
	        SharedPreferences prefs = AppActivity.getSharedPreferences(Configuration.StorageName);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("TimeSheetID",TimeSheetID);
	        editor.commit();
			
	        // Replaced even when the table carried no DriverNumber, leaving driverNum empty.
	        driverNum = newDriverNum;
		}
		else
		{
			//keep the saved timesheetid
	        SharedPreferences prefs = AppActivity.getSharedPreferences(Configuration.StorageName);
			// Returns "" if no timesheet id was ever committed.
			TimeSheetID = prefs.getString("TimeSheetID","");
			
			//but update the driver ID if it was sent
			if(!TextUtils.isEmpty(newDriverNum))
				driverNum = newDriverNum;
		}
		
		tractorNumber = HashtableUtils.safeGetStr(table, "TractorNumber");
		tractorLicense = HashtableUtils.safeGetStr(table, "TractorLicense");
		trailerNumber = HashtableUtils.safeGetStr(table, "TrailerNumber");
		trailerLicense = HashtableUtils.safeGetStr(table, "TrailerLicense");
		
		plannedStart = HashtableUtils.safeGetStr(table, "PlannedStart");
		// A non-empty PlannedStart must be a numeric timestamp. It is parsed as a long and
		// formatted by DateUtilsEx.toMMDDYYYYHHMM, and non-numeric text throws
		// NumberFormatException.
		if (plannedStart.length() > 0)
			plannedStart = DateUtilsEx.toMMDDYYYYHHMM(Long.parseLong(plannedStart));
		else
			plannedStart = "";
		
		noLunchApproved = HashtableUtils.safeGetStr(table, "NoLunchApproved");
		Province = HashtableUtils.safeGetStr(table, "Province");
	}
	
	public String TZLabel()
	{
		return TZStandardAbbreviation;
	}
	/**
	 * Returns the int bias widened to long, for example -300 for the default.
	 */
	public long TZOffsetMinutes()
	{
		return TZUnadjustedUTCBiasMinutes;
	}
    public void setTZ(Hashtable table)
    {
		// All three time zone fields are overwritten together from one table.
		TZStandardName = HashtableUtils.safeGetStr(table, "StandardName");
		TZStandardAbbreviation = HashtableUtils.safeGetStr(table, "StandardAbbreviation");
		TZUnadjustedUTCBiasMinutes = HashtableUtils.safeGetInt(table, "UnadjustedUTCBiasMinutes");
    }
    
    public void setCycle(Hashtable table)
    {
		CycleDescription = HashtableUtils.safeGetStr(table, "Description");
    }
    
	public void setCarrier(Hashtable table)
	{
    }
	
	public String getTerminal()
	{
		return DriverTerminal;		
	}
	
    public void setHome(Hashtable table)
    {
        // Only city and province are passed; the other five LocationAddress.toString arguments are
        // empty strings.
        HomeAddress =  LocationAddress.toString("", "", "", HashtableUtils.safeGetStr(table, "City"), HashtableUtils.safeGetStr(table, "Province"), "", "");
    }	

    public void setDriverNum(String dn)
    {
    	// Kept in memory only; nothing here commits driverNum to the preferences.
    	driverNum = dn;
    }
    
	public void setLanguage(String lang)
    {
		// Committed so the constructor restores this choice instead of deriving one from the
		// locale.
		locallanguage = lang;
		
		SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("locallanguage", locallanguage);
		editor.commit();
    }
	
	public void setEnglisheBeaverRead()
    {
		// The early return skips a preferences write when the flag is already set. Once committed,
		// the flag is reloaded as true by later constructors.
		if(englisheBeaverRead)
			return;
		
		SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("englisheBeaverRead", true);
		editor.commit();
		
		englisheBeaverRead = true;
    }
	
	public void setNewsRead(NewsInfo neinfo)
	{
		SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
		SharedPreferences.Editor editor = prefs.edit();
		// Uses the news FileName as the preference key, the same key readNewsFromLocal checks to
		// count that item as read.
		editor.putBoolean(neinfo.FileName, true);
		editor.commit();
	}
	
	public void setFrencheBeaverRead()
    {
		if(frencheBeaverRead)
			return;
		
		SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("frencheBeaverRead", true);
		editor.commit();
		
		frencheBeaverRead = true;
    }
	public void setEnglishRead()
    {
		if(englishVideoRead)
			return;
		
		SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("englishVideoRead", true);
		editor.commit();
		
		englishVideoRead = true;
    }
	public void setFrenchRead()
    {
		if(frenchVideoRead)
			return;
		
		SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("frenchVideoRead", true);
		editor.commit();
		
		frenchVideoRead = true;
    }
	public void setPunjabiRead()
    {
		if(punjabiVideoRead)
			return;
		
		SharedPreferences prefs = AppActivity.getSharedPreferences(StorageName);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("punjabiVideoRead", true);
		editor.commit();
		
		punjabiVideoRead = true;
    }

	public boolean isNewsLocalListAvailable()
	{
		// Same external-storage path (radius/news/newslist.obj) that readNewsFromLocal
		// deserialises.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius"
                               + File.separator + "news" + File.separator;
		return FileUtils.isFileExisted(path + "newslist.obj");
	}
	
	//Returns the number of locally stored news not yet marked as read
	public int readNewsFromLocal()
	{
		CCSLog.d("CCS", "readNewsFromLocal");
		int unread = 0;
        // Used as-is when the file is missing or unreadable, since getObjectFromExtFile then
        // returns null.
        NewsLocal news = new NewsLocal();
        try
        {
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius"
                        + File.separator + "news" + File.separator;

                Object ojb = DataStorage.getObjectFromExtFile(path + "newslist.obj");
                if(ojb != null)
                {
                	CCSLog.d("CCS", "readNewsFromLocal read data");
		            news = (NewsLocal)ojb;
		        }
                else
                	CCSLog.d("CCS", "readNewsFromLocal read data is null");
		        
		        // Starts from the total and subtracts each item marked read. With five items and
		        // two read flags set, the result is 3.
		        unread = news.mLocalNewsList.size();
		        if(unread == 0)
		        	return unread;
		        	
		        SharedPreferences prefs = AppActivity.getSharedPreferences(Configuration.StorageName);
		        for(int i = 0; i< news.mLocalNewsList.size(); i++)
		        {
		        	// Items never passed to setNewsRead default to false and stay counted as
		        	// unread.
		        	final boolean read = prefs.getBoolean(news.mLocalNewsList.get(i).FileName, false);
		        	if(read)
		        		unread--;
		        }
        }
        catch (Exception e)
        {
        	CCSLog.d("CCS", "readNewsFromLocal exception:" + e.toString());
        	e.printStackTrace();
        	// Any failure, including a stored object that is not a NewsLocal, reports zero unread
        	// items.
        	return 0;
        }
         
	    return unread;
	}
	
	public int getReadVideoCount()
	{
		// Returns the unread count computed by readNewsFromLocal.
		return readNewsFromLocal();
	}
	
	public String getLanguage()
	{
		// Compared case-insensitively, so "f" gives "F". Any value other than E or F gives "E".
		if(locallanguage.toUpperCase().compareTo("E") == 0)
			return "E";
		if(locallanguage.toUpperCase().compareTo("F") == 0)
			return "F";
		return "E";
	}

	public long getTimeZoneOffset()
	{
		return offsetTimeTermial;
	}
	
	public boolean isEnglish()
	{
		// Only an "F" language, in either case, counts as not English.
		if(locallanguage.toUpperCase().compareTo("F") == 0)
			return false;
		
		return true;
	}
	
	public void setServer(String s)
	{
		server = s;
	}
	public String getServer()
	{
		return server;
	}
	
	public String getDeviceSerialNumber()
	{
		// Retries the telephony lookup when empty. The retry does not consult the saved-preference
		// or file fallbacks that the constructor used.
		if(!TextUtils.isEmpty(devicePIN))
			return devicePIN;
		
		devicePIN = getSerailNumber();
		return devicePIN;
	}
	
	public String getDeviceAndroidID()
	{
		if(!TextUtils.isEmpty(androidID))
			return androidID;
		
		androidID = getAndroidID();
		return androidID;
	}
	
	public String getDevicePhonenumber()
	{
		if(!TextUtils.isEmpty(phoneNumber))
			return phoneNumber;
		
		// getPhoneNumber already strips these characters, so the second replace leaves its result
		// unchanged.
		phoneNumber = getPhoneNumber();
		if(!TextUtils.isEmpty(phoneNumber))
		    phoneNumber = phoneNumber.replaceAll("[-+.^:,]","");
		
		return phoneNumber;
	}
	
	public String getDeviceSimSerialNumber()
	{
		if(!TextUtils.isEmpty(simSerialNumber))
			return simSerialNumber;
		
		simSerialNumber = getSimSerailNumber();
		return simSerialNumber;
	}
	
	public void setVersion(String ver)
	{
		version = ver;
	}
	public String getVersion()
	{
		return version;
	}
	
	public String getDriverNum()
	{
		return driverNum;
	}
	
	public String getDriverName()
	{
		return driverName;
	}

	public String getDriverFirstName()
	{
		return firstName;
	}
	
	public String getDriverLastName()
	{
		return lastName;
	}
	
	public String getDriverLabel()
	{
		// Name then number, so "A B" with number 42 gives "A B 42"; before setInfo this is just a
		// space.
		return driverName + " " + driverNum;
	}
	
	public String getPlannedTractorNumber()
	{
		return tractorNumber;
	}
	
	public String getPlannedTractorLicense()
	{
		return tractorLicense;
	}
	
	public String getPlannedTrailerNumber()
	{
		return trailerNumber;
	}
	
	public String getPlannedTrailerLicense()
	{
		return trailerLicense;
	}
	
	public String gePlannedStart()
	{
		return plannedStart;
	}
	
	public String getNoLunchApproved()
	{
		return noLunchApproved;
	}
	
	public String getProvince()
	{
		return Province;
	}
}
