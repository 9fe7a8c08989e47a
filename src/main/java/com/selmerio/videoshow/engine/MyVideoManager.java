/*
 * Singleton manager for the user's own videos: it builds on BaseVideoManager, registers itself as
 * the database callback, and turns database events and its own operations into messages dispatched
 * through AppEngine.mMsgPump. Search hits arrive through onSearched, which gives each one the next
 * sequence number. Sharing is handed to OutBoxVideoManager, whose task is also kept in this
 * manager's share map, and tasks that can be removed are dropped in onProcessTask.
 */
package com.selmerio.videoshow.engine;

import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.content.MyVideoDBManager;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.interfaces.IDBManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.interfaces.IVideoCallback;
import com.selmerio.videoshow.interfaces.MTask;
import com.selmerio.videoshow.log.Alog;

public class MyVideoManager extends BaseVideoManager implements IVideoCallback{

	public final static String TAG = Alog.registerMod("MyVideoManager");
	
	protected static MyVideoManager mInstance = null;
	
	public static MyVideoManager Instance()
	{
		// The database manager and callback key are set right after construction, before the
		// instance is returned.
		if(mInstance == null)
		{
			mInstance = new MyVideoManager();
			mInstance.dbManager = MyVideoDBManager.createDBManager("Android");
			mInstance.mstrCallbackKey = mInstance.dbManager.registerCallback(mInstance);
		}
		return mInstance;
	}
	

	
	@Override
	public IDBManager getDBManager()
	{
		return mInstance.dbManager;
	}
	
	@Override
	public void onRemoved(String strKey)
	{
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_REMOVE_MYVIDEO,
				0, 0, 0));
	}
	
	@Override
	public void onInserted(String strKey)
	{
	}
	@Override
	public void onSearched(int iSearchId, int index, boolean bCompleted)
	{
		
		if(!bCompleted)
		{
			// Each hit gets the next sequence, e.g. the third hit of a search gets seq 2 and the
			// message carries count 3 as high, seq 2 as low and as data.
			Integer iSeq = miVideoIndex++;
			mhmpVideos.put(iSeq, index);
			
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SEARCH_MYVIDEO,
					getCount(), iSeq, iSeq));
		}
		else
		{
			// The completion message carries only the final count.
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SEARCH_MYVIDEO_COMPLETED,
					getCount(), 0, null));
		}
	}
	@Override
	public void onTaskChecked(VideoNode videoNode, ITask.TASK_TYPE taskType, String user)
	{
	}
	@Override
	public void onThumbnailPrepared(int index)
	{
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_THUMBNAIL_COMPLETED,
				index, 0, 0));
	}
	
	@Override
	public int search(String strKeyword, int iFilter)
	{
		// The start message goes out with the old count, before the base search clears the map.
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_START_SEARCH_MYVIDEO,
				getCount(), 0, null));
		
		super.search(strKeyword, iFilter);

		return 0;
	}
	
	@Override
	public int insert(VideoNode videoNode)
	{
		int iRes = super.insert(videoNode);
		// A database index is mapped to a new sequence and the sequence is returned, e.g. index 17
		// added after two rows returns 2; a negative result is passed through unchanged.
		if(iRes >= 0)
		{
			Integer iSeq = miVideoIndex++;
			mhmpVideos.put(iSeq, iRes);
			
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_INSERT_MYVIDEO,
					getCount(), iSeq, iSeq));
			iRes = iSeq;
		}
		
		return iRes;
	}
	
	@Override
	public int update(int index, VideoNode videoNode)
	{
		// The database result is ignored; the update message is sent and 0 returned either way.
		super.update(index, videoNode);
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_MYVIDEO,
				0, 0, 0));
		return 0;
	}
	
	@Override
	public void prepareThumbnail(int index)
	{
		dbManager.prepareThumbnail(index);
	}




	@Override
	public int cancelTask(ITask task)
	{
		// Shares are started by OutBoxVideoManager, so the task is also removed from its maps.
		OutBoxVideoManager.Instance().removeTask(task);
		super.cancelTask(task);
		
		return 0;
	}

	
	@Override
	public ITask share(VideoNode videoNode, String strFriends, boolean bReShare)
	{
		ITask tskShare = null;
		if(videoNode != null)
		{
			VideoNode cpNode = new VideoNode(videoNode);
			// Records this video as the share source, "myvideo:" plus its id, which a reshare
			// later parses back.
			cpNode.mstrShareSrc = "myvideo:" + videoNode.miId;
			if(!bReShare)
			{
				// First share: the copy is added to the outbox, the outbox starts the share, and
				// that task is also stored here under this video's id.
				OutBoxVideoManager.Instance().insert(cpNode);
				tskShare = OutBoxVideoManager.Instance().share(cpNode, strFriends, bReShare);
				insertTask(AndroidUtil.getTaskMapKey(videoNode.miId), tskShare, ITask.TASK_TYPE.SHARE);
				tskShare.registerTaskCallback(this);
			}
			else
			{
				// Reshare: the given node is treated as an outbox entry; status and flag are set
				// before the outbox update, and the id after the myvideo: prefix keys the task
				// here.
				videoNode.miStatus = 192;
				videoNode.miFlag = 0;
				OutBoxVideoManager.Instance().update(videoNode.miId, videoNode);
				if(videoNode.mstrShareSrc != null)
				{
					final String strMyVideoKey = "myvideo:";
					String strMyVideoId = videoNode.mstrShareSrc.substring(strMyVideoKey.length());
					// Integer.valueOf throws NumberFormatException if the text after the prefix is
					// not a number.
					cpNode.miId = Integer.valueOf(strMyVideoId);
					tskShare = OutBoxVideoManager.Instance().share(videoNode, strFriends, bReShare);
					insertTask(AndroidUtil.getTaskMapKey(cpNode.miId), tskShare, ITask.TASK_TYPE.SHARE);
					tskShare.registerTaskCallback(this);
				}
				else
				{
					Alog.e(TAG, "reShare error, Share src is null");
				}
			}
			
			AppEngine.mTaskEngine.insertTask(tskShare);
			AppEngine.mTaskEngine.startTask(tskShare);
			Alog.i(TAG, "share " + videoNode.miId);
		}
		return tskShare;
	}


	@Override
	public int revertTask(ITask.TASK_TYPE ttType)
	{
		return 0;
	}
	@Override
	public void onProcessTask(ITask task, ITaskCallback.TASKRESULT result, int percent, int errCode)
	{
		// Only tasks MTask reports as removable are dropped from the maps and announced, with
		// errCode as high, percent as low and the result as data.
		if(MTask.isTaskCanbeRemoved(task))
		{
			removeTask(task);
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_MYVIDEO_TASK, errCode, percent, result));
		}
	}

	@Override
	public int doubleDownloadCheck(String url)
	{
		return 0;
	}
}
