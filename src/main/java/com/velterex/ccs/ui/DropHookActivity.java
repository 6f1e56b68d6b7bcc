/*
 * Records a trailer drop or hook at the driver's current position. On creation it turns the last
 * tracked coordinates into an address, first from the RLUManager cache and otherwise from the
 * Android Geocoder, whose result is then cached. It fills the location fields and the trailer
 * field, and two top tabs switch between the location and trailer panels. Saving validates the
 * form, updates the trip's current trailer and sends a DROPTR or HOOKTR query with this activity
 * as listener. When that request terminates without an error, terminated() moves on to the
 * trip-list inspection.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.RLU;
import com.velterex.ccs.data.RLUManager;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class DropHookActivity extends MasterActivity
{
	/**
	 * Panels swapped by onTabSelectIndex; only one is visible at a time.
	 */
	private LinearLayout locationLayout;
	private LinearLayout trailerLayout;
	
	EditText notesText;

	String location = "";
	String Name = "";
	String StreetAddress = "";
	String StreetAddress2 = "";
	/**
	 * The address parts are filled by geocoding in onCreated, then overwritten from the form in
	 * onBtnSave before sending; Geocoder getters can leave them null.
	 */
	String City = "";
	String Province = "";
	String PostalCode = "";
	String Country = "";
	
	@Override
	public void onCreated()
	{
		super.onCreated();

		stub = (ViewStub) findViewById(R.id.dropHookStub);
		inflated = stub.inflate();

		makeToolbarLine(toolbarLine1,0,0,0);
		enableToolbarListeners();
		setTitleDesc(getString(R.string.label_title_drop_and_hook));

		String lastLat = TrackManager.getInstance().getLastLat();
		String lastLon = TrackManager.getInstance().getLastLon();

		// Coordinate strings of five characters or fewer are treated as no fix, so "0.0" skips
		// lookup and the fields keep their empty defaults.
		if (lastLat.length()>5 && lastLon.length()>5)
		{
			// A cache hit from RLUManager avoids a Geocoder call; only a miss falls through to the
			// network lookup.
			RLU rlu = RLUManager.getInstance().find(lastLat, lastLon);
			if (rlu != null)
			{
				StreetAddress = rlu.AddressLine;
				City = rlu.Locality;
				Province = rlu.Province;
				Country = rlu.CountryRegion;
				PostalCode = rlu.PostalCode;
			}
			else
			{
				Geocoder geocoder = new Geocoder(this.getApplicationContext(), Locale.getDefault());

				try
				{
					// parseDouble throws NumberFormatException on a malformed coordinate, and
					// getFromLocation throws IOException when the geocoding service cannot be
					// reached; both are caught below and leave the fields as they were.
					List<Address> addresses = geocoder.getFromLocation(Double.parseDouble(lastLat),Double.parseDouble(lastLon), 1);

					if ((addresses!=null) && (addresses.size() > 0))
					{
						StreetAddress = addresses.get(0).getAddressLine(0);
						City = addresses.get(0).getLocality();
						Province = addresses.get(0).getAdminArea();
						Country = addresses.get(0).getCountryCode();
						PostalCode = addresses.get(0).getPostalCode();

						String full;

						// With a second address line the cached full text is "line0, line1";
						// otherwise it is built from the parts as "StreetAddress, City,Province
						// PostalCode, Country".
						if(addresses.get(0).getAddressLine(1)!=null )
							full = StreetAddress + ", " + addresses.get(0).getAddressLine(1);
						else
							full = StreetAddress + ", " + City + "," + Province+ " " + PostalCode+ ", " + Country;

						// Cached so a later find with these coordinates returns it without the
						// Geocoder.
						RLUManager.getInstance().insert(lastLat, lastLon, StreetAddress,
								City, Province, Country, full, PostalCode);
					}
				}
				catch(NumberFormatException exc) {
					// Format error when parsing string
					exc.printStackTrace();
					CCSLog.d("CCS.getAddressByGPS", "Parse string"+ exc.toString());
					UiUtils.sendEmail("Error information:getAddressByGPS Parse string");
				} catch (IOException e) {
					e.printStackTrace();
					CCSLog.d("CCS.getAddressByGPS", "Get address"+ e.toString());
				}
			}
		}

		// The accented provincial name from the Geocoder is replaced by the unaccented form before
		// it is handed to the province spinner; the null check covers a Geocoder address with no
		// admin area.
		if (Province != null && Province.toLowerCase().equalsIgnoreCase("qu\u00e9bec"))
			Province = "Quebec";
		
		setTextViewValue(R.id.edLocEditStreetAddress, StreetAddress);
		setTextViewValue(R.id.edLocEditCity, City);	
		setSpinnerValue(R.id.spinnerLocEditProvince, Province);
		setTextViewValue(R.id.edLocEditPostalCode, PostalCode);	
		setTextViewValue(R.id.edLocEditCountry, Country);	

		// The trailer field starts with the trip's current trailer, which is what a drop usually
		// refers to.
		setTextViewValue(R.id.edDropHookTrailer, TripManager.getInstance().getTrailerNum());
		
		// setting Enter key to save or reply.
		notesText = (EditText)findViewById(R.id.edDropHookNotes);
		notesText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{ 
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// A hardware Enter comes here on key-down and again on key-up (from Android 14 with the
				// Done action id too), so only the key-down saves.
				if( (event!=null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
						(actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) )
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);

					onBtnSave();
					return true; // consume.
				}
				else 
				{
					return false; // pass on to other listeners. 
				}
			}
		});

		// Choosing Drop refills the trailer field from the trip; choosing Hook leaves whatever the
		// driver typed.
		RadioGroup rg = (RadioGroup)findViewById(R.id.DropHookRadio);
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				if (checkedId == R.id.radioDrop)
				{
					// fill in the current trailer number, or clear the field.
					String defTr = TripManager.getInstance().getTrailerNum();
					if (defTr!=null && defTr.length()>0)
						setTextViewValue(R.id.edDropHookTrailer, defTr);
					else
						setTextViewValue(R.id.edDropHookTrailer, "");
				}
			}
		});

		locationLayout =(LinearLayout)findViewById(R.id.location_layout);
		trailerLayout =(LinearLayout)findViewById(R.id.drophook_layout);

		// Tab 0 is the location panel and tab 1 the trailer panel, matching onTabSelectIndex.
		makeTopTabsVisiable(true);
		setTabCount(2);
		setTopTabsName(getString(R.string.label_location), getString(R.string.label_trailer), "");
		setSelectedTab(0);		
	}
	
	/**
	 * Index 1 shows the trailer panel; every other index, including out-of-range ones, shows the
	 * location panel.
	 */
	@Override
	public void onTabSelectIndex(int index)
	{
		if (index==0)
		{
			locationLayout.setVisibility(View.VISIBLE);
			trailerLayout.setVisibility(View.GONE);
		}
		else if (index==1)
		{
			trailerLayout.setVisibility(View.VISIBLE);
			locationLayout.setVisibility(View.GONE);
		}
		else
		{
			locationLayout.setVisibility(View.VISIBLE);
			trailerLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBtnSave() 
	{
		// verify service and network ready?
		if (UiUtils.isServiceWorking(DropHookActivity.this) == false)
			return;

		if (HttpThread.isNetwork(this)==false)
		{
			UiUtils.showToast(this, this.getString(R.string.msg_no_network));
			return;
		}
		
		// below is trailer number!
		String trailerNum = getTextValue(R.id.edDropHookTrailer).trim();

		if (trailerNum.length()==0)
		{
			UiUtils.showAlert(this.thisActivity, this.getString(R.string.title_dialog), this.getString(R.string.msg_enter_trailer));
			return;
		}

		StreetAddress = getTextViewValue(R.id.edLocEditStreetAddress);
		City = getTextViewValue(R.id.edLocEditCity);
		Province = getSpinnerValue(R.id.spinnerLocEditProvince);
		PostalCode = getTextViewValue(R.id.edLocEditPostalCode);
		Country = getTextViewValue(R.id.edLocEditCountry);
		// Postal code may be blank; street, city, province and country are required.
		if (StreetAddress.length() == 0 || City.length() == 0 || Province.length() == 0 || Country.length() == 0)
		{
			UiUtils.showToast(this.thisActivity, "Please enter location information"); 
			return;
		}

		// create drop/hook record.
		TSRecord dropTrail = new TSRecord(TSRecord.DropHook,
				Name,StreetAddress,StreetAddress2,City,Province,PostalCode,Country);

		// get drop or hook, which is needed.
		RadioGroup rg = (RadioGroup)findViewById(R.id.DropHookRadio);
		int selectedId = rg.getCheckedRadioButtonId();
		// Trip state changes here, before the request is sent and whatever its outcome. Dropping
		// the trailer the trip currently holds (compared ignoring case) clears its number and
		// license; dropping another trailer leaves the trip untouched.
		if (selectedId == R.id.radioDrop) // drop
		{
			dropTrail.dropHookType = TSRecord.DROP;
			if (trailerNum.equalsIgnoreCase(TripManager.getInstance().getTrailerNum()) == true)
			{
				TripManager.getInstance().setTrailerNum("");		
				TripManager.getInstance().setTrailerLicense("");		
			}
		}
		else if (selectedId == R.id.radioHook)
		{
			dropTrail.dropHookType = TSRecord.HOOK;
			// Hooking a different trailer clears the stored license, since it belonged to the old
			// trailer; re-hooking the same one keeps it. Either way the trip's trailer becomes the
			// typed number.
			if (trailerNum.equalsIgnoreCase(TripManager.getInstance().getTrailerNum()) == false )
			{
				TripManager.getInstance().setTrailerLicense("");		
			}
			TripManager.getInstance().setTrailerNum(trailerNum);		
		}
		else
		{
			UiUtils.showAlert(this.thisActivity, this.getString(R.string.title_dialog), this.getString(R.string.msg_select_drop_hook));
			return; 
		}

		// The waiting dialog is shown only after every validation has passed, so an early return
		// never leaves it open.
		showWaiting();

		// now send it back to server, use HttpThread.
		dropTrail.tsNotes 		= getTextValue(R.id.edDropHookNotes);
		dropTrail.vehicleType	= 1;
		dropTrail.trailerNum 	= trailerNum;

		// Create the record hash table
		Hashtable<String,String> mapValues = new Hashtable<String,String>();

		mapValues.put("Notes", dropTrail.tsNotes);
		mapValues.put("Name", Name); 
		mapValues.put("Trailer", trailerNum);
		mapValues.put("Location", location);
		mapValues.put("StreetAddress", StreetAddress);
		mapValues.put("StreetAddress2", StreetAddress2);
		mapValues.put("City", City);
		mapValues.put("Province", Province);
		mapValues.put("PostalCode", PostalCode);
		mapValues.put("Country", Country);
		mapValues.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		// The server gets both the flat form values and the record's XML under "postxml".
		mapValues.put("postxml", dropTrail.generateQueryXml(true));

		// This activity is the listener, so its terminated() runs when the request ends.
		mHttpBaseThread = HttpThread.newInstance();
		mHttpBaseThread.setListener(this);
		NetCommand cmd = new NetCommand(mHttpBaseThread);
		// The command name follows dropHookType: DROP gives DROPTR, HOOK gives HOOKTR.
		cmd.sendQuery(dropTrail.dropHookType == TSRecord.DROP ? "DROPTR" : "HOOKTR", mapValues);
		
	}
	
	
	@Override public void terminated()
	{
		// mErrorFound is checked so a failed request stays on this screen instead of continuing to
		// the inspection.
		if (mErrorFound == false)
		{
			onInspectionFromTripList(true);
		}

		super.terminated();
	}
	
}
