/*
 * Lets the driver pick one manual delivery reason code from a list and returns that code's index
 * and description to the calling screen. With a network connection, onCreated starts query(),
 * which sends the getdeliverymanualreasoncode request. ReasonCodeHandler appends each parsed
 * record to mReasonCodeList, and when the request ends without error BlockNetDataListener caches
 * the list through TripManager and rebuilds the adapter. Without a network, the list comes from
 * that cached copy, but only when TripManager reports it as valid and it is non-empty. Row taps
 * toggle mClickPos, which ItemAdapter reads to place the check mark and onBtnActionClicked reads
 * to pick the result.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velterex.ccs.R;
import com.velterex.ccs.data.DefectManager;
import com.velterex.ccs.data.DeliverReasonCodeListLocal;
import com.velterex.ccs.data.TripManager;
import com.velterex.ccs.data.objects.DeliverReasonCodeLocal;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.network.HttpThreadListener;
import com.velterex.ccs.network.NetCommand;
import com.velterex.ccs.network.handlers.RecordsHandler;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.HashtableUtils;

import java.util.Hashtable;
import java.util.Vector;

public class DeliverManualReasonCodeActivity extends MasterActivity {
    ListView mListView;
    ItemAdapter mAdapter;
    /**
     * Shared by the parser, the listener, the adapter and the OK button; it stays null when
     * offline loading fails, and ItemAdapter then shows an empty list.
     */
    Vector<DeliverReasonCodeLocal> mReasonCodeList;
    /**
     * Non-null while a request is running; query() refuses to start another until disconnected()
     * or terminated() clears it.
     */
    HttpThread httpThread = null;
    /**
     * Position of the selected row, or -1 when nothing is selected.
     */
    int mClickPos = -1;

    @Override
    public void onCreated() {
        super.onCreated();
        stub = (ViewStub) this.findViewById(R.id.delivery_reason_codeStub);
        inflated = stub.inflate();

        mListView = (ListView) this.findViewById(R.id.reason_code_list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
                // Tapping the selected row again clears the selection: a tap on row 2 gives
                // mClickPos 2, a second tap on row 2 gives -1, and a tap on row 4 moves it to 4.
                if (mClickPos == pos)
                    mClickPos = -1;
                else
                    mClickPos = pos;
                // Redraws the visible rows so the check mark follows mClickPos.
                mAdapter.notifyDataSetChanged();
            }
        });

        makeToolbarLine(toolbarLine2, 0, 0, 0);
        btnAction.setText(getString(R.string.button_ok));
        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.label_reason_code));

        // The list must exist before query(), because ReasonCodeHandler appends each parsed record to
        // it.
        if (HttpThread.isNetwork(this)) {
            mReasonCodeList = new Vector<>();
            query();
        } else {
            // Offline, only a cached list that TripManager still reports as valid is used;
            // otherwise the screen shows a no-network toast and stays empty.
            if (!TripManager.getInstance().isDeliverReasonCodeValid()) {
                UiUtils.showToast(this, getString(R.string.msg_no_network));
                return;
            }
            DeliverReasonCodeListLocal codeListLocal = TripManager.getInstance().readDeliveryReasonCode(this);
            if (codeListLocal == null || codeListLocal.mLocalReasonList == null || codeListLocal.mLocalReasonList.size() <= 0) {
                UiUtils.showToast(this, getString(R.string.msg_no_network));
                return;
            }
            // The cached vector itself becomes the shown list, and no query is made.
            mReasonCodeList = codeListLocal.mLocalReasonList;
            refreshList();
        }
    }

    public void onBtnActionClicked(View v) {
        // With nothing selected, a dialog asks for a choice and the activity stays open; the
        // dialog's OK button only closes it.
        if (mClickPos < 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.MyAlertDialogStyle);
            builder.setTitle(getString(R.string.title_dialog));
            builder.setCancelable(false);
            builder.setMessage(
                    getString(R.string.title_select_one_deliver_reason_code));
            builder.setPositiveButton(getString(R.string.button_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();
            return;
        }
        // Returns without a result when the stored selection lies beyond the current list size.
        if (mClickPos >= mReasonCodeList.size()) {
            return;
        }
        if (mReasonCodeList.size() == 0) {
            return;
        }

        DeliverReasonCodeLocal reason = mReasonCodeList.elementAt(mClickPos);
        Intent intent = new Intent();
        // The caller reads the code's numeric index and its description from the extras index and
        // description.
        intent.putExtra("index", reason.mIndex);
        intent.putExtra("description", reason.mDescription);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void query() {
        try {
            if (httpThread != null) {
                UiUtils.showToast(this, "Current request to server not finished.");
                return;
            }
            showWaiting();
            DefectManager.getInstance().clean();

            httpThread = HttpThread.newInstance();
            // The handler fills mReasonCodeList while the response is parsed, and the listener
            // reacts to errors and to the end of the request.
            httpThread.setRecordsHandler(new ReasonCodeHandler());
            httpThread.setListener(new BlockNetDataListener(this));
            Hashtable<String, String> params = new Hashtable<String, String>();
            NetCommand cmd = new NetCommand(httpThread);
            cmd.sendQuery("getdeliverymanualreasoncode", params);
        } catch (Exception ex) {
            // A failure while setting up the request is logged and reported by email, not shown to
            // the user.
            CCSLog.d("CCS.ListFragment", "query ERROR:" + ex.toString());
            UiUtils.sendEmail("Error information: ListFragment query");
        }
    }

    class BlockNetDataListener implements HttpThreadListener {
        Context mContext;
        /**
         * Set by error() so that terminated() neither caches nor shows the list from a failed
         * request.
         */
        boolean mErrorFound = false;

        public BlockNetDataListener(Context context) {
            mContext = context;
            mErrorFound = false;
        }

        @Override
        public void connected(String host, int responseCode, String message) {
        }

        @Override
        public void connecting(String host) {
        }

        @Override
        public void disconnected(String host) {
            // Clearing the request reference lets a later query() start.
            httpThread = null;
        }

        @Override
        public void error(String errorString) {
            dismissWaiting();
            mErrorFound = true;
            CCSLog.d("CCS", "ERROR:" + errorString);
            UiUtils.sendEmail("Error information from server");
            // The alert needs a live window, so it is skipped once the activity is destroyed.
            if (activityDestroyed)
                return;
            UiUtils.showAlertSync(mContext, errorString);
        }

        @Override
        public void parsed() {
            CCSLog.d("CCS", "");
        }

        @Override
        public void terminated() {
            dismissWaiting();
            httpThread = null;
            // Only a successful, non-empty result is cached for offline use and shown; an empty
            // response leaves the list blank and the cache untouched.
            if (mErrorFound == false && mReasonCodeList != null
                    && mReasonCodeList.size() > 0) {
                DeliverReasonCodeListLocal codeListLocal = new DeliverReasonCodeListLocal();
                codeListLocal.mLocalReasonList = mReasonCodeList;
                TripManager.getInstance().saveDeliveryReasonCode(codeListLocal);
                Runnable showContent = new Runnable() {
                    public void run() {
                        refreshList();
                    }
                };
                // The list view may only be changed on the UI thread, so the adapter rebuild is
                // posted there.
                thisActivity.runOnUiThread(showContent);
            }
        }
    }

    /**
     * Parser(s)
     */
    public class ReasonCodeHandler extends RecordsHandler {
        public ReasonCodeHandler() {
        }

        @Override
        public boolean processDataRec(Hashtable hv, String recType)
                throws Exception {
            // The type match ignores case, and records of any other type are skipped.
            if (recType.equalsIgnoreCase("DeliveryManualReasonCode")){
                DeliverReasonCodeLocal reason = new DeliverReasonCodeLocal();
                reason.mDescription = HashtableUtils.safeGetStr(hv, "Description");
                reason.mIndex = HashtableUtils.safeGetInt(hv, "Index");
                mReasonCodeList.add(reason);
            }
            return true;
        }
    }

    public void refreshList() {
        // A new adapter is set each time, so the list reflects mReasonCodeList after it is
        // replaced or filled.
        mAdapter = new ItemAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    public class ItemAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mLayoutInflater;

        public ItemAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
            mContext = context;
        }

        public int getCount() {
            if (mReasonCodeList == null) {
                return 0;
            }
            return mReasonCodeList.size();
        }

        public Object getItem(int position) {
            if (mReasonCodeList == null) {
                return null;
            }
            return mReasonCodeList.elementAt(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.deliver_resone_item, null);
            }
            DeliverReasonCodeLocal item = (DeliverReasonCodeLocal) getItem(position);

            TextView tv = (TextView) convertView
                    .findViewById(R.id.item_reason_description);
            tv.setText(item.mDescription);

            ImageView itemCheck = (ImageView) convertView.findViewById(R.id.itemCheck);
            // Visibility is set on every call because convertView may be a recycled row that
            // showed the check mark for another position.
            itemCheck.setVisibility(View.INVISIBLE);
            if (mClickPos == position) {
                itemCheck.setVisibility(View.VISIBLE);
            } else {
                itemCheck.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

}
