/*
 * Serializable holder for a vector of DamageReason objects, together with the time the holder was
 * created.
 */
package com.velterex.ccs.data.objects;

import java.io.Serializable;
import java.util.Vector;

public class DamageReasonLocal implements Serializable {
	private static final long serialVersionUID = 1113799434508865084L;
	
	public Vector damageReason; //DamageReason
	public long saveTime;
	
	public String mReserveString1 = "";
	public String mReserveString2 = "";
	public String mReserveString3 = "";
	
	public int mReserveInt1 = -1;
	public int mReserveInt2 = -1;
	public int mReserveInt3 = -1;
	
	public DamageReasonLocal()
	{
		damageReason = new Vector();
		// Milliseconds since the epoch at construction; it is not updated when the vector changes.
		saveTime = System.currentTimeMillis();
	}
}
