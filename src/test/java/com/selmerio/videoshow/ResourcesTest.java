/*
 * Checks under Robolectric that each layout and menu resource holds what the app's code expects.
 * The layout test walks LAYOUTS and inflates each layout. For each id/class pair it looks up the
 * view and checks its type, or the type of its LayoutParams when the class is a LayoutParams
 * subclass. Every failure is collected and reported in a single assertion. The menu test inflates
 * each MENUS entry into a popup's menu and compares the top-level ids and the submenu ids, in
 * order, with the expected lists. Both tests use the themed context in mContext.
 */
package com.selmerio.videoshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	/**
	 * View.NO_ID is never a real resource id, so it can mark the inflated root in a row without
	 * clashing with any id that findViewById searches for.
	 */
	private static final int ROOT = View.NO_ID;
	/**
	 * ListActivity finds its list by this framework id, so the list screens' rows check it in
	 * place of an app id.
	 */
	private static final int LIST = android.R.id.list;
	// App and ad views, named by class name and loaded when the test runs.
	private static final String THUMB = "com.selmerio.videoshow.HttpThumbnailView";
	private static final String VIDEO = "com.selmerio.videoshow.VideoView";
	/**
	 * If one of these names cannot be loaded, the test records "no class" for that pair and goes
	 * on with the next one.
	 */
	private static final String AD = "com.admob.android.ads.AdView";

	/**
	 * Each layout with the ids its code looks up and the class it casts them to. A LayoutParams
	 * class stands for the parent the code assumes; ROOT is the inflated view itself.
	 */
	private static final Object[][] LAYOUTS = {
		{ R.layout.title, R.id.left_text, TextView.class, R.id.left_text, LinearLayout.LayoutParams.class,
			R.id.right_text, TextView.class, R.id.id_title_progressbar, ProgressBar.class },
		{ R.layout.main },
		{ R.layout.notification_showup_check, R.id.TV_TIP, TextView.class, R.id.notification_show_check, CheckBox.class },
		{ R.layout.online_page, LIST, ListView.class, R.id.rl_empty, View.class, R.id.iv_empty, ImageView.class,
			R.id.tv_empty, TextView.class, R.id.pv_loading, ProgressBar.class, R.id.advertisement, AD },
		{ R.layout.myvideo_page, LIST, ListView.class, R.id.rl_empty, View.class, R.id.iv_empty, ImageView.class,
			R.id.tv_empty, TextView.class, R.id.pv_loading, ProgressBar.class, R.id.advertisement, AD },
		{ R.layout.inbox_page, LIST, ListView.class, R.id.rl_empty, View.class, R.id.iv_empty, ImageView.class,
			R.id.tv_empty, TextView.class, R.id.pv_loading, ProgressBar.class, R.id.advertisement, AD },
		{ R.layout.online_page_list_item, R.id.pb_loading, ProgressBar.class, R.id.tv_ctrl, TextView.class,
			R.id.icon, THUMB, R.id.tv_name, TextView.class, R.id.tv_duration, TextView.class,
			R.id.iv_logo, ImageView.class, R.id.iv_download, ImageView.class },
		{ R.layout.myvideo_page_list_item, R.id.icon, THUMB, R.id.tv_name, TextView.class,
			R.id.tv_duration, TextView.class, R.id.iv_share, ImageView.class },
		{ R.layout.inbox_page_list_item, R.id.icon, THUMB, R.id.tv_name, TextView.class,
			R.id.tv_duration, TextView.class, R.id.tv_percent, TextView.class, R.id.iv_black, ImageView.class,
			R.id.tv_status, TextView.class, R.id.iv_logo, ImageView.class, R.id.tv_recvfrom, TextView.class },
		{ R.layout.status_page, LIST, ListView.class, R.id.rl_empty, View.class, R.id.iv_empty, ImageView.class,
			R.id.tv_empty, TextView.class },
		{ R.layout.status_page_list_item, R.id.icon, THUMB, R.id.tv_name, TextView.class,
			R.id.tv_sendto, TextView.class, R.id.tv_percent, TextView.class, R.id.iv_black, ImageView.class,
			R.id.tv_status, TextView.class, R.id.tv_duration, TextView.class },
		{ R.layout.list_item_of_blank, LIST, ListView.class },
		{ R.layout.black_white_friend, LIST, ListView.class },
		{ R.layout.setting_website, LIST, ListView.class },
		{ R.layout.setting_list_item, R.id.setting_desc, TextView.class },
		{ R.layout.setting_friends, LIST, ListView.class, R.id.friend_empty, View.class, R.id.id_Waiting, View.class,
			R.id.id_nofriend, View.class },
		{ R.layout.list_item_white_black, R.id.list_friend, TextView.class },
		{ R.layout.list_website_item, R.id.tv_website, TextView.class, R.id.cb_website, CheckBox.class },
		{ R.layout.setting_account, R.id.et_login_usrname, EditText.class, R.id.et_login_usrpwd, EditText.class,
			R.id.btn_signin, Button.class, R.id.btn_signout, Button.class, R.id.btn_begin_signup, Button.class,
			R.id.tv_signup, TextView.class },
		{ R.layout.setting_signup, R.id.et_usrname, EditText.class, R.id.et_usrpwd, EditText.class,
			R.id.et_usrpwd_confirm, EditText.class, R.id.checkitem, CheckBox.class, R.id.termofuse, TextView.class,
			R.id.btn_signup, Button.class },
		{ R.layout.dlg_new_friend, R.id.et_friend_name, EditText.class, R.id.alert_input_friend, TextView.class,
			R.id.btn_ok, Button.class, R.id.btn_cancel, Button.class },
		{ R.layout.share_to, R.id.mactv_email, MultiAutoCompleteTextView.class, R.id.lv_recipients, ListView.class,
			R.id.send, Button.class, R.id.revert, Button.class },
		{ R.layout.list_item_email, ROOT, LinearLayout.class, R.id.name, TextView.class, R.id.email, TextView.class },
		{ R.layout.list_recipient_item, R.id.icon, ImageView.class, R.id.tv_recipient, TextView.class,
			R.id.cb_recipient, CheckBox.class },
		{ R.layout.welcome, R.id.btn_skip, Button.class, R.id.btn_goto_reg, Button.class, R.id.btn_goto_signin, Button.class },
		{ R.layout.termofuse, R.id.webView_TermofUse, WebView.class, R.id.btn_agree, Button.class, R.id.btn_reject, Button.class },
		{ R.layout.help, R.id.webView_help, WebView.class },
		{ R.layout.about },
		{ R.layout.videoplayer, R.id.surface, VIDEO, R.id.surface, AbsoluteLayout.LayoutParams.class,
			R.id.AppImageView, ImageView.class, R.id.LoadingProgressBar, View.class, R.id.resumebutton, ImageButton.class,
			R.id.btn_previous, ImageButton.class, R.id.btn_next, ImageButton.class, R.id.but_play_pausel, ImageButton.class,
			R.id.btn_share, ImageButton.class, R.id.btn_download, ImageButton.class, R.id.tv_title, TextView.class,
			R.id.time_currentl, TextView.class, R.id.timel, TextView.class, R.id.progressBarl, SeekBar.class,
			R.id.topview, View.class, R.id.topbar, View.class, R.id.bottomview, View.class },
		// The notification's view goes through RemoteViews, which refuses views that are not remotable.
		{ R.layout.status_bar_ongoing_event_progress_bar, R.id.title, TextView.class, R.id.progress_bar, ProgressBar.class,
			R.id.progress_text, TextView.class, R.id.appIcon, ImageView.class },
		// AndroidUtil's information and rename dialogs.
		{ R.layout.videoinfos, R.id.httpicon, ImageView.class, R.id.id_video_info_filename, TextView.class,
			R.id.id_video_info_size, TextView.class, R.id.id_video_info_resolution, TextView.class,
			R.id.id_video_info_duration, TextView.class, R.id.id_video_info_framerate, TextView.class,
			R.id.id_video_info_video_format, TextView.class, R.id.id_show_full_description, TextView.class },
		{ R.layout.rename_video, R.id.ed_rename_hint, TextView.class, R.id.ed_rename, EditText.class },
	};

	/**
	 * Returns the varargs array as given, so an int[] can be written inline inside an Object[]
	 * row; ids() yields the empty array used for menus without a submenu.
	 */
	private static int[] ids(int... ids)
	{
		return ids;
	}

	/** Each menu with the top-level item ids and the Filter submenu ids its activity handles. */
	private static final Object[][] MENUS = {
		{ R.menu.online, ids(R.id.search, R.id.refresh, R.id.setting, R.id.status), ids() },
		{ R.menu.onlinenosignin, ids(R.id.search, R.id.refresh, R.id.setting), ids() },
		{ R.menu.onlinenocard, ids(R.id.search, R.id.refresh, R.id.setting), ids() },
		{ R.menu.myvideo, ids(R.id.search, R.id.capture, R.id.setting, R.id.status), ids() },
		{ R.menu.myvideonosignin, ids(R.id.search, R.id.capture, R.id.setting), ids() },
		{ R.menu.myvideonocard, ids(R.id.setting), ids() },
		{ R.menu.inbox, ids(R.id.search, R.id.filter, R.id.delete_all_video, R.id.setting, R.id.status),
			ids(R.id.filter_notdownload, R.id.filter_downloading, R.id.filter_downloaded, R.id.filter_failed, R.id.filter_all) },
		{ R.menu.inboxnocard, ids(R.id.setting), ids() },
		{ R.menu.onlinevideosearch, ids(R.id.myvideosearchpage_search, R.id.refresh, R.id.myvideosearchpage_back), ids() },
		{ R.menu.myvideosearch, ids(R.id.myvideosearchpage_search, R.id.myvideosearchpage_back), ids() },
		{ R.menu.inboxsearch, ids(R.id.inboxsearchpage_search, R.id.inboxsearchpage_filter, R.id.inboxsearchpage_back),
			ids(R.id.inboxsearch_filter_notdownload, R.id.inboxsearch_filter_downloading, R.id.inboxsearch_filter_downloaded,
				R.id.inboxsearch_filter_failed, R.id.inboxsearch_filter_all) },
	};

	/**
	 * Inflation runs against the application with the platform Theme applied explicitly through
	 * this wrapper; each test instance builds its own.
	 */
	private final Context mContext = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme);

	@Test
	public void eachLayoutHoldsTheViewsItsCodeLooksUp()
	{
		// Errors are gathered instead of asserted one at a time, so one run lists every broken
		// layout and id together.
		List<String> errors = new ArrayList<String>();
		for (Object[] row : LAYOUTS)
		{
			// Slot 0 is always the layout id and the rest are id/class pairs, so a one-element row
			// such as main or about only checks that the layout inflates.
			int layout = (Integer) row[0];
			// Turns the id into its resource name, for example "online_page", which prefixes every
			// message for this layout.
			String name = mContext.getResources().getResourceEntryName(layout);
			View root;
			try
			{
				// The notification layout goes through RemoteViews.apply so the remotable-view
				// rule is exercised; the rest inflate with a null parent, so the root carries no
				// LayoutParams from the inflater while children carry ones made by their parents.
				root = layout == R.layout.status_bar_ongoing_event_progress_bar
						? new RemoteViews(mContext.getPackageName(), layout).apply(mContext, null)
						: LayoutInflater.from(mContext).inflate(layout, null);
			}
			catch (RuntimeException e)
			{
				// With no view tree there is nothing to search, so the row's id checks are
				// skipped.
				errors.add(name + " does not inflate: " + e);
				continue;
			}
			// Steps by two: row[i] is an id and row[i + 1] is the class, or class name, expected
			// for it.
			for (int i = 1; i < row.length; i += 2)
			{
				int id = (Integer) row[i];
				Class<?> cls;
				try
				{
					// A String is loaded by name at run time; any other entry is already a Class
					// object.
					cls = row[i + 1] instanceof String ? Class.forName((String) row[i + 1]) : (Class<?>) row[i + 1];
				}
				catch (ClassNotFoundException e)
				{
					errors.add(name + ": no class " + row[i + 1]);
					continue;
				}
				// ROOT checks the inflated view itself; other ids are searched in the tree below
				// it.
				View v = id == ROOT ? root : root.findViewById(id);
				// For a LayoutParams class the view's params are checked instead of the view, so
				// one id can appear twice, as left_text does: once as TextView and once as
				// LinearLayout.LayoutParams, which requires its parent to be a LinearLayout.
				Object got = v == null ? null
						: ViewGroup.LayoutParams.class.isAssignableFrom(cls) ? v.getLayoutParams() : v;
				// isInstance(null) is false, so a view that is not found fails here like a view of
				// the wrong type.
				if (!cls.isInstance(got))
				{
					// For example, a missing left_text yields "title/left_text is missing, not
					// android.widget.TextView".
					errors.add(name + "/" + (id == ROOT ? "root" : mContext.getResources().getResourceEntryName(id))
							+ " is " + (got == null ? "missing" : got.getClass().getName()) + ", not " + cls.getName());
				}
			}
		}
		// The message joins all recorded errors one per line; the test passes only when none were
		// recorded.
		assertTrue(String.join("\n", errors), errors.isEmpty());
	}

	@Test
	public void eachMenuHoldsTheItemsItsActivityHandles()
	{
		for (Object[] row : MENUS)
		{
			// A PopupMenu's menu serves as a real Menu to inflate into; its anchor view is never
			// shown.
			Menu menu = new PopupMenu(mContext, new View(mContext)).getMenu();
			new MenuInflater(mContext).inflate((Integer) row[0], menu);
			String name = mContext.getResources().getResourceEntryName((Integer) row[0]);
			// top keeps top-level ids in menu order; sub keeps the ids of every submenu
			// concatenated in the order met.
			List<Integer> top = new ArrayList<Integer>();
			List<Integer> sub = new ArrayList<Integer>();
			for (int i = 0; i < menu.size(); i++)
			{
				top.add(menu.getItem(i).getItemId());
				// Every top-level item must have a non-empty title; submenu items are not checked
				// for titles.
				assertTrue(name + " item " + i + " has no title", menu.getItem(i).getTitle().length() > 0);
				// Only one level of submenu is read, so items nested deeper are not collected.
				if (menu.getItem(i).hasSubMenu())
				{
					Menu s = menu.getItem(i).getSubMenu();
					for (int j = 0; j < s.size(); j++)
						sub.add(s.getItem(j).getItemId());
				}
			}
			// List equality compares order as well as content, so for inbox the ids must come
			// exactly as search, filter, delete_all_video, setting, status.
			assertEquals(name, list((int[]) row[1]), top);
			assertEquals(name + " submenu", list((int[]) row[2]), sub);
		}
	}

	/**
	 * Boxes each element, because Arrays.asList on an int[] would give a one-element list holding
	 * the array, which could never equal the collected Integer lists.
	 */
	private static List<Integer> list(int[] a)
	{
		List<Integer> l = new ArrayList<Integer>();
		for (int i : a)
			l.add(i);
		return l;
	}
}
