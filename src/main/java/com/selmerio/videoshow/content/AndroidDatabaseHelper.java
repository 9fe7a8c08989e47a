/*
 * Defines the schema of the videoshow.db SQLite file, which holds a downloads table and a shares
 * table. SQLiteOpenHelper calls onCreate to create both tables the first time the file is opened,
 * and the constructor forces that by opening the file once. The column-name constants let callers
 * build queries against these tables. Three helper methods act on a connection the caller
 * supplies: onCreateTable and onDeleteTable create or drop a table with the search-table column
 * layout under any given name, and onQueryDBTable lists the table names recorded in sqlite_master.
 */
package com.selmerio.videoshow.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.selmerio.videoshow.log.Alog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class helps to perform create and upgrade database for download manager.
 */
public class AndroidDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Log tag registered with Alog and passed to every Alog call in this class.
     */
    public static final String TAG = Alog.registerMod(AndroidDatabaseHelper.class.getSimpleName());
    
    /**
     * Table names that are spliced into the CREATE statements below.
     */
    public static final String DOWNLOAD_TABLE_NAME = "downloads";
    public static final String SHARE_TABLE_NAME = "shares";

    /**
     * Column names shared by the two tables. For example, CURRENT_BYTES and DURATION appear in
     * both the downloads and the shares DDL.
     */
    public static final String _ID = "_id";
    public static final String STATUS = "status";
    public static final String TITLE = "title";
    public static final String LOCAL_PATH = "localpath";
    public static final String REMOTE_PATH = "remotepath";
    public static final String CURRENT_BYTES = "current_bytes";
    public static final String SDIONSERVER = "sdi_on_server";
    public static final String ACCOUNT = "account";
    public static final String THUMBNAILURI = "thumbnailuri";
    public static final String SHARE_SOURCE_DB_ID = "share_source_db_id";
    public static final String PLAY_URI = "play_uri"; // video play uri.
    public static final String SEND_TO = "send_to"; // account which the outbox item sent to.
    public static final String DURATION = "duration";
    public static final String MULTI_DURATION = "multi_duration";
    public static final String RESOLUTION = "resolution";
    public static final String CURRENT_SEG = "current_seg";
    public static final String TOTAL_SEG = "total_seg";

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
     * These columns appear only in the downloads DDL. WEBURI has the same text, "weburi", as
     * SEARCHTABLE_WEBURI.
     */
    public static final String PAGE_URI = "page_uri";
    public static final String THUMB_URI = "thumb_uri";
    public static final String THUMB_PATH = "thumb_path";
    public static final String RECEIVE_FROM = "receive_from";
    public static final String DOWNLOAD_DB_URI = "download_db_uri";
    public static final String VID_ON_SERVER = "vid_onserver";
    public static final String WEBURI = "weburi";

    /**
     * Holds only the parenthesised column list, not a full statement. onCreateTable appends it
     * directly after a caller-chosen table name, and its closing ");" completes that statement. ID
     * is an autoincrementing integer key, and the rest are TEXT columns except duration.
     */
    static final String SCHEMA_SEARCH_TABLE = "(" + SEARCHTABLE_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + SEARCHTABLE_TITLE + " TEXT, " + SEARCHTABLE_DURATION + " INTEGER, " + SEARCHTABLE_DESCRIPTION
            + " TEXT, " + SEARCHTABLE_SDI + " TEXT, " + SEARCHTABLE_THUMBNAILURI + " TEXT, " + SEARCHTABLE_THUMBNAILPATH + " TEXT," + SEARCHTABLE_URI
            + " TEXT," + SEARCHTABLE_UPLOADDATE + " TEXT," + SEARCHTABLE_UPLOADTIME + " TEXT," + SEARCHTABLE_WEBURI + " TEXT);";
    /**
     * Many downloads columns are written as plain literals with no matching constant, so renaming
     * one means editing this string and every query that uses it.
     */
    public static final String SHEMA_CREATE_INBOX_DOWNLOAD_DB =
            "CREATE TABLE " + DOWNLOAD_TABLE_NAME + "(" + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uri TEXT, "
                + "method INTEGER, "
                + "entity TEXT, "
                + "no_integrity BOOLEAN, "
                + "hint TEXT, "
                + "otaupdate BOOLEAN, "
                + "_data TEXT, "
                + "mimetype TEXT, "
                + "destination INTEGER, "
                + "no_system BOOLEAN, "
                + "visibility INTEGER, "
                + "control INTEGER, "
                + "status INTEGER, "
                + "numfailed INTEGER, "
                + "lastmod BIGINT, "
                + "notificationpackage TEXT, "
                + "notificationclass TEXT, "
                + "notificationextras TEXT, "
                + "cookiedata TEXT, "
                + "useragent TEXT, "
                + "referer TEXT, "
                + "total_bytes INTEGER, "
                + CURRENT_BYTES + " INTEGER, "
                + "etag TEXT, "
                + "uid INTEGER, "
                + "otheruid INTEGER, "
                + "title TEXT, "
                + "description TEXT, "
                + "scanned BOOLEAN, "
                + PAGE_URI + " TEXT, "
                + THUMB_URI + " TEXT, "
                + THUMB_PATH + " TEXT, "
                + RECEIVE_FROM + " TEXT, "
                + DOWNLOAD_DB_URI + " TEXT, "
                + DURATION + " INTEGER, "
                + MULTI_DURATION + " TEXT, "
                + RESOLUTION + " TEXT, "
                + SDIONSERVER + " TEXT, "
                + ACCOUNT + " TEXT, "
                + VID_ON_SERVER + " INTEGER,"
                + WEBURI + " TEXT, "
                + CURRENT_SEG + " INTEGER, "
                + TOTAL_SEG + " INTEGER);";

    /**
     * The shares table in this file has no flag column, unlike the shares table that
     * AndroidDatabaseShareHelper creates in its own file.
     */
    public static final String SHEMA_CREATE_OUTBOX_DOWNLOAD_DB =
            "CREATE TABLE " + SHARE_TABLE_NAME + "(" + _ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SHARE_SOURCE_DB_ID + " TEXT, "
                + TITLE + " TEXT, "
                + DURATION + " INTEGER, "
                + STATUS + " INTEGER, "
                + PLAY_URI + " TEXT, "
                + CURRENT_BYTES + " INTEGER, "
                + SEND_TO + " TEXT, "
                + ACCOUNT + " TEXT,"
                + LOCAL_PATH + " TEXT,"
                + REMOTE_PATH + " TEXT,"
                + THUMBNAILURI + " TEXT);";

    /**
     * File name under the app's database directory. Every helper built with this name opens the
     * same file.
     */
    public static final String DATABASE_NAME = "videoshow.db";

    public static final Uri DATABASE_URI = Uri.parse("content://videoshow/downloads");
    
    
    /**
     * Passed to the SQLiteOpenHelper constructor. Raising it makes SQLiteOpenHelper call onUpgrade
     * on files created under an older version.
     */
    public static final int DATABASE_VERSION = 1;


    /**
     * Opening the database here runs onCreate straight away if the file does not exist yet,
     * instead of waiting for the first query.
     */
    public AndroidDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // open once so the database is created right away
        SQLiteDatabase myDB = this.getReadableDatabase();
        // The connection is released right away. openReadableDB and openWritableDB reopen it
        // through the helper when it is needed.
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
     * Runs only when the file has no stored version yet, so editing these DDL strings has no
     * effect on databases that already exist.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SHEMA_CREATE_INBOX_DOWNLOAD_DB);

        db.execSQL(SHEMA_CREATE_OUTBOX_DOWNLOAD_DB);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        
    }
    /**
     * A null or empty name is ignored and nothing is run. Any other name is concatenated into the
     * SQL unchanged, so it must be a valid SQLite identifier. For example, "news" gives "CREATE
     * TABLE IF NOT EXISTS news(ID INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT, ...". Because of
     * IF NOT EXISTS, calling it again with the same name does nothing, and the caller keeps
     * ownership of db.
     */
    public void onCreateTable(SQLiteDatabase db,String strTableName)
    {
        Alog.i(TAG, "AndroidDatabaseHelper:[onCreateTable]");
        if(strTableName == null || strTableName.length() == 0)
        {
            return;
        }
        String strCreateTableSQL = "CREATE  TABLE IF NOT EXISTS " + strTableName + SCHEMA_SEARCH_TABLE;
        db.execSQL(strCreateTableSQL);
    }
    /**
     * A null or empty name is ignored. Because of IF EXISTS, dropping a table that is not there is
     * not an error.
     */
    public void onDeleteTable(SQLiteDatabase db,String strTableName)
    {
        Alog.i(TAG, "AndroidDatabaseHelper:[onDeleteTable]");
        if(strTableName == null || strTableName.length() == 0)
        {
            return;
        }
        String strDeleteTableSQL = "DROP TABLE IF EXISTS " + strTableName;
        db.execSQL(strDeleteTableSQL);
    }
    /**
     * Returns every table name recorded in sqlite_master. This includes SQLite's own tables, such
     * as sqlite_sequence, which appears once an AUTOINCREMENT table exists. The result is an empty
     * list when the cursor is null or has no rows.
     */
    public List<String> onQueryDBTable(SQLiteDatabase db)
    {
        List<String> lTableList = new ArrayList<String>();
        String[] columns = { "name" };
        // Filtering on type keeps indexes, views and triggers out of the list.
        String selection = "type=\"table\"";
        Alog.i(TAG, "AndroidDatabaseHelper:[onQueryTable]");
        Cursor cur = db.query("sqlite_master", columns, selection, null, null, null, null);
        if (cur == null)
        {
            Alog.e(TAG, "AndroidDatabaseHelper:[onQueryTable] fail to query the table sqlite_master");
        }
        else
        {
            // moveToFirst returns false when there are no rows, so the do-while loop runs only
            // when at least one row exists.
            if (cur.moveToFirst())
            {
                do
                {
                    lTableList.add(cur.getString(0));
                } while (cur.moveToNext());
                cur.close();
            }
        }
        
        return lTableList;
        
    }

}
