/*
 * Lets the user pick one not-yet-scanned commodity at a stop to deliver or pick up without a scan.
 * onCreated lists the stop's commodities that have a barcode and status 0, and a tap selects or
 * deselects a row through mClickPos. Next requires a selection and then opens
 * DeliverManualReasonCodeActivity. When that screen returns a reason, the reason index is stored
 * on the chosen commodity and a yes/no dialog asks for confirmation. Yes returns the index and
 * barcode to the caller with RESULT_OK; No clears the selection.
 */
package com.velterex.ccs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.velterex.ccs.R;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Commodity;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.network.HttpThread;

import java.util.Vector;

public class DeliverManualPickupActivity  extends MasterActivity {
	
	/**
	 * Commodities shown in the list, filled once in onCreated; the adapter reads this vector
	 * directly.
	 */
	Vector mCommodities = new Vector();
	String mStopID;
	boolean mIsPickup;
	Stop mStop;
	
	ListView mItemList;

	ItemAdapter mListAdapter;
	/**
	 * Position of the selected row, or -1 for none; the adapter shows the check mark only on this
	 * row.
	 */
	int mClickPos = -1;
	/**
	 * Request code for the reason-code screen, matched in onActivityResult.
	 */
	static int MANUALSELECTREASONRESULT = 7;
	HttpThread httpThread = null;
	
	/**
	 * Adapter over mCommodities; each item's id is its position.
	 */
	public class ItemAdapter extends BaseAdapter{
		
		private Context mContext;
		private LayoutInflater mLayoutInflater;

		public ItemAdapter(Context context){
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
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// Reuses the recycled row when one is given and inflates a new row otherwise.
			if( v==null)
				v = mLayoutInflater.inflate(R.layout.deliver_item, null);
			
			Commodity cmd = (Commodity)getItem(position);
			TextView desc = (TextView)v.findViewById(R.id.item_deliver_description);
			desc.setText(cmd.itemdesc);
			
			TextView barcode= (TextView)v.findViewById(R.id.item_deliver_barcode);
			barcode.setText(cmd.BarcodeNumber);
			
			ImageView iv=(ImageView)v.findViewById(R.id.item_deliver_status);
			
			ImageView itemcheck= (ImageView)v.findViewById(R.id.itemCheck);
			
			// The check mark is set on every bind, so a recycled row doesn't keep a mark from
			// another position.
			if(mClickPos == position)
				itemcheck.setVisibility(View.VISIBLE);
			else
				itemcheck.setVisibility(View.GONE);
			
            // status: 0 pending, 1 scanned, 2 missing, 3 damaged
            if(cmd.status==0)
            	iv.setImageResource( R.drawable.pending_deliver );
            else if (cmd.status==1)
            	 iv.setImageResource( R.drawable.scanned_deliver );
            else if(cmd.status==2)
            	iv.setImageResource(R.drawable.missing_deliver);
            else if(cmd.status==3)
            	iv.setImageResource(R.drawable.damage_deliver);

			return v;
		}

	}

	@Override
	public void onCreated() {
		super.onCreated();
		
		stub = (ViewStub) findViewById(R.id.stop_deliver_Stub);
        inflated = stub.inflate();
        
        makeToolbarLine( toolbarLine1, 0, 0, 0 );
        enableToolbarListeners();
        
        setTitleDesc( getString(R.string.label_deliver_unscan) );
        
        btnRightSubmit.setText( R.string.button_next );
        btnLeftCancel.setText(R.string.button_cancel);
        
        // The caller must pass extras with "stopid"; an empty id or an unknown stop returns before
        // the list is built.
        Bundle bundle = getIntent().getExtras();
        mStopID = bundle.getString("stopid");
        mIsPickup = bundle.getBoolean("pickup");
        if ( TextUtils.isEmpty(mStopID) )
            return;
                
    	mStop = TripManager.getInstance().getStopByID(mStopID);
    	if ( mStop == null )
    		return;
    	
    	Commodity item = null;
    	// getCommodity returns a Vector of groups, each a Vector of Commodity, and the nested loop
    	// flattens them, keeping only items that have a barcode and status 0. For example, a group
    	// holding a pending item with a barcode, a scanned item and a pending item without a
    	// barcode adds only the first.
    	Vector commodityGroups = TripManager.getInstance().getCommodity( mStopID, mIsPickup );
    	for ( int i=0; i<commodityGroups.size(); i++ ) {
    		Vector group = (Vector)commodityGroups.elementAt(i);
    		for(int j=0;j<group.size();j++){
    			item = (Commodity)group.elementAt(j);
    			if ( item != null && !TextUtils.isEmpty(item.BarcodeNumber)) {
    				if(item.status==0)
    	    			mCommodities.add(item);
    			}
    		}
    	}
        
    	mItemList = (ListView)findViewById(R.id.listView_item);
    	mListAdapter = new ItemAdapter( thisActivity );
        mItemList.setAdapter( mListAdapter );
        mItemList.setClickable(true);
        mListAdapter.notifyDataSetChanged();
        
     // setup listener on ListView
        mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
        	
            @Override  
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {                
            	
            	Commodity item = (Commodity) mItemList.getItemAtPosition(position);
            	if(item.status != 0){
            		if(mClickPos!=-1){
                        mClickPos=0;
                        mListAdapter.notifyDataSetChanged(); 
            		} 
            		return;
            	}
                	
                // Tapping the selected row again deselects it; tapping another row moves the
                // single selection there.
                if(mClickPos == position)
                	mClickPos=-1;
                else
                	mClickPos=position;
                
                mListAdapter.notifyDataSetChanged(); 
            }  
        });  
	}

	@Override
	public void onBtnCancel() {
		finish();
	}
	@Override
	public void onBtnSave() {
		// The save button, labelled Next in onCreated, starts the unscanned-delivery flow.
		deliverUnscannable();
	}
	
	private void showPickupReasonCode(){
		
		Intent intent = new Intent(this, DeliverManualReasonCodeActivity.class); 
        startActivityForResult(intent,MANUALSELECTREASONRESULT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scanner library's parser is called for every result, and its return value is not
		// used.
		IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		
		if(requestCode == MANUALSELECTREASONRESULT && resultCode == RESULT_OK){
			// The index is -1 when the reason screen supplied none.
			final int index = data.getIntExtra("index", -1);
			final String description = data.getStringExtra("description");
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The commodity is looked up by mClickPos, which deliverUnscannable required
					// to be set before the reason screen opened.
					final Commodity cmd= (Commodity) mItemList.getItemAtPosition(mClickPos);
					// The index is written before confirmation and stays on the commodity even if
					// the user answers No.
					cmd.ManualDeliveryReasonIndex=index;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(DeliverManualPickupActivity.this, R.style.MyAlertDialogStyle);
					builder.setTitle(getString(R.string.title_dialog));
					builder.setMessage(getString(R.string.title_deliver_without_scan)+"\n\n"+cmd.itemdesc+"\n"+cmd.BarcodeNumber+"\n"+description);

					builder.setPositiveButton(getString(R.string.button_yes),
							new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int id) { 
							
							// The caller receives only the reason index and the barcode, not the
							// commodity object.
							Intent intent = new Intent();
							intent.putExtra("index", cmd.ManualDeliveryReasonIndex);
							intent.putExtra("barcode", cmd.BarcodeNumber);
							setResult(RESULT_OK, intent);
							finish();
							return;
						} 
					});  

					builder.setNegativeButton(getString(R.string.button_no),
							new DialogInterface.OnClickListener() {  
						@Override  
						public void onClick(DialogInterface dialog, int id) { 
							// No clears the selection, so the user must pick a row again.
							mClickPos=-1;
							mListAdapter.notifyDataSetChanged(); 
							return;
						} 
					});

					builder.create().show();
				}
				
			});
			
			return;
		}
		
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	private void deliverUnscannable(){
		// With no row selected, a notice is shown instead of the reason screen; its only button
		// just closes the dialog.
		if(mClickPos == -1){
			AlertDialog.Builder builder = new AlertDialog.Builder(DeliverManualPickupActivity.this, R.style.MyAlertDialogStyle);
			builder.setTitle(getString(R.string.title_dialog));
			builder.setMessage(getString(R.string.title_select_one_deliver));

			builder.setPositiveButton(getString(R.string.button_yes),
					new DialogInterface.OnClickListener() {  
				@Override  
				public void onClick(DialogInterface dialog, int id) { 

					return;
				} 
			});  

			builder.create().show();
			return;
		}
	
		showPickupReasonCode();
		return;
	}
	
}
