/*
 * Shows the news items saved on external storage as a clickable list and opens each one in the PDF
 * viewer or the video player. onCreated loads the serialized NewsLocal from the news folder when
 * that file exists. It sorts the entries newest first, drops some of them, and hands
 * NewsHeaderAdapter a mixed list of one header string followed by NewsInfo rows. A click on a row
 * marks the item read through Configuration, then starts PDFActivity or PlayerActivity with the
 * saved file path as an extra. mNewsList is the shared state: readNewsFromLocal replaces it, and
 * both adapters draw their rows from it.
 */
package com.velterex.ccs.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velterex.ccs.R;
import com.velterex.ccs.data.Configuration;
import com.velterex.ccs.data.DataStorage;
import com.velterex.ccs.data.NewsInfo;
import com.velterex.ccs.data.NewsLocal;
import com.velterex.ccs.data.TrackInterface;
import com.velterex.ccs.data.objects.LocationAddress;
import com.velterex.ccs.network.HttpThread;
import com.velterex.ccs.util.CCSLog;
import com.velterex.ccs.utils.FileUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class NewsActivity extends MasterActivity implements TrackInterface {
    HttpThread httpThread = null;
    ListView mListViewNews;
    newsListAdapter mNewListAdapter;
    /**
     * Starts as an empty list so onCreated can read mLocalNewsList even when no saved file exists;
     * readNewsFromLocal swaps in a new object rather than filling this one.
     */
    NewsLocal mNewsList = new NewsLocal();

    @Override
    public void onCreated() {
        super.onCreated();
        CCSLog.d("CCS", "FinishDayActivity onCreate 1");
        stub = (ViewStub) findViewById(R.id.newsStub);
        inflated = stub.inflate();
        hideToolbarLine(toolbarLine1);
        setTitleDesc(getString(R.string.label_news));
        mListViewNews = (ListView) findViewById(R.id.list_View_news);

        // Reading is skipped when newslist.obj is missing, which leaves the empty initial list;
        // the size check below then leaves the ListView without any adapter.
        if (isNewsLocalListAvailable()) {
            readNewsFromLocal();
        }

        if (mNewsList != null && mNewsList.mLocalNewsList.size() > 0) {
            ArrayList<Object> listItems = new ArrayList<Object>();

            // newest first; entries without a valid date go last
            Collections.sort(mNewsList.mLocalNewsList, new Comparator<NewsInfo>() {
                @Override
                public int compare(NewsInfo lhs, NewsInfo rhs) {
                    // Empty dates sort after non-empty ones: an empty lhs against a set rhs
                    // returns 1, moving lhs down, and two empty dates compare equal.
                    if (TextUtils.isEmpty(lhs.DateUpload))
                        return TextUtils.isEmpty(rhs.DateUpload) ? 0 : 1;
                    if (TextUtils.isEmpty(rhs.DateUpload))
                        return -1;

                    // Month/day/year with a 12-hour clock and an AM/PM marker; the fixed US
                    // English locale keeps the marker parseable whatever the device locale is.
                    SimpleDateFormat uploadFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", new Locale("en", "US"));
                    Date lhsDate = null;
                    try {
                        lhsDate = uploadFormat.parse(lhs.DateUpload);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    Date rhsDate = null;
                    try {
                        rhsDate = uploadFormat.parse(rhs.DateUpload);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // A date that fails to parse is treated like an empty one and goes last, and
                    // two unparsable dates compare equal.
                    if (lhsDate == null || rhsDate == null)
                        return lhsDate == rhsDate ? 0 : (lhsDate == null ? 1 : -1);
                    // The arguments are reversed so the later date comes first, giving descending
                    // order.
                    return rhsDate.compareTo(lhsDate);
                }
            });

            // The header string is added only once, just before the first kept entry, so a list
            // whose entries are all filtered out gets neither a header nor any rows.
            boolean bTitleShown = false;
            for (int i = 0; i < mNewsList.mLocalNewsList.size(); i++) {
                NewsInfo news = mNewsList.mLocalNewsList.get(i);
                // Entries of type apk (a case-sensitive match) and entries whose FileName is
                // training in any case are not listed; Type and FileName must be non-null here.
                if (news.Type.compareTo("apk") == 0)
                    continue;
                if (news.FileName.equalsIgnoreCase("training"))  // exclude training item
                    continue;
                if (!bTitleShown) {
                    listItems.add("Canada Cartage News");
                    bTitleShown = true;
                }
                listItems.add(news);
            }

            mListViewNews.setAdapter(new NewsHeaderAdapter(this, listItems));
        }

        mListViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows are disabled by NewsHeaderAdapter.isEnabled, so clicks reach this
                // handler only for NewsInfo rows.
                NewsInfo newsItem = (NewsInfo) mListViewNews.getItemAtPosition(position);
                if (newsItem == null)
                    return;

                // Nothing happens if the downloaded file named by SavedFileName is not on disk.
                if (FileUtils.isFileExisted(newsItem.SavedFileName) == false)
                    return;

                // The item is marked read as soon as its file is found, before the viewer is
                // launched.
                Configuration.getInstance().setNewsRead(newsItem);

                // Type pdf in any case opens PDFActivity with the local path and the title; every
                // other type goes to PlayerActivity as a video.
                if (newsItem.Type.equalsIgnoreCase("pdf")) {
                    showPDFLocalFile(newsItem.SavedFileName, newsItem.Title);
                } else
                    playVideoLocalFile(newsItem.SavedFileName);

            }
        });
    }

    /**
     * Passes the full file path under videouri; PlayerActivity finishes at once if that file does
     * not exist.
     */
    private void playVideoLocalFile(String strFile) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("videouri", strFile);

        startActivity(intent);
    }

    /**
     * Resolves strFile against a video folder at the root of external storage and returns silently
     * when the file is absent, so PlayerActivity only receives existing paths.
     */
    private void playVideo(String strFile) {
        String strPath = Environment.getExternalStorageDirectory() + File.separator + "video" + File.separator;
        String path = strPath + strFile;

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("videouri", path);

        startActivity(intent);
    }

    /**
     * The pdfname extra makes PDFActivity load strFile from the app's assets rather than from
     * disk.
     */
    private void showPDF(String strFile) {
        Intent intent = new Intent(this, PDFActivity.class);
        intent.putExtra("pdfname", strFile);

        startActivity(intent);
    }

    /**
     * pdffilename is a filesystem path, and PDFActivity shows itemtitle in place of its default
     * title.
     */
    private void showPDFLocalFile(String strFile, String strTitle) {
        Intent intent = new Intent(this, PDFActivity.class);
        intent.putExtra("pdffilename", strFile);
        intent.putExtra("itemtitle", strTitle);

        startActivity(intent);
    }


    /**
     * Checks the same radius/news/newslist.obj path that readNewsFromLocal reads.
     */
    public boolean isNewsLocalListAvailable() {
        String strFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator + "news" + File.separator;
        return FileUtils.isFileExisted(strFolder + "newslist.obj");
    }

    /**
     * The current object is cleared before it is replaced. Afterwards mNewsList is never null: a
     * null read, or any exception including a failed cast to NewsLocal, yields an empty NewsLocal.
     */
    public void readNewsFromLocal() {
        CCSLog.d("CCS", "readNewsFromLocal");
        mNewsList.mLocalNewsList.clear();
        try {
            String strFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator + "news" + File.separator;
            Object obj = DataStorage.getObjectFromExtFile(strFolder + "newslist.obj");

            if (obj != null) {
                CCSLog.d("CCS", "readNewsFromLocal read data");
                mNewsList = (NewsLocal) obj;
            } else {
                CCSLog.d("CCS", "readNewsFromLocal read data is null");
                mNewsList = new NewsLocal();
            }
        } catch (Exception e) {
            mNewsList = new NewsLocal();
            CCSLog.d("CCS", "readNewsFromLocal exception:" + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Plain adapter bound straight to mNewsList.mLocalNewsList, showing one underlined title per
     * entry; unlike NewsHeaderAdapter it has no header rows.
     */
    public class newsListAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;

        public newsListAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mNewsList.mLocalNewsList.size();
        }

        public Object getItem(int position) {
            return mNewsList.mLocalNewsList.elementAt(position);
        }

        public String getString(int position) {
            LocationAddress gs = (LocationAddress) getItem(position);
            return gs.toString();
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row is reused as it is, and only its title text is rebound.
            if (v == null)
                v = mLayoutInflater.inflate(R.layout.row_news_item, null);

            NewsInfo record = (NewsInfo) getItem(position);
            TextView textView = (TextView) v.findViewById(R.id.text_view_news_item);
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textView.setText(record.Title);

            return v;
        }
    }

    /**
     * Adapter over a mixed list in which String items are section headers and NewsInfo items are
     * news rows; the list passed in is kept by reference.
     */
    public class NewsHeaderAdapter extends BaseAdapter {
        private static final int TYPE_NEWS = 0;
        private static final int TYPE_HEADER = 1;
        private LayoutInflater inflater;
        private ArrayList<Object> al;

        public NewsHeaderAdapter(Context context, ArrayList<Object> al) {
            super();
            this.al = al;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Two view types let the ListView recycle header rows and news rows separately, so getView
         * never receives a convertView built from the other layout.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return al.size();
        }

        @Override
        public Object getItem(int position) {
            return al.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Any item that is not a NewsInfo counts as a header, and getView then casts it to String.
         */
        @Override
        public int getItemViewType(int pos) {
            if (getItem(pos) instanceof NewsInfo) {
                return TYPE_NEWS;
            } else {
                return TYPE_HEADER;
            }
        }

        /**
         * Headers are not clickable, which keeps the activity's click handler from casting a
         * header string to NewsInfo.
         */
        @Override
        public boolean isEnabled(int pos) {
            if (getItemViewType(pos) == TYPE_HEADER) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            int type = getItemViewType(pos);
            switch (type) {
                case TYPE_NEWS:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.row_news_item, parent, false);
                    }

                    NewsInfo record = (NewsInfo) getItem(pos);
                    TextView textView = (TextView) convertView.findViewById(R.id.text_view_news_item);
                    // The underline flag is ORed in, so applying it again to a recycled row
                    // changes nothing.
                    textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    textView.setText(record.Title);
                    break;
                case TYPE_HEADER:
                    if (convertView == null) {
                        convertView = inflater.inflate(R.layout.row_news_header, parent, false);
                    }
                    TextView txtTitle = (TextView) convertView.findViewById(R.id.headerTitle);
                    txtTitle.setText((String) getItem(pos));
                    break;
            }

            return convertView;
        }
    }
}
