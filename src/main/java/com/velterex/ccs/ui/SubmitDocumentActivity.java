/*
 * Shows a scanned page named by the "filename" extra and lets the user swipe, delete, rescan and
 * store the pages. Stored pages go either to a timesheet object file on external storage or, in
 * delivery mode, to a base64 image on the trip manager's proof-of-delivery record. onCreated
 * validates the extras and starts ProcessImageOperation, which decodes and scales the file and
 * keeps it as the single entry of the static mDocumentLocal list. The image view's tag then
 * carries the index of the page on screen. Rescans return through onActivityResult, which appends
 * pages. Because mDocumentLocal and mImageFileName are static, pages outlive a single activity
 * instance until a submit, cancel or finishing onDestroy clears them.
 */
package com.velterex.ccs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.DocumentInfo;
import com.velterex.ccs.data.ScannedDocumentLocal;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.FileUtils;
import com.velterex.ccs.utils.ImageUtils;
import com.velterex.ccstrack.stringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SubmitDocumentActivity extends MasterActivity implements TrackInterface, Serializable {
    /**
     * Static so that ProcessImageOperation can read it. onDestroy resets it to empty when the
     * activity is finishing.
     */
    public static String mImageFileName = "";
    ImageView mImageView;
    Button mSubmit;
    Button mSubmitAnother;
    /**
     * Shared by every instance because it is static. It holds the page list plus the IDs that
     * SaveDocumentListToLocal fills in. A page already in this list for the same file name is
     * reused by ProcessImageOperation instead of being decoded again.
     */
    static ScannedDocumentLocal mDocumentLocal = new ScannedDocumentLocal();
    static final int MIN_DISTANCE = 300;
    private float x1, x2, y1, y2;
    private String mTripDate;
    /**
     * True switches the screen into proof-of-delivery mode: the buttons are relabelled and a
     * single base64 image is stored on the TripManager instead of an object file.
     */
    boolean mDeliver = false;
    /**
     * Holds the base64 of the JPEG and is set by ProcessImageOperation only in delivery mode.
     * SaveDocumentListToDeliverLocal prefers it over re-encoding the first page.
     */
    String mB64Encode = "";

    @Override
    public void onCreated() {
        super.onCreated();

        // A missing bundle, an empty filename or trip date, or a file that does not exist each end
        // the activity before any layout is inflated. Code further down can therefore assume a
        // readable file name and a non-empty trip date.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            CCSLog.e("CCS", "SubmitImageActivity onCreate: Bundle==null");
            this.finish();
            return;
        }

        mImageFileName = b.getString("filename", "");
        mTripDate = b.getString("tripdate", "");
        if (TextUtils.isEmpty(mImageFileName)) {
            this.finish();
            return;
        }

        if (TextUtils.isEmpty(mTripDate)) {
            finish();
            return;
        }

        if (!FileUtils.isFileExisted(mImageFileName)) {
            this.finish();
            return;
        }

        // The screen content lives in a ViewStub, so the views looked up below exist only after
        // inflate().
        stub = (ViewStub) findViewById(R.id.submitdocumentStub);
        inflated = stub.inflate();

        hideToolbarLine(toolbarLine1);
        mImageView = (ImageView) findViewById(R.id.view_take_photo);
        mSubmit = (Button) findViewById(R.id.button_use_photo);
        mSubmitAnother = (Button) findViewById(R.id.button_use_photo_another);
        if (b != null) {
            mDeliver = b.getBoolean("deliver", false);
        }
        if (!mDeliver) {
            setTitleDesc(getString(R.string.label_scan_timesheet_title));
        } else {
            // Both buttons share this one params object: zero width with weight 3.5 each, so they
            // split the row evenly with 5-pixel side margins. mSubmit becomes Cancel and
            // mSubmitAnother becomes Finish.
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lparams.weight = 3.5f;
            lparams.setMargins(5, 0, 5, 0);

            mSubmit.setLayoutParams(lparams);
            mSubmit.setText(getString(R.string.button_cancel));
            mSubmitAnother.setText(getString(R.string.label_finish));
            mSubmitAnother.setLayoutParams(lparams);
            setTitleDesc(getString(R.string.label_proof_of_delivery));
        }
        // Decoding and scaling run off the UI thread. onPostExecute shows the bitmap and sets the
        // tag to 0, which is what enables swiping.
        new ProcessImageOperation(this, mDeliver).execute(mImageFileName);
    }

    public void onViewImageLeft(View v) {
        // The view's tag holds the index of the page shown. onPostExecute and onActivityResult set
        // it; until then no page is shown and there is nothing to swipe.
        if (mImageView.getTag() == null)
            return;
        // The index wraps around. With 3 pages and tag 0, a left swipe shows page 2; otherwise it
        // shows index - 1.
        int index = (int) mImageView.getTag();

        Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_out);
        mImageView.startAnimation(animSlide);
        if (index == 0) {
            mImageView.setImageBitmap(mDocumentLocal.mLocalDocumentList.get(mDocumentLocal.mLocalDocumentList.size() - 1).DocumentImage);
            mImageView.setTag(mDocumentLocal.mLocalDocumentList.size() - 1);

        } else {
            mImageView.setImageBitmap(mDocumentLocal.mLocalDocumentList.get(index - 1).DocumentImage);
            mImageView.setTag(index - 1);
        }

        Animation animSlide2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_in);
        mImageView.startAnimation(animSlide2);
    }

    public void onViewImageRight(View v) {
        if (mImageView.getTag() == null)
            return;
        int index = (int) mImageView.getTag();

        Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.right_out);
        mImageView.startAnimation(animSlide);
        // This is the mirror of the left swipe. With 3 pages and tag 2, the view wraps to page 0;
        // otherwise it shows index + 1.
        if (index ==  mDocumentLocal.mLocalDocumentList.size() - 1) {
            mImageView.setImageBitmap(mDocumentLocal.mLocalDocumentList.get(0).DocumentImage);
            mImageView.setTag(0);
        } else {
            mImageView.setImageBitmap(mDocumentLocal.mLocalDocumentList.get(index + 1).DocumentImage);
            mImageView.setTag(index + 1);
        }

        Animation animSlide2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.left_in);
        mImageView.startAnimation(animSlide2);
    }

    /**
     * In timesheet mode this returns without finishing when there are no pages; delivery mode
     * saves without checking the count. It finishes with RESULT_CANCELED plus the deliver extra,
     * whereas onAnotherSubmit reports RESULT_OK.
     */
    public void onSubmit(View v) {
        if (!mDeliver) {

            UiUtils.isServiceWorking(SubmitDocumentActivity.this);
            if (mDocumentLocal.mLocalDocumentList.size() <= 0)
                return;

            SaveDocumentListToLocal();
        } else {
            SaveDocumentListToDeliverLocal();
        }

        Intent it = new Intent();
        it.putExtra("deliver", mDeliver);

        setResult(RESULT_CANCELED, it);
        finish();
    }

    /**
     * Both modes require at least one page here. Pages are saved the same way as in onSubmit, but
     * the result code is RESULT_OK.
     */
    public void onAnotherSubmit(View v) {
        if (mDocumentLocal.mLocalDocumentList.size() <= 0)
            return;

        if (!mDeliver) {
            SaveDocumentListToLocal();
        } else {
            SaveDocumentListToDeliverLocal();
        }

        Intent it = new Intent();
        it.putExtra("deliver", mDeliver);
        setResult(RESULT_OK, it);

        finish();
    }

    private void SaveDocumentListToDeliverLocal() {
        //copy the image to the tripmanager
        if (TripManager.getInstance().mPODLocal == null) {
            TripManager.getInstance().createPODLocal();
        } else {
            TripManager.getInstance().deletePODLocal();
        }

        // The string prepared by ProcessImageOperation is used when present. Otherwise the first
        // page is compressed as a quality-100 JPEG and encoded with Base64.DEFAULT, which inserts
        // line breaks into the output.
        if (!TextUtils.isEmpty(mB64Encode)) {
            TripManager.getInstance().mPODLocal.mImageData = mB64Encode;
        } else {
            if (mDocumentLocal.mLocalDocumentList != null && mDocumentLocal.mLocalDocumentList.elementAt(0).DocumentImage != null) {
                Bitmap bitmap = mDocumentLocal.mLocalDocumentList.elementAt(0).DocumentImage;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                TripManager.getInstance().mPODLocal.mImageData = encoded;
            }
        }

        //delete the bitmap object and the jpg file
        if (mDocumentLocal.mLocalDocumentList != null && mDocumentLocal.mLocalDocumentList.elementAt(0).DocumentImage != null) {
            if (FileUtils.isFileExisted(mDocumentLocal.mLocalDocumentList.elementAt(0).FileName))
                FileUtils.deleteFile(mDocumentLocal.mLocalDocumentList.elementAt(0).FileName);

            mDocumentLocal.mLocalDocumentList.elementAt(0).DocumentImage.recycle();
            mDocumentLocal.mLocalDocumentList.clear();
        }
    }

    private void SaveDocumentListToLocal() {
        stringUtils.Log_This("SaveNewsListToLocal");
        String fileName = "";
        Date date = new Date();
        // The name is the current time to the second plus ".obj", so names are unique per second.
        fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(date) + ".obj";
        // The directory is radius/timesheet under the external storage root.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator + "timesheet" + File.separator;

        mDocumentLocal.DocumentObjFileName = path + fileName;

        mDocumentLocal.DriverID = Configuration.getInstance().getDriverNum();
        mDocumentLocal.TripID = TripManager.getInstance().getTripID();
        mDocumentLocal.SerialNumber = Configuration.getInstance().getDeviceSerialNumber();

        //determine the trip date
        if (!TextUtils.isEmpty(mTripDate)) {
            //check if the tripdate is older than 2018
            try {
                // The trip date is expected as yyyyMMdd digits, which lets it be compared as an
                // integer. For example, "20171231" parses to 20171231, which is below 20180101, so
                // it is blanked. Non-numeric text is blanked too.
                int ydate = Integer.parseInt(mTripDate);
                if (ydate < 20180101) {
                    mTripDate = "";
                }
            } catch (NumberFormatException nfe) {
                System.out.println("Could not parse trip date" + mTripDate);
                mTripDate = "";
            }
        }

        // A blank trip date falls back to the device's current date in the same yyyyMMdd form.
        if (TextUtils.isEmpty(mTripDate)) {
            long lCurTime = System.currentTimeMillis();
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd");
            mTripDate = s.format(lCurTime);
        }
        mDocumentLocal.reserveString = mTripDate;

        // The whole static document is serialized to the file: the page list, driver, trip, serial
        // number and trip date.
        DataStorage.saveObjectToExtFile(mDocumentLocal.DocumentObjFileName, mDocumentLocal);
    }

    public void onRetake(View v) {

        // New pages come back through onActivityResult.
        openDocumentScan();
    }

    public void onDeleteImage(View v) {
        if (mDocumentLocal.mLocalDocumentList.size() == 0) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(thisActivity, R.style.MyAlertDialogStyle);

// set title
        alertDialogBuilder.setTitle(getString(R.string.title_dialog));

// set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.label_delete_image))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.label_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Confirming a delete also runs onCancelSubmit. That removes the files of
                        // any remaining pages, clears the list and finishes with RESULT_CANCELED,
                        // so deleting one page ends the screen.
                        deleteImage();
                        onCancelSubmit(null);
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

// show it
        alertDialog.show();
    }

    private void deleteImage() {
        // Relies on the tag being set, which the non-empty check in onDeleteImage and the callers
        // that set the tag provide.
        int index = (int) mImageView.getTag();
        Animation animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_up);
        mImageView.startAnimation(animSlide);

        Log.d("--mBitmapArray.size()--", String.valueOf(mDocumentLocal.mLocalDocumentList.size()));
        Log.d("--index--", String.valueOf(index));


        // With one page, the placeholder drawable is shown and that page's file and entry are
        // removed.
        if (mDocumentLocal.mLocalDocumentList.size() == 1) {
            mImageView.setImageResource(R.drawable.take_a_photo);
            mImageView.setTag(0);
            FileUtils.deleteFile(mDocumentLocal.mLocalDocumentList.get(0).FileName);
            mDocumentLocal.mLocalDocumentList.remove(0);
        } else {
            // When the first of several pages is removed, its file is deleted and the new first
            // page is shown.
            if (index == 0) {
                FileUtils.deleteFile(mDocumentLocal.mLocalDocumentList.get(0).FileName);
                mDocumentLocal.mLocalDocumentList.remove(0);

                mImageView.setImageBitmap(mDocumentLocal.mLocalDocumentList.get(0).DocumentImage);
                mImageView.setTag(1);
            } else {
                // Any other index drops the entry and steps back one page. For example, 3 pages
                // with tag 2 leave 2 pages showing index 1.
                mDocumentLocal.mLocalDocumentList.remove(index);
                mImageView.setImageBitmap(mDocumentLocal.mLocalDocumentList.get(index - 1).DocumentImage);
                mImageView.setTag(index - 1);
            }
        }
    }

    public void onCancelSubmit(View v) {
        // Each page's file is deleted if it still exists, then the list is emptied.
        for (int i = 0; i < mDocumentLocal.mLocalDocumentList.size(); i++) {
            DocumentInfo documentInfo = mDocumentLocal.mLocalDocumentList.get(i);
            //delete the file
            if (FileUtils.isFileExisted(documentInfo.FileName)) {
                FileUtils.deleteFile(documentInfo.FileName);
            }
        }
        mDocumentLocal.mLocalDocumentList.clear();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDestroy() {
        CCSLog.d("CCS", "SubmitDocumentActivity onDestroy.");
        // The shared static state is cleared only when the activity is really going away. A
        // destroy without finishing keeps the pages.
        if (this.isFinishing()) {
            mDocumentLocal.mLocalDocumentList.clear();

            mImageFileName = "";
        }
        super.onDestroy();
    }

    private void sendImage() {
        // Without a network connection, a toast is shown and nothing is encoded or sent.
        if (HttpThread.isNetwork(this) == false) {
            UiUtils.showToast(this, getString(R.string.msg_no_network));
            return;
        }

        try {
            SubmitDocumentTask sdt = new SubmitDocumentTask();
            // get() blocks the calling thread until the encoding task's doInBackground returns its
            // string.
            String encoded = sdt.execute(SubmitDocumentActivity.this).get();

            Hashtable<String, String> params = new Hashtable();
            // The URL-encoded base64 is sent as "ImageData=..." under the "postimage" key of the
            // submittimesheetimage query. This activity is registered as the HTTP thread's
            // listener.
            params.put("postimage", "ImageData=" + encoded);

            mHttpBaseThread = HttpThread.newInstance();
            mHttpBaseThread.setListener(this);
            NetCommand command = new NetCommand(mHttpBaseThread);
            command.sendQuery("submittimesheetimage", params);
        } catch (Exception e) {
            Configuration.getInstance(getApplicationContext()).setServer("sync.example:4000/");
            // Any exception from encoding or sending is logged and reported by email.
            CCSLog.d("CCS", "ERROR:" + e.toString());

            UiUtils.sendEmail("encode image exception");
        }
    }

    @Override
    public void terminated() {
        // This is the TrackInterface callback. It drops the waiting indicator and the thread
        // reference, and closes the screen unless mErrorFound is set.
        dismissWaiting();

        mHttpBaseThread = null;

        if (!mErrorFound) {
            finish();
        }
    }

    private class SubmitDocumentTask extends AsyncTask<Context, Void, String> {

        @Override
        protected String doInBackground(Context... params) {
            String encoded = "";
            try {
                // The page is read again from its file rather than from the cached bitmap. It is
                // scaled to 1100 x 1425, passed through updateHSV and the convolution, which needs
                // the Context argument, then converted to RGB_565 and compressed as a quality-100
                // JPEG.
                Bitmap bitmap = BitmapFactory.decodeFile(mDocumentLocal.mLocalDocumentList.get(0).FileName);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 1100, 1425, true);
                Bitmap handled = ImageUtils.updateHSV(scaledBitmap);
                Bitmap convolved = ImageUtils.createBitmap_convolve(handled, params[0]);

                Bitmap rgb565Bitmap = convolved.copy(Bitmap.Config.RGB_565, true);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                rgb565Bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                // If any step above throws, the exception is swallowed and the empty initial
                // string is returned.
                encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                // URL encoding keeps the '+', '/', '=' and newline characters of base64 intact
                // inside a form value.
                encoded = URLEncoder.encode(encoded, "utf-8");
            } catch (Exception e) {
            }
            return encoded;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A captured document comes back and is passed on to ScanActivity
        if (requestCode == DOCUMENTACTIVITYTAKINGRESULT && resultCode == RESULT_OK) {
            String filename = data.getStringExtra("filename");
            if (TextUtils.isEmpty(filename)) {
                return;
            }
            if (!FileUtils.isFileExisted(filename)) {
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("filename", filename);

            Intent it = new Intent(thisActivity, ScanActivity.class);
            it.putExtras(bundle);
            startActivityForResult(it, DOCUMENTACTIVITYRESULT);
        }

        if (requestCode == DOCUMENTACTIVITYRESULT && resultCode == RESULT_OK) {
            String filename = data.getStringExtra("filename");
            if (TextUtils.isEmpty(filename)) {
                return;
            }
            if (!FileUtils.isFileExisted(filename)) {
                return;
            }

            // A file that cannot be decoded is ignored and adds no page.
            final Bitmap bitmap = BitmapFactory.decodeFile(filename);

            if (bitmap == null) {
                return;
            }

            int destwidth = 1100;
            int destheight = 1425;

            // The page is scaled to the same fixed size as the first page, then copied to RGB_565,
            // which uses 2 bytes per pixel instead of ARGB_8888's 4.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, destwidth, destheight, true);

            final Bitmap finalbitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);

            DocumentInfo info = new DocumentInfo();
            info.FileName = filename;
            info.DocumentImage = finalbitmap;
            // The page is appended at the end, and the tag is set to its index so the newest page
            // is the one shown.
            mDocumentLocal.mLocalDocumentList.add(info);

            bitmap.recycle();
            scaledBitmap.recycle();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageBitmap(finalbitmap);
                    mImageView.setTag(mDocumentLocal.mLocalDocumentList.size() - 1);
                }
            });
        }
    }

    /**
     * Holds its own mDeliver copy taken from the constructor. The static list and mImageFileName
     * are shared with the outer activity.
     */
    public class ProcessImageOperation extends AsyncTask<String, Void, Bitmap> {
        Context mContext;
        boolean mDeliver;

        public ProcessImageOperation(Context context, Boolean deliver) {
            super();
            mContext = context;
            mDeliver = deliver;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            // A page whose file name matches case-insensitively is reused as is. In that case
            // mB64Encode is not set, so delivery saving re-encodes the bitmap instead.
            for (int i = 0; i < mDocumentLocal.mLocalDocumentList.size(); i++) {
                DocumentInfo info = mDocumentLocal.mLocalDocumentList.get(i);
                if (info.FileName.equalsIgnoreCase(mImageFileName)) {
                    return info.DocumentImage;
                }
            }

            DocumentInfo info = new DocumentInfo();
            info.FileName = mImageFileName;

            Bitmap myBitmap = BitmapFactory.decodeFile(mImageFileName);

            // Every page ends up 1100 x 1425 pixels.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(myBitmap, 1100, 1425, true);

            Bitmap rgb565Bitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            rgb565Bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

            // Only delivery mode keeps the raw base64, for SaveDocumentListToDeliverLocal.
            if (mDeliver) {
                mB64Encode = encoded;
            }

            info.DocumentImage = rgb565Bitmap;
            try {
                // The page stores the URL-encoded form. If encoding throws, reserveString1 is left
                // unset and the page is still added.
                info.reserveString1 = URLEncoder.encode(encoded, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing first leaves exactly this one page in the list. Entries held from earlier
            // are dropped from the list, but their files are not touched here.
            mDocumentLocal.mLocalDocumentList.clear();
            mDocumentLocal.mLocalDocumentList.add(info);
            // createScaledBitmap can hand back its source when the size already matches. These
            // checks keep one bitmap from being recycled twice. rgb565Bitmap is a copy, so it survives
            // both recycles.
            if (myBitmap.isRecycled() == false)
                myBitmap.recycle();
            if (scaledBitmap.isRecycled() == false)
                scaledBitmap.recycle();

            return rgb565Bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap updatedImaged) {
            mImageView.setImageBitmap(updatedImaged);
            // PhotoViewAttacher adds zoom and pan to the image view, and update() refreshes it for
            // the new bitmap. The tag is set to 0 so the swipe handlers have an index to work
            // from.
            new PhotoViewAttacher(mImageView).update();
            mImageView.setTag(0);
        }

    }
}
