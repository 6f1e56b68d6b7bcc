/*
 * Serializable record of a vector of scanned barcodes for a trip, serial number, stop and proleg,
 * with reserve fields.
 */
package com.velterex.ccs.data.objects;

import java.io.Serializable;
import java.util.Vector;

public class ScannedBarcodeLocal implements Serializable {

	private static final long serialVersionUID = 1113799434508267365L;

	public Vector mScanndBarcode;

	public String mTripNumber;
	public String mSerialNumber;

	public String mStopID;
	public String mProlegNumber;

	public String mReserveString1 = "";
	public String mReserveString2 = "";
	public String mReserveString3 = "";

	public int mReserveInt1 = -1;
	public int mReserveInt2 = -1;
	public int mReserveInt3 = -1;

	/**
	 * Only the vector is created here; the four identifier strings stay null until a caller
	 * assigns them.
	 */
	public ScannedBarcodeLocal() {
		mScanndBarcode = new Vector();
	}
}
