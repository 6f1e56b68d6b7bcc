/*
 * HttpThreadListener that ignores every event except parsed. On parsed, a listener named CPIC (any
 * letter case) sends an app-wide broadcast with action com.mpa.cpic through the stored Context.
 */
package com.velterex.ccs.network;

import android.content.Context;
import android.content.Intent;

public class BackgroundHttpListener implements HttpThreadListener {
	Context mContext;
	String  name;
	public final static String CPIC_BROADCAST = "com.mpa.cpic";

	public BackgroundHttpListener(Context context, String name) {

		this.name = name;
		this.mContext = context;
	}

	public void connecting(String server) {
		
		
	}
	
	public void connected(String server,int responseCode,String message) {
		
		
	}
	
	public void disconnected(String server) {
		
	}

    public void errorSync(String error) {

    }
	
	public void terminated() {
        
        
	}
	public void error(String error) {
	}
	public void parsed() {
	
		// Only a listener built with the name CPIC broadcasts; any other name makes parsed a
		// no-op, and the name must not be null.
		if (name.equalsIgnoreCase("CPIC")) {
			final Intent intent = new Intent();
			intent.setAction(CPIC_BROADCAST);
			mContext.sendBroadcast(intent);
		}
	}
}
