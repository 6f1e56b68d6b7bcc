/*
 * Entry screen for adding to the trip. Submit opens AddStopActivity for a result under
 * ADDSTOPRESULT; when it returns, this screen passes OK or CANCELED back to its own caller and
 * finishes. Cancel finishes at once.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.view.View;
import android.view.ViewStub;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.util.CCSLog;

public class AddActivityActivity extends MasterActivity implements TrackInterface {

    /**
     * Request code that ties the returning result to the launch in onSubmit.
     */
    private final int ADDSTOPRESULT = 9;

    @Override
    public void onCreated() {
        super.onCreated();
        CCSLog.d("CCS", "AddStopActivity onCreate 1");

        stub = (ViewStub)findViewById(R.id.add_activity_stub);
        inflated = stub.inflate();

        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.label_add_activity));
    }

    /** Called when the user clicks the Cancel Button */
    public void onCancel(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is passed on as canceled; other request codes go only to
        // super.
        if(requestCode == ADDSTOPRESULT) {
            if(resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Called when the user clicks the Submit Button */
    public void onSubmit(View view) {
        // The intent takes TripActivity.getInstance() as its context, and CLEAR_TOP removes
        // activities above an existing AddStopActivity.
        Intent addStopIntent = new Intent(TripActivity.getInstance(), AddStopActivity.class);
        addStopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(addStopIntent, ADDSTOPRESULT);
    }

    private void sendImage() {

    }
}
