package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.host.AppTestBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** Searching the InBox: its filters, search by title, the results page's own menu, recent searches as suggestions. */
public class InBoxSearchTest extends AppTestBase
{
	private static final String ME = "me@example.com";

	private String page(String id)
	{
		return mServer.getServerName().replace("rest?", "page/" + id);
	}

	/** Adds an item to the signed-in account's inbox on the server as another device does; returns its vid. */
	private String addItem(String token, String title, String id) throws Exception
	{
		return serverCall("inbox.addItem", "token", token, "title", title, "uri", page(id), "from", "Youku", "duration", "60")
				.replaceAll(".*<vid>(.*)</vid>.*", "$1");
	}

	/** "title | status" of each row the list shows. */
	private static List<String> shown(ListView lv)
	{
		List<String> shown = new ArrayList<>();
		for (View row : rows(lv))
		{
			shown.add(((TextView) row.findViewById(R.id.tv_name)).getText() + " | " + ((TextView) row.findViewById(R.id.tv_status)).getText());
		}
		return shown;
	}

	/** Waits until the page lists these rows. */
	private void listed(Activity page, String... rows) throws Exception
	{
		ListView lv = page.findViewById(android.R.id.list);
		idleUntil(() -> shown(lv).equals(Arrays.asList(rows)), 20000);
	}

	/** Waits until the results page lists these rows; returns its title. */
	private String results(Activity page, String... rows) throws Exception
	{
		listed(page, rows);
		return ((TextView) page.findViewById(R.id.left_text)).getText().toString();
	}

	private static Intent search(String query)
	{
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	/** The queries the search dialog would suggest while its field is empty. */
	private static TreeSet<String> suggestions()
	{
		TreeSet<String> s = new TreeSet<>();
		Uri uri = Uri.parse("content://com.selmerio.videoshow.SuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
		try (Cursor c = app().getContentResolver().query(uri, null, null, new String[] { "" }, null))
		{
			while (c.moveToNext())
			{
				s.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			}
		}
		return s;
	}

	/** Opens the InBox tab of a signed-in VideoBox and waits until it lists these rows. */
	private ActivityController<VideoBox> inbox(String... rows) throws Exception
	{
		ActivityController<VideoBox> vb = launch();
		vb.get().getTabHost().setCurrentTabByTag(VideoBox.TAB_INBOX);
		listed(vb.get().getLocalActivityManager().getActivity(VideoBox.TAB_INBOX), rows);
		return vb;
	}

	/** The results page VideoBox opened, VideoBox behind it. */
	private ActivityController<? extends Activity> opened(ActivityController<VideoBox> vb) throws Exception
	{
		ActivityController<? extends Activity> page = startNext(vb.get());
		assertTrue(page.get() instanceof InBoxSearchPage);
		vb.pause();
		return page;
	}

	/** The page's menu Back: it closes and the InBox shows again. */
	private void back(ActivityController<VideoBox> vb, ActivityController<? extends Activity> page)
	{
		pickMenu(page.get(), R.id.inboxsearchpage_back);
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();
		vb.resume();
	}

	/**
	 * An item only on the server list, one whose download an earlier session left running (its source
	 * takes the request and never answers), friends' shares downloaded at start, one of them from a page
	 * the server does not know: the InBox menu's filters and the results page's own filter each list
	 * only their items.
	 */
	@Test
	public void eachFilterListsOnlyItsItems() throws Exception
	{
		savedUser(ME, "pw1");
		String me = token(ME, "pw1");
		addItem(me, "Dog at the beach", "yk003");
		String vid = addItem(me, "Train at night", "yk012");
		try (ServerSocket stalled = new ServerSocket(0))
		{
			ContentValues v = new ContentValues();
			v.put("title", "Train at night");
			v.put("status", 192);
			v.put("uri", "http://127.0.0.1:" + stalled.getLocalPort() + "/train.mp4");
			v.put("page_uri", page("yk012"));
			v.put("vid_onserver", Integer.valueOf(vid));
			v.put("account", ME);
			v.put("thumb_uri", "");
			v.put("thumb_path", Global.INBOX_THUMB_PATH + "train.thp");
			Uri train = app().getContentResolver().insert(AndroidDatabaseHelper.DATABASE_URI, v);
			serverCall("user.register", "account", "bob@example.com", "password", "pw2");
			String bob = token("bob@example.com", "pw2");
			serverCall("video.share", "token", bob, "to", ME, "uri", page("yk002"), "title", "Cat at night", "from", "Youku", "sdi", "1011");
			serverCall("video.share", "token", bob, "to", ME, "uri", page("gone"), "title", "Cat gone", "from", "Youku", "sdi", "1011");

			String[] all = { "Cat at night | Downloaded", "Cat gone | Failed", "Train at night | Pending", "Dog at the beach | Not downloaded" };
			ActivityController<VideoBox> vb = inbox(all);
			Object[][] filters = {
					{ R.id.filter_notdownload, "Not downloaded", new String[] { all[3] } },
					{ R.id.filter_downloading, "Downloading", new String[] { all[2] } },
					{ R.id.filter_downloaded, "Downloaded", new String[] { all[0] } },
					{ R.id.filter_failed, "Failed", new String[] { all[1] } },
					{ R.id.filter_all, "All", all },
			};
			ActivityController<? extends Activity> page = null;
			for (Object[] f : filters)
			{
				if (page != null)
				{
					back(vb, page);
				}
				pickMenu(vb.get(), (Integer) f[0]);
				page = opened(vb);
				assertEquals("Results for \"" + f[1] + "\"", results(page.get(), (String[]) f[2]));
			}
			pickMenu(page.get(), R.id.inboxsearch_filter_downloading);
			assertEquals("Results for \"Downloading\"", results(page.get(), all[2]));
			back(vb, page);
			listed(vb.get().getLocalActivityManager().getActivity(VideoBox.TAB_INBOX), all);

			stalled.close();	// the source gives up: the download fails
			idleUntil(() -> {
				try (Cursor c = app().getContentResolver().query(train, new String[] { "status" }, null, null, null))
				{
					return c.moveToFirst() && c.getInt(0) >= 400;
				}
			}, 20000);
		}
	}

	/**
	 * Search on the InBox tab finds items by title, the results page searches again; each query is kept
	 * as a suggestion, the last six of them, until VideoBox exits.
	 */
	@Test
	public void searchFindsItemsByTitleAndKeepsTheLastSixQueriesAsSuggestions() throws Exception
	{
		savedUser(ME, "pw1");
		String me = token(ME, "pw1");
		addItem(me, "Dog at the beach", "yk003");
		addItem(me, "Cat at night", "yk002");
		addItem(me, "Cat in the morning", "yk001");
		ActivityController<VideoBox> vb = inbox("Cat in the morning | Not downloaded", "Cat at night | Not downloaded", "Dog at the beach | Not downloaded");

		pickMenu(vb.get(), R.id.search);
		vb.newIntent(search("cat"));
		ActivityController<? extends Activity> page = opened(vb);
		assertEquals("Results for \"cat\"", results(page.get(), "Cat in the morning | Not downloaded", "Cat at night | Not downloaded"));
		pickMenu(page.get(), R.id.inboxsearchpage_search);
		page.newIntent(search("beach"));
		assertEquals("Results for \"beach\"", results(page.get(), "Dog at the beach | Not downloaded"));
		back(vb, page);

		List<String> queries = List.of("cat", "beach", "dog", "night", "morning", "train", "sunset");
		for (String q : queries.subList(2, 6))
		{
			vb.newIntent(search(q));
		}
		idleUntil(() -> suggestions().equals(new TreeSet<>(queries.subList(0, 6))), 5000);
		vb.newIntent(search("sunset"));
		idleUntil(() -> suggestions().equals(new TreeSet<>(queries.subList(1, 7))), 5000);

		vb.get().finish();
		vb.pause().stop().destroy();
		assertEquals(new TreeSet<>(), suggestions());
	}
}
