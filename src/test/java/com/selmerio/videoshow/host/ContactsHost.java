package com.selmerio.videoshow.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Host support, a stand-in for the device's address book: Robolectric has no contacts provider.
 * It keeps the contact methods (e-mail addresses with their person's name) that ShareTo reads
 * through android.provider.Contacts.ContactMethods; a test adds them as the user's contacts app would.
 */
public class ContactsHost extends ContentProvider
{
	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), "contacts-host.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
						+ " kind INTEGER, type INTEGER, data TEXT, name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		return mHelper.getReadableDatabase().query("contact_methods", projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert("contact_methods", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
