/*
 * Shows the inbox video list in an Android list activity, with rows that come from the
 * InBoxVideoManager singleton and a row count that arrives in search-completed messages. Messages
 * delivered to onMsg start searches, update the empty and loading views, and set the row count.
 * The adapter then reads each row's node by position. A background DbThread polls the download
 * database about once a second, pushes progress into download tasks and asks for a redraw through
 * a one-shot two-second timer on the main thread. Context menu choices and login results start,
 * cancel, redo or remove downloads, and lifecycle callbacks pause, wake and finally stop and join
 * the polling thread.
 */
package com.selmerio.videoshow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.DownloadsImp;
import com.selmerio.videoshow.sns.SNSManager;

import java.io.IOException;

public class InBoxListView extends ExtendActivitys.List implements IMsgCallback , HttpThumbnailViewDispRunnable.IDispThumbnail
{
	
	/**
	 * Module tag registered with Alog and used on every log line in this class.
	 */
	public static final String TAG = Alog.registerMod("InBoxListView");
    /**
     * The search text and filter are static, so they outlive this activity and are shared by every
     * instance. Each search here passes both to InBoxVideoManager.search, and the poller uses the
     * key to skip tasks whose title does not contain it.
     */
    public static String mstrSearchKey = null;
    /**
     * Starts as the All filter. It changes only through setFilter and is read back through
     * getFilter.
     */
    protected static int miFilter = Global.InboxFilter.All;	
    
	/**
	 * Static, so a value set through SetSignedOutFlag persists across activity instances.
	 */
	public static boolean mbHasSignedOutFlag = false;	
	
	
	/**
	 * Shows or hides the empty-list placeholder, and hides the loading spinner in both cases. A
	 * text equal to the login prompt string, ignoring case, makes the text tappable so that it
	 * opens SettingAccount. Any other text gets size 18 and is made not clickable. With a null
	 * text, the previous text, size and click state are kept.
	 */
	public void setEmptyView(boolean bVisible,String text)
	{
		if ( bVisible )
		{
		    mivEmptyView.setVisibility(View.VISIBLE);
		    if ( text != null )
		    {
		    	mtvEmptyView.setText(text);
		    	if ( text.compareToIgnoreCase(getString(R.string.str_inbox_login_notify)) == 0 )
		    	{
			      mtvEmptyView.setClickable(true);			    		
		    	  mtvEmptyView.setOnClickListener(new View.OnClickListener() 
				       {
				       	public void onClick(View v) 
				    	{
				    	    Intent it = new Intent(mContext,SettingAccount.class);
				    	    startActivity(it);
				    	}	   
			           });		    		
		    	}
		    	else
		    	{
		    		mtvEmptyView.setTextSize(18.0f);
		    		mtvEmptyView.setClickable(false);
		    	}
		    }
		    mtvEmptyView.setVisibility(View.VISIBLE);		    
		    mpvLoadingView.setVisibility(View.INVISIBLE);
		}
		else
		{
			mivEmptyView.setVisibility(View.INVISIBLE);
			mtvEmptyView.setVisibility(View.INVISIBLE);
			mpvLoadingView.setVisibility(View.INVISIBLE);
		}
	}
	
	public static void SetSignedOutFlag(boolean flag)
	{
		mbHasSignedOutFlag = flag;
	}
	
	/**
	 * Fields are set up before onCreate. The context points at this activity and the polling
	 * thread is created but not started. The thumbnail handler binds to the thread that builds the
	 * activity, which is the main thread for an activity.
	 */
	public InBoxListView()
	{
		mContext = this;
		mThread = new DbThread();
		mThreadStatus = ThreadStatus.THREAD_STATUS_IDLE;		
		mDispThumbnail = new Handler();
	}
	/**
	 * Set to this activity in the constructor and cleared in onDestroy. getView casts it to the
	 * thumbnail callback interface.
	 */
	protected Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		setContentView(R.layout.inbox_page);
		mivEmptyView = (ImageView)findViewById(R.id.iv_empty);
		mtvEmptyView = (TextView)findViewById(R.id.tv_empty);
		mpvLoadingView = (ProgressBar)findViewById(R.id.pv_loading);
		// The ListView shows rl_empty instead of rows whenever the adapter count, miCount, is 0.
		// setEmptyView then controls what appears inside it.
		getListView().setEmptyView(findViewById(R.id.rl_empty));		
		// Starts with the placeholder image, text and spinner hidden, until onResume or a message
		// decides what to show.
		setEmptyView(false, null);
		AdView ad = (AdView) findViewById(R.id.advertisement);
		ad.setVisibility(View.VISIBLE);			
		
		// The adapter holds no data of its own. Its count is miCount and its rows are read from
		// InBoxVideoManager by position.
		mAdapter = new EfficientAdapter(this);						
		setListAdapter(mAdapter);
		
		super.onCreate(savedInstanceState);
		registerForContextMenu(getListView());
		
    	Alog.i(TAG, "Thread start, Thread:"+mThread.toString());
        // The polling thread is started only here. onPause and onResume only pause and wake it,
        // and onDestroy stops it.
        mThread.start();
		mThreadStatus = ThreadStatus.THREAD_STATUS_RUNNING;		
		
		// While the user scrolls or flings, the pending refresh is cancelled. Once the list is
		// idle, a new one-shot refresh is scheduled, so the timer's redraw only runs while the
		// list is at rest.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener(){

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) 
			{}
		    public void onScrollStateChanged(AbsListView view, int scrollState) 
		    {
		        switch(scrollState) 
			    {
		        case AbsListView.OnScrollListener.SCROLL_STATE_FLING: 
		        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: 
		        	stopTimer();
		        	break;
		        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
		        	startTimer();
		        	break;
			    }
		     } 
		});
	}

	@Override
	protected void onPause() 
	{
		// The pending refresh is cancelled and the status is set to PAUSE. The polling thread sees
		// this after its current pass and sleep, and then waits until resumeThread.
		stopTimer();
    	Alog.i(TAG, "Thread pause, Thread:"+mThread.toString());		
		mThreadStatus = ThreadStatus.THREAD_STATUS_PAUSE;
		super.onPause();
	}


	@Override
	protected void onResume() 
	{
		startTimer();
    	Alog.i(TAG, "Thread resume, Thread:"+mThread.toString());		
		// Only a thread paused earlier is woken. On the first resume after onCreate the status is
		// already RUNNING.
		if ( mThreadStatus == ThreadStatus.THREAD_STATUS_PAUSE )
		{
			mThreadStatus = ThreadStatus.THREAD_STATUS_RUNNING;
			mThread.resumeThread();			
		}
		
		// What the list shows depends on login state, on whether the full inbox has been fetched
		// from the server, on network state and on a saved account. Each path either starts a
		// search, whose completion message sets the rows, or sets the placeholder views directly.
		if ( Inst.Instance().mInstConfig.mbLogin )
		{
			// log in already	
			if ( InBoxVideoManager.Instance().getHasGetAllVideosFlag() )
			{
		    	Alog.i(TAG, "(online viewing), onResume-->hasGetALlVideosFromServer, search from the list");					
				setEmptyView(false,null);
				InBoxVideoManager.Instance().search(mstrSearchKey, miFilter);
			}
			else
			{
				if ( AndroidUtil.isNetworkAvailable() )
				{
					// The request for page "1" of the inbox is sent only when no server load is
					// already running, so repeated resumes do not send it again. The loading view
					// is shown either way.
					if ( !InBoxVideoManager.Instance().getLoadingvideosFromServerFlag() )
					{
				    	Alog.i(TAG, "(online viewing), onResume-->has not GetALlVideosFromServer, loading from Server");						
					    SNSManager.Instance().getInbox("1",Global.NORMAL_PRIORITY);
					}
			    	Alog.i(TAG, "(online viewing), onResume-->has not GetALlVideosFromServer, loading");						
			    	// Rows are cleared with count 0, so the list falls back to its empty view,
			    	// which is then turned into a loading indicator.
			    	miCount = 0;
			    	if ( mAdapter != null )
			    	{
				        mAdapter.notifyDataSetChanged();    		
			    	}
					mivEmptyView.setVisibility(View.INVISIBLE);
					mpvLoadingView.setVisibility(View.VISIBLE);
					mtvEmptyView.setText(R.string.str_dialog_loading_content);
					mtvEmptyView.setVisibility(View.VISIBLE);
					
				}
				else
				{
			    	Alog.i(TAG, "(online viewing), onResume-->has not GetALlVideosFromServer and netWork unavailable, search from the past list");					
			    	// When offline, the last known list is searched again with the current key and
			    	// filter.
			    	InBoxVideoManager.Instance().search(mstrSearchKey, miFilter);					
				}
			}
		}
		else
		{
			// can not find account from setting
			String strAccountShared = SettingConfig.Instance().getAccount();
			// With no saved account, the rows are emptied and the placeholder asks the user to log
			// in, or reports no network when offline.
			if ( strAccountShared == null || strAccountShared.length() <= 0 )
			{
			    miCount = 0;
			    if ( mAdapter != null )
			    {
			       mAdapter.notifyDataSetChanged();    		
			    }					
				if ( AndroidUtil.isNetworkAvailable() )
				{
			    	Alog.i(TAG, "(online viewing), onResume-->not login and no account saved and wifi ok, show login first");					
					setEmptyView(true,getString(R.string.str_inbox_login_notify));
				}
				else
				{
			    	Alog.i(TAG, "(online viewing), onResume-->not login and no account saved and wifi failed, show no wifi");										
			    	setEmptyView(true,getString(R.string.s_no_wifi));	
				}
			}
			else
			{
				// A saved account with a server list still held by the manager is searched with no
				// key and the All filter, ignoring the stored key and filter. With an empty server
				// list, the login prompt is shown.
				if ( InBoxVideoManager.Instance().getServerListSize() > 0 )
				{
			    	Alog.i(TAG, "(online viewing), onResume-->not login, search from the past list");					
			     	InBoxVideoManager.Instance().search(null, Global.InboxFilter.All);
				}    		
				else
				{
					setEmptyView(true,getString(R.string.str_inbox_login_notify));			    	
				}				
		    }
		}
		
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() 
	{
		Alog.e(TAG, "InBoxListView destroy");
		// Message delivery stops first, so the message pump no longer calls onMsg while the views
		// and adapter are released below.
		AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
		// The timer must stop while its handler is still set, so that the pending refresh can be
		// removed. The polling thread starts and stops it under the same lock.
		synchronized (this)
		{
			stopTimer();
			mTimerHandler = null;
			mHandlerInvocation = null;
		}
		// After these are cleared, dispThumbnail drops its work, since it checks mDispThumbnail
		// for null.
		mAdapter = null;
		setListAdapter(null);
		mContext = null;
		mDispThumbnail = null;
		// The thread is stopped and then joined, so no polling pass runs once the activity is
		// gone. It clears mThread itself when it ends, so it is held here.
		DbThread thread = mThread;
		thread.stopThread();
		try 
		{
			thread.join();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		mThread = null;
		super.onDestroy();
	}
	
	 
	ProgressBar mpvLoadingView;
	ImageView mivEmptyView;
	TextView mtvEmptyView;
	/**
	 * Row count reported by the last search-completed message, where 0 empties the list and shows
	 * rl_empty. It is also reset to 0 directly wherever the view switches to loading, login or
	 * no-storage.
	 */
	int miCount = 0;
	/**
	 * True from a search-start message with a nonzero parameter until the search-completed
	 * message.
	 */
	boolean mbSearching = false;
	
	
    /**
     * Adapter over the inbox search result. It keeps no rows itself, but reads each row's
     * VideoNode from InBoxVideoManager by position and binds it into a recycled row view.
     */
    final class EfficientAdapter extends BaseAdapter 
    {
       private LayoutInflater mInflater;

       public EfficientAdapter(Context context) 
       {
          // Cache the LayoutInflate to avoid asking for a new one each time.
          mInflater = LayoutInflater.from(context);
       }

       /**
        * The number of items in the list is the count of the last search result.
        * 
        * @see android.widget.ListAdapter#getCount()
        */
       public int getCount() 
       {
          return miCount;
       }

       /**
        * Rows are looked up by position, so the position itself is returned.
        * 
        * @see android.widget.ListAdapter#getItem(int)
        */
       public Object getItem(int position) 
       {
          return position;
       }

       /**
        * Use the position as the id.
        * 
        * @see android.widget.ListAdapter#getItemId(int)
        */
       public long getItemId(int position) 
       {
          return position;
       }

       /**
        * Make a view to hold each row.
        * 
        * @see android.widget.ListAdapter#getView(int, android.view.View,
        *      android.view.ViewGroup)
        */
       public View getView(int position, View convertView, ViewGroup parent) 
       {
          // A ViewHolder keeps references to children views to avoid unneccessary calls
          // to findViewById() on each row.
          ViewHolder holder;

          // When convertView is not null, we can reuse it directly, there is no need
          // to reinflate it. We only inflate a new View when the convertView supplied
          // by ListView is null.
          if (convertView == null) 
          {
             convertView = mInflater.inflate(R.layout.inbox_page_list_item, null);

             // Creates a ViewHolder and store references to the children views
             // we want to bind data to.
               holder = new ViewHolder();
               // A fresh row starts with every child blank or hidden. The binding below must set
               // each part again, because a recycled row keeps whatever its previous position
               // showed.
               holder.ivThumbnail = (HttpThumbnailView) convertView.findViewById(R.id.icon);
               holder.ivThumbnail.setVisibility(View.INVISIBLE);
               holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
               holder.tvName.setText(""); 
               holder.tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
               holder.tvDuration.setText("");
               holder.tvPercent = (TextView) convertView.findViewById(R.id.tv_percent);
               holder.tvPercent.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.white));
               holder.tvPercent.setText("");
               holder.ivBlack = (ImageView) convertView.findViewById(R.id.iv_black);
               holder.ivBlack.setVisibility(View.INVISIBLE);
               holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
               holder.tvStatus.setVisibility(View.INVISIBLE);
               holder.ivlogo = (ImageView) convertView.findViewById(R.id.iv_logo);
               holder.ivlogo.setVisibility(View.INVISIBLE);               
               holder.tvFrom = (TextView) convertView.findViewById(R.id.tv_recvfrom);
               holder.tvFrom.setText("");               
               convertView.setTag(holder);
          } 
          else 
          {
             // Get the ViewHolder back to get fast access to the TextView and the ImageView.
             holder = (ViewHolder) convertView.getTag();
          }
          
          String strTmp = null;
          // A null node leaves the row untouched: blank when it was just inflated, or still
          // showing the old data when recycled.
          VideoNode node =InBoxVideoManager.Instance().getNode(position);
          if ( node != null )
          {
        	  // An empty or missing title is shown as a single space.
        	  if ( node.mstrTitle != null && node.mstrTitle.length() > 0 )
        	  {
                  holder.tvName.setText(node.mstrTitle);        	      		  
        	  }
        	  else
        	  {
        		  holder.tvName.setText(" ");        		  
        	  }
        	  holder.tvName.setVisibility(View.VISIBLE);   
        	  holder.ivlogo.setVisibility(View.VISIBLE);          	  
        	  
        	  // 1: item is on the phone, 2: item is only in the server list
        	  int iLocationType = InBoxVideoManager.Instance().getItemLocationType(position);
              // Local items show download state. A finished download is marked done or failed,
              // while an unfinished one shows its task's progress.
              if ( iLocationType == Global.InBoxItemLocaltionType.LOCATION_TYPE_LOCAL )
              {
            	  
                  // isStatusCompleted covers both a successful and a failed end here, so the error
                  // check inside picks the red failed label or the normal downloaded label.
                  if ( DownloadsImp.isStatusCompleted(node.miStatus) )
            	  {
                	  if ( DownloadsImp.isStatusError(node.miStatus) )
                	  {
                		  holder.tvStatus.setText(R.string.str_download_failed);
                		  holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.red));
                	  }
                	  else
                	  {
                          holder.tvStatus.setText(R.string.str_downloaded);
                          holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.durationtext));                		  
                	  }
            		  holder.tvStatus.setVisibility(View.VISIBLE);
            	      holder.ivBlack.setVisibility(View.INVISIBLE);
            	      holder.tvPercent.setVisibility(View.INVISIBLE);
                	  // A duration of 0 or less means none has been read yet, so the not-available
                	  // text is shown. Otherwise the value is formatted by Global.StringFromTime.
                	  // The same rule repeats in the other two branches.
                	  if ( node.mlDuration <= 0 )
                	  {
                    	  holder.tvDuration.setText(R.string.str_video_duration_not_available);                		  
                	  }
                	  else
                	  {
                   	      holder.tvDuration.setText(Global.StringFromTime((int)node.mlDuration));                		  
                	  }
                	  holder.tvDuration.setVisibility(View.VISIBLE);		
            	  }
            	  else
            	  {
            		  // download not completed yet
                      strTmp = node.mstrThumbUri;
            		  
                	  // The task is found by the key built from the node id, the same key the
                	  // CancelDownload menu action uses.
                	  ITask task = InBoxVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), ITask.TASK_TYPE.DOWNLOAD);
            		  
                      if ( task != null )
                      {
                     	 // A percent of 0 reads as pending. Any other value is shown over the dark
                     	 // overlay, so 37 shows "37%" with iv_black visible. At 100 or more, the
                     	 // next check replaces that with the downloaded label.
                     	 if ( task.getPercent() == 0 )
                     	 {
                        	  holder.tvStatus.setText(R.string.str_download_pending);
                     		  holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.green));                     		  
                     		  holder.tvStatus.setVisibility(View.VISIBLE);
                     		  holder.ivBlack.setVisibility(View.INVISIBLE);
                     		  holder.tvPercent.setVisibility(View.INVISIBLE);
                     	 }
                     	 else
                     	 {	      
          		              holder.tvPercent.setText(String.format("%d",task.getPercent()) + "%");
          		              holder.tvPercent.setVisibility(View.VISIBLE);
          		              holder.ivBlack.setVisibility(View.VISIBLE);	    
          		              holder.tvStatus.setVisibility(View.INVISIBLE);
                     	 }    
                     	 if ( task.getPercent() >= 100 )
                     	 {
                     		 // download finished
                        	  holder.tvStatus.setText(R.string.str_downloaded);
                     		  holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.durationtext)); 		      
                     		  holder.tvStatus.setVisibility(View.VISIBLE);
                     		  holder.ivBlack.setVisibility(View.INVISIBLE);
                     		  holder.tvPercent.setVisibility(View.INVISIBLE);
                     	 }
                      }
                      else
                      {
                    	  // no download task for this item
                    	  holder.tvStatus.setText(R.string.str_download_failed);
                		  holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.red));
                		  holder.tvStatus.setVisibility(View.VISIBLE);
                	      holder.ivBlack.setVisibility(View.INVISIBLE);
                	      holder.tvPercent.setVisibility(View.INVISIBLE);                    	  
                      }
                      if ( node.mlDuration <= 0 )
                	  {
                    	  holder.tvDuration.setText(R.string.str_video_duration_not_available);                		  
                	  }
                	  else
                	  {
                	      holder.tvDuration.setText(Global.StringFromTime((int)node.mlDuration));                		  
                	  }        		      
                      holder.tvDuration.setVisibility(View.VISIBLE);	
            	  }              	  
              }
              else if ( iLocationType == Global.InBoxItemLocaltionType.LOCATION_TYPE_SERVER )
              {
            	  holder.tvStatus.setText(R.string.str_inbox_status_not_download);
		          holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.durationtext));		                        	      
            	  holder.tvStatus.setVisibility(View.VISIBLE);
            	  holder.ivBlack.setVisibility(View.INVISIBLE);
            	  holder.tvPercent.setVisibility(View.INVISIBLE);
            	  if ( node.mlDuration <= 0 )
            	  {
                	  holder.tvDuration.setText(R.string.str_video_duration_not_available);                		  
            	  }
            	  else
            	  {
               	      holder.tvDuration.setText(Global.StringFromTime((int)node.mlDuration));                		  
            	  }
            	  holder.tvDuration.setVisibility(View.VISIBLE);            	  
              }
              else
              {
            	  // When the location is neither type, the status, overlay, percent and duration
            	  // views keep whatever the recycled row held.
            	  Alog.e(TAG, "(synchronism server), can not find node in either video map or serverlist map");
              }
              
              // The sender string picks the logo. A case-insensitive match with one of the listed
              // site names shows that site's logo and no sender text. Any other value is shown as
              // the sender with the friend logo, and null gives the friend logo with empty text.
              if ( node.mstrReceiveFrom != null )
              {
                 if(node.mstrReceiveFrom.equalsIgnoreCase("youtube")){
                	 holder.ivlogo.setImageResource(R.drawable.logo_youtube);
                	 holder.tvFrom.setText("");  
                 }
                 else if(node.mstrReceiveFrom.equalsIgnoreCase("vimeo")){
                	 holder.ivlogo.setImageResource(R.drawable.logo_vimeo); 
                	 holder.tvFrom.setText("");  
                 }
                 else if(node.mstrReceiveFrom.equalsIgnoreCase("youku")){
                	 holder.ivlogo.setImageResource(R.drawable.logo_youku);
                	 holder.tvFrom.setText("");  
                 }
                 else if(node.mstrReceiveFrom.equalsIgnoreCase("ku6")){
                	 holder.ivlogo.setImageResource(R.drawable.logo_ku6);
                	 holder.tvFrom.setText("");  
                 }
                 else if(node.mstrReceiveFrom.equalsIgnoreCase("sohu")){
                	 holder.ivlogo.setImageResource(R.drawable.logo_sohu);
                	 holder.tvFrom.setText("");  
                 }
                 else if(node.mstrReceiveFrom.equalsIgnoreCase("sina")){
                	 holder.ivlogo.setImageResource(R.drawable.logo_sina);
                	 holder.tvFrom.setText("");  
                 }
                 else if(node.mstrReceiveFrom.equalsIgnoreCase("tudou")){
                	 holder.ivlogo.setImageResource(R.drawable.logo_tudou);
                	 holder.tvFrom.setText("");  
                 }
                 else
                 {
                	 holder.ivlogo.setImageResource(R.drawable.logo_friend);
                	 holder.tvFrom.setText(node.mstrReceiveFrom);	       		  	    		  
                 }
              }
              else
              {
        		  holder.ivlogo.setImageResource(R.drawable.logo_friend);
            	  holder.tvFrom.setText("");        		      		  
              }            
              
              // strTmp holds node.mstrThumbUri in every branch: the unfinished-download branch
              // sets it, and it is filled here for all the others.
              if ((strTmp == null))
              {
            	  strTmp = node.mstrThumbUri;
              }
              
              // The view first gets the remote URI and the local path, then its source together
              // with this activity as the callback that posts the finished thumbnail to the main
              // thread.
              holder.ivThumbnail.setHttpThumbnailViewPara(node.mstrThumbUri,node.mstrThumbPath);
              holder.ivThumbnail.setBpSource(strTmp,(HttpThumbnailViewDispRunnable.IDispThumbnail)mContext);              
              holder.ivThumbnail.setVisibility(View.VISIBLE);
          }
          return convertView;
       }
 
       // for fast list
       class ViewHolder 
       {
           HttpThumbnailView ivThumbnail;
           TextView tvName;
           TextView tvDuration;
           TextView tvPercent;
           ImageView ivBlack;
           TextView tvStatus;
           ImageView ivlogo;		
           TextView tvFrom;
       }
    }
    
    /**
     * Returns the static filter shared with setFilter. A changed value takes effect at the next
     * search.
     */
    public static int getFilter()
    {
    	return miFilter;
    }
    
    

	/**
	 * A tap plays the video at that position of the inbox manager's list, the same action as the
	 * Play menu item.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		AndroidUtil.playVideo(this, InBoxVideoManager.Instance(), position, Global.VideoPageNumber.InboxPage);		
	}	
	
	/**
	 * Request codes for SettingAccount, which tell onActivityResult whether to start a first
	 * download or a redownload after login.
	 */
	private static final int SETTING_ACCOUNT_FOR_DOWNLOAD = 1;
	private static final int SETTING_ACCOUNT_FOR_REDOWNLOAD = 2;
	
	
	/**
	 * Row position saved when a download needs a login first. onActivityResult looks the node up
	 * again by this index, so it names whatever node is at that position when the login screen
	 * returns.
	 */
	private int miDownloadPosition;
	
	
	/**
	 * Handles a context-menu choice by item id alone; the group numbers set in onCreateContextMenu
	 * play no part here. The menu info gives the row position, and any id not listed falls through
	 * to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) 
	{
        AdapterView.AdapterContextMenuInfo mAcmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        ITask task;
        VideoNode node;
		int menuId = item.getItemId();

		switch (menuId)
		{
		case Global.InBoxMenuIdofGroup.Play:
			AndroidUtil.playVideo(this, InBoxVideoManager.Instance(), mAcmi.position, Global.VideoPageNumber.InboxPage);			
			break;
		case Global.InBoxMenuIdofGroup.Rename:
			AndroidUtil.RenameVideo(this,InBoxVideoManager.Instance(),mAcmi.position,Global.VideoPageNumber.InboxPage);		
			break;
		case Global.InBoxMenuIdofGroup.Remove:
			AndroidUtil.deleteVideo(this,InBoxVideoManager.Instance(),mAcmi.position);
			break;
		case Global.InBoxMenuIdofGroup.Information:
			AndroidUtil.ShowVideoInfo(this,InBoxVideoManager.Instance(),mAcmi.position,Global.VideoPageNumber.InboxPage);				
			break;
		case Global.InBoxMenuIdofGroup.Share:
			AndroidUtil.share(this,InBoxVideoManager.Instance(),mAcmi.position,Global.VideoPageNumber.InboxPage);				
			break;
		// When the row has a download task, the task is cancelled. Without one, the row is removed
		// from the manager's list and its node from the server list.
		case Global.InBoxMenuIdofGroup.CancelDownload:
			node = InBoxVideoManager.Instance().getNode(mAcmi.position);
			if ( node != null )
			{
				task = InBoxVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), ITask.TASK_TYPE.DOWNLOAD);
			    if ( task != null )
			    {
			    	InBoxVideoManager.Instance().cancelTask(task);// cancel immediately
			    }
			    else
			    {
			        InBoxVideoManager.Instance().remove(mAcmi.position);
			        InBoxVideoManager.Instance().deleteServerList(node);			        
			    }
			}
			else
			{
				Alog.e(TAG, "node is null");
			}
			break;
		// Both download actions need a login. When logged out, the position is stored and
		// SettingAccount is opened, and onActivityResult finishes the action on RESULT_OK.
		case Global.InBoxMenuIdofGroup.ReDownload:
			if ( Inst.Instance().mInstConfig.mbLogin )
			{
				AndroidUtil.reDownload(this,InBoxVideoManager.Instance(),mAcmi.position);
			}
			else
			{
				miDownloadPosition = mAcmi.position;
		        Intent it = new Intent(InBoxListView.this, SettingAccount.class);
		        startActivityForResult(it,SETTING_ACCOUNT_FOR_REDOWNLOAD);		        				
			}
			break;
		case Global.InBoxMenuIdofGroup.RemoveFromServerList:
			deleteVideoFromServerList(this,mAcmi.position);
			break;
		case Global.InBoxMenuIdofGroup.Download:
			if ( Inst.Instance().mInstConfig.mbLogin )
			{
			    // The node is inserted into the manager before its download task is created. The
			    // task is then registered with the task engine and started, and a null task means
			    // nothing is started.
			    node = InBoxVideoManager.Instance().getNode(mAcmi.position);
			    if ( node != null )
			    {
			        InBoxVideoManager.Instance().insert(node);
			        task = InBoxVideoManager.Instance().download(node);
			        if ( task != null )
			        {
			        	AppEngine.mTaskEngine.insertTask(task);	        	
			            AppEngine.mTaskEngine.startTask(task);
			        }
			    }				
			}
			else
			{
				miDownloadPosition = mAcmi.position;
		        Intent it = new Intent(InBoxListView.this, SettingAccount.class);
		        startActivityForResult(it,SETTING_ACCOUNT_FOR_DOWNLOAD);					
			}
			break;
		default:
			return super.onContextItemSelected(item);			
		}
		
		return true;
	}	
	
	
	
	/**
	 * Builds the menu from the row state. A local successful download can be played, shared,
	 * renamed, deleted or inspected. A failed one can be played, deleted or downloaded again. An
	 * unfinished one can be played, deleted (which cancels) or inspected. A server-only item can
	 * be played, downloaded, shared, removed from the server list or inspected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo mAcmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        VideoNode node = InBoxVideoManager.Instance().getNode(mAcmi.position);
        
		menu.setHeaderTitle(R.string.str_dialog_options);
		// Each menu group number, 0 to 3, marks one of the four row states built below.
		int iLocationType = InBoxVideoManager.Instance().getItemLocationType(mAcmi.position);
		if ( iLocationType == Global.InBoxItemLocaltionType.LOCATION_TYPE_LOCAL )
		{
		    if ( DownloadsImp.isStatusSuccess(node.miStatus) )
		    {
				menu.add(0, Global.InBoxMenuIdofGroup.Play, 0, R.string.popmenu_play);
				menu.add(0, Global.InBoxMenuIdofGroup.Share, 0, R.string.popmenu_liveshare);				
				menu.add(0, Global.InBoxMenuIdofGroup.Rename, 0, R.string.popmenu_rename);
				menu.add(0, Global.InBoxMenuIdofGroup.Remove, 0, R.string.popmenu_delete);
				menu.add(0, Global.InBoxMenuIdofGroup.Information, 0, R.string.popmenu_information);		    	
		    }
		    else if ( DownloadsImp.isStatusError(node.miStatus) )
		    {
				menu.add(1, Global.InBoxMenuIdofGroup.Play, 0, R.string.popmenu_play);
				menu.add(1, Global.InBoxMenuIdofGroup.CancelDownload, 0, R.string.popmenu_delete);
				menu.add(1, Global.InBoxMenuIdofGroup.ReDownload, 0, R.string.popmenu_redownload);
				menu.add(1, Global.InBoxMenuIdofGroup.Information, 0, R.string.popmenu_information);      	
		    }
		    else
		    {
				menu.add(2, Global.InBoxMenuIdofGroup.Play, 0, R.string.popmenu_play);
				menu.add(2, Global.InBoxMenuIdofGroup.CancelDownload, 0, R.string.popmenu_delete);
				menu.add(2, Global.InBoxMenuIdofGroup.Information, 0, R.string.popmenu_information);
		    }
			
		}
		else if ( iLocationType == Global.InBoxItemLocaltionType.LOCATION_TYPE_SERVER )
		{
			menu.add(3, Global.InBoxMenuIdofGroup.Play, 0, R.string.popmenu_play);
			menu.add(3, Global.InBoxMenuIdofGroup.Download, 0, R.string.popmenu_download);
			menu.add(3, Global.InBoxMenuIdofGroup.Share, 0, R.string.popmenu_liveshare);			
			menu.add(3, Global.InBoxMenuIdofGroup.RemoveFromServerList, 0, R.string.popmenu_delete);			
			menu.add(3, Global.InBoxMenuIdofGroup.Information, 0, R.string.popmenu_information);						
		}
		else
		{
			Alog.e(TAG, "(synchronism server), can not find node in either video map or serverlist map2");
		}
		
	}
	
	/**
	 * Finishes the action that was waiting for a login. The download request repeats the Download
	 * menu steps on the saved position, and the redownload request calls reDownload. If the user
	 * is still logged out, the download case only logs an error and the redownload case does
	 * nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if ( requestCode == SETTING_ACCOUNT_FOR_DOWNLOAD && resultCode == Activity.RESULT_OK )
		{
			if ( Inst.Instance().mInstConfig.mbLogin )
			{
			    VideoNode node = InBoxVideoManager.Instance().getNode(miDownloadPosition);
			    if ( node != null )
			    {
			        InBoxVideoManager.Instance().insert(node);
			        ITask task = InBoxVideoManager.Instance().download(node);
			        if ( task != null )
			        {
			        	AppEngine.mTaskEngine.insertTask(task);	        	
			            AppEngine.mTaskEngine.startTask(task);
			        }
			    }				
			}
			else
			{
				Alog.e(TAG, "failed to login to download");
			}
		}
		
		
		if ( requestCode == SETTING_ACCOUNT_FOR_REDOWNLOAD && resultCode == Activity.RESULT_OK )
		{
			if ( Inst.Instance().mInstConfig.mbLogin )
			{
			    AndroidUtil.reDownload(this,InBoxVideoManager.Instance(),miDownloadPosition);    		
			}
		}	
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Only stores the filter. No search is started, so the list changes at the next search.
	 */
	public static void setFilter(int iFilter)
    {
    	miFilter = iFilter;
    }
        
    
	
	/**
	 * Key under which this activity's callback is known to AppEngine.mMsgPump. onDestroy
	 * unregisters with it.
	 */
	protected String mstrMsgCallbackKey;
    protected EfficientAdapter mAdapter;
    
    
   /**
    * Acts only when b is true, turning the placeholder into a loading indicator. A false value
    * leaves the views alone, and a null spinner, as before onCreate, skips everything.
    */
   protected void dispSearching(boolean b)
   {
	   if ( mpvLoadingView != null )
	   {
           if (b)
           {
        	    mivEmptyView.setVisibility(View.INVISIBLE);
                mpvLoadingView.setVisibility(View.VISIBLE);
                mtvEmptyView.setText(Inst.Instance().mInstConfig.mApplication.getString(R.string.str_dialog_loading_content));
                mtvEmptyView.setVisibility(View.VISIBLE);   		   
           }
	   }
   }
	
	
	/**
	 * Reacts to pump messages by type. Most inbox changes end in a new InBoxVideoManager.search
	 * with the current key and filter. The search-completed message then sets miCount and the
	 * empty view, steers the polling thread and redraws the list.
	 */
	public void onMsg(IMsg msg) 
	{
		if ( msg.getTye() == IMsg.TYPE.TYPE_START_SEARCH_INBOX )
		{
			// A zero parameter on the search-start message turns a visible placeholder into the
			// no-video state. A nonzero one hides the placeholder and shows loading instead.
			if ( msg.getHPara() == 0 )
			{
				if (mtvEmptyView.getVisibility() == View.VISIBLE)
				{
			       mivEmptyView.setVisibility(View.VISIBLE);
			       mpvLoadingView.setVisibility(View.INVISIBLE);
			       mtvEmptyView.setText(getString(R.string.s_no_video));				
				}
			}
			else
			{
			    setEmptyView(false,null);
			    
				mbSearching = true;
				dispSearching(mbSearching);
			}
		}
		else if ( (msg.getTye() == IMsg.TYPE.TYPE_SEARCH_INBOX_COMPLETED) || (msg.getTye() == IMsg.TYPE.TYPE_INSERT_INBOX) )
		{
		
			// An insert carries no count, so it triggers a fresh search instead. Only a completed
			// search sets miCount from the message parameter.
			if ( msg.getTye() != IMsg.TYPE.TYPE_INSERT_INBOX )
			{
               miCount = msg.getHPara();
               
               // With no rows, the placeholder names the reason: missing storage, no match for the
               // search key (shown between two strings), or no videos. The refresh timer stops in
               // that case. With rows, the placeholder hides and one refresh is scheduled.
               if ( miCount <= 0 )
               {
            	   if (Inst.Instance().mInstConfig.mbSdcardAvailable)
       			   {
            		   if ( mstrSearchKey != null && mstrSearchKey.length() > 0 )
            		   {
            			   setEmptyView(true,getString(R.string.s_no_video_found1)+mstrSearchKey+getString(R.string.s_no_video_found2));
            		   }
            		   else
            		   {
            		       setEmptyView(true,getString(R.string.s_no_video));
            		
            		   }
       			   }
       			   else
       			   {
       				   setEmptyView(true,getString(R.string.s_no_storage));
       			   }
            	   stopTimer();                  
               }
               else 
               {
                  setEmptyView(false,null);
                  startTimer();                  
               }
               
               mbSearching = false;
				dispSearching(mbSearching);               
			
				// With the Downloaded or Failed filter the poller is paused, and with any other
				// filter a paused poller is woken. A pause takes effect after the thread's next
				// pass and sleep.
				if ( miFilter == Global.InboxFilter.Downloaded || miFilter == Global.InboxFilter.Failed )
				{
					mThreadStatus = ThreadStatus.THREAD_STATUS_PAUSE;					
				}
				else
				{
					if (mThreadStatus == ThreadStatus.THREAD_STATUS_PAUSE)
					{
						mThreadStatus = ThreadStatus.THREAD_STATUS_RUNNING;
						mThread.resumeThread();
					}					
				}
				if ( mAdapter != null )
				{
				   mAdapter.notifyDataSetChanged();							       
				}
			}
			else
			{
				InBoxVideoManager.Instance().search(mstrSearchKey, miFilter);
			}
		}
		else if ( msg.getTye() == IMsg.TYPE.TYPE_UPDATE_INBOX )
		{
			InBoxVideoManager.Instance().search(mstrSearchKey, miFilter);
		}		 
		else if ( msg.getTye() == IMsg.TYPE.TYPE_UPDATE_INBOX_TASK )
		{
			// complete or failed to search again
			ITaskCallback.TASKRESULT iResultCode = (ITaskCallback.TASKRESULT)msg.getData();
			// Only a finished or failed task changes what the list contains. A progress update
			// only redraws the rows, through the one-shot refresh.
			if ( iResultCode == ITaskCallback.TASKRESULT.COMPLETE || iResultCode == ITaskCallback.TASKRESULT.FAIL )
			{
			    InBoxVideoManager.Instance().search(mstrSearchKey, miFilter);
			}
			else if ( iResultCode == ITaskCallback.TASKRESULT.PROCESSING )
			{
			    startTimer();
			}
		}
		else if ( msg.getTye() == IMsg.TYPE.TYPE_REMOVE_INBOXVIDEO )
		{
		    InBoxVideoManager.Instance().search(mstrSearchKey, miFilter);
		}
		else if ( msg.getTye() == IMsg.TYPE.TYPE_SHAREVIDEO_INBOX )
		{
			ITaskCallback.TASKRESULT res = (ITaskCallback.TASKRESULT)msg.getData();
			// A nonzero parameter is an error code, shown through getRemoteErrStr. Otherwise a
			// toast confirms only when the result is COMPLETE.
			if (msg.getHPara() != 0)
			{
			    Toast.makeText(this, AndroidUtil.getRemoteErrStr(msg.getHPara()), Toast.LENGTH_SHORT).show();
			}
			else if (res == ITaskCallback.TASKRESULT.COMPLETE)
			{		
			   Toast.makeText(this, getString(R.string.s_ok_share_video),Toast.LENGTH_SHORT).show();
			}	
		}
		else if ( msg.getTye() == IMsg.TYPE.EVENT_SDCARD_AVALAIBLE )
		{
			// When storage returns, the search uses the All filter with the current key,
			// regardless of the stored filter.
			InBoxVideoManager.Instance().search(mstrSearchKey, Global.InboxFilter.All);			
		}
		else if ( msg.getTye() == IMsg.TYPE.EVENT_SDCARD_NOTAVALAIBLE )
		{
			setEmptyView(true,getString(R.string.s_no_storage));						
			miCount = 0;
		    if ( mAdapter != null )
		    {
		       mAdapter.notifyDataSetChanged();    		
		    }
		}
		else if ( msg.getTye() == IMsg.TYPE.TYPE_LOGIN )
		{
			int hParam = msg.getHPara();
			// A zero login parameter clears the rows and shows loading. Other values leave the
			// view as it is.
			if ( hParam == 0 )
			{
				miCount = 0;
			    if ( mAdapter != null )
			    {
			       mAdapter.notifyDataSetChanged();    		
			    }
				mivEmptyView.setVisibility(View.INVISIBLE);
				mpvLoadingView.setVisibility(View.VISIBLE);
				mtvEmptyView.setVisibility(View.VISIBLE);
				mtvEmptyView.setText(R.string.str_dialog_loading_content);
			}
		}		
		else if ( msg.getTye() == IMsg.TYPE.EVENT_WIFI_AVALAIBLE )
		{
			// When the network comes back while logged in and before the full inbox is fetched,
			// the page "1" request starts if none is running, and loading is shown, as in
			// onResume.
			if ( Inst.Instance().mInstConfig.mbLogin )
			{
			    if ( !InBoxVideoManager.Instance().getHasGetAllVideosFlag() )
			    {
			    	Alog.i(TAG, "(online viewing), onMsg-->Network available, has not get all video");	
			    	if ( !InBoxVideoManager.Instance().getLoadingvideosFromServerFlag() )
			    	{
			    		Alog.i(TAG, "(online viewing), onMsg-->Network available, start loading from server");	
			            SNSManager.Instance().getInbox("1",Global.NORMAL_PRIORITY);
			    	}
				    miCount = 0;
				    if ( mAdapter != null )
				    {
				       mAdapter.notifyDataSetChanged();    		
				    }
					mivEmptyView.setVisibility(View.INVISIBLE);
					mpvLoadingView.setVisibility(View.VISIBLE);
					mtvEmptyView.setText(R.string.str_dialog_loading_content);
					mtvEmptyView.setVisibility(View.VISIBLE);			    	
			    }
			}
		}
		else if ( msg.getTye() == IMsg.TYPE.EVENT_WIFI_NOTAVALAIBLE )
		{
			// network loss is ignored here
		}
	}	
    
	
	/**
	 * Thumbnail loading hands over a bitmap here, or a URI in the overload below. Each is posted
	 * as a runnable to the handler made in the constructor, so the view is updated on the main
	 * thread. After onDestroy the handler is null and the work is dropped.
	 */
	public void dispThumbnail(HttpThumbnailView v,Bitmap bp)
    {
    	if ( mDispThumbnail != null )
        { 
        	HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v,bp);
 	        mDispThumbnail.post(r);
	    }       			
    }
    
    public void dispThumbnail(HttpThumbnailView v,String strURI)
    {
    	if ( mDispThumbnail != null )
        { 
        	HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v,strURI);
 	        mDispThumbnail.post(r);
	    }    	
    }
	Handler mDispThumbnail;
    
    

    /**
     * This handler is created with the activity on the main thread, so the refresh runnable runs
     * there even when startTimer is called from the polling thread.
     */
    private Handler mTimerHandler = new Handler();
    private HandlerInvocation mHandlerInvocation = new HandlerInvocation();
	/**
	 * Poller state: IDLE after construction, RUNNING once started or woken, and PAUSE from onPause
	 * or a Downloaded or Failed filter. The thread itself checks only for PAUSE.
	 */
	protected static enum ThreadStatus {
		THREAD_STATUS_RUNNING,	
		THREAD_STATUS_PAUSE, 
		THREAD_STATUS_STOP,
		THREAD_STATUS_IDLE
	};
	protected ThreadStatus mThreadStatus;	
	public DbThread mThread;
	
    /**
     * Delay in milliseconds between scheduling a refresh and running it.
     */
    private final int mTimerInterval = 2000;
    /**
     * True while a refresh is posted and has not yet run or been removed. The synchronized timer
     * methods guard it, so at most one refresh is pending.
     */
    private boolean mbTimerRunning = false;
    
	private void updateListView()
	{
        if (mAdapter !=null) 
        {
        	mAdapter.notifyDataSetChanged();
        }			
	}			
	
    /**
     * One-shot refresh. It redraws the list and then clears mbTimerRunning through stopTimer, so
     * the next startTimer can post again. Calls to startTimer before it runs are ignored, so a
     * burst of progress updates yields one redraw.
     */
    public class HandlerInvocation implements Runnable 
    {
        public void run() 
        {
            updateListView();
            stopTimer();
        }
    }
    
    public synchronized void startTimer()
    {
    	if ( !mbTimerRunning )
    	{
    	    // If onDestroy has cleared the handler, nothing is posted, but the flag is still set
    	    // until the next stopTimer.
    	    if (mTimerHandler != null && mHandlerInvocation != null) 
    	    {
                mTimerHandler.postDelayed(mHandlerInvocation, mTimerInterval);
            }
    		mbTimerRunning = true;
    	}
    }
    
    public synchronized void stopTimer()
    {
    	if ( mbTimerRunning )
    	{
    		if (mTimerHandler != null && mHandlerInvocation != null) 
    		{
   			     mTimerHandler.removeCallbacks(mHandlerInvocation);
   		    }
    		mbTimerRunning = false;
    	}
    }
	
    /**
     * Polling loop. Each pass syncs download tasks from the download database and sleeps one
     * second. While the activity status is PAUSE, it then blocks on this thread object's monitor
     * until resumeThread notifies it or it is interrupted.
     */
    public class DbThread extends Thread
    {
    	private boolean bStop = false;
    	
    	@Override
		public void run() 
		{
    		// bStop is checked only at the top of each pass, so stopThread ends the loop after the
    		// current pass. The interrupt in stopThread cuts a paused wait short.
    		while ( !bStop )
    		{
    			synchronizeTaskByDownloadDb();
    			try 
    			{
    			    Thread.sleep(1000);
    			} 
    			catch (InterruptedException e) 
    			{
    				Alog.e(TAG,"Thread interrupted");
    				// The interrupt flag is set again so that the interruption is not lost after
    				// the sleep.
    				Thread.currentThread().interrupt();
    			}    	
	      	    synchronized (this) 
			    {
		   		    // The status is checked once per pass. A wakeup while the status is still
		   		    // PAUSE just runs one more pass and waits again.
		   		    if ( mThreadStatus == ThreadStatus.THREAD_STATUS_PAUSE ) 
		   		    {
		   			    try 
		   			    {
						    wait();
				  	    } 
		   			    catch (InterruptedException e) 
		   			    {
						    e.printStackTrace();
					    } 
				    }
			    }       		   
    		}
    		mThread = null;
		}
		
		public void stopThread()
		{
			bStop = true;
			if ( mThreadStatus == ThreadStatus.THREAD_STATUS_PAUSE )
			{
				mThread.interrupt();
			}
		}
		
	    /**
	     * Synchronized on the same DbThread object that the loop waits on, so notify wakes that
	     * wait.
	     */
	    public synchronized void resumeThread() 
	    {
		    notify();
	    }  
    }
    
    
    
    /**
     * Reads the duration of a finished file once the player is prepared, stores it on the node and
     * in the database row with the node's id, then searches again so the rows show it.
     * MediaPlayer.getDuration returns milliseconds, and the player is released right after reading
     * it.
     */
    private class MyOnPreparedListener implements MediaPlayer.OnPreparedListener
    {
    	VideoNode m_node = null;
    	
    	MyOnPreparedListener(VideoNode node)
    	{
    		m_node = node;
    	}
    	
        public void onPrepared(MediaPlayer mp)
        {
    		m_node.mlDuration = mp.getDuration() ;
    		Alog.e(TAG, String.format("vimeo lDuration = %d",m_node.mlDuration));
    		
    		mp.release();
            
    	    ContentResolver cr = Inst.Instance().mInstConfig.mApplication.getContentResolver();	
    		ContentValues values = new ContentValues();
    		values.put("duration", m_node.mlDuration); 
    		// update returns the number of rows changed. A result of 0 only skips the success log,
    		// and the in-memory node keeps the new value either way.
    		int iRes = cr.update(AndroidDatabaseHelper.DATABASE_URI, values, "_id="+m_node.miId, null);
    		if ( iRes > 0 )
    		{
    			Alog.i(TAG,"get and update duration for downloading video success");
    		}
    		InBoxVideoManager.Instance().search(mstrSearchKey, miFilter);    		
        }
    }

    
	
	/**
	 * Runs on the polling thread. For each download task, it reads the matching download database
	 * row and turns segment and byte counts into a percent. It reports COMPLETE with the final
	 * fields once the row's status is finished, and otherwise reports PROCESSING when the percent
	 * changed. Any report schedules one list refresh.
	 */
	public void synchronizeTaskByDownloadDb()
	{
		ITask [] task;
    	task = InBoxVideoManager.Instance().getTasks(ITask.TASK_TYPE.DOWNLOAD);
    	ContentResolver cr = Inst.Instance().mInstConfig.mApplication.getContentResolver();

		boolean bNeedUpdateUI = false;
    	
        // No tasks means no progress to show, so a pending refresh is cancelled.
        if ( task == null || task.length <= 0 )
        {
        	stopTimer();
        	return ;
        }
    	if ( cr == null )
    	{
    		return ;
    	}
    	
    	for ( int i = 0; i < task.length; i++ )
    	{
    		// Tasks already marked complete or failed are skipped.
    		if ( ITaskCallback.TASKRESULT.COMPLETE == task[i].getResultCode() ||
    				ITaskCallback.TASKRESULT.FAIL == task[i].getResultCode() )
    		{
    			continue;
    		}    		
    		
    		VideoNode node = task[i].getVideoNode();
    		
    		if ( node == null )
    		{
    			continue;
    		}    		
    		// A task is skipped when its title is non-empty, a search key is set, and the title
    		// does not contain the key. indexOf makes this match case-sensitive.
    		if ( (node.mstrTitle != null && node.mstrTitle.length() >0 && mstrSearchKey != null ) && node.mstrTitle.indexOf(mstrSearchKey) < 0 )
    		{
    			continue;
    		}
    		
    		// Tasks that belong to an account other than the saved one are skipped.
    		if ( !task[i].getTaskUser().equalsIgnoreCase(SettingConfig.Instance().getAccount()) )
    		{
    			continue;
    		}
    		
    		// The row is addressed by appending the node id to the database URI, so id 42 gives
    		// DATABASE_URI + "/42".
    		Uri DownloadDBUri = Uri.parse(AndroidDatabaseHelper.DATABASE_URI.toString() + "/" + node.miId);
    		Cursor cur = cr.query(DownloadDBUri,
   				 null,
  				 null, 
  				 null,
   				 null);  
    		
    		if ( cur != null )
    		{
    		    if ( cur.moveToFirst() )
       		    {
                    // Column indexes are looked up by name. The values are read as int for the
                    // percent, but as long when copied to the node.
                    int iData = cur.getColumnIndex("_data");
                    int iStatus = cur.getColumnIndex("status");
                    
                    int iTotalBytes = cur.getColumnIndex("total_bytes");
                    int iCurBytes = cur.getColumnIndex("current_bytes");
                    
                    int iTotalSeg = cur.getColumnIndex("total_seg");
                    int iCurSeg = cur.getColumnIndex("current_seg");

                    int currentSeg = cur.getInt(iCurSeg);
                    int totalSeg = cur.getInt(iTotalSeg);
                    
                    int currentBytes = cur.getInt(iCurBytes);
                    int totalBytes = cur.getInt(iTotalBytes);
                      
                    int percent = 0;
                    // Without this guard the division below would divide by zero, and current_seg
                    // 0 would give a negative first term. Until the row has all three values,
                    // progress stays at 0.
                    if ( (totalBytes > 0) && (totalSeg > 0) && (currentSeg > 0) )
                    {
                	   // Progress over all segments, treating total_bytes as the size of one
                	   // segment: segments already done count in full, plus the bytes of the
                	   // current one. Example: segment 2 of 4, total_bytes 1000 and current_bytes
                	   // 500 give (1*1000 + 500) * 100 / 1000 / 4 = 37. The (long) and 100L make the
                	   // sums and the multiply by 100 happen in long arithmetic, and the integer
                	   // division truncates.
                	   percent = (int)(((currentSeg -1)*(long)totalBytes + currentBytes) * 100L / totalBytes / totalSeg);
                    }
                    // A finished status, success or error, copies status, byte counts and file
                    // path onto the node and reports COMPLETE with the current percent.
                    if ( DownloadsImp.isStatusCompleted(cur.getInt(iStatus)) )
            	    {
                    	node.miStatus = cur.getInt(iStatus);
                    	node.mlTotal_bytes = cur.getLong(iTotalBytes);
                    	node.mlCurrent_bytes = cur.getLong(iCurBytes);
                        node.mstrPath = cur.getString(iData);
                        
                		if ( DownloadsImp.isStatusSuccess(cur.getInt(iStatus)) ) // download success
                		{
                			// A successful file with no known duration is opened with MediaPlayer
                			// and prepared, and MyOnPreparedListener then stores the duration. A
                			// failed prepare releases the player and leaves the duration unknown.
                			if ( node.mstrPath != null && node.mlDuration <= 0 )
                			{
                				MediaPlayer mp = new MediaPlayer();
                                try 
                                {
                                    mp.setDataSource(node.mstrPath);
                                } 
                                catch (Exception e) 
                                {
                                    Alog.e(TAG, "setDataSource");
                                }                             
                		        MyOnPreparedListener preparecallback = new MyOnPreparedListener(node);
      	                        mp.setOnPreparedListener(preparecallback);                                

      	                        try 
      	                        {
                                    mp.prepare();
                                }
                                catch (IllegalStateException e) 
                                {
                                	Alog.e(TAG, "Unable to open content: " + node.mstrPath + e.toString());            		                                    
                                	mp.release();
                                }
                                catch (IOException e)
                                {
                                	Alog.e(TAG, "Unable to open content: " + node.mstrPath + e.toString());            		                               		            		            		                                    
                                	mp.release();
                                }                                
                			}	                        		
                        }   	                    		
                		bNeedUpdateUI = true;
                	    task[i].notifyProccess(ITaskCallback.TASKRESULT.COMPLETE, percent, 0);
            	    }
                    else
                    {     
                  	    // Progress is reported only when it differs from the task's stored
                  	    // percent, so a stalled download causes no redraw.
                  	    if ( task[i].getPercent() != percent )
                  	    {
                  	    	Alog.e(TAG, "need update progress");
                      	    task[i].notifyProccess(ITaskCallback.TASKRESULT.PROCESSING, percent, 0);
                   		    bNeedUpdateUI = true;
                  	    }

                    }
       		    }	
    		    cur.close();
    		}
    	}
    	
        // One refresh covers all the tasks that changed in this pass, and startTimer ignores the
        // call while a refresh is already pending.
        if ( bNeedUpdateUI )
        {
     	   startTimer();
        }
	}		
	
    /**
     * Asks for confirmation before removing the node at position from the server list. The node is
     * looked up again when OK is pressed, and Cancel does nothing.
     */
    public void deleteVideoFromServerList(Context context,final int position)
    {
		new AlertDialog.Builder(context)
		.setTitle(context.getText(R.string.str_dialog_warning_title))
		.setMessage(R.string.str_inbox_delete_item_from_server)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				  VideoNode node = InBoxVideoManager.Instance().getNode(position);
	              if ( node != null )
	              {
	                  InBoxVideoManager.Instance().deleteServerList(node);  
	              }
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		})
		.show();    	
    }
 
}
