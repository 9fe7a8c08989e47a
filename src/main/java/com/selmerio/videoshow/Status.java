/*
 * Lists the outbox (shared) videos and the state of their share uploads. The activity does not
 * hold the rows itself: the row count comes from messages that the message pump delivers to onMsg,
 * and each row is fetched by position from OutBoxVideoManager when the adapter draws it. Upload
 * progress is read from the SHARE task found for each node. onCreate must register with the pump
 * before it starts the search, because the search results arrive only as messages. The context
 * menu deletes an entry or shares it again. onDestroy unregisters from the pump and releases the
 * manager's data.
 */
package com.selmerio.videoshow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.engine.MyVideoManager;
import com.selmerio.videoshow.engine.OutBoxVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.SharesImp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *@Description status list of outbox (shared) videos
 */
public class Status extends ExtendActivitys.List  implements IMsgCallback, HttpThumbnailViewDispRunnable.IDispThumbnail
{
    int miCreateType;
    private static final String TAG = Alog.registerMod("Status");
    
    /**
     * Created in onCreate and set to null in onDestroy. onMsg dereferences it, so messages must
     * stop arriving before it is cleared.
     */
    public volatile EfficientAdapter mAdapter = null;
    
    /**
     * Key returned by registerMsgCallback. It is the only handle onDestroy has to unregister this
     * activity.
     */
    private String mstrMsgCallbackKey;

    /**
     * Row count taken from the HPara of the last search or insert message. getCount returns it, so
     * the list length follows the messages rather than asking the manager. It is 0 until the first
     * message arrives.
     */
    private int miCount = 0;
    
    ImageView mivEmptyView;
    TextView mtvEmptyView;
    
    /**
     * Created together with the activity, so posted runnables run on that thread. onDestroy sets
     * it to null, after which both dispThumbnail overloads do nothing.
     */
    Handler mDispThumbnail = new Handler();

	/**
	 * HttpThumbnailView calls this on the IDispThumbnail it was given in getView. The bitmap is
	 * wrapped in a runnable and posted, so the view is changed on the handler's thread rather than
	 * on the caller's.
	 */
	public void dispThumbnail(HttpThumbnailView v, Bitmap bp) 
	{
	    if (null != mDispThumbnail)
	    {
	        HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v, bp);
	        mDispThumbnail.post(r);
	    }

	}

	/**
	 * Same as the bitmap overload, but hands the view a URI string to display.
	 */
	public void dispThumbnail(HttpThumbnailView v, String strURI)
	{
        if (null != mDispThumbnail)
        {
            HttpThumbnailViewDispRunnable r = new HttpThumbnailViewDispRunnable(v, strURI);
            mDispThumbnail.post(r);
        }

	}
	
    /**
     * Toggles only the icon and text inside rl_empty. The ListView itself decides whether rl_empty
     * is shown, which happens whenever the adapter count is 0. These children stay hidden until a
     * finished search reports no rows, so the empty message does not appear while a search is
     * still running.
     */
    private void setEmptyView(boolean bVisible)
    {
        if (bVisible)
        {
            mivEmptyView.setVisibility(View.VISIBLE);
            mtvEmptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            mivEmptyView.setVisibility(View.INVISIBLE);
            mtvEmptyView.setVisibility(View.INVISIBLE);
        }
    }


    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.status_page);
        
        TextView tv = (TextView)findViewById(R.id.left_text);
        tv.setText(R.string.menu_op_status);
        
        // The adapter is created before the pump registration below, so it already exists when the
        // first onMsg arrives.
        setListAdapter(mAdapter = new EfficientAdapter(this));
        
        
        mivEmptyView = (ImageView)findViewById(R.id.iv_empty);
        mtvEmptyView = (TextView)findViewById(R.id.tv_empty);
        
        // miCount starts at 0, so rl_empty is the visible view until a message reports rows.
        getListView().setEmptyView(findViewById(R.id.rl_empty));
        
        setEmptyView(false);
        
        registerForContextMenu(getListView());
              
        Alog.i(TAG, "onCreate");
        
       
        // Creates a pump when none exists yet, so the registration below has something to register
        // with.
        if (null == AppEngine.mMsgPump)
        {
            Alog.e(TAG, "AppEngine.mMsgPump is null");
            AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
        }

        mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);
        
        // Starts the outbox search. Its progress and result come back through onMsg as
        // TYPE_START_SEARCH_OUTBOX and TYPE_SEARCH_OUTBOX_COMPLETED, which set miCount and refresh
        // the list.
        OutBoxVideoManager.Instance().search(null, -1);
        
        registerForContextMenu(getListView());

    }
    
    @Override
    protected void onDestroy()
    {
        // Unregistering first stops onMsg calls from reaching the adapter that is set to null two
        // lines below.
        AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey); 
        setListAdapter(null);
        mAdapter = null;
        mDispThumbnail = null;
        // Drops the manager's outbox data. The next onCreate rebuilds it with a fresh search.
        OutBoxVideoManager.Instance().releaseData();
        super.onDestroy();

    }

    /**
     * Dispatches on message type, with HPara as the payload. For the search and insert messages,
     * HPara is the new row count. For example, a completed search with HPara 0 shows the empty
     * icon and text, and one with HPara 3 shows three rows. A task update only redraws, so getView
     * reads the current percentages again. A removal starts a new search, and that search's
     * completion message sets the new count.
     */
    public void onMsg(IMsg msg)
    {
    	// A search is starting: hide the empty parts and take the count reported so far.
    	if(msg.getTye()==IMsg.TYPE.TYPE_START_SEARCH_OUTBOX)
    	{
            setEmptyView(false);
    		miCount = msg.getHPara();
    		mAdapter.notifyDataSetChanged();
    		
    	}
    	else if(msg.getTye()==IMsg.TYPE.TYPE_SEARCH_OUTBOX_COMPLETED||msg.getTye()==IMsg.TYPE.TYPE_INSERT_OUTBOX)
    	{
    		miCount = msg.getHPara();
    		
            if(miCount<=0)
            {
                setEmptyView(true);
            }
            else
            {
                setEmptyView(false);
            }
            
    		// Forces getView to run again for every visible row with the new miCount.
    		mAdapter.notifyDataSetChanged();
    		
    	}
    	else if(msg.getTye()==IMsg.TYPE.TYPE_UPDATE_OUTBOX_TASK)
    	{
    	    Alog.i(TAG, "onmsg "+msg.getTye());
    		// 1550: sdcard space is full
    		if(msg.getHPara()==1550)
    		{
    		    Toast.makeText(this, getString(R.string.str_share_space_full), Toast.LENGTH_SHORT).show();;
    		}
            mAdapter.notifyDataSetChanged();
    	}
    	else if(msg.getTye()==IMsg.TYPE.TYPE_REMOVE_OUTBOXVIDEO)
    	{
    		OutBoxVideoManager.Instance().search(null, -1);
    	}
    	
    }
    
    /**
     * mAcmi.position is the list position, which getView also uses as the manager's node index, so
     * the same node is addressed here.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item)
    {
    	AdapterView.AdapterContextMenuInfo mAcmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	int iId = item.getItemId();
    	switch (iId)
    	{
    	case Global.OutBoxMenuIdofGroup.Delete:
		{
			VideoNode n = OutBoxVideoManager.Instance().getNode(mAcmi.position);
			
			if(n==null)
			{
				Alog.e(TAG, "this node is null");
				break;
			}
			
			// A node with a live SHARE task has its upload cancelled instead of being removed.
			// Only a node without a task is removed by position.
			ITask task = OutBoxVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(n.miId), ITask.TASK_TYPE.SHARE);
			if(task!=null)
			{
				OutBoxVideoManager.Instance().cancelTask(task);
			}
			else
			{
				OutBoxVideoManager.Instance().remove(mAcmi.position);
			}
		}
    		
    		break;
    		
    	case Global.OutBoxMenuIdofGroup.ReUpload:
    	{
			// Reshare works on the outbox node. The null check leaves the switch without sharing
			// and still returns true.
			VideoNode n = OutBoxVideoManager.Instance().getNode(mAcmi.position);
			
			if(n==null)
			{
				Alog.e(TAG, "this node is null");
				break;
			}
			
		    // Only the copy's id is changed, so the thumbnail lookup below uses the source video's
		    // id while n keeps its outbox id for the share call.
		    VideoNode cpNode = new VideoNode(n);
		    
            String schema="myvideo:";
            // mstrShareSrc is expected to look like "myvideo:42": the 8-character prefix is cut
            // off and "42" is parsed to 42. A suffix that is not a decimal integer makes
            // Integer.valueOf throw NumberFormatException, and a string shorter than the prefix
            // makes substring throw.
            String pos = n.mstrShareSrc.substring(schema.length());
            
            cpNode.miId = Integer.valueOf(pos);
            Bitmap bm = AndroidUtil.getVideoThumbnail(cpNode,true);
            
            // When no thumbnail exists and the sdcard is available, the bundled default_tn image
            // is copied to a temp JPEG named after the current milliseconds, and that path is
            // stored on n so the share carries a thumbnail.
            if(bm==null)
            {
                
                if(Inst.Instance().mInstConfig.mbSdcardAvailable)
                {
                    // no thumbnail available: copy the default one to a temp file
                    Resources res=getResources();  
                    InputStream is = res.openRawResource(R.drawable.default_tn);
                    String path = Global.APP_DATA_PATH+"temp/";
                    String filename = path+Long.toString(System.currentTimeMillis()) + ".jpg";
                    
                    File df = new File(path);
                    if(false == df.exists())
                    {
                        if(false == df.mkdirs())
                        {
                            Alog.e(TAG, "can not make dir:"+path);
                            // If the temp directory cannot be created, the handler returns false
                            // without sharing.
                            return false;
                        }
                    }
                    
                    File fd = new File(filename);                
                    byte[] buf = new byte[1024];
                    try
                    {
                        fd.createNewFile();
                    
                        BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream (fd));
                    
                    
                        // Copies the resource in 1024-byte chunks until read returns -1 at the end
                        // of the stream.
                        while(true)
                        {
                            int len = is.read(buf, 0, buf.length);                        
                            if(len<0)
                            {
                                break;
                            }
                    
                            bufferedOutput.write(buf, 0, len);
                        }
                        bufferedOutput.close();
                        is.close();
                    } 
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    n.mstrThumbPath = filename;
                }
            }
			// Shares the original node again, with its recorded recipients in mstrSentTo and any
			// temp thumbnail path set above.
			MyVideoManager.Instance().share(n, n.mstrSentTo, true);
    	}
    		break;

    	default:
    		// Menu ids this class does not handle go to the base class, which decides the return
    		// value.
    		return super.onContextItemSelected(item);
		
    	}
    	
    	return true;
    }
    
    /**
     * Delete is always offered. Reshare is added only when no SHARE task is live for the node and
     * the node's status is not success. If the node lookup returns null, the menu holds just
     * Delete.
     */
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderTitle(R.string.str_dialog_options);
	    menu.add(0, Global.OutBoxMenuIdofGroup.Delete, 0, R.string.popmenu_delete);
	    
	    AdapterView.AdapterContextMenuInfo mAcmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    VideoNode n = OutBoxVideoManager.Instance().getNode(mAcmi.position);
	    if(n == null)
	    {
	        return;
	    }
	    ITask task = OutBoxVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(n.miId), ITask.TASK_TYPE.SHARE);
	    if(task==null&&!SharesImp.isStatusSuccess(n.miStatus))
	    {
	        menu.add(1, Global.OutBoxMenuIdofGroup.ReUpload, 0, R.string.popmenu_reshare);
	    }	        

    }
    
    /**
     * Does not own any data. getCount comes from miCount, and each row is read from
     * OutBoxVideoManager by position on every getView call.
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
         * The number of items in the list is the outbox count last reported.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount()
        {
            // The count last reported by onMsg, not the size of the manager's node list.
            return miCount;
        }

        /**
         * Returns the position itself; the node is looked up in getView.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position)
        {
            // Returns the position itself, boxed as an Integer.
            return position;
        }

        /**
         * Use the position as a unique id.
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
                // Inflated without a parent. The children are then reset to blank or hidden, so a
                // new row shows nothing until it is bound below.
                convertView = mInflater.inflate(R.layout.status_page_list_item, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.ivThumbnail = (HttpThumbnailView)convertView.findViewById(R.id.icon);
                holder.ivThumbnail.setVisibility(View.INVISIBLE);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvName.setText("");
                holder.tvSendto = (TextView) convertView.findViewById(R.id.tv_sendto);
                holder.tvSendto.setText("");
                holder.tvPercent = (TextView) convertView.findViewById(R.id.tv_percent);
                holder.tvPercent.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.white));
                holder.tvPercent.setText("");
                holder.ivBlack = (ImageView) convertView.findViewById(R.id.iv_black);
                holder.ivBlack.setVisibility(View.INVISIBLE);
                holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
                holder.tvStatus.setVisibility(View.INVISIBLE);
                holder.tvDuration = (TextView) convertView.findViewById(R.id.tv_duration);
                holder.tvDuration.setText("");
                
                
                convertView.setTag(holder);
                
            }
            else
            {
                // A recycled row keeps its previous content. Every field is overwritten below only
                // when a node exists for the position.
                holder = (ViewHolder) convertView.getTag();
            }


            // May return null, in which case the row is returned unchanged.
            VideoNode n = OutBoxVideoManager.Instance().getNode(position);
            
            // Bind the data efficiently with the holder.
            if (null != n)
            {
            	holder.tvName.setText(n.mstrTitle);
            	holder.tvSendto.setText(n.mstrSentTo);
                holder.tvDuration.setText(Global.StringFromTime((int)n.mlDuration));
                
                
               // Uses the same task key and SHARE type as the context menu, so both agree on
               // whether an upload is running.
               ITask task = OutBoxVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(n.miId),ITask.TASK_TYPE.SHARE);

               // With a live task: 100 or more shows "succeed", exactly 0 shows "pending", and
               // anything in between shows "failed" if the node status is an error. Otherwise it
               // shows the percentage over the dark overlay; for example, 37 is shown as "37%".
               if(task!=null)
               {
                   if(task.getPercent()>=100)
                   {
                       holder.tvPercent.setVisibility(View.INVISIBLE);
                       holder.ivBlack.setVisibility(View.INVISIBLE);
                       
                       holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.durationtext));
                       holder.tvStatus.setText(R.string.str_share_succeed);
                       holder.tvStatus.setVisibility(View.VISIBLE);
                   }
                   else if(task.getPercent()==0)
                   {
                       holder.tvStatus.setText(R.string.str_download_pending);
                       holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.green));
                       holder.tvStatus.setVisibility(View.VISIBLE);
                       holder.tvPercent.setVisibility(View.INVISIBLE);
                       holder.ivBlack.setVisibility(View.INVISIBLE);
                   }
                   else if(task.getPercent()>=100)
                   {
                       holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.durationtext));
                       holder.tvStatus.setText(R.string.str_share_succeed);
                       holder.tvStatus.setVisibility(View.VISIBLE);   
                       holder.tvPercent.setVisibility(View.INVISIBLE);
                       holder.ivBlack.setVisibility(View.INVISIBLE);
                   }
                   else
                   {
                       if(SharesImp.isStatusError(n.miStatus))
                       {
                           holder.tvStatus.setText(R.string.str_download_failed);
                           holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.red));
                           holder.tvStatus.setVisibility(View.VISIBLE);
                           holder.tvPercent.setVisibility(View.INVISIBLE);
                           holder.ivBlack.setVisibility(View.INVISIBLE);
                       }
                       else
                       {
                           // String.format with %d gives the plain integer, and the percent sign
                           // is appended after it.
                           holder.tvPercent.setText(String.format("%d", task.getPercent())+"%");
                           holder.tvPercent.setVisibility(View.VISIBLE);
                           holder.ivBlack.setVisibility(View.VISIBLE);
                           holder.tvStatus.setVisibility(View.INVISIBLE);
                       }

                   }
                   
                   
               }
               else 
               {
                   if(SharesImp.isStatusSuccess(n.miStatus))
                   {
                       holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.durationtext));
                       holder.tvStatus.setText(R.string.str_share_succeed);
                   }
                   else
                   {
                       holder.tvStatus.setText(R.string.str_download_failed);
                       holder.tvStatus.setTextColor(Inst.Instance().mInstConfig.mApplication.getResources().getColor(R.color.red));
                   }

                   holder.tvStatus.setVisibility(View.VISIBLE);
                   holder.tvPercent.setVisibility(View.INVISIBLE);
                   holder.ivBlack.setVisibility(View.INVISIBLE);
               }

                // The source key is the row position, for example "outbox::2". This activity is
                // passed as the IDispThumbnail that receives the loaded image through
                // dispThumbnail.
                holder.ivThumbnail.setBpSource("outbox::"+position,Status.this);
                holder.ivThumbnail.setVisibility(View.VISIBLE);
                
     

            }

            return convertView;
        }

        /**
         * Stored as the row view's tag, so recycled rows skip the findViewById lookups.
         */
        class ViewHolder
        {
        	HttpThumbnailView ivThumbnail;
    		TextView tvName;
    		TextView tvSendto;
    		TextView tvPercent;
    		ImageView ivBlack;
    		TextView tvStatus;
    		TextView tvDuration;
        }
    }

 
}
