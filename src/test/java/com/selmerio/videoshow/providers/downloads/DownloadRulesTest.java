/*
 * Exercises the downloads provider and its runner on the simulated device. It inserts, queries,
 * updates and deletes rows through the content resolver and checks which URIs observers hear. It
 * then watches queued rows go to done, with rows from leftRow, sources from source() and writers
 * held by Rows, so each test can see how many downloads run at once and which files they leave.
 */
package com.selmerio.videoshow.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.selmerio.videoshow.consts.Global;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the downloads rest on: the provider's table and row URIs, how ArcDownloadService runs
 * the rows, and the files DownloadThread makes of a row's sources.
 */
public class DownloadRulesTest extends DownloadTestBase
{
	/**
	 * Reads the title column of one row URI and returns null when the cursor is empty, as it is
	 * after the row is deleted.
	 */
	private static String title(Uri row)
	{
		try (Cursor c = app().getContentResolver().query(row, new String[] { "title" }, null, null, null))
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * The value goes in as its string form, so a status of 190 is put as the text "190".
	 */
	private static ContentValues values(String key, Object value)
	{
		ContentValues v = new ContentValues();
		v.put(key, value.toString());
		return v;
	}

	@Test
	public void providerServesTheTableAndEachRowAndTellsOfEveryChange() throws Exception
	{
		ContentResolver cr = app().getContentResolver();
		final List<Uri> changes = new ArrayList<>();
		// Registered on the table with descendants, so the observer hears table URIs and row URIs
		// alike.
		cr.registerContentObserver(DOWNLOADS, true, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange, Uri uri)
			{
				changes.add(uri);
			}
		});
		Uri a = cr.insert(DOWNLOADS, values("title", "a"));
		Uri b = cr.insert(DOWNLOADS, values("title", "b"));
		// Ids are consecutive: if a is the row .../5, b must be .../6.
		assertEquals(Uri.withAppendedPath(DOWNLOADS, String.valueOf(ContentUris.parseId(a) + 1)), b);
		assertEquals("a", title(a));
		// A selection on a row URI narrows that row rather than replacing it: row a, titled "a",
		// matches nothing for title "b".
		try (Cursor c = cr.query(a, null, "title = ?", new String[] { "b" }, null))
		{
			assertEquals(0, c.getCount());
		}

		assertEquals(1, cr.update(a, values("title", "a2"), null, null));
		assertEquals("b", title(b));
		// Queued again: the service, which stops when idle, is started.
		assertNull(shadowOf(app()).getNextStartedService());
		// Setting status 190 through the table URI with an _id selection queues row b again and
		// starts the service. The assertion before it shows that neither insert nor the title
		// update started it.
		assertEquals(1, cr.update(DOWNLOADS, values("status", 190), "_id = " + ContentUris.parseId(b), null));
		assertEquals(ArcDownloadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		assertEquals(1, cr.delete(DOWNLOADS, "_id = ?", new String[] { a.getLastPathSegment() }));
		assertEquals(1, cr.delete(b, null, null));
		assertNull(title(a));
		// Trace: the two inserts give a and b, the update of a gives a, the status update and the
		// first delete go through the table and give DOWNLOADS, and the row delete gives b.
		assertEquals(Arrays.asList(a, b, a, DOWNLOADS, DOWNLOADS, b), changes);
		try
		{
			// An insert into a row URI must throw IllegalArgumentException; fail() ends the test
			// if it returns instead.
			cr.insert(b, values("title", "c"));
			fail();
		}
		catch (IllegalArgumentException e)
		{
		}
	}

	@Test
	public void twoRowsOfTheAccountRunAtOnceAndTheNextWhenOneEnds() throws Exception
	{
		savedAccount();
		// Holds every writer, other than the main thread, that writes a running state until
		// release(), so running downloads can be counted.
		Rows rows = new Rows(DownloadTestBase::running);
		List<byte[]> clips = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < 3; i++)
		{
			// Seeds 0, 1 and 2 make the three clips differ in both length and content.
			clips.add(bytes(20000 + i, i));
			// The second was paused when the network went.
			ids.add(leftRow(ACCOUNT, i == 1 ? 193 : 190, "clip" + i, source("/c" + i, body(clips.get(i))), null));
		}
		// Two sources that must never be asked: one behind a row already at 200, one behind
		// another account's row.
		String done = source("/done", body(clips.get(0)));
		String other = source("/other", body(clips.get(0)));
		leftRow(ACCOUNT, 200, "done", done, null);
		long others = leftRow("bob@example.com", 190, "other", other, null);

		// After two are held, idling 1.5 s more shows that a third does not start while two run.
		idleUntil(() -> rows.mHeld.size() == 2, 30000);
		idle(1500);
		assertEquals(2, rows.mHeld.size());
		rows.release();
		for (int i = 0; i < 3; i++)
		{
			final long id = ids.get(i);
			// Each of the three rows, the paused one included, reaches 200, and its _data file
			// holds exactly the bytes its source sent.
			idleUntil(() -> status(id) == 200, 30000);
			assertArrayEquals(clips.get(i), read(row(id).getAsString("_data")));
		}
		assertEquals(190, status(others));
		// Zero hits means neither the finished row nor the other account's row was fetched.
		assertEquals(0, mHits.get(done).get() + mHits.get(other).get());
	}

	@Test
	public void aRowQueuedWhileTheServiceWindsDownStillRuns() throws Exception
	{
		savedAccount();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Rows rows = new Rows(DownloadTestBase::running);
		leftRow("first", source("/first", body(bytes(1000, 1))));
		// The first row is now running and its writer is held.
		idleUntil(() -> !rows.mHeld.isEmpty(), 30000);
		// Any notification: the service clears them all in the pass that finds nothing queued,
		// and stops after its pause.
		nm.notify(999, new Notification());
		rows.release();
		long end = System.currentTimeMillis() + 30000;
		// Polls every 5 ms and fails after 30 s if the notification is never cleared.
		while (shadowOf(nm).getNotification(999) != null)
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		// Queued after the idle pass cleared notification 999; the row must still reach 200.
		final long next = leftRow("next", source("/next", body(bytes(1000, 2))));
		idleUntil(() -> status(next) == 200, 30000);
	}

	/** Sends the head of data under the length of all of it, then closes. */
	private static Reply cut(final byte[] data)
	{
		// Content-Length promises the whole array but only half is written, e.g. 20000 declared
		// and 10000 sent, so the client gets a short body.
		return ex -> {
			ex.sendResponseHeaders(200, data.length);
			ex.getResponseBody().write(data, 0, data.length / 2);
			ex.close();
		};
	}

	@Test
	public void eachSegmentBecomesAFileAndABrokenSegmentLeavesNone() throws Exception
	{
		savedAccount();
		byte[] one = bytes(30000, 1);
		byte[] two = bytes(20000, 2);
		// A title with characters no file name holds, replaced as the InBox matches files to titles.
		final long ok = leftRow("Cats: 1/2", source("/one.mp4", body(one)) + Global.SEPRATOR + source("/two.mp4", body(two)));
		idleUntil(() -> status(ok) == 200, 30000);
		File dir = new File(Global.DOWNLOAD_PATH, ACCOUNT);
		// The title's ':' and '/' become '_', and each segment adds _1 or _2 with its source's
		// extension: "Cats: 1/2" gives "Cats_ 1_2_1.mp4".
		File first = new File(dir, "Cats_ 1_2_1.mp4");
		File second = new File(dir, "Cats_ 1_2_2.mp4");
		ContentValues done = row(ok);
		// _data lists the segment paths in order, joined by Global.SEPRATOR.
		assertEquals(first.getPath() + Global.SEPRATOR + second.getPath(), done.getAsString("_data"));
		assertEquals("2/2", done.getAsString("current_seg") + "/" + done.getAsString("total_seg"));
		assertArrayEquals(one, read(first.getPath()));
		assertArrayEquals(two, read(second.getPath()));

		// The same video again, its second part broken off: the new first part is not kept.
		final long broken = leftRow("Cats: 1/2", source("/one.mp4", body(one)) + Global.SEPRATOR + source("/two.mp4", cut(two)));
		// The row whose second part breaks ends at status 495 with no _data.
		idleUntil(() -> status(broken) == 495, 30000);
		assertNull(row(broken).get("_data"));
		// Only the two files of the first download remain, and the first still holds one's bytes.
		assertEquals(2, dir.list().length);
		assertArrayEquals(one, read(first.getPath()));
	}
}
