/*
 * Collects damage evidence for one scanned item and stores it through TripManager: up to three
 * camera photos, a damage reason from TripManager's damageReason list, and free-text notes. Each
 * photo request creates a temporary JPEG and hands its URI to the camera app. onActivityResult
 * then decodes the file, corrects the EXIF rotation, deletes the file, shrinks the image to 1100
 * pixels wide in RGB_565, and puts it in the slot given by mPhotoIndex. mPhotoIndex must therefore
 * be set before takeAPhoto(). onBtnSave requires one photo and a chosen reason, stores each filled
 * slot as Base64 PNG, and returns the barcode.
 */
package com.velterex.ccs.ui;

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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.velterex.ccs.R;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.DamageItem;
import com.velterex.ccs.data.objects.DamageReason;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class DeliverScanDamagedDetailsActivity extends MasterActivity {

    /**
     * Request code that onActivityResult uses to recognise the camera result.
     */
    private static final int CAMERA_REQUEST = 1888;
    String mDescription;
    String mBarcode;
    /**
     * Path of the file the camera writes into; createImageFile sets it and onActivityResult reads
     * it back.
     */
    String mCurrentPhotoPath;
    String mStopID;
    String mProleg;
    transient File mImageFile = null;
    /**
     * The three photo slots, each null while empty; onBtnSave stores them under indexes 0, 1 and
     * 2.
     */
    Bitmap mImage1 = null;
    Bitmap mImage2 = null;
    Bitmap mImage3 = null;
    TextView mImageNumber1 = null;
    TextView mImageNumber2 = null;
    TextView mImageNumber3 = null;
    ImageView mImageView1 = null;
    ImageView mImageView2 = null;
    ImageView mImageView3 = null;
    Spinner mDamageReason = null;
    EditText mDamageNotes = null;
    ArrayAdapter<String> mAdapter = null;
    /**
     * Slot, from 1 to 3, that the next camera result goes into.
     */
    int mPhotoIndex = 1;

    @Override
    public void onCreated() {
        super.onCreated();
        stub = (ViewStub) this.findViewById(R.id.deliver_scan_damaged_detailsStub);
        inflated = stub.inflate();

        makeToolbarLine(toolbarLine1, 0, 0, 0);
        enableToolbarListeners();
        setTitleDesc(getString(R.string.label_deliver_damaged_details));
        btnRightSubmit.setText(R.string.label_finish);
        btnLeftCancel.setText(R.string.label_take_picture);

        Bundle bd = getIntent().getExtras();
        mDescription = bd.getString("description");
        mBarcode = bd.getString("barcode");
        mProleg = bd.getString("proleg");
        mStopID = bd.getString("stopid");
        // With no barcode, the screen stops after the toolbar setup, and none of the view fields
        // below are bound.
        if (TextUtils.isEmpty(mBarcode)) {
            return;
        }

        TextView tv = (TextView) findViewById(R.id.text_description);
        tv.setText(mDescription);

        tv = (TextView) findViewById(R.id.text_barcode);
        tv.setText(mBarcode);

        mImageNumber1 = (TextView) findViewById(R.id.number_image_1);
        mImageNumber2 = (TextView) findViewById(R.id.number_image_2);
        mImageNumber3 = (TextView) findViewById(R.id.number_image_3);

        mImageView1 = (ImageView) findViewById(R.id.damage_image_1);
        mImageView2 = (ImageView) findViewById(R.id.damage_image_2);
        mImageView3 = (ImageView) findViewById(R.id.damage_image_3);

        mDamageReason = (Spinner) findViewById(R.id.reason_spinner);
        mDamageNotes = (EditText) findViewById(R.id.damage_notes);

        // Spinner entries are the descriptions of TripManager's damage reasons in their stored
        // order; onBtnSave maps the chosen text back to its code.
        List<String> strList = new ArrayList<String>();
        if (TripManager.getInstance().damageReason != null
                && TripManager.getInstance().damageReason.size() > 0) {
            for (int i = 0; i < TripManager.getInstance().damageReason.size(); i++) {
                DamageReason reason = (DamageReason) TripManager.getInstance().damageReason.elementAt(i);
                strList.add(reason.getDescription());
            }
        }
        mAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, strList);
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The spinner starts with no adapter, so getSelectedItemPosition() reports -1 until the
        // driver opens it. On the first finger lift, the touch listener attaches the real adapter
        // and opens the dropdown with performClick().
        mDamageReason.setAdapter(null);
        mDamageReason.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mDamageReason.getAdapter() == null) {
                        mDamageReason.setAdapter(mAdapter);
                        // The listener removes itself, so later touches get only the spinner's
                        // normal handling.
                        mDamageReason.setOnTouchListener(null);
                        mDamageReason.performClick();
                    } else {
                        mDamageReason.setOnTouchListener(null);
                    }
                }
                // Returning false lets the spinner still process the touch itself.
                return false;
            }
        });
    }

    @Override
    public void onBtnCancel() {
        // The take-picture button fills the first empty slot, and with all three slots filled it
        // overwrites slot 1. For example, photos in slots 1 and 2 only give mPhotoIndex 3.
        if (mImage1 == null) {
            mPhotoIndex = 1;
        } else if (mImage2 == null) {
            mPhotoIndex = 2;
        } else if (mImage3 == null) {
            mPhotoIndex = 3;
        } else {
            mPhotoIndex = 1;
        }
        takeAPhoto();
    }

    /**
     * Tapping an image retakes that specific slot, replacing any photo already there.
     */
    public void onImage1(View view) {
        mPhotoIndex = 1;
        takeAPhoto();
    }

    public void onImage2(View view) {
        mPhotoIndex = 2;
        takeAPhoto();
    }

    public void onImage3(View view) {
        mPhotoIndex = 3;
        takeAPhoto();
    }

    private void createImageFile() throws IOException {
        // If the previous temporary file is still present, it is deleted before a new one is made.
        if (mImageFile != null && mImageFile.exists()) {
            mImageFile.delete();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        String fileDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + "radius" + File.separator + "deliver" + File.separator;
        FileUtils.createDirectory(fileDir);
        // createTempFile adds a unique part to the name, so two captures within the same second
        // still get different files.
        mImageFile = File.createTempFile(imageFileName, ".jpg", new File(fileDir));
        mCurrentPhotoPath = mImageFile.getAbsolutePath();
    }

    public void takeAPhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens if no installed app can handle the capture intent.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                createImageFile();
            } catch (IOException ex) {
                CCSLog.d("CCS", "ERROR:" + ex.toString());
                UiUtils.sendEmail("Create image exception");
            }
            if (mImageFile != null) {
                Uri photoURI;
                // From VERSION_CODES.N on, passing a file URI to another app throws
                // FileUriExposedException, so a content URI from the FileProvider authority is
                // used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoURI = FileProvider.getUriForFile(getApplicationContext(),
                            "com.ccs.radius.provider", mImageFile);
                } else {
                    photoURI = Uri.fromFile(mImageFile);
                }
                // EXTRA_OUTPUT makes the camera write the full-size photo into the file instead of
                // returning a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            }
        }
    }

    public void savePhoto(DamageItem dImageLocal, Bitmap image, String imageIndex) {
        // The same DamageItem is passed for every slot, so mImageData holds the photo of the last
        // slot saved.
        dImageLocal.mImageData = getEncodePhotoImageData(image);
        TripManager.getInstance().saveOneDamageItemLocal(dImageLocal, imageIndex);
    }

    public String getEncodePhotoImageData(Bitmap image) {
        if (image == null) {
            // A null bitmap encodes as an empty string.
            return "";
        }
        ByteArrayOutputStream resultBA = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect. Base64.DEFAULT also inserts
        // line breaks into the encoded text.
        image.compress(Bitmap.CompressFormat.PNG, 100, resultBA);
        return Base64.encodeToString(resultBA.toByteArray(), Base64.DEFAULT);
    }

    public Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Passing true smooths the rotated pixels. For 90 or 270 degrees, width and height swap,
        // so a 4000 x 3000 bitmap becomes 3000 x 4000.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            Bitmap bitmap;
            // A cancelled or failed capture leaves the slot unchanged: the method returns when the
            // file is missing, when it cannot be decoded, or when any later step throws.
            if (!FileUtils.isFileExisted(mCurrentPhotoPath)) {
                return;
            }
            try {
                Bitmap bitmapTemp = BitmapFactory.decodeFile(mCurrentPhotoPath);
                if (bitmapTemp == null) {
                    return;
                }

                //handle rotate issue
                ExifInterface ei = new ExifInterface(mCurrentPhotoPath);
                // Camera apps may record orientation as an EXIF tag instead of turning the pixels,
                // so the bitmap is rotated by the tag's angle. Normal or undefined orientation is
                // left as is.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                Bitmap rotated;
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotated = rotateImage(bitmapTemp, 90);
                        // The unrotated bitmap is recycled at once to free its memory before
                        // scaling.
                        bitmapTemp.recycle();
                        bitmapTemp = rotated;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotated = rotateImage(bitmapTemp, 180);
                        bitmapTemp.recycle();
                        bitmapTemp = rotated;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotated = rotateImage(bitmapTemp, 270);
                        bitmapTemp.recycle();
                        bitmapTemp = rotated;
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                    default:
                        break;
                }

                // From here on, the photo exists only in memory, because its file has been removed
                // from storage.
                FileUtils.deleteFile(mCurrentPhotoPath);

                //Resize image
                int fixWidth = 1100;
                // The width is always 1100 and the height keeps the source aspect ratio: a 4000 x
                // 3000 photo becomes 1100 x 825.
                int fixHeight = fixWidth * bitmapTemp.getHeight() / bitmapTemp.getWidth();
                Bitmap scaledImage = Bitmap.createScaledBitmap(bitmapTemp, fixWidth, fixHeight, true);
                // Each intermediate bitmap is recycled as soon as the next copy exists.
                bitmapTemp.recycle();

                // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. That gives 1100 *
                // 825 * 2 = 1,815,000 bytes for a 4:3 photo.
                bitmap = scaledImage.copy(Bitmap.Config.RGB_565, true);
                scaledImage.recycle();

            } catch (Exception ex) {
                return;
            }
            if (mPhotoIndex == 1) {
                // The slot's old bitmap is recycled before it is replaced. The number label is
                // cleared and the background made transparent, so only the photo shows.
                if (mImage1 != null && mImage1.isRecycled() == false) {
                    mImage1.recycle();
                }
                mImage1 = bitmap;
                mImageNumber1.setText("");
                mImageView1.setImageBitmap(mImage1);
                mImageView1.setBackgroundColor(Color.TRANSPARENT);
            } else if (mPhotoIndex == 2) {
                if (mImage2 != null && mImage2.isRecycled() == false) {
                    mImage2.recycle();
                }
                mImage2 = bitmap;
                mImageNumber2.setText("");
                mImageView2.setImageBitmap(mImage2);
                mImageView2.setBackgroundColor(Color.TRANSPARENT);
            } else if (mPhotoIndex == 3) {
                if (mImage3 != null && mImage3.isRecycled() == false) {
                    mImage3.recycle();
                }
                mImage3 = bitmap;
                mImageNumber3.setText("");
                mImageView3.setImageBitmap(mImage3);
                mImageView3.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    @Override
    public void onBtnSave() {
        // At least one photo is required; this dialog has no buttons, and the screen stays open.
        if (mImage1 == null && mImage2 == null && mImage3 == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setTitle(getString(R.string.title_dialog));
            builder.setMessage(getString(R.string.title_deliver_check_damage_image));
            builder.show();
            return;
        }
        // A value of -1 means the spinner was never opened, since it gets its adapter only on the
        // first touch.
        if (mDamageReason.getSelectedItemPosition() == -1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
            builder.setTitle(getString(R.string.title_dialog));
            builder.setMessage(getString(R.string.title_deliver_check_damage_reason));
            builder.show();
            return;
        }
        String reasonStr = (String) mDamageReason.getSelectedItem();
        DamageItem dImageLocal = new DamageItem();
        dImageLocal.mBarcode = mBarcode;
        dImageLocal.mItemSesc = mDescription;
        dImageLocal.mNotes = mDamageNotes.getText().toString();
        dImageLocal.mProleg = mProleg;
        dImageLocal.mStopID = mStopID;
        dImageLocal.mTripnum = TripManager.getInstance().getNumber();
        // The reason code is found by matching the chosen description, ignoring case. If nothing
        // matches, mReasonCode keeps its default value.
        for (int i = 0; i < TripManager.getInstance().damageReason.size(); i++) {
            DamageReason reason = (DamageReason) TripManager.getInstance().damageReason.elementAt(i);
            if (reason.Description.equalsIgnoreCase(reasonStr)) {
                dImageLocal.mReasonCode = reason.Code;
                break;
            }
        }

        // Stored slot indexes are zero-based strings while mPhotoIndex is one-based, so mImage1
        // goes under 0 and mImage3 under 2. For an empty slot, deleteOneDamageItemLocal is called
        // with that index instead.
        if (mImage1 != null) {
            savePhoto(dImageLocal, mImage1, "" + 0);
        } else {
            TripManager.getInstance().deleteOneDamageItemLocal(dImageLocal, "" + 0);
        }
        if (mImage2 != null) {
            savePhoto(dImageLocal, mImage2, "" + 1);
        } else {
            TripManager.getInstance().deleteOneDamageItemLocal(dImageLocal, "" + 1);
        }
        if (mImage3 != null) {
            savePhoto(dImageLocal, mImage3, "" + 2);
        } else {
            TripManager.getInstance().deleteOneDamageItemLocal(dImageLocal, "" + 2);
        }

        Intent intent = new Intent();
        // Only the barcode goes back to the caller; the damage data has already been passed to
        // TripManager.
        intent.putExtra("barcode", mBarcode);
        setResult(RESULT_OK, intent);
        finish();
    }
}
