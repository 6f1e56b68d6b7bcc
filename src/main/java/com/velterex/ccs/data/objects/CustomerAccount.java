/*
 * Holds an account name and ID, either both empty from the no-argument constructor or read from
 * the "AccountName" and "AccountID" keys of a Hashtable.
 */
package com.velterex.ccs.data.objects;

import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;

public class CustomerAccount {
	public String accountName;
	public String accountID;

	public CustomerAccount()
	{
		accountName = "";
		accountID = "";
	}
	public CustomerAccount(Hashtable data)
	{
		accountName = HashtableUtils.safeGetStr(data, "AccountName");
		accountID = HashtableUtils.safeGetStr(data, "AccountID");
	}

}
