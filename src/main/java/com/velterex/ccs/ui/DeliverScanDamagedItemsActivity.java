/*
 * Lists the damaged commodities of one stop. The launching intent supplies the stop id, pickup
 * flag, description and message. A non-empty message is shown in place of the list. Otherwise
 * every commodity with status 3 is gathered from the trip's grouped commodity vectors into
 * mCommodities. The inner adapter reads that shared vector directly, so it must be filled before
 * the adapter is attached. The two toolbar buttons close the screen with opposite result codes.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Commodity;

import java.util.Vector;

public class DeliverScanDamagedItemsActivity extends MasterActivity {
	String mStopID;
	String mDescription;
	boolean mIsPickup;
	String mMessage;

	ListView mItemList;
	ItemAdapter mListAdapter;
	/**
	 * Shared with ItemAdapter and filled once in onCreated; it is never cleared, so a second
	 * onCreated call would append duplicates.
	 */
	Vector mCommodities = new Vector();
    @Override
    public void onCreated() {
        super.onCreated();

        this.stub = (ViewStub) findViewById(R.id.stop_deliver_scan_damaged_items_Stub);
		this.inflated = this.stub.inflate();
        makeToolbarLine(this.toolbarLine1, 0, 0, 0);
		enableToolbarListeners();
		setTitleDesc(getString(R.string.label_damaged_items));
		btnRightSubmit.setText(R.string.label_finish);
        btnLeftCancel.setText(R.string.label_scan);
		
		// The extras bundle is used without a null check, so this screen expects to be started
		// with extras. Description and message default to "" so the emptiness tests below see an
		// empty string rather than null.
		Bundle bundle = getIntent().getExtras();
		mStopID = bundle.getString("stopid");
		mIsPickup = bundle.getBoolean("pickup");
		mDescription = bundle.getString("description", "");
		mMessage = bundle.getString("message", "");
		
		mItemList = (ListView)findViewById(R.id.listView_item);
		TextView item_description = (TextView)findViewById(R.id.text_description);
		
		// Returns before any adapter is set, so in message mode the list stays hidden and empty.
		if (!TextUtils.isEmpty(mMessage)) {
			mItemList.setVisibility(View.GONE);
			item_description.setText(mMessage);
			return;
		} 
		
		// Without a stop id it also returns before setting an adapter, and both views keep the
		// visibility the layout gives them.
		if (TextUtils.isEmpty(mStopID)) return;
		
		// The trip data comes back as a vector of groups, each a vector of Commodity, and this
		// loop flattens them into one list.
		Vector commodityGroups = TripManager.getInstance().getCommodity(mStopID, mIsPickup);
		for (int i = 0; i < commodityGroups.size(); i++) {
			Vector group = (Vector)commodityGroups.elementAt(i);
			for (int j = 0; j < group.size(); j++) {
				Commodity commodity = (Commodity)group.elementAt(j);
				// status 3 marks a damaged item
				if (commodity.status == 3)
					mCommodities.add(commodity);
			}
		}
		
		mListAdapter = new ItemAdapter(this.thisActivity);
		mItemList.setAdapter(mListAdapter);
		mItemList.setClickable(true);
		
		// The adapter reads mCommodities live; this call only asks the list to redraw after
		// attaching.
		mListAdapter.notifyDataSetChanged();
		
		// Exactly one of the two views is shown. With zero damaged items the text view appears and
		// the list is gone. With, say, two items the list shows two rows and the text is hidden.
		item_description.setVisibility((mCommodities.size() == 0) ? View.VISIBLE : View.GONE);  
		mItemList.setVisibility((mCommodities.size() == 0) ? View.GONE : View.VISIBLE);  

	}

    @Override
    public void onBtnCancel() {
        // Returns RESULT_OK to the caller with no data.
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void onBtnSave() {
        // Returns RESULT_CANCELED to the caller with no data.
        setResult(RESULT_CANCELED);
        this.finish();
    }

	/**
	 * One row per damaged commodity, using the row position as its id.
	 */
	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private Context mContext;

		public ItemAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			return mCommodities.size();
		}

		@Override
		public Object getItem(int position) {
			return mCommodities.elementAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			// Reuses the recycled row when the list offers one; a new row is inflated without a
			// parent.
			if (row == null) {
				row = mLayoutInflater.inflate(R.layout.deliver_item, null);
			}
				
			Commodity commodity = (Commodity)getItem(position);
			TextView item_description = (TextView)row.findViewById(R.id.item_deliver_description);
			item_description.setText(commodity.itemdesc);
			
			TextView item_id = (TextView)row.findViewById(R.id.item_deliver_barcode);
			item_id.setText(commodity.BarcodeNumber);
			
			ImageView item_handling = (ImageView)row.findViewById(R.id.item_deliver_status);
			// Every row gets the damage icon because only status-3 items reach this list.
			item_handling.setImageResource(R.drawable.damage_deliver);
			
			return row;
		}
	}
}
