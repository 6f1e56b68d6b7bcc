/*
 * Reads an address from a Hashtable and renders it as comma-joined text in three ways. toString
 * and toAddressString append each later part through makeField, which puts a comma in front of
 * non-empty values only. The static toString builds from separate strings with addCommaField,
 * which adds a comma only between non-empty parts.
 */
package com.velterex.ccs.data.objects;

import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;

public class LocationAddress {
	public String Name;   
	public String StreetAddress; 
	public String StreetAddress2;
	public String City; 
	public String Province;
	public String PostalCode;
	public String Country; 
	public String PhoneNumber;
	public String PhoneExtension;
	
	public Hashtable data;

	public LocationAddress(Hashtable data)
	{
		this.data=data;
		Name= HashtableUtils.safeGetStr(data, "Name");
		StreetAddress= HashtableUtils.safeGetStr(data, "StreetAddress");
		StreetAddress2= HashtableUtils.safeGetStr(data, "StreetAddress2");
		City= HashtableUtils.safeGetStr(data, "City");
		// The province comes from the "ProvinceName" key, not from "Province".
		Province= HashtableUtils.safeGetStr(data, "ProvinceName");
		PostalCode= HashtableUtils.safeGetStr(data, "PostalCode");
		Country= HashtableUtils.safeGetStr(data, "Country");
		PhoneNumber= HashtableUtils.safeGetStr(data, "PhoneNumber");
    	PhoneExtension= HashtableUtils.safeGetStr(data, "PhoneExtension");
	}

	private String makeField(String value)
	{
		if(value.isEmpty())
			return "";
		else
			return ","+value;
	}
	/**
	 * Starts with Name whether or not it is empty, and the phone fields never appear; Name "N",
	 * City "C" and all other parts empty give "N,C".
	 */
	@Override
	public String toString() {
		String str = ""; 
		str+=Name;
		str+=  makeField(StreetAddress); 
		str+= makeField(StreetAddress2);
		str+=makeField(City); 
		str+=makeField(Province);
		str+=makeField(PostalCode);
		str+=makeField(Country); 

		return str;
	}
	
	/**
	 * Works like toString but leaves out the name, so the text begins with StreetAddress as it
	 * stands.
	 */
	public String toAddressString() {
		String str = ""; 
		str+=StreetAddress; 
		str+= makeField(StreetAddress2);
		str+=makeField(City); 
		str+=makeField(Province);
		str+=makeField(PostalCode);
		str+=makeField(Country); 

		return str;
	}

	/**
	 * With now "A", str "" returns "A" and str "B" returns "A,B"; with now "" and str "B" it
	 * returns "B".
	 */
	private  static String addCommaField(String now,String str)
	{
		String newStr = now;
		if(str.isEmpty())
			return newStr;
			
		if(!newStr.isEmpty())
			newStr+=",";
		
		newStr+=str;
		return newStr;
	}
	
	public static String toString(String name,String streetAddress,String streetAddress2,String city,String province,String postalCode,String country)
	{
		String newStr = "";
		newStr = addCommaField(newStr,name); 
		newStr = addCommaField(newStr,streetAddress);
		newStr = addCommaField(newStr,streetAddress2);
		newStr = addCommaField(newStr,city);
		newStr = addCommaField(newStr,province);
		newStr = addCommaField(newStr,postalCode);
		newStr = addCommaField(newStr,country);
		return newStr;
	}
}
