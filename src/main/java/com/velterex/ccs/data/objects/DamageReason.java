/*
 * Serializable pair of a code and a description, read from the "Code" and "Description" keys of a
 * Hashtable and exposed through getters.
 */
package com.velterex.ccs.data.objects;

import com.velterex.ccs.utils.HashtableUtils;

import java.io.Serializable;
import java.util.Hashtable;

public class DamageReason implements Serializable {
	
	private static final long serialVersionUID = 1113799434508846396L;
	
	public String Code = "";
	public String Description = "";
	
	public String mReserveString1 = "";
	public String mReserveString2 = "";
	public String mReserveString3 = "";
	
	public int mReserveInt1 = -1;
	public int mReserveInt2 = -1;
	public int mReserveInt3 = -1;
	
	/**
	 * The source table is kept, and because Hashtable is serializable it is written out along with
	 * the object.
	 */
	public Hashtable data;
	
	public DamageReason(Hashtable data)
	{
		this.data=data;
		Code = HashtableUtils.safeGetStr(data, "Code");
		Description = HashtableUtils.safeGetStr(data, "Description");
	}
	
	public String getCode() 
	{
		return Code;
		
	}
	public String getDescription() 
	{
		return Description;
		
	}
}
