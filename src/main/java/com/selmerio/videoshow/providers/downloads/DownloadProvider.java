/*
 * Content provider for the downloads table of AndroidDatabaseHelper. Query, update and delete
 * accept both the table URI and a row URI; for a row URI, getWhere and getWhereArgs add an id
 * condition ahead of the caller's own selection. Insert accepts only the table URI.
 */
package com.selmerio.videoshow.providers.downloads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.log.Alog;

/**
 * Serves content://videoshow/downloads (the table) and content://videoshow/downloads/<id> (one row)
 * from AndroidDatabaseHelper's downloads table. Every change is notified, which is how
 * ArcDownloadService notices new and changed rows; a row put into 190..193 also starts the
 * service, as it stops itself when no row is queued.
 */
public class DownloadProvider extends ContentProvider {
	public static final String TAG = Alog.registerMod("DownloadProvider");

	private static final int DOWNLOADS = 1;
	private static final int DOWNLOADS_ID = 2;
	private static final UriMatcher s_uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		s_uriMatcher.addURI("videoshow", "downloads", DOWNLOADS);
		// "#" matches only a numeric segment, so a non-numeric id is an unknown URI and getWhere
		// throws.
		s_uriMatcher.addURI("videoshow", "downloads/#", DOWNLOADS_ID);
	}

	private AndroidDatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new AndroidDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		return db.query(AndroidDatabaseHelper.DOWNLOAD_TABLE_NAME, projection, getWhere(uri, selection),
				getWhereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (s_uriMatcher.match(uri) != DOWNLOADS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(AndroidDatabaseHelper.DOWNLOAD_TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, and then there is no notification and no
		// service start.
		if (rowId < 0) {
			Alog.e(TAG, "insert failed: " + values);
			return null;
		}
		// The notified row URI is built from DATABASE_URI, not from the uri passed in.
		Uri rowUri = ContentUris.withAppendedId(AndroidDatabaseHelper.DATABASE_URI, rowId);
		getContext().getContentResolver().notifyChange(rowUri, null);
		startServiceIfQueued(values);
		return rowUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.update(AndroidDatabaseHelper.DOWNLOAD_TABLE_NAME, values, getWhere(uri, selection),
				getWhereArgs(uri, selectionArgs));
		// An update that matches no row neither notifies nor starts the service.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			// The start depends only on the written values, not on which rows matched.
			startServiceIfQueued(values);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(AndroidDatabaseHelper.DOWNLOAD_TABLE_NAME, getWhere(uri, selection),
				getWhereArgs(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	/**
	 * The caller's selection, behind "_id = ?" for a row URI.
	 */
	private static String getWhere(Uri uri, String selection) {
		int match = s_uriMatcher.match(uri);
		if (match == DOWNLOADS) {
			return selection;
		}
		if (match != DOWNLOADS_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selection == null || selection.length() == 0) {
			return "_id = ?";
		}
		// The parentheses stop an OR in the caller's selection from escaping the id test. For
		// example, "status = 190 OR status = 192" becomes "_id = ? AND (status = 190 OR status =
		// 192)".
		return "_id = ? AND (" + selection + ")";
	}

	/**
	 * The caller's arguments, behind the row id for a row URI.
	 */
	private static String[] getWhereArgs(Uri uri, String[] selectionArgs) {
		// An unknown URI also passes through here. getWhere, evaluated first in each call's
		// argument list, has already thrown for it.
		if (s_uriMatcher.match(uri) != DOWNLOADS_ID) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		// For downloads/42 the path segments are ["downloads", "42"], so "42" binds the leading
		// "_id = ?" and the caller's arguments follow it.
		args[0] = uri.getPathSegments().get(1);
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	/**
	 * Starts ArcDownloadService when the values put a row into 190..193 (pending to paused).
	 */
	private void startServiceIfQueued(ContentValues values) {
		// This is null when "status" is absent, as in progress-only updates, or when it cannot be
		// converted to an integer, so no service is started.
		Integer status = values.getAsInteger("status");
		if (status != null && status >= 190 && status <= 193) {
			getContext().startService(new Intent(getContext(), ArcDownloadService.class));
		}
	}
}
