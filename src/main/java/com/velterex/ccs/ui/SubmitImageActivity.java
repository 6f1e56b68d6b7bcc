/*
 * Collects a damage and maintenance report for one vehicle inspection. Up to three camera photos
 * are held in a static bitmap list, browsed by horizontal swipes and removed by an upward swipe or
 * the delete button. On submit, notes, maintenance text, IDs and the photos as Base64 PNG strings
 * go into a LocalImageData saved through VIRManager, and the saved file name is returned to the
 * caller. The image view's tag is the shared cursor: 0 means the placeholder, and n means list
 * entry n-1 is shown. The static list and photo path outlive a recreated instance and are cleared
 * only when the activity finishes.
 */
package com.velterex.ccs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.MotionEventCompat;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.LocalImageData;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.data.TrackReceiver;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.VIRManager;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.FileUtils;
import com.velterex.ccs.utils.HashtableUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class SubmitImageActivity extends MasterActivity implements TrackInterface, Serializable {

    transient ImageView mImageView;
    transient Button mTakeImage;
    transient Button mDeleteImage;
    /**
     * Static, so photos taken before the activity is recreated are still here in onCreated; list
     * entry i is shown with view tag i+1.
     */
    static transient ArrayList<Bitmap> mBitmapArray = new ArrayList<>();
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    final transient int TAKE_PHOTO_CODE = 9;
    transient String mVirID = "";
    transient String mDamagedID = "";
    /**
     * Temp file the camera app writes into; deleted once its bitmap has been decoded, and deleted
     * again before a new one is made.
     */
    transient File mImageFile = null;
    transient ViewGroup mReport;
    transient ViewGroup mMaintenance;
    transient EditText mTextMaintenance;
    transient EditText mTextNotes;
    transient String mMaintenanceString = "";
    transient String notes = "";
    transient boolean localVir = false;
    /**
     * Static path decoded by LoadAndResizeBitmap; set by createImageFile, emptied when the camera
     * is cancelled or the activity finishes, and a non-empty value stops the damage dialog on
     * recreation.
     */
    static transient String mCurrentPhotoPath;

    /**
     * Touch positions recorded on ACTION_DOWN and compared on ACTION_UP to classify a swipe.
     */
    private transient float x1, x2, y1, y2;
    /**
     * Minimum movement in pixels along one axis for a touch to count as a swipe.
     */
    static final transient int MIN_DISTANCE = 300;

    /**
     * Report object filled and persisted by saveDataAndBack.
     */
    LocalImageData mLocalImageData = new LocalImageData();

    public SubmitImageActivity() {
        super();
    }

    @Override
    public void onCreated() {
        super.onCreated();

        Bundle extras = getIntent().getExtras();
        // Without extras the layout stub is never inflated and no view fields are set.
        if (extras == null) {
            CCSLog.e("CCS", "SubmitImageActivity onCreate: Bundle==null");
            return;
        }
        mVirID = extras.getString("virid", "");
        String unitNumber = extras.getString("unitnumber");
        String unitLicense = extras.getString("unitlicense");
        String title = String.format(getString(R.string.label_title_unit_information), unitNumber, unitLicense);
        boolean askDialog = extras.getBoolean("askdialog", false);
        // Registered here and removed in onDestroy; statusChanged closes the screen when the
        // inspection changes.
        VIRManager.getInstance().addListener(this);

        CCSLog.d("CCS", "FinishDayActivity onCreate 1");
        stub = (ViewStub) findViewById(R.id.submitimageStub);
        inflated = stub.inflate();

        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.label_title_damage_maintenance));

        mTakeImage = (Button) findViewById(R.id.button_retake_photo);
        mDeleteImage = (Button) findViewById(R.id.button_delete_image);

        TextView aboveLabel = findViewById(R.id.text_above_lable);
        aboveLabel.setVisibility(View.VISIBLE);
        aboveLabel.setText(title);

        mImageView = (ImageView) findViewById(R.id.view_take_photo);
        // Tag 0 marks the placeholder picture with no photo behind it.
        mImageView.setTag(0);

        final int width = getWindowManager().getDefaultDisplay().getWidth();
        final Animation animationSlide = new TranslateAnimation(0, width - 50, 0, 0);
        animationSlide.setDuration(1000);
        animationSlide.setFillAfter(true);

        // Swipe up deletes the shown image, swipe left/right browses the images
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);
                int index = (int) mImageView.getTag();
                // While the placeholder is shown, every event is consumed with no swipe handling.
                if (index == 0) {
                    return true;
                }
                switch (action) {
                    case (MotionEvent.ACTION_DOWN):
                        x1 = event.getX();
                        y1 = event.getY();
                        Log.d("-------move", "Action was DOWN");
                        return true;
                    case (MotionEvent.ACTION_MOVE):
                        Log.d("-------move", "Action was MOVE");
                        return true;
                    case (MotionEvent.ACTION_UP):
                        x2 = event.getX();
                        y2 = event.getY();
                        // Positive d means a rightward swipe.
                        float d = x2 - x1;

                        // An upward swipe over 300 px deletes the shown photo (screen y grows
                        // downward, so y2 < y1 is up). The horizontal check below still runs, so a
                        // long diagonal swipe can delete and then browse.
                        if (Math.abs(y2 - y1) > MIN_DISTANCE) {
                            if (mBitmapArray.size() < 1) {
                                return true;
                            }
                            if (!(y2 > y1)) {
                                onDeleteImage(null);
                            }
                        }
                        // Browsing needs at least two photos; a single photo gives nothing to move
                        // to.
                        if (Math.abs(d) > MIN_DISTANCE) {
                            if (mBitmapArray.size() < 2) {
                                return true;
                            }
                            // Right swipe moves forward. The tag is 1-based, so get(index) is the
                            // next photo: with 3 photos and tag 2, get(2) is shown and the tag
                            // becomes 3. At tag 3, which equals the size, it wraps to get(0) and
                            // tag 1. Both ifs test the local index, so only one applies.
                            if (x2 > x1) {
                                Animation slideOut = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.right_out);
                                mImageView.startAnimation(slideOut);
                                if (index < mBitmapArray.size()) {
                                    mImageView.setImageBitmap(mBitmapArray.get(index));
                                    mImageView.setTag(index + 1);
                                }
                                if (index == mBitmapArray.size()) {
                                    mImageView.setImageBitmap(mBitmapArray.get(0));
                                    mImageView.setTag(1);
                                }
                                Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.left_in);
                                mImageView.startAnimation(slideIn);
                            } else {
                                Animation slideOut = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.left_out);
                                mImageView.startAnimation(slideOut);
                                // Left swipe moves back: tag 1 wraps to the last photo, otherwise
                                // get(index-2) is the previous one, e.g. tag 3 shows get(1) and
                                // becomes tag 2.
                                if (index == 1) {
                                    mImageView.setImageBitmap(mBitmapArray.get(mBitmapArray.size() - 1));
                                    mImageView.setTag(mBitmapArray.size());
                                } else if (index <= mBitmapArray.size()) {
                                    mImageView.setImageBitmap(mBitmapArray.get(index - 2));
                                    mImageView.setTag(index - 1);
                                }
                                Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(),
                                        R.anim.right_in);
                                mImageView.startAnimation(slideIn);
                            }
                        }
                        return true;
                    case (MotionEvent.ACTION_CANCEL):
                        Log.d("-------move", "Action was CANCEL");
                        return true;
                    case (MotionEvent.ACTION_OUTSIDE):
                        Log.d("-------move", "Movement occurred outside bounds of current screen element");
                        return true;
                    default:
                        return true;

                }
            }


        });

        mReport = (ViewGroup) findViewById(R.id.layout_main);
        mMaintenance = (ViewGroup) findViewById(R.id.layout_maintenance);

        makeTopTabsVisiable(true);
        makeTopTwoTabs();
        setTopTabsName(getString(R.string.label_tab_damage),
                getString(R.string.label_tab_maintenance),
                "");
        setSelectedTab(0);
        mTextMaintenance = (EditText) findViewById(R.id.text_maintaince);
        mTextNotes = (EditText) findViewById(R.id.text_image_notes);

        // The yes/no damage prompt appears only when the caller asks for it and no photo is held
        // or pending, so a recreated screen with photos skips it.
        if (askDialog && (mBitmapArray.size() == 0) && TextUtils.isEmpty(mCurrentPhotoPath)) {
            showDemageDialog();
        }
        // Restores the first retained photo after recreation, with the same button state
        // onActivityResult would have set.
        if (mBitmapArray.size() > 0) {
            mImageView.setImageBitmap(mBitmapArray.get(0));
            mImageView.setTag(1);
            mDeleteImage.setVisibility(View.VISIBLE);
            if (mTakeImage != null)
                mTakeImage.setText(getString(R.string.button_take_picture_take_another_photo));
            // Three photos is the cap; the camera button stays disabled until one is deleted.
            if (mBitmapArray.size() == 3) {
                mTakeImage.setEnabled(false);
                mTakeImage.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Damage tab: shows the photo and notes layout and the camera button.
     */
    @Override
    public void onTopbar1Clicked(View view) {
        setSelectedTab(0);
        onTabSelectIndex(0);
        mMaintenance.setVisibility(View.GONE);
        mReport.setVisibility(View.VISIBLE);
        mTakeImage.setVisibility(View.VISIBLE);

    }

    /**
     * Maintenance tab: shows the maintenance text layout and hides the camera button so photos are
     * only taken from the damage tab.
     */
    @Override
    public void onTopbar2Clicked(View view) {
        setSelectedTab(1);
        onTabSelectIndex(1);
        mMaintenance.setVisibility(View.VISIBLE);
        mReport.setVisibility(View.GONE);
        mTakeImage.setVisibility(View.GONE);
    }

    @Override
    public void onTopbar3Clicked(View view) {
        setSelectedTab(2);
        onTabSelectIndex(2);
    }

    /**
     * "Yes" only closes the dialog and leaves the user on this screen; "No" ends the activity with
     * RESULT_OK and no report file extra.
     */
    public void showDemageDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SubmitImageActivity.this, R.style.MyAlertDialogStyle);
                builder.setTitle(getString(R.string.title_dialog));
                builder.setMessage(getString(R.string.message_damage_image));

                builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });

                builder.create().show();
            }
        });
    }

    @Override
    public void onDestroy() {
        CCSLog.d("CCS", "VIRListActivity onDestroy.");
        VIRManager.getInstance().removeListener(this);
        // Clearing only when finishing keeps photos across a configuration-change recreation,
        // while a real exit drops them so the next report starts empty.
        if ((isFinishing())) {
            mBitmapArray.clear();
            mCurrentPhotoPath = "";
        }
        super.onDestroy();
    }


    @Override
    public void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Get the URI of the file after it's saved/shot successfully
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                createImageFile();
            } catch (IOException ex) {
                CCSLog.d("CCS", "ERROR:" + ex.toString());
                UiUtils.sendEmail("Create image exception");
            }
            // Continue only if the File was successfully created
            if (mImageFile != null) {
                Uri photoURI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? FileProvider.getUriForFile(getApplicationContext(), "com.ccs.radius.provider", mImageFile)
                        : Uri.fromFile(mImageFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
            }
        }
    }

    /**
     * Reached after a network step completes; it shows the waiting indicator and saves the report
     * locally.
     */
    private void sendImage() {
        UiUtils.isServiceWorking(this);
        showWaiting();
        saveDataAndBack();
    }

    /**
     * Posts a virdamagereport query with the inspection ID, notes and maintenance text.
     * DamagedIDHandler stores the returned damage ID, and the listener continues to sendImage or
     * finishes once the thread terminates without error.
     */
    private void sendReport() {
        try {
            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("virvehicleid", mVirID);
            params.put("notes", notes);
            params.put("maintmsg", mMaintenanceString);
            mHttpBaseThread = HttpThread.newInstance();
            mHttpBaseThread.setRecordsHandler(new DamagedIDHandler());
            mHttpBaseThread.setListener(new SubmitReportBlockNetDataListener(this));
            showWaiting();
            new NetCommand(mHttpBaseThread).sendQuery("virdamagereport", params);
        } catch (Exception ex) {
            CCSLog.d("CCS.SubmitImage", "query ERROR:" + ex.toString());
            UiUtils.sendEmail("Error information: ListFragment query");
        }
    }

    /**
     * PNG is lossless, so the quality 100 is ignored. Base64.DEFAULT inserts line breaks into the
     * output, and a null bitmap yields "".
     */
    public String getEncodePhotoImageData(Bitmap bm) {
        if (bm == null) {
            return "";
        } else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

    }

    @Override
    public void statusChanged(int newStatus) {
        // Another inspection change makes this report stale, so the screen closes as cancelled.
        if (newStatus == TrackReceiver.STATUS_VIR_CHANGED) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * For each VIRDMG record (any case) the damageid is kept, so the last such record wins; every
     * record returns true.
     */
    public class DamagedIDHandler extends RecordsHandler {
        public DamagedIDHandler() {
        }

        @Override
        public boolean processDataRec(Hashtable rec, String recName) throws Exception {
            if (recName.equalsIgnoreCase("VIRDMG")) {
                mDamagedID = HashtableUtils.safeGetStr(rec, "damageid");
            }
            return true;
        }
    }

    class SubmitReportBlockNetDataListener implements HttpThreadListener {
        Context mContext;
        /**
         * Set by error so terminated does not continue to sendImage or finish.
         */
        boolean mReportError = false;

        public SubmitReportBlockNetDataListener(Context context) {
            mContext = context;
        }

        @Override
        public void terminated() {
            // With no error and no photos the screen finishes as OK; with photos it goes on to
            // sendImage, which saves them locally.
            dismissWaiting();
            mHttpBaseThread = null;
            if (!mReportError) {
                if (mBitmapArray.size() == 0) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    sendImage();
                }
            }
        }

        @Override
        public void error(final String err) {
            dismissWaiting();
            mReportError = true;
            CCSLog.d("CCS", "ERROR:" + err);
            UiUtils.sendEmail("Error information from server");
            // After the activity is destroyed, the error is still logged and emailed but no alert
            // is shown.
            if (activityDestroyed) return;
            UiUtils.showAlertSync(mContext, err);
        }

        @Override
        public void disconnected(final String msg) {
            mHttpBaseThread = null;
        }

        @Override
        public void connecting(String url) {

        }


        @Override
        public void connected(String url, int responseCode, String msg) {

        }

        @Override
        public void parsed() {
            CCSLog.d("CCS", "");
            if (activityDestroyed) return;
        }
    }

    /**
     * Same encoding as the overload, but the bitmap is decoded fresh from the current photo path
     * at width 373.
     */
    public String getEncodePhotoImageData() {
        Bitmap bm = LoadAndResizeBitmap(373);
        if (bm == null) {
            return "";
        } else {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            return Base64.encodeToString(byteArray, Base64.DEFAULT);
        }

    }

    /**
     * Decodes the photo at mCurrentPhotoPath scaled down toward targetWidth and upright per its
     * EXIF tag, or returns null when there is no path or anything fails.
     */
    public Bitmap LoadAndResizeBitmap(int targetWidth) {
        if (TextUtils.isEmpty(mCurrentPhotoPath)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, options);
        int photoHeight = options.outHeight;
        int photoWidth = options.outWidth;
        float hwScale = (float) photoHeight / photoWidth;
        // target is the long side scaled from targetWidth. For a 4000x3000 landscape photo,
        // hwScale is 0.75 and target is 373/0.75 = 497. For a 3000x4000 portrait photo, hwScale is
        // 1.33 and target is also about 497.
        int target = (int) (hwScale > 1 ? targetWidth * hwScale : targetWidth / hwScale);

        int sampleSize = 1;
        // Zero width or target gives a fixed sample size of 5.
        if (targetWidth == 0 || target == 0) {
            sampleSize = 5;
        } else {
            sampleSize = 1;
            // Landscape 4000x3000: 3000/497 = 6, and the decoder rounds inSampleSize down to a
            // power of two, so 4 gives 1000x750. Portrait 3000x4000: 3000/373 = 8, giving 375x500.
            // Values below 1 are treated as 1.
            if (photoHeight > target || photoWidth > targetWidth) {
                sampleSize = (photoWidth > photoHeight)
                        ? photoHeight / target : photoWidth / targetWidth;
            }
        }


        try {
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(mCurrentPhotoPath, options);
            // Cameras often store orientation as an EXIF tag instead of rotating pixels, so the
            // decoded bitmap is turned to match.
            ExifInterface ei = new ExifInterface(mCurrentPhotoPath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bmp, 90);

                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bmp, 180);

                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bmp, 270);

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    return bmp;
            }

        } catch (Exception ex) {
            CCSLog.d("CCS", "ERROR:" + ex.toString());
            UiUtils.sendEmail("Rotation image exception");
            return null;
        }
    }

    /**
     * Builds a new rotated bitmap with filtering; the source bitmap is not recycled here.
     */
    public Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Each successful completion removes the first photo. An empty list finishes as OK; otherwise
     * the view animates and sendImage runs again for what remains. mErrorFound comes from the base
     * class.
     */
    @Override
    public void terminated() {
        dismissWaiting();
        mHttpBaseThread = null;
        if (!mErrorFound) {
            if (mBitmapArray.size() > 0)
                mBitmapArray.remove(0);
            if (mBitmapArray.size() == 0) {
                setResult(RESULT_OK);
                finish();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.down_up);
                        mImageView.startAnimation(slideUp);
                    }
                });

                sendImage();
            }
        }
    }

    private void createImageFile() throws IOException {
        if (mImageFile != null && mImageFile.exists()) {
            mImageFile.delete();
        }
        // createTempFile adds random characters after the JPEG_ timestamp prefix, so two files
        // made in the same second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String fileName;
        fileName = "JPEG_" + timeStamp + "_";
        String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator + "VIR" + File.separator;
        // Photos go to radius/VIR under external storage; the directory is created first so
        // createTempFile has somewhere to write.
        FileUtils.createDirectory(directory);

        mImageFile = File.createTempFile(fileName, ".jpg", new File(directory));
        mCurrentPhotoPath = mImageFile.getAbsolutePath();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_PHOTO_CODE) {
            if (resultCode == RESULT_OK) {
                // A null decode returns early without adding anything, so the list, tag and temp
                // file stay as they were.
                final Bitmap bitmap = LoadAndResizeBitmap(373);
                if (bitmap == null)
                    return;
                mBitmapArray.add(bitmap);
                if (bitmap != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mImageView.setImageBitmap(bitmap);
                            // The tag becomes the new size, so the newest photo is shown: the
                            // second photo gives tag 2, which is list entry 1.
                            mImageView.setTag(mBitmapArray.size());
                            mDeleteImage.setVisibility(View.VISIBLE);
                            if (mTakeImage != null)
                                mTakeImage.setText(getString(R.string.button_take_picture_take_another_photo));
                            if (mBitmapArray.size() == 3) {
                                mTakeImage.setEnabled(false);
                                mTakeImage.setTextColor(Color.GRAY);
                            }
                        }
                    });
                }
                // delete temp file
                if (mImageFile != null && mImageFile.exists()) {
                    mImageFile.delete();
                }
            } else {
                // A cancelled capture clears the path so the damage dialog logic treats no photo
                // as pending.
                mCurrentPhotoPath = "";
            }
        }
    }

    public void onSubmit(View view) {
        mMaintenanceString = mTextMaintenance.getText().toString();
        notes = mTextNotes.getText().toString();
        // At least one of notes or maintenance text is required. If photos exist, notes are
        // required as well, so photos plus maintenance text alone shows the second toast.
        if (TextUtils.isEmpty(notes) && TextUtils.isEmpty(mMaintenanceString)) {
            UiUtils.showToast(thisActivity, getString(R.string.msg_enter_details_damage_or_notes_maintenance));
            return;
        }
        if (mBitmapArray != null && mBitmapArray.size() > 0 && TextUtils.isEmpty(notes)) {
            UiUtils.showToast(thisActivity, getString(R.string.msg_enter_details_damage_maintenance));
            return;
        }
        showWaiting();
        saveDataAndBack();
    }

    /**
     * Copies the form fields, inspection and trip identifiers and the photos into mLocalImageData,
     * saves it under a timestamped name and finishes with that name in the result.
     */
    private void saveDataAndBack() {
        CCSLog.d("CCS", "saveDataAndBack");

        mLocalImageData.reportTo = mMaintenanceString;
        mLocalImageData.reportNotes = notes;
        // mDamagedID stays "" unless a virdamagereport reply set it through DamagedIDHandler.
        mLocalImageData.imageID = mDamagedID;
        mLocalImageData.virID = mVirID;
        mLocalImageData.driverNumber = Configuration.getInstance().getDriverNum();
        mLocalImageData.tripID = Integer.toString(TripManager.getInstance().getTripID());
        mLocalImageData.timesheetID = Configuration.getInstance().TimeSheetID;

        try {
            // Each photo becomes PNG, then Base64, then URL-encoded UTF-8, so '+', '/', '=' and
            // line breaks are percent-escaped. Any failure logs, emails and returns without saving
            // or finishing.
            for (int i = 0; i < mBitmapArray.size(); i++) {
                mLocalImageData.mBitmapDataArray.add(URLEncoder.encode(getEncodePhotoImageData(mBitmapArray.get(i)), "utf-8"));
            }
        } catch (Exception ex) {
            CCSLog.d("CCS", "saveDataAndBack ERROR:" + ex.toString());
            UiUtils.sendEmail("saveDataAndBack exception:");
            return;
        }

        // The caller receives this name in the localDamagedReportFile extra to locate the saved
        // report.
        String newName = "report_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".obj";
        mLocalImageData.localImageName = newName;
        CCSLog.d("CCS", "saveDataAndBack file name: " + newName);
        VIRManager.getInstance().saveVirReportToLocal(newName, mLocalImageData);
        Intent ret = new Intent();
        ret.putExtra("localDamagedReportFile", newName);
        setResult(RESULT_OK, ret);
        dismissWaiting();
        finish();
    }

    /**
     * The camera is opened through the base class permission flow, not directly.
     */
    public void onRetake(View view) {
        checkAndRequestPermissions();
    }

    public void onDeleteImage(View view) {
        if (mBitmapArray.size() == 0) {
            return;
        }
        // The tag is 1-based, so index-1 is the list entry being shown.
        int index = (int) mImageView.getTag();
        final Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.down_up);
        mImageView.startAnimation(slideUp);
        Log.d("--mBitmapArray.size()--", String.valueOf(mBitmapArray.size()));
        Log.d("--index--", String.valueOf(index));

        // Removing the last photo restores the placeholder and tag 0, which also turns swipes off,
        // and hides the delete button.
        if (mBitmapArray.size() == 1) {
            mImageView.setImageResource(R.drawable.take_a_photo);
            mImageView.setTag(0);
            mBitmapArray.remove(0);
            if (mTakeImage != null)
                mTakeImage.setText(getString(R.string.button_take_picture_take_photo));
            mDeleteImage.setVisibility(View.GONE);
        } else {
            // Otherwise the view moves to the previous photo, or to the new first one when the
            // first was removed. With 3 photos and tag 3, remove(2) shows get(1) as tag 2; with
            // tag 2, remove(1) shows get(0) as tag 1.
            if (index == 1) {
                mBitmapArray.remove(0);
                mImageView.setImageBitmap(mBitmapArray.get(0));
                mImageView.setTag(1);
            } else {
                mBitmapArray.remove(index - 1);
                mImageView.setImageBitmap(mBitmapArray.get(index - 2));
                mImageView.setTag(index - 1);
            }


        }
        // After a removal the list holds at most two photos, so the camera button is enabled
        // again.
        if (mBitmapArray.size() != 3) {
            mTakeImage.setEnabled(true);
            mTakeImage.setTextColor(Color.BLACK);
        }
    }

    /**
     * Finishing here lets onDestroy clear the retained photos and path.
     */
    public void onCancelSubmit(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

}
