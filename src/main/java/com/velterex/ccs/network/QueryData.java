/*
 * Holds a query name and a growable post-data buffer; the buffer starts empty and query starts as
 * null.
 */
package com.velterex.ccs.network;

class QueryData {
	StringBuffer postData;
	String query;
	QueryData() {
		postData = new StringBuffer();
	}
}
