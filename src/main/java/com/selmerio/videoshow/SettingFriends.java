/*
 * Shows one of two friend lists, white when the "index" extra is 0 and black otherwise, and lets
 * the user move a friend to the other list, delete one, or open NewFriend from the white list.
 * Requests go to SNSManager, and their replies arrive later through the shared MsgPump, where
 * onMsg applies each successful add, delete, status or list result to wList and bList. After each
 * change the two lists are copied, white first, into the shared mlistFriends config list and the
 * adapter is redrawn. onDestroy unregisters the callback and makes a final copy before it nulls
 * the lists.
 */
package com.selmerio.videoshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.FriendInfo;
import com.selmerio.videoshow.sns.SNSManager;

import java.util.ArrayList;
import java.util.List;

public class SettingFriends extends ExtendActivitys.List implements IMsgCallback 
{
	private static final String TAG = Alog.registerMod("Videobox-SettingFriends");
	int miTemplateIndex = -1;
	int[] miPhotosindexs;

	int miCount;
	EfficientAdapter mAdapter = null; 
	private List<FriendInfo> wList = new ArrayList<FriendInfo>();
	private List<FriendInfo> bList = new ArrayList<FriendInfo>();
	/**
	 * Menu info of the long-pressed row, set on each context item selection; its position indexes
	 * wList or bList.
	 */
	public AdapterView.AdapterContextMenuInfo mAcmi;
	String mstrMsgCallbackKey;
	/**
	 * Which list is shown, read from the "index" extra: 0 is white. Any non-zero value gets the
	 * black title, but menus and the adapter treat only 1 as black, so other values give no
	 * context items and an empty list.
	 */
	int iReceiveValue;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		Alog.i("setting friend", "onCreate");
		super.onCreate(savedInstanceState, R.layout.setting_friends);
		
		TextView	mtvTitle = (TextView)findViewById(R.id.left_text);
        // getExtras() returns null when the intent has no extras, so the caller has to supply the
        // "index" extra.
        iReceiveValue = getIntent().getExtras().getInt("index");
        
        // Only a logged-in user asks for the server list; the waiting view stays visible until the
        // TYPE_LIST reply reaches onMsg.
        if (Inst.Instance().mInstConfig.mbLogin){
        	setWaitingandNofriend(true,false);
	       	SNSManager.Instance().list(Global.NORMAL_PRIORITY);
        }
        
        if (iReceiveValue == 0){
        	mtvTitle.setText(R.string.str_setting_white_list);
        }else{
        	mtvTitle.setText(R.string.str_setting_black_list);
        }
        
        // The lists are filled before the adapter is attached, so its first getCount sees the
        // stored friends.
        updateWBlist();
        getListView().setEmptyView(findViewById(R.id.friend_empty));
        setListAdapter(mAdapter = new EfficientAdapter(this));
        registerForContextMenu(getListView());

     	// The pump is created if none exists yet, so the registration below has a pump to use.
     	if (AppEngine.mMsgPump == null) {
     		Alog.e(TAG, "AppEngine.mMsgPump is null");
     		AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
     	}
     	// The returned key is kept because onDestroy needs it to unregister.
     	mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);
    }
	
	protected void updateWBlist(){
		
		// Skips the reload once onDestroy has set both lists to null.
		if (wList != null && bList != null){
			wList.clear();
			FriendInfo.GetWhiteNumber(wList);
			bList.clear();
			FriendInfo.GetBlackNumber(bList);
		}
	}
	
	/**
	 * Replaces the shared mlistFriends contents with white entries, then black ones: white [a] and
	 * black [b] give [a, b]. It does nothing if the shared list is null.
	 */
	private void updateFriendslist(){
		if(Inst.Instance().mInstConfig.mlistFriends != null){
			Inst.Instance().mInstConfig.mlistFriends.clear();
			int size = wList.size();
			for (int i=0; i<size; ++i){
				Inst.Instance().mInstConfig.mlistFriends.add(wList.get(i));
			}
			size = bList.size();
			for (int i=0; i<size; ++i){
				Inst.Instance().mInstConfig.mlistFriends.add(bList.get(i));
			}
		}
		
	}
	@Override
    protected void onDestroy(){
		
     	// Unregistered before the lists are nulled below, because onMsg dereferences them.
     	AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
		// Must run while the lists are still non-null, so that mlistFriends holds the last state.
		updateFriendslist();
		wList.clear();
		wList = null;
		bList.clear();
		bList = null;
	
     	setListAdapter(null);	
     	mAdapter = null;
		mAcmi = null;
        super.onDestroy();
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		miTemplateIndex = position;
		mAdapter.notifyDataSetChanged();
	}
	
	@Override  
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Alog.i("setting friend", "enter menu");
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.str_dialog_options);
		
		// Item ids 1 and 2 are used by both lists; onContextItemSelected tells them apart by
		// iReceiveValue.
		if (iReceiveValue == 0){
			menu.add(0, 1, 0, R.string.str_setting_menu_black_list);
			menu.add(0, 2, 0, R.string.str_setting_remove);
		}else if (iReceiveValue == 1){
			menu.add(0, 1, 0, R.string.str_setting_menu_white_list);
			menu.add(0, 2, 0, R.string.str_setting_remove);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
        boolean bProcessed = false;
        
        // mAcmi.position indexes the list chosen by iReceiveValue, the same one the adapter shows.
        mAcmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        
        switch(iReceiveValue){
       
        case 0: //white list
        	switch(item.getItemId())
            {
        	   case  1: //move to black list
        		   Alog.i("info", "white onContextItemSelected getItemId()="+item.getItemId());
        		   // Status "1" asks for black. This activity changes wList only in onMsg when the
        		   // TYPE_SETSTATUS reply arrives, so this redraw still shows the unchanged list.
        		   SNSManager.Instance().setStatus(wList.get(mAcmi.position).memail,"1",Global.NORMAL_PRIORITY);     	      
        		   mAdapter.notifyDataSetChanged();
        		   bProcessed = true;
        		   break;
        	      
        	   case  2: //remove
        		   // The deletion is likewise applied locally only when the TYPE_DELETE reply
        		   // arrives.
        		   SNSManager.Instance().delete(wList.get(mAcmi.position).memail,Global.NORMAL_PRIORITY);
        		   mAdapter.notifyDataSetChanged();
        		   bProcessed = true;
        		   break;
        	   
        	   default:
        		   bProcessed = super.onContextItemSelected(item);
        		   break;
            } 
        	break;
        	
        case 1: //black list
        	switch(item.getItemId())
            {
        	   case  1: //move to white list
        		   Log.d(TAG, "blatck list , add to white, positin = " + mAcmi.position);
        		   // Status "2" asks for white; onMsg moves the row when the reply arrives.
        		   SNSManager.Instance().setStatus(bList.get(mAcmi.position).memail,"2",Global.NORMAL_PRIORITY);
        		   mAdapter.notifyDataSetChanged();
        		   bProcessed = true;		   
        		   break;
        	      
        	   case  2: //remove
        		   SNSManager.Instance().delete(bList.get(mAcmi.position).memail,Global.NORMAL_PRIORITY);
        		   mAdapter.notifyDataSetChanged();
        		   bProcessed = true;
        		   break;
        	   default:
        		   bProcessed = super.onContextItemSelected(item);
                   break;
            } 
        	
        	break;
        	
        default:
        	bProcessed = super.onContextItemSelected(item);
        	break;
        }
        
        return bProcessed;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean bProcessed = true;
		
		// Only the white list gets the add-friend item; for any other value no item is added and
		// true is returned.
		switch(iReceiveValue)
		{
	        case 0: //white list
	        	menu.add(0, 1, 0, R.string.str_setting_add_friend);	
	        	bProcessed = super.onCreateOptionsMenu(menu);
	        	break;
		}
		
		return bProcessed;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
        boolean bProcessed = true;
        
		switch(iReceiveValue)
		{	
        case 0: //white list
        	{
                switch(item.getItemId())
                {
                   case  1:
                   	{
                   		Intent intent = new Intent(this,NewFriend.class);
                   		startActivityForResult(intent,1);
                   	}
                   break; 
                }
                
                // super runs for every item, including after NewFriend is started, and its result
                // is returned.
                bProcessed = super.onOptionsItemSelected(item);
        	}
        	break;
        }
		
        return bProcessed;
	}
	
    public void RefreshList()
    {
    	mAdapter.notifyDataSetChanged();
    }
	  
	/**
	 * Sets the waiting indicator and the no-friend view independently.
	 */
	private void setWaitingandNofriend(boolean bWaiting, boolean bNofriend){
		
		if (bWaiting){
			findViewById(R.id.id_Waiting).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.id_Waiting).setVisibility(View.GONE);
		}
		
		if (bNofriend){
			findViewById(R.id.id_nofriend).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.id_nofriend).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onMsg(IMsg msg) {
		// Each branch logs the result code from getHPara; a non-zero code means failure and leaves
		// the lists unchanged.
		if (msg.getTye() == IMsg.TYPE.TYPE_ADD) {// add friend
			Alog.i(TAG,"rc = "+msg.getHPara());
			if (msg.getHPara() != 0) {
				Alog.e(TAG, "fail to add friend err is:"
						+ AndroidUtil
								.getRemoteErrStr(msg.getHPara()));
				
			} else {
				// An added friend always goes to the white list, whichever list is shown.
				wList.add((FriendInfo) msg.getData());
				updateFriendslist();
				RefreshList();
			}
		} else if (msg.getTye() == IMsg.TYPE.TYPE_DELETE){// delete friends
			Alog.i(TAG,"rc = "+msg.getHPara());
			if (msg.getHPara() != 0) {
				Alog.e(TAG, "fail to delete friend err is:"
						+ AndroidUtil
								.getRemoteErrStr(msg.getHPara()));
				
			} else {
				// Each deleted friend is matched by email, first in wList and in bList only if it
				// is not found there; the first match is removed. Deleting a@x when it is in wList
				// removes it there and never scans bList.
				List<FriendInfo> list =  (List<FriendInfo>) msg.getData();
				int size = list.size();
				for (int i = 0; i < size; ++i){
					FriendInfo info = list.get(i);
					boolean bInW = false; 
					
					int wsize = wList.size();
					for (int j = 0; j < wsize; ++j){
						if (info.memail.compareTo(wList.get(j).memail) == 0){
							// The break right after remove keeps the loop from using the stale
							// wsize on the shortened list.
							wList.remove(j);
							bInW = true;
							break;
						}
					}
					if (!bInW){
						int bsize = bList.size();
						for (int j = 0; j < bsize; ++j){
							if (info.memail.compareTo(bList.get(j).memail) == 0){
								bList.remove(j);
								break;
							}
						}
					}
				}
				updateFriendslist();
				RefreshList();
			}
		}else if (msg.getTye() == IMsg.TYPE.TYPE_SETSTATUS){// setstatus
			Alog.i(TAG,"rc = "+msg.getHPara());
			if (msg.getHPara() != 0) {
				Alog.e(TAG, "fail to set friend status err is:"
						+ AndroidUtil
								.getRemoteErrStr(msg.getHPara()));
				
			} else {
				// The friend moves only when the new status names the other list: "1" moves it
				// from white to black, "2" from black to white. A white-list match with any other
				// status ends the search without checking bList.
				FriendInfo info = (FriendInfo)msg.getData();
				
				boolean bInW = false; 
				int wsize = wList.size();
				for (int j = 0; j < wsize; ++j){
					if (info.memail.compareTo(wList.get(j).memail) == 0){
						if (info.mstatus.compareTo("1") == 0){
							//black
							FriendInfo fInfo = wList.get(j);
							fInfo.mstatus = "1";
							bList.add(fInfo);
							wList.remove(j);
						}
						
						bInW = true;
						break;
					}
				}
				if (!bInW){
					int bsize = bList.size();
					for (int j = 0; j < bsize; ++j){
						
						if (info.memail.compareTo(bList.get(j).memail) == 0){
							if (info.mstatus.compareTo("2") == 0){
								//white
								FriendInfo fInfo = bList.get(j);
								fInfo.mstatus = "2";
								wList.add(fInfo);
								bList.remove(j);
							}
							break;
						}
					}
				}

				updateFriendslist();
				RefreshList();
			}
			
		}else if (msg.getTye() == IMsg.TYPE.TYPE_LIST){// new sns friend list, refresh every time.
			Alog.i(TAG,"rc = "+msg.getHPara());
			// Hides the waiting view and shows the no-friend view whatever the result code.
			setWaitingandNofriend(false,true);
			if (msg.getHPara() != 0) {
				Alog.e(TAG, "fail to get friend list err is:"
						+ AndroidUtil
								.getRemoteErrStr(msg.getHPara()));	
			} else {
				//msg.getData() is  List<FriendInfo>
				Inst.Instance().mInstConfig.mlistFriends = (List<FriendInfo>)msg.getData();
				updateWBlist();
				RefreshList();
			}
		}
		
	}
		
	/**
	 * Draws the list selected by iReceiveValue directly from wList or bList, one friend email per
	 * row.
	 */
	private class EfficientAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
			
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			Alog.i("setting friend" , "getCount");
			int count = 0;
			
			// With white [a, b] and iReceiveValue 0 the count is 2; any value other than 0 or 1
			// gives 0.
			switch(iReceiveValue){
			
	           case 0: //white list
	    	      count = wList.size();
	    	      Alog.i("info", "white getcount="+count);
	    	      break;
	           case 1: //black list
	    	      count = bList.size();
	    	      Alog.i("info", "black getcount="+count);
		          break;
	           default:
	    	      break;
			}
				
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the FriendInfo.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			Alog.i("setting friend" , "enter Getview");
			
			FriendInfo friendinfos = new FriendInfo();
			ViewsHolder holder;
			// A recycled row reuses the holder stored in its tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.list_item_white_black, null);
				
				holder = new ViewsHolder();
				holder.tvSettingDesc	= (TextView) convertView.findViewById(R.id.list_friend);
				convertView.setTag(holder);
			} else {
				holder = (ViewsHolder) convertView.getTag();
			}

			
			Alog.i("info", "iReceiveValue"+iReceiveValue);
			
			switch(iReceiveValue){
		      
	        case 0: //white list
		     	friendinfos = wList.get(position);
		     	holder.tvSettingDesc.setText(friendinfos.memail);  
		     	break;   	  
		    case 1: //black list
		     	friendinfos = bList.get(position);
		     	holder.tvSettingDesc.setText(friendinfos.memail);
		     	break;	
		    default:
		     	break;
			}
			
			return convertView;	
		} 
		
		class ViewsHolder 
		{
			TextView	tvSettingDesc;
		}
	}

}
