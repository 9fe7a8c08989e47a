/*
 * Shows a pageable list of online video search results and lets the user play, download, cancel,
 * share or inspect each one. Searches go through the OnlineVideoManager singleton, and progress
 * comes back as messages to onMsg. onMsg sets miCount and the mbLoadingRow and mbNextPage flags,
 * then refreshes EfficientAdapter, which builds each row from the manager's node at that position.
 * Scrolling near the end of a full page requests the next page, and a 40-second runnable resets
 * the loading state unless a result message cancels it first. A download needs an sd card and a
 * login, and a login done in the account screen resumes the pending download through
 * onActivityResult.
 */
package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.engine.OnlineVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.log.Alog;

/**
 * Receives engine messages through IMsgCallback and loaded thumbnails through IDispThumbnail, and
 * passes both on to the list rows.
 */
public class OnlineListView extends ExtendActivitys.List implements IMsgCallback, HttpThumbnailViewDispRunnable.IDispThumbnail{
	/**
	 * Results arrive in pages of this many nodes, so a count that is a positive multiple of it
	 * below MAX_ONLINE_NODES means another page may follow.
	 */
	protected final static int PAGE_COUNTS = 50;
	/**
	 * Upper bound on result rows; at 150 no loading row is added and no further page is requested.
	 */
	protected static final int MAX_ONLINE_NODES = 150;
	/**
	 * Divisor for the scroll trigger: the next page is requested once the visible rows come within
	 * about a fifth of the end of the list.
	 */
	protected final static int NEXT_PAGE_SEPRATOR=5;
	
	public static final String TAG = Alog.registerMod("OnlineListView");
	
	/**
	 * Row count that the adapter reports; it is the node count plus one while mbLoadingRow is
	 * true.
	 */
	int miCount = 0;
	/**
	 * Passed to every search request; when it is null or empty, the no-result text leaves out a
	 * search key.
	 */
	protected String mstrSearchKey = null;
	/**
	 * Key returned by the message pump on registration, needed to unregister in onDestroy.
	 */
	protected String mstrMsgCallbackKey;
	
	boolean mbSearching = false;
	
    ProgressBar mpvLoadingView;
    TextView mtvEmptyView;
    ImageView mivEmptyView;
    
    
    protected EfficientAdapter mAdapter;
    protected Context mContext = this;
    /**
     * Set when a next-page request is sent, so onScroll does not send another; cleared by a
     * completed, DB-ready or timeout event.
     */
    protected boolean mbNextPage = false;
    /** True while miCount includes the next-page loading row as its last row. */
    protected boolean mbLoadingRow = false;
    
    final static int SEARCH_TIME_OUT = 40000;		// 40 sec.
    private static final int SETTING_ACCOUNT_FOR_DOWNLOAD = 1;
    
    /**
     * Node position captured on ACTION_DOWN of a row's download button; later events of the same
     * gesture use it.
     */
    private int iDownloadPos = 0;
    private View vCahceTouchedView = null;
    /**
     * Set when the context menu opens and read when an item is chosen; -1 marks a press on the
     * loading row, for which no menu is built.
     */
    private int miCurNodePosFromContextMenu = -1;		// the position of current node
    /**
     * Posts thumbnail updates to the thread that created the activity; set to null in onDestroy so
     * later thumbnails are dropped.
     */
    Handler mDispThumbnail = new Handler();
    
    Handler mSearchTimeoutHandler = new Handler();
    SearchTimeoutRunnable mSearchTimeoutRunnable = null;
	/**
	 * Shows or hides the empty picture and text together and keeps the old text when str is null;
	 * in both cases the loading spinner is hidden.
	 */
	protected void setEmptyView(boolean bVisible, String str)
	{
		if(bVisible)
		{
			mivEmptyView.setVisibility(View.VISIBLE);
		    if(str != null)
			    mtvEmptyView.setText(str);
		    mtvEmptyView.setVisibility(View.VISIBLE);
		}
		else 
		{
			mivEmptyView.setVisibility(View.INVISIBLE);
		    mtvEmptyView.setVisibility(View.INVISIBLE);
		}
	    
	    mpvLoadingView.setVisibility(View.INVISIBLE);
	    
	    
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.online_page);
		
		mivEmptyView = (ImageView) findViewById(R.id.iv_empty);
	    mtvEmptyView = (TextView) findViewById(R.id.tv_empty);
	    mpvLoadingView = (ProgressBar) findViewById(R.id.pv_loading);

	    // The whole rl_empty group is the list's empty view, so its picture, text and spinner
	    // appear only while the adapter reports zero rows.
	    getListView().setEmptyView(findViewById(R.id.rl_empty));
	    setEmptyView(false, null);
	    
		AdView ad = (AdView)this.findViewById(R.id.advertisement);
		ad.setVisibility(View.VISIBLE);
	    
		
		
		// The adapter reads miCount, which starts at 0, so the list stays empty until the first
		// search message arrives.
		mAdapter=new EfficientAdapter(this);		
		setListAdapter(mAdapter);
		

		super.onCreate(savedInstanceState);
		registerForContextMenu(getListView());

		// Worked example for 50 results: miCount is 51 with the loading row, and the threshold is
		// 51 - 10 - 1 = 40, so the request fires once first plus visible rows exceed 40.
		// mbLoadingRow limits this to lists ending in a full page.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(
					 AbsListView view,
					 int firstVisibleItem, 
					 int visibleItemCount, 
					 int totalItemCount
					) {
				
				// request the next page when scrolling near the end of a full page
				if((firstVisibleItem+visibleItemCount) > miCount-miCount/NEXT_PAGE_SEPRATOR-1 
					&& miCount>1 && miCount<MAX_ONLINE_NODES
					&& mbLoadingRow && !mbNextPage)
				{
					// Set before the request, so further scroll callbacks during the same scroll
					// do not repeat it.
					mbNextPage = true;
					Alog.d(TAG, "=====next page node count:"+miCount);
					OnlineVideoManager.Instance().nextPage();
				}

			}

			@Override
			public void onScrollStateChanged(
					AbsListView view, 
					int scrollState
					) {
			}
			
		});
		
		// get the static msg pump
		if( AppEngine.mMsgPump == null)
		{	
			Alog.e(TAG, "AppEngine.mMsgPump is null");
			// A pump is created here when the engine has none yet, so the registration below
			// always has one.
			AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
		}
		// Registration makes onMsg receive search progress; the returned key is kept for
		// onDestroy.
		mstrMsgCallbackKey=AppEngine.mMsgPump.registerMsgCallback(this);
		
		// A non-null local address is taken as a usable network; otherwise the no-network text is
		// shown and the list is emptied.
		if(AndroidUtil.GetLocalIpViaMobile() != null)
		{
			// wifi is connnected or network is available 
			OnlineVideoManager.Instance().search(mstrSearchKey, 0);
		}
		else
		{
			setEmptyView(true, getString(R.string.s_no_available_network));
			miCount = 0;
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		Alog.e(TAG, "OnlineListView ondestroy");
		// Unregistering first stops new messages from touching the views of a finished activity.
		AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);

		if(mSearchTimeoutHandler != null)
		{
			// Removing the pending timeout keeps its toast and view updates from running after
			// destroy.
			mSearchTimeoutHandler.removeCallbacks(mSearchTimeoutRunnable);
			mSearchTimeoutRunnable = null;
			mSearchTimeoutHandler = null;
		}
		if(mDispThumbnail != null)
			mDispThumbnail = null;
		
		mAdapter = null;
		setListAdapter(null);
		mContext = null;
		
		super.onDestroy();

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 AdapterView.AdapterContextMenuInfo mAcmi=(AdapterView.AdapterContextMenuInfo) menuInfo;
		 miCurNodePosFromContextMenu = mAcmi.position;
		 // While a next page is loading, the last row is the loading row (for example index 50 of
		 // 51 rows), so no menu is built for it; index 149 still counts as a real node.
		 if( mbNextPage && miCurNodePosFromContextMenu==miCount-1 && miCurNodePosFromContextMenu < (MAX_ONLINE_NODES - 1))
			 miCurNodePosFromContextMenu = -1;
		
		 if( miCurNodePosFromContextMenu >=0 )
		 {
			// The items depend on the download state. Idle offers download, waiting offers neither
			// download nor cancel, and downloading offers cancel. Each state uses its own group
			// id.
			DownloadStatus ds = getDownloadStatusByPosition(miCurNodePosFromContextMenu);
			
			menu.setHeaderTitle(R.string.str_dialog_options);
			if( ds == DownloadStatus.DOWNLOAD_STATUS_IDLE )
			{
				menu.add(0, Global.OnlineMenuIdofGroup.Play, 0, R.string.popmenu_play);
	            menu.add(0, Global.OnlineMenuIdofGroup.Download, 0, R.string.popmenu_download);
	            menu.add(0, Global.OnlineMenuIdofGroup.Share, 0, R.string.popmenu_liveshare);
	            menu.add(0, Global.OnlineMenuIdofGroup.Info, 0, R.string.popmenu_information);
			}
			else if(ds == DownloadStatus.DOWNLOAD_STATUS_WAITING)
			{
				menu.add(1, Global.OnlineMenuIdofGroup.Play, 0, R.string.popmenu_play);
	            menu.add(1, Global.OnlineMenuIdofGroup.Share, 0, R.string.popmenu_liveshare);
	            menu.add(1, Global.OnlineMenuIdofGroup.Info, 0, R.string.popmenu_information);
			}
			else if(ds == DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING)
			{
				menu.add(2, Global.OnlineMenuIdofGroup.Play, 0, R.string.popmenu_play);
	            menu.add(2, Global.OnlineMenuIdofGroup.CancelDownload, 0, R.string.popmenu_cancel);
	            menu.add(2, Global.OnlineMenuIdofGroup.Share, 0, R.string.popmenu_liveshare);
	            menu.add(2, Global.OnlineMenuIdofGroup.Info, 0, R.string.popmenu_information);
			}
		 }

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // Every action uses the position stored when the menu was built, not data from the menu
	    // item.
	    int menuId=item.getItemId();
	    switch(menuId)
	    {
	        case Global.OnlineMenuIdofGroup.Play:
	            AndroidUtil.playVideo(mContext,OnlineVideoManager.Instance(), miCurNodePosFromContextMenu, Global.VideoPageNumber.OnlinePage);
	            break;
	            
	        case Global.OnlineMenuIdofGroup.Download:
	            download(miCurNodePosFromContextMenu);
	            break;
	            
	        case Global.OnlineMenuIdofGroup.Share:
	            share(miCurNodePosFromContextMenu);
	            break;

	        case Global.OnlineMenuIdofGroup.Info:
	            AndroidUtil.ShowVideoInfo(this, OnlineVideoManager.Instance(), miCurNodePosFromContextMenu, Global.VideoPageNumber.OnlinePage);
	            break;
	            
	        case Global.OnlineMenuIdofGroup.CancelDownload:
	        {
	        	// Cancel runs only when both the node and its download task, keyed by the node id,
	        	// still exist.
	        	VideoNode node = OnlineVideoManager.Instance().getNode(miCurNodePosFromContextMenu);
	        	if(node != null)
	        	{
		        	ITask task = OnlineVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId),ITask.TASK_TYPE.DOWNLOAD);
		        	if(task != null)
	
		        		OnlineVideoManager.Instance().cancelTask(task);

	        	}
	        	break;
	        }

	        default:
	            // Ids not handled here go to the default handler, which decides the return value.
	            return (super.onContextItemSelected(item));
	    }
	    return true;

	}
	
	
	@Override
	public void dispThumbnail(HttpThumbnailView v, Bitmap bp) 
	{
		// The view is updated by a runnable posted to mDispThumbnail, so the update runs on that
		// handler's thread; after onDestroy the handler is null and the bitmap is dropped.
		if(mDispThumbnail != null)
		{
			HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v,bp);
			mDispThumbnail.post(r);
		}
	}

	@Override
	public void dispThumbnail(HttpThumbnailView v, String strURI) {
		if(mDispThumbnail != null)
		{
			// Same path as the bitmap overload, but the runnable is given a URI string instead.
			HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v,strURI);
			mDispThumbnail.post(r);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int nodepos=position;
		if( nodepos >=0 )
		{
			// While a next page is pending, the last row is the loading row and is not played.
			// Example: with miCount 51, rows 0 to 49 play and row 50 does nothing; index 149
			// always plays.
			if(mbNextPage)
			{
				if( (nodepos<miCount-1) && nodepos <(MAX_ONLINE_NODES - 1) ||
					 nodepos == (MAX_ONLINE_NODES - 1) )
				{
					AndroidUtil.playVideo(mContext,OnlineVideoManager.Instance(), position, Global.VideoPageNumber.OnlinePage);
				}
			}
			else
				AndroidUtil.playVideo(mContext,OnlineVideoManager.Instance(), position, Global.VideoPageNumber.OnlinePage);
		}

	}
	
	/**
	 * Shares only when a node exists at that position; the result is always 0.
	 */
	private int share(int position) {
		VideoNode node=OnlineVideoManager.Instance().getNode(position);
		if(node!=null) {
			AndroidUtil.share(this, OnlineVideoManager.Instance(), position, Global.VideoPageNumber.OnlinePage);
		}
		return 0;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		switch (requestCode) {
	        // This request is started by download() when the user is not logged in. After OK with
	        // a login, the saved position is downloaded again; otherwise nothing is retried.
	        case SETTING_ACCOUNT_FOR_DOWNLOAD:
	            if ((RESULT_OK == resultCode)) {
	                if (Inst.Instance().mInstConfig.mbLogin) {
	                	// retry downloading 
	                	download(miDownloadPosition);
	                } else {
	                    Alog.e(TAG, "failed to login to download");
	                }
	            }
	            break;

        default:
            break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Saved by download() before opening the account screen, so onActivityResult can retry the
	 * same row.
	 */
	private int miDownloadPosition;		// the position of the node we click last time


	/**
	 * Returns -1 when it stops to ask for an sd card or a login, and 0 otherwise, including when
	 * no node exists at position.
	 */
	private int download(int position){
		Alog.i(TAG, "download"+position);

		if(!Inst.Instance().mInstConfig.mbSdcardAvailable)
		{
	
			new AlertDialog.Builder(this)
	        .setTitle(R.string.str_dialog_warning_title)
	        .setMessage(R.string.str_insert_sdcard)
	        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// Pressing OK only redraws the rows; no download is started.
	            	if(mAdapter != null)
	            		mAdapter.notifyDataSetChanged();
	            }
	        })
	        .show();
	        return -1;
	
		}
		else 
		{
	    	// check if logined
	        if (!Inst.Instance().mInstConfig.mbLogin) {
	        	// The account screen is started for a result, so onActivityResult can resume this
	        	// download.
	        	miDownloadPosition = position;
	        	// step 1: start setting account activity
	        	startActivityForResult(new Intent(this, SettingAccount.class), SETTING_ACCOUNT_FOR_DOWNLOAD);
	            return -1;
	        }
	
		VideoNode node = OnlineVideoManager.Instance().getNode(position);
		if(node != null)
		{
			// The download uses a new node built from the listed one, with a source label picked
			// from its server constant; a null or unmatched constant leaves the label empty.
			VideoNode downloadNode = new VideoNode(node);
			downloadNode.mstrReceiveFrom="";
			if(node.mstrSdiOnServer != null)
			{
				if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_YOUTUBE))
					downloadNode.mstrReceiveFrom="Youtube";
				else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_VIMEO))
					downloadNode.mstrReceiveFrom="Vimeo";
				else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_YOUKU))
					downloadNode.mstrReceiveFrom="Youku";
				else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_KU6))
					downloadNode.mstrReceiveFrom="Ku6";
				else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_SOHU))
					downloadNode.mstrReceiveFrom="Sohu";
				else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_SINA))
					downloadNode.mstrReceiveFrom="Sina";
				else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_TUDOU))
					downloadNode.mstrReceiveFrom="Tudou";
			}

			// A positive result from the inbox check for the same page uri asks the user to
			// confirm first; zero or less downloads at once.
			if(InBoxVideoManager.Instance().doubleDownloadCheck(downloadNode.mstrRemotePageUri)>0)
			{
				doubleDownloadNotification(downloadNode);
			}
			else
				OnlineVideoManager.Instance().download(downloadNode);
		}
		}
		return  0;
	}
	
	/**
	 * OK starts the download and Cancel does nothing. The adapter refresh runs right after show,
	 * because show returns without waiting for a choice.
	 */
	private void doubleDownloadNotification(final VideoNode node)
	{
		new AlertDialog.Builder(this)
        .setTitle(getText(R.string.str_dialog_warning_title))
        .setMessage(R.string.str_double_download_check)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	OnlineVideoManager.Instance().download(node);
            }
        })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
        .show();
		if(mAdapter != null)
    		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Only ever shows the loading state; passing false changes nothing, so the loading views are
	 * hidden through setEmptyView instead.
	 */
	protected void dispSearching(boolean b)
	{	
	    if(mpvLoadingView!=null && b)
	    {
	    	mivEmptyView.setVisibility(View.INVISIBLE);
		    mpvLoadingView.setVisibility(View.VISIBLE);
		    mtvEmptyView.setText(Inst.Instance().mInstConfig.mApplication.getString(R.string.str_dialog_loading_content));
		    mtvEmptyView.setVisibility(View.VISIBLE);
	    }
	
	}

	@Override
	public void onMsg(IMsg msg) {
		if( msg.getTye() == IMsg.TYPE.TYPE_START_SEARCH_ONLINE)			// start search
		{
			miCount = msg.getHPara();
			// Example: 50 or 100 nodes give 51 or 101 rows including a loading row; 150 hits the
			// cap and 30 is a partial page, so neither gets one.
			mbLoadingRow = miCount < MAX_ONLINE_NODES && miCount%PAGE_COUNTS == 0 && miCount> 0;
			if( mbLoadingRow )
			{
				miCount++;
				Alog.d(TAG, "staRT SEARCH+++++count:"+miCount);
			}
			
			
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
			
			// Any earlier timeout is cancelled and a new 40-second one is started, so the timer
			// counts from the latest start message.
			if(mSearchTimeoutRunnable != null)
			{
				mSearchTimeoutHandler.removeCallbacks(mSearchTimeoutRunnable);
				mSearchTimeoutRunnable = null;
			}
			mSearchTimeoutRunnable = new SearchTimeoutRunnable();
			mSearchTimeoutHandler.removeCallbacks(mSearchTimeoutRunnable);
			mSearchTimeoutHandler.postDelayed(mSearchTimeoutRunnable, SEARCH_TIME_OUT);
		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_SEARCH_ONLINE_COMPLETED)		// stop search, return the total count
		{
			// Completion ends both loading states and cancels the timeout before the final count
			// is applied.
			mbNextPage = false;
			mbSearching = false;
			this.dispSearching(mbSearching|mbNextPage);
			if(mSearchTimeoutRunnable != null)
			{
				mSearchTimeoutHandler.removeCallbacks(mSearchTimeoutRunnable);
				mSearchTimeoutRunnable = null;
			}
			
			miCount = msg.getHPara();
			mbLoadingRow = false;
			// A count of zero or less means no result; the empty text names the search key when
			// one is set.
			if(miCount <= 0)
			{
				Alog.d(TAG, "=====no video");
				if(mstrSearchKey != null && mstrSearchKey.length()>0)
					setEmptyView(true, getString(R.string.s_no_video_found1)
									+mstrSearchKey+ getString(R.string.s_no_video_found2));
				else
					setEmptyView(true, getString(R.string.s_no_video));
			}
			else 				
			{
				setEmptyView(false, null);
				Alog.d(TAG, "=====count:"+miCount);
				// Same full-page rule as for the start message: a positive multiple of 50 below
				// 150 gets a loading row.
				if( miCount < MAX_ONLINE_NODES && miCount%PAGE_COUNTS== 0 && miCount > 0)
				{
					mbLoadingRow = true;
					miCount++;
					Alog.d(TAG, "+++++count:"+miCount);
				}
			}
			
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_UPDATE_ONLINE)
		{
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_UPDATE_ONLINE_TASK)
		{
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_SHAREVIDEO_ONLINE)
		{
		    Alog.d(TAG,"server code "+msg.getHPara());
			ITaskCallback.TASKRESULT res = (ITaskCallback.TASKRESULT) msg.getData();
		    
			// A nonzero server code shows its error text; with code zero, a success toast appears
			// only when the task result is COMPLETE.
			if(msg.getHPara() != 0)
			{
		        Toast.makeText(this,AndroidUtil.getRemoteErrStr(msg.getHPara()),Toast.LENGTH_SHORT).show(); 
			}	
			else if(res == ITaskCallback.TASKRESULT.COMPLETE)
			{
			    Toast.makeText(this,getString(R.string.s_ok_share_video),Toast.LENGTH_SHORT).show();
			}
		}
		else if(msg.getTye() == IMsg.TYPE.EVENT_WIFI_AVALAIBLE)
		{
			// When wifi becomes available, the first page is searched again with the same key.
			OnlineVideoManager.Instance().search(mstrSearchKey, 0);
		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_SEARCH_ONLINE_DB_READY)
		{
			int iSearchCount = msg.getHPara();
			// A pending next page had its loading row counted in miCount, so it is removed here,
			// turning 51 rows into 50 before the query.
			if(miCount > 0 && mbNextPage && mbLoadingRow)
			{
				miCount--;
				mbLoadingRow = false;
			}
			// With results, the manager is asked to query them; with none, only the list is
			// redrawn.
			if(iSearchCount > 0)
				OnlineVideoManager.Instance().query();
			else 
			{
				if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
			}
			
			mbNextPage = false;
			mbSearching = false;
			this.dispSearching(mbSearching|mbNextPage);
			if(mSearchTimeoutRunnable != null)
			{
				mSearchTimeoutHandler.removeCallbacks(mSearchTimeoutRunnable);
				mSearchTimeoutRunnable = null;
			}
		}
		else if( msg.getTye() == IMsg.TYPE.TYPE_ADDITEM )
		{
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
 
	/**
	 * Adapter whose row count is miCount and whose rows come from OnlineVideoManager by position;
	 * the row at miCount - 1 is a loading indicator while mbLoadingRow is true.
	 */
	final class EfficientAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	
	    public EfficientAdapter(Context context) {
	        // Cache the LayoutInflate to avoid asking for a new one each time.
	        mInflater = LayoutInflater.from(context);
	    }
	
	    @Override
	    public int getCount() {
	        return miCount;
	    }
	
	    @Override
	    public Object getItem(int position) {
	        // The position itself serves as the item; node data is fetched by position in getView.
	        return position;
	    }
	
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	
	    /**
	     * Make a view to hold each row.
	     *
	     * @see android.widget.ListAdapter#getView(int, android.view.View,
	     *      android.view.ViewGroup)
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        ViewHolder holder;
	
	        // When convertView is not null, we can reuse it directly, there is no need
	        // to re-inflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
				// Only newly inflated rows get the touch listener; recycled rows keep theirs and
				// receive a new position tag below.
				convertView = mInflater.inflate( R.layout.online_page_list_item,null);
				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.pbLoading=(ProgressBar) convertView.findViewById(R.id.pb_loading);
				holder.tvCtrl=(TextView) convertView.findViewById(R.id.tv_ctrl);
				holder.ivThumbnail = (HttpThumbnailView) convertView.findViewById(R.id.icon);
				holder.ivThumbnail.setVisibility(View.INVISIBLE);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tvName.setVisibility(View.INVISIBLE);
				holder.tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
				holder.tvDuration.setVisibility(View.INVISIBLE);
				holder.ivAlogo=(ImageView) convertView.findViewById(R.id.iv_logo);
				holder.ivAlogo.setVisibility(View.INVISIBLE);
				holder.ivDownload=(ImageView) convertView.findViewById(R.id.iv_download);
				holder.ivDownload.setVisibility(View.INVISIBLE);
			
				holder.ivDownload.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// the node pos
						Integer pos = (Integer) v.getTag();
						// The position is read from the tag only on ACTION_DOWN and kept in
						// iDownloadPos, so MOVE, UP and CANCEL act on the row that was first
						// pressed.
						if(event.getAction() == MotionEvent.ACTION_DOWN)
							OnlineListView.this.iDownloadPos = pos;
						
						DownloadStatus ds = getDownloadStatusByPosition(iDownloadPos);
						ITask task = null; 
						VideoNode node = OnlineVideoManager.Instance().getNode(iDownloadPos);
						if(node != null)
					        task = OnlineVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId),ITask.TASK_TYPE.DOWNLOAD);
						
						// set image
						ImageView iv = (ImageView) v;
						
						// DOWN shows the pressed image, UP starts or cancels the download, and
						// CANCEL restores the normal image; rows in the waiting state see no
						// change.
						if(event.getAction() == MotionEvent.ACTION_DOWN)
						{
							if( DownloadStatus.DOWNLOAD_STATUS_IDLE == ds )
								iv.setImageResource(R.drawable.btn_download_pressed);
							else if(DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING == ds )
								iv.setImageResource(R.drawable.btn_cancel_download_pressed);
						}
						else if(MotionEvent.ACTION_UP == event.getAction())
						{
							if( DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING == ds )
							{
								OnlineVideoManager.Instance().cancelTask(task);
								iv.setImageResource(R.drawable.btn_cancel_download_normal);
							}
							else if(DownloadStatus.DOWNLOAD_STATUS_IDLE == ds )
								download(iDownloadPos);
						}
						else if(MotionEvent.ACTION_CANCEL == event.getAction())
						{
							if( DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING == ds )
								iv.setImageResource(R.drawable.btn_cancel_download_normal);
							else if( DownloadStatus.DOWNLOAD_STATUS_IDLE == ds )
								iv.setImageResource(R.drawable.btn_download_normal);
								
						}
						
						
						// Returning true only for DOWN keeps the rest of the gesture coming to
						// this listener; every later event returns false.
						return (event.getAction() == MotionEvent.ACTION_DOWN); 
						
					}
				});
				
				// Bind the data efficiently with the holder.
				convertView.setTag(holder);			
			} 
			else 
			{
				// Get the ViewHolder back to get fast access to the child views.
				holder = (ViewHolder) convertView.getTag();			
			}
		
			VideoNode node=null;
			int nodepos=position;
					
			// the last row of a full page shows the loading indicator for the next page
			if(position==miCount-1 && position < MAX_ONLINE_NODES
			    && mbLoadingRow
			    && position>0
				)
			{
					
				// This row stands for the next page, so only the spinner and its text are shown,
				// and node stays null so the data block below is skipped.
				holder.pbLoading.setVisibility(View.VISIBLE);
				holder.tvCtrl.setVisibility(View.VISIBLE);
				holder.ivThumbnail.setVisibility(View.GONE);
				holder.tvName.setVisibility(View.GONE);
				holder.tvDuration.setVisibility(View.GONE);
				holder.ivAlogo.setVisibility(View.GONE);
				holder.ivDownload.setVisibility(View.GONE);
					
		    }
		    else
		    {
			    holder.pbLoading.setVisibility(View.GONE);
				holder.tvCtrl.setVisibility(View.GONE);
				holder.ivThumbnail.setVisibility(View.VISIBLE);
				holder.tvName.setVisibility(View.VISIBLE);
				holder.tvDuration.setVisibility(View.VISIBLE);
				holder.ivAlogo.setVisibility(View.VISIBLE);
				holder.ivDownload.setVisibility(View.VISIBLE);
				// The touch listener reads this tag as an Integer to find the node, so it is set
				// for every row that shows the button, even before its node is loaded.
				holder.ivDownload.setTag(nodepos);
						
			    // When getNode gives null, the data block below is skipped and a recycled row
			    // keeps what it showed before.
			    node=OnlineVideoManager.Instance().getNode(nodepos);
		    }
		
	
			if(node!=null) {
	            holder.ivThumbnail.setHttpThumbnailViewPara(node.mstrThumbUri, node.mstrThumbPath);
	            // mContext is this activity, which implements IDispThumbnail, so loaded thumbnails
	            // come back through dispThumbnail.
	            holder.ivThumbnail.setBpSource(node.mstrThumbUri,(HttpThumbnailViewDispRunnable.IDispThumbnail) mContext);
	            if(node.mstrThumbUri == null || node.mstrThumbUri.length() <= 0)
	            {
                    Alog.e(TAG,"null thumb uri :"+node.mstrThumbUri); 
                    Alog.e(TAG,"null thumb 's page :"+node.mstrRemotePageUri ); 
	            }
				holder.ivThumbnail.setVisibility(View.VISIBLE);
	
				
				holder.tvName.setText(node.mstrTitle);
				holder.tvName.setVisibility(View.VISIBLE);
				
				// The duration is cast to int before formatting; zero or less is replaced by the
				// not-available text.
				holder.tvDuration.setText(Global.StringFromTime((int) node.mlDuration));
				if( node.mlDuration <= 0)
					holder.tvDuration.setText(R.string.str_video_duration_not_available);
				holder.tvDuration.setVisibility(View.VISIBLE);
				
				// set the logo
				if(node.mstrSdiOnServer != null)
				{
					// The logo follows the server constant; an unmatched constant sets no image,
					// so the row keeps its earlier logo.
					if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_YOUTUBE))
						holder.ivAlogo.setImageResource(R.drawable.logo_youtube);
					else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_VIMEO))
						holder.ivAlogo.setImageResource(R.drawable.logo_vimeo);
					else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_YOUKU))
						holder.ivAlogo.setImageResource(R.drawable.logo_youku);
					else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_KU6))
						holder.ivAlogo.setImageResource(R.drawable.logo_ku6);
					else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_SOHU))
						holder.ivAlogo.setImageResource(R.drawable.logo_sohu);
					else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_SINA))
						holder.ivAlogo.setImageResource(R.drawable.logo_sina);
					else if(node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_TUDOU))
						holder.ivAlogo.setImageResource(R.drawable.logo_tudou);
				
					holder.ivAlogo.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.ivAlogo.setVisibility(View.INVISIBLE);
				}

				// The plain download image is the default; it is replaced only for a task owned by
				// the current account.
				holder.ivDownload.setImageResource(R.drawable.btn_download);
				ITask task = OnlineVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId),ITask.TASK_TYPE.DOWNLOAD);
				if(task != null)
				{
					DownloadStatus status = DownloadStatus.DOWNLOAD_STATUS_IDLE;
					// a task with a server video id is downloading, otherwise it is waiting
					VideoNode TaskNode = task.getVideoNode();
					// A task whose node has a non-empty server video id counts as downloading; any
					// other task counts as waiting.
					if(TaskNode.mstrVidOnServer != null && TaskNode.mstrVidOnServer.length()>0)
						status = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;
					else 
						status = DownloadStatus.DOWNLOAD_STATUS_WAITING;
					
					// The account match ignores case.
					if(task.getTaskUser().equalsIgnoreCase(SettingConfig.Instance().getAccount())) {
						
						if( status == DownloadStatus.DOWNLOAD_STATUS_IDLE )
							holder.ivDownload.setImageResource(R.drawable.btn_download_normal);
						else if(status == DownloadStatus.DOWNLOAD_STATUS_WAITING)
							holder.ivDownload.setImageResource(R.drawable.btn_download_pressed);
						else if(status == DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING)
							holder.ivDownload.setImageResource(R.drawable.btn_cancel_download_normal);
					}
				}
				holder.ivDownload.setVisibility(View.VISIBLE);
			}

		
	        return convertView;
		}
		
		class ViewHolder
		{
			int iPos;
			ImageView ivDownload;
	       	ProgressBar pbLoading;
	    	TextView tvCtrl;
			HttpThumbnailView ivThumbnail;
			TextView tvName;
			TextView tvDuration;
			ImageView ivAlogo;
		}
	}
	
	/**
	 * States derived from a node's download task, used to choose menu items and button images.
	 */
	protected enum DownloadStatus
	{
		DOWNLOAD_STATUS_IDLE,
		DOWNLOAD_STATUS_WAITING,
		DOWNLOAD_STATUS_DOWNLOADING
	}
	
	/**
	 * Same rule as getView: no node or no task gives IDLE, a task whose node has a server video id
	 * gives DOWNLOADING, and any other task gives WAITING.
	 */
	private DownloadStatus getDownloadStatusByPosition(int iPos) { 
		DownloadStatus ds = DownloadStatus.DOWNLOAD_STATUS_IDLE;
		VideoNode node = OnlineVideoManager.Instance().getNode(iPos);
		if( node != null )
		{
			ITask task = OnlineVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId),ITask.TASK_TYPE.DOWNLOAD);
			if( task != null )
			{
				VideoNode TaskNode = task.getVideoNode();
				if( TaskNode.mstrVidOnServer != null && TaskNode.mstrVidOnServer.length()>0 )
					ds = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;
				else 
					ds = DownloadStatus.DOWNLOAD_STATUS_WAITING;
			}
		}
		return ds;
	}
	
	/**
	 * Runs 40 seconds after the latest start-search message unless a completed or DB-ready message
	 * removes it first.
	 */
	final class SearchTimeoutRunnable implements Runnable
	{

		@Override
		public void run() {
			
			mbSearching = false;
			mbNextPage = false;
			OnlineListView.this.dispSearching(mbSearching|mbNextPage);
			Alog.e(TAG, "search online timeout");
			Toast.makeText(mContext, OnlineListView.this.getString(R.string.s_time_out_search_online), Toast.LENGTH_SHORT).show();
			mSearchTimeoutRunnable = null;
			// The no-video text is set, but the list only displays it when miCount is 0.
			setEmptyView(true, getString(R.string.s_no_video));
			// Removes the loading row left from a pending page, if there is one, after the
			// timeout. The count never goes below zero here.
			if( miCount > 0 && mbLoadingRow)
			{
				mbLoadingRow = false;
				miCount--;
				if(mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
			
		}
		
	}
}
