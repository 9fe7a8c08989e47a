/*
 * Seeds a download finished in an earlier session: a real file under the account's download folder
 * plus its row in the downloads table. It then opens VideoBox's third tab and renames the video
 * through the row's context menu. rename picks the menu item, checks that the dialog shows the
 * current title, types the new name and confirms. Blank names and names containing a slash are
 * refused with a toast and leave the stored title unchanged. A name with spaces around it is saved
 * trimmed, and the list then shows it.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.host.MountedSdCard;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.server.RestServer;

/** Renaming a downloaded InBox video. */
public class InBoxRenameTest extends AppTestBase
{
	private static final String ME = "me@example.com";

	private static String title()
	{
		// The test inserts a single row, so the first row is the video being renamed.
		try (Cursor c = app().getContentResolver().query(AndroidDatabaseHelper.DATABASE_URI, new String[] { "title" }, null, null, null))
		{
			c.moveToFirst();
			return c.getString(0);
		}
	}


	private void rename(ListView lv, String from, String to) throws Exception
	{
		// The context menu opens on the list position of the row view that shows the current
		// title.
		pickContextItem(lv, lv.getPositionForView(row(lv, from)), app().getString(R.string.popmenu_rename));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = d.findViewById(R.id.ed_rename);
		assertEquals(from, name.getText().toString());
		name.setText(to);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The short idle lets the rename take effect before the toast and the table are checked.
		idle(100);
	}

	@Test
	public void renameChangesTheTitleAndRefusesEmptyOrBadNames() throws Exception
	{
		savedUser(ME, "secret");
		// A video downloaded in an earlier session: its file and its finished row.
		File f = new File(MountedSdCard.SDCARD, "selmerio/videoshow/download/" + ME + "/clip.mp4");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), RestServer.mp4("clip", 30));
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		v.put("title", "Old clip");
		v.put("status", 200);
		// Setting both byte counts to the file's length makes the row describe a complete
		// download.
		v.put("total_bytes", f.length());
		v.put("current_bytes", f.length());
		v.put("duration", 30000);
		v.put("account", ME);
		// The thumbnail URI points at the stub server's thumb image beside its REST endpoint.
		v.put("thumb_uri", mServer.getServerName().replace("rest?", "thumb/yk001.jpg"));
		v.put("thumb_path", Global.INBOX_THUMB_PATH + "clip.thp");
		app().getContentResolver().insert(AndroidDatabaseHelper.DATABASE_URI, v);

		VideoBox box = this.<VideoBox>launch().get();
		// Tab index 2 holds the InBox list, which runs inside the tab host's local activity
		// manager.
		box.getTabHost().getTabWidget().getChildAt(2).performClick();
		Activity inbox = box.getLocalActivityManager().getCurrentActivity();
		ListView lv = inbox.findViewById(android.R.id.list);
		// The InBox list fills asynchronously, so the test waits until the seeded title shows.
		idleUntil(() -> row(lv, "Old clip") != null, 10000);

		String refused = app().getString(R.string.str_rename_bad_parameters);
		for (String bad : new String[] { "  ", "a/b" })
		{
			rename(lv, "Old clip", bad);
			assertEquals(refused, ShadowToast.getTextOfLatestToast());
			assertEquals("Old clip", title());
		}
		// The spaces around the name are trimmed before it is saved, as the check of the stored
		// title shows.
		rename(lv, "Old clip", " New clip ");
		assertEquals(app().getString(R.string.str_rename_video_success), ShadowToast.getTextOfLatestToast());
		assertEquals("New clip", title());
		idleUntil(() -> row(lv, "New clip") != null, 5000);
	}
}
