/*
 * Shows the addresses nearest the device's last tracked position in a list and hands the tapped
 * one to the host activity as a bundle of address fields. onCreateView builds the list and calls
 * query, which sends one getLocationsNearFix request on an HttpThread. While that request runs,
 * LocationsHandler collects each parsed record into parsedLocations on the network thread. When
 * parsing ends, BlockNetDataListener swaps those records into locations on the UI thread and
 * rebuilds the adapter. A non-null httpThread marks a request in flight, so query refuses to start
 * another until the listener clears the field on disconnect or termination.
 */
package com.velterex.ccs.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.objects.LocationAddress;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;

import java.util.Hashtable;
import java.util.Vector;

public class LocationListFragment extends Fragment {

    /**
     * Application context, used for the network check and the busy toast in query.
     */
    Context context;
    /**
     * Host kept from onCreateView; it runs UI work posted from network callbacks and receives the
     * selected address.
     */
    LookupLocationActivity activity;
    TextView status;
    /**
     * Non-null from the start of a request until disconnected or terminated clears it.
     */
    HttpThread httpThread = null;

    ListView listView = null;

    /**
     * The vector the adapter reads. refreshList replaces it whole instead of adding to it.
     */
    Vector locations = new Vector();
    /** The records of the running request; the list takes them over on the UI thread. */
    Vector parsedLocations = new Vector();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.lookuplocationfragment, null);

        // The cast means the fragment may only be hosted by a LookupLocationActivity; any other
        // host throws ClassCastException here.
        activity = ((LookupLocationActivity) getActivity());
        context = activity.getApplicationContext();

        status = (TextView) v.findViewById(R.id.statusLocNet);

        Button btnCancel = (Button)v.findViewById(R.id.btnLocCancel);
        Button btnUndef = (Button)v.findViewById(R.id.btnLocUndefined);
        // Either button may be absent from the layout, so each is styled only when found.
        if(btnCancel!=null)
            BaseActivity.setButtonStyleCCS(getActivity(), btnCancel);
        if(btnUndef!=null)
            BaseActivity.setButtonStyleCCS(getActivity(), btnUndef);

        listView = (ListView) v.findViewById(R.id.listLocView);
        // The first adapter reads the still-empty locations vector, so the list starts empty until
        // refreshList runs.
        LocationListAdapter listAdapter = new LocationListAdapter(getActivity());
        listView.setAdapter(listAdapter);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // getItemAtPosition returns the adapter's getItem, which is the element of
                // locations at that row.
                LocationAddress locationAddress = (LocationAddress) listView.getItemAtPosition(position);
                Bundle bundle = new Bundle();
                bundle.putString("Name", locationAddress.Name);
                // NewCustomer is always false here, because every row comes from the server's
                // results.
                bundle.putBoolean("NewCustomer", false);
                bundle.putString("StreetAddress", locationAddress.StreetAddress);
                bundle.putString("StreetAddress2", locationAddress.StreetAddress2);
                bundle.putString("City", locationAddress.City);
                bundle.putString("Province", locationAddress.Province);
                bundle.putString("PostalCode", locationAddress.PostalCode);
                bundle.putString("Country", locationAddress.Country);
                // FullAddress uses toString, while the row itself shows toAddressString.
                bundle.putString("FullAddress", locationAddress.toString());
                activity.onSelected(bundle);
            };
        });

        // A new request is attempted each time the view is created.
        query();

        return v;
    }

    public void query() {

        // Any exception while setting up or sending is logged and reported by email; no request is
        // left pending in that case only if httpThread was not yet assigned.
        try {

            if (!HttpThread.isNetwork(context)) {
                UiUtils.showToast(getActivity(), "Mobile network not available");
                return;
            }

            // Looks like we already have a new request in progress. Don't send another one.
            if (httpThread != null) {
                UiUtils.showToast(context, "Current request to server not finished.");
                return;
            }

            status.setText("");
            // A fresh vector keeps this request's records apart from the last one; the list keeps
            // showing the old locations until refreshList swaps them in.
            parsedLocations = new Vector();

            httpThread = HttpThread.newInstance();

            // The handler and listener are attached before the command is sent so that no callback
            // or record is missed.
            httpThread
                    .setRecordsHandler(new LocationsHandler());

            httpThread.setListener(new BlockNetDataListener());

            // Latitude and longitude come from TrackManager as strings and are sent unchanged.
            String lati = TrackManager.getInstance().getLastLat();
            String longi = TrackManager.getInstance().getLastLon();
            NetCommand nCmd = new NetCommand(httpThread);
            // The command name is followed by key/value pairs, here lat and long.
            nCmd.sendCommand2(
                    "getLocationsNearFix",
                    "lat", lati,
                    "long", longi);

        } catch (Exception ex) {
            CCSLog.d("CCS.ListFragment", "query ERROR:" + ex.toString());
            UiUtils.sendEmail("Error information: ListFragment query");
        }
    }

    public class LocationsHandler extends RecordsHandler {
        @Override
        public boolean processDataRec(Hashtable aDataHashTable, String aTaggedData) throws Exception {
            // Called once per parsed record, on the network thread. Each record is appended to
            // parsedLocations, which refreshList hands to the list.
            parsedLocations.addElement(new LocationAddress(aDataHashTable));
            return true;
        }
    }


    /**
     * Logs the message and shows it in the status view on the UI thread.
     */
    protected void setStatusSync(final String _msg) {
        CCSLog.d("CCS", _msg);
        Runnable r = new Runnable() {
            String text = _msg;

            public void run() {
                status.setText(text);
            }
        };

        // When called from a runnable already on the UI thread, as parsed does, runOnUiThread runs
        // r at once instead of queueing it.
        activity.runOnUiThread(r);
    }

    public void refreshList() {

        // Before onCreateView has run there is no list to refresh, so nothing is posted.
        if (listView != null) {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // The adapter keeps no copy of the results; it reads the locations vector
                    // directly, which takes over the request's records here on the UI thread.
                    // Setting a fresh adapter makes the list read the vector's size and items again.
                    locations = parsedLocations;
                    LocationListAdapter listAdapter = new LocationListAdapter(activity);
                    listView.setAdapter(listAdapter);
                }
            };
            activity.runOnUiThread(r);
        }
    }


    /**
     * Callbacks arrive from the request's thread, so every UI change goes through runOnUiThread.
     */
    class BlockNetDataListener implements HttpThreadListener {
        @Override
        public void connected(String request, int responseCode, String responseMsg) {
        }

        @Override
        public void connecting(String info) {
            setStatusSync("Sending GPS Co-ordinates\nGetting 10 closest addresses\nPlease wait...");
        }

        @Override
        public void disconnected(String aInfo) {
            // Clearing the field lets the next query call send a new request.
            httpThread = null;
        }

        @Override
        public void error(String aErrorStatus) {

            CCSLog.d("CCS", "ERROR:" + aErrorStatus);
            UiUtils.sendEmail("Error information from server");
            // Logging and the error email happen even when the fragment is detached; only the
            // status and alert are skipped.
            if (getActivity() == null)
                return;

            setStatusSync("ERROR:" + aErrorStatus);
            UiUtils.showAlertSync(activity, aErrorStatus);
        }

        @Override
        public void terminated() {
            httpThread = null;
        }

        @Override
        public void parsed() {
            CCSLog.d("CCS", "");
            // Same detached-fragment guard as in error(). The host kept at onCreateView posts to
            // the UI thread, as it may detach in between.
            if (getActivity() == null)
                return;

            Runnable r = new Runnable() {
                public void run() {
                    // Clears the waiting message that connecting put in the status view.
                    setStatusSync("");
                    refreshList();
                }
            };
            activity.runOnUiThread(r);
        }
    }

    public class LocationListAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;

        public LocationListAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count follows whichever vector locations points to at the moment of the call.
            return locations.size();
        }

        @Override
        public Object getItem(int position) {
            return locations.elementAt(position);
        }

        public String getString(int position) {
            LocationAddress locationAddress = (LocationAddress) getItem(position);
            return locationAddress.toString();
        }

        public long getItemId(int position) {
            // The row position doubles as the id; the click handler looks items up by position,
            // not id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused, and a new one is inflated only when the list has none
            // to give.
            if (v == null) {
                v = mLayoutInflater.inflate(R.layout.locationitem, null);
            }

            LocationAddress locationAddress = (LocationAddress) getItem(position);

            TextView txt = (TextView) v.findViewById(R.id.itemLocAddress);
            // Each row shows the address text and the customer name from the same record.
            txt.setText(locationAddress.toAddressString());

            txt = (TextView) v.findViewById(R.id.itemLocCustomer);
            txt.setText(locationAddress.Name);

            return v;
        }
    }
}
