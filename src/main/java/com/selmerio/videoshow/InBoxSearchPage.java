/*
 * Shows search and filter results over the inbox video list and keeps a title bar in step with the
 * search. The search key and filter arrive in the launching intent's extras, and the activity
 * registers with the shared message pump. New searches start from filter menu items or from the
 * system search dialog, whose query returns through onNewIntent. Each one is a call to
 * InBoxVideoManager.search. The pump then delivers TYPE_SEARCH_INBOX and
 * TYPE_SEARCH_INBOX_COMPLETED, which onMsg turns into title text before passing each message to
 * the superclass.
 */
package com.selmerio.videoshow;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.log.Alog;

public class InBoxSearchPage extends InBoxListView implements IMsgCallback,
		HttpThumbnailViewDispRunnable.IDispThumbnail {
	public final static String TAG = Alog.registerMod("InBoxSearchPage");
	private TextView tvTitle = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this runs ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.onCreate(savedInstanceState);

		Bundle bunds = this.getIntent().getExtras();
		// The key may be absent, giving null. The filter is read as an int under the key
		// "strFilter", and a missing key gives 0.
		mstrSearchKey = bunds.getString("strSearchKey");
		miFilter = bunds.getInt("strFilter");

		// register msg callback here
		if (null == AppEngine.mMsgPump) {
			Alog.e(TAG, "AppEngine.mMsgPump is null");
			// A pump is created here when none exists, so the registration below always has a
			// target.
			AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
		}
		// The returned key identifies this activity's registration with the pump.
		mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);
		Alog.i(TAG, "MsgCallbackKey=" + mstrMsgCallbackKey);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title);
		tvTitle = (TextView) findViewById(R.id.left_text);

		// set tvTitle size
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTitle
				.getLayoutParams();
		// The left title takes half the screen width, for example 240 px on a 480 px wide display.
		lp.width = display.getWidth() / 2;
		tvTitle.setLayoutParams(lp);

		AndroidUtil.setCustomTitle((TextView) findViewById(R.id.right_text),
				null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Alog.i(TAG, "onConfigurationChanged");
		// set tvTitle size
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tvTitle
				.getLayoutParams();
		// Rotation changes the display width, so the half-width title is recomputed, for example
		// to 400 px on an 800 px landscape screen.
		lp.width = display.getWidth() / 2;
		tvTitle.setLayoutParams(lp);
		super.onConfigurationChanged(newConfig);
	}

	public void onMsg(IMsg msg) {
		if (msg.getTye() == IMsg.TYPE.TYPE_SEARCH_INBOX_COMPLETED) {
			miCount = msg.getHPara(); // item count

			// The title reads as the results_for text plus a quoted label. With filter All and key
			// "cat" the label is cat. With filter All and no key it is the all-filter text. Other
			// filters use their own filter text. A filter matching none of the branches leaves
			// empty quotes.
			String strTitle = getText(R.string.results_for) + " \"";
			if (miFilter == Global.InboxFilter.All) {
				if (mstrSearchKey != null && mstrSearchKey.length() > 0) {
					strTitle += mstrSearchKey;
				} else {
					strTitle += getText(R.string.menu_op_filter_all);
				}
			} else if (miFilter == Global.InboxFilter.Downloading) {
				strTitle += getText(R.string.menu_op_filter_downloading);
			} else if (miFilter == Global.InboxFilter.Downloaded) {
				strTitle += getText(R.string.menu_op_filter_downloaded);
			} else if (miFilter == Global.InboxFilter.Failed) {
				strTitle += getText(R.string.menu_op_filter_failed);
			} else if (miFilter == Global.InboxFilter.NotDownload) {
				strTitle += getText(R.string.menu_op_filter_notdownload);
			}
			strTitle += "\"";

			tvTitle.setText(strTitle);
		} else if (msg.getTye() == IMsg.TYPE.TYPE_SEARCH_INBOX) {
			tvTitle.setText(getText(R.string.custom_title_searching));
		}

		// Every message, handled here or not, also reaches InBoxListView.
		super.onMsg(msg);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.inboxsearch, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.inboxsearchpage_search:
			onSearchRequested();
			break;
		case R.id.inboxsearchpage_back:
			finish();
			break;
		case R.id.inboxsearch_filter_all:
			// Choosing a filter drops any typed key and searches by filter alone. The title
			// changes when the completion message arrives.
			mstrSearchKey = null;
			miFilter = Global.InboxFilter.All;
			InBoxVideoManager.Instance().search(null, miFilter);
			break;
		case R.id.inboxsearch_filter_failed:
			mstrSearchKey = null;
			miFilter = Global.InboxFilter.Failed;
			InBoxVideoManager.Instance().search(null, miFilter);
			break;
		case R.id.inboxsearch_filter_downloaded:
			mstrSearchKey = null;
			miFilter = Global.InboxFilter.Downloaded;
			InBoxVideoManager.Instance().search(null, miFilter);
			break;
		case R.id.inboxsearch_filter_downloading:
			mstrSearchKey = null;
			miFilter = Global.InboxFilter.Downloading;
			InBoxVideoManager.Instance().search(null, miFilter);
			break;
		case R.id.inboxsearch_filter_notdownload:
			mstrSearchKey = null;
			miFilter = Global.InboxFilter.NotDownload;
			InBoxVideoManager.Instance().search(null, miFilter);
			break;

		}

		// Handled items still fall through to the superclass.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search dialog with no initial query, no app data and local rather than global
		// search.
		startSearch(null, false, null, false);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String query = intent.getStringExtra(SearchManager.QUERY);

		Alog.e(TAG, query);
		// The query matching the all-videos string means no key, so it becomes null and the search
		// matches everything.
		if (query.equals(this.getString(R.string.str_search_allvideo))) {
			query = null;
		}

		mstrSearchKey = query;
		miFilter = Global.InboxFilter.All;
		InBoxVideoManager.Instance().search(query, miFilter);

		if (null != VideoBox.s_listSearchKey) {
			// While the history list is below MAX_SEARCH_KEYWORD entries, the query is both saved
			// to the suggestion provider and appended.
			if (VideoBox.s_listSearchKey.size() < VideoBox.MAX_SEARCH_KEYWORD) {
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						this, SearchSuggestionSampleProvider.AUTHORITY,
						SearchSuggestionSampleProvider.MODE);
				suggestions.saveRecentQuery(query, null);
				VideoBox.s_listSearchKey.add(query);
			} else {
				// remove old
				VideoBox.s_listSearchKey.remove(0);
				VideoBox.s_listSearchKey.add(query);

				// clear all
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						this, SearchSuggestionSampleProvider.AUTHORITY,
						SearchSuggestionSampleProvider.MODE);
				suggestions.clearHistory();
				for (int i = 0; i < VideoBox.MAX_SEARCH_KEYWORD; ++i) {
					suggestions.saveRecentQuery(
							VideoBox.s_listSearchKey.get(i), null);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// The hardware search key opens the same dialog as the menu item.
			onSearchRequested();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
