/*
 * Serializable local collection of NewsInfo entries with an update time and one reserved string
 * and long.
 */
package com.velterex.ccs.data;

import java.io.Serializable;
import java.util.Vector;

public class NewsLocal implements Serializable{

	private static final long serialVersionUID = 1113799434508676095L;
	public Vector<NewsInfo> mLocalNewsList = new Vector<NewsInfo>();
	public String reservedString0 = "";
	public long reservedLong0 = 0;
	public long updateTime = 0;

} // end of NewsLocal class
