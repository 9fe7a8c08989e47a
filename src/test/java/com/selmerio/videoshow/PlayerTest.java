package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.host.MountedSdCard;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** J14: playing a video, VideoPlayer started as a list row tap starts it. */
public class PlayerTest extends AppTestBase
{
	/** The server's media file of a catalog video (yk060 lasts 16 s), copied to the SD card. */
	private File media(String id, String path) throws Exception
	{
		File f = new File(MountedSdCard.SDCARD, path);
		f.getParentFile().mkdirs();
		try (InputStream in = new URL("http://127.0.0.1:" + mServer.getPort() + "/videobox/media/" + id + ".mp4").openStream())
		{
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return f;
	}

	/** Opens the tab, taps its row, and starts the player the tap asked for. */
	private VideoPlayer tapRow(String tab, int row) throws Exception
	{
		VideoBox box = (VideoBox) launch().get();
		box.getTabHost().setCurrentTabByTag(tab);
		ListView list = ((android.app.ListActivity) box.getLocalActivityManager().getCurrentActivity()).getListView();
		idleUntil(() -> list.getAdapter().getCount() > row, 10000);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return (VideoPlayer) start(VideoPlayer.class, intent).get();
	}

	private static void tap(View v)
	{
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static int icon(View v)
	{
		return shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void localVideoPlaysPausesSeeksAndEnds() throws Exception
	{
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
		media("yk060", "DCIM/Garden.mp4");
		VideoPlayer p = tapRow(VideoBox.TAB_MYVIDEO, 0);
		assertEquals("Garden", text(p, R.id.tv_title));
		View button = p.findViewById(R.id.but_play_pausel);
		idleUntil(() -> "00:00:16".equals(text(p, R.id.timel)), 5000);
		idleUntil(() -> text(p, R.id.time_currentl).equals("00:00:02"), 5000);
		assertEquals(R.drawable.btn_pause, icon(button));

		tap(button);
		assertEquals(R.drawable.btn_play, icon(button));
		assertEquals(View.VISIBLE, p.findViewById(R.id.resumebutton).getVisibility());
		idle(1500);
		assertEquals("00:00:02", text(p, R.id.time_currentl));
		tap(button);
		assertEquals(R.drawable.btn_pause, icon(button));

		SeekBar bar = p.findViewById(R.id.progressBarl);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(bar);
		l.onProgressChanged(bar, 900, true);
		l.onStopTrackingTouch(bar);
		assertEquals("00:00:14", text(p, R.id.time_currentl));
		idleUntil(p::isFinishing, 5000);
	}

	@Test
	public void onlineVideoWithoutPlayUriGetsItsSourceFromTheServerAndPlays() throws Exception
	{
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
		VideoPlayer p = tapRow(VideoBox.TAB_ONLINE, 0);
		assertEquals("Cat in the morning", text(p, R.id.tv_title));
		idleUntil(() -> "00:05:46".equals(text(p, R.id.timel)), 10000);
		idleUntil(() -> text(p, R.id.time_currentl).equals("00:00:01"), 5000);
		assertEquals(R.drawable.btn_pause, icon(p.findViewById(R.id.but_play_pausel)));
	}

	@Test
	public void sourceTheServerCannotGiveShowsItsErrorDialog() throws Exception
	{
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
		VideoBox box = (VideoBox) launch().get();
		ListView list = ((android.app.ListActivity) box.getLocalActivityManager().getCurrentActivity()).getListView();
		idleUntil(() -> list.getAdapter().getCount() > 0, 10000);
		mServer.stop();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		VideoPlayer p = (VideoPlayer) start(VideoPlayer.class, shadowOf(app()).getNextStartedActivity()).get();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(p.getString(R.string.str_getvideosource_failed), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(p::isFinishing, 2000);
	}

	@Test
	public void multiSegmentVideoPlaysTheNextSegmentAfterTheFirst() throws Exception
	{
		serverCall("user.register", "account", "me@example.com", "password", "secret");
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false)
				.putString("usr_name", "me@example.com").putString("usr_pwd", "secret").putBoolean("logout_manual", false).commit();
		// a finished download of a video in two segments, as the downloader leaves it
		String base = "http://127.0.0.1:" + mServer.getPort() + "/videobox/";
		ContentValues v = new ContentValues();
		v.put("title", "Two parts");
		v.put("uri", base + "media/yk060.mp4[=]" + base + "media/yk035.mp4");
		v.put("page_uri", base + "page/yk060");
		v.put("thumb_uri", base + "thumb/yk060.jpg");
		v.put("sdi_on_server", "1011");
		v.put("receive_from", "Youku");
		v.put("duration", 35000);
		v.put("multi_duration", "35[=]16[=]19");
		v.put("account", "me@example.com");
		v.put("status", 200);
		v.put("_data", media("yk060", "a/1.mp4") + "[=]" + media("yk035", "a/2.mp4"));
		app().getContentResolver().insert(Uri.parse("content://videoshow/downloads"), v);
		VideoPlayer p = tapRow(VideoBox.TAB_INBOX, 0);
		idleUntil(() -> "00:00:16".equals(text(p, R.id.timel)), 10000);
		assertEquals(View.VISIBLE, p.findViewById(R.id.btn_next).getVisibility());
		idleUntil(() -> "00:00:19".equals(text(p, R.id.timel)), 30000);
		assertEquals(p.getString(R.string.s_playnext), ShadowToast.getTextOfLatestToast());
		assertTrue(!p.isFinishing());
	}
}
