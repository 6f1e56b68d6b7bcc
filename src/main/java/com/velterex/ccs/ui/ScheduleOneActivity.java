package com.velterex.ccs.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.DefectManager;
import com.velterex.ccs.data.ScheduleOneAdapter;
import com.velterex.ccs.data.VirDefectCode;
import com.velterex.ccs.data.VirDefectCodeGroup;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;

import java.util.Hashtable;

/**
 * The ScheduleOneActivity class display schedule one screen.
 * Show the defects list on this screen.
 * @see HttpThreadListener
 * @see MasterActivity
 * @see DefectManager
 */
public class ScheduleOneActivity extends MasterActivity{

	ScheduleOneAdapter expListAdapter;
	ExpandableListView expListView;
    HttpThread httpThread = null;
    boolean mFr;
    @Override
	/**
	 * Invoked when the ScheduleOneActivity is first created. 
	 * Reads the "fr" flag from the intent extras and sets the title.
	 * Without network, reads the saved server list or the built-in Schedule1 list
	 * when valid and calls {@link #refreshLocalList()}; otherwise calls {@link #query()}.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Without intent extras, the screen returns before setting a layout, so no list is shown
	    // and no query is sent.
	    Bundle bundle = getIntent().getExtras();
	    if(bundle != null){
		    mFr = bundle.getBoolean("fr", false);
	    }
	    else{
	    	CCSLog.e("CCS", "ScheduleOneActivity onCreate: Bundle==null");
	    	return;
	    }
		setContentView(R.layout.schedule_one);
		
		// The search word is reset before sorting, so the list starts from the full defect set.
		DefectManager.getInstance().setSearchWord("");
		DefectManager.getInstance().sortDefects();		

		if(mFr){
			setTitleDesc(getString(R.string.label_schedule_1_quebec));
		}
		else{
			setTitleDesc(getString(R.string.label_schedule_1_main));
		}

		expListView = (ExpandableListView)findViewById(R.id.schedule_one_list);
		
		// When offline, the saved server list is preferred over the built-in one. If neither is
		// valid, no adapter is set and no query is sent.
		if (!HttpThread.isNetwork(this))
        {
        	if (DefectManager.getInstance().isServerSchduleValid(this, mFr))
        	{
        		DefectManager.getInstance().readDefectList(this, mFr);
        		refreshLocalList();
        	}
        	else if (DefectManager.getInstance().isBuildinSchduleValid(this, mFr))
        	{
        		DefectManager.getInstance().readBuildInDefectList(this, mFr);
        		refreshLocalList();
        	}
        	return;
        }
		query();
	}
	/**
	 * This method sends the GETVIRCONFIG query to the server to get the defect data.
	 * This method shows the waiting indicator and clears the current defects before sending.
	 * This method reports an error by email if the query fails.
	 */
	public void query(){		
		try{
			// httpThread stays non-null while a request is in flight. The listener clears it in
			// disconnected() and terminated().
			if (httpThread != null)
            {
                /*
                * prevent next query started before current one finished.
                */
                UiUtils.showToast(this, "Current request to server not finished.");
                return;
            }
			showWaiting();
			// Stored defects are cleared before sending, so the records parsed from the response
			// replace the current list instead of adding to it.
			DefectManager.getInstance().clean();
            /*
             * Since the HttpThread object is not reusable, we should obtain a new instance here.
             */
        	httpThread = HttpThread.newInstance();
			httpThread.setRecordsHandler(new DefectHandler());
        	httpThread.setListener(new BlockNetDataListener(this));
        	
    		Hashtable ht = new Hashtable();
    		// The fr flag selects inspection type "EXT1"; otherwise "STD" is sent.
    		ht.put("InspType", mFr ? "EXT1":"STD");
        	new NetCommand(httpThread).sendQuery("GETVIRCONFIG", ht);
		}catch(Exception e){
			CCSLog.d("CCS.ListFragment", "query ERROR:"+e.toString());
			UiUtils.sendEmail("Error information: ListFragment query");
		}
	}
	/**
	 * 
	 * The refreshList Method refreshes the list,
	 * only if the server group count is > 0, after sorting the defects.
	 */
	public void refreshList(){
    	// If the response held no groups, the current adapter is kept.
    	if(DefectManager.getInstance().getServerGroupCount() > 0){
    		DefectManager.getInstance().sortDefects();
			expListAdapter = new ScheduleOneAdapter(ScheduleOneActivity.this);
	        expListView.setAdapter(expListAdapter);
    	}

    }
	/**
	 * This method does not read information from a remote server, 
	 * it shows the defects already loaded from local storage.
	 */
	public void refreshLocalList(){
		expListAdapter = new ScheduleOneAdapter(ScheduleOneActivity.this);
		expListView.setAdapter(expListAdapter);
	}
	/**
	 * This handler reads the server response; only "VirDefect" and
	 * "VirDefectGroup" records are processed.
	 */
	public class DefectHandler extends RecordsHandler {

		@Override		
		public boolean processDataRec(Hashtable ht, String recordName) throws Exception {
	    	// Record names match case-insensitively. Other records are ignored but still return
	    	// true.
	    	if (recordName.equalsIgnoreCase("VirDefect"))
	    	{
	    		DefectManager.getInstance().insertDefect(new VirDefectCode(ht, ScheduleOneActivity.this));
	    	}
	    	if (recordName.equalsIgnoreCase("VirDefectGroup"))
	    	{
	    		DefectManager.getInstance().insertDefectGroup(new VirDefectCodeGroup(ht));
	    	}
			return true;
			
		}
	}
	/**
	 * This Class listens on State changes on HttpThread and updates the screen.
	 * @see {@link HttpThread}
	 */
	class BlockNetDataListener implements HttpThreadListener
	{
		boolean mErrorFound = false;
		Context mContext;
		public BlockNetDataListener(Context context)
		{
			mContext = context;
			mErrorFound = false;
		}
		@Override
		public void connected(String serverUrl, int responseCode, String message) {
		}

		@Override
		public void disconnected(String desc) {
			httpThread = null;
		}

		@Override
		public void connecting(String desc) {
		}

		@Override
		public void error(String errRec) {
			
			dismissWaiting();
			CCSLog.d("CCS","ERROR:"+errRec);

			UiUtils.sendEmail("Error information from server");

			// The error email is sent even after the activity is destroyed. Only the alert and
			// view update are skipped.
			if(activityDestroyed) return;

			UiUtils.showAlertSync(mContext, errRec);
	    	expListView.setVisibility(View.VISIBLE);

		}

		@Override
		public void terminated() {
			dismissWaiting();
			httpThread = null;
		}

		@Override
		public void parsed() {
			CCSLog.d("CCS","");
			// The list update is posted to the UI thread. The list is saved only when no valid
			// saved copy exists for this flag.
			Runnable r = new Runnable(){
				public void run(){
					refreshList();			
					if (!DefectManager.getInstance().isServerSchduleValid(ScheduleOneActivity.this, mFr))
					{
						DefectManager.getInstance().saveDefectList(ScheduleOneActivity.this, mFr);
					}
				}
			};
	    	thisActivity.runOnUiThread(r);
		}
	}
}
