/*
 * Defines a third database file, videoboxshare.db, which holds only a shares table. This table has
 * the same columns as the shares table in AndroidDatabaseHelper plus an INTEGER flag column. The
 * constructor opens and closes the file once, so onCreate creates the table as soon as the helper
 * is built. onCreate builds its DDL from a local string rather than from the class constant.
 */
package com.selmerio.videoshow.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmerio.videoshow.log.Alog;

/**
 * This class helps to perform create and upgrade database for shares.
 */
public class AndroidDatabaseShareHelper extends SQLiteOpenHelper
{
    /**
     * Log tag registered with Alog under this class's simple name.
     */
    public static final String TAG = Alog.registerMod(AndroidDatabaseShareHelper.class.getSimpleName());
    
    public static final String SHARE_TABLE_NAME = "shares";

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
    public static final String RESOLUTION = "resolution";
    public static final String FLAG = "flag";
    /**
     * onCreate builds its own copy of this text instead of reading this constant. A schema change
     * has to be made in both places, or code that reads the constant will describe a different
     * table than the one created.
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
                + THUMBNAILURI + " TEXT, "
                + FLAG + " INTEGER);";

    /**
     * These column names do not appear in this file's shares DDL.
     */
    public static final String PAGE_URI = "page_uri";
    public static final String THUMB_URI = "thumb_uri";
    public static final String THUMB_PATH = "thumb_path";
    public static final String RECEIVE_FROM = "receive_from";
    public static final String DOWNLOAD_DB_URI = "download_db_uri";
    public static final String VID_ON_SERVER = "vid_onserver";

    public static final String DATABASE_NAME = "videoboxshare.db";


    
    /**
     * Passed to super. Existing files whose stored version is lower than this get onUpgrade called
     * on them.
     */
    public static final int DATABASE_VERSION = 1;


    /**
     * Forces the file and its shares table to be created at construction time, then releases the
     * connection.
     */
    public AndroidDatabaseShareHelper(Context context)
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

    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	// The text matches the class constant exactly, including the trailing flag INTEGER column.
    	String SHEMA_CREATE_OUTBOX_DOWNLOAD_DB =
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
                    + THUMBNAILURI + " TEXT, "
                    + FLAG + " INTEGER);";

        // Runs only when the file is first created, so a change to the columns reaches existing
        // installs only through onUpgrade.
        db.execSQL(SHEMA_CREATE_OUTBOX_DOWNLOAD_DB);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        
    }

}
