/*
 * Shows the description and barcode of a delivered item after a scan, with a scanned label when
 * the caller passes scanned as true. It then hands the barcode back with a choice to scan again or
 * finish. A non-empty message extra changes the view: the barcode and the scanned label are
 * hidden, and the message is shown in the description field. Both buttons return RESULT_OK, and
 * only the rescan extra tells them apart.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.velterex.ccs.R;

public class DeliverScanConfirmActivity extends MasterActivity {

    String mDescription;
    String mBarcode;
    String mMessage;
    boolean mScanned = false;

    @Override
    public void onCreated() {
        super.onCreated();
        stub = (ViewStub) this.findViewById(R.id.deliver_scan_confirmStub);
        inflated = stub.inflate();

        makeToolbarLine(toolbarLine1, 0, 0, 0);
        enableToolbarListeners();
        setTitleDesc(getString(R.string.label_deliver));
        btnRightSubmit.setText(R.string.label_finish);
        btnLeftCancel.setText(R.string.label_scan_next);

        Bundle bd = getIntent().getExtras();
        mDescription = bd.getString("description");
        mBarcode = bd.getString("barcode");
        mMessage = bd.getString("message");
        // When the scanned extra is missing, it defaults to false.
        mScanned = bd.getBoolean("scanned", false);

        TextView tv = (TextView) findViewById(R.id.text_description);
        tv.setText(mDescription);

        tv = (TextView) findViewById(R.id.text_barcode);
        tv.setText(mBarcode);

        tv = (TextView) findViewById(R.id.text_scanned);
        tv.setVisibility(mScanned ? View.VISIBLE : View.GONE);
        // The message overrides the scanned flag, because this block hides the label even after
        // the flag made it visible.
        if (!TextUtils.isEmpty(mMessage)) {
            tv = (TextView) findViewById(R.id.text_barcode);
            tv.setVisibility(View.GONE);
            tv = (TextView) findViewById(R.id.text_scanned);
            tv.setVisibility(View.GONE);
            tv = (TextView) findViewById(R.id.text_description);
            tv.setText(mMessage);
        }
    }

    @Override
    public void onBtnCancel() {
        Intent intent = new Intent();
        intent.putExtra("barcode", mBarcode);
        intent.putExtra("rescan", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBtnSave() {
        Intent intent = new Intent();
        intent.putExtra("barcode", mBarcode);
        intent.putExtra("rescan", false);
        setResult(RESULT_OK, intent);
        finish();
    }
}
