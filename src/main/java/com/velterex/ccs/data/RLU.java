/*
 * Plain holder for one latitude/longitude pair, kept as strings, and the address parts RLUManager
 * stores for it.
 */
package com.velterex.ccs.data;

public class RLU {
	public String Latitude="";
	public String Longitude="";
	public String AdminDistrict="";
	public String AdminDistrict2="";
	public String CountryRegion="";
	public String Locality="";
	public String PostalCode="";
	public String FormattedAddress="";
	public String Province="";
	public String AddressLine="";

}
