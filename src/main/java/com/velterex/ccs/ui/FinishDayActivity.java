/*
 * Ends the driver's working day with a chain of two requests. The screen offers the odometer and
 * notes, and on each resume shows a button to the VIR list while VIRManager reports unsigned
 * inspections. Save validates network and odometer, then sends a "Finish" query handled by
 * FinishHandler and BlockNetDataListener. On success that listener calls sendSignOut, which sends
 * a logout, and its listener's terminated() calls exitApp to clear trip and timesheet data and
 * return to FilledSignInActivity. The httpThread field holds the request in flight; each listener
 * clears it on disconnect or termination, and each request replaces it.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TSRecord;
import com.velterex.ccs.data.TimesheetManager;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.VIRManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;

import java.util.Hashtable;

public class FinishDayActivity extends MasterActivity implements TrackInterface 
{
	EditText notesText;
	HttpThread httpThread = null;
	
	@Override
	public void onCreated()
	{
		super.onCreated();

		CCSLog.d("CCS", "FinishDayActivity onCreate 1");

		// set inflated based on its contained
		stub = (ViewStub) findViewById(R.id.finishDayStub);
		inflated = stub.inflate();

		// setup toolbars.
		makeToolbarLine(this.toolbarLine1,0,0,0);
		enableToolbarListeners();
		this.setTitleDesc(getString(R.string.label_finish_day));
		
		// Prefilled with the trip's current odometer reading.
		setOdometerControl(R.id.edFinishDayOdometerValue, Integer.toString(TripManager.getInstance().getOdometer()));

		Button btnInspect = (Button) thisActivity.findViewById(R.id.btnFinishDayVIR);
		if (btnInspect != null) 
		{
			
			btnInspect.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					Bundle b = new Bundle();
					// Opens the list without creating a new inspection and for the tractor rather
					// than a trailer.
					b.putBoolean("DirectToInspection", false ); // false=do not create record
					b.putBoolean("Trailer", false ); // false=not trailer

					Intent intent = new Intent(thisActivity, VIRListActivity.class);
					intent.putExtras(b);
					startActivity(intent);
				}
			});
		}

		btnInspect.setVisibility(View.GONE);
		
		CCSLog.d("CCS", "FinishDayActivity onCreate 2");
		
		// setting Enter key to save or reply.
		notesText = (EditText)findViewById(R.id.edFinishDayNotes);
		notesText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{ 
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// A hardware Enter comes here on key-down and again on key-up (from Android 14 with the
				// Done action id too), so only the key-down saves.
				if( (event!=null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
						(actionId == EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) )
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(notesText.getWindowToken(), 0);

					onBtnSave();
					return true; // consume.
				}
				else 
				{
					return false; // pass on to other listeners. 
				}
			}
		});

	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Button btnInspect = (Button) thisActivity.findViewById(R.id.btnFinishDayVIR);
		// Re-checked on every resume, so after signing in the VIR list and returning the notice
		// and button disappear.
		if (VIRManager.getInstance().needsSign())
		{
			setTextViewValue(R.id.textFinishDayVIR, "Unsigned VIR(s)...");
			btnInspect.setVisibility(View.VISIBLE);
		}
		else
		{
			setTextViewValue(R.id.textFinishDayVIR, "");
			btnInspect.setVisibility(View.GONE);
		}
	}
       
	@Override
	public void onBtnSave() 
	{	
		if (HttpThread.isNetwork(this.thisActivity)==false)
		{
			UiUtils.showToast(this.thisActivity, this.getString(R.string.msg_no_network));
			return;
		}
		
		// setOdometer validates the entry against the tractor; on false the save stops with no
		// request sent.
		if (setOdometer(getTextValue(R.id.edFinishDayOdometerValue), TripManager.getInstance().getTractorNum()) == false)
			return;

		TSRecord r = new TSRecord(TSRecord.FinishDay);

		// Read back from TripManager after setOdometer accepted the entry, and sent the same way
		// in the map below.
		r.odometer = Integer.toString(TripManager.getInstance().getOdometer());
		r.orTractor = TripManager.getInstance().getTractorNum();
		r.tsNotes = getTextValue(R.id.edFinishDayNotes);

		// create hash data and send to server via httpthread.
		Hashtable<String,String> mapValues = new Hashtable<String,String>();

		mapValues.put("TimesheetID", Configuration.getInstance().TimeSheetID);
		mapValues.put("Odometer", Integer.toString(TripManager.getInstance().getOdometer())); 
		mapValues.put("postxml", r.generateQueryXml(true));
		mapValues.put("Notes", r.tsNotes);

		httpThread = HttpThread.newInstance();
		httpThread.setRecordsHandler(new FinishHandler());
		// The waiting dialog shown next stays up through the sign-out request on success; only an
		// error here or sign-out termination dismisses it.
		httpThread.setListener(new BlockNetDataListener(this));

		showWaiting();

		NetCommand nc = new NetCommand(httpThread);
		nc.sendQuery("Finish", mapValues);
	}

	/**
	 * Listener for the Finish request; errorFound decides in terminated() whether sign-out
	 * follows.
	 */
	class BlockNetDataListener implements HttpThreadListener 
	{
		Context mContext;

		boolean 				errorFound = false;
		
		public BlockNetDataListener(Context p_context) 
		{
			mContext = p_context;
		}

		@Override
		public void connecting(String msg) 
		{
			
		}

		@Override
		public void connected(String serverUrl, int responseCode, String message) 
		{

		}

		@Override
		public void disconnected(String why) 
		{
			httpThread = null;
		}

		@Override
		public void error(String msg) 
		{
			// The flag is set before anything else so terminated() will skip sign-out even if the
			// alert below is not shown.
			errorFound = true;
			dismissWaiting(); // makesure waiting dialog disappear.

			CCSLog.d("CCS", "ERROR:" + msg);
			
			UiUtils.sendEmail("Error information from server");
			
			// If current activity has been destroyed , just return;
			if (activityDestroyed)
				return;
			// async thread callback - we don't want to show alert boxes after the status window has been closed.
			UiUtils.showAlertSync(mContext, msg);
		}

		@Override
		public void terminated()
		{
			httpThread = null;
			// Sign-out, and with it the exit to the sign-in screen, happens only after a Finish
			// request with no error.
			if (!errorFound)
				sendSignOut();
		}

		@Override
		public void parsed() 
		{
			CCSLog.d("CCS", "");
		}
	}

	/**
	 * Clears and finalises trip data, then clears and saves the timesheet. FLAG_ACTIVITY_CLEAR_TOP
	 * removes activities above an existing sign-in screen so the day's screens do not stay on the
	 * back stack.
	 */
	public void exitApp()
	{
		TripManager.getInstance().clean();
		TripManager.getInstance().finishDay();
		TimesheetManager.getInstance().clean();
		TimesheetManager.getInstance().save();

		// jump to sign in activity.
		Intent intent = new Intent(this, FilledSignInActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public void sendSignOut()
	{
		// The local signOut() runs before the logout request is sent, and the new thread replaces
		// the finished Finish thread in httpThread.
		signOut();
		httpThread = HttpThread.newInstance();
		httpThread.setListener(new SignoutBlockNetDataListener());

		NetCommand nc = new NetCommand(httpThread);
		nc.sendLogout();
	}

	// network data listener for the sign-out request; exits to the sign-in screen when done.
	class SignoutBlockNetDataListener implements HttpThreadListener 
	{
		public SignoutBlockNetDataListener() 
		{
		}

		@Override
		public void connecting(String msg)
		{
			CCSLog.d("CCS", "connecting to get timesheet data");
		}

		@Override
		public void connected(String serverUrl, int responseCode, String message) 
		{
			CCSLog.d("CCS", "connected to get timesheet data");
		}

		@Override
		public void disconnected(String why) 
		{
			httpThread = null;
		}

		@Override
		public void error(String msg) 
		{
			// The error is only logged and flagged on the activity; terminated() still exits the
			// app.
			mErrorFound = true;
			CCSLog.d("CCS", "ERROR:" + msg);
		}

		@Override
		public void terminated()
		{
			httpThread = null;
			dismissWaiting();
			// sign-out done, jump to sign in activity.
			exitApp();
		}

		@Override
		public void parsed() 
		{
		}
	}
       
	/**
	 * Accepts every record in the Finish response without reading it.
	 */
	public class FinishHandler extends RecordsHandler
	{
		@Override
		public boolean processDataRec(Hashtable mapValues, String macStr) throws Exception 
		{
			return true;
		}
	}
}
