/*
 * Shows the terms of use as HTML in a WebView, using the English raw resource, or the French one
 * when Configuration reports a language other than English.
 */
package com.velterex.ccs.ui;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;

import java.io.IOException;
import java.io.InputStream;

public class TermsOfUseActivity extends BaseActivity {
    private WebView mBrowser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
        
        setTitleDesc(getString(R.string.label_terms_of_use));

        mBrowser = (WebView)findViewById(R.id.webview_terms_of_use);
        WebSettings webSettings = mBrowser.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // The HTML string is loaded as UTF-8 text with no base URL and no history URL.
        mBrowser.loadDataWithBaseURL(null, getTermsOfUseText(), "text/html", "utf-8", null);
    }
    
    /**
     * Reads the chosen raw resource into a buffer sized by available() and decodes it with the
     * platform default charset. It returns an empty string when an IOException occurs.
     */
    private String getTermsOfUseText() {
    	String result = "";
    	try {
    		InputStream is = getResources().openRawResource(R.raw.terms);
    		if ( !Configuration.getInstance().isEnglish() ) {
    			is = getResources().openRawResource(R.raw.terms_fr);
    		}
			int size = is.available();

			// Read the entire resource into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			result = new String(buffer);
			is.close();
    	} catch (IOException ex){
    		ex.printStackTrace();
    	}
    	return result;
    }
}
