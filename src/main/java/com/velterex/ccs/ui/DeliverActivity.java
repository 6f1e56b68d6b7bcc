/*
 * Runs the delivery or pickup screen for one stop. It loads the stop's barcoded commodities from
 * TripManager, lets the driver mark each one by scanning Code 39 barcodes, and walks the finish
 * button through staged prompts before uploading. Scan state, the stop record and the POD image
 * are kept in TripManager's local objects. A reopened screen restores progress for the same trip
 * and stop and discards it for any other. Finishing moves mFinishProcess from 0 to 3: warnings
 * while items are pending, then the scanned-item upload, then one request per stored damage item,
 * then a POD photo. When the server accepts that photo, the stop is marked and the local records
 * are cleared. Each query method refuses to start while httpThread is set, and each listener
 * clears it and chains the next step from terminated().
 */
package com.velterex.ccs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.velterex.ccs.R;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Commodity;
import com.velterex.ccs.data.objects.DamageItem;
import com.velterex.ccs.data.objects.ScannedItem;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.FileUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DeliverActivity extends MasterActivity {

	/**
	 * Damage item whose upload is in flight, set by queryDamagedItem so the damage listener knows
	 * which file to delete after success or after a maximum-photo error.
	 */
	DamageItem mDamageItem;
	Stop mStop;
	String mStopID;
	boolean mIsPickup;
	ListView mItemList;
	ItemAdapter mListAdapter;
	/**
	 * True lists every commodity; false lists only pending ones (status 0).
	 * ItemAdapter.notifyDataSetChanged reads this flag when it rebuilds its list.
	 */
	Boolean mbShowAll = true;
	/**
	 * Commodities of this stop that have a barcode, filled once in onCreated. getView shows status
	 * 0 as pending, 1 as scanned, 2 as missing and 3 as damaged.
	 */
	Vector mCommodities;
	/**
	 * True when a scan result marks an item delivered; false when scanning for a damage report,
	 * where a matching barcode opens the damage details screen instead.
	 */
	Boolean mbScanItem = true;
	/**
	 * Set once the driver confirms a drop trailer, or restored from the saved scan record. It
	 * hides the Scan button and most menu items, and sends Finish through queryDropTrailer.
	 */
	boolean mDropTrailer = false;
	/**
	 * Finish stage: 0 means items were pending at the first press, 1 means the dispatch warning is
	 * next, 2 means upload scans and damage reports, and 3 means take and send the POD photo.
	 */
	int mFinishProcess = 0;
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult.
	 * DOCUMENT_ACTIVITY_ANOTHER_RESULT, used there for the POD photo, comes from the superclass.
	 */
	static int SCANCONFIRMRESULT = 1;
	static int REPORTCONFIRMRESULT = 2;
	static int REPORTDETAILSCONFIRMRESULT = 3;
	static int DOCUMENTACTIVITYTAKINGRESULT = 4;
	static int MANUALSELECTSULT = 7;
	
	/**
	 * Non-null while a request is in flight. Every query method returns with a toast while it is
	 * set, and the listeners reset it in disconnected() and terminated().
	 */
	HttpThread httpThread = null;
	/**
	 * Sound players created in onCreated and released in onDestroy. playConfirmNotification uses
	 * the right sound and playAlarmNotification the wrong one.
	 */
	MediaPlayer mPlayerRight = null;
	MediaPlayer mPlayerWrong = null;

	public DeliverActivity()
	{
		mCommodities = new Vector();
	}
	

	 @Override
	 public void onDestroy() {
		 if(mPlayerRight!=null) {
			 mPlayerRight.release();
		 }
		 if(mPlayerWrong!=null) {
			 mPlayerWrong.release();
		 }
	     super.onDestroy();
	 }

	/**
	 * Builds the screen and rebuilds scan state. It reads the stop ID and pickup flag, collects
	 * the commodities, reconciles the local stop and scan records with this trip and stop, and
	 * copies saved statuses back onto the commodities before the list adapter is attached.
	 */
	public void onCreated()
	{
		super.onCreated();
		
		// Inflates the stop's own layout into the ViewStub provided by MasterActivity, so
		// findViewById for the list works only after this call.
		stub = (ViewStub) findViewById(R.id.stop_deliver_Stub);
		inflated = stub.inflate();
		
		makeToolbarLine(toolbarLine1, 0, 0, 0);
		enableToolbarListeners();

		setTitleDesc(getString(R.string.label_deliver));
		btnRightSubmit.setText(R.string.label_finish);
		btnLeftCancel.setText(R.string.label_scan);

		// "stopid" selects the stop, and "pickup" picks which commodity set getCommodity returns
		// for it.
		Bundle extras = getIntent().getExtras();
		mStopID = extras.getString("stopid");
		mIsPickup = extras.getBoolean("pickup");
		
		mPlayerRight = MediaPlayer.create(this, R.raw.right);
		mPlayerWrong = MediaPlayer.create(this, R.raw.wrong);
		
		// Without a stop ID or a matching stop, setup stops here, before any local records are
		// touched or the list adapter is created.
		if(TextUtils.isEmpty(mStopID)) return;
		mStop = TripManager.getInstance().getStopByID(mStopID);
		if(mStop==null) return;
		
		
		//here read all the commodities from pickup and delivery group
		Vector currentRoleList = null;
		// getCommodity returns a Vector of groups, each a Vector of Commodity. They are flattened
		// into mCommodities, dropping nulls and items without a barcode.
		Vector commodityGroups = TripManager.getInstance().getCommodity(mStopID, mIsPickup);
		
		for(int i = 0; i<commodityGroups.size(); i++) {
			currentRoleList = (Vector)commodityGroups.elementAt(i);
			for(int j=0; j< currentRoleList.size(); j++) {
				Commodity commodity = (Commodity)currentRoleList.elementAt(j);
				if(commodity!=null && !TextUtils.isEmpty(commodity.BarcodeNumber)) {
					
					//reset items that were marked by a drop trailer back to pending
					if(commodity.status==1 && commodity.manualInputBarcode == true && commodity.ManualDeliveryReasonIndex==999999) {
						// The test matches exactly what handleDropTrailer writes (status 1,
						// manual, reason 999999). If such items were saved, the restore loop below
						// may mark them again from the scan record.
						commodity.status = 0;
						commodity.manualInputBarcode = false;
						commodity.ManualDeliveryReasonIndex = -1;
					}
					
					mCommodities.add(commodity);
				}
			}
		}
		
		
		//read data to ScannedBarcodeLocal and get damage report information
		
		if(TripManager.getInstance().isStopDeliveryLocalValid()) {
			
			TripManager.getInstance().readStopDeliveryLocal();
			
			//make sure it's the right stop
			if(TripManager.getInstance().mStopDeliveryLocal!=null
					&& mStopID.equalsIgnoreCase(TripManager.getInstance().mStopDeliveryLocal.mStopID)) {
				TripManager.getInstance().readScannedBarcodeLocal();
			} else {
				TripManager.getInstance().deleteStopDeliveryLocal();
				TripManager.getInstance().deleteDamageItems();
				TripManager.getInstance().deleteBarcodeLocal();
				TripManager.getInstance().deletePODLocal();
				
				// Seeds the new stop record with the stop ID, action, proleg number and trip
				// number, and saves it straight away, so a restart recognises the same stop.
				TripManager.getInstance().createStopDeliverLocal();
				TripManager.getInstance().mStopDeliveryLocal.mStopID = mStopID;
				TripManager.getInstance().mStopDeliveryLocal.mAction = mStop.Action;
				TripManager.getInstance().mStopDeliveryLocal.mProlegNumber = mStop.getProlegNumber();
				TripManager.getInstance().mStopDeliveryLocal.mTripNumber = TripManager.getInstance().getNumber();
				TripManager.getInstance().saveStopDeliveryLocal();
				
				TripManager.getInstance().createScannedBarcodeLocal();
				TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode = new Vector();
				TripManager.getInstance().mScannedBarcodeLocal.mProlegNumber = mStop.getProlegNumber();
				TripManager.getInstance().mScannedBarcodeLocal.mTripNumber = TripManager.getInstance().getNumber();
				TripManager.getInstance().mScannedBarcodeLocal.mStopID = mStopID;		
				TripManager.getInstance().saveScannedBarcodeLocal();
			}
			
			// terminated() sets mReserveInt1 to 1 after a drop-trailer upload, so a reopened
			// screen returns to drop-trailer mode with the Scan button hidden and the menu
			// rebuilt.
			if(TripManager.getInstance().mScannedBarcodeLocal!=null  && TripManager.getInstance().mScannedBarcodeLocal.mReserveInt1==1) {
				mDropTrailer = true;
				btnLeftCancel.setVisibility(View.GONE);
				invalidateOptionsMenu();
			}

			// Resumes the finish stage. If scans were sent, the stage is 2, or 3 in drop-trailer
			// mode; if damage items were sent, it is 3. For example, scans sent without drop
			// trailer or damage sent gives 2, so the next Finish press resumes the damage loop.
			if(TripManager.getInstance().mStopDeliveryLocal!=null) {
				if(TripManager.getInstance().mStopDeliveryLocal.mScannedBarcodeSent) {
					
					mFinishProcess = 2;
					if(mDropTrailer) {
						mFinishProcess = 3;
					}
				}
				
				if(TripManager.getInstance().mStopDeliveryLocal.mDamagedItemSent) {
					mFinishProcess = 3;
				}
			}
			
		} else {
		
			// No saved stop record is valid, so leftovers from an earlier stop are cleared before
			// new records are written.
			TripManager.getInstance().deleteDamageItems();
			
			TripManager.getInstance().deleteBarcodeLocal();
			
			TripManager.getInstance().deletePODLocal();
			
			TripManager.getInstance().createStopDeliverLocal();
			TripManager.getInstance().mStopDeliveryLocal.mStopID = mStopID;
			TripManager.getInstance().mStopDeliveryLocal.mAction = mStop.Action;
			TripManager.getInstance().mStopDeliveryLocal.mProlegNumber = mStop.getProlegNumber();
			TripManager.getInstance().mStopDeliveryLocal.mTripNumber = TripManager.getInstance().getNumber();
			TripManager.getInstance().saveStopDeliveryLocal();
			
			TripManager.getInstance().createScannedBarcodeLocal();
			TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode = new Vector();
			TripManager.getInstance().mScannedBarcodeLocal.mProlegNumber = mStop.getProlegNumber();
			TripManager.getInstance().mScannedBarcodeLocal.mTripNumber = TripManager.getInstance().getNumber();
			TripManager.getInstance().mScannedBarcodeLocal.mStopID = mStopID;
			TripManager.getInstance().saveScannedBarcodeLocal();
		}
		
		
		//make sure the local saved infos for the current stop
		if(!TripManager.getInstance().getNumber().equalsIgnoreCase(TripManager.getInstance().mScannedBarcodeLocal.mTripNumber) ||
				!mStopID.equalsIgnoreCase(TripManager.getInstance().mScannedBarcodeLocal.mStopID)) {
			TripManager.getInstance().deleteBarcodeLocal();
			TripManager.getInstance().createScannedBarcodeLocal();
			TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode = new Vector();
			TripManager.getInstance().mScannedBarcodeLocal.mProlegNumber = mStop.getProlegNumber();
			TripManager.getInstance().mScannedBarcodeLocal.mTripNumber = TripManager.getInstance().getNumber();
			TripManager.getInstance().mScannedBarcodeLocal.mStopID = mStopID;
			TripManager.getInstance().saveScannedBarcodeLocal();
		}
		
		// For each commodity, the first saved item with the same barcode (case-insensitive) sets
		// its status. The manual flag and reason index are copied only for status 1, matching what
		// saveScannedItems writes.
		if(TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode.size()>=0) {
			
			//restore the saved scan state of each commodity
			
			for(int i=0;i<mCommodities.size();i++) {
				Commodity commodity = (Commodity)mCommodities.elementAt(i);
				if(commodity == null) continue;
				for(int j=0;j<TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode.size();j++) {
					ScannedItem item = (ScannedItem)TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode.elementAt(j);
					
					if(commodity.BarcodeNumber.equalsIgnoreCase(item.mBarcode)) {
						commodity.status = item.mStatus;
						if(commodity.status == 1) {
							commodity.manualInputBarcode = item.mManualPickup;
							commodity.ManualDeliveryReasonIndex = item.mManualDeliveryReasonIndex;
						}
						break;
					}
				}
				
			}
		}
		
		mItemList = (ListView)findViewById(R.id.listView_item);
		// The adapter keeps a filtered copy of mCommodities, refreshed only when
		// notifyDataSetChanged is called.
		mListAdapter = new ItemAdapter(thisActivity);
		mItemList.setAdapter(mListAdapter);

		mItemList.setClickable(true);

		mListAdapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}
	
	/**
	 * Rewrites the whole scan record from mCommodities and saves it. Only non-pending items with a
	 * barcode are written. For example, three commodities with statuses 0, 1 and 3 give two
	 * ScannedItems, and manual data is stored only for the status-1 one.
	 */
	private void saveScannedItems()
	{
		// Creates the record from the stop's own fields if none is loaded, so a save after the
		// records were cleared still has somewhere to write.
		if(TripManager.getInstance().mScannedBarcodeLocal==null) {
			TripManager.getInstance().createScannedBarcodeLocal();
			TripManager.getInstance().mScannedBarcodeLocal.mProlegNumber = mStop.prolegNumber;
			TripManager.getInstance().mScannedBarcodeLocal.mStopID = mStop.stopID;
			TripManager.getInstance().mScannedBarcodeLocal.mTripNumber = TripManager.getInstance().getNumber();
		}

		if(TripManager.getInstance().mScannedBarcodeLocal==null) return;
		
		// Clearing before the loop, rather than appending, keeps one entry per commodity however
		// often this runs.
		if(TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode!=null &&  TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode.size()>0) {
			TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode.removeAllElements();
		}
		
		if(TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode==null) {
			TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode = new Vector();
		}
		
		for(int i=0;i<mCommodities.size();i++) {
			Commodity commodity = (Commodity)mCommodities.elementAt(i);
			ScannedItem item = new ScannedItem();
			if(commodity.status != 0 && !TextUtils.isEmpty(commodity.BarcodeNumber)) {
				item.mBarcode = commodity.BarcodeNumber;
				item.mStatus = commodity.status;
				if(item.mStatus == 1) {
					item.mManualPickup = commodity.manualInputBarcode;
					item.mManualDeliveryReasonIndex = commodity.ManualDeliveryReasonIndex;
				}
				TripManager.getInstance().mScannedBarcodeLocal.mScanndBarcode.add(item);
			}
		}
		TripManager.getInstance().saveScannedBarcodeLocal();
	}
	
	
	/**
	 * Sends the delivery result as semicolon lists. Non-pending items go to CommoditiesScanned,
	 * except manually entered status-1 items, which go to CommoditiesNOTscanned with their reason
	 * indexes in the same order. Example: A scanned, B manual with reason 4, C damaged, D manual
	 * with reason 2 gives "A;C", "B;D" and "4;2".
	 */
	public void queryScannedItem()
	{
		try{
			if(httpThread!=null) {
				UiUtils.showToast(this, "Current request to server not finished.");
				return;
			}
			// Without a network, the current scan state is saved locally and the finish button is
			// disabled; the code then carries on to build the request.
			if(!HttpThread.isNetwork(this)) {
				btnRightSubmit.setEnabled(true);
				UiUtils.showToast(this, getString(R.string.msg_no_network));
				
				saveScannedItems();
				btnRightSubmit.setEnabled(false);
			}
			
			String scannedbarcode = "";
			String notscannedbarcode = "";
			String reasoncodes = "";
			
			
			for (int i = 0; i < mCommodities.size(); i++) {
				Commodity commodity = (Commodity) mCommodities.elementAt(i);
				if(TextUtils.isEmpty(commodity.BarcodeNumber)) continue;
				if(commodity.status!=0) {

					if(commodity.manualInputBarcode==false || commodity.status != 1) {
						
						if(TextUtils.isEmpty(scannedbarcode)) {
							scannedbarcode = commodity.BarcodeNumber;
						} else {
							scannedbarcode = scannedbarcode + ";" + commodity.BarcodeNumber;
						}
						
					}
					else {
						
						if(TextUtils.isEmpty(notscannedbarcode)) {
							notscannedbarcode = commodity.BarcodeNumber;
							reasoncodes = String.valueOf(commodity.ManualDeliveryReasonIndex);
						} else {
							notscannedbarcode = notscannedbarcode + ";" + commodity.BarcodeNumber;
							reasoncodes = reasoncodes + ";" + String.valueOf(commodity.ManualDeliveryReasonIndex);
						}
					}
				}
			}
			
			// When no item qualifies for either list, a fixed value from the code is sent, so
			// CommoditiesScanned always has a value.
			if(TextUtils.isEmpty(scannedbarcode) && TextUtils.isEmpty(notscannedbarcode)) {
				scannedbarcode = "99999999999999999999";
			}
			
			showWaiting();

			// The listener's terminated() marks scans as sent and then either starts the damage
			// loop or, in drop-trailer mode, moves to the POD prompt.
			httpThread = HttpThread.newInstance();
			httpThread.setListener(new BlockScannedItemNetDataListener(this));

			// tripnum and prolegNumber travel as query parameters, and the nested "post" table
			// holds the barcode lists. The optional keys are added only when their lists are
			// non-empty.
			Hashtable params = new Hashtable();
			params.put("tripnum", TripManager.getInstance().getNumber());
			
			params.put("prolegNumber", mStop.prolegNumber);

			Hashtable post = new Hashtable();
			post.put("CommoditiesScanned", scannedbarcode);
			
			if(!TextUtils.isEmpty(notscannedbarcode)) {
				post.put("CommoditiesNOTscanned", notscannedbarcode);
				
			}
			if(!TextUtils.isEmpty(reasoncodes)) {
				post.put("CommoditiesNOTScannedReasonCode", reasoncodes);
			}
			
			params.put("post", post);

			NetCommand netCommand = new NetCommand(httpThread);
			netCommand.sendQuery("deliveryitemscanned", params);

		}catch(Exception e){
			CCSLog.d("CCS.ListFragment", "query ERROR:"+e.toString());

			UiUtils.sendEmail("Error information: ListFragment query");
		}	

	}
	
	/**
	 * Uploads the stored damage items one at a time. Each success calls this again from the
	 * listener. Items for another stop or trip, or without image data, are deleted and skipped.
	 * When none remain, damage is marked sent, the stage becomes 3 and the record is saved; the
	 * POD prompt then appears on the next Finish press.
	 */
	public void loopDamageItem()
	{
		if(TripManager.getInstance().isDamageItemValid()) {
			DamageItem item = TripManager.getInstance().readOneDamageItemLocal();
			if(item==null) {
				TripManager.getInstance().mStopDeliveryLocal.mDamagedItemSent = true;
				
				mFinishProcess = 3;
				invalidateOptionsMenu();
				
				TripManager.getInstance().saveStopDeliveryLocal();
				return;
			}
			
			//make sure it's the same trip and stop
			if(!mStopID.equalsIgnoreCase(item.mStopID) || 
			   !TripManager.getInstance().getNumber().equalsIgnoreCase(item.mTripnum) ||
			   TextUtils.isEmpty(item.mImageData)) 
			{
				FileUtils.deleteFile(item.mFileName);
				loopDamageItem();
			} else {
				queryDamagedItem(item);
			}
		} else {
			
			TripManager.getInstance().mStopDeliveryLocal.mDamagedItemSent = true;
			
			mFinishProcess = 3;
			invalidateOptionsMenu();
			
			TripManager.getInstance().saveStopDeliveryLocal();
		}
	}
	
	/**
	 * Sends wf_droptrailer with the trip number and stop ID. It shares
	 * BlockScannedItemNetDataListener, whose terminated() handles the drop-trailer path through
	 * mDropTrailer.
	 */
	public void queryDropTrailer()
	{
		try{
			if(httpThread!=null) {
				UiUtils.showToast(this, "Current request to server not finished.");
				return;
			}
			
			showWaiting();

			httpThread = HttpThread.newInstance();
			httpThread.setListener(new BlockScannedItemNetDataListener(this));

			Hashtable params = new Hashtable();
			params.put("tripnum", TripManager.getInstance().getNumber());
			
			params.put("StopID", mStopID);

			NetCommand netCommand = new NetCommand(httpThread);
			netCommand.sendQuery("wf_droptrailer", params);

		}catch(Exception e){
			CCSLog.d("CCS.ListFragment", "query ERROR:"+e.toString());

			UiUtils.sendEmail("Error information: ListFragment query");
		}	

	}
	
	/**
	 * Listener for the scanned-item and drop-trailer requests. On success, terminated() stores the
	 * sent flags and moves the finish flow on; on error, it shows the message and leaves the flags
	 * unchanged, so Finish can retry.
	 */
	class BlockScannedItemNetDataListener implements HttpThreadListener {

		Context mContext;
		/**
		 * Set by error(). terminated() checks it to skip the success steps.
		 */
		boolean mErrorFound = false;
		
		public BlockScannedItemNetDataListener(Context context) {
			mContext = context;
			mErrorFound = false;
		}

		public void parsed() {	
		}
		
		public void connecting(String url) {}
		
		public void connected(String url,int responseCode,String message){}

		public void disconnected(String url){
			httpThread = null;
		}
		
		public void error(String errMessage) {
			dismissWaiting();
			CCSLog.d("CCS", "ERROR:"+errMessage);
			UiUtils.sendEmail("Error information from server");
			mErrorFound = true;
			// Once the activity is destroyed, the alert is skipped, because it needs a live
			// window; the error has already been logged and emailed.
			if(activityDestroyed) return;
			UiUtils.showAlertSync(mContext, errMessage);
		}

		
		public void terminated()
		{
			dismissWaiting();
			httpThread = null;
			if(mErrorFound) return;
			
			// Set before saveStopDeliveryLocal below, so a restart resumes at stage 2, or 3 after
			// a drop trailer, instead of resending scans.
			TripManager.getInstance().mStopDeliveryLocal.mScannedBarcodeSent = true;
			
			if(mDropTrailer) {
				TripManager.getInstance().mStopDeliveryLocal.mDamagedItemSent = true;
				// The flag is set before saveScannedItems so it is written with the scan record;
				// onCreated reads it to restore drop-trailer mode.
				TripManager.getInstance().mScannedBarcodeLocal.mReserveInt1=1;
				saveScannedItems();
				
				mFinishProcess = 3;
			}
			
			invalidateOptionsMenu();
			
			TripManager.getInstance().saveStopDeliveryLocal();
			
			if(mDropTrailer) 
			{
				// onBtnSave shows dialogs, so it is posted to the UI thread. With the stage now 3,
				// it goes straight to the POD prompt.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onBtnSave();
					}
				});
			
			} else {
				loopDamageItem();
			}
		}
	}

	
	/**
	 * Listener for a single damage-item upload. Success deletes that item's file and continues
	 * loopDamageItem; an error stops the loop, leaving the remaining items for the next Finish
	 * press.
	 */
	class BlockDamageItemNetDataListener implements HttpThreadListener {

		Context mContext;
		boolean mErrorFound = false;
		
		public BlockDamageItemNetDataListener(Context context) {
			mContext = context;
			mErrorFound = false;
		}

		public void parsed() {	
		}
		
		public void connecting(String url) {}
		
		public void connected(String url,int responseCode,String message){}

		public void disconnected(String url){
			httpThread = null;
		}
		
		public void error(String errMessage) {
			dismissWaiting();
			CCSLog.d("CCS", "ERROR:"+errMessage);
			UiUtils.sendEmail("Error information from server");
			mErrorFound = true;
			if(activityDestroyed) return;
			
			// When the server reports the maximum damage photo count, the item's file is deleted
			// so the next loop does not send it again.
			if(errMessage.contains("Maximum probill damage photo")) {
				if(mDamageItem!=null) {
					if(FileUtils.isFileExisted(mDamageItem.mFileName))
						FileUtils.deleteFile(mDamageItem.mFileName);
				}
			}
			
			UiUtils.showAlertSync(mContext, errMessage);
		}

		
		public void terminated()
		{
			dismissWaiting();
			httpThread = null;
			if(mErrorFound) return;
			
			if(mDamageItem!=null) {
				FileUtils.deleteFile(mDamageItem.mFileName);
			}
			
			loopDamageItem();
		}
	}
	
	/**
	 * Sends one damage item: its description, barcode, reason code and notes as parameters and its
	 * image in the post body. mDamageItem is set before sending so the listener can delete the
	 * right file.
	 */
	public void queryDamagedItem(DamageItem damagedItem)
	{
		try{
			if(httpThread!=null) {
				UiUtils.showToast(this, "Current request to server not finished.");
				return;
			}
			
			showWaiting();

			httpThread = HttpThread.newInstance();
			httpThread.setListener(new BlockDamageItemNetDataListener(this));

			Hashtable params = new Hashtable();
			params.put("tripnum", TripManager.getInstance().getNumber());
			
			params.put("prolegNumber", mStop.prolegNumber);
			params.put("itemdesc", damagedItem.mItemSesc);
			params.put("itembarcode", damagedItem.mBarcode);
			params.put("reasoncode", damagedItem.mReasonCode);
			params.put("notes", damagedItem.mNotes);

			
			Hashtable post = new Hashtable();
			post.put("ImageData", damagedItem.mImageData);
			params.put("post", post);
			
			mDamageItem = damagedItem;

			NetCommand netCommand = new NetCommand(httpThread);
			netCommand.sendQuery("damagecommodity", params);

		}catch(Exception e){
			CCSLog.d("CCS.ListFragment", "query ERROR:"+e.toString());

			UiUtils.sendEmail("Error information: ListFragment query");
		}	
	}

	/**
	 * Sends the POD image held in TripManager's POD record for this proleg. On success the
	 * listener closes the stop.
	 */
	public void queryPODItem()
	{
		try{
			if(httpThread!=null) {
				UiUtils.showToast(this, "Current request to server not finished.");
				return;
			}
			
			showWaiting();

			httpThread = HttpThread.newInstance();
			httpThread.setListener(new BlockPODNetDataListener(this));

			Hashtable params = new Hashtable();
			params.put("tripnum", TripManager.getInstance().getNumber());
			
			params.put("prolegNumber", mStop.prolegNumber);
			
			Hashtable post = new Hashtable();
			post.put("ImageData", TripManager.getInstance().mPODLocal.mImageData);
			params.put("post", post);

			NetCommand netCommand = new NetCommand(httpThread);
			netCommand.sendQuery("podsubmit", params);

		}catch(Exception e){
			CCSLog.d("CCS.ListFragment", "query ERROR:"+e.toString());

			UiUtils.sendEmail("Error information: ListFragment query");
		}	
	}

	
	class BlockPODNetDataListener implements HttpThreadListener {

		Context mContext;
		boolean mErrorFound = false;
		
		public BlockPODNetDataListener(Context context) {
			mContext = context;
			mErrorFound = false;
		}

		public void parsed() {	
		}
		
		public void connecting(String url) {}
		
		public void connected(String url,int responseCode,String message){}

		public void disconnected(String url){
			httpThread = null;
		}
		
		public void error(String errMessage) {
			dismissWaiting();
			CCSLog.d("CCS", "ERROR:"+errMessage);
			UiUtils.sendEmail("Error information from server");
			mErrorFound = true;
			if(activityDestroyed) return;
			UiUtils.showAlertSync(mContext, errMessage);
		}

		
		public void terminated()
		{
			dismissWaiting();
			httpThread = null;
			if(mErrorFound) return;
			
			// After the POD is accepted, the stop is marked PODRECEIVED and all four local stores
			// are deleted, so the next delivery screen starts with no saved state.
			mStop.setStopStatus("PODRECEIVED");
			
			TripManager.getInstance().deleteStopDeliveryLocal();
			TripManager.getInstance().deleteDamageItems();
			TripManager.getInstance().deleteBarcodeLocal();
			TripManager.getInstance().deletePODLocal();
			
			finish();

		}
	}


	/**
	 * The left toolbar button is labelled Scan here, so it starts scanning in delivery mode.
	 */
	@Override
	public void onBtnCancel() {
		
		mbScanItem = true;
		barcodeScan();
		
	}

	/**
	 * Holds a filtered copy of mCommodities. getCount and getItem read the copy, so changes to
	 * commodity statuses show only after notifyDataSetChanged rebuilds it under the mbShowAll
	 * filter.
	 */
	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		private Context mContext;
		Vector mItemAdapterList = new Vector();


		public ItemAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public void notifyDataSetChanged() {
			
			if(mbShowAll) {
				mItemAdapterList.clear();
				for(int i=0;i<mCommodities.size(); i++) {
					Commodity commodity = (Commodity)mCommodities.elementAt(i);
					mItemAdapterList.add(commodity);
				}
				
			} else {
				mItemAdapterList.clear();
				for(int i=0;i<mCommodities.size(); i++) {
					Commodity commodity = (Commodity)mCommodities.elementAt(i);
					if(commodity.status == 0) {
						mItemAdapterList.add(commodity);
					}
				}
				
			}
			
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItemAdapterList.size();
		}

		@Override
		public Object getItem(int position) {
			return mItemAdapterList.elementAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			if (view == null) {
				// A recycled row view is reused, and only its text and status icon are set for the
				// new commodity.
				view = mLayoutInflater.inflate(R.layout.deliver_item, null);
			}

			Commodity item = (Commodity) getItem(position);
			TextView descTxt = (TextView) view.findViewById(R.id.item_deliver_description);
			descTxt.setText(item.itemdesc);
			
			TextView barcodeTxt = (TextView) view.findViewById(R.id.item_deliver_barcode);
			barcodeTxt.setText(item.BarcodeNumber);
			

			ImageView imageViewStatus = (ImageView)view.findViewById(R.id.item_deliver_status);
			ImageView imageViewCheck = (ImageView)view.findViewById(R.id.itemCheck);

			if (item.status == 0) {
				imageViewStatus.setImageResource(R.drawable.pending_deliver);
			} else if (item.status == 1) {
				imageViewStatus.setImageResource(R.drawable.scanned_deliver);
			} else if (item.status == 2) {
				imageViewStatus.setImageResource(R.drawable.missing_deliver);
			} else if (item.status == 3) {
				imageViewStatus.setImageResource(R.drawable.damage_deliver);
			}

			return view;
		}

	}
	
	private static List<String> list(String... values) {
		return Collections.unmodifiableList(Arrays.asList(values));
	}
	
	/**
	 * Starts the camera scanner on camera 0, limited to CODE_39, with torch on, no beep and locked
	 * orientation. The result comes back through onActivityResult and
	 * IntentIntegrator.parseActivityResult.
	 */
	public void barcodeScan()
	{
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setDesiredBarcodeFormats("CODE_39");
		integrator.setPrompt(getString(R.string.label_scan_result_instruction));
		integrator.setCameraId(0);
		integrator.setBeepEnabled(false);
        integrator.setTorchEnabled(true);
		integrator.setOrientationLocked(true);
		integrator.initiateScan();
	}

	/**
	 * Opens the damage details form for one scanned commodity. On OK, the
	 * REPORTDETAILSCONFIRMRESULT branch marks it damaged (status 3).
	 */
	public void openDamageDetails(String desc, String barcode)
	{
		Intent intent = new Intent(this, DeliverScanDamagedDetailsActivity.class);

		Bundle extras = new Bundle();
		extras.putString("description", desc);
		extras.putString("barcode", barcode);

		extras.putString("proleg", mStop.prolegNumber);
        extras.putString("stopid", mStop.stopID);
		
		intent.putExtras(extras);
		startActivityForResult(intent, REPORTDETAILSCONFIRMRESULT);
	}
	
	/**
	 * Runs after each invalidateOptionsMenu. Drop-trailer mode hides the damage, drop-trailer,
	 * unscannable and scan items. Sent scans hide all of these except damage, plus the Scan
	 * button. Sent damage items hide all four items and the Scan button.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(mDropTrailer) {
			MenuItem itemScanDamageItem = menu.findItem(R.id.action_deliver_damages);
			if(itemScanDamageItem!=null) itemScanDamageItem.setVisible(false);

			MenuItem itemDropTrailer = menu.findItem(R.id.action_deliver_drop_trailer);
			if(itemDropTrailer!=null) itemDropTrailer.setVisible(false);

			MenuItem itemUnscanned = menu.findItem(R.id.action_deliver_unscannedable);
			if(itemUnscanned!=null) itemUnscanned.setVisible(false);

			MenuItem itemBarcodes = menu.findItem(R.id.action_deliver_scan_items);
			if(itemBarcodes!=null) itemBarcodes.setVisible(false);
		}

		if(TripManager.getInstance().mStopDeliveryLocal.mScannedBarcodeSent) {
			MenuItem itemDropTrailer = menu.findItem(R.id.action_deliver_drop_trailer);
			if(itemDropTrailer!=null) itemDropTrailer.setVisible(false);

			MenuItem itemUnscanned = menu.findItem(R.id.action_deliver_unscannedable);
			if(itemUnscanned!=null) itemUnscanned.setVisible(false);

			MenuItem itemBarcodes = menu.findItem(R.id.action_deliver_scan_items);
			if(itemBarcodes!=null) itemBarcodes.setVisible(false);
			
			if(btnLeftCancel!=null) {
				btnLeftCancel.setVisibility(View.GONE);
			}
		}

		if(TripManager.getInstance().mStopDeliveryLocal.mDamagedItemSent) {
			MenuItem itemDropTrailer = menu.findItem(R.id.action_deliver_drop_trailer);
			if(itemDropTrailer!=null) itemDropTrailer.setVisible(false);

			MenuItem itemUnscanned = menu.findItem(R.id.action_deliver_unscannedable);
			if(itemUnscanned!=null) itemUnscanned.setVisible(false);

			MenuItem itemBarcodes = menu.findItem(R.id.action_deliver_scan_items);
			if(itemBarcodes!=null) itemBarcodes.setVisible(false);

			MenuItem itemScanDamageItem = menu.findItem(R.id.action_deliver_damages);
			if(itemScanDamageItem!=null) itemScanDamageItem.setVisible(false);

			if(btnLeftCancel!=null) {
				btnLeftCancel.setVisibility(View.GONE);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Marks every commodity as delivered manually with reason 999999, in memory only. The
	 * drop-trailer mode and list refresh are posted to the UI thread, and nothing is sent until
	 * Finish routes through queryDropTrailer.
	 */
	private void handleDropTrailer()
	{
		for (int i = 0; i < mCommodities.size(); i++) {
			Commodity commodity = (Commodity)mCommodities.elementAt(i);
			commodity.status = 1;
			commodity.manualInputBarcode = true;
			commodity.ManualDeliveryReasonIndex = 999999;
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if(mListAdapter!=null) {
						mDropTrailer = true;
						btnLeftCancel.setVisibility(View.GONE);
						
						invalidateOptionsMenu();
						
						mListAdapter.notifyDataSetChanged();
					}
					
				}
			});
			
		}
	}
	
	/**
	 * Asks for confirmation before marking the whole stop as a drop trailer; No leaves everything
	 * unchanged.
	 */
	public void onDropTrailer()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

		builder.setTitle(getString(R.string.title_dialog));
		builder.setMessage(getString(R.string.msg_drop_trailer));
		builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleDropTrailer();
			}

		});
		builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}

		});

		Dialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Opens the damaged-items screen. If it returns OK, onActivityResult reopens the scanner in
	 * damage mode.
	 */
	public void onStartReportDamaged() {
		Intent intent = new Intent(this, DeliverScanDamagedItemsActivity.class);

		Bundle extras = new Bundle();
		extras.putString("stopid", mStopID);
		extras.putBoolean("pickup", mIsPickup);

		intent.putExtras(extras);
		startActivityForResult(intent, REPORTCONFIRMRESULT);

	}
	
	private void playAlarmNotification()
	{
		try {
            if(mPlayerWrong!=null)
            	mPlayerWrong.start();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void playConfirmNotification()
    {
        try {
            
            if(mPlayerRight!=null) {
            	mPlayerRight.start();
            }
            
            // Vibrates for 500 ms, using VibrationEffect on API 26 and later and the older
            // vibrate(long) call below that.
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE); 

			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
			else v.vibrate(500);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Asks before leaving. Local records are not cleared here, so onCreated restores progress when
	 * the same stop is opened again.
	 */
	@Override
	public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setTitle(getString(R.string.title_dialog));
        builder.setMessage(getString(R.string.msg_deliver_exist));
        builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            	DeliverActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	
            }
        });
 
        Dialog alert = builder.create();
        
        alert.show();
    }


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// parseActivityResult returns a result only for the scanner's own request code, so results
		// from this activity's other screens go to the else branch.
		IntentResult scanResult =
				IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// A cancelled scan only refreshes the list.
			if (resultCode == RESULT_CANCELED) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(mListAdapter!=null) mListAdapter.notifyDataSetChanged();
						
					}
				});
				return;
			}
			
			// An empty scan plays the alarm. In delivery mode it opens the confirm screen with an
			// invalid-barcode message; in damage mode it returns to the damaged-items screen with
			// that message.
			if (scanResult.getContents() == null) {
				
				playAlarmNotification();
				
				if (mbScanItem) {
					Intent scancon = new Intent(this, DeliverScanConfirmActivity.class);
					Bundle extras = new Bundle();
					extras.putString("description", getString(R.string.label_invalid_barcode));
					extras.putString("barcode", "");
					extras.putBoolean("scanned", false);
					scancon.putExtras(extras);
					startActivityForResult(scancon, SCANCONFIRMRESULT);
				} else {
					Intent scancondamage = new Intent(this,
							DeliverScanDamagedItemsActivity.class);
					Bundle extras = new Bundle();
					extras.putString("stopid", mStopID);
					extras.putBoolean("pickup", mIsPickup);
					extras.putString("message", getString(R.string.label_invalid_barcode));
					scancondamage.putExtras(extras);
					startActivityForResult(scancondamage, REPORTCONFIRMRESULT);
				}

				return;
			}

			String barcode = scanResult.getContents();
			boolean bFound = false;
			// Barcodes are compared case-insensitively, and the first matching commodity decides
			// the outcome.
			for (int i = 0; i < mCommodities.size(); i++) {
				Commodity commodity = (Commodity) mCommodities.elementAt(i);

				if (commodity.BarcodeNumber.equalsIgnoreCase(barcode)) {

					bFound = true;

					if (mbScanItem) {

						// Only a pending item is marked scanned, and saved locally. The scanner
						// then reopens after one second, so items can be scanned one after
						// another without touching the screen.
						if (commodity.status == 0) {
							commodity.status = 1;
							commodity.manualInputBarcode = false;
							commodity.ManualDeliveryReasonIndex = -1;
							saveScannedItems();
							
							runOnUiThread(new Runnable() {

								@Override
								public void run() {	
									if(mListAdapter!=null)
										mListAdapter.notifyDataSetChanged();
								}
							});
							
							playConfirmNotification();
							
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									
									barcodeScan();
								}
							}, 1000);
							
							return;
						} else {
							
							playAlarmNotification();
							
							Intent scancon = new Intent(this,
									DeliverScanConfirmActivity.class);
							Bundle extras = new Bundle();
							extras.putString("description", commodity.itemdesc);
							extras.putString("barcode", commodity.BarcodeNumber);
							// In this branch status is never 0, so "scanned" is always passed as
							// true and the confirm screen reports an item already handled.
							extras.putBoolean("scanned", commodity.status == 0 ? false : true);
							scancon.putExtras(extras);
							startActivityForResult(scancon, SCANCONFIRMRESULT);
						}

					} else {
						// In damage mode a matching barcode opens the details form instead of
						// changing the status here.
						playConfirmNotification();
						openDamageDetails(commodity.itemdesc,
								commodity.BarcodeNumber);
					}

					return;
				}
			}

			if (!bFound) {
				// An unmatched barcode in one of these formats is ignored without an alarm, and
				// the scanner reopens after 2 seconds.
				if(scanResult.getFormatName().equalsIgnoreCase("UPC_E") 
						|| scanResult.getFormatName().equalsIgnoreCase("UPC_A")
						|| scanResult.getFormatName().equalsIgnoreCase("EAN_13")
						|| scanResult.getFormatName().equalsIgnoreCase("EAN_8")
						|| scanResult.getFormatName().equalsIgnoreCase("CODE_128")
					)
				{
					//only support code 39
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							
							barcodeScan();
						}
					}, 2000);
					
					return;
				}
				
				playAlarmNotification();

				if (mbScanItem) {

					Intent scancon = new Intent(this,
							DeliverScanConfirmActivity.class);
					Bundle extras = new Bundle();

					// A barcode found elsewhere in the trip gets the other-stop message; any other
					// unmatched barcode gets the invalid-barcode message.
					Commodity itemfromother = TripManager.getInstance().isItemInCommodities(barcode);
					String message = getString(R.string.label_item_other_stop);
					if(itemfromother==null) {
						message = getString(R.string.label_invalid_barcode);
					}
					extras.putString("description", "");
					extras.putString("barcode", "");
					extras.putString("message", message);
					extras.putBoolean("scanned", false);
					scancon.putExtras(extras);
					startActivityForResult(scancon, SCANCONFIRMRESULT);
				} else {

					Commodity itemfromother = TripManager.getInstance().isItemInCommodities(barcode);
					String message = getString(R.string.label_item_other_stop);
					if(itemfromother==null) {
						message = getString(R.string.label_invalid_barcode);
					}
					
					Intent scancondamage = new Intent(this,
							DeliverScanDamagedItemsActivity.class);
					Bundle extras = new Bundle();
					extras.putString("stopid", mStopID);
					extras.putBoolean("pickup", mIsPickup);
					extras.putString("message", message);

					scancondamage.putExtras(extras);
					startActivityForResult(scancondamage, REPORTCONFIRMRESULT);
				}
			}

		} else {
			
			// On OK, the returned barcode marks its first pending match as scanned and saves it.
			// The "rescan" extra reopens the scanner in delivery mode.
			if (requestCode == SCANCONFIRMRESULT) {
				if (resultCode == RESULT_OK) {
					String barcode = intent.getStringExtra("barcode");
					
					if(!TextUtils.isEmpty(barcode)) {
						for (int i = 0; i < mCommodities.size(); i++) {
							Commodity commodity = (Commodity) mCommodities
									.elementAt(i);
							if (commodity.BarcodeNumber.equalsIgnoreCase(barcode)
									&& commodity.status == 0) {
								commodity.status = 1;
								commodity.manualInputBarcode = false;
								commodity.ManualDeliveryReasonIndex = -1;
								mListAdapter.notifyDataSetChanged();
								saveScannedItems();
			
								break;
							}
						}
					}
					
					if (intent.getBooleanExtra("rescan", false)) {
						mbScanItem = true;
						barcodeScan();
					}
				}
				return;
			}
			// OK from the damaged-items screen switches to damage mode and opens the scanner.
			if (requestCode == REPORTCONFIRMRESULT) {
				if (resultCode == RESULT_OK) {
					mbScanItem = false;
					barcodeScan();
				}
				return;
			}
			if (requestCode == DOCUMENTACTIVITYTAKINGRESULT) {
				finish();
				return;
			}
			
			//Here handle the POD
			if (requestCode == DOCUMENT_ACTIVITY_ANOTHER_RESULT) {
				if (resultCode == RESULT_OK) {
					
					queryPODItem();

				}

				return;
			}
			
			if (requestCode == DOCUMENT_ACTIVITY_ANOTHER_RESULT) {

				if (resultCode == RESULT_OK) {
					
					
					if(!TextUtils.isEmpty(TripManager.getInstance().mPODLocal.mImageData)) 
					{
						TripManager.getInstance().mPODLocal.mProlegNumber = mStop.prolegNumber;
						TripManager.getInstance().mPODLocal.mTripNumber = TripManager.getInstance().getNumber();
						TripManager.getInstance().savePODLocal();
						
						queryPODItem();
					}

				} else {
					mFinishProcess = 2;
				}

				return;
			}
			

			// The manual screen returns a barcode and a reason index, which mark the matching
			// commodity as manually delivered. This branch does not return, so
			// super.onActivityResult also runs.
			if(requestCode == MANUALSELECTSULT) {
				if (resultCode == RESULT_OK) {
			
					if(intent!=null) {
						String barcode = intent.getStringExtra("barcode");
						int resultindex = intent.getIntExtra("index", -1);
						
						for(int i=0;i<mCommodities.size();i++) {
							Commodity commodity = (Commodity)mCommodities.elementAt(i);
							if(commodity.BarcodeNumber.equalsIgnoreCase(barcode)) {
								commodity.status = 1;
								commodity.ManualDeliveryReasonIndex = resultindex;
								commodity.manualInputBarcode = true;
								
								mListAdapter.notifyDataSetChanged();
								break;
							}
						}
						
						saveScannedItems();
						
					}
				}
			}
			
			else if (requestCode == REPORTDETAILSCONFIRMRESULT ) {
				if (resultCode == RESULT_OK) {
					String barcode = intent.getStringExtra("barcode");
					for(int i=0;i<mCommodities.size();i++) {
						Commodity commodity = (Commodity)mCommodities.elementAt(i);
						if(commodity.BarcodeNumber.equalsIgnoreCase(barcode)) {
							commodity.status = 3;
							commodity.manualInputBarcode = false;
							commodity.ManualDeliveryReasonIndex = -1;
							
							mListAdapter.notifyDataSetChanged();
							
							onStartReportDamaged();
							
							break;
						}
					}
					
					saveScannedItems();
				}
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stop_deliver_menu, menu);
		return true;
	}

	/**
	 * Moves the finish flow by one stage per press. Example: with two items pending at stage 0,
	 * the first press shows a check-again dialog whose OK sets 1. The second shows the dispatch
	 * warning, whose OK sets 2. The third asks about damage reports. With nothing pending, the
	 * stage jumps to 2 within the same press.
	 */
	@Override
	public void onBtnSave() {
		if(mFinishProcess==0 || mFinishProcess==1) { 
			boolean bFound = false;
			for(int i=0;i<mCommodities.size(); i++) {
				Commodity commodity = (Commodity)mCommodities.elementAt(i);
				if(commodity.status==0) {
					
					bFound = true;
					break;
				}
			}
		
			if(!bFound) 
				mFinishProcess = 2;
		}
		
		// In drop-trailer mode, with nothing sent yet, only the drop-trailer request is sent. Its
		// listener calls this method again, and the stage then reaches 3.
		if(mDropTrailer) {
			
			if(!TripManager.getInstance().mStopDeliveryLocal.mScannedBarcodeSent && !TripManager.getInstance().mStopDeliveryLocal.mDamagedItemSent) { 
				queryDropTrailer();
				return;
			} else {
				mFinishProcess = 3;
			}
		}
		
		if(mFinishProcess==0) {
			
			
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

			builder.setTitle(getString(R.string.title_dialog));
			// The dialog can't be dismissed without OK, so the stage always advances to 1 when it
			// closes.
			builder.setCancelable(false);
			builder.setMessage(getString(R.string.title_deliver_check_again));
			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
					mFinishProcess = 1;
				}
			});
			
			builder.show();
		
		} else if(mFinishProcess==1) {
			
			
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

			builder.setTitle(getString(R.string.title_dialog));
			builder.setMessage(getString(R.string.title_deliver_check_dispatch));
			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					
					mFinishProcess = 2;
				}
			});
			
			builder.show();
			
		} else if(mFinishProcess==2) {
			
			// Scans are already on the server, so only the damage loop runs; the POD prompt
			// follows on a later press once the stage is 3.
			if(TripManager.getInstance().mStopDeliveryLocal.mScannedBarcodeSent) {
				
				loopDamageItem();
				
				return;
			}
			
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

			builder.setTitle(getString(R.string.title_dialog));
			builder.setMessage(getString(R.string.title_deliver_damage_report));
			// Yes opens damage reporting and leaves the stage at 2. No uploads the scans, whose
			// listener then starts the damage loop.
			builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onStartReportDamaged();

				}
			});
			builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					queryScannedItem();
				}
			});

			builder.show();
		
		} 
		
		
		// This is a separate if rather than an else-if, so a stage set to 3 earlier in this call
		// shows the POD prompt straight away.
		if(mFinishProcess == 3) {
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

			builder.setTitle(getString(R.string.title_dialog));
			builder.setMessage(getString(R.string.title_deliver_pod));
			builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					openCamera(true);
				}
			});

			builder.show();
		}
	}
	
	/**
	 * Opens the manual selection screen for items that can't be scanned. It returns a barcode and
	 * reason index through MANUALSELECTSULT.
	 */
	private void deliverUnscannable() {
		Intent intent = new Intent(this, DeliverManualPickupActivity.class);
		Bundle bundle = new Bundle();
		
		bundle.putString("stopid", mStopID);
		bundle.putBoolean("pickup", mIsPickup);
		intent.putExtras(bundle);
		startActivityForResult(intent, MANUALSELECTSULT);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		switch (item.getItemId()) {
		case android.R.id.home:
        	onBackPressed();
        	
        	return true;
        case R.id.action_deliver_finish:
        	
        	onBtnSave();
        	return true;
	    // Switches the list filter; the adapter rebuilds its copy from mCommodities under the new
	    // filter.
	    case R.id.action_deliver_show_all:
	    	mbShowAll = true;
	    	mListAdapter.notifyDataSetChanged();
	    	
	    	return true;
	    case R.id.action_deliver_pending:
	    	mbShowAll = false;
	    	mListAdapter.notifyDataSetChanged();
	    	
	    	return true;
	    case R.id.action_deliver_unscannedable:
	    	deliverUnscannable();
	    	
	    	return true;
	    case R.id.action_deliver_drop_trailer:
	    	onDropTrailer();
	    	return true;
	    case R.id.action_deliver_damages:
	    	onStartReportDamaged();
	    	return true;
        // Reopens the scanner in delivery mode, so a match marks the item scanned rather than
        // starting a damage report.
        case R.id.action_deliver_scan_items:
        	mbScanItem = true;
        	barcodeScan();
        	
        	
        	return true;
	    }


		return super.onOptionsItemSelected(item);
	}
	

}
