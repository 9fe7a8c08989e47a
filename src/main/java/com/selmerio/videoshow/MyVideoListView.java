/*
 * Lists the videos held by MyVideoManager and lets the user play, share, delete or inspect each
 * one. The row count comes only from completion and insert messages from the message pump, and the
 * adapter reads each row's node from the manager by position. A row whose node has a zero duration
 * starts a media scan. The scan's completion dispatches TYPE_UPDATE_MYVIDEO, which onMsg answers
 * with a new search, so the list refreshes once the scan is done. Share buttons act as cancel
 * buttons while a share task is unfinished. Thumbnail updates are posted to a handler so they run
 * on the activity's thread.
 */
package com.selmerio.videoshow;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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

import com.admob.android.ads.AdView;
import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.Msg;
import com.selmerio.videoshow.engine.MyVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.log.Alog;

import java.util.HashMap;

public class MyVideoListView extends ExtendActivitys.List implements
		IMsgCallback, HttpThumbnailViewDispRunnable.IDispThumbnail {
	public final static String TAG = Alog.registerMod("MyVideoListView");

	/**
	 * Stays true until a media scan completes, and while true onResume does not start a search.
	 */
	static public boolean bFirst = true;
	/**
	 * Static, so the last key is shared by every instance and reused by each re-search.
	 */
	static public String mstrSearchKey = null;
	/**
	 * Row count from the last completion or insert message, returned by the adapter's getCount.
	 */
	protected int miCount = 0;
	protected EfficientAdapter mAdapter;
	protected ImageView mivEmptyView;
	protected TextView mtvEmptyView;
	ProgressBar mpvLoadingView;
	protected String mstrMsgCallbackKey;
	protected Context mContext = null;
	/**
	 * Created with the activity, so it is bound to the looper of the thread that constructs it.
	 */
	Handler mDispThumbnail = new Handler();

	/**
	 * Keys come from a running counter and values are video ids, so lookups use containsValue. An
	 * id is added, on the UI thread, when getView starts its scan, so each video is scanned once.
	 */
	protected static HashMap<Integer, Integer> mhmpSuspicionBadVideos = new HashMap<Integer, Integer>();
	/**
	 * Next key for mhmpSuspicionBadVideos, incremented after each put and shared by all instances.
	 */
	protected static int iBadVideoCount = 0;

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * A null text keeps whatever text the empty view already shows. The loading spinner is hidden
	 * in both cases.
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

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.myvideo_page);

		mivEmptyView = (ImageView) findViewById(R.id.iv_empty);
		mtvEmptyView = (TextView) findViewById(R.id.tv_empty);
		mpvLoadingView = (ProgressBar) findViewById(R.id.pv_loading);

		// ListView shows rl_empty whenever the adapter reports zero rows.
		getListView().setEmptyView(findViewById(R.id.rl_empty));
		setEmptyView(false, null);
		AdView ad = (AdView) findViewById(R.id.advertisement);
		ad.setVisibility(View.VISIBLE);

		setListAdapter(mAdapter = new EfficientAdapter(this));
		super.onCreate(savedInstanceState);

		registerForContextMenu(getListView());
		// Typing on the list with no focused field starts a local search.
		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!bFirst) {
			// Refreshes on return to the page, but only after the first scan has finished.
			MyVideoManager.Instance().search(mstrSearchKey, 4);
		}
	}

	@Override
	protected void onDestroy() {
		Alog.e(TAG, "onDestroy");
		// Removing the registration stops the pump from calling onMsg on a destroyed activity.
		AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mAcmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int menuId = item.getItemId();
		switch (menuId) {
		case Global.MyVideoMenuIdofGroup.Play:
			// The context menu position is also the manager's node index, because the adapter maps
			// rows to positions one to one.
			AndroidUtil.playVideo(MyVideoListView.this,
					MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
			break;
		case Global.MyVideoMenuIdofGroup.Share:
			AndroidUtil.share(this, MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
			break;
		case Global.MyVideoMenuIdofGroup.Delete:
			AndroidUtil.deleteVideo(MyVideoListView.this, MyVideoManager.Instance(), mAcmi.position);
			break;
		case Global.MyVideoMenuIdofGroup.Info:
			AndroidUtil.ShowVideoInfo(this, MyVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.MyVideoPage);
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.str_dialog_options);
		menu.add(0, Global.MyVideoMenuIdofGroup.Play, 0, R.string.popmenu_play);
		menu.add(0, Global.MyVideoMenuIdofGroup.Share, 0, R.string.popmenu_share);
		menu.add(0, Global.MyVideoMenuIdofGroup.Delete, 0, R.string.popmenu_delete);
		menu.add(0, Global.MyVideoMenuIdofGroup.Info, 0, R.string.popmenu_information);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);


		EfficientAdapter.ViewHolder h = (EfficientAdapter.ViewHolder) v.getTag();
		if (h != null) {
			// Clears the share button's pressed state, which the row click would otherwise leave
			// set.
			h.ivShare.setPressed(false);
		}

		AndroidUtil.playVideo(MyVideoListView.this, MyVideoManager.Instance(),
				position, Global.VideoPageNumber.MyVideoPage);
	}

	final class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The count is whatever the last message reported, not a live query of the manager.
			return MyVideoListView.this.miCount;
		}

		public Object getItem(int position) {
			// Items are identified only by position, and the row data is fetched from
			// MyVideoManager in getView.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			final ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.myvideo_page_list_item, null);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.ivThumbnail = (HttpThumbnailView) convertView
						.findViewById(R.id.icon);
				// A new row's children start hidden and are only shown when a node exists for the
				// position.
				holder.ivThumbnail.setVisibility(View.INVISIBLE);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tvName.setVisibility(View.INVISIBLE);
				holder.tvDuration = (TextView) convertView
						.findViewById(R.id.tv_duration);
				holder.tvDuration.setVisibility(View.INVISIBLE);

				holder.ivShare = (ImageView) convertView
						.findViewById(R.id.iv_share);
				holder.ivShare.setVisibility(View.INVISIBLE);

				holder.ivShare.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// The position comes from the tag set when the row was last bound, so it
						// follows the reused row.
						Integer pos = (Integer) v.getTag();
						
						// The share or cancel mode is worked out again on every touch event, from
						// the current task state.
						boolean bShare = true;
						VideoNode node = MyVideoManager.Instance().getNode (pos.intValue());
						ITask task = null;
						if (node != null) {
							task = MyVideoManager.Instance().getTask(
									AndroidUtil.getTaskMapKey(node.miId),
									ITask.TASK_TYPE.SHARE);
						} 

						// an unfinished share task turns the button into a cancel button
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
								AndroidUtil.share(mContext, MyVideoManager.Instance (), pos.intValue(), Global.VideoPageNumber.MyVideoPage);
							} else {
								iv.setImageResource(R.drawable.btn_cancel_download_normal);
								MyVideoManager.Instance().cancelTask(task);
							}
						} else if (MotionEvent.ACTION_CANCEL == event
								.getAction()) {
							if (bShare) {
								iv.setImageResource(R.drawable.btn_share_normal);
							} else {
								iv.setImageResource(R.drawable.btn_cancel_download_normal);
							}
						}
						// Consuming only ACTION_DOWN still makes the framework send this listener
						// the matching UP or CANCEL event.
						return event.getAction() == MotionEvent.ACTION_DOWN;
					}
				});

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.

			VideoNode node = MyVideoManager.Instance().getNode(
					position);
			if (node != null) {
				// rescan videos without a known duration
				if (0 == node.mlDuration && !mhmpSuspicionBadVideos.containsValue(node.miId)) {
					// The id is recorded before the thread starts, so later getView calls for the
					// same video do not start another scan.
					mhmpSuspicionBadVideos.put(iBadVideoCount ++, node.miId);
					ScannerThread getDuraionTh = new ScannerThread(
							mContext, node.mstrPath, node.miId);
					getDuraionTh.start();
				}

				holder.tvName.setText(node.mstrTitle);
				holder.tvName.setVisibility(View.VISIBLE);
				// The duration is narrowed to int before formatting, and an unscanned video shows
				// its duration as 0.
				holder.tvDuration.setText(Global.StringFromTime((int) node.mlDuration));
				holder.tvDuration.setVisibility(View.VISIBLE);
				holder.ivShare.setImageResource(R.drawable.btn_share);
				holder.ivShare.setVisibility(View.VISIBLE);
				// The position is stored on the button for the touch listener to read.
				holder.ivShare.setTag(position);
				
				ITask task = MyVideoManager.Instance().getTask(
						AndroidUtil.getTaskMapKey(node.miId),
						ITask.TASK_TYPE.SHARE);
				// An unfinished share, for example at 40 percent, shows the cancel icon, and at
				// 100 the share icon stays.
				if (task != null && task.getPercent() < 100) {
					holder.ivShare
							.setImageResource(R.drawable.btn_cancel_download);
				}

				// The source key combines a prefix with the position, for example "myvideo:3".
				// mContext, set through setContext, is cast to the thumbnail display callback.
				holder.ivThumbnail.setBpSource("myvideo:" + position, (HttpThumbnailViewDispRunnable.IDispThumbnail) mContext);
				holder.ivThumbnail.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		class ViewHolder {
			HttpThumbnailView ivThumbnail;
			TextView tvName;
			TextView tvDuration;
			RelativeLayout rlShare;
			ImageView ivShare;
		}
	}

	/**
	 * A null path makes run scan the external storage root instead of one file.
	 */
	public ScannerThread mScanner = new ScannerThread(this, null, 0);

	public class ScannerThread extends Thread implements MediaScannerConnection.OnScanCompletedListener {
		Context mContext;
		String mScanPath = null;
		int mScanId = 0;

		/**
		 * scanid is the media id the caller expects the file to have, and it is compared with the
		 * id the scanner reports.
		 */
		public ScannerThread(Context context, String scanpath, int scanid) {
			mContext = context;
			mScanPath = scanpath;
			mScanId = scanid;
		}

		@Override
		public void run() {
			String[] directories = new String[1];
			directories[0] = Environment.getExternalStorageDirectory().getPath();

			// onScanCompleted runs when the scan is done, with the file's media URI.
			MediaScannerConnection.scanFile(mContext,
					(mScanPath == null) ? directories : new String[] { mScanPath }, null, this);
		}

		public void onScanCompleted(String path, Uri videoUri) {
			if (mScanPath != null) {
				if (videoUri != null) {
					// The media id is the last path segment of the returned URI. A mismatch is
					// only logged.
					int id = (int) ContentUris.parseId(videoUri);
					if (id != mScanId) {
						Alog.e(TAG, "video not in MediaDatabase");
					}
				} 
				Alog.i(TAG, "Scanner single file, scan path=" + mScanPath);
			}
			// Marks the first scan as done, so from now on onResume searches again.
			bFirst = false;
			
			// The update message leads onMsg to start a new search, which refreshes the list and
			// durations.
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_MYVIDEO,
					0, 0, 0));
		}
	}

	protected boolean mbSearching = false;

	public void dispThumbnail(HttpThumbnailView v, Bitmap bp) {
		HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v,
				bp);
		// Posting moves the view update onto the handler's thread, whatever thread the thumbnail
		// loader calls from.
		mDispThumbnail.post(r);
	}

	public void dispThumbnail(HttpThumbnailView v, String strURI) {
		HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v,
				strURI);
		// Same hand-off as above, with a URI string instead of a decoded bitmap.
		mDispThumbnail.post(r);
	}

	private void dispSearching(boolean b) {
		// Only true changes views. Completion restores the empty text, and hides the spinner,
		// through setEmptyView.
		if (mpvLoadingView != null && b) {
			// The spinner replaces the empty-state icon, and the text switches to the loading
			// message.
			mivEmptyView.setVisibility(View.INVISIBLE);
			mpvLoadingView.setVisibility(View.VISIBLE);
			mtvEmptyView
					.setText(Inst
							.Instance().mInstConfig.mApplication
							.getString(R.string.str_dialog_loading_content));
			mtvEmptyView.setVisibility(View.VISIBLE);
		}
	}

	public void onMsg(IMsg msg) {

		// This check stands apart from the chain below, so a start message only switches on the
		// spinner.
		if (msg.getTye() == IMsg.TYPE.TYPE_START_SEARCH_MYVIDEO) {
			mbSearching = true;
			dispSearching(mbSearching);
		}

		if (msg.getTye() == IMsg.TYPE.TYPE_SEARCH_MYVIDEO_COMPLETED
				|| msg.getTye() == IMsg.TYPE.TYPE_INSERT_MYVIDEO) {
			miCount = msg.getHPara(); // item count
			// With zero or negative counts the empty message depends on storage: s_no_video when
			// the SD card is available, otherwise s_no_storage.
			if (miCount <= 0) {
				if (Inst.Instance().mInstConfig.mbSdcardAvailable) {
					setEmptyView(true, getString(R.string.s_no_video));
				} else {
					setEmptyView(true, getString(R.string.s_no_storage));
				}
			} else {
				setEmptyView(false, null);
			}
			mbSearching = false;
			dispSearching(mbSearching);
			// The ListView then asks getCount and getView again, using the new miCount.
			mAdapter.notifyDataSetChanged();
		} else if (msg.getTye() == IMsg.TYPE.TYPE_REMOVE_MYVIDEO) {

			// Removal, update and SD card availability all search again, and the new count comes
			// back as a completion message.
			MyVideoManager.Instance().search(mstrSearchKey, 4);

		} else if (msg.getTye() == IMsg.TYPE.TYPE_UPDATE_MYVIDEO) {
			MyVideoManager.Instance().search(mstrSearchKey, 4);
		} else if (msg.getTye() == IMsg.TYPE.TYPE_UPDATE_MYVIDEO_TASK) {
			Alog.i(TAG, "onmsg " + msg.getTye());
			// Only redraws the rows, so share and cancel icons follow task progress without a new
			// search.
			mAdapter.notifyDataSetChanged();
		} else if (msg.getTye() == IMsg.TYPE.EVENT_SDCARD_AVALAIBLE){
			MyVideoManager.Instance().search(mstrSearchKey, 4);
		} else if (msg.getTye() == IMsg.TYPE.EVENT_SDCARD_NOTAVALAIBLE) {
			setEmptyView(true, getString(R.string.s_no_storage));
			// Setting the count to zero empties the list, since its rows cannot be read without
			// storage.
			miCount = 0;
			mAdapter.notifyDataSetChanged();
		}
	}

}
