/*
 * Checks the image path passed in, and finishes at once when it is missing or the file does not
 * exist. Otherwise it shows a reduced preview with the title for proof of delivery or timesheet.
 * onBtnSave hands the same file name and deliver flag back to the caller, unchanged.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewStub;
import android.widget.ImageView;

import com.velterex.ccs.R;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.FileUtils;

/**
 * The step between the camera and SubmitDocumentActivity: shows the page taken; the toolbar's
 * right button returns it (RESULT_OK, "filename" and "deliver"), cancel or back RESULT_CANCELED.
 */
public class ScanActivity extends MasterActivity {
    String mFileName;
    boolean mDeliver = false;

    @Override
    public void onCreated() {
        super.onCreated();

        Bundle b = getIntent().getExtras();
        // A missing bundle or file closes the screen. The "" default means isFileExisted gets an
        // empty path rather than null when the extra is absent.
        if (b == null || !FileUtils.isFileExisted(b.getString("filename", ""))) {
            CCSLog.e("CCS", "ScanActivity onCreate: no image file");
            finish();
            return;
        }
        mFileName = b.getString("filename");
        mDeliver = b.getBoolean("deliver", false);

        stub = (ViewStub) findViewById(R.id.scanStub);
        inflated = stub.inflate();
        btnRightSubmit.setText(R.string.scan_use_page);
        setTitleDesc(getString(mDeliver ? R.string.label_proof_of_delivery : R.string.label_scan_timesheet_title));

        // A quarter of the size in each direction is enough for a preview of a camera page.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // For example, a 4000x3000 image decodes as 1000x750, a sixteenth of the pixels.
        options.inSampleSize = 4;
        ((ImageView) findViewById(R.id.scan_image)).setImageBitmap(BitmapFactory.decodeFile(mFileName, options));
    }

    @Override
    public void onBtnSave() {
        Intent intent = new Intent();
        intent.putExtra("filename", mFileName);
        intent.putExtra("deliver", mDeliver);
        setResult(RESULT_OK, intent);
        finish();
    }
}
