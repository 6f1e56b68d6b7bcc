/*
 * Takes one photo with the back camera through CameraX and returns its file path to the caller.
 * The activity is its own LifecycleOwner: a LifecycleRegistry is set to CREATED in onCreated,
 * STARTED in onStart and back to CREATED in onStop, so the bound camera runs only while the screen
 * is started. It is also its own Executor, running capture callbacks inline. Once both permissions
 * are held, startCamera binds a TextureView preview and an ImageCapture. The shutter button saves
 * a timestamped JPEG under radius/timesheet and finishes with RESULT_OK carrying "filename" and
 * "deliver". The deliver extra only picks the title and is echoed back.
 */
package com.velterex.ccs.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.util.Rational;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraX;
import androidx.camera.core.FlashMode;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureConfig;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;

import com.velterex.ccs.R;
import com.velterex.ccs.util.CCSLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

public class DocumentScannerCameraXActivity extends MasterActivity implements LifecycleOwner, Executor {

    private static final String TAG = "AndroidCameraApi";

    /**
     * Matched in onRequestPermissionsResult to recognise this screen's own permission request.
     */
    private int REQUEST_CODE_PERMISSIONS = 101;

    /**
     * Camera and storage write access must both be granted; missing either one leads to a request
     * for both.
     */
    private final String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    TextureView textureView;
    private LifecycleRegistry lifecycleRegistry;

    Boolean mDeliver = false;

    @Override
    public void onStart() {
        super.onStart();
        // CameraX watches this registry through getLifecycle, and reaching STARTED is what lets
        // the bound camera run.
        lifecycleRegistry.markState(Lifecycle.State.STARTED);
    }

    @Override
    public void onStop() {
        // Dropping back to CREATED before super.onStop stops the camera ahead of the rest of the
        // stop handling.
        lifecycleRegistry.markState(Lifecycle.State.CREATED);
        super.onStop();
    }

    @Override
    public void execute(Runnable command) {
        // Runs the command on the calling thread rather than queueing it. Capture callbacks
        // therefore arrive on a camera thread, which is why they post UI work with runOnUiThread.
        command.run();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public void onCreated() {
        super.onCreated();

        CCSLog.d("CCS", "DocumentScannerCameraActivity onCreate 1");
        setContentView(R.layout.activity_document_scanner_camerax);

        textureView = (TextureView)findViewById(R.id.view_finder);

        // The registry is created here and must exist before onStart marks it STARTED.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.markState(Lifecycle.State.CREATED);

        if (allPermissionsGranted()) {
            // Posting to the TextureView delays startCamera until after layout, when the view's
            // width and height are known.
            textureView.post(new Runnable() {
                @Override
                public void run() {
                    startCamera(); //start camera if permission has been granted by user
                }
            });

        } else {
            // The answer arrives in onRequestPermissionsResult, which starts the camera or closes
            // the screen.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }

        makeToolbarLine(this.toolbarLine1, 0, 0, 0);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mDeliver = bundle.getBoolean("deliver", false);
        }

        if (!mDeliver)
            setTitleDesc(getString(R.string.label_scan_timesheet_title));
        else
            setTitleDesc(getString(R.string.label_proof_of_delivery));
    }

    private void startCamera() {

        // Unbinding first means a repeated call does not leave earlier use cases bound alongside
        // the new ones.
        CameraX.unbindAll();

        Rational aspectRatio = new Rational (textureView.getWidth(), textureView.getHeight());
        Size screen = new Size(textureView.getWidth(), textureView.getHeight()); //size of the preview view

        // The preview asks the back lens for 16:9 frames, whatever the view's own shape.
        PreviewConfig pConfig = new PreviewConfig.Builder().setTargetAspectRatio(AspectRatio.RATIO_16_9).setLensFacing(CameraX.LensFacing.BACK).build();
        Preview preview = new Preview(pConfig);

        preview.setOnPreviewOutputUpdateListener(new Preview.OnPreviewOutputUpdateListener() {
                    @Override
                    public void onUpdated(Preview.PreviewOutput output){
                        // The view is re-added at index 0 of its parent before it receives the new
                        // SurfaceTexture, which keeps it beneath its sibling views.
                        ViewGroup parent = (ViewGroup) textureView.getParent();
                        parent.removeView(textureView);
                        parent.addView(textureView, 0);

                        textureView.setSurfaceTexture(output.getSurfaceTexture());
                        updateTransform();
                    }
                }
        );


        ImageCaptureConfig imageCaptureConfig = new ImageCaptureConfig.Builder()
                .setCaptureMode(ImageCapture.CaptureMode.MAX_QUALITY)
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .setFlashMode(FlashMode.AUTO)
                .build();

        imageCaptureConfig.getTargetResolution(screen);
        final ImageCapture imgCap = new ImageCapture(imageCaptureConfig);

        findViewById(R.id.btn_takepicture).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // mkdir creates only one level, so radius is made before radius/timesheet; a
                // failed mkdir is not checked.
                String file = Environment.getExternalStorageDirectory().toString() + File.separator + "radius" + File.separator;
                File dir = new File(file);
                if (!dir.exists())
                    dir.mkdir();
                String timesheetFile = Environment.getExternalStorageDirectory().toString() + File.separator + "radius" + File.separator + "timesheet" + File.separator;
                dir = new File(timesheetFile);
                if (!dir.exists())
                    dir.mkdir();
                // Files are named with a 14-digit timestamp to the second, so two shots within the
                // same second share a name.
                String pictureFile = timesheetFile + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";

                File fileTake = new File(pictureFile);
                // Passing this activity as the executor runs the callbacks inline on the thread
                // CameraX calls them from.
                imgCap.takePicture(fileTake, DocumentScannerCameraXActivity.this, new ImageCapture.OnImageSavedListener() {
                    @Override
                    public void onImageSaved(@NonNull File file) {
                        final String fileSaved = file.getAbsolutePath();
                        // Setting the result and finishing are moved to the UI thread.
                        DocumentScannerCameraXActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intentRslt = new Intent();
                                intentRslt.putExtra("filename", fileSaved);
                                intentRslt.putExtra("deliver", mDeliver);

                                setResult(RESULT_OK, intentRslt);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(@NonNull ImageCapture.ImageCaptureError useCaseError, @NonNull String message, @Nullable Throwable cause) {
                        // On failure only a toast is shown; the screen stays open so another
                        // picture can be taken.
                        final String msg = "Pic capture failed : " + message;
                        DocumentScannerCameraXActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                            }
                        });
                        if (cause != null) {
                            cause.printStackTrace();
                        }
                    }
                });
            }
        });

        //bind to lifecycle:
        CameraX.bindToLifecycle(this, preview, imgCap);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Releases the camera after the activity's own teardown.
        CameraX.unbindAll();
    }

    /**
     * Rotates the preview against the display rotation, around the view's centre. For example, a
     * 1080x1920 view at ROTATION_90 gets postRotate(-90, 540, 960). An unknown rotation value
     * returns early and leaves the transform as it is.
     */
    private void updateTransform(){
        Matrix mx = new Matrix();
        float w = textureView.getMeasuredWidth();
        float h = textureView.getMeasuredHeight();

        float cX = w / 2f;
        float cY = h / 2f;

        int rotationDgr;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        switch(rotation){
            case Surface.ROTATION_0:
                rotationDgr = 0;
                break;
            case Surface.ROTATION_90:
                rotationDgr = 90;
                break;
            case Surface.ROTATION_180:
                rotationDgr = 180;
                break;
            case Surface.ROTATION_270:
                rotationDgr = 270;
                break;
            default:
                return;
        }

        mx.postRotate(-rotationDgr, cX, cY);
        textureView.setTransform(mx);
    }

    /**
     * If the user refuses, the screen closes with the default canceled result and no data.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera();
            } else {
                Toast.makeText(this, "Permissions not granted by the user.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Returns false at the first permission not yet granted.
     */
    private boolean allPermissionsGranted() {

        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void connectListener() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void disconnectListener() {

    }
    public void onBack(View v) {
        finish();
    }
    /**
     * Back closes the screen without setting a result, so the caller sees RESULT_CANCELED.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handle the back-button event
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
