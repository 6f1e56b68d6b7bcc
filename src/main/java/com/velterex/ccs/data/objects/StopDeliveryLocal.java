/*
 * Serializable record of a stop's delivery, identified by proleg, trip, stop ID and action, with
 * three flags that record whether scanned barcodes, damaged items and the POD have been sent.
 */
package com.velterex.ccs.data.objects;

import java.io.Serializable;

public class StopDeliveryLocal implements Serializable {

	private static final long serialVersionUID = 1113799434508676095L;
	
	public String mProlegNumber = ""; 
	public String mTripNumber = ""; 
	public String mStopID = ""; 
	public String mAction = "";

	public String mReserveString1 = "";
	public String mReserveString2 = "";
	public String mReserveString3 = "";

	public int mReserveInt1 = -1;
	public int mReserveInt2 = -1;
	public int mReserveInt3 = -1;
	
	/**
	 * All three flags start false in the constructor, and this class has no method that changes
	 * them, so only callers do.
	 */
	public boolean mScannedBarcodeSent;
	public boolean mDamagedItemSent;
	public boolean mPODSent;
	

	public StopDeliveryLocal() {
		mProlegNumber = "";
		mTripNumber = "";
		mStopID = "";
		mAction = "";

		mReserveString1 = "";
		mReserveString2 = "";
		mReserveString3 = "";

		mReserveInt1 = -1;
		mReserveInt2 = -1;
		mReserveInt3 = -1;

		mScannedBarcodeSent = false;
		mDamagedItemSent = false;
		mPODSent = false;
	}
}
