/*
 * Shows defect codes as a grouped expandable list, lets the user filter it by a keyword, and
 * returns the chosen defects to the caller. onCreate reads the already-selected defects and an
 * "fr" flag from the intent. Offline, it builds the adapter from a server or built-in copy that
 * DefectManager reports as valid. Online, query() sends GETVIRCONFIG, DefectHandler fills the
 * DefectManager singleton record by record, and the listener's terminated callback builds the
 * adapter on the UI thread. Searches set the keyword on DefectManager, re-sort it and reset the
 * adapter, and the save menu item returns the adapter's mSendBackDefects.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velterex.ccs.R;
import com.velterex.ccs.data.DefectManager;
import com.velterex.ccs.data.DefectsListAdapter;
import com.velterex.ccs.data.VirDefectCode;
import com.velterex.ccs.data.VirDefectCodeGroup;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;

import java.util.ArrayList;
import java.util.Hashtable;

public class DefectsListActivity extends MasterActivity {

	/**
	 * Null until refreshList or refreshLocalList runs; onBtnDefectSearch and the save item check
	 * for null before using it.
	 */
	DefectsListAdapter expListAdapter;
	/**
	 * Non-null while a GETVIRCONFIG request is running; query() refuses to start a second one, and
	 * the listener clears it on disconnect or termination.
	 */
	HttpThread httpThread = null;
	/**
	 * Defects already chosen by the caller, read from the "defectlist" extra and passed to each
	 * adapter this screen builds or resets.
	 */
	ArrayList<VirDefectCode> selectedList;
	ArrayList<VirDefectCode> sendbackList;
	EditText defectName;
	/**
	 * Current search text; empty means no filter, and onCreate resets it to empty.
	 */
	String keyWord;
	ExpandableListView expListView;
  /**
   * The "fr" extra; it picks the EXT1 inspection type over STD in the query and is passed to every
   * DefectManager load, save and validity check.
   */
  boolean mFr=false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.defectlist);
        keyWord = "";
        setTitleDesc( getString(R.string.title_select_defects));
        // Null when the caller passed no "defectlist" extra.
        selectedList = (ArrayList<VirDefectCode>) getIntent().getSerializableExtra( "defectlist" );
        expListView = (ExpandableListView) findViewById(R.id.defects_list);
        // Clears any keyword left in the shared DefectManager singleton, so it matches the empty
        // keyWord above.
        DefectManager.getInstance().setSearchWord("");

        defectName = (EditText)findViewById(R.id.editTextCustomerName);
        defectName.setOnEditorActionListener( new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Runs once per press: on a hardware Enter at key-down, or on the Search action
                // when it comes with no event or with a key-down, so the key-up of the same press
                // is ignored.
                if( (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||  (actionId == EditorInfo.IME_ACTION_SEARCH && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))){
                    // With no groups loaded there is nothing to filter, but the key is still
                    // consumed.
                    if ( DefectManager.getInstance().getGroupCount() == 0 )
                        return true;
                    keyWord = defectName.getText().toString();
                    DefectManager.getInstance().setSearchWord( keyWord );
                    // The manager gets the keyword and is re-sorted before the adapter is reset
                    // with the selected list and the same keyword and then redrawn.
                    DefectManager.getInstance().sortDefects();
                    expListAdapter.resetListAdapter( selectedList, keyWord );
                    expListAdapter.notifyDataSetChanged();
                    closeKeyPad();

                    handled = true;
                }
                return handled;
            }
        });


        // event for child clicking
        expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent,
                    View v, int groupPosition, int childPosition, long id) {
                // Tapping a defect only shows its name in a toast; returning true marks the click
                // as handled.
                String msg = ((VirDefectCode) expListAdapter.getChild(groupPosition, childPosition)).mDefectName;
                Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
                return true;
            }
        });     
		
		Bundle bundle = getIntent().getExtras();
        // Without extras the "fr" flag can't be read, so no list is loaded at all.
        if (bundle == null) {
                CCSLog.e("CCS", "DefectsListActivity onCreate: Bundle==null");
                return;
        }
        mFr = bundle.getBoolean("fr", false);

        // Offline, a stored server list is preferred over the built-in one, each used only if
        // DefectManager says its schedule is valid for this flag; if neither is valid the list
        // stays empty and no request is made.
        if ( HttpThread.isNetwork( this ) ==false ) {
            if ( DefectManager.getInstance().isServerSchduleValid( this, mFr ) ) {
                DefectManager.getInstance().readDefectList( this, mFr );
                refreshLocalList();
            } else if ( DefectManager.getInstance().isBuildinSchduleValid( this, mFr ) ) {
                DefectManager.getInstance().readBuildInDefectList( this, mFr );
                refreshLocalList();
            }
            return;
        }

        // Online, the list is always fetched from the server.
        query();
	}
    @Override 
    public boolean onOptionsItemSelected( MenuItem item) {
        
        int id = item.getItemId();

        // Save returns the adapter's send-back defects as "resultDefect" with RESULT_OK only when
        // there is at least one; otherwise the activity finishes without setting a result.
        if( R.id.defect_select_save == id ) {

            closeKeyPad();

            if ( expListAdapter != null && expListAdapter.mSendBackDefects.size() > 0 ) {
                Intent mIntent = new Intent();
                mIntent.putExtra( "resultDefect", expListAdapter.mSendBackDefects);
                setResult(RESULT_OK, mIntent);
            }
            finish();
            return true;
        }
      
        // Other items go to the base class, but this method still reports every item as handled.
        super.onOptionsItemSelected(item);
        
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.defect_select_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Button form of the keyboard search; it checks for the adapter rather than the group count,
     * and hides the keyboard through the edit field's window token as well as through closeKeyPad.
     */
    public void onBtnDefectSearch( View v ) {
        // Until the list is loaded there is no adapter to filter.
        if ( expListAdapter == null )
            return;
        keyWord = defectName.getText().toString();
        closeKeyPad();
        DefectManager.getInstance().setSearchWord( keyWord );
        DefectManager.getInstance().sortDefects();
        expListAdapter.resetListAdapter( selectedList, keyWord );
        expListAdapter.notifyDataSetChanged();

        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(defectName.getWindowToken(), 0);
    }



    /**
     * Follows the GETVIRCONFIG request: it clears httpThread when the request ends, reports
     * errors, and after termination builds the list from what DefectHandler stored.
     */
    class BlockNetDataListener implements HttpThreadListener {
        Context mContext;
        boolean mErrorFound = false;

        public BlockNetDataListener( Context context ) {
            mContext = context;
            mErrorFound = false;
        }

        @Override
        public void connecting(String host) {
        }

        @Override
        public void connected(String host, int responseCode, String message) {
        }

        @Override
        public void disconnected(String host) {
            // Clearing the field lets query() start a new request.
            httpThread = null; 
        }

        @Override
        public void error(String message) {
            // The error is logged and mailed even after the activity is destroyed; the alert and
            // the list display happen only while it is alive.
            dismissWaiting();
            CCSLog.d( "CCS", "ERROR:" +message );
            UiUtils.sendEmail("Error information from server");
            if (activityDestroyed)
                return;

            UiUtils.showAlertSync(mContext, message);

            expListView.setVisibility(View.VISIBLE);
        }

        @Override
        public void terminated() {

            dismissWaiting();
            httpThread = null;

            // when network data updated, but no data retrived, need to check
            // if the old data is still valid or not.
            Runnable runnable = new Runnable( ) {
                @Override
                public void run() {
                    // refreshList builds an adapter only when server groups arrived; after that,
                    // if the stored server list is not valid for this flag, DefectManager is asked
                    // to save its list.
                    refreshList();
                    if ( DefectManager.getInstance().isServerSchduleValid( DefectsListActivity.this, mFr ) == false )
                        DefectManager.getInstance().saveDefectList( DefectsListActivity.this, mFr );
                }
            };

            // The list work is posted to the UI thread because it touches views.
            thisActivity.runOnUiThread(runnable);

        }

        @Override
        public void parsed() {
            CCSLog.d( "CCS", "" );
        }
    }; 

    /**
     * Starts a GETVIRCONFIG request unless the device is offline or another request is pending;
     * each of those cases is reported with a toast.
     */
    public void query() {
        try
        {
            if (HttpThread.isNetwork(this) == false) {
                UiUtils.showToast(this,getString( R.string.msg_no_network ));
                return;
            }

            if (httpThread != null) {
                UiUtils.showToast( this, getString( R.string.msg_request_no_finish ) );
                return;
            }

            // The manager is emptied first, so the records parsed during this request are the only
            // ones refreshList sees.
            DefectManager.getInstance().clean();
            showWaiting();
            httpThread = HttpThread.newInstance();
            httpThread.setRecordsHandler( new DefectHandler() );
            httpThread.setListener(new BlockNetDataListener(this));
            Hashtable<String,String> param = new Hashtable<String,String>();
            // With mFr true the request sends InspType=EXT1; otherwise it sends STD.
            param.put("InspType", mFr?"EXT1":"STD");
            new NetCommand(httpThread).sendQuery("GETVIRCONFIG", param);
        }
        catch(Exception e)
        {
            // Any failure while setting up the request is logged and mailed.
            CCSLog.d("CCS.ListFragment", "query ERROR:" + e.toString());
            UiUtils.sendEmail("Error information: ListFragment query");
        }

    }

    /**
     * Case-insensitive substring test against keyWord: with keyWord "brake", "Front BRAKE pad"
     * matches. An empty keyWord matches everything, and an empty str matches only in that case.
     */
    private boolean isMatchSearchKey( String str ) {
        if ( keyWord.length() == 0 )
            return true;
        if ( str.length() > 0 ) {
            if ( str.toLowerCase().indexOf(keyWord.toLowerCase()) >= 0 )
                return true;
        }

        return false;
    }

    /**
     * Receives each parsed record from the request: "VirDefect" records become defect codes and
     * "VirDefectGroup" records become groups in DefectManager. Other record types are ignored, and
     * every record returns true.
     */
    public class DefectHandler extends RecordsHandler {

        @SuppressWarnings("rawtypes")
        @Override
        public boolean processDataRec(Hashtable fields,String RecType) throws Exception {
            if(RecType.equalsIgnoreCase("VirDefect")) {
                DefectManager.getInstance().insertDefect(new VirDefectCode(fields,DefectsListActivity.this));
            }
            if(RecType.equalsIgnoreCase("VirDefectGroup")) {
                DefectManager.getInstance().insertDefectGroup( new VirDefectCodeGroup(fields) );
            }
            return true;
        }           
    }

    /**
     * Builds the adapter only if the server sent at least one group, so an empty reply leaves any
     * existing list in place; the new adapter starts with an empty keyword.
     */
    public void refreshList() {
        if ( DefectManager.getInstance().getServerGroupCount() > 0 ) {
            DefectManager.getInstance().sortDefects();
            expListAdapter = new DefectsListAdapter(DefectsListActivity.this, selectedList, "");
            expListView.setAdapter(expListAdapter);

        }
    }

    /**
     * Used for lists read from storage; unlike refreshList it neither checks the group count nor
     * sorts first.
     */
    public void refreshLocalList() {
        expListAdapter = new DefectsListAdapter(DefectsListActivity.this, selectedList, "");
        expListView.setAdapter(expListAdapter);
    }

    /**
     * Places the group arrow near the right edge, with bounds from 35 to 5 units in from the
     * screen width, each scaled by getDipsFromPixel.
     */
    private void setGroupIndicatorToRight() {
        /* Get the screen width */
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        expListView.setIndicatorBounds(width-getDipsFromPixel(35), width-getDipsFromPixel(5));
    }

    /**
     * Multiplies by the screen density and adds 0.5 before truncating: 35 at density 2.0 gives
     * 70.5, which becomes 70; at 1.5 it gives 53.0, which becomes 53.
     */
    public int getDipsFromPixel(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    /**
     * Hides the soft keyboard from whichever view has focus; with nothing focused it does nothing.
     */
    public void closeKeyPad() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                  Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }           
    }


}
