/*
 * Manages a separate videoboxsearch.db file that starts with no fixed tables, because onCreate
 * creates nothing. Search tables are created, dropped and listed on demand by name, using the same
 * column list as AndroidDatabaseHelper's search layout. Unlike those helper methods,
 * onCreateTable, onDeleteTable and onQueryDBTable each close the connection they are given. A
 * caller therefore needs a new handle from openReadableDB or openWritableDB for each call. The
 * constructor opens and closes the file once so that it exists before any of these calls.
 */
package com.selmerio.videoshow.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmerio.videoshow.log.Alog;

import java.util.ArrayList;
import java.util.List;

public class AndroidDatabaseSearch extends SQLiteOpenHelper
{
    public static final String TAG = Alog.registerMod(AndroidDatabaseSearch.class.getSimpleName());
    /** Search database */
    static final String SEARCHTABLE_ID = "ID";
    static final String SEARCHTABLE_TITLE = "title";
    static final String SEARCHTABLE_DURATION = "duration";
    static final String SEARCHTABLE_DESCRIPTION = "description";
    static final String SEARCHTABLE_SDI = "sdi";
    static final String SEARCHTABLE_THUMBNAILURI = "thumbnailuri";
    static final String SEARCHTABLE_THUMBNAILPATH = "thumbnailpath";
    static final String SEARCHTABLE_URI = "uri";
    static final String SEARCHTABLE_UPLOADDATE = "uploaddate"; // upload date
    static final String SEARCHTABLE_UPLOADTIME = "uploadtime"; // upload time
    static final String SEARCHTABLE_WEBURI = "weburi";
    /**
     * Column list appended directly after the table name in onCreateTable. It must stay a
     * parenthesised list that ends with ");".
     */
    static final String SCHEMA_SEARCH_TABLE = "(" + SEARCHTABLE_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + SEARCHTABLE_TITLE + " TEXT, " + SEARCHTABLE_DURATION + " INTEGER, " + SEARCHTABLE_DESCRIPTION
            + " TEXT, " + SEARCHTABLE_SDI + " TEXT, " + SEARCHTABLE_THUMBNAILURI + " TEXT, " + SEARCHTABLE_THUMBNAILPATH + " TEXT," + SEARCHTABLE_URI
            + " TEXT," + SEARCHTABLE_UPLOADDATE + " TEXT," + SEARCHTABLE_UPLOADTIME + " TEXT," + SEARCHTABLE_WEBURI + " TEXT);";
    
    /**
     * A different file from videoshow.db, so tables created here are separate from the downloads
     * and shares tables.
     */
    public static final String DATABASE_NAME = "videoboxsearch.db";

    
    
    public static final int DATABASE_VERSION = 1;


    public AndroidDatabaseSearch(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // open once so the database is created right away
        SQLiteDatabase myDB = this.getReadableDatabase();
        myDB.close();
    }

    SQLiteDatabase openReadableDB()
    {
        return this.getReadableDatabase();
    }

    SQLiteDatabase openWritableDB()
    {
        return this.getWritableDatabase();
    }

    /**
     * Creating the file adds no user tables. Every search table comes from onCreateTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        
    }
    /**
     * For example, "cats" runs "CREATE  TABLE IF NOT EXISTS cats(ID INTEGER PRIMARY KEY
     * AUTOINCREMENT,...". A null or empty name returns early and leaves db open.
     */
    public void onCreateTable(SQLiteDatabase db,String strTableName)
    {
        Alog.i(TAG, "AndroidDatabaseSearch:[onCreateTable]");
        if(strTableName == null || strTableName.length() == 0)
        {
            return;
        }
        String strCreateTableSQL = "CREATE  TABLE IF NOT EXISTS " + strTableName + SCHEMA_SEARCH_TABLE;
        db.execSQL(strCreateTableSQL);
        // After this close the caller's handle can no longer be used for more statements.
        db.close();
    }
    public void onDeleteTable(SQLiteDatabase db,String strTableName)
    {
        Alog.i(TAG, "AndroidDatabaseSearch:[onDeleteTable]");
        if(strTableName == null || strTableName.length() == 0)
        {
            return;
        }
        String strDeleteTableSQL = "DROP TABLE IF EXISTS " + strTableName;
        db.execSQL(strDeleteTableSQL);
        // db is closed only when a drop was actually run. The early return for an empty name
        // leaves it open.
        db.close();
    }
    /**
     * Lists table names from sqlite_master the same way as AndroidDatabaseHelper.onQueryDBTable,
     * then closes db. It returns an empty list when there are no rows.
     */
    public List<String> onQueryDBTable(SQLiteDatabase db)
    {
        List<String> lTableList = new ArrayList<String>();
        String[] columns = { "name" };
        String selection = "type=\"table\"";
        Alog.i(TAG, "AndroidDatabaseSearch:[onQueryTable]");
        Cursor cur = db.query("sqlite_master", columns, selection, null, null, null, null);
        if (cur == null)
        {
            Alog.e(TAG, "AndroidDatabaseHelper:[onQueryTable] fail to query the table sqlite_master");
        }
        else
        {
            if (cur.moveToFirst())
            {
                do
                {
                    lTableList.add(cur.getString(0));
                } while (cur.moveToNext());
                cur.close();
            }
        }
        // Runs on both the null-cursor path and the success path, so db is always closed when this
        // method returns.
        db.close();
        return lTableList;
        
    }

}
