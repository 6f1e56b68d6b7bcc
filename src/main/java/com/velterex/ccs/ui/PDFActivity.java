/*
 * Displays one PDF with the PDFView library, loaded either from the app's assets or from a file
 * path. The calling Intent chooses the source. A non-empty pdfname extra is loaded as an asset;
 * otherwise a non-empty pdffilename is opened as a file. When itemtitle is set, it replaces the
 * default title.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewStub;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.velterex.ccs.R;
import com.velterex.ccs.util.CCSLog;

import java.io.File;

public class PDFActivity extends MasterActivity implements OnLoadCompleteListener, OnPageErrorListener {
    private PDFView pdfView;

    @Override
    public void onCreated() {
        super.onCreated();
        CCSLog.d("CCS", "FinishDayActivity onCreate 1");
        stub = (ViewStub) findViewById(R.id.pdf_activity_stub);
        inflated = stub.inflate();
        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.label_ebeaver));

        pdfView = (PDFView) findViewById(R.id.pdfView);

        Intent intent = getIntent();

        // getExtras must not be null, so the activity has to be started with extras, normally
        // pdfname or pdffilename.
        String strFile = intent.getExtras().getString("pdfname");
        String strTitle = intent.getExtras().getString("itemtitle");

        if (TextUtils.isEmpty(strTitle))
            setTitleDesc(getString(R.string.label_ebeaver));
        else
            setTitleDesc(strTitle);

        String strLocalFile = intent.getExtras().getString("pdffilename");

        // pdfname wins when both extras are set; with neither, nothing is loaded and the view
        // stays empty.
        if (!TextUtils.isEmpty(strFile)) {
            CCSLog.d("CCS", "PDFActivity Finished show asset file");
            displayFromAsset(strFile);
        } else if (!TextUtils.isEmpty(strLocalFile)) {
            CCSLog.d("CCS", "PDFActivity Finished show  file");
            displayFromFile(strLocalFile);
        }
    }

    /**
     * Opens on the first page with annotations drawn, a draggable scroll handle, 10 dp between
     * pages and pages fitted to both width and height; this activity receives the load and
     * page-error callbacks.
     */
    private void displayFromAsset(String assetFileName) {

        pdfView.fromAsset(assetFileName)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .onPageError(this)
                .pageFitPolicy(FitPolicy.BOTH)
                .load();

        CCSLog.d("CCS", "PDFActivity load asset");
    }

    /**
     * Same viewer settings as displayFromAsset, but reads from the given path; a path that does
     * not exist is left to the library's error handling.
     */
    private void displayFromFile(String fileName) {

        File file = new File(fileName);

        pdfView.fromFile(file)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .scrollHandle(new DefaultScrollHandle(this))
                .spacing(10) // in dp
                .onPageError(this)
                .pageFitPolicy(FitPolicy.BOTH)
                .load();

        CCSLog.d("CCS", "PDFActivity load asset");
    }


    @Override
    public void loadComplete(int nbPages) {

    }

    @Override
    public void onPageError(int page, Throwable t) {

    }
}
