/*
 * Maps a US state or Canadian province or territory name to its two-letter code. getInstance
 * builds one shared instance and fills its list once through init. Each entry is itself a Province
 * carrying only id and name, and findId always scans the shared list.
 */
package com.velterex.ccs.data;

import java.util.Vector;

public class Province {
	static Province instance = null;
	
	private Province() {
	} // end of Province()
	
	/**
	 * Entry constructor; it skips init, so an entry's own list stays empty.
	 */
	private Province(String code, String name) {
		this.id = code;
		this.name = name;
	}
	
	/**
	 * The table is filled on the first call only; later calls return the same filled instance.
	 */
	public static Province getInstance() {
		if(instance  == null) {
			instance = new Province();
			instance.init();
		}
		return instance;
	}
	
	/**
	 * Entries are added in code order; findId returns the first name match, and no name appears
	 * twice.
	 */
	private void init() {
		list.addElement(new Province("AB","Alberta"));
		list.addElement(new Province("AK","Alaska"));
		list.addElement(new Province("AL","Alabama"));
		list.addElement(new Province("AR","Arkansas"));
		list.addElement(new Province("AZ","Arizona"));
		list.addElement(new Province("BC","British Columbia"));
		list.addElement(new Province("CA","California"));
		list.addElement(new Province("CO","Colorado"));
		list.addElement(new Province("CT","Connecticut"));
		list.addElement(new Province("DE","Delaware"));
		list.addElement(new Province("FL","Florida"));
		list.addElement(new Province("GA","Georgia"));
		list.addElement(new Province("HI","Hawaii"));
		list.addElement(new Province("IA","Iowa"));
		list.addElement(new Province("ID","Idaho"));
		list.addElement(new Province("IL","Illinois"));
		list.addElement(new Province("IN","Indiana"));
		list.addElement(new Province("KS","Kansas"));
		list.addElement(new Province("KY","Kentucky"));
		list.addElement(new Province("LA","Louisiana"));
		list.addElement(new Province("MA","Massachusetts"));
		list.addElement(new Province("MB","Manitoba"));
		list.addElement(new Province("MD","Maryland"));
		list.addElement(new Province("ME","Maine"));
		list.addElement(new Province("MI","Michigan"));
		list.addElement(new Province("MN","Minnesota"));
		list.addElement(new Province("MO","Missouri"));
		list.addElement(new Province("MS","Mississippi"));
		list.addElement(new Province("MT","Montana"));
		list.addElement(new Province("NB","New Brunswick"));
		list.addElement(new Province("NC","North Carolina"));
		list.addElement(new Province("ND","North Dakota"));
		list.addElement(new Province("NE","Nebraska"));
		list.addElement(new Province("NH","New Hampshire"));
		list.addElement(new Province("NJ","New Jersey"));
		list.addElement(new Province("NL","Newfoundland & Labrador"));
		list.addElement(new Province("NM","New Mexico"));
		list.addElement(new Province("NS","Nova Scotia"));
		list.addElement(new Province("NT","Northwest Territories"));
		list.addElement(new Province("NU","Nunavut"));
		list.addElement(new Province("NV","Nevada"));
		list.addElement(new Province("NY","New York"));
		list.addElement(new Province("OH","Ohio"));
		list.addElement(new Province("OK","Oklahoma"));
		list.addElement(new Province("ON","Ontario"));
		list.addElement(new Province("OR","Oregon"));
		list.addElement(new Province("PA","Pennsylvania"));
		list.addElement(new Province("PE","Prince Edward Island"));
		list.addElement(new Province("QC","Quebec"));
		list.addElement(new Province("RI","Rhode Island"));
		list.addElement(new Province("SC","South Carolina"));
		list.addElement(new Province("SD","South Dakota"));
		list.addElement(new Province("SK","Saskatchewan"));
		list.addElement(new Province("TN","Tennessee"));
		list.addElement(new Province("TX","Texas"));
		list.addElement(new Province("UT","Utah"));
		list.addElement(new Province("VA","Virginia"));
		list.addElement(new Province("VT","Vermont"));
		list.addElement(new Province("WA","Washington"));
		list.addElement(new Province("WI","Wisconsin"));
		list.addElement(new Province("WV","West Virginia"));
		list.addElement(new Province("WY","Wyoming"));
		list.addElement(new Province("YT","Yukon Territory"));
	}
	
	/**
	 * Searches the shared instance's list whichever Province it is called on. The match ignores
	 * case but must cover the whole name: "ontario" gives "ON", while "Ontario Province", null or
	 * an unlisted name gives an empty string.
	 */
	public String findId(String provinceName) {
		Province p = Province.getInstance();
		for(int i=0; i<p.list.size(); i++) {
			Province item = (Province)p.list.elementAt(i);
			if(item.name.equalsIgnoreCase(provinceName)) 
				return item.id;
		}
		return "";
	}
	
	/**
	 * Raw Vector of Province entries, filled only on the shared instance.
	 */
	Vector list = new Vector();
	
	public String id;
	public String name;
}
