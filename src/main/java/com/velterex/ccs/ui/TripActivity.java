/*
 * Shows the current trip in two tabs that both read TripManager: a status panel and a stop list
 * fed by StopListAdapter. The activity listens to TripManager from onCreated until onDestroy.
 * Every storage callback, tab change or handled result calls refresh, which updates the texts, the
 * stop list and the menu on the UI thread. Tapping a stop opens StopActivity with the stop number
 * and whether the day has started. Start Day first asks for an odometer, then sends the start
 * request, which terminated completes locally.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.TrackManager;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;

import java.util.Vector;

/**
 * The trip screen: tab 0 shows the trip and its status, tab 1 its stops. The menu holds the day's
 * actions; all but refresh and show/hide completed go to MasterActivity.onMenuSelected.
 */
public class TripActivity extends MasterActivity {
    /**
     * Set in onCreated and cleared in onDestroy, as HomeActivity does.
     */
    static TripActivity instance = null;
    /**
     * Request code for StopActivity; onActivityResult refreshes only when it comes back with
     * RESULT_FIRST_USER.
     */
    final int STOP_RESULT = 1;
    /**
     * Toggled from the menu and passed to getConsolidatedList, so both the list and the menu title
     * follow it.
     */
    boolean hideCompleted = false;
    /**
     * Created in onCreated before the listener is registered, because refresh notifies it.
     */
    StopListAdapter adapter;

    /**
     * Null while no trip screen exists.
     */
    public static TripActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreated() {
        super.onCreated();
        instance = this;

        stub = (ViewStub) findViewById(R.id.tripStub2);
        inflated = stub.inflate();

        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.trip_title));
        makeTopTabsVisiable(true);
        makeTopTwoTabs();
        setTopTabsName(getString(R.string.trip_tab_status), getString(R.string.trip_tab_stops), "");

        // MasterActivity.statusChanged writes the status name here.
        statusTrip = (TextView) findViewById(R.id.textTripStatus);

        adapter = new StopListAdapter();
        ListView listStops = (ListView) findViewById(R.id.listTripStops);
        listStops.setAdapter(adapter);
        listStops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Stop s = (Stop) adapter.getItem(position);
                Bundle b = new Bundle();
                b.putString("stopNumber", s.stopNumber);
                // The day state is read when the stop is tapped, not when the screen was created.
                b.putBoolean("start", TripManager.getInstance().dayStarted());
                Intent intent = new Intent(thisActivity, StopActivity.class);
                intent.putExtras(b);
                startActivityForResult(intent, STOP_RESULT);
            }
        });

        // Registered only after the adapter and statusTrip exist, since every callback ends in
        // refresh, which uses both.
        TripManager.getInstance().addListener(this);
        onTopbar2Clicked(null);
        CCSLog.d("CCS", "TripActivity Finished");
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no later storage callback reaches a destroyed screen.
        TripManager.getInstance().removeListener(this);
        instance = null;
        super.onDestroy();
    }

    /**
     * Rereads the trip, its status, its stops and the menu's day state. Runs on the UI thread, so
     * any thread may call it.
     */
    void refresh() {
        runOnUiThread(new Runnable() {
            public void run() {
                TripManager tm = TripManager.getInstance();
                setTextViewValue(R.id.textTripSummary, String.format(getString(R.string.trip_summary),
                        tm.getNumber(), tm.getTractorNum(), tm.getTrailerNum()));
                statusTrip.setText(tm.getStatusName());
                setTextViewValue(R.id.textTripStatusTime,
                        String.format(getString(R.string.trip_status_time), tm.getStatusTime()));
                adapter.notifyDataSetChanged();
                // Makes onPrepareOptionsMenu run again, so Start Day and the completed-stops title
                // match the new state.
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * MasterActivity selects the status tab after a status change that notifies no listener
     * (finishing a driver activity), so a tab shows what it reads now.
     */
    @Override
    public void onTabSelectIndex(int index) {
        // Index 0 shows only the status panel and index 1 only the stop list; any other index
        // hides both.
        setViewVisible(R.id.layoutTripStatus, index == 0);
        setViewVisible(R.id.listTripStops, index == 1);
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trip_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Start Day is offered only until the day has started.
        menu.findItem(R.id.startDay).setVisible(!TripManager.getInstance().dayStarted());
        // The title offers the opposite of the current state: while completed stops are hidden, it
        // offers to show them.
        menu.findItem(R.id.show_hide_completed_stop).setTitle(hideCompleted
                ? R.string.trip_menu_show_completed : R.string.trip_menu_hide_completed);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuSelected(int id) {
        switch (id) {
            case R.id.refreshTrip:
                // The reply ends in storageChanged("Brocast_TripChanged"), which refreshes the list.
                TrackManager.getInstance().sendRefreshTrip();
                return true;
            case R.id.show_hide_completed_stop:
                // The flag flips first so the refresh rereads the stops with the new filter and
                // updates the menu title.
                hideCompleted = !hideCompleted;
                refresh();
                return true;
            default:
                return super.onMenuSelected(id);
        }
    }

    /**
     * As StopActivity does for a load, a zero odometer is asked for first.
     */
    @Override
    public void onBtnStartDay() {
        // With a zero odometer the driver goes to OdometerActivity instead; the start request is
        // not sent on this tap.
        if (TripManager.getInstance().getOdometer() == 0) {
            startActivity(new Intent(thisActivity, OdometerActivity.class));
            return;
        }
        if (!HttpThread.isNetwork(this)) {
            UiUtils.showToast(this, getString(R.string.msg_no_network));
            return;
        }
        mHttpBaseThread = HttpThread.newInstance();
        mHttpBaseThread.setListener(this);
        showWaiting();
        // Sent without a command type, which is how terminated recognizes this request.
        new NetCommand(mHttpBaseThread).sendStartDay();
    }

    /**
     * START is the only request this screen sends with no command type. On success the day starts
     * and RESULT_OK makes Home open the inspection list; super.terminated then closes the screen.
     */
    @Override
    public void terminated() {
        // An error, or any reply to a typed command, skips the local day start and the result.
        if (!mErrorFound && mCurrentCommandType == Base_Command_Type_None) {
            TripManager.getInstance().startDay();
            setResult(RESULT_OK);
        }
        super.terminated();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A stop was requested from dispatch (MasterActivity.onBtnAddStop), so the trip is
        // fetched again. StopActivity returns RESULT_FIRST_USER after starting or finishing a stop.
        if (requestCode == ADDACTIVITYRESULT && resultCode == RESULT_OK)
            TrackManager.getInstance().sendRefreshTrip();
        else if (requestCode == STOP_RESULT && resultCode == RESULT_FIRST_USER)
            refresh();
        // super still runs for every result, so MasterActivity also sees the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any insert into the trip storage, or any change to it, redraws the whole screen.
     */
    @Override
    public void objectInserted(Object obj, DataStorage storage) {
        refresh();
    }

    @Override
    public void storageChanged(Object obj, DataStorage storage) {
        refresh();
    }

    class StopListAdapter extends BaseAdapter {
        Vector stops = new Vector();

        /**
         * Rereads the stops before notifying, as DeliverActivity.ItemAdapter does.
         */
        @Override
        public void notifyDataSetChanged() {
            // The list is rebuilt from TripManager on each notify, so the hideCompleted filter and
            // newly added stops take effect. getCount and getItem read only this vector.
            stops = TripManager.getInstance().getConsolidatedList(hideCompleted);
            super.notifyDataSetChanged();
        }

        public int getCount() {
            return stops.size();
        }

        public Object getItem(int position) {
            return stops.elementAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);

            Stop s = (Stop) getItem(position);
            // Line one reads, for example, the pickup label, then deliveryTime, a dash and the
            // stop status. Line two holds the customer, then street and city.
            String type = getString(s.isPickup() ? R.string.status_pick_up : R.string.status_delivery);
            ((TextView) convertView.findViewById(android.R.id.text1))
                    .setText(type + " " + s.deliveryTime + " - " + s.getStopStatus());
            ((TextView) convertView.findViewById(android.R.id.text2))
                    .setText(s.customer + "\n" + s.streetAddress + ", " + s.city);
            return convertView;
        }
    }
}
