/*
 * Records a tractor switch. onCreated fills in the current tractor's number and licence, then
 * looks up a location from the last GPS fix. It asks the RLUManager cache first and otherwise the
 * Android Geocoder, whose answer is then stored in the cache. Two top tabs, location and tractors,
 * are shown one at a time by onTabSelectIndex. onBtnSave reads both tabs back, checks them,
 * updates and saves TripManager, and sends a "SWITCHP" query with this activity as listener.
 * terminated then moves on to the inspection flow when no error was flagged.
 */
package com.velterex.ccs.ui;

import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.Province;
import com.velterex.ccs.data.RLU;
import com.velterex.ccs.data.RLUManager;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class SwitchTractorActivity extends MasterActivity {
	HttpThread httpThread = null;
	TextView status;
	
	String licenseExists = "";
	/**
	 * The location fields start empty, so the location tab shows blanks when there is no usable
	 * fix or address. onBtnSave overwrites them from the screen. Name and StreetAddress2 are never
	 * assigned in this class, so they go out as empty strings.
	 */
	String Name = "";
	String StreetAddress  = "";
	String StreetAddress2 = "";
	String City = ""; 
	String province  = "";
	String PostalCode = ""; 
	String Country = "";
	String FullAddress = "";
	EditText notesText;
	
	private LinearLayout 	locationLayout;
	private LinearLayout 	tractorLayout;

    @Override
    public void onCreated() {
        super.onCreated();

        // The layout sits in a ViewStub, which must be inflated before its child views can be
        // found, so this runs before any of the setters below.
        stub = (ViewStub) findViewById(R.id.switchtractorStub);
        inflated = stub.inflate();

        makeToolbarLine(toolbarLine1,View.VISIBLE,View.VISIBLE,View.VISIBLE);
        enableToolbarListeners();
        setTitleDesc(getString(R.string.label_switch_tractor));

        setTextViewValue(R.id.viewSwitchTractorNum,TripManager.getInstance().getTractorNum());
        setTextViewValue(R.id.edSwitchTractorLicense,TripManager.getInstance().getTractorLicense());
        // The original odometer starts at "0", which onBtnSave rejects with the odometer alert, so
        // the driver must type a real reading.
        setOdometerControl(R.id.edSwitchTractorOdom1,"0");
        
    	String lat = TrackManager.getInstance().getLastLat();
    	String lng = TrackManager.getInstance().getLastLon();
		// Coordinates arrive as strings. A lookup runs only when both are longer than five
		// characters, so "45.5" is skipped while "45.5017" goes ahead.
		if (lat.length() > 5 && lng.length() > 5) {
			
			// On a cache miss the Geocoder is asked for one result, and that result is stored with
			// insert under the same lat/lng strings.
			RLU rlu = RLUManager.getInstance().find(lat,lng);
			if ( rlu != null ) {
				StreetAddress = rlu.AddressLine;
				City = rlu.Locality;
				province = rlu.Province;
				Country = rlu.CountryRegion;
				PostalCode = rlu.PostalCode;
			}
			else {
				try {
					Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());    	            
		            // The coordinate strings are parsed here, so malformed text raises
		            // NumberFormatException, which is logged and reported by email. A geocoder
		            // IOException is only logged. In both cases the location fields keep the
		            // values they had before.
		            List<Address> addresses = geoCoder.getFromLocation(Double.parseDouble(lat),Double.parseDouble(lng), 1);		
		            if (addresses != null && addresses.size() > 0 ) {    	            	
		            	StreetAddress = addresses.get(0).getAddressLine(0);
		            	City = addresses.get(0).getLocality();
		            	province = addresses.get(0).getAdminArea();
		            	Country = addresses.get(0).getCountryCode();
		            	PostalCode = addresses.get(0).getPostalCode();
		            	String fullAddress;
		            	// The full address stored in the cache uses the second address line when
		            	// the geocoder gives one. Otherwise it is assembled, for example "12 Main
		            	// St, Ottawa,Ontario K1P 1A1, CA".
		            	if(addresses.get(0).getAddressLine( 1 ) != null){
		        			fullAddress = StreetAddress + ", " + addresses.get(0).getAddressLine( 1 );
		            	} else {
		        			fullAddress = StreetAddress + ", " + City + "," + province + " " + PostalCode + ", " + Country;
		            	}
		            			            			
		    			RLUManager.getInstance().insert(lat,lng,StreetAddress,City,province,Country,fullAddress,PostalCode);
		            }
		            
				} catch (NumberFormatException e) {
					e.printStackTrace();
					CCSLog.d("CCS.getAddressByGPS", "Parse string" + e.toString());
					UiUtils.sendEmail("Error information:getAddressByGPS Parse string");
				} catch (IOException e) {
					e.printStackTrace();
					CCSLog.d("CCS.getAddressByGPS", "Get address" + e.toString());
				} 
			}
		   
		}
 

        // Any province starting with "qu" in any case, such as "Québec" or "QUEBEC", becomes
        // "Quebec" before it is matched against the spinner. An address without one gives null.
        if ( province != null && province.toLowerCase().startsWith("qu") ) {
        	province = "Quebec";
        }
		setTextViewValue(R.id.edLocEditStreetAddress, StreetAddress);
		setTextViewValue(R.id.edLocEditCity, City);
		setSpinnerValue(R.id.spinnerLocEditProvince, province);
		setTextViewValue(R.id.edLocEditPostalCode, PostalCode);
		setTextViewValue(R.id.edLocEditCountry, Country);
		
		notesText = (EditText) findViewById(R.id.edSwitchTractorNotes);
		notesText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;		
				// event is null for IME actions, so it is checked before reading the key code.
				// Either Enter or Done saves; of a hardware Enter (key-down and key-up) only the
				// key-down does.
				if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
					onBtnSave();
					handled = true;
				}
				return handled;
			}
		});
		
		
		locationLayout = (LinearLayout) findViewById(R.id.location_layout);
		tractorLayout = (LinearLayout) findViewById(R.id.switch_Tractor_layout);
		// Index 0 is the location tab and index 1 the tractors tab, matching the branches of
		// onTabSelectIndex. The third tab name is passed empty.
		makeTopTabsVisiable(true);
		setTabCount(2);
		setTopTabsName(getString(R.string.label_location),getString(R.string.label_tractors),"");
		setSelectedTab(0);
        CCSLog.d("CCS", "SwitchTractorActivity Finished");
    }

    @Override
    public void onTabSelectIndex(int newTabIndex) {
        // Any index other than 1 shows the location layout, so an unexpected index falls back to
        // the first tab.
        if(newTabIndex == 0){
        	locationLayout.setVisibility(View.VISIBLE);
        	tractorLayout.setVisibility(View.GONE);
        } else if(newTabIndex == 1){
        	tractorLayout.setVisibility(View.VISIBLE);
        	locationLayout.setVisibility(View.GONE);
        } else { //default
        	locationLayout.setVisibility(View.VISIBLE);
        	tractorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBtnSave() {
        // Saving stops silently when the service check fails, and with a toast when there is no
        // network, before anything on screen is read.
        if(!UiUtils.isServiceWorking(this)) return;

        if(!HttpThread.isNetwork(thisActivity)) {
			UiUtils.showToast(thisActivity,getString(R.string.msg_no_network));
            return;
        }

		StreetAddress = getTextViewValue(R.id.edLocEditStreetAddress);
		City = getTextViewValue(R.id.edLocEditCity);
		province = getSpinnerValue(R.id.spinnerLocEditProvince);
		PostalCode = getTextViewValue(R.id.edLocEditPostalCode);
		Country = getTextViewValue(R.id.edLocEditCountry);
		// Of the location fields, only the postal code may be left empty.
		if ( StreetAddress.length() == 0 || City.length()==0 || province.length()==0  || Country.length()==0 ) {
			UiUtils.showToast(thisActivity,getString(R.string.msg_enter_location));
			return;
		}
        
		// The original tractor number is read back from the view that onCreated filled from
		// TripManager.
		String origTractorNum   = getTextViewValue(R.id.viewSwitchTractorNum);
        String origOdom         = getTextValue(R.id.edSwitchTractorOdom1);
        // Dots are removed from both readings, so "12.345" becomes "12345".
        origOdom = origOdom.replace(".","");
        
		String newTractorNum    =   getTextValue(R.id.edSwitchTractorNumNew);
        newTractorNum = newTractorNum.trim();
        String newOdom         =   getTextValue(R.id.edSwitchTractorOdomNew);
        newOdom = newOdom.replace(".","");
    	// -1 is passed as the default, and any negative value fails the all-fields check below.
    	int newOdomInt = HashtableUtils.safeGetInt(newOdom, -1);
        
        String Notes =   getTextValue(R.id.edSwitchTractorNotes);
		String licenseStr = getSpinnerValue(R.id.spinnerSwitchTractorProvince);
		String licenseProvince = Province.getInstance().findId(licenseStr);
		String license = getTextValue(R.id.edSwitchTractorLicense);

        // The zero check runs first, so "0" in either odometer gets the odometer message even when
        // other fields are blank.
        if(newOdom.trim().equals("0") || origOdom.trim().equals("0")){
			UiUtils.showAlert(thisActivity,getString(R.string.title_dialog),getString(R.string.msg_odometer_invalid));
        } else if(origTractorNum.length() == 0 || newTractorNum.length() == 0 || origOdom.length() == 0 || newOdom.length() == 0 || newOdomInt < 0){
			UiUtils.showAlert(thisActivity,getString(R.string.title_dialog),getString(R.string.msg_all_fields));
        } else {
            showWaiting();

            try {
            	// The record's XML goes out as "postxml" together with the same values as separate
            	// parameters. r.province is set to the licence province id from Province.findId,
            	// while the location province goes to the constructor and is sent as "Province".
            	TSRecord r = new TSRecord(TSRecord.SwitchTractor, Name, StreetAddress, StreetAddress2, City, province, PostalCode, Country); 
	    		r.odometer = origOdom;
	    		r.nOdometer = newOdom;
	    		r.orTractor = origTractorNum;
	    		r.nTractor = newTractorNum;
	    		r.tsNotes = Notes;
	    		r.license = license;
	    		r.province = licenseProvince;
                Hashtable params = new Hashtable();
                params.put("Notes", Notes);
                params.put("orTractor", origTractorNum);
                params.put("orOdometer", origOdom);
                params.put("nTractor", newTractorNum);
                params.put("nOdometer", newOdom);
                params.put("StreetAddress", StreetAddress);
                params.put("StreetAddress2", StreetAddress2);
                params.put("City", City);
                params.put("Province", province);
                params.put("PostalCode", PostalCode);
                params.put("Country", Country);
                params.put("TimesheetID", Configuration.getInstance().TimeSheetID);
                params.put("postxml", r.generateQueryXml(true));
				

            	// The licence on screen is the current tractor's. It is cleared when the tractor
            	// number really changes, and kept as entered otherwise. Case is ignored, so "t12"
            	// and "T12" keep the licence.
            	if ( !newTractorNum.equalsIgnoreCase(TripManager.getInstance().getTractorNum()) ) {
            		TripManager.getInstance().setTractorLicense("");
            	} else {
            		TripManager.getInstance().setTractorLicense(license);
            	}
        		// TripManager is changed and saved before the query is sent. An exception thrown
        		// while sending is only logged, so it does not undo these changes.
        		TripManager.getInstance().setTractorNum(newTractorNum);
        		// newOdom has already passed the newOdomInt >= 0 check above.
        		TripManager.getInstance().setOdometer(Integer.parseInt(newOdom));
        		
        		TripManager.getInstance().save();

                // A new HttpThread is kept in mHttpBaseThread with this activity as its listener.
                mHttpBaseThread = HttpThread.newInstance();
                mHttpBaseThread.setListener(this);
				NetCommand netCommand = new NetCommand(mHttpBaseThread);
				netCommand.sendQuery("SWITCHP", params);
            } catch (Exception e) {
                CCSLog.d("CCS.SwitchTractorActivity", "onBtnSaveERROR:" + e.toString());
                UiUtils.sendEmail("Error information: SwitchTractorActivity onBtnSaveERROR");
            }
        }
    }

    @Override
    public void onBtnCancel() {
        thisActivity.finish();
    }

    @Override
    public void terminated() {
        // When mErrorFound is false, onInspectionFromTripList(false) runs before the base class's
        // own handling.
        if(!mErrorFound){
            onInspectionFromTripList(false);
        }
        super.terminated();
    }
}
