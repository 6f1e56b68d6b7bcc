/*
 * Drives a three-panel form for adding an ad hoc stop, with pickup address, delivery address and
 * stop details each tied to one top tab. onTabSelectIndex shows one panel and records which in
 * mCurIndex, and onSubmit reads that index, so on the first two panels the submit button moves on
 * to the next tab. On the last panel onSubmit checks the network and the required fields, builds
 * an AdHocStop event XML and a nested Hashtable query, and sends it as the adhocstop command on a
 * new HttpThread with this activity as listener. terminated then clears the wait state and closes
 * the screen with RESULT_OK when no error was flagged.
 */
package com.velterex.ccs.ui;

import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class AddStopActivity extends MasterActivity implements TrackInterface {
	
	/**
	 * The three panel containers and the submit button are looked up once in onCreated and toggled
	 * by onTabSelectIndex, so they are null until onCreated has run.
	 */
	private ViewGroup mPickupAddress;
	private ViewGroup mDeliveryAddress;
	private ViewGroup mDetails;
	private Button mButtonSave;

	/**
	 * Index of the visible panel, from 0 to 2, kept in step with the tab by onTabSelectIndex;
	 * onSubmit treats 0 and 1 as "go to next tab" and only 2 as a real save.
	 */
	int mCurIndex = 0;
	
	public void onCreated() {
		super.onCreated();

		CCSLog.d("CCS", "AddStopActivity onCreate 1");
		// The stub is inflated before the lookups below, so views that come from the stub's layout
		// already exist when findViewById looks for them.
		stub = (ViewStub)findViewById(R.id.add_stop_stub);
		inflated = stub.inflate();

		hideToolbarLine(toolbarLine1);
		setTitleDesc(getString(R.string.label_add_stop));
		makeTopTabsVisiable(true);
		setTopTabsName(getString(R.string.status_pick_up),  getString(R.string.status_delivery), getString(R.string.title_stop_details));
		// Tab 0 is selected first, so the form opens on the pickup panel.
		setSelectedTab(0);

		mPickupAddress = (ViewGroup) findViewById(R.id.grid_add_stop_pickup);
		mDeliveryAddress = (ViewGroup) findViewById(R.id.grid_add_stop_delivery);
		mDetails = (ViewGroup) findViewById(R.id.grid_add_strop_other);
		mButtonSave = (Button)findViewById(R.id.button_add_stop_submit);
	}
	
	/**
	 * Shows exactly one panel for index 0, 1 or 2 and hides the other two. The button reads "next"
	 * on the first two panels and "save" on the last. Any other index changes nothing, including
	 * mCurIndex.
	 */
	public void onTabSelectIndex(int index) {
		
		if (index == 0) {
			mPickupAddress.setVisibility(View.VISIBLE);
			mDeliveryAddress.setVisibility(View.GONE);
			mDetails.setVisibility(View.GONE);
			mButtonSave.setText(getString(R.string.button_next));
			mCurIndex = 0;
		}
		else if (index == 1) {
			mPickupAddress.setVisibility(View.GONE);
			mDetails.setVisibility(View.GONE);
			mDeliveryAddress.setVisibility(View.VISIBLE);
			mButtonSave.setText(getString(R.string.button_next));
			mCurIndex = 1;
		}
		else if (index == 2) {
			mPickupAddress.setVisibility(View.GONE);
			mDetails.setVisibility(View.VISIBLE);
			mDeliveryAddress.setVisibility(View.GONE);
			mButtonSave.setText(getString(R.string.button_save));
			mCurIndex = 2;
		}
	}
	
	public void onCancel(View v) {
		finish();
	}

	/**
	 * Skips values that TextUtils.isEmpty treats as empty, null or "", so blank optional fields
	 * such as postal code or notes are left out of the map rather than stored as empty strings.
	 */
	private void putValue(Hashtable query, String name, String value) {
		if (!TextUtils.isEmpty(value)) {
			query.put(name, value);
		}
	}

	/**
	 * From the first two panels this only opens the following tab. From the details panel it
	 * validates and sends the request.
	 */
	public void onSubmit(View v) {
		if (mCurIndex == 0) {
			onTopbar2Clicked(null);
			return;
		}
		else if (mCurIndex == 1) {
			onTopbar3Clicked(null);
			return;
		}

		// The network check comes before validation, so with no connection the user is told that
		// first, even if fields are blank.
		if (!HttpThread.isNetwork(thisActivity)) {
			UiUtils.showToast(thisActivity, getString(R.string.msg_no_network));
		    return;
		}
		// Required fields are checked in form order: pickup, then delivery, then details. At the
		// first blank one, the tab holding it is opened, an alert is shown, and nothing is sent.
		// Country, postal codes and notes are not checked.
		String pl = getTextValue(R.id.edit_add_stop_pickup_location_name);
		if (pl.length() == 0) {
			onTopbar1Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_pickup_location_name));
			return;
		}

		String pa = getTextValue(R.id.edit_add_stop_pickup_address);
		if (pa.length() == 0) {
			onTopbar1Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_pickup_address));
			return;
		}
		String pCity = getTextValue(R.id.edit_add_stop_pickup_city);
		if (pCity.length() == 0) {
			onTopbar1Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_pickup_city));
			return;
		}
		String pProvince = getSpinnerValue(R.id.edit_add_stop_pickup_province);
		if (pProvince.length() == 0) {
			onTopbar1Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_pickup_province));
			return;
		}
		String pCountry = getSpinnerValue(R.id.spinner_add_stop_pickup_country);
		String pCode = getTextValue(R.id.edit_add_stop_pickup_postal_code);

		
		String dl = getTextValue(R.id.edit_add_stop_delivery_location_name);
		if (dl.length() == 0) {
			onTopbar2Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_delivery_location_name));
			return;
		}

		String da = getTextValue(R.id.edit_add_stop_delivery_address);
		if (da.length() == 0) {
			onTopbar2Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_delivery_address));
			return;
		}
		String dCity = getTextValue(R.id.edit_add_stop_delivery_city);
		if (dCity.length() == 0) {
			onTopbar2Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_delivery_city));
			return;
		}
		
		String dProvince = getSpinnerValue(R.id.edit_add_stop_delivery_province);
		if (dProvince.length() == 0) {
			onTopbar2Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_delivery_province));
			return;
		}
		
		String dCountry = getSpinnerValue(R.id.spinner_add_stop_delivery_country);
		String dCode = getTextValue(R.id.edit_add_stop_delivery_postal_code);

		String cName = getTextValue(R.id.edit_add_stop_customer_name);
		if (cName.length() == 0) {
			onTopbar3Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_customer_name));
			return;
		}
		
		String refer = getTextValue(R.id.edit_add_stop_reference_number);
		if (refer.length() == 0) {
			onTopbar3Clicked(null);
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_reference_number));
			return;
		}
		String notes = getTextValue(R.id.edit_add_stop_notes);
		
		// build xml
		StringBuffer buffer = new StringBuffer();
		// Wall-clock milliseconds, written into the event as its time attribute.
		long time = System.currentTimeMillis();

		// Builds a single self-closing EventData element inside Event. The XML uses the keys
		// pickupprov and deliveryprov, while the post map below uses pickupprovince and
		// deliveryprovince.
		buffer.append("<Event>");
		buffer.append("\n<EventData");
		buffer.append(TSRecord.makeXmlParam("eventtype", "AdHocStop"));
		buffer.append(TSRecord.makeXmlParam("eventtypedesc", "Add Stop"));   
		buffer.append(TSRecord.makeXmlParam("time", Long.toString(time)));
		buffer.append(TSRecord.makeXmlParam("referencenumber", refer));
		buffer.append(TSRecord.makeXmlParam("notes", notes));   
		buffer.append(TSRecord.makeXmlParam("customername", cName));
		buffer.append(TSRecord.makeXmlParam("pickuplocationname", pl));   
		buffer.append(TSRecord.makeXmlParam("pickupaddress", pa));
		buffer.append(TSRecord.makeXmlParam("pickupcity", pCity));   
		buffer.append(TSRecord.makeXmlParam("pickupprov", pProvince));
		buffer.append(TSRecord.makeXmlParam("pickupcountry", pCountry));   
		buffer.append(TSRecord.makeXmlParam("pickuppostalcode", pCode));
		buffer.append(TSRecord.makeXmlParam("deliverylocationname", dl));   
		buffer.append(TSRecord.makeXmlParam("deliveryaddress", da));
		buffer.append(TSRecord.makeXmlParam("deliverycity", dCity));
		buffer.append(TSRecord.makeXmlParam("deliverycountry", dCountry));   
		buffer.append(TSRecord.makeXmlParam("deliveryprov", dProvince));
		buffer.append(TSRecord.makeXmlParam("deliverypostalcode", dCode));
		buffer.append(" />");   
		buffer.append("\n</Event>");
		
		// ****** Now send the request ***************
		Hashtable query = new Hashtable();
		
		// The form fields and the event XML go in a nested map stored under "post". Trip number
		// and timesheet ID sit at the top level of query and are also dropped when empty.
		Hashtable post = new Hashtable();
		
		putValue(post, "pickuplocationname", pl);
		putValue(post, "pickupaddress", pa);
		putValue(post, "pickupcity", pCity);   
		putValue(post, "pickupprovince", pProvince);
		putValue(post, "pickupcountry", pCountry);
		putValue(post, "pickuppostalcode", pCode);
		putValue(post, "deliverylocationname", dl);
		putValue(post, "deliveryaddress", da);
		putValue(post, "deliverycity", dCity);   
		putValue(post, "deliveryprovince", dProvince);
		putValue(post, "deliverycountry", dCountry);
		putValue(post, "deliverypostalcode", dCode);
		putValue(post, "deliverpostxml", buffer.toString());
		putValue(post, "customername", cName);
		putValue(post, "referencenumber", refer);
		putValue(post, "notes", notes);
		
		query.put("post", post);
		putValue(query, "TripNumber", TripManager.getInstance().getNumber());
		putValue(query, "TimesheetID", Configuration.getInstance().TimeSheetID);

		// The waiting state shown here is cleared in terminated once the thread reports back.
		showWaiting();
		
		// A fresh HttpThread is made for each submit, and this activity is set as its listener so
		// that terminated receives the end of the request.
		mHttpBaseThread = HttpThread.newInstance();
        mHttpBaseThread.setListener(this);
        
        NetCommand command = new NetCommand(mHttpBaseThread);
        command.sendQuery("adhocstop", query);
        
        showToast(getString(R.string.msg_requesting));
	}

	/**
	 * Reverse-geocodes the last tracked position to one or two address lines joined by ", ". It
	 * returns "" when either coordinate string has five or fewer characters, when no address is
	 * found, or when parsing or the lookup throws. For example, a latitude of "43.65" has length 5
	 * and is skipped.
	 */
	public String getAddress() {
		String lat = TrackManager.getInstance().getLastLat();
		String lon = TrackManager.getInstance().getLastLon();
		
		if ((lat.length() > 5) && (lon.length() > 5)) {
			try {
				Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
				List<Address> addresses = gcd.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon), 1);
				if (addresses != null && addresses.size() > 0) {
					String info = addresses.get(0).getAddressLine(0);
					// The second address line is appended only when it exists, so a result with
					// one line returns that line alone.
					if (addresses.get(0).getAddressLine(1) != null) {
						info += (", " + addresses.get(0).getAddressLine(1));
					}
					return info;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				CCSLog.d("CCS.AddStopActivity", "Parse string" + e.toString());
				UiUtils.sendEmail("Error information:VIRVehicleActivity Parse string");
			} catch (IOException e) {
				e.printStackTrace();
				CCSLog.d("CCS.AddStopActivity", "Get address" + e.toString());
			}
		}
		return "";
	}
	
	/**
	 * Drops the finished thread and the waiting state in every case. It finishes with RESULT_OK
	 * only when mErrorFound is false, so the form stays open for another try after an error.
	 */
	public void terminated() {
		dismissWaiting();
		mHttpBaseThread = null;
		if (!mErrorFound) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
