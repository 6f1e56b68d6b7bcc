/*
 * Form that adds an ad hoc stop to the current trip. onCreate pre-fills it from intent extras: it
 * either warns that GPS is missing or fills the customer and address. For a new customer the
 * address comes from RLUManager, looked up by the last GPS position, either at once or later
 * through storageChanged after the screen registers as a listener and asks for the position.
 * onSubmit validates the form and builds a Stop. It then sends a timesheet event wrapping an
 * AdHocStop XML body as an "AdHocStop" query, and inserts the stop into the trip and saves.
 */
package com.velterex.ccs.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.RLU;
import com.velterex.ccs.data.RLUManager;
import com.velterex.ccs.data.StorageListener;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.util.Hashtable;

public class AdHocActivity extends BaseActivity implements StorageListener {

    EditText notesText;
    /**
     * Comes from the "NewCustomer" extra and also decides in onDestroy whether the listener is
     * removed.
     */
    boolean isNewCustomer = false;
    /**
     * Last GPS coordinates taken at creation for a new customer, kept so storageChanged repeats
     * the same lookup; empty otherwise.
     */
    public String lat = "";
    public String lon = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no configuration, no layout is set and no listeners are wired.
        if (Configuration.getInstance() == null) return;

        setContentView(R.layout.adhoc);
        setTitleDesc("Add Stop");

        Button btnSubmit = (Button) thisActivity.findViewById(R.id.btnAdHocSubmit);
        if (btnSubmit != null) btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        Button btnCancel = (Button) thisActivity.findViewById(R.id.btnAdHocCancel);
        if (btnCancel != null) btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        // Sequence is fixed at "1" and disabled, so the parse in onSubmit gets 1.
        setTextValue(R.id.edAdHocSequence, "1");
        setViewDisabled(R.id.edAdHocSequence);

        setOdometerControl(R.id.edAdHocOdometer, Integer.toString(TripManager.getInstance().getOdometer()));

        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            // "NoGPS" equal to "Y" only shows the warning and skips all pre-filling.
            String noGps = extras.getString("NoGPS");
            if (noGps != null && noGps.equals("Y")) {
                UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), "No GPS co-ordinates found.\nCannot search for closest addresses.\nPlease type in your current location.");
            } else {
                setTextValue(R.id.edAdHocCustomerName, extras.getString("Name"));
                // The name is locked only when a non-empty name was passed; a missing or empty one
                // stays editable.
                if(extras.getString("Name") != null && extras.getString("Name").length() > 0) {
                    setViewDisabled(R.id.edAdHocCustomerName);
                }

                // getBoolean gives false when the key is absent, so the address then comes from
                // the extras.
                isNewCustomer = extras.getBoolean("NewCustomer");
                if (isNewCustomer == false) {
                    setTextValue(R.id.edAdHocStreetAddress, extras.getString("StreetAddress"));
                    setTextValue(R.id.edAdHocStreetAddress2, extras.getString("StreetAddress2"));
                    setTextValue(R.id.edAdHocCity, extras.getString("City"));
                    setSpinnerValue(R.id.spinnerAdHocProvince, extras.getString("Province"));
                    setTextValue(R.id.edAdHocCountry, extras.getString("Country"));
                    setTextValue(R.id.edAdHocPostalCode, extras.getString("PostalCode"));
                } else {
                    // new customer: fill the address from the last GPS position, or wait for a lookup
                    lat = TrackManager.getInstance().getLastLat();
                    lon = TrackManager.getInstance().getLastLon();
                    // A cached result fills the form now; otherwise the answer arrives through
                    // storageChanged after askLastGPS.
                    final RLU rlu = RLUManager.getInstance().find(lat, lon);
                    if (rlu != null) {
                        setAddressByRLU(rlu);
                    } else {
                        RLUManager.getInstance().addListener(this);
                        RLUManager.getInstance().askLastGPS();
                    }
                }
            }
        }

        notesText = (EditText) findViewById(R.id.edAdHocNotes);
        notesText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tv, int keyCode, KeyEvent event) {
                boolean handled = false;
                // A hardware Enter comes here on key-down and again on key-up (from Android 14 with the
                // Done action id too), so only the key-down saves.
                if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (keyCode == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(notesText.getWindowToken(), 0);
                    onSubmit();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Only the fields the lookup supplies are set; the second street line is left as it was.
     */
    public void setAddressByRLU(RLU rlu) {
        setTextValue(R.id.edAdHocStreetAddress, rlu.AddressLine);
        setTextValue(R.id.edAdHocCity, rlu.Locality);
        setSpinnerValue(R.id.spinnerAdHocProvince, rlu.Province);
        setTextValue(R.id.edAdHocCountry, rlu.CountryRegion);
        setTextValue(R.id.edAdHocPostalCode, rlu.PostalCode);
    }

    @Override
    public void onDestroy() {
        if (isNewCustomer) {
            RLUManager.getInstance().removeListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void storageChanged(Object source, DataStorage target) {
        final RLU rlu = RLUManager.getInstance().find(lat, lon);
        if(rlu != null) {
            CCSLog.d("CCS", "VIRVehicleActivity storageChanged RLU FOUND");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setAddressByRLU(rlu);
                }
            });

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            // The toolbar home button closes the form like Cancel.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onCancel() {
        thisActivity.finish();
    }

    /**
     * Checks run in order: service, network, sequence, type, odometer, customer name. The first
     * failure returns before anything is sent or stored.
     */
    public void onSubmit() {
        String odometer;
        String sequence;

        if (UiUtils.isServiceWorking(this) == false) return;
        if (HttpThread.isNetwork(this) == false) {
            UiUtils.showToast(this, "Mobile network not available");
            return;
        }
        Stop stop = new Stop();

        sequence = getTextValue(R.id.edAdHocSequence);
        if (sequence.isEmpty()) {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), String.format("Value can not be empty: %s", "Sequence"));
            return;
        }
        odometer = getTextValue(R.id.edAdHocOdometer);

        // parseInt throws on non-numeric text; the field holds the fixed "1".
        stop.sequence = Integer.parseInt(sequence);

        stop.name = getSpinnerValue(R.id.spinnerAdHocType);
        if (stop.name.isEmpty()) {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), String.format("Value can not be empty: %s", "Type"));
            return;
        }

        // setOdometer checks the entry against the tractor; a false result stops the submit here.
        if (setOdometer(odometer, TripManager.getInstance().getTractorNum()) == false) return;

        stop.customer = getTextValue(R.id.edAdHocCustomerName);
        if (stop.customer.isEmpty()) {
            UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), "Please enter customer name");
            return;
        }

        // Address fields may be empty; makeXmlParam then leaves their elements out of the XML.
        stop.streetAddress = getTextValue(R.id.edAdHocStreetAddress);
        stop.streetAddress2 = getTextValue(R.id.edAdHocStreetAddress2);
        stop.city = getTextValue(R.id.edAdHocCity);
        stop.province = getSpinnerValue(R.id.spinnerAdHocProvince);
        stop.postalCode = getTextValue(R.id.edAdHocPostalCode);
        stop.adHocNotes = getTextValue(R.id.edAdHocNotes);
        // The fixed "9999" is also sent as StopID, ProbillNumber and ProlegNumber in the body
        // below.
        stop.prolegNumber = "9999";
        stop.probillNumber = "9999";

        StringBuffer xml = new StringBuffer();

        // For TripID 12, type "Pickup" and an empty street line, the body reads
        // "<AdHocStop>\n<TripID>12</TripID>\n<ActionName>Pickup</ActionName>\n…" with no
        // StreetAddress element.
        StringBuffer addHocXml = new StringBuffer();
        addHocXml.append("<AdHocStop>\n");
        addHocXml.append(makeXmlParam("TripID", Integer.toString(TripManager.getInstance().getTripID())));
        addHocXml.append(makeXmlParam("ActionName", stop.name));
        addHocXml.append(makeXmlParam("Sequence", sequence));
        addHocXml.append(makeXmlParam("Name", stop.customer));
        addHocXml.append(makeXmlParam("StreetAddress", stop.streetAddress));
        addHocXml.append(makeXmlParam("StreetAddress2", stop.streetAddress2));
        addHocXml.append(makeXmlParam("City", stop.city));
        addHocXml.append(makeXmlParam("Province", stop.province));
        addHocXml.append(makeXmlParam("PostalCode", stop.postalCode));
        addHocXml.append(makeXmlParam("Odometer", odometer));
        addHocXml.append(makeXmlParam("Notes", stop.adHocNotes));
        addHocXml.append(makeXmlParam("StopID", "9999"));
        addHocXml.append(makeXmlParam("ProbillNumber", "9999"));
        addHocXml.append(makeXmlParam("ProlegNumber", "9999"));
        addHocXml.append("\n</AdHocStop>");

        // event 17 is an ad hoc stop
        TSRecord ts = new TSRecord(TSRecord.AdHoc, stop);
        // The event's notes hold the stop's location string; the typed notes go only into the
        // body's Notes element.
        ts.tsNotes = stop.toLocationString();
        ts.odometer = odometer;
        ts.orTractor = TripManager.getInstance().getTractorNum();
        ts.prolegNumber = "9999";

        // The record XML is generated with false, and "</Event>" is appended after the body, so
        // the body sits inside the event element.
        xml.append(ts.generateQueryXml(false));
        xml.append(addHocXml);
        xml.append("\n</Event>");

        Hashtable<String, String> args = new Hashtable<String, String>();
        args.put("TimesheetID", Configuration.getInstance().TimeSheetID);
        args.put("postxml", xml.toString());

        new NetCommand(HttpThread.getSenderInstance()).sendQuery("AdHocStop", args);
        
        // The local insert and save follow the send call with no check of its outcome.
        TripManager.getInstance().insertAdHoc(stop);
        TripManager.getInstance().save();
        thisActivity.finish();
    }

    /**
     * Returns the escaped element and a newline, or "" for an empty value so the element is left
     * out; val must not be null, since length() is called on it.
     */
    public static String makeXmlParam(String tag, String val) {
        if (val.length() > 0) return "<" + tag + ">" + StringUtilitesEx.encodeXMLString(val) + "</" + tag + ">\n";
        return "";
    }

    /**
     * Only storageChanged acts on storage events; this and objectInserted do nothing.
     */
    @Override
    public void statusChanged(int status) {
    }

    @Override
    public void objectInserted(Object source, DataStorage target) {
    }
}
