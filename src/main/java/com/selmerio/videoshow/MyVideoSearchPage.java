/*
 * Shows the user's local videos that match a search query and keeps the list in step with messages
 * from the app's message pump. onCreate and onNewIntent ask MyVideoManager to search, and the
 * replies come back through onMsg. onMsg sets miCount, which is the row count the adapter reports,
 * switches between the loading and empty views and refreshes the list. Each row reads its
 * VideoNode by position from MyVideoManager. A row whose duration is 0 starts a one-file media
 * scan, and when that scan completes it dispatches an update message that runs the search again.
 * Thumbnails arrive through dispThumbnail and are posted to a Handler, which onDestroy sets to
 * null so that later thumbnails are dropped.
 */
package com.selmerio.videoshow;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.Msg;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.engine.MyVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsg.TYPE;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITask.TASK_TYPE;
import com.selmerio.videoshow.log.Alog;

import java.util.HashMap;

public class MyVideoSearchPage extends ExtendActivitys.List implements IMsgCallback, HttpThumbnailViewDispRunnable.IDispThumbnail {

	public static final String TAG = Alog.registerMod("MyVideoSearchPage");

	protected EfficientAdapter mAdapter;

	/**
	 * Number of rows the list shows. onMsg sets it from the result message's H parameter and sets
	 * it to 0 when storage becomes unavailable.
	 */
	protected int miCount = 0;

	/**
	 * True from a start-search message until a completed or insert message arrives; its only use
	 * is as the argument to dispSearching.
	 */
	protected boolean mbSearching = false;

	protected TextView mtvEmptyView;

	protected ImageView mivEmptyView;

	/**
	 * Key returned by registerMsgCallback; onDestroy needs it to unregister this page.
	 */
	protected String mstrMsgCallbackKey;

	/**
	 * Passing null text keeps whatever text was shown before. Both branches hide the loading
	 * spinner, so any call here also ends the searching display.
	 */
	protected void setEmptyView(boolean bVis, String text) {
		if (bVis) {
			mivEmptyView.setVisibility(View.VISIBLE);
			if (text != null)
				mtvEmptyView.setText(text);
			mtvEmptyView.setVisibility(View.VISIBLE);
		} else {
			mivEmptyView.setVisibility(View.INVISIBLE);
			mtvEmptyView.setVisibility(View.INVISIBLE);
		}
		mpvLoadingView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The current query, reused for every re-search and shown in the title; it is null when the
	 * user asked for all videos.
	 */
	public String mstrSearchKey = null;

	@Override
	public boolean onSearchRequested() {
		// Opens the local search box with no initial text instead of starting a global search.
		startSearch(null, false, null, false);
		return true;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String strKey = intent.getStringExtra(SearchManager.QUERY);
		Alog.e(TAG, strKey);
		// The localized "all videos" entry from the suggestions stands for no filter, so it is
		// turned into a null key.
		if (strKey.equals(getString(R.string.str_search_allvideo))) {
			strKey = null;
		}
		// Results come back asynchronously as messages handled in onMsg.
		MyVideoManager.Instance().search(strKey, 4);
		mstrSearchKey = strKey;
		
		// Keeps the recent-suggestion provider matching VideoBox.s_listSearchKey. Below the cap,
		// the new key is appended to both. At the cap, the oldest key is dropped and the whole
		// history is rewritten from the list. For example, with a cap of 3 and a list of a,b,c,
		// the query d leaves b,c,d in both the list and the provider. Repeated queries are stored
		// again.
		if (VideoBox.s_listSearchKey != null) {
			if (VideoBox.s_listSearchKey.size() < VideoBox.MAX_SEARCH_KEYWORD) {
				// 增加搜索关键词
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionSampleProvider.AUTHORITY, SearchSuggestionSampleProvider.MODE);
				suggestions.saveRecentQuery(strKey, null);
				VideoBox.s_listSearchKey.add(strKey);
			} else {
				VideoBox.s_listSearchKey.remove(0);
				VideoBox.s_listSearchKey.add(strKey);
				// 重新生成搜索关键词
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionSampleProvider.AUTHORITY, SearchSuggestionSampleProvider.MODE);
				suggestions.clearHistory();
				// After one remove and one add the list keeps the same size, so it still holds at
				// least MAX_SEARCH_KEYWORD entries.
				for (int i = 0; i < VideoBox.MAX_SEARCH_KEYWORD; i++) {
					suggestions.saveRecentQuery(VideoBox.s_listSearchKey.get(i), null);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.myvideo_page);

		mivEmptyView = (ImageView) findViewById(R.id.iv_empty);
		mtvEmptyView = (TextView) findViewById(R.id.tv_empty);
		mpvLoadingView = (ProgressBar) findViewById(R.id.pv_loading);
		// The rl_empty container is shown while the adapter has no rows; its icon and text start
		// hidden until the first result arrives.
		getListView().setEmptyView(findViewById(R.id.rl_empty));

		setEmptyView(false, null);

		AdView ad = (AdView) findViewById(R.id.advertisement);
		ad.setVisibility(View.VISIBLE);

		setListAdapter(mAdapter = new EfficientAdapter(MyVideoSearchPage.this));

		super.onCreate(savedInstanceState);

		registerForContextMenu(this.getListView());
		// Typing keys that the page does not handle opens the local search box with those
		// characters.
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

		// The launching intent must carry extras, because getExtras would otherwise return null
		// here. If the key is absent, getString returns null and the search covers all videos.
		Bundle extras = getIntent().getExtras();
		mstrSearchKey = extras.getString("strSearchKey");
		// Creates the pump if none exists yet, so that the registration below always has a target.
		if (AppEngine.mMsgPump == null) {
			Alog.e(TAG, "AppEngine.mMsgPump is null");
			AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
		}
		// After this call onMsg receives the pump's messages; the key is kept so onDestroy can
		// unregister.
		mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);
		Alog.i(TAG, "MsgCallbackKey=" + mstrMsgCallbackKey);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);		
		tvTitle = (TextView)findViewById(R.id.left_text);
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvTitle.getLayoutParams();
		// The left title text takes half the screen width, for example 240 px on a 480 px wide
		// display.
		lp.width = display.getWidth() / 2;
		tvTitle.setLayoutParams(lp);
		AndroidUtil.setCustomTitle((TextView)findViewById(R.id.right_text), null);

		// Starts the first search with the key from the intent.
		MyVideoManager.Instance().search(mstrSearchKey, 4);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Alog.i(TAG, "onConfigurationChanged");
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		// The width is recomputed because the display width changes when the device rotates.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvTitle.getLayoutParams();
		lp.width = display.getWidth() / 2;
		tvTitle.setLayoutParams(lp);
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.myvideosearch, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.myvideosearchpage_search:
			onSearchRequested();
			break;
		case R.id.myvideosearchpage_back:
			finish();
			break;
		default:
			break;
		}
		
		// Handled items are still passed to super, which decides the return value.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onPause() {
		Alog.e(TAG, "MyVideoSearchPage pause");
		super.onPause();

	}

	@Override
	protected void onResume() {
		Alog.e(TAG, "MyVideoSearchPage resume");
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		Alog.e(TAG, "MyVideoSearchPage destroy");
		// Stops the pump from calling onMsg on this page once it is destroyed.
		AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
		mhmpSuspicionBadVideos.clear();
		mhmpSuspicionBadVideos = null;
		mAdapter = null;
		setListAdapter(null);
		//取消回掉线程
		mDispThumbnail = null;
		super.onDestroy();
	}

	/**
	 * The Class ViewHolder is used by {@link EfficientAdapter} to keep
	 * references to children views to avoid unnecessary calls to
	 * {@link Activity#findViewById(int)} on each row.
	 */
	class ViewHolder {
		TextView tvName;
		TextView tvDuration;
		ImageView ivShare;
		HttpThumbnailView ivThumbnail;
		RelativeLayout rlShare;
	}

	/**
	 * Adapter which binds video items to the rows of a listview.
	 */
	final class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count comes from the last result message rather than from MyVideoManager, so a
			// position with no node renders as a blank row.
			return miCount;
		}

		@Override
		public Object getItem(int position) {
			// Both the item and the id are just the position; getView fetches the real data by
			// position from MyVideoManager.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				// A new row starts with all of its children hidden. The touch listener is attached
				// only once per row view, and it reads the row's position from the tag at touch
				// time because rows are recycled.
				convertView = mInflater.inflate(R.layout.myvideo_page_list_item, null);

				holder = new ViewHolder();
				holder.ivThumbnail = (HttpThumbnailView) convertView.findViewById(R.id.icon);
				holder.ivThumbnail.setVisibility(View.INVISIBLE);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvName.setVisibility(View.INVISIBLE);
				holder.tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
				holder.tvDuration.setVisibility(View.INVISIBLE);
				holder.ivShare = (ImageView) convertView.findViewById(R.id.iv_share);
				holder.ivShare.setVisibility(View.INVISIBLE);
				holder.ivShare.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						Integer pos = (Integer) v.getTag();
						boolean bShare = true;
						VideoNode node = MyVideoManager.Instance().getNode(pos);
						ITask task = null;
						if (node != null) {
							// When a share task for this video exists and is below 100%, the
							// button acts as cancel instead of share.
							task = MyVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), TASK_TYPE.SHARE);
						}
						if (task != null && task.getPercent() < 100) {
							bShare = false;
						}

						ImageView iv = (ImageView) v;
						// DOWN shows the pressed image. UP restores the normal image and then
						// shares or cancels. CANCEL only restores the normal image.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (bShare) {
								iv.setImageResource(R.drawable.btn_share_pressed);
							} else {
								iv.setImageResource(R.drawable.btn_cancel_download_pressed);
							}
						} else if (MotionEvent.ACTION_UP == event.getAction()) {
							if (bShare) {
								iv.setImageResource(R.drawable.btn_share_normal);
								AndroidUtil.share(MyVideoSearchPage.this, MyVideoManager.Instance(), pos, Global.VideoPageNumber.MyVideoPage);
							} else {
								iv.setImageResource(R.drawable.btn_cancel_download_normal);
								MyVideoManager.Instance().cancelTask(task);
							}
						} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
							if (bShare) {
								iv.setImageResource(R.drawable.btn_share_normal);
							} else {
								iv.setImageResource(R.drawable.btn_cancel_download_normal);
							}
						}
						//capture this event
						return event.getAction() == MotionEvent.ACTION_DOWN;
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// When the node is null, the recycled row keeps whatever it showed before, and a new
			// row stays hidden.
			VideoNode node = MyVideoManager.Instance().getNode(position);
			if (node != null) {
				// rescan files whose duration is unknown, once per video
				if (node.mlDuration == 0 && !mhmpSuspicionBadVideos.containsValue(node.miId)) {
					// Video ids are stored as values under a counter key, so the check above scans
					// the values. For example, zero-duration videos with ids 7 and 9 are stored as
					// 0→7 and 1→9.
					mhmpSuspicionBadVideos.put(iBadVideoCount++, node.miId);
					// When the scan completes it dispatches TYPE_UPDATE_MYVIDEO, and onMsg answers
					// that by searching again.
					ScannerThread singleScan = new ScannerThread(node.mstrPath, node.miId);
					singleScan.start();
				}

				holder.tvName.setText(node.mstrTitle);
				holder.tvName.setVisibility(View.VISIBLE);
				holder.tvDuration.setText(Global.StringFromTime((int) node.mlDuration));
				holder.tvDuration.setVisibility(View.VISIBLE);
				// The default icon is set on every bind because a recycled row may still show the
				// cancel icon.
				holder.ivShare.setImageResource(R.drawable.btn_share);
				holder.ivShare.setVisibility(View.VISIBLE);
				// The listener above reads this position tag to find the node.
				holder.ivShare.setTag(position);

				ITask task = MyVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), TASK_TYPE.SHARE);
				if (task != null && task.getPercent() < 100) {
					holder.ivShare.setImageResource(R.drawable.btn_cancel_download);
				}
				// This activity is passed as the IDispThumbnail that receives the image for the
				// source key "myvideo:" plus the position.
				holder.ivThumbnail.setBpSource("myvideo:" + position, MyVideoSearchPage.this);
				holder.ivThumbnail.setVisibility(View.VISIBLE);

			}

			return convertView;
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.str_dialog_options);

		boolean bSharing = false;

		AdapterContextMenuInfo mAcmi = (AdapterContextMenuInfo) menuInfo;
		VideoNode node = MyVideoManager.Instance().getNode(mAcmi.position);

		ITask task = null;
		if (node != null) {
			task = MyVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), TASK_TYPE.SHARE);
		}
		if (task != null && task.getPercent() < 100) {
			bSharing = true;
		}
		// While a share is still under 100%, group 1 offers Play, Cancel and Info. Otherwise group
		// 0 offers Play, Share, Delete and Info.
		if (bSharing) {
			menu.add(1, Global.MyVideoMenuIdofGroup.Play, 0, R.string.popmenu_play);
			menu.add(1, Global.MyVideoMenuIdofGroup.CancelShare, 0, R.string.popmenu_cancel);
			menu.add(1, Global.MyVideoMenuIdofGroup.Info, 0, R.string.popmenu_information);
		} else {
			menu.add(0, Global.MyVideoMenuIdofGroup.Play, 0, R.string.popmenu_play);
			menu.add(0, Global.MyVideoMenuIdofGroup.Share, 0, R.string.popmenu_liveshare);
			menu.add(0, Global.MyVideoMenuIdofGroup.Delete, 0, R.string.popmenu_delete);
			menu.add(0, Global.MyVideoMenuIdofGroup.Info, 0, R.string.popmenu_information);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu info gives the list position, which every action uses to find the video again.
		AdapterContextMenuInfo mAcmi = (AdapterContextMenuInfo) item.getMenuInfo();
		int menuId = item.getItemId();
		switch (menuId) {
		case Global.MyVideoMenuIdofGroup.Play:
			AndroidUtil.playVideo(MyVideoSearchPage.this, MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
			break;
		case Global.MyVideoMenuIdofGroup.Share:
			AndroidUtil.share(MyVideoSearchPage.this, MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
			break;
		case Global.MyVideoMenuIdofGroup.Info:
			AndroidUtil.ShowVideoInfo(MyVideoSearchPage.this, MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
			break;
		case Global.MyVideoMenuIdofGroup.Delete:
			AndroidUtil.deleteVideo(MyVideoSearchPage.this, MyVideoManager.Instance(), mAcmi.position);
			break;
		case Global.MyVideoMenuIdofGroup.CancelShare:
			// The task is looked up again when the item is selected; nothing happens if the node
			// or the task no longer exists.
			VideoNode node = MyVideoManager.Instance().getNode(mAcmi.position);
			if (node != null) {
				ITask task = MyVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), TASK_TYPE.SHARE);
				if (task != null) {
					MyVideoManager.Instance().cancelTask(task);
				}
			}
			break;
		default:
			// Unknown ids are passed to super; every handled id returns true.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ViewHolder h = (ViewHolder) v.getTag();
		if (h != null) {
			// Clears any pressed state left on the share button before playback starts.
			h.ivShare.setPressed(false);
		}
		AndroidUtil.playVideo(MyVideoSearchPage.this, MyVideoManager.Instance(), position, Global.VideoPageNumber.MyVideoPage);
	}

	/**
	 * Scans the whole external storage when the path is null. Otherwise it scans one file, whose id
	 * getView recorded when it started the scan so that it does not scan that file again.
	 */
	public class ScannerThread extends Thread implements MediaScannerConnection.OnScanCompletedListener {
		/**
		 * A null path means the whole external storage directory is scanned.
		 */
		String mScanPath = null;
		int mScanId = 0;

		public ScannerThread(String scanpath, int scanid) {
			mScanPath = scanpath;
			mScanId = scanid;
		}

		@Override
		public void run() {

			String[] directories = new String[] { Environment.getExternalStorageDirectory().getPath() };
			// onScanCompleted runs when the scan is done.
			MediaScannerConnection.scanFile(MyVideoSearchPage.this.getApplicationContext(),
					(mScanPath == null) ? directories : new String[] { mScanPath }, null, this);
		}

		/**
		 * Called once for each path scanned, and each call triggers a new search through the
		 * message pump.
		 */
		public void onScanCompleted(String path, Uri uri) {
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_MYVIDEO, 0, 0, 0));
		}
	};

	/**
	 * 疑似坏视频
	 */
	protected HashMap<Integer, Integer> mhmpSuspicionBadVideos = new HashMap<Integer, Integer>();
	/**
	 * Next key for mhmpSuspicionBadVideos; it only grows.
	 */
	protected int iBadVideoCount = 0;

	private TextView tvTitle = null;
	ProgressBar mpvLoadingView;
	
	/**
	 * Only the show case changes anything. Hiding the spinner is left to setEmptyView, which
	 * always does it.
	 */
	private void dispSearching(boolean bVis) {
		if (mpvLoadingView != null) {
			if (bVis) {
				mivEmptyView.setVisibility(View.INVISIBLE);
				mpvLoadingView.setVisibility(View.VISIBLE);
				mtvEmptyView.setText(Inst.Instance().mInstConfig.mApplication.getString(R.string.str_dialog_loading_content));
				mtvEmptyView.setVisibility(View.VISIBLE);
			} else {
				return;
			}
		}
	}

	@Override
	public void onMsg(IMsg msg) {
		// This check is a separate if, so the chain below still runs for the same message.
		if (msg.getTye() == TYPE.TYPE_START_SEARCH_MYVIDEO) {
			mbSearching = true;
			dispSearching(mbSearching);
		}
		if (msg.getTye() == TYPE.TYPE_SEARCH_MYVIDEO_COMPLETED || msg.getTye() == TYPE.TYPE_INSERT_MYVIDEO) {
			// The message's H parameter carries the number of matching videos.
			miCount = msg.getHPara();
			if (miCount <= 0) {
				// With zero results, a "no video found" text built around the search key is shown
				// when the SD card is available, and a no-storage text is shown otherwise.
				if (Inst.Instance().mInstConfig.mbSdcardAvailable) {
					setEmptyView(true, getString(R.string.s_no_video_found1) + mstrSearchKey + getString(R.string.s_no_video_found2));
				} else {
					setEmptyView(true, getString(R.string.s_no_storage));
				}
			} else {
				setEmptyView(false, null);
			}
			tvTitle.setText(getText(R.string.results_for) + " \"" + mstrSearchKey + "\"");

			mbSearching = false;
			dispSearching(mbSearching);

			mAdapter.notifyDataSetChanged();
		} else if (msg.getTye() == TYPE.TYPE_SEARCH_MYVIDEO) {
			tvTitle.setText(getText(R.string.custom_title_searching));
		} else if (msg.getTye() == TYPE.TYPE_REMOVE_MYVIDEO) {
			// A removal, an update and a newly available SD card all rerun the search with the
			// current key, and the results arrive as a completed message.
			MyVideoManager.Instance().search(mstrSearchKey, 4);
		} else if (msg.getTye() == TYPE.TYPE_UPDATE_MYVIDEO) {
			MyVideoManager.Instance().search(mstrSearchKey, 4);
		} else if (msg.getTye() == TYPE.TYPE_UPDATE_MYVIDEO_TASK) {
			Alog.i(TAG, "onmsg " + msg.getTye());
			mAdapter.notifyDataSetChanged();
		} else if (msg.getTye() == TYPE.EVENT_SDCARD_AVALAIBLE) {
			MyVideoManager.Instance().search(mstrSearchKey, 4);
		} else if (msg.getTye() == TYPE.EVENT_SDCARD_NOTAVALAIBLE) {
			// When the SD card goes away, the page empties the list and shows the no-storage text
			// without searching.
			setEmptyView(true, getString(R.string.s_no_storage));
			miCount = 0;
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			onSearchRequested();
			return true;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
	
    /**
     * The handler is bound to the thread that creates the activity, so posted runnables run there.
     */
    Handler mDispThumbnail = new Handler();

	@Override
	public void dispThumbnail(HttpThumbnailView v, Bitmap bp) {
        // The bitmap is wrapped in a runnable and posted, so the view is updated on the handler's
        // thread rather than the caller's.
        if(mDispThumbnail != null)
        {
            HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v, bp);
            mDispThumbnail.post(r);
        }
	}

	@Override
	public void dispThumbnail(HttpThumbnailView v, String strURI) {
        if(mDispThumbnail != null)
        {
            HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v, strURI);
            mDispThumbnail.post(r);
        }		
	}
}
