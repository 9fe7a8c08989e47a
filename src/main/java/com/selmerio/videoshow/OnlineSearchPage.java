/*
 * Shows search results under a custom title bar: the left text shows "results for" the query, and
 * the right text carries the progress indicator. The first query comes from the launching intent's
 * "strSearchKey" extra. Later queries arrive through onNewIntent, which starts the search through
 * OnlineVideoManager and records the query in VideoBox.s_listSearchKey and the recent-suggestions
 * provider, capped at VideoBox.MAX_SEARCH_KEYWORD. Engine messages are first handled by the base
 * class, then update the title, the empty view and a search timeout runnable. onCreate also sets
 * OnlinePage's flag so that page searches again when it resumes.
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
import com.selmerio.videoshow.engine.OnlineVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.log.Alog;

public class OnlineSearchPage extends OnlineListView implements IMsgCallback, HttpThumbnailViewDispRunnable.IDispThumbnail
{
	public final static String TAG = Alog.registerMod("OnlineSearchPage");
	private TextView tvTitle = null;
	private TextView mRightText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// FEATURE_CUSTOM_TITLE is requested before content exists; the title layout itself is
		// applied after super.onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// The launching intent must carry extras; the key is set before the base class's onCreate
		// runs.
		mstrSearchKey = this.getIntent().getExtras().getString("strSearchKey");

		
		super.onCreate(savedInstanceState);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
        mRightText = (TextView) findViewById(R.id.right_text);
    
        tvTitle = (TextView)findViewById(R.id.left_text);
    	WindowManager w = getWindowManager();
    	Display d = w.getDefaultDisplay();
    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvTitle.getLayoutParams();
    	// The left title takes half the display width; for example, a 480-pixel-wide screen gives
    	// 240.
    	lp.width = d.getWidth() / 2;
    	tvTitle.setLayoutParams(lp);
    
        // we set this text view as default title view for setProgressBarIndeterminateVisibility work. 
        setCustomTitle(mRightText);
        // Makes OnlinePage run a fresh search on its next resume.
        OnlinePage.s_bHistorySearchPage = true;
        
    }
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// for changing the title size when landscape/portrait change.
    	Alog.i(TAG, "onConfigurationChanged");
    	WindowManager w = getWindowManager();
    	Display d = w.getDefaultDisplay();
    	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tvTitle.getLayoutParams();
    	// Recomputed because the display width changes on rotation; for example, 800 in landscape
    	// gives 400.
    	lp.width = d.getWidth() / 2;
    	tvTitle.setLayoutParams(lp);
    	
    	super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public void onMsg(IMsg msg) 
	{
		// The base class handles the message first, then the title is updated here.
		super.onMsg(msg);
		
		if(msg.getTye() == IMsg.TYPE.TYPE_SEARCH_ONLINE)
		{

		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_SEARCH_ONLINE_DB_READY)
		{
			int iSearchCount = msg.getHPara(); 
			// The empty view appears only when both the reported count and the current item count
			// are zero, so a list that already has results stays as it is.
			if(iSearchCount == 0 && miCount == 0)
			{
				tvTitle.setText(getText(R.string.results_for) + " \"" + mstrSearchKey + "\"");
				this.setEmptyView(true, getString(R.string.s_no_video));
			}
		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_SEARCH_ONLINE_ALREADY_GET_RESULT)
		{
    		// should release the old msgHandler here?
    		if(mSearchTimeoutRunnable != null)
    		{
    			// Any pending timeout is cancelled first, so only one SearchTimeoutRunnable is
    			// ever queued.
    			mSearchTimeoutHandler.removeCallbacks(mSearchTimeoutRunnable);
    			mSearchTimeoutRunnable = null;
    		}
    		mSearchTimeoutRunnable = new OnlineListView.SearchTimeoutRunnable();
    		mSearchTimeoutHandler.removeCallbacks(mSearchTimeoutRunnable);
    		// Each arrival of this message restarts the SEARCH_TIME_OUT countdown.
    		mSearchTimeoutHandler.postDelayed(mSearchTimeoutRunnable, SEARCH_TIME_OUT);
	    		
			tvTitle.setText(getText(R.string.results_for) + " \"" + mstrSearchKey + "\"");
		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_START_SEARCH_ONLINE)
		{
			Alog.d(TAG, "start search online");
			if(miCount <= 0)
			{
				// only clear the user search key when there is no result already. because for the local search provider, 
				// it is impossible can not get result in the local database, while it could get old history result
				// at the first time when entering the history search activity.
				tvTitle.setText("");
			}
    		mbSearching = true;
    		// Unlike OnlinePage, next-page loading is not included here.
    		this.dispSearching(mbSearching);
		}
		else if(msg.getTye() == IMsg.TYPE.TYPE_SEARCH_ONLINE_COMPLETED)
		{
			// Clears the right title text once the search completes.
			AndroidUtil.setCustomTitle(mRightText, null);
			tvTitle.setText(getText(R.string.results_for) + " \"" + mstrSearchKey + "\"");
		}
		else if(msg.getTye() == IMsg.TYPE.EVENT_WIFI_NOTAVALAIBLE)
		{
			// Closes the page on wifi loss even when a mobile network exists; OnlinePage keeps its
			// list in that case.
			this.finish();
		}
	}  
	   
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
	
		// A local variable with the field's name; the intent must carry a SearchManager.QUERY
		// string. The field is only updated after the search has started.
		String mstrSearchKey = intent.getStringExtra(SearchManager.QUERY);
		
		Alog.e(TAG, "mstrSearchKey:" + mstrSearchKey);
		// The all-videos suggestion is turned into a null key, so the engine searches everything.
		if(mstrSearchKey.equals(this.getString(R.string.str_search_allvideo)))
			mstrSearchKey = null;
		
		OnlineVideoManager.Instance().search(mstrSearchKey, 0);
		this.mstrSearchKey = mstrSearchKey;
		
		if(VideoBox.s_listSearchKey != null)
		{
			// Below the cap, the query is added to both the in-memory list and the provider.
			if(VideoBox.s_listSearchKey.size() < VideoBox.MAX_SEARCH_KEYWORD)
			{
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionSampleProvider.AUTHORITY, SearchSuggestionSampleProvider.MODE);
				suggestions.saveRecentQuery(mstrSearchKey, null);
				VideoBox.s_listSearchKey.add(mstrSearchKey);
			}
			else
			{
				// At the cap, the oldest query is dropped and the newest appended, then the
				// provider is cleared and rebuilt in list order. For example, with a cap of 5, the
				// list stays at 5 and the provider ends up holding exactly those 5.
				VideoBox.s_listSearchKey.remove(0);
				VideoBox.s_listSearchKey.add(mstrSearchKey);
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, SearchSuggestionSampleProvider.AUTHORITY, SearchSuggestionSampleProvider.MODE);
				suggestions.clearHistory();
				for(int i = 0; i < VideoBox.MAX_SEARCH_KEYWORD; ++i)
				{
					suggestions.saveRecentQuery(VideoBox.s_listSearchKey.get(i), null);
				}
			}
		}
		
		// must call super onNewIntent function, or the setIntent would not be called.
		super.onNewIntent(intent);
	}
	
	@Override
	public boolean onSearchRequested() 
	{
		// Opens the search UI with no initial query, no preselected text and a local (not global)
		// search.
		startSearch(null, false, null, false);
		return super.onSearchRequested();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.onlinevideosearch, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch(item.getItemId())
    	{
		case R.id.myvideosearchpage_search:
			onSearchRequested();
			break;
		case R.id.refresh:
			OnlineVideoManager.Instance().refresh(1);
			break;
		case R.id.myvideosearchpage_back:
			finish();
			break;
    	}
		
    	return super.onMenuItemSelected(featureId, item);    	
    }
	
	
	/**
	 * Search key opens the search UI and consumes the event; back and all other keys go to the
	 * base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bRet = false;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_SEARCH:
		{
			onSearchRequested();
			bRet = true;
			break;
		}
		case KeyEvent.KEYCODE_BACK:
		{
			break;
		}
		default:
			break;
		}

		if(!bRet)
			return super.onKeyDown(keyCode, event);
		else
			return bRet;
	}
}
