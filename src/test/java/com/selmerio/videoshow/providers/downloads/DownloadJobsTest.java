package com.selmerio.videoshow.providers.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.R;
import com.selmerio.videoshow.VideoBox;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadJobsTest extends DownloadTestBase
{
	private static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Notification notification(long id)
	{
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification((int) id);
	}

	@Test
	public void onlineRowDownloadEndsAsAFileInTheInBox() throws Exception
	{
		savedAccount();
		VideoBox vb = this.<VideoBox>launchSignedIn().get();
		ListView online = tabList(vb, VideoBox.TAB_ONLINE);
		// The thread waits at its last progress write until the ongoing notification shows it.
		final Rows rows = new Rows(v -> running(v) && v.getAsInteger("current_bytes").equals(v.getAsInteger("total_bytes")));
		touch(online.getChildAt(0).findViewById(R.id.iv_download));

		idleUntil(() -> !rows.mHeld.isEmpty() && notification(rows.heldId()) != null
				&& "100%".equals(text(notification(rows.heldId()).contentView.apply(app(), null), R.id.progress_text)), 30000);
		final long id = rows.heldId();
		assertEquals("Cat in the morning", text(notification(id).contentView.apply(app(), null), R.id.title));
		rows.release();
		// The row's writer reports each change after writing it, so the observer has seen 200 last.
		idleUntil(() -> rows.statuses(id).contains(200), 30000);

		assertEquals(Arrays.asList(190, 192, 200), rows.statuses(id));
		ContentValues done = row(id);
		assertArrayEquals(get(done.getAsString("uri")), read(done.getAsString("_data")));
		// Done, with the InBox never opened: the Online row offers to download again, not to cancel.
		idleUntil(() -> {
			online.getChildAt(0).performLongClick();
			return "Download".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getItem(1).toString());
		}, 10000);

		final ListView inbox = tabList(vb, VideoBox.TAB_INBOX);
		idleUntil(() -> vb.getString(R.string.str_downloaded).equals(text(inbox.getChildAt(0), R.id.tv_status)), 30000);
		assertEquals("Cat in the morning", text(inbox.getChildAt(0), R.id.tv_name));
	}

	@Test
	public void touchingARunningRowAgainCancelsItAndDropsThePartFile() throws Exception
	{
		savedAccount();
		VideoBox vb = this.<VideoBox>launchSignedIn().get();
		final ListView online = tabList(vb, VideoBox.TAB_ONLINE);
		// The thread waits at its first progress write, its file begun, until the test lets it go.
		final Rows rows = new Rows(DownloadTestBase::running);
		touch(online.getChildAt(0).findViewById(R.id.iv_download));
		// Running: the server has taken the item (its vid), and the button turns to cancel.
		idleUntil(() -> !rows.mHeld.isEmpty() && row(rows.heldId()).get("vid_onserver") != null, 30000);
		final long id = rows.heldId();
		final File part = new File(Global.DOWNLOAD_PATH + "/" + ACCOUNT, "Cat in the morning.mp4");
		assertTrue(part.exists());

		touch(online.getChildAt(0).findViewById(R.id.iv_download));
		assertNull(row(id));
		rows.release();
		idleUntil(() -> !part.exists(), 30000);
		assertEquals(Arrays.asList(190, 192), rows.statuses(id));
	}

	@Test
	public void itemsLeftWithoutAPlayUriAskTheServerForItAtStart() throws Exception
	{
		savedAccount();
		String page = mServer.getServerName().replace("rest?", "page/yk002");
		final long known = leftRow(ACCOUNT, 190, "Cat at night", null, page);
		final long unknown = leftRow(ACCOUNT, 190, "Gone", null, page.replace("yk002", "gone"));
		launch();
		idleUntil(() -> status(known) == 200 && status(unknown) == 500, 30000);
		ContentValues done = row(known);
		String reply = serverCall("video.getSource", "uri", page);
		assertEquals(reply.replaceAll(".*<videoSource>(.*)</videoSource>.*", "$1"), done.getAsString("uri"));
		assertArrayEquals(get(done.getAsString("uri")), read(done.getAsString("_data")));
	}

	@Test
	public void aFullCardStopsTheDownloadWithItsMessage() throws Exception
	{
		savedAccount();
		// The card holding the download folder: 400 KB with one free block, less than the video.
		ShadowStatFs.registerStats(Global.DOWNLOAD_PATH, 100, 1, 1);
		VideoBox vb = this.<VideoBox>launchSignedIn().get();
		ListView online = tabList(vb, VideoBox.TAB_ONLINE);
		Rows rows = new Rows(null);
		touch(online.getChildAt(0).findViewById(R.id.iv_download));
		idleUntil(() -> ShadowToast.showedToast(vb.getString(R.string.str_download_sdcard_full)), 30000);
		long id = rows.mStates.get(0).getAsLong("_id");
		assertEquals(497, status(id));
		assertEquals(0, new File(Global.DOWNLOAD_PATH + "/" + ACCOUNT).list().length);
	}

	/** Long-presses the row and picks the context menu item with this title. */
	private static void menu(ListView list, int pos, String title)
	{
		list.getChildAt(pos).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(d).getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (title.equals(items.getItem(i).toString()))
			{
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void aSourceGoneMarksTheItemFailedAndReDownloadFetchesItAgain() throws Exception
	{
		savedAccount();
		byte[] clip = bytes(50000, 7);
		final CountDownLatch rest = new CountDownLatch(1);
		// Gone at first; then the head of the clip at once and the rest when the test lets it go.
		String src = source("/v/clip.mp4", code(404), ex -> {
			ex.sendResponseHeaders(200, clip.length);
			ex.getResponseBody().write(clip, 0, clip.length / 2);
			ex.getResponseBody().flush();
			rest.await(30, TimeUnit.SECONDS);
			ex.getResponseBody().write(clip, clip.length / 2, clip.length - clip.length / 2);
		});
		// Left queued by the previous run; its source has gone when the download starts.
		final long id = leftRow("Clip", src);
		VideoBox vb = (VideoBox) launch().get();
		ITask task = InBoxVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey((int) id), ITask.TASK_TYPE.DOWNLOAD);
		idleUntil(() -> status(id) == 404, 30000);
		idleUntil(() -> task.getResultCode() == ITaskCallback.TASKRESULT.FAIL, 30000);
		Intent error = shadowOf(app()).getBroadcastIntents().stream()
				.filter(i -> "com.selmerio.videoshow.intent.action.DOWNLOAD_ERROR".equals(i.getAction())).findFirst().get();
		assertEquals(404, error.getIntExtra("errorCode", 0));
		assertEquals(id, ContentUris.parseId(error.getData()));

		final ListView inbox = tabList(vb, VideoBox.TAB_INBOX);
		idleUntil(() -> vb.getString(R.string.str_download_failed).equals(text(inbox.getChildAt(0), R.id.tv_status)), 30000);
		menu(inbox, 0, vb.getString(R.string.popmenu_redownload));
		assertNull(row(id));
		// The page was open before the download began, and its refreshes have run: held part way,
		// the row shows the percentage.
		final Rows rows = new Rows(v -> running(v) && v.getAsInteger("current_bytes") > 0);
		idleUntil(() -> vb.getString(R.string.str_download_pending).equals(text(inbox.getChildAt(0), R.id.tv_status)), 30000);
		idle(3000);
		rest.countDown();
		idleUntil(() -> !rows.mHeld.isEmpty(), 30000);
		final String percent = rows.mHeld.get(0).getAsInteger("current_bytes") * 100 / clip.length + "%";
		idleUntil(() -> percent.equals(text(inbox.getChildAt(0), R.id.tv_percent)), 10000);
		rows.release();
		idleUntil(() -> vb.getString(R.string.str_downloaded).equals(text(inbox.getChildAt(0), R.id.tv_status)), 30000);
		ContentValues again = row(id + 1);
		assertEquals(200, (int) again.getAsInteger("status"));
		assertArrayEquals(clip, read(again.getAsString("_data")));
	}
}
