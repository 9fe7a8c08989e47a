/*
 * Tests VideoPlayer as a list row tap starts it: files copied to the SD card, online videos whose
 * playable source comes from the stub server, videos in several segments, a player started without
 * a video, and each error dialog. Robolectric only records the intent that a row tap starts, so
 * tapRow builds VideoPlayer itself from that recorded intent. Timing checks read the player's time
 * text views and drive the main looper, and the progress bar is moved by calling its listener as a
 * drag would. Dialog checks rely on ShadowAlertDialog's latest dialog, which is why the error test
 * resets it before each case.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.host.MountedSdCard;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

/** Playing a video, VideoPlayer started as a list row tap starts it. */
public class PlayerTest extends AppTestBase
{
	/** The server's media file of a catalog video (yk060 lasts 16 s), copied to the SD card. */
	private File media(String id, String path) throws Exception
	{
		File f = new File(MountedSdCard.SDCARD, path);
		f.getParentFile().mkdirs();
		// The media URL is built from the stub server's port as /videobox/media/<id>.mp4.
		// REPLACE_EXISTING lets the same path be written again.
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
		ListView list = ((ListActivity) box.getLocalActivityManager().getCurrentActivity()).getListView();
		// Waits until the adapter holds the row, up to 20 s, since lists fill asynchronously from
		// the server or the disk.
		idleUntil(() -> list.getAdapter().getCount() > row, 20000);
		// A fresh row view is built with getView, so the tap works even when that row is not laid
		// out on screen.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The intent the tap asked to start is taken from the shadow application and used to build
		// the player.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return (VideoPlayer) start(VideoPlayer.class, intent).get();
	}

	private static void tap(View v)
	{
		// A down followed by an up at the same point is what a view's click handling needs to
		// treat the touch as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static int icon(View v)
	{
		// getCreatedFromResId gives the drawable resource the button image was loaded from, so
		// icons are compared as R.drawable ids.
		return shadowOf(((ImageButton) v).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Drags the progress bar to progress (of 1000), as the user's finger does. */
	private static void seek(Activity a, int progress)
	{
		SeekBar bar = a.findViewById(R.id.progressBarl);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener calls follow the order a real drag produces: start, a change with fromUser
		// set to true, then stop.
		l.onStartTrackingTouch(bar);
		l.onProgressChanged(bar, progress, true);
		l.onStopTrackingTouch(bar);
	}

	/** The message of the dialog the player shows next. */
	private String dialogMessage() throws Exception
	{
		// Polls for any dialog for up to 20 s. A dialog left over from an earlier step would
		// satisfy the wait at once, so multi-case tests reset the shadow first.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * A signed-in user's InBox holding a finished download of a video in two segments (16 s and
	 * 19 s), as the downloader leaves it; taps its row.
	 */
	private VideoPlayer playTwoPartDownload() throws Exception
	{
		savedUser("me@example.com", "secret");
		String base = "http://127.0.0.1:" + mServer.getPort() + "/videobox/";
		ContentValues v = new ContentValues();
		v.put("title", "Two parts");
		// Both segment URIs share one column joined by "[=]", and _data below uses the same joiner
		// for the two local files. multi_duration lists the total, then each segment, in seconds,
		// matching duration 35000 ms = 16 s + 19 s.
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
		// The row is inserted straight into the downloads provider, so the InBox lists it as
		// finished without any download running.
		app().getContentResolver().insert(Uri.parse("content://videoshow/downloads"), v);
		VideoPlayer p = tapRow(VideoBox.TAB_INBOX, 0);
		// A total of 16 s shows that the player opened the first segment, not the whole 35 s
		// video.
		idleUntil(() -> "00:00:16".equals(text(p, R.id.timel)), 20000);
		return p;
	}

	/** Sideways, as the manifest declares it: a pause longer than the bars' 5 s leaves the clock running after play; the bars hide while playing and a tap on the picture brings them back. */
	@Test
	public void localVideoPlaysSidewaysPausesSeeksAndEnds() throws Exception
	{
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
		// The file name without its extension, "Garden", becomes the title checked below.
		media("yk060", "DCIM/Garden.mp4");
		VideoPlayer p = tapRow(VideoBox.TAB_MYVIDEO, 0);
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, p.getResources().getConfiguration().orientation);
		assertEquals("Garden", text(p, R.id.tv_title));
		View button = p.findViewById(R.id.but_play_pausel);
		idleUntil(() -> "00:00:16".equals(text(p, R.id.timel)), 20000);
		// Playback must be at 2 s before the pause, so the check after the 5 s pause can tell
		// whether the clock moved.
		idleUntil(() -> text(p, R.id.time_currentl).equals("00:00:02"), 20000);
		assertEquals(R.drawable.btn_pause, icon(button));

		tap(button);
		assertEquals(R.drawable.btn_play, icon(button));
		assertEquals(View.VISIBLE, p.findViewById(R.id.resumebutton).getVisibility());
		idle(5000);
		tap(button);
		assertEquals(R.drawable.btn_pause, icon(button));
		// Runs the pending main-looper tasks, so the clock text is refreshed before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// the clock stood still while paused, and goes on after play
		assertTrue(text(p, R.id.time_currentl).compareTo("00:00:04") < 0);
		idleUntil(() -> text(p, R.id.time_currentl).equals("00:00:05"), 20000);

		View bars = p.findViewById(R.id.bottomview);
		idleUntil(() -> bars.getVisibility() == View.GONE, 20000);
		View screen = p.getWindow().getDecorView();
		// A touch at the centre of the window brings the hidden bars back.
		p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, screen.getWidth() / 2, screen.getHeight() / 2, 0));
		assertEquals(View.VISIBLE, bars.getVisibility());

		// 900 of 1000 on a 16 s video is 14.4 s, which is why the clock is then expected at 14 s
		// or later.
		seek(p, 900);
		// two reports of the player's clock later (it ends at 16 s)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(text(p, R.id.time_currentl).compareTo("00:00:14") >= 0);
		idleUntil(p::isFinishing, 20000);
	}

	@Test
	public void onlineVideoWithoutPlayUriGetsItsSourceFromTheServerAndPlays() throws Exception
	{
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
		VideoPlayer p = tapRow(VideoBox.TAB_ONLINE, 0);
		assertEquals("Cat in the morning", text(p, R.id.tv_title));
		// 00:05:46 is the 346 s length of the first online video, once the source fetched from the
		// server has been opened.
		idleUntil(() -> "00:05:46".equals(text(p, R.id.timel)), 20000);
		idleUntil(() -> text(p, R.id.time_currentl).equals("00:00:01"), 20000);
		assertEquals(R.drawable.btn_pause, icon(p.findViewById(R.id.but_play_pausel)));
		// one source: no segment list
		assertNotEquals(View.VISIBLE, p.findViewById(R.id.btn_next).getVisibility());
	}

	@Test
	public void sourceTheServerCannotGiveShowsItsErrorDialog() throws Exception
	{
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
		VideoBox box = (VideoBox) launch().get();
		ListView list = ((ListActivity) box.getLocalActivityManager().getCurrentActivity()).getListView();
		idleUntil(() -> list.getAdapter().getCount() > 0, 20000);
		// The server stops after the list has loaded, so only the source request made by the
		// player fails.
		mServer.stop();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		VideoPlayer p = (VideoPlayer) start(VideoPlayer.class, shadowOf(app()).getNextStartedActivity()).get();
		assertEquals(p.getString(R.string.str_getvideosource_failed), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(p::isFinishing, 20000);
	}

	/** A video the server gives in two segments (16 s and 19 s), tapped in the Online list: the player lists them and plays the second after the first. */
	@Test
	public void onlineVideoInSegmentsListsThemAndPlaysTheSecondAfterTheFirst() throws Exception
	{
		pastFirstRun();
		VideoPlayer p = tapRow(VideoBox.TAB_ONLINE, 3);
		assertEquals("Cat close up", text(p, R.id.tv_title));
		idleUntil(() -> "00:00:16".equals(text(p, R.id.timel)), 20000);
		tap(p.findViewById(R.id.btn_next));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// Each label gives the segment's start and end followed by its description. The second
		// segment starts at 00:17, one second after the first ends.
		assertEquals(Arrays.asList("00:00-00:16        The first segment", "00:17-00:35        The second segment"),
				Arrays.asList(shadowOf(list).getItems()).stream().map(Object::toString).collect(Collectors.toList()));
		list.cancel();
		// 950 of 1000 on the 16 s first segment is about 15.2 s, near its end. Reaching the end
		// loads the 19 s second segment with the play-next toast instead of closing the player.
		seek(p, 950);
		idleUntil(() -> "00:00:19".equals(text(p, R.id.timel)), 20000);
		assertEquals(p.getString(R.string.s_playnext), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		// the last segment's end ends the player
		seek(p, 950);
		idleUntil(p::isFinishing, 20000);
	}

	@Test
	public void segmentListOfADownloadPlaysTheChosenSegment() throws Exception
	{
		VideoPlayer p = playTwoPartDownload();
		tap(p.findViewById(R.id.btn_next));
		// Picking item 1 jumps straight to the second segment. Its clock then starts from zero, as
		// the wait for 00:00:01 shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idleUntil(() -> "00:00:19".equals(text(p, R.id.timel)), 20000);
		assertEquals(p.getString(R.string.s_playnewsegment), ShadowToast.getTextOfLatestToast());
		idleUntil(() -> text(p, R.id.time_currentl).equals("00:00:01"), 20000);
	}

	/** Started without a video, the player closes at once and goes away without error. */
	@Test
	public void startedWithoutAVideoItCloses() throws Exception
	{
		// The intent has no data URI. After create() alone the player is already finishing, and
		// destroying it must not throw.
		ActivityController<VideoPlayer> c = Robolectric.buildActivity(VideoPlayer.class, new Intent(Intent.ACTION_VIEW, null, app(), VideoPlayer.class)).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	/** Each kind of failure the player reports (VideoView.onError) has its own dialog. */
	@Test
	public void playerErrorsShowTheDialogOfTheirKind() throws Exception
	{
		File junk = new File(MountedSdCard.SDCARD, "junk.mp4");
		junk.getParentFile().mkdirs();
		Files.write(junk.toPath(), "not a video".getBytes());
		int closed;
		// Binding port 0 and closing the socket leaves a port with no listener, which gives the
		// network-error case.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request to this server gets status 500 with no body (length -1), which gives the
		// streaming-server-error case.
		failing.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		failing.start();
		String[][] cases = {
				{ "file://" + junk, app().getString(R.string.str_unsupport_file) },
				{ "http://127.0.0.1:" + closed + "/v.mp4", app().getString(R.string.str_network_error) },
				{ "http://127.0.0.1:" + failing.getAddress().getPort() + "/v.mp4", app().getString(R.string.str_streaming_server_error) },
				// any other code (here the server's 404): the general one
				{ "http://127.0.0.1:" + mServer.getPort() + "/videobox/media/none.mp4", app().getString(R.string.str_videoplayer_cannot_play_content) },
		};
		try
		{
			for (String[] c : cases)
			{
				// Resetting before each case makes dialogMessage wait for this case's dialog
				// rather than return the previous one.
				ShadowAlertDialog.reset();
				start(VideoPlayer.class, new Intent(Intent.ACTION_VIEW, Uri.parse(c[0]), app(), VideoPlayer.class));
				// The URI is passed as the assertion message, so a failure names the case that
				// went wrong.
				assertEquals(c[0], c[1], dialogMessage());
			}
			// the SD card taken out while a file plays
			ShadowAlertDialog.reset();
			start(VideoPlayer.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(media("yk060", "v.mp4")), app(), VideoPlayer.class));
			// The card is marked removed before the broadcast, so anything the player checks on
			// receiving it already sees the card gone.
			MountedSdCard.setRemoved(true);
			app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(MountedSdCard.SDCARD)));
			assertEquals(app().getString(R.string.str_videoplayer_cannot_play_content), dialogMessage());
		}
		finally
		{
			// stop(0) shuts the failing server without waiting for open exchanges, even when an
			// assertion above failed.
			failing.stop(0);
		}
	}

	@Test
	public void videoAFriendSharedGetsItsSourceAndKeepsTheMeasuredDuration() throws Exception
	{
		savedUser("me@example.com", "secret");
		serverCall("user.register", "account", "friend@example.com", "password", "pw");
		// The regex keeps only the text between the token tags of the login reply.
		String token = serverCall("user.login", "account", "friend@example.com", "password", "pw").replaceAll(".*<token>(.*)</token>.*", "$1");
		// The share carries no duration. The player measures 16 s and stores it on the InBox node
		// as 16000 ms.
		serverCall("video.share", "token", token, "to", "me@example.com", "title", "Garden",
				"uri", "http://127.0.0.1:" + mServer.getPort() + "/videobox/page/yk060");
		VideoPlayer p = tapRow(VideoBox.TAB_INBOX, 0);
		idleUntil(() -> "00:00:16".equals(text(p, R.id.timel)), 20000);
		assertEquals(16000, InBoxVideoManager.Instance().getNode(0).mlDuration);
	}
}
