/*
 * Base Activity for the app's screens. onCreate builds a custom action bar with its own title
 * view. It then sends the user to AppActivity with a "restart" extra when Configuration has no
 * instance. Between onResume and onPause or onDestroy the activity registers itself as the
 * application's current activity. The rest are helpers that read and write views by resource id,
 * tolerating missing views, plus dialogs that block the calling thread in a nested Looper.loop()
 * until answered, an odometer check against TripManager, and a waiting spinner whose show and
 * dismiss steps are posted to the UI thread.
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

public class BaseActivity extends Activity 
{
	/**
	 * Set in onCreate and again in onResume; it is the Context for dialogs and toasts, including
	 * those built inside anonymous listener classes.
	 */
	BaseActivity thisActivity;
	/**
	 * Set only in onDestroy; showAlertSync checks it so no dialog is built for an activity that is
	 * already destroyed.
	 */
	public boolean activityDestroyed = false;
	ActionBar actionBar;
	ActionBar.Tab fordTab;
	ActionBar.Tab bmwTab;
	ActionBar.Tab toyotaTab;
	
	
	protected CCSApplication app;
	TextView textviewTitle;
	
	/**
	 * Touched only inside runnables posted with runOnUiThread; it is null whenever no spinner is
	 * showing.
	 */
	protected Dialog waitingDialog = null;
	
	/**
	 * Answer of the odometer confirmation dialog, written by its listeners before the nested loop
	 * in setOdometer ends and read right after.
	 */
	private boolean mResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		CCSLog.d("CCS", "MasterActivity onCreate 1.");
		// finish() below does not return early, so a subclass's code after super.onCreate still
		// runs even when the activity is redirected.
		super.onCreate(savedInstanceState);
		thisActivity = this;
		
		app = (CCSApplication) getApplicationContext();
	
		/* Actionbar related code goes here */ 
		createActionBar();

		// The action bar is already built at this point, so a redirected instance still sets it up
		// before it finishes.
		if (Configuration.getInstance() == null) {
			Intent intent = new Intent(this, AppActivity.class);
			Bundle b = new Bundle();
			b.putString("restart", "yes");
			intent.putExtras(b);
			startActivity(intent);
			finish();
		}
	}

	
	
	public void createActionBar(){
		
		// The inflated R.layout.actionbar replaces the default title, so titles must go through
		// setTitleDesc to reach textviewTitle.
		actionBar = getActionBar();
	
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#002f5e")));
		LayoutInflater inflator = getLayoutInflater();
		View v = inflator.inflate(R.layout.actionbar, null);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);

		textviewTitle = (TextView)v.findViewById(R.id.actionbar_textview);
	
		actionBar.setCustomView(v,layoutParams);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		
		
		actionBar.setHomeButtonEnabled(true);
		
		// HomeActivity gets no home button and no icon. Other screens show the back drawable,
		// whose tap reaches onOptionsItemSelected as android.R.id.home and finishes the activity.
		if(this instanceof HomeActivity) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false); //THIS LINE REMOVES THE LOGO
		} else {
			actionBar.setIcon(R.drawable.back);
		}
	}
	
	/**
	 * Falls back to the Activity title while textviewTitle is still null, for example before
	 * createActionBar has run.
	 */
	public void setTitleDesc(String _title)
	{
		if (textviewTitle != null) {
			textviewTitle.setText(_title);
		} else {
			setTitle(_title);
		}
	}
	
    /**
     * Clears the application's reference only when it still points at this activity. If activity A
     * is destroyed after activity B has resumed, A's onDestroy leaves B registered.
     */
    private void clearReferences(){
		Activity currActivity = app.getCurrentActivity();
		if (this.equals(currActivity)) {
			app.setCurrentActivity(null);
		}
    }
    
    
	@Override
    protected void onResume() {
		super.onResume();
		thisActivity = this;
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
    
    
    
	/**
	 * Input that trims to exactly "0" shows an alert and returns false. A tractor number that
	 * differs from TripManager's, ignoring case, returns true without storing anything. Otherwise
	 * the text is parsed with 0 as the fallback and stored, except that a value below the stored
	 * one needs confirmation first. Example: stored 120500, entered "120400" opens the dialog; Yes
	 * stores 120400 and returns true, while No or cancel returns false and stores nothing.
	 */
	public boolean setOdometer(String _strOdometer, String _strTractorNum) 
	{
		int odometer;
		
		if (_strOdometer.trim().equals("0"))
		{
			UiUtils.showAlert(thisActivity, getString(R.string.title_dialog), getString(R.string.msg_enter_odometer));
			return false;
		}
		
		if (!_strTractorNum.equalsIgnoreCase(TripManager.getInstance().getTractorNum())) 
			return true;			
		
		odometer = HashtableUtils.safeGetInt(_strOdometer, 0);

		if (odometer < TripManager.getInstance().getOdometer())
		{
			// The no-argument Handler binds to the calling thread's Looper, so the message sent
			// from a listener lands in the nested loop below, and the throw ends that loop.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message mesg) {
					throw new RuntimeException();
				}
			};
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.MyAlertDialogStyle);
	        builder.setTitle(getString(R.string.title_dialog));
			builder.setMessage(String.format(getString(R.string.msg_odometer_less), TripManager.getInstance().getOdometer()));
			builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mResult = true;
					handler.sendMessage(handler.obtainMessage());
				}
			});
			builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					mResult = false;
					handler.sendMessage(handler.obtainMessage());		
				}
			});
			// Back or a tap outside answers No, so the nested loop below ends as well.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mResult = false;
					handler.sendMessage(handler.obtainMessage());
				}
			});
			builder.show();
			
			try {
				// Blocks here in a nested message loop until Yes, No or cancel; the handler's
				// RuntimeException ends the loop and is swallowed, so mResult is read only after a
				// choice. This must run on a thread with a Looper, which the no-argument Handler
				// above also needs.
				Looper.loop(); 
			} catch(RuntimeException e) {}

			if (!mResult) return false; 
			
			// Reached only after Yes.
			TripManager.getInstance().setOdometer(odometer);
		} else {
			TripManager.getInstance().setOdometer(odometer);
		}	
		return true;

	}
	
    /**
     * Always returns true, so every item counts as consumed, including those passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId() == android.R.id.home) {
			thisActivity.finish();
		}
		else
		{
			super.onOptionsItemSelected(item);
		}

		return true;
    }
    
	/**
	 * A null value is shown as "0", which setOdometer later rejects. The cursor is placed at the
	 * end of the text, and when the field gains focus the window's soft input mode is set to
	 * always hidden.
	 */
	public void setOdometerControl(int _id, String _odometer)
	{
		if (_odometer == null) _odometer = "0";
		
		EditText txt = (EditText) findViewById(_id);
		if (txt == null) 
			return;
		
		txt.setText(_odometer);
		txt.setSelection(txt.getText().length(), txt.getText().length());
		txt.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}
			}
		}
		);
	}
	
	
	public void onCreated()
	{
		
	}	
	public void onCreatedWithState(final Bundle _savedInstanceState)
	{
		
	}
	
	/**
	 * The height is the absolute value of the argument. A positive size draws a dark gray line;
	 * zero or a negative size gives a transparent spacer. Example: 2 gives a 2-pixel gray line, -8
	 * an 8-pixel blank gap.
	 */
	public View createSeparator(int _sizePixels)
	{
		int size = 0;
		if (_sizePixels > 0) 
			size = _sizePixels;
		else
			size = _sizePixels * -1;
		
		View line = new View(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
		line.setLayoutParams(params);
		if (_sizePixels > 0) 
			line.setBackgroundColor(Color.rgb(51, 51, 51)); 
		
		return line;
	}
	
	public static void setButtonStyleCCS(Activity _activity, Button _button)
	{
		
	}
	
	public void setButtonText(Button _button, String _text)
	{
		if (_button == null) return;
		_button.setText(_text);
	}
	
	public void setButtonVisible(Button _button)
	{
		if (_button == null) return;
		_button.setVisibility(View.VISIBLE);
	}	
	public void setButtonInvisible(Button _button)
	{
		if (_button == null) return;
		_button.setVisibility(View.INVISIBLE);
	}
	/**
	 * false maps to INVISIBLE, not GONE, so the view keeps its space in the layout.
	 */
	public void setViewVisible(int _id, boolean _visible)
	{
		if (_visible)
		{
			setViewVisible(_id);
		}
		else
		{
			setViewInvisible(_id);
		}
	}
	public void setViewVisible(int _id)
	{
		View obj = findViewById(_id);
		if (obj == null) return;
		obj.setVisibility(View.VISIBLE);
	}

	
	public void setViewGone(int _id)
	{
		View obj = findViewById(_id);
		if (obj == null) return;
		obj.setVisibility(View.GONE);
	}
	public void setViewInvisible(int _id)
	{
		View obj = findViewById(_id);
		if (obj == null) return;
		obj.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * For an EditText this also restores clickable, focusable and black text, undoing what
	 * setViewDisabled(View) applies.
	 */
	public void setViewEnabled(View _obj)
	{
		if (_obj == null) return;
		if (_obj instanceof EditText)
		{
			EditText txt = (EditText) _obj;
			txt.setClickable(true);
			txt.setFocusable(true);
			txt.setTextColor(Color.BLACK);
			_obj.setEnabled(true);
		}
		_obj.setEnabled(true);
	}
	
	public void setViewDisabled(int _id)
	{
		setViewDisabled(findViewById(_id));
	}
	
	/**
	 * Looks the view up once and routes it to the disable or enable helper; a missing view is
	 * ignored by both.
	 */
	public void setViewDisabled(int _id, boolean _disabled)
	{
		View obj = findViewById(_id);
		if (_disabled)
			setViewDisabled(obj);
		else
			setViewEnabled(obj);
	}
	
	
	/**
	 * Enables or disables the layout and, through enableViewGroup, every view nested under it.
	 */
	public void setChildViewsEnabled(int layoutId, boolean enabled){
	    ViewGroup viewGroup = (ViewGroup) findViewById(layoutId);
	    if(viewGroup instanceof ViewGroup){
	       enableViewGroup(viewGroup, enabled);
	    }
	    else viewGroup.setEnabled(enabled);
	}
	 /**
	  * Walks depth-first and sets each nested ViewGroup itself as well as its children, so every
	  * level of the tree gets the same state.
	  */
	 private static void enableViewGroup( ViewGroup view, boolean enabled)
	 {
		 view.setEnabled(enabled);
		 for( int i = 0; i < view.getChildCount(); i++ )
		 {
			 View child = view.getChildAt( i );
			 if( child instanceof ViewGroup )
			 {  
				 enableViewGroup((ViewGroup) child, enabled);
			 }
			 else
			 {
				 child.setEnabled(enabled);
			 }
		 }
	 }



	/**
	 * An EditText is also made unclickable and gray. Its focusable flag is left as it was, and
	 * setViewEnabled sets it back to true.
	 */
	public void setViewDisabled(View _obj)
	{
		if (_obj == null) return;
		
		_obj.setEnabled(false);
		
		if (_obj instanceof EditText)
		{
			EditText txt = (EditText) _obj;
			txt.setClickable(false);
			txt.setTextColor(Color.GRAY);
			_obj.setEnabled(false);
		}
		
		_obj.setEnabled(false);
	}
	
	public void removeButton(Button _button)
	{
		if (_button == null) return;
		_button.setVisibility(View.GONE);
	}
	
	/**
	 * Hides the button with GONE, so unlike setButtonInvisible it frees its layout space.
	 */
	public void removeButton(int _id)
	{
		removeButton((Button) findViewById(_id));
	}	
	
	
	/**
	 * Returns "" when the id finds no view, so callers can trim or parse the result without a null
	 * check.
	 */
	public String getTextValue(int _id)
	{
		EditText txt = (EditText) findViewById(_id);
		if (txt == null) return "";
		return txt.getText().toString();
	}
	
	public String getTextViewValue(int _id)
	{
		TextView txt = (TextView) findViewById(_id);
		if (txt == null) return "";
		return txt.getText().toString();
	}
	
	public String getSpinnerValue(int _id)
	{
		Spinner obj = (Spinner) findViewById(_id);
		return getSpinnerValue(obj);
	}
	
	/**
	 * The cast assumes the adapter holds String items, as the adapters built by setSpinnerList do.
	 */
	public String getSpinnerValue(Spinner _obj)
	{
		if (_obj == null) return "";
		return (String) _obj.getSelectedItem();
	}	
	
	/**
	 * -1 tells the caller the spinner was not found, as distinct from a selected position.
	 */
	public int getSpinnerIndex(int _id)
	{
		Spinner spinner = (Spinner) findViewById(_id);
		if (spinner == null) return -1;
		return spinner.getSelectedItemPosition(); 
	}

	public void setSpinnerIndex(int _id, int _index)
	{
		Spinner spinner = (Spinner) findViewById(_id);
		if (spinner == null) return;
		spinner.setSelection(_index);
	}

	
	/**
	 * Fills the spinner from a string-array resource, using the platform's simple item and
	 * dropdown layouts.
	 */
	public void setSpinnerList(Spinner _obj, int _list_resource)
	{
		if (_obj == null) return;
		String [] list = getResources().getStringArray(_list_resource);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
		_obj.setAdapter(adapter);
	}
	
	public void setSpinnerList(int _id, int _list_resource)
	{
		Spinner spinner = (Spinner) findViewById(_id);
		if (spinner == null) return;
		
		setSpinnerList(spinner, _list_resource);
	}

	public void setSpinnerValue(int _id, String _value)
	{
		Spinner obj = (Spinner) findViewById(_id);
		setSpinnerValue(obj, _value);
	}

	/**
	 * Selects the first item equal to the value, with null treated as "". If no item matches, or
	 * there is no adapter, the current selection is left unchanged.
	 */
	public void setSpinnerValue(Spinner _obj, String _value)
	{
		if (_value == null) _value = "";
		if (_obj == null) return;
		SpinnerAdapter adapter = _obj.getAdapter();
		if (adapter == null) return;
		for (int i=0;i<adapter.getCount();i++)
		{
			if (adapter.getItem(i).equals(_value))
			{
				_obj.setSelection(i);
				return;
			}
		}
	}

	
	/**
	 * Null becomes "", whereas setTextViewValue passes its value to setText as given.
	 */
	public void setTextValue(int _id, String _value)
	{
		if (_value == null) _value = "";
		EditText txt = (EditText) findViewById(_id);
		if (txt == null) return;
		txt.setText(_value);
	}
	
	public void setTextViewValue(int _id, String _value)
	{
		TextView txt = (TextView) findViewById(_id);
		if (txt == null) return;
		txt.setText(_value);
	}

	public boolean getCheckBoxValue(int _id)
	{
		CheckBox obj = (CheckBox) findViewById(_id);
		return getCheckBoxValue(obj);
	}

	public boolean getCheckBoxValue(CheckBox _obj)
	{
		if (_obj == null) return false;
		return _obj.isChecked();
	}
	
	public void setCheckBoxValue(int _id, boolean _value)
	{
		CheckBox cb = (CheckBox) findViewById(_id);
		if (cb == null) return;
		cb.setChecked(_value);
	}
		
	/**
	 * Reads the timestamp in GMT and copies only its hour and minute. Example: 5400000 ms shows as
	 * 01:30.
	 */
	public void setTimeValue(int _id, long _time)
	{
		TimePicker obj = (TimePicker) findViewById(_id);
		if (obj == null) return;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(_time));
		obj.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		obj.setCurrentMinute(cal.get(Calendar.MINUTE));
	}
	
	/**
	 * Returns 0 when the picker is missing; otherwise DateUtilsEx.toTime receives the picker's
	 * hour and minute with 0 seconds.
	 */
	public long getTimeValue(int _id)
	{
		TimePicker obj = (TimePicker) findViewById(_id);
		if (obj == null) return 0;
		return DateUtilsEx.toTime(obj.getCurrentHour(), obj.getCurrentMinute(), 0);
	}
	
	
	
    protected void showToast(String _msg) 
    {
    	UiUtils.showToast(thisActivity, _msg);
    }
	
    /**
     * Shared by every instance and written only by askYesNoModal's listeners.
     */
    static boolean retYesNo;
    
	/**
	 * Returns without waiting for the user. The message is logged first, and the dialog is built
	 * on the UI thread with a single OK button that cancels it.
	 */
	protected void showAlertSync (final String _msg)
	{
		CCSLog.d("CCS", _msg);
		if (activityDestroyed) return;
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{	
		        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.MyAlertDialogStyle);
		 
		        builder.setMessage(_msg);
		        builder.setCancelable(true);
		 
		        builder.setTitle(getString(R.string.title_dialog));
		        
		        builder.setNegativeButton(getString(R.string.button_ok),
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                    }
		                });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
		});
	}	
	
	
	/**
	 * Same nested-loop pattern as askYesNoModal; returns only after OK is pressed or the dialog is
	 * cancelled.
	 */
	public void alertModal(String title, String message) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };
 
        AlertDialog.Builder alert_box = new AlertDialog.Builder(thisActivity);
        alert_box.setTitle(title);
        alert_box.setMessage(message);
        alert_box.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendMessage(handler.obtainMessage());
        }
        });
        // Back or a tap outside counts as OK.
        alert_box.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                handler.sendMessage(handler.obtainMessage());
        }
        });
 
        alert_box.show();
        // Runs a nested message loop on the caller's thread until the handler throws; the
        // exception is caught here, so alertModal returns normally.
        try {
            Looper.loop(); 
        } catch(RuntimeException e) {}
	} 
        
	
	/**
	 * Blocks the caller in a nested Looper.loop() until a button is pressed or the dialog is
	 * cancelled, which answers No. The answer goes through the static retYesNo, which all
	 * instances share; it is set inside onClick or onCancel, before the queued message is
	 * handled, so the returned value is the one just chosen.
	 */
	public boolean askYesNoModal(String title, String message) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message mesg) {
                throw new RuntimeException();
            }
        };
 
        AlertDialog.Builder alert_box = new AlertDialog.Builder(thisActivity, R.style.MyAlertDialogStyle);
        alert_box.setTitle(title);
        alert_box.setMessage(message);
        alert_box.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendMessage(handler.obtainMessage());
                
                retYesNo = true;
        }
        });
       

        alert_box.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendMessage(handler.obtainMessage());
                retYesNo = false;
        }
        });
        // Back or a tap outside answers No.
        alert_box.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                handler.sendMessage(handler.obtainMessage());
                retYesNo = false;
        }
        });
        
        // show() returns at once; the blocking happens in the loop that follows.
        alert_box.show();
        
        try {
            Looper.loop(); 
        } catch(RuntimeException e) {}
        
        return retYesNo;
	} 

	/**
	 * The work is posted to the UI thread and acts only while the dialog is showing; it then sets
	 * the field to null so showWaiting always builds a new dialog.
	 */
	public void dismissWaiting() {
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (waitingDialog != null && waitingDialog.isShowing()) {
					waitingDialog.cancel();
					waitingDialog.onBackPressed();
					waitingDialog.dismiss();
					waitingDialog = null;
				}
			}
		}
		);
	}
	
	/**
	 * The old dialog is dismissed first; the new non-cancelable dialog is created on the UI thread
	 * after that, in turn with dismissWaiting, so a dismissWaiting that follows always finds it.
	 */
	public void showWaiting() {
		dismissWaiting();
		runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				waitingDialog = new Dialog(thisActivity, R.style.LoadingDialog);
				waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Non-cancelable, so neither back nor a tap outside closes the spinner; only
				// dismissWaiting removes it.
				waitingDialog.setCancelable(false);
				waitingDialog.addContentView(new ProgressBar(thisActivity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				waitingDialog.show();
				
			}
		});
	}

}
