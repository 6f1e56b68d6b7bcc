/*
 * Lets the user search customer accounts by name and pick one for the host LookupLocationActivity.
 * A search from the keyboard or the button hides the list behind a spinner and calls query, which
 * sends a getaccounts command on a new HttpThread. CustomerHandler fills the shared accounts
 * vector as records are parsed, and the listener then rebuilds the list adapter on the UI thread.
 * The httpThread field marks a request in flight and is cleared on disconnect or termination;
 * query refuses a new search while it is set.
 */
package com.velterex.ccs.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.objects.CustomerAccount;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;

import java.util.Hashtable;
import java.util.Vector;

public class SearchCustomerFragment extends Fragment {
	private ProgressBar spinnerLoading;
	/**
	 * Non-null while a request is running; the listener sets it back to null in disconnected and
	 * terminated.
	 */
	HttpThread httpThread = null;
	ListView customerList = null;
	LookupLocationActivity activity;
	Context context;
	EditText customerName;
    /**
     * Results of the latest search, filled by CustomerHandler and read by CustomerListAdapter at
     * each count and item lookup.
     */
    Vector accounts = new Vector();
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.lookupcustomerfragment, null);
		// The host must be a LookupLocationActivity or this cast throws ClassCastException;
		// onSelected is called on it when a row is picked.
		activity = (LookupLocationActivity)getActivity();
		context = activity.getApplicationContext();
		customerName = (EditText) v.findViewById(R.id.editTextCustomerName);
		customerList = (ListView) v.findViewById(R.id.listCustomerView);
		
		// The adapter reads accounts directly, so a new fragment starts with an empty list.
		CustomerListAdapter adapter = new CustomerListAdapter(getActivity());
		customerList.setAdapter(adapter);
		customerList.setClickable(true);
		customerList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long idInDb)
			{
				// The item comes from accounts through the adapter; every pick sends its account
				// name with NewCustomer set to true.
				CustomerAccount account = (CustomerAccount) customerList.getItemAtPosition(position);
				Bundle b = new Bundle();
				b.putString("Name", account.accountName);
				b.putBoolean("NewCustomer", true);
				activity.onSelected(b);
			}
		});
		spinnerLoading = (ProgressBar) v
				.findViewById(R.id.progressBarCustomer);
		customerName.setOnEditorActionListener(new TextView.OnEditorActionListener() {						
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search fires on an Enter key-down from a key event, or on the IME search
				// action that comes with no event or a key-down, so the down and up of one key do
				// not start two queries.
				if ((event != null && event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || 
		            (actionId == EditorInfo.IME_ACTION_SEARCH && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
					spinnerLoading.setVisibility(View.VISIBLE);
					customerList.setVisibility(View.GONE);
					query(customerName.getText().toString());
		        }
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
			}
		});
		Button btn = (Button) v.findViewById(R.id.btnCustomerSearch);
		btn.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				spinnerLoading.setVisibility(View.VISIBLE);
				customerList.setVisibility(View.GONE);
				query(customerName.getText().toString());				
			}
		});
		return v;
	}
	
    /*********************************************************************************
	* Send query request
	***********************************************************************************/

    public void query(String qs){
    	// Empty text sends nothing and leaves accounts untouched; the list shows again in place of
    	// the spinner the callers showed.
    	if (qs.length() <= 0) {
    		customerList.setVisibility(View.VISIBLE);
    		spinnerLoading.setVisibility(View.GONE);
    		return;
    	}
		try {
			if (!HttpThread.isNetwork(context))
			{
				UiUtils.showToast(getActivity(), "Mobile network not available");
				customerList.setVisibility(View.VISIBLE);
				spinnerLoading.setVisibility(View.GONE);
		        return;
			}
			if (httpThread != null)
            {
                /*
                * prevent next query started before current one finished.
                */
                UiUtils.showToast(context, "Current request to server not finished.");
                return;
            }
        	// Results are cleared only when a request goes out, so a running request keeps what it
        	// has collected.
        	accounts.clear();
        	/*
        	 * Since the HttpThread object is not reusable, we should obtain a new instance every time here.
        	 */
        	httpThread = HttpThread.newInstance();
			httpThread.setRecordsHandler(new CustomerHandler());
        	httpThread.setListener(new BlockNetDataListener());
    		NetCommand nc = new NetCommand(httpThread);
    		// The typed text goes out as the AccountName parameter of getaccounts; records come
    		// back through CustomerHandler and the end of parsing through the listener.
    		nc.sendCommand1("getaccounts", "AccountName", qs);
		} catch (Exception e) {
			CCSLog.d("CCS.SearchCustomerFragment", "query ERROR:"+e.toString());
			UiUtils.sendEmail("Error information: SearchCustomerFragment query");
		}
    }
    
    public void refreshList()
    {
    	// Before onCreateView has found the list view there is nothing to refresh.
    	if (customerList != null)
    	{
	    	Runnable r = new Runnable(){
				public void run(){
					// A new adapter over the same accounts vector makes the list show the latest
					// results, then the list replaces the spinner.
					CustomerListAdapter adapter = new CustomerListAdapter(activity);
					customerList.setAdapter(adapter);
					customerList.setVisibility(View.VISIBLE);
					spinnerLoading.setVisibility(View.GONE);
				}
			};
			// The host kept in onCreateView, since getActivity() is null once the fragment is
			// detached.
			activity.runOnUiThread(r);
    	}
    }
    /**
     * Same steps as the search button's listener, for a caller that passes a view.
     */
    public void onBtnSearch(View v) {
    	spinnerLoading.setVisibility(View.VISIBLE);
		customerList.setVisibility(View.GONE);
		query(customerName.getText().toString());
	}
    
    public class CustomerListAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;
		public CustomerListAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return accounts.size();
		}

		@Override
		public Object getItem(int position) {
			return accounts.elementAt(position);
		}

		public String getString(int position) {
			return ((CustomerAccount) getItem(position)).accountName;
		}
		
		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so an id names a row only until accounts changes.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused; only the name text is set, so a recycled row shows the current
			// account's name.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.locationitem,
							null);
			}
			CustomerAccount account = (CustomerAccount) getItem(position);
			TextView itemAddress = (TextView) convertView
						.findViewById(R.id.itemLocAddress);
			itemAddress.setText(account.accountName);
			return convertView;
		}
	}

    /*********************************************************************************
	* This handler is built for reading request results by using HttpThread's parser.
	* Only "ACCOUNT" data records are of interest here, so handle it or ignore the rest.
	***********************************************************************************/
	public class CustomerHandler extends com.velterex.ccs.network.handlers.RecordsHandler  {		
		@Override		
		public boolean processDataRec(Hashtable ht, String recordName) throws Exception {
			// Matching ignores case, other record names are skipped, and true is returned for
			// every record.
			if (recordName.equalsIgnoreCase("ACCOUNT"))
			{
				accounts.addElement(new CustomerAccount(ht));
			}
			return true;
		}
	}
	
	/*********************************************************************************
	*The BlockNetDataListener class listens on State changes on HttpThread and notifies
	* the changes.
	***********************************************************************************/
	class BlockNetDataListener implements HttpThreadListener
	{
		public BlockNetDataListener() {
		}
		@Override
		public void connected(String serverUrl, int responseCode, String message) {
		}

		@Override
		public void disconnected(String desc) {
			// Clearing the field lets query start the next request.
			httpThread = null;
		}

		@Override
		public void connecting(String desc) {
		}

		@Override
		public void error(String errRec) {
			CCSLog.d("CCS","ERROR:"+errRec);
			UiUtils.sendEmail("Error information from server");
			// The email is sent even after the fragment is detached; only the alert and the view
			// changes are skipped.
			if(getActivity() == null) 
				return;
			UiUtils.showAlertSync(activity, errRec);
			// This runs on the request's thread; views change only on the UI thread.
			activity.runOnUiThread(new Runnable(){
				public void run(){
					customerList.setVisibility(View.VISIBLE);
					spinnerLoading.setVisibility(View.GONE);
				}
			});
			
		}

		@Override
		public void terminated() {
			httpThread = null;
		}

		@Override
		public void parsed() {
			CCSLog.d("CCS","");
			// Once detached, the results stay in accounts without redrawing the list.
			if(getActivity() == null) 
				return;
			Runnable r = new Runnable(){
				public void run(){
					// refreshList posts its own runnable, so the adapter swap happens in a later
					// pass of the UI thread.
					refreshList();
				}
			};
			activity.runOnUiThread(r);
		}
	}
}
