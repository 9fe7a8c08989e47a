package com.selmerio.videoshow.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules ArcDownloadService runs the rows by, driven through the provider as the app's
 * managers drive it.
 */
public class DownloadServiceTest extends DownloadTestBase
{
	@Test
	public void twoRowsOfTheAccountRunAtOnceAndTheNextWhenOneEnds() throws Exception
	{
		savedAccount();
		Rows rows = new Rows(DownloadTestBase::running);
		List<byte[]> clips = new ArrayList<>();
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < 3; i++)
		{
			clips.add(bytes(20000 + i, i));
			// The second was paused when the network went.
			ids.add(leftRow(ACCOUNT, i == 1 ? 193 : 190, "clip" + i, source("/c" + i, body(clips.get(i)))));
		}
		String done = source("/done", body(clips.get(0)));
		String other = source("/other", body(clips.get(0)));
		leftRow(ACCOUNT, 200, "done", done);
		long others = leftRow("bob@example.com", 190, "other", other);

		idleUntil(() -> rows.mHeld.size() == 2, 30000);
		idle(1500);
		assertEquals(2, rows.mHeld.size());
		rows.release();
		for (int i = 0; i < 3; i++)
		{
			final long id = ids.get(i);
			idleUntil(() -> status(id) == 200, 30000);
			assertArrayEquals(clips.get(i), read(row(id).getAsString("_data")));
		}
		assertEquals(190, status(others));
		assertEquals(0, mHits.get(done).get() + mHits.get(other).get());
	}

	@Test
	public void aRowQueuedWhileTheServiceWindsDownStillRuns() throws Exception
	{
		savedAccount();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Rows rows = new Rows(DownloadTestBase::running);
		leftRow("first", source("/first", body(bytes(1000, 1))));
		idleUntil(() -> !rows.mHeld.isEmpty(), 30000);
		// Any notification: the service clears them all in the pass that finds nothing queued,
		// and stops after its pause.
		nm.notify(999, new Notification());
		rows.release();
		long end = System.currentTimeMillis() + 30000;
		while (shadowOf(nm).getNotification(999) != null)
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		final long next = leftRow("next", source("/next", body(bytes(1000, 2))));
		idleUntil(() -> status(next) == 200, 30000);
	}
}
