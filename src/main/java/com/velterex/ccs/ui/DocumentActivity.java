/*
 * Shows the news documents already stored on the device. A serialized NewsLocal is read from a
 * fixed file on external storage. Its entries are sorted newest first by upload date, apk entries
 * and those whose file name is "training" are dropped, and the rest are shown under one header
 * through NewsHeaderAdapter. Tapping an entry whose saved file exists marks it read in
 * Configuration. It then opens PDFActivity for pdf entries and PlayerActivity for any other type.
 * mNewsList is the shared state: readNewsFromLocal replaces it and the sort reorders its list in
 * place.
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

public class DocumentActivity extends MasterActivity implements TrackInterface {
    HttpThread httpThread = null;
    NewsLocal   mNewsList = new NewsLocal();
    ListView        mListViewNews;
    newsListAdapter mNewListAdapter;

    /**
     * Holds a mixed list of String headers and NewsInfo rows. Each row's type is decided by
     * instanceof, so anything that is not NewsInfo is drawn as a header.
     */
    public class NewsHeaderAdapter extends BaseAdapter
    {
        private ArrayList<Object>  newsArray;
        private LayoutInflater inflater;
        private static final int TYPE_NEWS = 0;
        private static final int TYPE_HEADER = 1;

        public NewsHeaderAdapter(Context context, ArrayList<Object> newsArray)
        {
            this.newsArray = newsArray;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount()
        {
            return newsArray.size();
        }

        public Object getItem(int i)
        {
            return newsArray.get(i);
        }

        public long getItemId(int i)
        {
            return i;
        }
        /**
         * Declaring two view types makes the ListView recycle header and news rows separately, so
         * a convertView always matches the type it is reused for.
         */
        public int getViewTypeCount() {
            return 2;
        }
        public int getItemViewType(int position) {
            Object object = getItem(position);
            return (object instanceof NewsInfo) ? TYPE_NEWS : TYPE_HEADER;
        }

        /**
         * Header rows are disabled, so item clicks only reach NewsInfo rows; the click handler
         * relies on this for its cast.
         */
        public boolean isEnabled(int position) {
            return getItemViewType(position) == TYPE_NEWS;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            int type = getItemViewType(position);

            // A view is inflated only when none is offered for reuse; the parent is passed for
            // layout parameters but the view is not attached here.
            if (rowView == null) {
                if (type == TYPE_NEWS) {
                    rowView = inflater.inflate(R.layout.row_news_item, parent, false);
                } else if (type == TYPE_HEADER) {
                    rowView = inflater.inflate(R.layout.row_news_header, parent, false);
                }
            }

            switch (type) {
                case TYPE_HEADER:
                    TextView header = (TextView) rowView.findViewById(R.id.headerTitle);
                    header.setText((String) getItem(position));
                    break;
                case TYPE_NEWS:
                    final NewsInfo feed = (NewsInfo) getItem(position);

                    TextView news_item = (TextView)rowView.findViewById(R.id.text_view_news_item);
                    // OR-ing the flag keeps the text view's existing paint flags and adds
                    // underlining.
                    news_item.setPaintFlags(news_item.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    news_item.setText(feed.Title);
                    break;
            }
            return rowView;
        }
    }

    /**
     * Flat adapter over mNewsList's list with plain news rows and no header; it reads mNewsList at
     * call time, so it follows replacements made by readNewsFromLocal.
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

        public long getItemId(int position) {
            return position;
        }
        public String getString(int position) {
            LocationAddress addr = (LocationAddress)getItem(position);
            return addr.toString();
        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;

            if (row == null) {
                row = mLayoutInflater.inflate(R.layout.row_news_item, null);
            }

            final NewsInfo feed = (NewsInfo) getItem(position);

            TextView news_item = (TextView)row.findViewById(R.id.text_view_news_item);
            news_item.setPaintFlags(news_item.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            news_item.setText(feed.Title);

            return row;
        }
    }

    public void onCreated() {
        super.onCreated();

        CCSLog.d("CCS", "FinishDayActivity onCreate 1");

        // inflate layout
        this.stub = (ViewStub) findViewById(R.id.newsStub);
        this.inflated = this.stub.inflate();

        hideToolbarLine(this.toolbarLine1);
        setTitleDesc(getString(R.string.label_news));

        mListViewNews = (ListView)findViewById(R.id.list_View_news);

        // When the file is absent, mNewsList stays the empty NewsLocal from construction and no
        // adapter is set.
        if (isNewsLocalListAvailable()) {
            readNewsFromLocal();
        }

        // readNewsFromLocal always leaves mNewsList non-null, so only the size test decides here.
        if (mNewsList != null && mNewsList.mLocalNewsList.size() > 0) {
            // newest first, all shown items under a single header
            ArrayList<Object> newsList = new ArrayList<Object>();
            boolean      bFirstPdf = false;

            // Entries with an empty upload date, or one that fails to parse, sort after every
            // dated entry. Two dated entries compare as date2 against date1, so the newer one
            // comes first. For example, if news1 is the later date, date2.compareTo(date1) is
            // negative and news1 stays ahead.
            Collections.sort(mNewsList.mLocalNewsList, new Comparator<NewsInfo>() {
                @Override
                public int compare(final NewsInfo news1, final NewsInfo news2) {
                    if (TextUtils.isEmpty(news1.DateUpload)) {
                        return TextUtils.isEmpty(news2.DateUpload) ? 0 : 1;
                    }
                    if (TextUtils.isEmpty(news2.DateUpload)) {
                        return -1;
                    }

                    // A fixed US English locale lets the AM/PM marker parse whatever the device
                    // language is. A new formatter is built for every comparison.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy hh:mm:ss a", new Locale("en","US"));
                    Date date1 = null;
                    Date date2 = null;
                    try {
                        date1 = simpleDateFormat.parse(news1.DateUpload);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    try {
                        date2 = simpleDateFormat.parse(news2.DateUpload);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // If exactly one date failed to parse, that entry goes last; if both failed,
                    // the pair counts as equal.
                    if (date1 == null || date2 == null) {
                        return date1 == date2 ? 0 : (date1 == null ? 1 : -1);
                    }
                    return date2.compareTo(date1);
                }
            });

            // Filtering runs after sorting, so the kept items remain newest first.
            for (int i=0; i<mNewsList.mLocalNewsList.size(); i++) {
                NewsInfo feed = mNewsList.mLocalNewsList.get(i);
                if (feed.Type.compareTo("apk") == 0)
                    continue;
                if (feed.FileName.equalsIgnoreCase("training"))
                    continue;
                // The header is added just before the first kept item. If every entry is filtered
                // out, the list stays empty and has no header.
                if (bFirstPdf == false){
                    newsList.add("Canada Cartage News");
                    bFirstPdf = true;
                }
                newsList.add(feed);
            }
            mListViewNews.setAdapter(new NewsHeaderAdapter(DocumentActivity.this, newsList));
        }

        mListViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Headers are disabled, so the item here is a NewsInfo from the header adapter.
                NewsInfo item = (NewsInfo)mListViewNews.getItemAtPosition(position);
                if (item == null) {
                    return;
                }
                // An entry whose downloaded file is missing does nothing and is not marked read.
                if(!FileUtils.isFileExisted(item.SavedFileName)) {
                    return;
                }
                // The entry is marked read before the viewer starts, even if that viewer later
                // fails.
                Configuration.getInstance().setNewsRead(item);

                // The type test ignores case; every type other than pdf is treated as a video.
                if (item.Type.equalsIgnoreCase("pdf")) {
                    showPDFLocalFile(item.SavedFileName, item.Title);
                } else {
                    playVideoLocalFile(item.SavedFileName);
                }
            }
        });

    }

    /**
     * Passes the stored path unchanged to PlayerActivity under the "videouri" key.
     */
    private void playVideoLocalFile(String fileName) {

        Intent intent=new Intent(this,PlayerActivity.class);
        intent.putExtra("videouri", fileName);
        startActivity(intent);

    }


    /**
     * Builds the path inside a "video" folder on external storage and returns silently if no file
     * is there.
     */
    private void playVideo(String fileName) {
        String videopath = Environment.getExternalStorageDirectory()
                + File.separator
                + "video" + File.separator;
        String strUrl = videopath + fileName;
        File file = new File(strUrl);
        if (!file.exists())
            return;

        Intent intent=new Intent(this,PlayerActivity.class);
        intent.putExtra("videouri", strUrl);
        startActivity(intent);
    }

    /**
     * Passes only a name under "pdfname", unlike showPDFLocalFile, which sends a full path under
     * "pdffilename" plus a title.
     */
    private void showPDF(String pdfName) {
        Intent intent = new Intent(this,PDFActivity.class);
        intent.putExtra("pdfname", pdfName);
        startActivity(intent);
    }

    private void showPDFLocalFile(String FileName, String Title) {
        Intent intent = new Intent(this,PDFActivity.class);
        intent.putExtra("pdffilename", FileName);
        intent.putExtra("itemtitle", Title);
        startActivity(intent);
    }

    /**
     * Checks the same fixed radius/news/newslist.obj path that readNewsFromLocal loads.
     */
    public boolean isNewsLocalListAvailable() {
        String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator + "news" + File.separator + "newslist.obj";
        return FileUtils.isFileExisted(fileName);
    }

    /**
     * The current list is cleared before loading. A null result or any exception falls back to a
     * fresh empty NewsLocal, so mNewsList is never null after this call.
     */
    public void readNewsFromLocal() {
        CCSLog.d("CCS", "readNewsFromLocal");
        mNewsList.mLocalNewsList.clear();
        try {
            String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "radius" + File.separator + "news" + File.separator + "newslist.obj";
            NewsLocal localNewsList = (NewsLocal) DataStorage.getObjectFromExtFile(fileName);
            if (localNewsList != null) {
                CCSLog.d("CCS", "readNewsFromLocal read data");
                mNewsList = localNewsList;
            } else {
                CCSLog.d("CCS", "readNewsFromLocal read data is null");
                mNewsList = new NewsLocal();
            }
        } catch (Exception e) {
            mNewsList = new NewsLocal();
            CCSLog.d("CCS", "readNewsFromLocal exception:"+e.toString());
            e.printStackTrace();
        }
    }
}
