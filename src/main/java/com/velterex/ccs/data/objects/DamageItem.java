/*
 * Serializable record of one damage report, whose string fields start empty and whose reserve
 * integers start at -1.
 */
package com.velterex.ccs.data.objects;

import java.io.Serializable;

public class DamageItem implements Serializable {
	
	/**
	 * Kept fixed so that instances serialized earlier still deserialize after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1113799434508676095L;
	
	public String mReasonCode = "";
	public String mNotes = "";
	public String mItemSesc = "";
	public String mProleg = "";
	public String mImageData = "";
	public String mTripnum = "";
	public String mBarcode = "";
	public String mStopID = "";
	public String mFileName = "";

	public String mReserveString1 = "";
	public String mReserveString2 = "";
	public String mReserveString3 = "";
	
	public int mReserveInt1 = -1;
	public int mReserveInt2 = -1;
	public int mReserveInt3 = -1;
}
