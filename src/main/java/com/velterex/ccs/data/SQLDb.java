/*
 * Reads the bundled ccs.db.sql asset into a version number and a list of SQL statements, then
 * opens the SQLite database ccs.db at that version through a nested SQLiteOpenHelper that runs the
 * statements when the file is first created. The constructor must call readSql before
 * openDatabase, because readSql sets mDBVersion, which the helper is built with. If the helper
 * reports an upgrade or downgrade, openDatabase deletes the file and opens a fresh helper, so the
 * schema is always rebuilt from the asset and old rows are discarded. query, insert and update
 * wrap the open handle, log, report SQLiteException through UiUtils.sendEmail and return null or 0
 * instead of throwing, while execSQL lets errors propagate.
 */
package com.velterex.ccs.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.velterex.ccs.ui.UiUtils;
import com.velterex.ccs.util.CCSLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SQLDb {

    /**
     * Runs the statement list on creation and only flags version changes, leaving openDatabase to
     * rebuild the file.
     */
    class SQLDbHelper extends SQLiteOpenHelper {
        Context mContext;
        private ArrayList<String> mLstSql;
        private SQLiteDatabase mDB;
        /**
         * Set by onUpgrade or onDowngrade during getWritableDatabase; openDatabase reads it right
         * after opening to decide whether to delete and recreate.
         */
        public boolean RequireUpdate = false;

        public SQLDbHelper(Context context, int DBVersion, ArrayList<String> lstSql) {

            super(context, DATABASE_NAME, null, DBVersion);
            this.mContext = context;
            this.mLstSql = lstSql;
            CCSLog.d("CCS",
                    "SQLDb: SQLDbHelper: " + DATABASE_NAME);
        }

        public void DeleteDB() {

            // Closes before deleting so no open handle keeps the file in use; afterwards this
            // helper must not be used again, which is why openDatabase builds a new one.
            close();
            mContext.deleteDatabase(DATABASE_NAME);

            CCSLog.d("CCS",
                    "SQLDb: SQLDbHelper: db delete OK");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            CCSLog.d("CCS",
                    "SQLDb: onCreate: " + DATABASE_NAME + " begin...");
            try {

                // Statements run in the asset's order, so a table must be created before any
                // statement that refers to it.
                for (String sql : mLstSql) {
                    CCSLog.d("CCS",
                            "SQLDb: onCreate: exec: " + sql);
                    db.execSQL(sql);
                    CCSLog.d("CCS",
                            "SQLDb: onCreate: exec: OK");
                }

            } catch (SQLiteException e) {
                // The exception is swallowed, so statements after the failing one are skipped and
                // the helper still treats creation as finished at the new version.
                CCSLog.d("CCS",
                        "SQLDb: onCreate: error: " + e.getMessage());
                e.printStackTrace();
                UiUtils.sendEmail("Error information : SQLiteException onCreate");
            }

            CCSLog.d("CCS",
                    "SQLDb: onCreate: " + DATABASE_NAME + " OK");
        }

        @Override
        public void onOpen(SQLiteDatabase db) {

            CCSLog.d("CCS",
                    "SQLDb: onOpen: " + DATABASE_NAME);
            mDB = db;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            CCSLog.d("CCS", "SQLDb: onUpgrade: from v."
                    + oldVersion + " to v." + newVersion);
            // No schema change is made here; the stored version is still moved to newVersion, but
            // openDatabase deletes the file anyway.
            RequireUpdate = true;
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            CCSLog.d("CCS", "SQLDb: onDowngrade: "
                    + DATABASE_NAME);
            // Overriding this keeps SQLiteOpenHelper's default downgrade handling, which throws,
            // from running, so an older asset also leads to a rebuild.
            RequireUpdate = true;
        }

    }

    private Context mContext;
    private static final String DATABASE_NAME = "ccs.db";

    /**
     * Stays null if openDatabase fails, so query, insert, update and execSQL may only be used
     * after a successful open.
     */
    private SQLiteDatabase db = null;

    private SQLDbHelper mDBHelper = null;
    private Object dbLock = new Object();

    /**
     * Taken from the asset header by readSql and stays 0 if the header is missing;
     * SQLiteOpenHelper only accepts versions of 1 or more.
     */
    private int mDBVersion = 0;

    public SQLDb(Context context) {

        CCSLog.d("CCS", "SQLDb: " + DATABASE_NAME);

        mContext = context;
        ArrayList<String> lstSql = readSql();

        openDatabase(lstSql);
    }

    public Cursor query(String sql, String[] param) {

        CCSLog.d("CCS",
                "SQLDb: query: " + sql);

        try {
            // Each ? in sql is bound, in order, to the matching entry of param; the caller must
            // close the returned cursor and must check for null, which means the query failed.
            return db.rawQuery(sql, param);

        } catch (SQLiteException e) {
            CCSLog.d("CCS",
                    "SQLDb: query: error: " + e.getMessage());
            e.printStackTrace();
            UiUtils.sendEmail("Error information : SQLDbHelper query");
        }
        return null;
    }

    public Cursor query(String sql) {

        CCSLog.d("CCS",
                "SQLDb: query: " + sql);

        try {
            // Same as the bound form but with no arguments, so sql must contain no ? placeholders.
            return db.rawQuery(sql, null);

        } catch (SQLiteException e) {
            CCSLog.d("CCS",
                    "SQLDb: query: error: " + e.getMessage());
            e.printStackTrace();
            UiUtils.sendEmail("Error information : SQLDbHelper query");
        }
        return null;
    }

    public void execSQL(String sql) {

        // Unlike the other wrappers this does not catch anything, so a bad statement throws to the
        // caller.
        db.execSQL(sql);

    }

    public long insert(String table, ContentValues cv) {

        CCSLog.d("CCS",
                "SQLDb: insert: " + table);

        try {

            // SQLiteDatabase.insert returns the new row id or -1 on a failed insert; the 0 below
            // is returned only when a SQLiteException escapes it.
            return db.insert(table, null, cv);

        } catch (SQLiteException e) {
            CCSLog.d("CCS",
                    "SQLDb: insert: error: " + e.getMessage());
            e.printStackTrace();
            UiUtils.sendEmail("Error information : SQLDbHelper insert");
        }

        return 0;
    }

    public int update(String table, ContentValues cv, String where,
                      String[] param) {

        CCSLog.d("CCS",
                "SQLDb: update: " + table);

        try {
            // Returns the number of rows changed, so the 0 returned on error cannot be told apart
            // from a where clause that matched nothing.
            return db.update(table, cv, where, param);

        } catch (SQLiteException e) {
            CCSLog.d("CCS",
                    "SQLDb: update: error: " + e.getMessage());
            e.printStackTrace();
            UiUtils.sendEmail("Error information : SQLDbHelper update");
        }
        return 0;
    }

    private void openDatabase(ArrayList<String> lstSql) {
        try {


            // getWritableDatabase below creates the file or compares its stored version with
            // mDBVersion, which triggers onCreate, onUpgrade or onDowngrade on this helper.
            mDBHelper = new SQLDbHelper(mContext, mDBVersion, lstSql);
            // Open database
            db = mDBHelper.getWritableDatabase();

            if (mDBHelper.RequireUpdate) {
                CCSLog.d("CCS",
                        "dbSql: require update db");

                // Closes the first helper and deletes its file, so the second one creates the
                // database anew from the SQL.
                mDBHelper.DeleteDB();

                // The same version and statements are reused, and since the file was just deleted,
                // opening runs onCreate again. Example: a file at version 3 with an asset saying 4
                // gets flagged, deleted and recreated at 4.
                mDBHelper = new SQLDbHelper(mContext, mDBVersion, lstSql);
                // Open database
                db = mDBHelper.getWritableDatabase();
            }

            CCSLog.d("CCS",
                    "dbSql: v." + db.getVersion() + " path: " + db.getPath());


        } catch (SQLiteException e) {
            CCSLog.d("CCS",
                    "SQLDb: openDatabase: error: " + e.getMessage());
            e.printStackTrace();
            UiUtils.sendEmail("Error information : SQLDbHelper openDatabase");
        }
    }

    private ArrayList<String> readSql() {

        ArrayList<String> lstSql = new ArrayList<String>();

        try {
            // Load up the ccs.db.sql file (SQL statements) and create the
            // database from it
            InputStream in = mContext.getAssets().open("ccs.db.sql");
            CCSLog.d("CCS",
                    "readSql: ccs.db.sql available=" + in.available());

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are rejoined with newlines, and statements are split only on ';', so no
            // statement may contain a semicolon of its own, such as in a string literal or trigger
            // body.
            while ((line = reader.readLine()) != null) {            //read all SQL sentences
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }

            // Split up the ccs.db.sql file so that each SQL statement can be
            // processed by SQLDbHelper.onCreate separately.
            String[] temp = sb.toString().split(";");
            if (temp.length > 0) {

                // first get mDBVersion
                String[] str = temp[0].split("=");
                if (str.length == 2) {
                    mDBVersion = Integer.parseInt(str[1]);
                }

                // remaining is a SQL statement
                for (int ix = 1; ix < temp.length; ++ix) {
                    // Trimming removes the newlines left around each statement, and empty chunks,
                    // such as blank text between two semicolons, are dropped.
                    String s = temp[ix].trim();
                    if (s.length() != 0) {
                        lstSql.add(s);
                    }
                }
            }

            CCSLog.d("CCS",
                    "readSql: mDBVersion=" + mDBVersion);


        } catch (IOException e) {
            CCSLog.d("CCS",
                    "SQLDb: readSql: error: " + e.getMessage());
            e.printStackTrace();
            UiUtils.sendEmail("Error information : SQLDbHelper readSql");
        }

        // On an IOException this may be empty with mDBVersion still 0, and onCreate then creates
        // nothing.
        return lstSql;
    }
}
