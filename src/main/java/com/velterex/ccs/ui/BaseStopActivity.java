/*
 * Gives the stop screens a shared base activity. On creation it installs a custom action bar, and
 * when Configuration has no instance it hands over to AppActivity with a restart flag and
 * finishes. While resumed it registers itself as the application's current activity and clears
 * that again on pause or destroy. Subclasses get helpers that read and write views by id and
 * tolerate missing views, plus modal dialogs that block their caller by running a nested
 * Looper.loop() until a Handler throws LoopEnd. A waiting spinner's show and dismiss are both
 * posted through runOnUiThread, so they take effect in call order.
 */
package com.velterex.ccs.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.CCSApplication;
import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.DateUtilsEx;
import com.velterex.ccs.utils.HashtableUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BaseStopActivity extends FragmentActivity {
	protected CCSApplication app;
	/**
	 * Self reference set in onCreate so anonymous listeners and runnables can reach the activity;
	 * it is null before onCreate runs.
	 */
	BaseStopActivity thisActivity = null;
	TextView textviewTitle;
	ActionBar actionBar;
	ActionBar.Tab fordTab;
	ActionBar.Tab bmwTab;
	ActionBar.Tab toyotaTab;
	/**
	 * Written by setOdometer's dialog listeners before their handler message ends the nested loop,
	 * then read once that loop has unwound.
	 */
	private boolean mResult;	
	/**
	 * Set in onDestroy; showAlertSync checks it so no dialog is posted for a destroyed screen.
	 */
	public boolean activityDestroyed =  false;
	/**
	 * Only touched inside runnables posted by showWaiting and dismissWaiting; null whenever no
	 * spinner is on screen.
	 */
	protected Dialog waitingDialog = null;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {
		CCSLog.d("CCS","MasterActivity onCreate 1.");
		// The action bar is built before the Configuration check, so even a screen that redirects
		// gets its bar first.
		super.onCreate(savedInstanceState); 
		thisActivity = this;
		app = (CCSApplication)this.getApplicationContext();
		createActionBar();
		// finish() only schedules the close, so any code a subclass runs after super.onCreate
		// still executes on this path.
		if(Configuration.getInstance() == null)
		{
			Intent i = new Intent(this, AppActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("restart", "yes");
			i.putExtras(bundle);
			startActivity(i);
			this.finish();
		}
	}
	
	public void createActionBar(){
		// Uses the platform getActionBar(), not a support bar; the activity theme must provide one
		// for the calls below to work.
		actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#002f5e")));
		LayoutInflater inflater = getLayoutInflater();
	 	View actionBarView = inflater.inflate(R.layout.actionbar, null);
	 	ActionBar.LayoutParams layout = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT,Gravity.CENTER);
	 	// Kept so setTitleDesc writes into the custom view instead of the hidden default title.
	 	textviewTitle = (TextView)actionBarView.findViewById(R.id.actionbar_textview);
	 	actionBar.setCustomView(actionBarView,layout);
	 	actionBar.setDisplayShowCustomEnabled(true);
	 	actionBar.setDisplayShowTitleEnabled(false);
	 	// The back icon acts as the home button, so tapping it reaches onOptionsItemSelected as
	 	// android.R.id.home.
	 	actionBar.setIcon(R.drawable.back);
	 	actionBar.setHomeButtonEnabled(true);

	}

    /**
     * Empty hook; subclasses override it and chain to it with super.onCreated().
     */
    public void onCreated() {}
    
    public void setTitleDesc(String title){
    	// Falls back to the platform title when the custom view had no title TextView.
    	if(textviewTitle!=null)
    		textviewTitle.setText(title);
    	else
    		setTitle(title);
    }

    private void clearReferences(){
        CCSApplication application = (CCSApplication) this.getApplicationContext();
        // Clears the registration only if it still points at this activity. A late onDestroy of a
        // replaced screen therefore leaves the screen now resumed in place.
        if (this.equals(application.getCurrentActivity()))
        	application.setCurrentActivity(null);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// Paired with clearReferences in onPause, so the application holds this activity only
		// while it is in the foreground.
		app.setCurrentActivity(this);
	}
    
    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
    	activityDestroyed = true;
    	clearReferences();
        super.onDestroy();
    }
	
	/** Thrown by the modal dialogs' handlers to end their nested Looper.loop(); not an error. */
	private static class LoopEnd extends RuntimeException {}

	/**
	 * Returns true when the reading is accepted. "0" and decimals are rejected. A different
	 * tractor is accepted without storing anything. A value below the trip odometer needs
	 * confirmation: with 1200 stored and 1150 entered, Yes stores 1150 and returns true, No or
	 * cancelling returns false. aOdometer must not be null.
	 */
	public boolean setOdometer(String aOdometer, String aTractor)
	{
		if (aOdometer.trim().equals("0") || aOdometer.contains(".")) {
			UiUtils.showAlert(thisActivity,
					getString(R.string.title_dialog),
					getString(R.string.msg_enter_odometer));
			return false;
		}
		// aTractor must not be null either, because equals is called on it.
		if(!aTractor.equals(TripManager.getInstance().getTractorNum()))
			return true;
		int odometer = HashtableUtils.safeGetInt(aOdometer, 0);
		// A reading equal to the stored odometer takes the direct store path below without any
		// question.
		if (odometer < TripManager.getInstance().getOdometer()) {
			// A Handler built with no Looper argument binds to the calling thread's Looper, so
			// setOdometer has to run on the main thread. handleMessage runs inside the nested
			// loop, and its throw unwinds out of Looper.loop().
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) { throw new LoopEnd(); }
			};
			AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity, R.style.MyAlertDialogStyle);
			alert.setTitle(getString(R.string.title_dialog));
			// The stored trip odometer is the format argument, so the user sees the value their
			// reading falls below.
			alert.setMessage(String.format(getString(R.string.msg_odometer_less),
					TripManager.getInstance().getOdometer()));
			alert.setPositiveButton(getString(R.string.button_yes),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The result is set before the message is sent, and the message is handled
					// only on a later pass of the loop, so mResult is final when the loop ends.
					mResult = true;
					handler.sendMessage(handler.obtainMessage());
				}
			});
	
			alert.setNegativeButton(getString(R.string.button_no),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mResult = false;
					handler.sendMessage(handler.obtainMessage());
				}
			});
			// Back or a tap outside answers No, so the nested loop ends as well.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mResult = false;
					handler.sendMessage(handler.obtainMessage());
				}
			});
	
			// show() does not block; the Looper.loop() below keeps dispatching touches and draws
			// so the dialog stays responsive.
			alert.show();
	
			// Block until a button is pressed or the dialog is cancelled; the handler ends the
			// nested loop by throwing LoopEnd, which is no error
			try {
				Looper.loop();
			} catch (LoopEnd e) {
			} catch (RuntimeException e) {
				CCSLog.d("CCS","ERROR:" + e.toString());
				UiUtils.sendEmail("Error information");
			}
	
			if (mResult) {
				TripManager.getInstance().setOdometer(odometer);
				return true;
			} else {
				return false;
			}
		}
		// Reached when the reading is not below the stored odometer, for example 1250 against
		// 1200.
		TripManager.getInstance().setOdometer(odometer);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// The home icon closes the screen; other items go to the superclass, but true is returned
		// in both cases.
		if (item.getItemId() == android.R.id.home) {
			thisActivity.finish();
		}else{
			super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	 public static void setButtonStyleCCS(Activity thisActivity, Button btn)
	 {
	 }
	 
	public void setOdometerControl(int resId, String aODValue){
		// A null reading shows as "0".
		if (aODValue == null)
			aODValue = "0";
		EditText ed = ((EditText)findViewById(resId));
		if (ed != null) {
			ed.setText(aODValue);
			// Puts the cursor at the end of the text so typing extends the value.
			ed.setSelection(ed.getText().length(), ed.getText().length());
			ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Each time the field gains focus the window is told to keep the soft
						// keyboard hidden.
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				}
			});
		}
	}
	
	public View createSeparator(int height){
		// A negative height gives an uncoloured spacer of that size
		int absHeight = height > 0 ? height : (height * -1);
		View separator = new View(this);
		// Sizes are raw pixels from LayoutParams, so height 2 gives a 2px dark grey line (rgb
		// 51,51,51) and -8 gives an 8px transparent gap. A height of 0 gives a zero-height view.
		LayoutParams separatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, absHeight);
		separator.setLayoutParams(separatorParams);
		if(height>0)
			separator.setBackgroundColor(Color.rgb(51, 51, 51));
		return separator;
	}
	
	public void setButtonText(Button button, String title)
	{
		if(button != null)
			button.setText(title);
	}
	
	public void setButtonVisible(Button button)
	{
		if(button != null)
			button.setVisibility(View.VISIBLE);
	}
	
	public void setButtonInvisible(Button button)
	{
		if(button != null)
			button.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A false value hides the view with INVISIBLE, which keeps its space in the layout, unlike
	 * setViewGone.
	 */
	public void setViewVisible(int id, boolean isVisible)
	{
		if(isVisible)
			setViewVisible(id);
		else
			setViewInvisible(id);
	}
	
	public void setViewVisible(int id)
	{
		View view = findViewById(id);
		if(view != null)
			view.setVisibility(View.VISIBLE);
	}
	
	public void setViewGone(int id)
	{
		View view = findViewById(id);
		if(view != null)
			view.setVisibility(View.GONE);
	}
	
	
	
	public void setViewInvisible(int id)
	{
		View view = findViewById(id);
		if(view != null)
			view.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reverses setViewDisabled: an EditText gets click and focus back and black text, and any view
	 * is enabled again.
	 */
	public void setViewEnabled(View view)
	{
		if(view != null){
			if(view instanceof EditText){
				EditText ed=(EditText)view;
				ed.setClickable(true);
				ed.setFocusable(true);
				ed.setTextColor(Color.BLACK);
			}
			view.setEnabled(true);
		}
	}
	
	public void setViewDisabled(int id)
	{
		setViewDisabled(findViewById(id));
	}
	
	public void setViewDisabled(int id, boolean isDisabled)
	{
		View v = findViewById(id);
		if(isDisabled)
			setViewDisabled(v);
		else
			setViewEnabled(v);
	}
	
	/**
	 * Applies the flag to the view with this id and, through enableViewGroup, to every descendant.
	 */
	public void setChildViewsEnabled(int id, boolean enabled)
	{
		ViewGroup vg = (ViewGroup) findViewById(id);
		if(vg instanceof ViewGroup)
			enableViewGroup(vg, enabled);
		else
			vg.setEnabled(enabled);
	}
	
	/**
	 * Depth-first: each nested group is enabled or disabled itself before its own children are
	 * visited.
	 */
	private static void enableViewGroup(ViewGroup vg, boolean enabled) {   
	    vg.setEnabled(enabled);
	    for ( int i = 0; i < vg.getChildCount(); i++ ) {           
	        View child = vg.getChildAt(i); 
	        if ( child instanceof ViewGroup ) {
	        	enableViewGroup((ViewGroup)child,enabled);
	        } else {
	            child.setEnabled(enabled);
	        }
	    }   
	}
	
	/**
	 * Besides disabling, an EditText loses click and focus and its text turns grey, which
	 * setViewEnabled undoes.
	 */
	public void setViewDisabled(View view)
	{
		if(view != null){
			view.setEnabled(false);
			if(view instanceof EditText){
				EditText ed=(EditText)view;
				ed.setClickable(false);
				ed.setFocusable(false);
				ed.setTextColor(Color.GRAY);
			}
			else
				view.setEnabled(false);
		}
	}
	
	/**
	 * Uses GONE so the layout closes the gap, whereas setButtonInvisible keeps the space.
	 */
	public void removeButton(Button button)
	{
		if(button != null)
			button.setVisibility(View.GONE);
	}
	
	public void removeButton(int id)
	{
		Button button = (Button)findViewById(id);
		removeButton(button);
	}
	
	/**
	 * Returns "" when no view has this id, so callers can parse the result without a null check.
	 */
	public String getTextValue(int id)
	{
		EditText edit = (EditText)findViewById(id);
		if(edit == null)
			return "";
		return edit.getText().toString();
	}
	
	public String getTextViewValue(int id)
	{
		TextView tv = (TextView)findViewById(id);
		if(tv == null)
			return "";
		return tv.getText().toString();
	}
	
	public String getSpinnerValue(int id)
	{
		return getSpinnerValue((Spinner)findViewById(id));
	}
	
	/**
	 * The cast matches adapters built by setSpinnerList, whose items are Strings. The result is
	 * null when nothing is selected.
	 */
	public String getSpinnerValue(Spinner spinner)
	{
		if(spinner == null)
			return "";
		return (String)spinner.getSelectedItem();
	}
	
	/**
	 * Returns -1 when the spinner is not in this layout.
	 */
	public int getSpinnerIndex(int id)
	{
		Spinner spinner = (Spinner)findViewById(id);
		if(spinner == null)
			return -1;
		return spinner.getSelectedItemPosition();
	}
	
	public void setSpinnerIndex(int id, int index)
	{
		Spinner spinner = (Spinner)findViewById(id);
		if(spinner == null)
			return;
		spinner.setSelection(index);
	}
	
	
	/**
	 * array is a string-array resource id; its entries become the items, shown with the platform's
	 * simple spinner layouts.
	 */
	public void setSpinnerList(Spinner spinner, int array)
	{
		if(spinner == null)
			return;
		String[] list = getResources().getStringArray(array);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}
	
	public void setSpinnerList(int id, int array)
	{
		Spinner spinner = (Spinner)findViewById(id);
		if(spinner == null)
			return;
		setSpinnerList(spinner, array);
	}
	
	
	public void setSpinnerValue(int id, String value)
	{
		setSpinnerValue((Spinner)findViewById(id), value);
	}
	
	public void setSpinnerValue(Spinner spinner, String value)
	{
		// A null value becomes "", so then only an empty-string item can match.
		if(value == null)
			value = "";
		if(spinner == null)
			return;
		SpinnerAdapter adapter = spinner.getAdapter();
		if(adapter == null)
			return;
		int count = adapter.getCount();
		// Linear search with equals that selects the first match. With items {"A","B"}, "B"
		// selects position 1, and "C" leaves the current selection unchanged.
		for(int x=0; x < count; x++)
		{
			Object item = adapter.getItem(x);
			if(item.equals(value))
			{
				spinner.setSelection(x);
				break;
			}
		}
	}
	
	public void setTextValue(int id, String value)
	{
		if(value == null)
			value = "";
		EditText edit = (EditText)findViewById(id);
		if(edit != null)
			edit.setText(value);
	}
	
	public void setTextViewValue(int id, String value)
	{
		TextView tv = (TextView)findViewById(id);
		if(tv != null)
			tv.setText(value);
	}
	
	public boolean getCheckBoxValue(int id)
	{
		return getCheckBoxValue((CheckBox)findViewById(id));
	}
	
	public boolean getCheckBoxValue(CheckBox chb)
	{
		if(chb == null)
			return false;
		return chb.isChecked();
	}
	public void setCheckBoxValue(int id, boolean checked)
	{
		CheckBox chb = (CheckBox)findViewById(id);
		if(chb == null)
			return;
		chb.setChecked(checked);
	}
	
	public void setTimeValue(int id, long time)
	{
		TimePicker tp = (TimePicker)findViewById(id);
		if(tp == null)
			return;
		// The time is read in GMT, so 5,400,000 ms (90 minutes) shows as 1:30 whatever the device
		// zone is; the date part is ignored.
		Calendar cl = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cl.setTime(new Date(time));
		tp.setCurrentHour(cl.get(Calendar.HOUR_OF_DAY));
		tp.setCurrentMinute(cl.get(Calendar.MINUTE));
	}
	
	public long getTimeValue(int id)
	{
		TimePicker tp = (TimePicker)findViewById(id);
		if(tp == null)
			return 0;
		// Returns 0 when no picker has this id; otherwise the picker's hour and minute go to
		// DateUtilsEx.toTime with seconds fixed at 0.
		return DateUtilsEx.toTime(tp.getCurrentHour(), tp.getCurrentMinute(), 0  );
	}
	
	protected void showToast(String msg){
		UiUtils.showToast(thisActivity, msg);
	}
	
	/**
	 * Despite its name this returns at once: the dialog is posted to the UI thread, so it may be
	 * called from any thread. The message is logged even when the screen is destroyed.
	 */
	protected void showAlertSync(final String _msg){
		CCSLog.d("CCS",_msg);
		if (activityDestroyed)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.MyAlertDialogStyle);
				
				// Cancelable, and OK just cancels it, so both ways of closing have the same
				// effect.
				builder.setMessage(_msg).setCancelable (true);
				builder.setTitle(getString(R.string.title_dialog));
				builder.setNegativeButton(getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
	
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * The dialog cannot be cancelled, so one of its two buttons must be chosen. Yes opens
	 * VIRListActivity with DirectToInspection=true and Trailer=false. No opens OdometerActivity
	 * only when _logOdometer is set. Either way the screen finishes unless _keepActivity is true.
	 */
	public void askDoVIR(final boolean _keepActivity, final boolean _logOdometer){
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.MyAlertDialogStyle);
		builder.setTitle(getString(R.string.title_dialog));
		builder.setMessage(getString(R.string.msg_inspection_now))
				.setCancelable(false);
		builder.setPositiveButton(getString(R.string.button_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Bundle extras = new Bundle();
						extras.putBoolean("DirectToInspection", true);
						extras.putBoolean("Trailer", false);
						Intent intent = new Intent(thisActivity, VIRListActivity.class);
						intent.putExtras(extras);
						BaseStopActivity.this.startActivity(intent);
						dialog.cancel();
						if (!_keepActivity) {
							thisActivity.finish();
						}
					}
				});
		builder.setNegativeButton(getString(R.string.button_no),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (_logOdometer) {
							// calling odometer activity
							Intent i = new Intent(thisActivity, OdometerActivity.class);
							BaseStopActivity.this.startActivity(i);
						}
						dialog.cancel();
						if (!_keepActivity) {
							thisActivity.finish();
						}
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Blocks the main thread's caller until OK is pressed or the dialog is cancelled, using the
	 * same nested-loop exit as setOdometer.
	 */
	public void alertModal(String title, String msg){
		// Same nested-loop exit as in setOdometer; with no result to return, the end of the loop
		// is all the caller waits for.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				throw new LoopEnd();
			}
		};
		AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity, R.style.MyAlertDialogStyle);
		alert.setTitle(title);
		alert.setMessage(msg);
		
		alert.setPositiveButton(getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.sendMessage(handler.obtainMessage());
					}
				});
		// Back or a tap outside counts as OK.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				handler.sendMessage(handler.obtainMessage());
			}
		});
		
		alert.show();
		
		try {
			Looper.loop();
		} catch (LoopEnd e) {
		} catch (RuntimeException e) {
			CCSLog.d("CCS","ERROR:" + e.toString());
			UiUtils.sendEmail("Error information");
		}
	}
	
	/**
	 * Static, so every instance shares one answer. askYesNoModal sets it and reads it back right
	 * after its own nested loop ends.
	 */
	static boolean retYesNo;
	public boolean askYesNoModal(String title, String msg){
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				throw new LoopEnd();
			}
		};
		AlertDialog.Builder alert = new AlertDialog.Builder(thisActivity);
		alert.setTitle(title);
		alert.setMessage(msg);
		
		alert.setPositiveButton(getString(R.string.button_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The message is delivered only after this callback returns, so retYesNo
						// is set before the loop ends even though it is assigned after
						// sendMessage.
						handler.sendMessage(handler.obtainMessage());
						retYesNo = true;
					}
				});
		
		alert.setNegativeButton(getString(R.string.button_no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.sendMessage(handler.obtainMessage());
						retYesNo = false;
					}
				});
		// Back or a tap outside answers No.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				handler.sendMessage(handler.obtainMessage());
				retYesNo = false;
			}
		});
		
		alert.show();
		
		try {
			Looper.loop();
		} catch (LoopEnd e) {
		} catch (RuntimeException e) {
			CCSLog.d("CCS","ERROR:" + e.toString());
			UiUtils.sendEmail("Error information");
		}
		
		return retYesNo;
		
	}
	public void dismissWaiting(){
		// Posted to the UI thread so it may be called from a worker thread. It does nothing when
		// no spinner is showing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(waitingDialog != null && waitingDialog.isShowing())
				{
					waitingDialog.cancel();
					waitingDialog.onBackPressed();   
					waitingDialog.dismiss();
					// Clearing the field makes a repeated dismissWaiting a no-op.
					waitingDialog = null;
				}
			}
		});
	}
	public void showWaiting(){
		
		// This dismissal runs or is queued before the creation below, on the same UI thread. Any
		// earlier dialog is removed first, waitingDialog ends up holding the new one, and a
		// dismissWaiting that follows always finds it.
		dismissWaiting();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				waitingDialog = new Dialog(thisActivity, R.style.LoadingDialog);
				waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// The dialog is not cancelable, so Back cannot remove the spinner; only
				// dismissWaiting does.
				waitingDialog.setCancelable(false); 
				waitingDialog.addContentView(new ProgressBar(thisActivity), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				waitingDialog.show();
			}
		});
		
		
	}

}
