/*
 * Shows the about screen: it inflates its stub into the shared master layout, sets the title and
 * fills the version text from the package manager. The send-logs button starts an email, shows a
 * toast, broadcasts a diagnostic server request and closes the screen.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.util.CCSLog;

public class AboutActivity extends MasterActivity implements TrackInterface {

    @Override
    public void onCreated() {
        super.onCreated();
        CCSLog.d("CCS", "FinishDayActivity onCreate 1");

        stub = (ViewStub)findViewById(R.id.aboutStub);
        // Views in the stub layout join the window only once it is inflated, so this must come
        // before the findViewById calls below.
        inflated = stub.inflate();

        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.label_about));

        TextView txt = (TextView)findViewById(R.id.textVersion);
        try {
            // If the lookup throws, the failure is only logged and the version text keeps whatever
            // the layout gave it.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            txt.setText(pi.versionName);
        } catch (Exception e)  {
            CCSLog.d("CCS", "AboutActivity Exception" + e.getMessage());
        }
    }

    public void onSendLogsButtonClicked(View v) {
        UiUtils.sendEmail("Send from about page");
        showToast(getString(R.string.label_send_email));
        sendReuqestBroadCast();
        finish();
    }

    private void sendReuqestBroadCast() {
        Intent intent = new Intent();
        // A receiver must register for this exact action string to get the request; "fromAbout"
        // marks it as coming from this screen.
        intent.setAction("com.velterex.ccstrack.serverrequest");
        intent.putExtra("command", "diagnostic");
        intent.putExtra("fromAbout", true);
        sendBroadcast(intent);
    }
}
