/*
 * Checks AndroidUtil's helpers against the app's string resources and against literal expected
 * values. It also follows one path through InBoxVideoManager that relies on
 * AndroidUtil.getTaskMapKey. The task-key test inserts rows straight through the content resolver
 * and reads the table back to see which rows survive a cancel.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.interfaces.ITask;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** The rules AndroidUtil keeps: error texts, task keys, source and duration lists, site order and names. */
public class AndroidUtilTest extends AppTestBase
{
	private static String text(int id)
	{
		return app().getString(id);
	}

	@Test
	public void errorTextsOfServerAndEmailCodes()
	{
		assertEquals(text(R.string.r_e_1101), AndroidUtil.getRemoteErrStr(1101));
		// A code with no text of its own, such as 1234, falls back to the undefined-code text.
		assertEquals(text(R.string.r_e_code_undefined), AndroidUtil.getRemoteErrStr(1234));
		assertEquals(text(R.string.str_network_error), AndroidUtil.getRemoteErrStr(Global.NETWORK_EXCEPTION));
		// Pairs of a local email check result and the resource its text must come from.
		int[][] email = {
				{ Global.Errno.S_OK, R.string.l_ok },
				{ Global.Errno.EMAIL_INVALID, R.string.l_e_email_invalid },
				{ Global.Errno.EMAIL_ENDWITH_DOT, R.string.l_e_email_endwith_dot },
				{ Global.Errno.EMAIL_ENDWITH_AT, R.string.l_e_email_endwith_at },
				{ Global.Errno.EMAIL_SHORT_LEN, R.string.l_e_email_short },
				{ Global.Errno.EMAIL_LOST_AT, R.string.l_e_email_without_at },
				{ Global.Errno.EMAIL_LOST_DOT, R.string.l_e_email_without_dot },
		};
		for (int[] e : email)
		{
			assertEquals(text(e[1]), AndroidUtil.getLocalErrStr(e[0]));
		}
	}

	private static long row(String title)
	{
		// Inserts a row with only a title and status 200, and returns the new row id parsed from
		// the URI the insert returns.
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("status", 200);
		return ContentUris.parseId(app().getContentResolver().insert(AndroidDatabaseHelper.DATABASE_URI, v));
	}

	/** A download task is kept under getTaskMapKey(row id); cancelling it finds that row again from the key. */
	@Test
	public void taskKeyLeadsTheManagerBackToItsRow()
	{
		Inst.Instance().mAppEngine = new AppEngine();
		// This second row must outlive the cancel, which shows that only the task's own row is
		// removed.
		row("kept");
		VideoNode node = new VideoNode();
		node.miId = (int) row("cancelled");
		node.mstrTitle = "cancelled";
		InBoxVideoManager man = InBoxVideoManager.Instance();
		ITask task = man.download(node);
		// The manager stores the new task under the key built from the row id.
		assertSame(task, man.getTask(AndroidUtil.getTaskMapKey(node.miId), ITask.TASK_TYPE.DOWNLOAD));

		man.cancelTask(task);
		// After the cancel, the key no longer leads to a task.
		assertNull(man.getTask(AndroidUtil.getTaskMapKey(node.miId), ITask.TASK_TYPE.DOWNLOAD));
		ArrayList<String> left = new ArrayList<>();
		try (Cursor c = app().getContentResolver().query(AndroidDatabaseHelper.DATABASE_URI, new String[] { "title" }, null, null, null))
		{
			while (c.moveToNext())
			{
				left.add(c.getString(0));
			}
		}
		// Only the cancelled task's row was deleted, so the manager found its row again from the
		// key.
		assertEquals(Arrays.asList("kept"), left);
	}

	@Test
	public void sourceAndDurationListsSplitOnlyOnTheSeparator()
	{
		// Only the three-character "[=]" splits the string; a lone '=' or brackets inside a path
		// stay part of that path.
		assertEquals(Arrays.asList("/sdcard/a=1.mp4", "/sdcard/b[1].mp4"), AndroidUtil.getVideoSourceList("/sdcard/a=1.mp4[=]/sdcard/b[1].mp4"));
		assertEquals(Arrays.asList("http://h/v?id=7"), AndroidUtil.getVideoSourceList("http://h/v?id=7"));
		// null gives an empty list rather than null or an exception.
		assertEquals(Collections.emptyList(), AndroidUtil.getVideoSourceList(null));
		assertEquals(Arrays.asList("90", "30", "60"), AndroidUtil.getVideoDurationList("90[=]30[=]60"));
		assertEquals(Collections.emptyList(), AndroidUtil.getVideoDurationList(null));
	}

	@Test
	public void sitesComeInTheirFixedOrderWithTheirNames()
	{
		// Whatever the input order, the ids come back as 1017, 1014, 1011, 1016, 1015, 1100.
		assertEquals(Arrays.asList("1017", "1014", "1011", "1016", "1015", "1100"),
				AndroidUtil.customSort(new ArrayList<>(Arrays.asList("1100", "1015", "1011", "1016", "1014", "1017"))));
		// mhmSite supplies names for ids that have no built-in name.
		Inst.Instance().mInstConfig.mhmSite = new HashMap<>();
		Inst.Instance().mInstConfig.mhmSite.put("1100", "Local TV");
		assertEquals("Youku", AndroidUtil.getWebSiteStringBySdi(app(), "1011"));
		// 1017 gets its built-in name, 1100 its name from mhmSite, and 1200, found in neither, is
		// kept as is; all three are joined with commas.
		assertEquals("Tudou,Local TV,1200", AndroidUtil.getWebSiteStringBySdi(app(), "1017,1100,1200"));
		assertEquals("", AndroidUtil.getWebSiteStringBySdi(app(), null));
	}
}
