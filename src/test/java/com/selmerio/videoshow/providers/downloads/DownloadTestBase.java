/*
 * Builds the device the downloads tests run on: rows inserted as the app writes them, local HTTP
 * sources with scripted replies, and an observer that records row states and can hold writers.
 * Each Rows observer and each source server goes into mClose and is closed after the test. Tests
 * call savedAccount, build sources with source(...), insert rows with leftRow, and then poll
 * status or Rows.mHeld with idleUntil.
 */
package com.selmerio.videoshow.providers.downloads;

import android.app.ListActivity;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.selmerio.videoshow.VideoBox;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.host.AppTestBase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;

/**
 * The downloads tests' device: a signed-in account, the download rows as the app writes them, and
 * web sources the test controls.
 */
public abstract class DownloadTestBase extends AppTestBase
{
	protected static final String ACCOUNT = "ann@example.com";
	protected static final Uri DOWNLOADS = AndroidDatabaseHelper.DATABASE_URI;

	/**
	 * Observers and servers to close after each test, closed in the order they were added.
	 */
	private final List<AutoCloseable> mClose = new ArrayList<>();

	@After
	public void closeAll() throws Exception
	{
		for (AutoCloseable c : mClose)
		{
			c.close();
		}
	}

	/** A saved account the server knows, signed in at start. */
	protected void savedAccount() throws Exception
	{
		savedUser(ACCOUNT, "pw1");
	}

	/** The list of a tab, shown and holding rows. */
	protected ListView tabList(VideoBox vb, String tab) throws Exception
	{
		// Switches the tab, then waits up to 30 s for the list to show rows.
		vb.getTabHost().setCurrentTabByTag(tab);
		final ListView list = ((ListActivity) vb.getLocalActivityManager().getActivity(tab)).getListView();
		idleUntil(() -> list.getChildCount() > 0, 30000);
		return list;
	}

	protected static void touch(View v)
	{
		// A down and an up at (1,1) sharing one down time, the up 80 ms later, so the view gets a
		// short tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The row, or null when there is none. */
	protected static ContentValues row(long id)
	{
		// Queries the row URI for all columns and copies the first row into ContentValues.
		try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(DOWNLOADS, String.valueOf(id)), null, null, null, null))
		{
			if (!c.moveToFirst())
			{
				return null;
			}
			ContentValues v = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, v);
			return v;
		}
	}

	protected static int status(long id)
	{
		ContentValues v = row(id);
		// A missing row gives -1, so a poll for 200 on a deleted row never matches.
		return v == null ? -1 : v.getAsInteger("status");
	}

	/** A row whose download runs: its size is known. */
	protected static boolean running(ContentValues v)
	{
		Integer total = v.getAsInteger("total_bytes");
		// leftRow writes total_bytes 0, so a row counts as running only once status is 192 and a
		// positive size has been written.
		return v.getAsInteger("status") == 192 && total != null && total > 0;
	}

	protected static byte[] get(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return in.readAllBytes();
		}
	}

	protected static byte[] read(String path) throws Exception
	{
		return Files.readAllBytes(new File(path).toPath());
	}

	/**
	 * Every state of every row as it is written, read on the writing thread. Until release(), a
	 * writer other than the main thread that writes a state the hold matches waits there.
	 */
	protected class Rows extends ContentObserver implements AutoCloseable
	{
		/**
		 * Each row's new states in order; a state is added only when it differs from the last one
		 * recorded for that row.
		 */
		public final List<ContentValues> mStates = new CopyOnWriteArrayList<>();
		/** The held states, in the order their writers came. */
		public final List<ContentValues> mHeld = new CopyOnWriteArrayList<>();
		private final Predicate<ContentValues> mHold;
		/**
		 * Count 1: a single release() lets every held writer and every later one through.
		 */
		private final CountDownLatch mRelease = new CountDownLatch(1);

		public Rows(Predicate<ContentValues> hold)
		{
			super(null);
			mHold = hold;
			// Added to mClose, so the observer is released and unregistered after the test.
			app().getContentResolver().registerContentObserver(DOWNLOADS, true, this);
			mClose.add(this);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			ContentValues now = null;
			// The whole table is re-read on each change, and the lock keeps two writers from both
			// recording the same new state.
			synchronized (this)
			{
				try (Cursor c = app().getContentResolver().query(DOWNLOADS, null, null, null, "_id"))
				{
					while (c.moveToNext())
					{
						ContentValues v = new ContentValues();
						DatabaseUtils.cursorRowToContentValues(c, v);
						// Compared with that row's last recorded state; now ends as the last
						// changed row in _id order.
						if (!v.equals(last(v.getAsLong("_id"))))
						{
							mStates.add(v);
							now = v;
						}
					}
				}
			}
			// The hold is outside the lock so other writers can still record. The main thread is
			// never held, and a writer waits at most 30 s.
			if (now != null && mHold != null && mRelease.getCount() > 0 && Looper.myLooper() != Looper.getMainLooper() && mHold.test(now))
			{
				mHeld.add(now);
				try
				{
					mRelease.await(30, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			}
		}

		private ContentValues last(long id)
		{
			// Scans from the newest state back to find that row's last one.
			for (int i = mStates.size() - 1; i >= 0; i--)
			{
				if (mStates.get(i).getAsLong("_id") == id)
				{
					return mStates.get(i);
				}
			}
			return null;
		}

		public long heldId()
		{
			// The first held row's id; List.get throws when nothing has been held.
			return mHeld.get(0).getAsLong("_id");
		}

		/** The statuses row id went through, each once, in order. */
		public List<Integer> statuses(long id)
		{
			// Only adjacent repeats collapse: states 190, 192, 192, 193, 192, 200 give [190, 192,
			// 193, 192, 200].
			List<Integer> l = new ArrayList<>();
			for (ContentValues v : mStates)
			{
				Integer s = v.getAsInteger("status");
				if (v.getAsLong("_id") == id && (l.isEmpty() || !l.get(l.size() - 1).equals(s)))
				{
					l.add(s);
				}
			}
			return l;
		}

		public void release()
		{
			mRelease.countDown();
		}

		@Override
		public void close()
		{
			// Releases first so no writer stays blocked once the observer is gone.
			release();
			app().getContentResolver().unregisterContentObserver(this);
		}
	}

	/** A web server the test starts; each request gets the next reply, the last one repeats. */
	protected interface Reply
	{
		/**
		 * Writes the status and any body to the exchange; source() closes the exchange afterwards.
		 */
		void send(HttpExchange ex) throws Exception;
	}

	protected static Reply code(final int code)
	{
		// A length of -1 sends the status with no body.
		return ex -> ex.sendResponseHeaders(code, -1);
	}

	protected static Reply body(final byte[] data)
	{
		return ex -> {
			// Declares the exact length, then writes all the bytes.
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(data);
			}
		};
	}

	/** Requests each source answered, by its URL. */
	protected final Map<String, AtomicInteger> mHits = new ConcurrentHashMap<>();

	protected String source(String path, final Reply... replies) throws Exception
	{
		// Port 0 picks a free port, so each source gets its own server and URL.
		final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String url = "http://127.0.0.1:" + s.getAddress().getPort() + path;
		final AtomicInteger hits = new AtomicInteger();
		mHits.put(url, hits);
		s.createContext(path, ex -> {
			try
			{
				// Request k gets replies[min(k, n-1)]: with code(500) then body(x), the first
				// request gets 500 and every later one gets x.
				replies[Math.min(hits.getAndIncrement(), replies.length - 1)].send(ex);
			}
			catch (Exception e)
			{
				// The handler may throw only IOException, so other exceptions are wrapped.
				throw new IOException(e);
			}
			finally
			{
				// Closes the exchange even when the reply has already closed it, as cut does.
				ex.close();
			}
		});
		s.start();
		mClose.add(() -> s.stop(0));
		return url;
	}

	protected static byte[] bytes(int n, int seed)
	{
		byte[] b = new byte[n];
		// Seeded, so the same length and seed always give the same bytes.
		new Random(seed).nextBytes(b);
		return b;
	}

	/** A row the previous run left (as InBoxDBManager writes them): queued for the account. */
	protected long leftRow(String title, String uri)
	{
		return leftRow(ACCOUNT, 190, title, uri, null);
	}

	protected long leftRow(String account, int status, String title, String uri, String page)
	{
		ContentValues v = new ContentValues();
		v.put("page_uri", page);
		v.put("account", account);
		v.put("status", status);
		v.put("title", title);
		v.put("hint", title);
		v.put("uri", uri);
		v.put("duration", 5000);
		// total_bytes 0 keeps running() false until the downloader writes a size.
		v.put("total_bytes", 0);
		v.put("current_bytes", 0);
		v.put("visibility", 1);
		// Built from mServer's server name by replacing its "rest?" ending with a thumb path.
		v.put("thumb_uri", mServer.getServerName().replace("rest?", "thumb/yk001.jpg"));
		// The name comes from the title's hash, so rows with equal titles share a thumb path.
		v.put("thumb_path", Global.INBOX_THUMB_PATH + title.hashCode() + ".thp");
		v.put("notificationpackage", app().getPackageName());
		v.put("notificationclass", ArcDownloadReciever.class.getName());
		// The id is the last path segment of the inserted row's URI.
		return Long.parseLong(app().getContentResolver().insert(DOWNLOADS, v).getLastPathSegment());
	}
}
