/*
 * Callbacks the HttpThread worker invokes around each request and once when it ends.
 */
package com.velterex.ccstrack.net;

public interface HttpThreadListener
{
	void connecting(String url);
	void connected(String url, int responseCode, String responseMessage);
	void disconnected(String url);
	void parsed();
	void terminated();
	void error(String text);
}
