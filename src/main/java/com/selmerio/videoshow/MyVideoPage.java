/*
 * Shows the videos held by MyVideoManager in a list, with per-row play, share, cancel-share,
 * delete and info actions, and keeps that list in step with messages from the app's message pump.
 * The page receives messages only between onResume and onPause. Search-completed and insert
 * messages set miCount, which the adapter reports as its row count, and each row reads its node
 * from the manager by position. A full media scan of external storage starts in onCreate, and any
 * row whose duration is zero triggers one single-file scan; each finished scan sets bFirst false
 * and dispatches an update message, which onMsg answers with a fresh search. Thumbnails come back
 * through dispThumbnail and are posted to a Handler, so they are shown on the thread that built
 * the page.
 */
package com.selmerio.videoshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.selmerio.videoshow.interfaces.ITaskCallback.TASKRESULT;
import com.selmerio.videoshow.log.Alog;

import java.util.HashMap;

public class MyVideoPage extends ExtendActivitys.List implements IMsgCallback, HttpThumbnailViewDispRunnable.IDispThumbnail {
	public final static String TAG = Alog.registerMod("MyVideoPage");
	protected EfficientAdapter mAdapter;
	/**
	 * Row count returned by the adapter's getCount. It is set from the high parameter of
	 * search-completed and insert messages, and reset to 0 when storage becomes unavailable.
	 */
	protected int miCount = 0;	
	protected ImageView mivEmptyView;
	protected TextView mtvEmptyView;
	protected String mstrMsgCallbackKey;
	/**
	 * Started once from onCreate; its completion is what ends the first-load state held in bFirst.
	 */
	public ScannerThread mScanner = new ScannerThread(null, 0);
	/**
	 * True until any media scan completes. While it is true, onResume shows the loading view and
	 * waits for the scan's update message instead of searching.
	 */
	public boolean bFirst = true;
	ProgressBar mpvLoadingView;
	protected boolean mbSearching = false;
	/**
	 * Video ids already queued for a single-file rescan because their duration read as zero. The
	 * keys are just the running counter iBadVideoCount, and lookups go by value through
	 * containsValue.
	 */
	protected HashMap<Integer, Integer> mhmpSuspicionBadVideos = new HashMap<Integer, Integer>();
	protected int iBadVideoCount = 0;

	/**
	 * Shows or hides the empty-list icon and text together, and a null text keeps the previous
	 * message. Either way the loading spinner is hidden, so a search result always replaces the
	 * loading state.
	 */
	protected void setEmptyView(boolean bVisible, String text) {
		if (bVisible) {
			mivEmptyView.setVisibility(View.VISIBLE);
			if (text != null) {
				mtvEmptyView.setText(text);
			}
			mtvEmptyView.setVisibility(View.VISIBLE);
		} else {
			mivEmptyView.setVisibility(View.INVISIBLE);
			mtvEmptyView.setVisibility(View.INVISIBLE);
		}
		
		mpvLoadingView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.myvideo_page);
		
		mivEmptyView = (ImageView) findViewById(R.id.iv_empty);
		mtvEmptyView = (TextView) findViewById(R.id.tv_empty);
		mpvLoadingView = (ProgressBar) findViewById(R.id.pv_loading);
		// The ListView shows the rl_empty container whenever the adapter reports zero rows; the
		// icon, text and spinner inside it are toggled separately.
		getListView().setEmptyView(findViewById(R.id.rl_empty));
		setEmptyView(false, null);
		AdView ad = (AdView) this.findViewById(R.id.advertisement);
		ad.setVisibility(View.VISIBLE);
		
		// Setup the ListView and put our own EfficientAdapter as its adapter.
		setListAdapter(mAdapter = new EfficientAdapter(this));
		
		super.onCreate(savedInstanceState);

		registerForContextMenu(getListView());	
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		Alog.i(TAG, "Media scan start...");
		// The scan runs on its own thread. On completion it dispatches the update message that
		// starts the first search, provided the page has registered for messages by then.
		mScanner.start();
	}
	
	@Override
	protected void onPause() {
		Alog.i(TAG, "MyVideoPage pause, unregKey " + mstrMsgCallbackKey);
		
		// Unregistering with the key saved in onResume stops messages from reaching the page while
		// it is paused; onResume registers again and stores a new key.
		AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (AppEngine.mMsgPump == null)
		{
			Alog.e(TAG, "AppEngine.mMsgPump is null");
			// Recreates the pump when it is missing, so the registration below has a pump to
			// register with.
			AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
		}
		mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);
		Alog.i(TAG, "MyVideoPage resume, regKey " + mstrMsgCallbackKey);
		
		super.onResume();
		
		// The first resume shows the loading view and leaves the search to the scan-completion
		// message; later resumes start a search right away.
		if (bFirst)
		{
			mbSearching = true;
			dispSearching(mbSearching);
		} else {
			MyVideoManager.Instance().search(null, 4);
		}
	}

	@Override
	protected void onDestroy() {
		Alog.e(TAG, "MyVideoPage destroy");
		// Clears page state and the manager's data. Once mDispThumbnail is null, thumbnail
		// callbacks that arrive afterwards are dropped by the null checks in dispThumbnail.
		mhmpSuspicionBadVideos.clear();
		mhmpSuspicionBadVideos = null;
		mAdapter = null;
		setListAdapter(null);
		mDispThumbnail = null;
		mScanner = null;
		MyVideoManager.Instance().releaseData();
		
		super.onDestroy();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.str_dialog_options);
		boolean bSharing = false;
		AdapterView.AdapterContextMenuInfo mAcmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		VideoNode node = MyVideoManager.Instance().getNode(mAcmi.position);
		ITask task = null;
		if (node != null) {
			// A share task below 100 percent counts as in progress, and such a row gets Play,
			// Cancel and Info in group 1; otherwise the row gets Play, Share, Delete and Info with
			// no group. Example: a task at 40 percent gives the short menu, and one at 100 gives
			// the full one.
			task = MyVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), TASK_TYPE.SHARE);
		}
		if (task != null && task.getPercent() < 100) {
			bSharing = true;
		}
		
		if (bSharing) {
			menu.add(1, Global.MyVideoMenuIdofGroup.Play, Menu.NONE, R.string.popmenu_play);
			menu.add(1, Global.MyVideoMenuIdofGroup.CancelShare, Menu.NONE, R.string.popmenu_cancel);
			menu.add(1, Global.MyVideoMenuIdofGroup.Info, Menu.NONE, R.string.popmenu_information);
		} else {
			menu.add(Menu.NONE, Global.MyVideoMenuIdofGroup.Play, Menu.NONE, R.string.popmenu_play);
			menu.add(Menu.NONE, Global.MyVideoMenuIdofGroup.Share, Menu.NONE, R.string.popmenu_liveshare);
			menu.add(Menu.NONE, Global.MyVideoMenuIdofGroup.Delete, Menu.NONE, R.string.popmenu_delete);
			menu.add(Menu.NONE, Global.MyVideoMenuIdofGroup.Info, Menu.NONE, R.string.popmenu_information);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mAcmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case Global.MyVideoMenuIdofGroup.Play:
				AndroidUtil.playVideo(this, MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
				return true;
			case Global.MyVideoMenuIdofGroup.Share:
				AndroidUtil.share(this, MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
				return true;
			case Global.MyVideoMenuIdofGroup.Info:
				AndroidUtil.ShowVideoInfo(this, MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
				return true;
			case Global.MyVideoMenuIdofGroup.Delete:
				AndroidUtil.deleteVideo(this, MyVideoManager.Instance(), mAcmi.position);
				return true;
			case Global.MyVideoMenuIdofGroup.CancelShare:
				// The node and task are looked up again at selection time because the share may
				// have finished or gone since the menu was built. A missing node or task makes
				// this a no-op that still consumes the item.
				VideoNode node = MyVideoManager.Instance().getNode(mAcmi.position);
				if (node != null) {
					ITask task = MyVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), TASK_TYPE.SHARE);
					if (task != null) {
						MyVideoManager.Instance().cancelTask(task);
					}
				}
				return true;
			default:
		}
		return super.onContextItemSelected(item);
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Only rows made by the adapter carry a ViewHolder tag, hence the null check before
		// resetting the share icon.
		EfficientAdapter.ViewHolder h = (EfficientAdapter.ViewHolder) v.getTag();
		if (h != null) {
			h.ivShare.setPressed(false);
		}
		AndroidUtil.playVideo(this, MyVideoManager.Instance(), position, Global.VideoPageNumber.MyVideoPage);
	}
	
	/**
	 * Switches to the loading display only when b is true. A false argument changes nothing, so
	 * callers hide the spinner through setEmptyView first, as onMsg does.
	 */
	private void dispSearching(boolean b) {
		if (mpvLoadingView != null && b) {
			mivEmptyView.setVisibility(View.INVISIBLE);
			mpvLoadingView.setVisibility(View.VISIBLE);
			mtvEmptyView.setText(Inst.Instance().mInstConfig.mApplication.getString(R.string.str_dialog_loading_content));
			mtvEmptyView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs for each message the pump delivers while the page is registered. Messages that change
	 * the set of videos start a new search with search(null, 4), while search-completed and insert
	 * messages carry the video count in their high parameter.
	 */
	public void onMsg(IMsg msg) {
		if (msg.getTye() == TYPE.TYPE_START_SEARCH_MYVIDEO)
		{
			mbSearching = true;
			dispSearching(mbSearching);
		}
		
		if (msg.getTye() == TYPE.TYPE_SEARCH_MYVIDEO_COMPLETED || msg.getTye() == TYPE.TYPE_INSERT_MYVIDEO) 
		{
			// Example: a completed message with high parameter 12 makes getCount return 12 and
			// hides the empty view. A parameter of 0 shows the no-video text, or the no-storage
			// text when the SD card is unavailable.
			miCount = msg.getHPara();
			if (miCount <= 0)
			{
				if (Inst.Instance().mInstConfig.mbSdcardAvailable)
				{
					setEmptyView(true, getString(R.string.s_no_video));
				} else {
					setEmptyView(true, getString(R.string.s_no_storage));
				}
			} else {
				setEmptyView(false, null);
			}
			mbSearching = false;
			dispSearching(mbSearching);
			// mAdapter is null after destroy or a back press, so the refresh is skipped then.
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} else if  (msg.getTye() == TYPE.TYPE_REMOVE_MYVIDEO) {
			//移除视频,需要重新查找
			MyVideoManager.Instance().search(null, 4);
		} else if  (msg.getTye() == TYPE.TYPE_UPDATE_MYVIDEO) {
			//更新视频,需要重新查找
			MyVideoManager.Instance().search(null, 4);
		} else if(msg.getTye() == TYPE.TYPE_UPDATE_MYVIDEO_TASK) {
			Alog.i(TAG, "onmsg " + msg.getTye());
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		} else if(msg.getTye() == TYPE.EVENT_SDCARD_AVALAIBLE) {
			//有SD卡，需要重新查找
			MyVideoManager.Instance().search(null, 4);
		} else if(msg.getTye() == TYPE.EVENT_SDCARD_NOTAVALAIBLE) {
			//无SD卡，需清除视频列表
			setEmptyView(true, getString(R.string.s_no_storage));
			// Zeroing the count empties the list without touching the manager's data.
			miCount = 0;
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		} else if (msg.getTye() == TYPE.TYPE_SHAREVIDEO_MYVIDEO) {
			Alog.d(TAG, "server code " + msg.getHPara());
			TASKRESULT res = (TASKRESULT)msg.getData();
			// A non-zero high parameter is a server code turned into an error text. With 0, only a
			// COMPLETE result shows the success toast, and any other result shows nothing.
			if (msg.getHPara() != 0) {
				Toast.makeText(this, AndroidUtil.getRemoteErrStr(msg.getHPara()), Toast.LENGTH_SHORT).show();
			} else {
				if (res == TASKRESULT.COMPLETE) {
					Toast.makeText(this, this.getString(R.string.s_ok_share_video), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Holds no data of its own: positions double as items and ids, and each row's content is read
	 * from MyVideoManager when the row is bound.
	 */
	final class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return miCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.myvideo_page_list_item, null);
				
				// Creates a ViewHolder and store references to the child
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.ivThumbnail = (HttpThumbnailView) convertView.findViewById(R.id.icon);
				// All child views start invisible and are shown only when a node exists for the
				// position, so a newly inflated row bound to a missing node stays blank.
				holder.ivThumbnail.setVisibility(View.INVISIBLE);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvName.setVisibility(View.INVISIBLE);
				holder.tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
				holder.tvDuration.setVisibility(View.INVISIBLE);
				holder.ivShare = (ImageView) convertView.findViewById(R.id.iv_share);
				holder.ivShare.setVisibility(View.INVISIBLE);
				// The listener is attached once per inflated row. Because rows are recycled, it
				// reads the current position from the tag that getView sets on each bind.
				holder.ivShare.setOnTouchListener(new View.OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						Integer pos = (Integer) v.getTag();

						// Share or cancel is decided anew on every touch event from the current
						// task state. So if the task reaches 100 percent between press and
						// release, the release shares instead of cancelling.
						boolean bShare = true;
						VideoNode node = MyVideoManager.Instance().getNode(pos);
						ITask task = null;
						if (node != null) {
							task = MyVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), TASK_TYPE.SHARE);
						}
						if (task != null && task.getPercent() < 100) {
							bShare = false;
						}
						
						ImageView iv = (ImageView) v;
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (bShare) {
								iv.setImageResource(R.drawable.btn_share_pressed);
							} else {
								iv.setImageResource(R.drawable.btn_cancel_download_pressed);
							}
						} else if (MotionEvent.ACTION_UP == event.getAction()) {
							if (bShare) {
								iv.setImageResource(R.drawable.btn_share_normal);
								AndroidUtil.share(MyVideoPage.this, MyVideoManager.Instance(), pos, Global.VideoPageNumber.MyVideoPage);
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
						// Consuming only ACTION_DOWN makes this view the target of the rest of the
						// gesture, so the UP and CANCEL events reach this listener.
						return event.getAction() == MotionEvent.ACTION_DOWN;
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			VideoNode node = MyVideoManager.Instance().getNode(position);
			if (node != null) {
				// Example: a node with id 17 and duration 0 that is not yet in the map is stored
				// as 0 -> 17, the counter becomes 1 and a scan of its path starts. The next bind
				// of that row finds 17 among the values and starts nothing.
				if (node.mlDuration == 0 && !mhmpSuspicionBadVideos.containsValue(node.miId)) {
					mhmpSuspicionBadVideos.put(iBadVideoCount++, node.miId);
					ScannerThread singleScan = new ScannerThread(node.mstrPath, node.miId);
					singleScan.start();
				}
				holder.tvName.setText(node.mstrTitle);
				holder.tvName.setVisibility(View.VISIBLE);
				holder.tvDuration.setText(Global.StringFromTime((int)node.mlDuration));
				holder.tvDuration.setVisibility(View.VISIBLE);
				// The normal share image is set first because a recycled row may still show the
				// cancel image from a previous position. It is replaced only while a share for
				// this node is under 100 percent.
				holder.ivShare.setImageResource(R.drawable.btn_share);
				holder.ivShare.setVisibility(View.VISIBLE);
				holder.ivShare.setTag(position);
				ITask task = MyVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), TASK_TYPE.SHARE);
				if (task != null && task.getPercent() < 100) {
					holder.ivShare.setImageResource(R.drawable.btn_cancel_download);
				}
				// The key combines a fixed prefix with the position, and this page receives the
				// loaded bitmap or URI through dispThumbnail.
				holder.ivThumbnail.setBpSource("myvideo:" + position, MyVideoPage.this);
				holder.ivThumbnail.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		class ViewHolder {
			HttpThumbnailView ivThumbnail;
			TextView tvName;
			TextView tvDuration;
			ImageView ivShare;
			RelativeLayout rlShare;
		}

	}
	
	/**
	 * Created along with the activity, so runnables posted to it run on the looper of the thread
	 * that built the page. onDestroy nulls it to stop further posts.
	 */
	Handler mDispThumbnail = new Handler();

	/**
	 * Wraps the bitmap in a runnable and posts it, so the view is updated on the handler's thread
	 * rather than on the caller's.
	 */
	public void dispThumbnail(HttpThumbnailView v, Bitmap bp) {
		
		if (mDispThumbnail != null)
		{
			HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v, bp);
			mDispThumbnail.post(r);
		}
	}

	/**
	 * Same as the bitmap form, for a thumbnail given as a URI string.
	 */
	public void dispThumbnail(HttpThumbnailView v, String strURI) {
		
		if (mDispThumbnail != null)
		{
			HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v, strURI);
			mDispThumbnail.post(r);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK :
			// Detaches the adapter before the default back handling, so later messages skip their
			// adapter refresh through the null checks in onMsg.
			mAdapter = null;
			setListAdapter(null);
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Scans media through MediaScannerConnection, either one file or the whole external storage
	 * directory, and reports completion through the message pump.
	 */
	public class ScannerThread extends Thread implements MediaScannerConnection.OnScanCompletedListener {
		String mScanPath = null;
		int mScanId = 0;

		public ScannerThread(String scanpath, int scanid) {
			mScanPath = scanpath;
			mScanId = scanid;
		}

		/**
		 * Only starts the asynchronous scan and returns; the scanning and the onScanCompleted
		 * callback happen in the media scanner.
		 */
		@SuppressWarnings("deprecation")
		public void run() {
			// 搜索外部sd卡，包含了内置存储器模拟出来的sd卡.
			String directories[] = { Environment.getExternalStorageDirectory().getPath() };
			// A null path means a full scan of external storage, which is the mode used by
			// mScanner. onScanCompleted runs when the scan is done.
			MediaScannerConnection.scanFile(getApplicationContext(),
					(mScanPath == null) ? directories : new String[] { mScanPath }, null, this);
		}

		public void onScanCompleted(String path, Uri uri) {
			// getView recorded the id when it started this scan, on the UI thread, so it skips
			// this video even if its duration is still zero: each video gets at most one scan.
			// Set after any scan, full or single-file, so later resumes search straight away.
			bFirst = false;
			// onScanCompleted is called once per path passed to scanFile, and run passes a single
			// path, so each scan sends one message. That update message makes onMsg rebuild the
			// list from a fresh search.
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_MYVIDEO, 0, 0, 0));
		}
	}
}
