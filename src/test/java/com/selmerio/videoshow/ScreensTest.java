/*
 * Drives the app from the tabbed VideoBox screen to each place it starts another activity. Each
 * start must resolve against the manifest and land on the expected class. A saved user is signed
 * in, then a search runs on every tab, and the Setting list and its sub-screens are walked. Status
 * is opened from the menu, followed by the online list's context menu and a row tap. menu and row
 * trigger an action and return the activity, and opened then starts what that activity queued.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.host.AppTestBase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Every screen opens from where the app opens it: menu item, list row, button (Help and About among them). */
public class ScreensTest extends AppTestBase
{
	@Test
	public void everyScreenOpensFromWhereTheAppOpensIt() throws Exception
	{
		savedUser("ann@example.com", "secret");
		ActivityController<VideoBox> c = launch();
		TabActivity box = c.get();
		ListActivity online = (ListActivity) box.getLocalActivityManager().getCurrentActivity();
		// Later steps need both a finished login and a filled online list; row(online, 0) at the
		// end depends on there being a first row.
		idleUntil(() -> Inst.Instance().mInstConfig.mbLogin && online.getListView().getCount() > 0, 10000);

		String[] tabs = { "OnlinePage", "MyVideoPage", "InBoxPage" };
		// Visits tabs 2, 1, 0; each search intent reaches the current tab, and the expected screen
		// follows from its name, for example "InBoxPage" gives "InBoxSearchPage".
		for (int i = 2; i >= 0; i--)
		{
			box.getTabHost().setCurrentTab(i);
			assertEquals(tabs[i], box.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName());
			c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cat"));
			opened(box, tabs[i].replace("Page", "SearchPage"));
		}

		ListActivity setting = (ListActivity) opened(menu(box, R.id.setting), "Setting");
		opened(row(setting, 0), "SettingAccount");
		ListActivity friends = (ListActivity) opened(row(setting, 1), "Blackwhitefriend");
		opened(row(friends, 1), "SettingFriends");
		opened(menu(opened(row(friends, 0), "SettingFriends"), 1), "NewFriend");
		// Row 2 shows a dialog, not an activity, so only the dialog's five list entries are
		// checked.
		row(setting, 2);
		assertEquals(5, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		Activity help = opened(row(setting, 3), "Help");
		assertEquals("https://help.example/help/help.jsp?method=help", shadowOf((WebView) help.findViewById(R.id.webView_help)).getLastLoadedUrl());
		assertTrue(texts(opened(row(setting, 4), "About")).contains("Version: 1.0"));
		opened(menu(box, R.id.status), "Status");

		ContextMenuBuilder rowMenu = new ContextMenuBuilder(online);
		// A menu info at position 0 stands for a long press on the first row; item 3 of the built
		// menu leads to ShareTo.
		online.onCreateContextMenu(rowMenu, online.getListView(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
		online.onContextItemSelected(rowMenu.findItem(3));
		opened(online, "ShareTo");
		row(online, 0);
		opened(online, "VideoPlayer");
	}

	/** Starts what the activity asked for, as the manifest declares it, and checks it came up. */
	private Activity opened(Activity from, String name) throws Exception
	{
		// Peeking leaves the intent queued; a non-null resolve means the manifest declares an
		// activity for it before startNext consumes it.
		assertNotNull(app().getPackageManager().resolveActivity(shadowOf(app()).peekNextStartedActivity(), 0));
		Activity a = startNext(from).get();
		assertEquals(name, a.getClass().getSimpleName());
		assertFalse(a.isFinishing());
		return a;
	}

	private static Activity menu(Activity a, int id)
	{
		pickMenu(a, id);
		return a;
	}

	private static Activity row(ListActivity a, int position)
	{
		ListView l = a.getListView();
		// Passes the adapter's row id with a null view, as a real tap would supply it.
		l.performItemClick(null, position, l.getItemIdAtPosition(position));
		return a;
	}

	private static String texts(Activity a)
	{
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/**
	 * Depth-first walk appending each TextView's text on its own line; buttons are TextViews, so
	 * their labels are included.
	 */
	private static void collect(android.view.View v, StringBuilder sb)
	{
		if (v instanceof TextView)
		{
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof android.view.ViewGroup)
		{
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
			{
				collect(((android.view.ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
