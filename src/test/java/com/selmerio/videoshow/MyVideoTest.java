/*
 * Tests the MyVideo tab, which lists videos found on the emulated SD card. Each test writes mp4
 * files built by RestServer.mp4 into folders under MountedSdCard.SDCARD, starts VideoBox with its
 * welcome and tips flags cleared, clicks the second tab and waits for the rows. mBox keeps the
 * running VideoBox so tests can pick its menu items after startOnMyVideo returns. Rows are
 * compared as sorted "title duration" strings, so the list order does not matter, and context menu
 * items are picked by their string resources.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.host.MountedSdCard;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.RestServer;

/** The MyVideo list, its search, capture, delete and the information dialog. */
public class MyVideoTest extends AppTestBase
{
	/**
	 * Set only by startOnMyVideo, so every test calls that helper before touching the menu.
	 */
	private ActivityController<VideoBox> mBox;

	/** A video on the SD card, as a camera or a copy leaves it. */
	private static File video(String dir, String name, int seconds) throws Exception
	{
		File f = new File(MountedSdCard.SDCARD, dir + "/" + name);
		f.getParentFile().mkdirs();
		// The content comes from RestServer.mp4 with the given length, and the list shows that
		// length. For example, 65 seconds appears as "01:05".
		Files.write(f.toPath(), RestServer.mp4(name, seconds));
		return f;
	}

	/** Starts VideoBox, taps the MyVideo tab and waits until it lists count videos. */
	private ListView startOnMyVideo(int count) throws Exception
	{
		// commit() writes the flags synchronously, so they are in place before launch() starts
		// VideoBox.
		prefs().edit().putBoolean("welcome", false).putBoolean("show_tips", false).commit();
		mBox = launch();
		// Child 1 of the tab widget is the MyVideo tab. Clicking it goes through the tab's own
		// click handling rather than selecting the tab by tag.
		mBox.get().getTabHost().getTabWidget().getChildAt(1).performClick();
		Activity page = mBox.get().getLocalActivityManager().getCurrentActivity();
		assertTrue(page instanceof MyVideoPage);
		ListView lv = page.findViewById(android.R.id.list);
		// The count includes only rows whose title view is visible, as filtered by shown().
		idleUntil(() -> shown(lv).size() == count, 10000);
		return lv;
	}

	/** "title duration" of each row shown, sorted. */
	private static List<String> shown(ListView lv)
	{
		List<String> shown = new ArrayList<>();
		for (View row : rows(lv))
		{
			TextView name = row.findViewById(R.id.tv_name);
			// Rows whose name view is not VISIBLE are skipped, so they neither appear in the
			// comparison nor count toward the awaited size.
			if (name.getVisibility() == View.VISIBLE)
			{
				shown.add(name.getText() + " " + ((TextView) row.findViewById(R.id.tv_duration)).getText());
			}
		}
		// Sorting makes the assertions independent of the order the page lists the videos in.
		Collections.sort(shown);
		return shown;
	}


	@Test
	public void listsLocalVideosAndSearchFindsThemByTitle() throws Exception
	{
		video("DCIM/Camera", "cat.mp4", 65);
		video("Movies", "dog.mp4", 7);
		// Four files are written but three rows are expected: the file in this download folder is
		// not listed.
		video("selmerio/videoshow/download/me@example.com", "shared.mp4", 30);	// an InBox download
		// One hundred zero bytes have no readable duration, so that row shows the unknown string
		// in place of a time.
		Files.write(new File(MountedSdCard.SDCARD, "Movies/broken.mp4").toPath(), new byte[100]);	// no duration
		ListView lv = startOnMyVideo(3);
		// The row count can be reached before durations are filled in. The extra idle lets the
		// duration texts settle.
		idle(300);
		assertEquals(Arrays.asList("broken " + app().getString(R.string.str_unknown), "cat 01:05", "dog 00:07"), shown(lv));
		// The video without a duration is scanned once more, not over and over.
		AtomicInteger scans = new AtomicInteger();
		// The observer watches the external video table and its descendants. Every change
		// notification counts as one scan.
		app().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, new ContentObserver(null)
		{
			@Override
			public void onChange(boolean selfChange)
			{
				scans.incrementAndGet();
			}
		});
		idle(1000);
		assertEquals(0, scans.get());

		pickMenu(mBox.get(), R.id.search);
		// The query reaches VideoBox through newIntent, as the search dialog delivers it. VideoBox
		// then starts MyVideoSearchPage.
		mBox.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ca"));
		Activity search = startNext(mBox.get()).get();
		assertTrue(search instanceof MyVideoSearchPage);
		ListView found = search.findViewById(android.R.id.list);
		idleUntil(() -> shown(found).size() > 0, 5000);
		idle(300);
		// Of "cat", "dog" and "broken", only "cat" contains "ca".
		assertEquals(Arrays.asList("cat 01:05"), shown(found));
	}

	@Test
	public void captureStartsTheCameraOrSaysThereIsNone() throws Exception
	{
		startOnMyVideo(0);
		// With activity checking on, starting an intent that no activity resolves throws
		// ActivityNotFoundException as on a device. The app answers with the no-camera dialog, and
		// nothing is recorded as started.
		shadowOf(app()).checkActivities(true);
		pickMenu(mBox.get(), R.id.capture);
		assertEquals(app().getString(R.string.str_dialog_nocamera_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(app()).getNextStartedActivity());

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.VideoRecorder";
		// A fake recorder now resolves ACTION_VIDEO_CAPTURE, so the second menu pick starts it.
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
		pickMenu(mBox.get(), R.id.capture);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(app()).getNextStartedActivity().getAction());
	}

	@Test
	public void deleteAsksThenRemovesTheFileAndItsRow() throws Exception
	{
		File cat = video("DCIM/Camera", "cat.mp4", 65);
		File dog = video("Movies", "dog.mp4", 7);
		ListView lv = startOnMyVideo(2);
		// The row holding "cat" is looked up by its title and turned into a position, because the
		// list order is not fixed.
		pickContextItem(lv, lv.getPositionForView(row(lv, "cat")), app().getString(R.string.popmenu_delete));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.str_dialog_delete_message), shadowOf(ask).getMessage());
		// Nothing is deleted until the dialog is confirmed.
		assertTrue(cat.exists());

		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shown(lv).size() == 1, 5000);
		assertEquals(Arrays.asList("dog 00:07"), shown(lv));
		assertFalse(cat.exists());
		assertTrue(dog.exists());
		List<String> indexed = new ArrayList<>();
		// The media index is queried as well: the delete removes the index entry along with the
		// file, leaving only "dog".
		try (Cursor c = app().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "title" }, null, null, null))
		{
			while (c.moveToNext())
			{
				indexed.add(c.getString(0));
			}
		}
		assertEquals(Arrays.asList("dog"), indexed);
	}

	@Test
	public void informationShowsTitleSizeAndDuration() throws Exception
	{
		File cat = video("DCIM/Camera", "cat.mp4", 65);
		ListView lv = startOnMyVideo(1);
		pickContextItem(lv, lv.getPositionForView(row(lv, "cat")), app().getString(R.string.popmenu_information));
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals(app().getString(R.string.popmenu_information), shadowOf(info).getTitle());
		assertEquals("cat", ((TextView) info.findViewById(R.id.id_video_info_filename)).getText().toString());
		// The expected size is formatted from the file's actual length, so it follows whatever
		// size RestServer.mp4 produced.
		assertEquals(Formatter.formatFileSize(app(), cat.length()), ((TextView) info.findViewById(R.id.id_video_info_size)).getText().toString());
		assertEquals("01:05", ((TextView) info.findViewById(R.id.id_video_info_duration)).getText().toString());
	}
}
