package com.velterex.ccs.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.Stop;
import com.velterex.ccs.util.CCSLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * The SignatureActivity class display signature screens.
 * You can enter a signature in this screen.
 * @see SignatureView
 * @see BaseActivity
 * @see Stop
 * @see TripManager 
 */
public class SignatureActivity extends BaseActivity {
	public static String keyFileName = "biz.binarysolutions.signature.FileName";

    private int bgColor = Color.LTGRAY;
    
    SignatureView signature;
    Stop stop;
    
	@Override
	/**
	 * Invoked when the SignatureActivity is first created. 
	 * Calls superclass's activity onCreate method, clears the signature
	 * fields of the stop and sets the signature content view layout XML.
	 */
	public void onCreate(Bundle savedInstanceState) {
		// Without a Configuration instance only the base onCreate runs. No layout is set and no
		// stop is loaded.
		if (Configuration.getInstance() == null)
		{
		
			super.onCreate(savedInstanceState);
			return;
		}
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.signature);
        
        Bundle bundle = getIntent().getExtras();
        // Extras must carry "stopNumber"; null extras throw here.
        String stopNumber = bundle.getString("stopNumber");
    	stop = TripManager.getInstance().getStopByNum(stopNumber);
        // If the stop is missing, an alert is shown and the signature view gets no listeners.
        if (stop == null)
        {
    		UiUtils.showAlert(thisActivity, "CCS error", "Can not find Stop at local DB.");
    		return;
        }
    	else
    	{
    		// Signature fields are cleared on entry. Cancelling leaves them empty.
    		stop.sigFirstName = "";
    		stop.sigLastName = "";
    		stop.sigMedia = "";
    	}
    	try {
	        
	        signature = (SignatureView) findViewById(R.id.signatureView1);
		
			Intent intent = getIntent();
			intent.getAction();
			intent.getType();
		
	        signature.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					signature.getParent().requestDisallowInterceptTouchEvent(false);	
					return false;
				}
			});
			// A view holds one OnTouchListener, so this replaces the previous one. Each touch
			// stops the parent from intercepting, so strokes reach the signature view.
			signature.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					signature.getParent().requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
	        findViewById(android.R.id.content).requestLayout();
	    } catch(Exception e) {}
    }
    /**
     * Saves the signature view as JPEG to the stop's signature media file
     * and stores the signer's names on the stop.
     */
	public void saveSignature(View v) {
		// Without a stop (the alert of onCreate) there is nothing to save to.
		if (stop == null)
			return;
		// The media path is created only when empty and reused on later saves.
		if(stop.sigMedia.isEmpty())
			stop.sigMedia = generateFile();
        Bitmap src = signature.getImage();
        FileOutputStream fos;
        try
        {
        	// sigMedia holds a file URI string. Its path part is the local file path.
        	URL url = new URL(stop.sigMedia);
        	File file = new File(url.getPath());
        	file.createNewFile();
	        fos = new FileOutputStream(file);
			// This is a JPEG at quality 90. On an IOException the stop keeps no signature, the
			// error is shown and the screen stays open.
			src.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
        }
        catch(IOException ex)
        {
        	stop.sigMedia = "";
        	UiUtils.showAlert(thisActivity, "CCS error", "Can not save the signature file.");
        	return;
        }
		stop.sigFirstName = getTextValue(R.id.edSigFirstName);
		stop.sigLastName = getTextValue(R.id.edSigLastName);
		CCSLog.d("CCS sig file", stop.sigMedia);
		setResult(Activity.RESULT_OK, new Intent());
		thisActivity.finish();
    	
    }
	
	/**
	 * Clears the SignatureView to bgColor.
	 */
	public void clearSignature(View v) {
		// Without a stop onCreate set up no signature view.
		if (signature != null)
			signature.clearSignature(bgColor);
	}
	/**
	 * cancelSignature just makes the thisActivity finish.
	 * @param v
	 */
	public void cancelSignature(View v) {
		thisActivity.finish();
	}
	/**
	 * Generate Signature File in the app's external pictures directory.
	 * @return the file URI as a string
	 */
	private String generateFile()
	{
        // The file is named after the stop, so each stop of the trip keeps its own signature.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picture" + stop.stopNumber + ".jpg");
        // Readable by all, not only the owner.
        file.setReadable(true, false);
        
        return Uri.fromFile(file).toString();
	}
}
