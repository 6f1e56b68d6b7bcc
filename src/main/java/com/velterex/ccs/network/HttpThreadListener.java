/*
 * Callbacks an HttpThread makes for each request: connecting, connected with the response, parsed
 * or error, then disconnected, and terminated when the thread ends.
 */
package com.velterex.ccs.network;

public interface HttpThreadListener {
	public void connecting(String serverUrl);
	public void connected(String serverUrl,int responseCode,String message);
    public void disconnected(String serverUrl);
    public void terminated();
    public void error(String errorMessage);
    public void parsed();
}
