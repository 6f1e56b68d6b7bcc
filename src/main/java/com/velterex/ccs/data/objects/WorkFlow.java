/*
 * Holds one workflow row read from a Hashtable: stop ID, probill number, action, sequence and
 * type, each exposed through a getter and kept as the string the table gave.
 */
package com.velterex.ccs.data.objects;

import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;

public class WorkFlow {
	public String StopID;
	public String ProbillNumber;
	public String Action;
	public String WFSequence;
	public String WFType;
	
	public Hashtable data;
	
	public WorkFlow(Hashtable data)
	{
		this.data=data;
		StopID= "";
		ProbillNumber= "";
		Action= "";
		WFSequence= "";
		WFType= "";
		ProbillNumber = HashtableUtils.safeGetStr(this.data, "ProbillNumber");
		StopID = HashtableUtils.safeGetStr(this.data, "StopID");
		Action = HashtableUtils.safeGetStr(this.data, "Action");
		WFSequence = HashtableUtils.safeGetStr(this.data, "WFSequence");
		WFType = HashtableUtils.safeGetStr(this.data, "WFType");

	}

	public String getStopID() 
	{
		return StopID;
		
	}
	
	public String getProbillNumber() 
	{
		return ProbillNumber;
		
	}
	
	public String getAction() 
	{
		return Action;
		
	}
	
	/**
	 * The sequence is returned as text, so callers must parse it before ordering, because "10"
	 * sorts before "9" as a string.
	 */
	public String getWFSequence() 
	{
		return WFSequence;
		
	}
	
	public String getWFType() 
	{
		return WFType;
		
	}
}
