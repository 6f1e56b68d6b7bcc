/*
 * Sign-in screen for a returning driver, filled from the number and name stored under
 * Configuration.StorageName. If the stored onboarding time is under 24 hours old it sets
 * mPassAuthentication. An underlined link opens AppActivity for a different driver and closes this
 * screen. The login button first checks sign-in permissions and requests them instead of logging
 * in when they are missing. A language change restarts the activity.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velterex.ccs.AppActivity;
import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.util.LanguageHelper;

public class FilledSignInActivity extends BaseSignInActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filled_login_activity);


		CCSLog.d("CCS", "FilledSignInActivity onCreate()");

		num = null;

		status = (TextView) findViewById(R.id.statusLogin);
		btnLogin = (Button)findViewById(R.id.login);
		if (btnLogin!=null)
			setButtonStyleCCS(this, btnLogin);

		// Missing keys fall back to "" and 0; with lastTime 0 the 24-hour check is skipped and
		// mPassAuthentication is left unchanged.
		SharedPreferences pref=FilledSignInActivity.getSharedPreferences(Configuration.StorageName);
		String driverNumber = pref.getString("onboard_driver_number", "");
		String firstName = pref.getString("onboard_driver_first_name", "");
		String lastName = pref.getString("onboard_driver_last_name", "");
		long lastTime = pref.getLong("onboard_last_time",0);
		if (lastTime>0 )
		{   // within 24 hours?
			// This holds whole hours: 90,000,000 ms is 25, which fails.
			// Truncation lets 23h59m pass, and a future lastTime gives a negative value that also
			// passes.
			long diffInHours = ((System.currentTimeMillis() - lastTime) / 1000)/3600;
			if (diffInHours < 24) {
				mPassAuthentication = true;
			}
		}
		// The stored number, possibly empty, becomes the number used for login.
		LoginDriverNum = driverNumber;

		TextView tM = (TextView) findViewById(R.id.textview_driver_number);
		tM.setText(driverNumber);

		tM = (TextView) findViewById(R.id.textview_driver_name);
		tM.setText(firstName + " " + lastName);

		tM = (TextView) findViewById(R.id.driver_name_other_driver);
		tM.setPaintFlags(tM.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		// Passes fromfilledactivity=true to AppActivity and finishes this screen, so Back does not
		// return here.
		tM.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent signinIntent = new Intent(FilledSignInActivity.this, AppActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("fromfilledactivity", true);
				signinIntent.putExtras(b);
				startActivity(signinIntent);
				finish();
			}
		});

		createdUI();

		// Check if network is Available
		if (HttpThread.isNetwork(this)==false)
		{
			UiUtils.showToast(this, this.getString(R.string.msg_no_network));
		}

	}

	@Override
	public void setLocale(String lang) {
		String currentLang = LanguageHelper.getLanguage(FilledSignInActivity.this);
		// The activity restarts only when the language really changes; an unchanged language does
		// nothing.
		if(!currentLang.equalsIgnoreCase(lang)) {
			LanguageHelper.setLanguage(FilledSignInActivity.this, lang);
			Intent intent = new Intent(FilledSignInActivity.this, FilledSignInActivity.class);
			startActivity(intent);
			finish();
		}
	}

	public void onLoginButtonClicked(View view) {
		// Without permissions login() is not called; the driver has to press the button again
		// after granting them.
		if(!checkSignInPermissions()) {
			checkAndRequestPermissions();
			return;
		}

		login();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is inflated only for a logged-in trip, but true is returned either way.
		if ( TripManager.getInstance().isLogged() )
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The start-break item is consumed without any action; every other item returns false.
		if (id == R.id.action_startbreak) {
			return true;
		}
		return false;
	}


}
