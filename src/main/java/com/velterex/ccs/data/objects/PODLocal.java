/*
 * Serializable record that ties image data to a serial, proleg and trip number; its reserve fields
 * default to empty strings and -1.
 */
package com.velterex.ccs.data.objects;

import java.io.Serializable;

public class PODLocal implements Serializable {
	
	private static final long serialVersionUID = 1113799434508267365L;
	
	public String mSerialNumber = "";
	public String mProlegNumber = "";
	public String mTripNumber = "";
	public String mImageData = "";
	
	public String mReserveString1 = "";
	public String mReserveString2 = "";
	public String mReserveString3 = "";
	
	public int mReserveInt1 = -1;
	public int mReserveInt2 = -1;
	public int mReserveInt3 = -1;
	
}
