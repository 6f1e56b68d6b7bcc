/*
 * Sign-in screen where a driver enters a number. On create it reads the saved driver number and
 * last sign-in time. A saved number sends the user straight on to FilledSignInActivity, unless the
 * screen was opened with the fromfilledactivity extra; in that case a back arrow leads there
 * instead. The keyboard's Done or Enter and the login button both copy the trimmed number into
 * LoginDriverNum before calling the inherited login(). A language change restarts the screen.
 */
package com.velterex.ccs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.ui.BaseActivity;
import com.velterex.ccs.ui.BaseSignInActivity;
import com.velterex.ccs.ui.FilledSignInActivity;
import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.LanguageHelper;

public class AppActivity extends BaseSignInActivity {
    /**
     * Stays false when the intent has no extras, so a plain launch behaves like a fresh open.
     */
    boolean fromfilledactivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        SharedPreferences settings = BaseSignInActivity.getSharedPreferences(Configuration.StorageName);
        String drivernumber = settings.getString("onboard_driver_number", "");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromfilledactivity = extras.getBoolean("fromfilledactivity", false);
        }

        // When the extra is true, the form is shown even though a number is saved. The return
        // stops every listener below from being set on this redirect.
        if (!TextUtils.isEmpty(drivernumber) && !fromfilledactivity) {
            Intent intent = new Intent(this, FilledSignInActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        // Skip authentication if the last sign-in was less than 24 hours ago
        long time = settings.getLong("onboard_last_time", 0);
        if (time > 0) {
            long cur = System.currentTimeMillis();
            // Integer division truncates to whole hours. For example, 86,399,999 ms gives 86,399 s
            // and then 23 h, which passes; 86,400,000 ms gives 24 h, which does not. A stored time
            // later than now gives a negative difference, which also counts as under 24.
            if ((cur - time) / 1000 / 3600 < 24) {
                mPassAuthentication = true;
            }
        }

        if (fromfilledactivity) {
            ImageView goback = (ImageView) findViewById(R.id.image_back);
            goback.setVisibility(View.VISIBLE);

            goback.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AppActivity.this, FilledSignInActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        // Set up the login form.
        num = (AutoCompleteTextView) findViewById(R.id.drivernumber);
        // The DONE action set here is the action id the listener below checks for.
        num.setImeOptions(EditorInfo.IME_ACTION_DONE);
        num.setInputType(UiUtils.getInputTypeForNoSuggestsInput());
        status = (TextView) findViewById(R.id.statusLogin);
        num.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // && binds tighter than ||, so DONE counts even when keyEvent is null, and Enter
                // counts only with a non-null event. A hardware Enter comes here on key-down and again on
                // key-up (from Android 14 with the Done action id too), so only the key-down logs in.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                        (i == EditorInfo.IME_ACTION_DONE && (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN))) {
                    // hide virtual keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(num.getWindowToken(), 0);
                    // Trimmed so that spaces around the typed number are not part of
                    // LoginDriverNum.
                    LoginDriverNum = num.getText().toString().trim();
                    login();
                    handled = true;
                }
                return handled;
            }
        });
        btnLogin = (Button) findViewById(R.id.login);
        if (btnLogin != null)
            BaseActivity.setButtonStyleCCS(this, btnLogin);
        // Offers the saved number as the only autocomplete suggestion. With no saved number, no
        // adapter is set.
        if (!TextUtils.isEmpty(drivernumber)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
            adapter.add(drivernumber);
            num.setAdapter(adapter);
        }
        createdUI();
        // The no-network toast appears only on a fresh open, not when coming back from the filled
        // screen.
        if (!fromfilledactivity) {
            if (!HttpThread.isNetwork(this)) {
                UiUtils.showToast(this, getString(R.string.msg_no_network));
            }
        }
    }

    @Override
    public void setLocale(String lang) {
        // Restarts only when the requested language differs, ignoring case. finish() drops the
        // instance that still shows the old language.
        if (!LanguageHelper.getLanguage(this).equalsIgnoreCase(lang)) {
            LanguageHelper.setLanguage(this, lang);
            Intent i = new Intent(this, AppActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Unlike the keyboard path, the button checks sign-in permissions first. When they are missing
     * it only requests them and does not log in, so the user has to tap again.
     */
    public void onLoginButtonClicked(View v) {
        if (!checkSignInPermissions()) {
            checkAndRequestPermissions();
        } else {
            LoginDriverNum = num.getText().toString().trim();
            login();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are added only once TripManager reports a login. True is returned either way.
        if (TripManager.getInstance().isLogged()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Start-break is consumed without any action. Any other item returns false, so normal
        // handling goes on.
        if (id == R.id.action_startbreak) {
            return true;
        }

        return false;
    }

}
