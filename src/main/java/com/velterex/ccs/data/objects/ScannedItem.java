/*
 * Serializable state for one scanned barcode: a status, a manual-pickup flag and a manual delivery
 * reason index, each given a default by the constructor.
 */
package com.velterex.ccs.data.objects;

import java.io.Serializable;

public class ScannedItem implements Serializable {
	private static final long serialVersionUID = 1113799434508369853L;

	public int mStatus;
	public boolean mManualPickup;
	public String mBarcode;
	public int mManualDeliveryReasonIndex;

	public String mReserveString1;
	public String mReserveString2;
	public String mReserveString3;

	public int mReserveInt1;
	public int mReserveInt2;
	public int mReserveInt3;

	public ScannedItem() {
		mStatus = 0;
		mManualPickup = false;
		mBarcode = "";
		// Starts at -1, the same starting value as Commodity.ManualDeliveryReasonIndex.
		mManualDeliveryReasonIndex = -1;

		mReserveString1 = "";
		mReserveString2 = "";
		mReserveString3 = "";

		mReserveInt1 = -1;
		mReserveInt2 = -1;
		mReserveInt3 = -1;
	}
}
