/*
 * Runs HttpThread's network connection check in the background and returns its result; only the
 * first Context argument is used.
 */
package com.velterex.ccs.network;

import android.content.Context;
import android.os.AsyncTask;

public class NetworkCheckTask extends AsyncTask<Context, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Context...params) {
		final Context context = params[0].getApplicationContext();
		return isNextWorkAvailable(context);
	}
	
	private boolean isNextWorkAvailable(Context context) {		
		return HttpThread.isNetworkConnetionWorking(context);
	}
}
