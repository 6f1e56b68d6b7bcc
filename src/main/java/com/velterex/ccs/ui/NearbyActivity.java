/*
 * Sends one getLocationsNearFix request with the last tracked latitude and longitude when the
 * screen is created. Each record of the reply passes through LocationsHandler into the shared
 * locations vector. When the request ends without an error, the list is bound to an adapter over
 * that vector. Each row shows the customer name and the address, and an empty view appears when
 * nothing came back.
 */
package com.velterex.ccs.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.objects.LocationAddress;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Lists, read-only, the addresses near the last GPS fix, asked with getLocationsNearFix as
 * LocationListFragment does. Back closes it.
 */
public class NearbyActivity extends MasterActivity {
    /**
     * Filled with LocationAddress entries by LocationsHandler while the reply is parsed, then read
     * by LocationAdapter.
     */
    Vector locations = new Vector();

    @Override
    public void onCreated() {
        super.onCreated();

        stub = (ViewStub) findViewById(R.id.nearbyStub);
        inflated = stub.inflate();
        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.trip_menu_nearby));

        // Without network nothing is requested, the waiting indicator never shows, and the list
        // stays unbound.
        if (!HttpThread.isNetwork(this)) {
            UiUtils.showToast(this, getString(R.string.msg_no_network));
            return;
        }
        mHttpBaseThread = HttpThread.newInstance();
        mHttpBaseThread.setRecordsHandler(new LocationsHandler());
        mHttpBaseThread.setListener(this);
        showWaiting();
        new NetCommand(mHttpBaseThread).sendCommand2("getLocationsNearFix",
                "lat", TrackManager.getInstance().getLastLat(),
                "long", TrackManager.getInstance().getLastLon());

        CCSLog.d("CCS", "NearbyActivity Finished");
    }

    /**
     * Turns each parsed reply record into a LocationAddress, appended in reply order.
     */
    public class LocationsHandler extends RecordsHandler {
        @Override
        public boolean processDataRec(Hashtable rec, String type) throws Exception {
            locations.addElement(new LocationAddress(rec));
            return true;
        }
    }

    /**
     * Unlike MasterActivity's, a successful reply keeps the screen open. The list is bound only
     * now, once parsing has filled locations.
     */
    @Override
    public void terminated() {
        dismissWaiting();
        // The thread of the finished request is released.
        mHttpBaseThread = null;
        // On error the list is left unbound and the screen stays open.
        if (mErrorFound)
            return;
        runOnUiThread(new Runnable() {
            public void run() {
                ListView listView = (ListView) findViewById(R.id.listNearby);
                // The empty view shows when the reply held no records.
                listView.setEmptyView(findViewById(R.id.textNearbyEmpty));
                listView.setAdapter(new LocationAdapter());
            }
        });
    }

    class LocationAdapter extends BaseAdapter {
        public int getCount() {
            return locations.size();
        }

        public Object getItem(int position) {
            return locations.elementAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only its two texts are replaced.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.locationitem, null);

            LocationAddress address = (LocationAddress) getItem(position);
            ((TextView) convertView.findViewById(R.id.itemLocCustomer)).setText(address.Name);
            ((TextView) convertView.findViewById(R.id.itemLocAddress)).setText(address.toAddressString());
            return convertView;
        }
    }
}
