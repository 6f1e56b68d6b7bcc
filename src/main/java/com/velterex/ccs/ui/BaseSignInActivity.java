/*
 * Runs the sign-in sequence for one driver number. login stores the server, app version and driver
 * number in Configuration, then sends the authentication request, or the login request directly
 * when mPassAuthentication is set. Each request gets a fresh HttpThread that reports to this
 * activity: error records the message, and terminated moves to the UI thread, where onRequestDone
 * picks the next step from mStep. A failed authentication that is not a login error opens the
 * registration dialog, whose submit sends activation. A successful login stores trip and driver
 * details, broadcasts the trip status and opens Home.
 */
package com.velterex.ccs.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velterex.ccs.CCSApplication;
import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.util.LanguageHelper;
import com.velterex.ccstrack.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the two sign-in screens: device authentication and registration, the lgn
 * request, and what a successful sign-in stores before Home opens.
 */
public class BaseSignInActivity extends Activity implements HttpThreadListener, DialogDriverRegistrationListener {
	public static final String SERVER = "server.example:4000/";
	private static final int REQUEST_PERMISSIONS = 21;
	// TrackService waits for exactly these before it starts tracking.
	private static final String[] SIGN_IN_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
	/**
	 * The three request steps. mStep holds the current one so onRequestDone knows which reply has
	 * just ended: authentication, then activation if needed, then login.
	 */
	private static final int STEP_AUTHENTICATION = 0;
	private static final int STEP_ACTIVATION = 1;
	private static final int STEP_LOGIN = 2;

	protected AutoCompleteTextView num;
	protected TextView status;
	protected Button btnLogin;
	/**
	 * Set by the subclasses and by the registration dialog's submit. login refuses to run while it
	 * is empty.
	 */
	protected String LoginDriverNum = "";
	/**
	 * When true, login skips authentication and sends the login step at once.
	 */
	protected boolean mPassAuthentication = false;

	/**
	 * True only when the launching intent carried restart=yes. It is passed on to sendLogin.
	 */
	private boolean mAutoRestart = false;
	private int mStep;
	/**
	 * Error of the current request. newCommand clears it, error sets it, and onRequestDone reads
	 * it to choose between failure and the next step.
	 */
	private String mError;
	/**
	 * Kept so the dialog's submit and cancel callbacks can dismiss it.
	 */
	private DialogDriverRegistration mRegistration;

	/**
	 * Uses the application context in private mode, so callers need no activity.
	 */
	public static SharedPreferences getSharedPreferences(String name) {
		return CCSApplication.getApp().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The application context: it stays valid after the sign-in screens are gone.
	 */
	public static Context getInstance() {
		return CCSApplication.getApp();
	}

	public static void setButtonStyleCCS(Activity _activity, Button _button) {
		BaseActivity.setButtonStyleCCS(_activity, _button);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// The base context is wrapped by LanguageHelper before use, so resources follow the chosen
		// language.
		super.attachBaseContext(LanguageHelper.onAttach(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAutoRestart = "yes".equals(getIntent().getStringExtra("restart"));
	}

	/**
	 * Wiring shared by both layouts, once they are set: the language switch.
	 */
	protected void createdUI() {
		TextView language = (TextView) findViewById(R.id.signin_language);
		language.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the language: fr becomes en, and any other language becomes fr.
				setLocale(LanguageHelper.getLanguage(BaseSignInActivity.this).equals("fr") ? "en" : "fr");
			}
		});
	}

	public void setLocale(String lang) {
		LanguageHelper.setLanguage(this, lang);
	}

	/**
	 * True only when every permission in SIGN_IN_PERMISSIONS is granted.
	 */
	protected boolean checkSignInPermissions() {
		for (String permission : SIGN_IN_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	/**
	 * Asks only for the permissions not yet granted. When all are granted, no request is made.
	 */
	protected void checkAndRequestPermissions() {
		List<String> missing = new ArrayList<String>();
		for (String permission : SIGN_IN_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (!missing.isEmpty())
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
	}

	protected void login() {
		if (TextUtils.isEmpty(LoginDriverNum)) {
			status.setText(getString(R.string.signin_enter_driver_number));
			return;
		}
		if (!HttpThread.isNetwork(this)) {
			UiUtils.showToast(this, getString(R.string.msg_no_network));
			return;
		}
		// Server, version and driver number go into the shared Configuration before any request is
		// sent.
		Configuration config = Configuration.getInstance(getApplicationContext());
		config.setServer(SERVER);
		config.setVersion(Utils.getAPPVersion(this));
		config.setDriverNum(LoginDriverNum);

		// The button stays disabled until onRequestDone or the registration cancel enables it
		// again. A subclass may have no button, so it is null-checked.
		if (btnLogin != null)
			btnLogin.setEnabled(false);
		status.setText(getString(R.string.msg_requesting));
		send(mPassAuthentication ? STEP_LOGIN : STEP_AUTHENTICATION);
	}

	/**
	 * Every request starts here. It records the step, clears the previous error so a stale one
	 * cannot end the new request, and gives the command a new thread that reports to this
	 * activity.
	 */
	private NetCommand newCommand(int step) {
		mStep = step;
		mError = null;
		HttpThread thread = HttpThread.newInstance();
		thread.setListener(this);
		return new NetCommand(thread);
	}

	private void send(int step) {
		if (step == STEP_AUTHENTICATION) {
			newCommand(step).authentication();
		} else {
			// STOP records are appended, so the previous trip goes first.
			TripManager.getInstance().cleanTrip();
			newCommand(step).sendLogin(mAutoRestart);
		}
	}

	@Override
	public void onSubmitButtonClicked(View view, String first_name, String last_name, String email, String driver_number) {
		// A non-empty number from the dialog replaces the current one, trimmed, both here and in
		// Configuration. An empty one keeps the current number.
		mRegistration.dismiss();
		if (!TextUtils.isEmpty(driver_number)) {
			LoginDriverNum = driver_number.trim();
			Configuration.getInstance().setDriverNum(LoginDriverNum);
		}
		// Activation is the middle step: when it succeeds, onRequestDone moves on to login.
		newCommand(STEP_ACTIVATION).activation(first_name, last_name, email, LoginDriverNum,
				Configuration.getInstance().getDevicePhonenumber());
	}

	@Override
	public void onCancelButtonClicked(View view) {
		// Cancelling ends the sequence without a request, so the button is enabled here again.
		mRegistration.dismiss();
		if (btnLogin != null)
			btnLogin.setEnabled(true);
	}

	/**
	 * Progress callbacks are not used by sign-in; only error and terminated drive it.
	 */
	@Override
	public void connecting(String serverUrl) {
	}

	@Override
	public void connected(String serverUrl, int responseCode, String message) {
	}

	@Override
	public void disconnected(String serverUrl) {
	}

	@Override
	public void parsed() {
	}

	@Override
	public void error(String errorMessage) {
		CCSLog.d("CCS", "Sign-in error: " + errorMessage);
		// The message is only recorded here; the reaction waits for terminated, once the request
		// is over.
		mError = errorMessage;
	}

	@Override
	public void terminated() {
		// onRequestDone touches views and opens dialogs, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onRequestDone();
			}
		});
	}

	private void onRequestDone() {
		// A reply that arrives after the screen has started closing is dropped.
		if (isFinishing())
			return;
		if (mError != null) {
			status.setText(mError);
			// For example, an authentication failure that NetCommand.isErrorLogin does not
			// recognize opens registration. Any other failure, or an activation or login failure,
			// only enables the button again.
			if (mStep == STEP_AUTHENTICATION && !NetCommand.isErrorLogin(mError)) {
				// The device is not registered yet: the driver registers it, then the sign-in goes on.
				mRegistration = new DialogDriverRegistration(this, this);
				mRegistration.show();
			} else if (btnLogin != null) {
				btnLogin.setEnabled(true);
			}
			return;
		}
		// Authentication or activation succeeded, so login follows: step 0 goes to 2, and step 1
		// goes to 2.
		if (mStep != STEP_LOGIN) {
			send(STEP_LOGIN);
			return;
		}
		onSignedIn();
	}

	private void onSignedIn() {
		Configuration config = Configuration.getInstance();
		TripManager trip = TripManager.getInstance();
		// The trip is loaded, its workflow updated and the result saved before the broadcast below
		// reads dayStarted and getNumber.
		trip.loadSyncFromSignIn();
		trip.updateWorkFlow();
		trip.save();

		// commit writes synchronously, so these values are stored before Home starts.
		getSharedPreferences(Configuration.StorageName).edit()
				.putString("onboard_driver_number", config.getDriverNum())
				.putString("onboard_driver_first_name", config.getDriverFirstName())
				.putString("onboard_driver_last_name", config.getDriverLastName())
				.putLong("onboard_last_time", System.currentTimeMillis())
				.commit();

		Intent intent = new Intent("com.velterex.ccstrack.tripstatus");
		intent.putExtra("isLogin", "true");
		// "start" once the day has begun, "stop" otherwise.
		intent.putExtra("tripStatus", trip.dayStarted() ? "start" : "stop");
		intent.putExtra("driverNumber", config.getDriverNum());
		intent.putExtra("tripNumber", trip.getNumber());
		sendBroadcast(intent);

		startActivity(new Intent(this, HomeActivity.class));
		// Finished so that Back from Home does not return to sign-in.
		finish();
	}
}
