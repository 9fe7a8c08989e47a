package com.selmerio.videoshow.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore.Video.Media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host support, a stand-in for the device's media store: Robolectric has no media provider, and
 * its MediaScannerConnection never scans. Provider indexes videos in the external video table the
 * app reads; Scanner scans the files it is given (a folder: every video below it) into that table,
 * with the duration read from the MP4 header, then calls the app back as the platform does.
 */
public class MediaStoreHost
{
	public static class Provider extends ContentProvider
	{
		private SQLiteOpenHelper mHelper;

		/** The store's video thumbnails: one plain picture for every video, as the host decodes no frames. */
		@Override
		public boolean onCreate()
		{
			ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(96, 96, Bitmap.Config.RGB_565));
			mHelper = new SQLiteOpenHelper(getContext(), "media-host.db", null, 1)
			{
				@Override
				public void onCreate(SQLiteDatabase db)
				{
					db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
							+ " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, duration INTEGER,"
							+ " resolution TEXT, description TEXT, date_added INTEGER, bucket_id TEXT,"
							+ " bucket_display_name TEXT, mini_thumb_magic INTEGER)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
				{
				}
			};
			return true;
		}

		private static String where(Uri uri, String selection)
		{
			if (uri.getPathSegments().size() > 3)
			{
				String id = "_id = " + ContentUris.parseId(uri);
				return selection == null ? id : "(" + selection + ") AND " + id;
			}
			return selection;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort)
		{
			Cursor c = mHelper.getReadableDatabase().query("video", projection, where(uri, selection), args, null, null, sort);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}

		/** A file scanned again keeps its row and its id, as in the platform's media store. */
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			SQLiteDatabase db = mHelper.getWritableDatabase();
			long id = db.insertWithOnConflict("video", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (id < 0)
			{
				String[] data = { values.getAsString(Media.DATA) };
				db.update("video", values, Media.DATA + " = ?", data);
				id = DatabaseUtils.longForQuery(db, "SELECT _id FROM video WHERE " + Media.DATA + " = ?", data);
			}
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			int n = mHelper.getWritableDatabase().update("video", values, where(uri, selection), args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			int n = mHelper.getWritableDatabase().delete("video", where(uri, selection), args);
			getContext().getContentResolver().notifyChange(uri, null);
			return n;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}
	}

	@Implements(MediaScannerConnection.class)
	public static class Scanner
	{
		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback)
		{
			for (String path : paths)
			{
				File f = new File(path);
				Uri uri = f.isDirectory() ? scanFolder(context, f) : scan(context, f);
				if (callback != null)
				{
					callback.onScanCompleted(path, uri);
				}
			}
		}

		private static Uri scanFolder(Context context, File dir)
		{
			File[] children = dir.listFiles();
			if (children != null)
			{
				for (File c : children)
				{
					if (c.isDirectory())
					{
						scanFolder(context, c);
					}
					else
					{
						scan(context, c);
					}
				}
			}
			return null;
		}

		/** Indexes one video file; anything else, or a file that is gone, leaves no row. */
		private static Uri scan(Context context, File f)
		{
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
			if (!f.isFile() || !(ext.equals("mp4") || ext.equals("3gp")))
			{
				return null;
			}
			ContentValues v = new ContentValues();
			String parent = f.getParentFile().getPath();
			v.put(Media.DATA, f.getPath());
			v.put(Media.DISPLAY_NAME, name);
			v.put(Media.TITLE, name.substring(0, dot));
			v.put(Media.SIZE, f.length());
			v.put(Media.MIME_TYPE, "video/" + (ext.equals("3gp") ? "3gpp" : ext));
			v.put(Media.DURATION, durationMs(f));
			v.put(Media.DATE_ADDED, f.lastModified() / 1000);
			v.put(Media.BUCKET_ID, String.valueOf(parent.toLowerCase().hashCode()));
			v.put(Media.BUCKET_DISPLAY_NAME, f.getParentFile().getName());
			return context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
		}

		/** The duration an MP4's moov/mvhd box gives, in ms; 0 when there is none. */
		static long durationMs(File f)
		{
			try (DataInputStream in = new DataInputStream(new FileInputStream(f)))
			{
				long left = f.length();
				while (left >= 8)
				{
					long size = in.readInt() & 0xffffffffL;
					int type = in.readInt();
					if (size < 8)
					{
						break;
					}
					if (type == 0x6d6f6f76)		// moov: look inside
					{
						left = size - 8;
						continue;
					}
					if (type == 0x6d766864)		// mvhd
					{
						int version = in.readInt() >>> 24;
						in.skipBytes(version == 1 ? 16 : 8);
						long timescale = in.readInt() & 0xffffffffL;
						long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
						return timescale == 0 ? 0 : duration * 1000 / timescale;
					}
					in.skipBytes((int) (size - 8));
					left -= size;
				}
			}
			catch (IOException e)
			{
				// not an MP4 the host can read: no duration
			}
			return 0;
		}
	}
}
