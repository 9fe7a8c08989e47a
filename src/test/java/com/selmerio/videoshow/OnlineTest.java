/*
 * Tests the Online tab against the stub server's catalog: paging through a site's list, refresh,
 * choosing the site from the tab title or from settings, keyword search, and a server that cannot
 * be reached. Helpers reach the Online ListActivity through VideoBox's LocalActivityManager and
 * the site name through the title of the first tab. name() scrolls a position into view before
 * reading it, because only laid-out rows exist as child views. The search test also listens on
 * AppEngine.mMsgPump to count which searches report results.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.OnlineVideoManager;
import com.selmerio.videoshow.host.AppTestBase;
import com.selmerio.videoshow.interfaces.IMsg;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Online list of the chosen site, choosing the site, online search. */
public class OnlineTest extends AppTestBase
{
	private static ListView onlineList(ActivityController<Activity> vb)
	{
		return ((ListActivity) ((TabActivity) vb.get()).getLocalActivityManager().getActivity(VideoBox.TAB_ONLINE)).getListView();
	}

	private static TextView onlineTab(ActivityController<Activity> vb)
	{
		// Child 0 of the tab widget is the Online tab. Its title text is the name of the chosen
		// site.
		return ((TabActivity) vb.get()).getTabHost().getTabWidget().getChildAt(0).findViewById(android.R.id.title);
	}

	/** The title in the row at position, scrolling it into view. */
	private String name(ListView list, int position) throws Exception
	{
		list.setSelection(position);
		idle(100);
		// Child views are indexed from the first visible position. For example, after scrolling to
		// position 50 with 45 as the first visible position, the row is child 5.
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.tv_name)).getText().toString();
	}

	@Test
	public void onlineListPagesAndRefresh() throws Exception
	{
		pastFirstRun();
		ActivityController<Activity> vb = launch();
		ListView list = onlineList(vb);
		idleUntil(() -> list.getAdapter().getCount() == 51, 5000);	// 50 videos and the next-page row
		assertEquals("Youku", onlineTab(vb).getText().toString());
		assertEquals("Cat in the morning", name(list, 0));
		HttpThumbnailView thumb = list.getChildAt(0).findViewById(R.id.icon);
		idleUntil(() -> new File(thumb.getOnlineLocalPath()).length() > 0, 5000);	// the thumbnail fetched from the server
		name(list, 50);	// scrolling to the end asks for the next page
		// 75 rows are 50 videos plus 25 from the second page. Position 74 holds a video, so no
		// next-page row follows them.
		idleUntil(() -> list.getAdapter().getCount() == 75, 5000);
		assertEquals("Snow in the morning", name(list, 50));
		assertEquals("Bridge from above", name(list, 74));
		pickMenu(vb.get(), R.id.refresh);
		// Refresh goes back to the first page: 50 videos and the next-page row again.
		idleUntil(() -> list.getAdapter().getCount() == 51, 5000);
		assertEquals("Cat in the morning", name(list, 0));
		assertEquals("River from above", name(list, 49));

		// Tudou has 51 videos: the one on the second page shows as a video, and no third page is asked for
		onlineTab(vb).performClick();
		pickDialogItem("Tudou");
		// The count is 51 both before and after the site switch, so the condition also waits for
		// node 0 of OnlineVideoManager to carry the new site's first title.
		idleUntil(() -> {
			VideoNode first = OnlineVideoManager.Instance().getNode(0);
			return list.getAdapter().getCount() == 51 && first != null && "Puppy first bath".equals(first.mstrTitle);
		}, 5000);
		name(list, 50);	// scrolling to the end asks for the next page
		// Row 50 starts out as the next-page row. The wait ends once its title view is shown,
		// meaning it has become a video row.
		idleUntil(() -> {
			View last = list.getChildAt(50 - list.getFirstVisiblePosition());
			return last != null && last.findViewById(R.id.tv_name).isShown();
		}, 5000);
		assertEquals("Tudou clip 51", name(list, 50));
		// After a further second the count is still 51, showing that no third page was requested.
		idle(1000);
		assertEquals(51, list.getAdapter().getCount());
	}

	/** The saved site may be one the list no longer has: then no site is checked, and any pick is saved. */
	@Test
	public void chooseWebsiteFromTabAndSetting() throws Exception
	{
		pastFirstRun();
		// The saved website value is one the site list does not contain, so neither choice dialog
		// has a checked item.
		prefs().edit().putString("website", "1099").commit();
		ActivityController<Activity> vb = launch();
		ListView list = onlineList(vb);
		pickMenu(vb.get(), R.id.setting);
		ListActivity setting = (ListActivity) startNext(vb.get()).get();
		// Item 2 of the settings list opens the same site-choice dialog as tapping the tab title.
		shadowOf(setting.getListView()).performItemClick(2);
		assertEquals(ListView.INVALID_POSITION, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
		ShadowDialog.getLatestDialog().dismiss();
		onlineTab(vb).performClick();
		assertEquals(ListView.INVALID_POSITION, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
		pickDialogItem("Ku6");
		idleUntil(() -> list.getAdapter().getCount() == 6, 5000);
		assertEquals("Ku6", onlineTab(vb).getText().toString());
		assertEquals("Table tennis final", name(list, 0));

		// The settings page started earlier still handles clicks. A pick made there changes the
		// Online list and the tab title too.
		shadowOf(setting.getListView()).performItemClick(2);
		pickDialogItem("Sohu");
		// Both sites list 6 videos, so the tab title is part of the condition.
		idleUntil(() -> list.getAdapter().getCount() == 6 && "Sohu".equals(onlineTab(vb).getText().toString()), 5000);
		assertEquals("Mountain hike", name(list, 0));
	}

	/**
	 * Menu Search hands the query back to VideoBox, which opens the results; a later query replaces
	 * the one still under way; back on the Online tab all videos show again.
	 */
	@Test
	public void onlineKeywordSearch() throws Exception
	{
		pastFirstRun();
		ActivityController<Activity> vb = launch();
		ListView online = onlineList(vb);
		idleUntil(() -> online.getAdapter().getCount() == 51, 5000);
		pickMenu(vb.get(), R.id.search);
		vb.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "slow motion"));
		ActivityController<? extends Activity> results = startNext(vb.get());
		// VideoBox is paused because the results page now covers it, as on a device.
		vb.pause();
		OnlineSearchPage page = (OnlineSearchPage) results.get();
		ListView list = page.getListView();
		TextView title = page.findViewById(R.id.left_text);
		idleUntil(() -> list.getAdapter().getCount() == 15, 5000);
		assertEquals("Results for \"slow motion\"", title.getText().toString());
		assertEquals("Cat in slow motion", name(list, 0));

		List<Integer> ready = new ArrayList<>();
		// Every search-ready message is recorded with its H parameter. This shows which of the two
		// back-to-back searches below actually reported results.
		AppEngine.mMsgPump.registerMsgCallback(msg -> {
			if (msg.getTye() == IMsg.TYPE.TYPE_SEARCH_ONLINE_DB_READY)
			{
				ready.add(msg.getHPara());
			}
		});
		results.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cat"));
		// The "dog" query arrives while "cat" is still under way. Only one ready message, carrying
		// 5, is expected: the "cat" search does not report.
		results.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dog"));
		idleUntil(() -> list.getAdapter().getCount() == 5, 5000);
		// The extra half second leaves room for a late message from the replaced search before the
		// list of ready messages is checked.
		idle(500);
		assertEquals(List.of(5), ready);
		assertEquals("Dog in the morning", name(list, 0));
		assertEquals("Results for \"dog\"", title.getText().toString());

		results.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebra"));
		TextView empty = page.findViewById(R.id.tv_empty);
		// A query with no matches leaves the adapter empty and shows the no-video text in the
		// empty view.
		idleUntil(() -> empty.getVisibility() == View.VISIBLE && app().getString(R.string.s_no_video).equals(empty.getText().toString()), 5000);
		assertEquals(0, list.getAdapter().getCount());

		results.get().finish();
		results.pause().stop().destroy();
		// Once the results page is destroyed and VideoBox resumes, the Online list returns to the
		// full first page.
		vb.resume();
		idleUntil(() -> online.getAdapter().getCount() == 51, 5000);
		assertEquals("Cat in the morning", name(online, 0));
	}

	/** With the server down the Online list stops loading at the search time-out and says so. */
	@Test
	public void serverDownEndsInTimeOut() throws Exception
	{
		int closed;
		// Binding port 0 yields a free port. Closing the socket right away leaves nothing
		// listening there, so connections to it are refused.
		try (ServerSocket s = new ServerSocket(0))
		{
			closed = s.getLocalPort();
		}
		pastFirstRun();
		prefs().edit().putString("svr_name", "http://127.0.0.1:" + closed + "/videobox/rest?").commit();
		ActivityController<Activity> vb = launch();
		idle(1000);
		// Advancing the main looper by 40 seconds of scheduler time runs any delayed task due
		// within that span, including the search time-out, without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		Activity online = ((TabActivity) vb.get()).getLocalActivityManager().getActivity(VideoBox.TAB_ONLINE);
		assertEquals(app().getString(R.string.s_time_out_search_online), ShadowToast.getTextOfLatestToast());
		assertEquals(app().getString(R.string.s_no_video), ((TextView) online.findViewById(R.id.tv_empty)).getText().toString());
		// After the time-out the loading indicator is hidden and only the empty text remains.
		assertEquals(View.INVISIBLE, online.findViewById(R.id.pv_loading).getVisibility());
	}
}
