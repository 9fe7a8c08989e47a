/*
 * Shows the main online video list on top of OnlineListView and reacts to the search engine's
 * messages. On each resume it runs one fresh all-videos search if OnlineSearchPage has set
 * s_bHistorySearchPage, then clears the flag. When no mobile-network IP is found, it empties the
 * list and shows a no-network message instead of searching. On destroy it releases the engine's
 * data, and the back key detaches the list adapter before the base class handles the key.
 */
package com.selmerio.videoshow;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.engine.OnlineVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.log.Alog;

public class OnlinePage extends OnlineListView implements IMsgCallback, HttpThumbnailViewDispRunnable.IDispThumbnail
{
	public final static String TAG = Alog.registerMod("OnlinePage");
	
	/**
	 * OnlineSearchPage.onCreate sets this to true; onResume here clears it, so each visit to the
	 * search page leads to one new search on return.
	 */
	public static boolean s_bHistorySearchPage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before any content is set, so this stays ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// A null key means all videos; OnlineSearchPage maps the all-videos query to null in the
		// same way.
		mstrSearchKey = null;
		
        super.onCreate(savedInstanceState);
        
    
    }
	
    @Override
    protected void onResume()
    {
    	mstrSearchKey = null;
    	// just search force for history again.
    	if(s_bHistorySearchPage)
    	{
	    	// Searches only when a local IP exists on the mobile network; otherwise the list is
	    	// set to zero items and redrawn with the no-network message.
	    	if(AndroidUtil.GetLocalIpViaMobile() != null)
	    		OnlineVideoManager.Instance().search(mstrSearchKey, 0);
	    	else
	    	{
    			this.setEmptyView(true, getString(R.string.s_no_available_network));
    			miCount = 0;
    			mAdapter.notifyDataSetChanged();
	    	}
    	}
    	
    	// Cleared whether or not a search ran, so later resumes do not repeat it.
    	s_bHistorySearchPage = false;
    	
    	super.onResume();
    }
    
    @Override
    protected void onDestroy()
	{
    	OnlineVideoManager.Instance().releaseData();
    	
		super.onDestroy();
	}
    
	@Override
	public void onMsg(IMsg msg) 
	{
		if(msg.getTye() == IMsg.TYPE.TYPE_START_SEARCH_ONLINE)
		{
    		mbSearching = true;
    		// The bitwise OR keeps the progress display on while either a search or a next-page
    		// load is active.
    		this.dispSearching(mbSearching | mbNextPage);
		}
		else if(msg.getTye() == IMsg.TYPE.EVENT_WIFI_NOTAVALAIBLE)
		{
			// only consider about if there is no other network available, if there is mobile network available, 
			// then it would be still keep the current result page.
			if(AndroidUtil.GetLocalIpViaMobile() == null)
			{
				
	    		this.setEmptyView(true, getString(R.string.s_no_available_network));
	    		miCount = 0;
	        	mAdapter.notifyDataSetChanged();
			}
			else
			{
				Alog.d(TAG, "wifi not available but there is someelse available network");
			}
		}
		
		// The base class still receives every message after the local handling.
		super.onMsg(msg);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// The adapter is dropped before the base class handles back, so the list holds no
			// reference to it afterwards.
			mAdapter = null;
			this.setListAdapter(null);
			break;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
	
}
