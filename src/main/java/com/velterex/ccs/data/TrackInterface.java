/*
 * Holds shared string keys for stored preferences, HTTP post fields and the trip-status broadcast
 * action.
 */
package com.velterex.ccs.data;

public interface TrackInterface
{
	final static String PREF_ISLOGIN = "isLogin";
	final static String PREF_TRIPNUMBER = "tripNumber";
	final static String PREF_TRIPSTATUS = "tripStatus";
	final static String PREF_DRIVERNUMBER = "driverNumber";
	final static String PREF_TRUCKNUMBER = "truckNumber";
	/**
	 * Prefix for HTTP keys; HTTP_POST_KEY combines it into http_post.
	 */
	final static String HTTP_KEY_PREFIX = "http_";
	// posted format
	final static String PREF_TYPE_KEY = "type";
	// posted contents
	final static String HTTP_POST_KEY = HTTP_KEY_PREFIX + "post";
	
	public final static String BROADCAST_TRIP_STATUS = "com.velterex.ccstrack.tripstatus";
}
