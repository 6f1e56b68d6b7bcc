/*
 * Shows the intent's "msg" extra as the whole screen, in a padded TextView built in code rather
 * than from a layout. A missing extra leaves the view empty.
 */
package com.velterex.ccstrack;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MessageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        textView.setText(getIntent().getStringExtra("msg"));
        setContentView(textView);
    }
}
