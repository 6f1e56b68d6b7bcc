/*
 * Wraps one commodity row read from a Hashtable, copying its values into public string fields and
 * keeping the table itself in data. Quantity fields have commas turned into dots as they are read,
 * so Stop.calcOrdered can pass them straight to Double.parseDouble. getMeasures and getCounts walk
 * the same seven quantities in the same order and skip the same empty ones, so line i of one
 * output labels line i of the other.
 */
package com.velterex.ccs.data.objects;

import com.velterex.ccs.utils.HashtableUtils;
import com.velterex.ccs.utils.StringUtilitesEx;

import java.util.Hashtable;

public class Commodity {
	public String ProbillNumber;
	public String StopID;
	public String CommodityType;
	public String Code;
	public String  BOL;
	public String ProlegActionTypeID;
	public String skids;
	public String lbs;
	public String KGs;
	public String PCS ;
	public String Cube;
	public String litres;
	public String feet;

	   
	public String BarcodeNumber;
	public int ManualDeliveryReasonIndex;
	public String itemdesc;
	
	public int status;

	public boolean manualInputBarcode;
	
	public Hashtable data;
	
	public Commodity(Hashtable data)
	{
		ProbillNumber= "";
		StopID= "";
		 CommodityType= "";
		 Code= "";
		  BOL= "";
		 ProlegActionTypeID= "";
		 skids= "";
		 lbs= "";
		 KGs= "";
		 PCS= "";
		 Cube= "";
		 litres= "";
		 feet= "";

		 BarcodeNumber= "";
		 // The table supplies none of these three values; they are set only here, to -1, 0 and
		 // false.
		 ManualDeliveryReasonIndex= -1;
		  itemdesc= "";
		 status= 0;
		 manualInputBarcode= false;
		this.data=data;
		 ProbillNumber = HashtableUtils.safeGetStr(data, "ProbillNumber");
		 StopID = HashtableUtils.safeGetStr(data, "StopID");
		 CommodityType = HashtableUtils.safeGetStr(data, "Commodity Type");
		 Code = HashtableUtils.safeGetStr(data, "Code");
		  // A decimal comma becomes a dot, so a table value of "1,5" skids is stored as "1.5".
		  skids= StringUtilitesEx.replaceString(HashtableUtils.safeGetStr(data, "Skids"),",",".");
		  lbs= StringUtilitesEx.replaceString(HashtableUtils.safeGetStr(data, "lbs"),",",".");
		  KGs= StringUtilitesEx.replaceString(HashtableUtils.safeGetStr(data, "kgs"),",",".");
		  // The piece count comes from the "Commodity Count" key.
		  PCS= StringUtilitesEx.replaceString(HashtableUtils.safeGetStr(data, "Commodity Count"),",",".");
		  Cube= StringUtilitesEx.replaceString(HashtableUtils.safeGetStr(data, "cube"),",",".");
		  litres= StringUtilitesEx.replaceString(HashtableUtils.safeGetStr(data, "litres"),",",".");
		  feet = StringUtilitesEx.replaceString(HashtableUtils.safeGetStr(data, "feet"),",",".");
		  BOL= HashtableUtils.safeGetStr(data, "BOL");
		  ProlegActionTypeID= HashtableUtils.safeGetStr(data, "ProlegActionTypeID");
		  BarcodeNumber = HashtableUtils.safeGetStr(data, "BarcodeNumber");
		  itemdesc = HashtableUtils.safeGetStr(data, "ItemDesc");
		 manualInputBarcode=false;
	}
	/**
	 * This is an exact, case-sensitive match on the action type, while Stop.isPickup tests the
	 * stop name instead.
	 */
	public boolean isPickup()
	{
		return ProlegActionTypeID.equals("PICKUP");
	}
	/**
	 * Returns the unit label of each non-empty quantity, separated by newlines, in the fixed order
	 * skids, lbs, KGs, PCS, Cube, litres, feet; non-empty lbs and PCS give "lbs\nPCS".
	 */
	public String getMeasures()
	{
		String mea = "";
		if(!skids.isEmpty())
		{
			mea+=mea;
			mea+= "Skids";
			
		}
		
		
		if(!lbs.isEmpty())
		{
			
			// A newline goes in only once something has been written, so there is no leading or
			// trailing separator.
			mea+=!mea.isEmpty()?"\n":"";
			mea +="lbs";
			
		}
		if(!KGs.isEmpty())
		{
			
			mea+=!mea.isEmpty()?"\n":"";
			mea +="KGs";
			
		}
		if(!PCS.isEmpty())
		{
			
			mea+=!mea.isEmpty()?"\n":"";
			mea +="PCS";
			
		}
		if(!Cube.isEmpty())
		{
			
			mea+=!mea.isEmpty()?"\n":"";
			mea +="Cube";
			
		}
		if(!litres.isEmpty())
		{
			
			mea+=!mea.isEmpty()?"\n":"";
			mea +="Litres";
			
		}
		if(!feet.isEmpty())
		{
			
			mea+=!mea.isEmpty()?"\n":"";
			mea +="Ft";
			
		}
		return mea;
	}
	
	/**
	 * Returns the values in the same order and with the same skipping as getMeasures; lbs "20" and
	 * PCS "3" give "20\n3", lining up with "lbs\nPCS".
	 */
	public String getCounts()
	{
		String counts = "";
		if(!skids.isEmpty())
		{
			counts+=counts;
			counts+= skids;
			
		}
		
		
		if(!lbs.isEmpty())
		{
			
			counts+=!counts.isEmpty()?"\n":"";
			counts +=lbs;
			
		}
		if(!KGs.isEmpty())
		{
			
			counts+=!counts.isEmpty()?"\n":"";
			counts +=KGs;
			
		}
		if(!PCS.isEmpty())
		{
			
			counts+=!counts.isEmpty()?"\n":"";
			counts +=PCS;
			
		}
		if(!Cube.isEmpty())
		{
			
			counts+=!counts.isEmpty()?"\n":"";
			counts +=Cube;
			
		}
		if(!litres.isEmpty())
		{
			
			counts+=!counts.isEmpty()?"\n":"";
			counts +=litres;
			
		}
		if(!feet.isEmpty())
		{
			
			counts+=!counts.isEmpty()?"\n":"";
			counts +=feet;
			
		}
		return counts;
	}
	@Override
	public String toString() {
		return "";
	}

}
