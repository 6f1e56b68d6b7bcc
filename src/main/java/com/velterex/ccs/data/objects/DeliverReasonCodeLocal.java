/*
 * Serializable description paired with an index that starts at -1, plus reserve fields, all given
 * defaults by their field initializers.
 */
package com.velterex.ccs.data.objects;

import java.io.Serializable;

public class DeliverReasonCodeLocal implements Serializable {
	
	private static final long serialVersionUID = 1113799437463897365L;
	
	public String mDescription = "";
	public int mIndex = -1;
	
	public String mReserveString1 = "";
	public String mReserveString2 = "";
	public String mReserveString3 = "";
	
	public int mReserveInt1 = -1;
	public int mReserveInt2 = -1;
	public int mReserveInt3 = -1;
}
