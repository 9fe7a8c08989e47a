/*
 * Shared video-manager logic that starts share, download and publish tasks, keeps each task in a
 * per-type map keyed by video id, and forwards list operations to a database manager. Subclasses
 * fill mhmpVideos, which maps a display sequence number to a database index; getNode, remove and
 * getCount all read that map. Tasks are inserted into AppEngine.mTaskEngine, so an AppEngine must
 * be built first, and this manager registers itself as each task's callback. dbManager must be set
 * by a subclass before any database method runs.
 */
package com.selmerio.videoshow.engine;

import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.interfaces.IDBManager;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.interfaces.IVideoManager;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.Downloader;
import com.selmerio.videoshow.sns.Publisher;
import com.selmerio.videoshow.sns.Sharer;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class BaseVideoManager implements IVideoManager, ITaskCallback
{
	public final static String TAG = Alog.registerMod("BaseVideoManager");
	
	protected IDBManager dbManager;
	/**
	 * Next sequence number a subclass hands out when it adds a row to mhmpVideos; search resets it
	 * to 0.
	 */
	protected int miVideoIndex = 0;
	/**
	 * Display sequence to database index; getCount is the size of this map, not of the database.
	 */
	protected HashMap<Integer, Integer> mhmpVideos = new HashMap<Integer, Integer>();
	protected HashMap<String, ITask> mhmpDownloadTasks = new HashMap<String, ITask>();		//任务  <VideoId, Task>
	protected HashMap<String, ITask> mhmpShareTasks = new HashMap<String, ITask>();			//任务  <VideoId, Task>
	protected HashMap<String, ITask> mhmpPublishTasks = new HashMap<String, ITask>();
	protected String mstrCallbackKey;
	/**
	 * Shared static counter, so each search call gets a new id, e.g. the first search gets 0 and
	 * the next gets 1, across every instance.
	 */
	private static int s_iSearchIdBase = 0;
	protected volatile int miSearchId = 0;
	
	protected BaseVideoManager()
	{
	}
	
	@Override
	public ITask share(VideoNode videoNode, String strFriends, boolean bReShare)
	{
		Sharer sh = Sharer.createSharer("Android");
		VideoNode cpNode = new VideoNode(videoNode);
		sh.setVideoNode(cpNode);
		sh.setFriends(strFriends);
		// Keyed by the video id, so sharing the same video again replaces the map entry; the
		// earlier task is not stopped here.
		insertTask(AndroidUtil.getTaskMapKey(videoNode.miId), sh, ITask.TASK_TYPE.SHARE);
		sh.registerTaskCallback(this);
		
		// The task is inserted into the engine before it is started.
		AppEngine.mTaskEngine.insertTask(sh);
		AppEngine.mTaskEngine.startTask(sh);
		
		return sh;
	}
	
	@Override
	public ITask download(VideoNode videoNode)
	{
		Downloader dl = null;
		if(videoNode != null)
		{
			VideoNode cpNode = new VideoNode(videoNode);
			dl = Downloader.createDownloader("Android");
			dl.setVideoNode(cpNode);
			insertTask(AndroidUtil.getTaskMapKey(videoNode.miId), dl, ITask.TASK_TYPE.DOWNLOAD);
			dl.registerTaskCallback(this);
			
			AppEngine.mTaskEngine.insertTask(dl);
			AppEngine.mTaskEngine.startTask(dl);
			
			Alog.i(TAG, "download");
		}
		return dl;
	}
	
	/**
	 * Stops and removes the task in the engine only; its entry stays in the task maps. Always
	 * returns 0.
	 */
	@Override
	public int cancelTask(ITask task)
	{
		int iRet = 0;
		
		AppEngine.mTaskEngine.stopTask(task);
		AppEngine.mTaskEngine.removeTask(task);
		Alog.i(TAG, "cancel task");
		return iRet;
	}
	
	@Override
	public int insert(VideoNode videoNode)
	{
		// A null node gives -1; otherwise the database manager's result is returned as is.
		int iRes = -1;
		if(videoNode != null)
		{
			iRes = dbManager.insertNode(videoNode);
		}
		return iRes;
	}
	@Override
	public int rename(int index, String strNewName)
	{
		return 0;
	}
	@Override
	public int update(int index, VideoNode videoNode)
	{
		return dbManager.updateNode(index, videoNode);
	}
	
	@Override
	public int getCount()
	{
		return mhmpVideos.size();
	}
	
	@Override
	public ITask[] getTasks(ITask.TASK_TYPE tskType)
	{
		ITask[] tsks = null;
		
		HashMap<String, ITask> hmpTasks = getTaskMapByType(tskType);
		// Returns null, not an empty array, when the type has no map or its map is empty.
		if(hmpTasks == null || hmpTasks.size() <= 0) return tsks;
		
		tsks = new ITask[hmpTasks.size()];
		int i = 0;
		Iterator<Map.Entry<String, ITask>> iter = hmpTasks.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, ITask> entry = iter.next();
			tsks[i++] = entry.getValue();
		}
		
		return tsks;
	}
	
	@Override
	public ITask getTask(String key, ITask.TASK_TYPE tskType)
	{
		ITask tsk = null;
		
		HashMap<String, ITask> hmpTasks = getTaskMapByType(tskType);
		if(hmpTasks != null)
		{
			tsk = hmpTasks.get(key);
		}
		
		return tsk;
	}
	
	@Override
	public VideoNode getNode(int seq)
	{
		VideoNode node = null;
		
		// seq is a display sequence and is turned into a database index first; an unknown seq
		// returns null.
		Integer index = mhmpVideos.get(seq);
		if(index != null)
		{
			node = dbManager.getNode(index);
		}
		else
		{
			Alog.e(TAG, "failed to getnode");
		}
		return node;
	}
	@Override
	public int search(String strKeyword, int iFilter)
	{
		// Clearing the map drops every row of an earlier search; hits for the new id arrive later
		// through the subclass callback.
		miVideoIndex = 0;
		mhmpVideos.clear();
		miSearchId = s_iSearchIdBase++;
		dbManager.search(miSearchId, strKeyword, iFilter);
		return 0;
	}
	
	@Override
	public int remove(int seq)
	{
		// The thumbnail and video files are deleted whenever the node is found, before the
		// database row is removed.
		VideoNode node = getNode(seq);
		if(node != null)
		{
			if(node.mstrThumbPath != null)
			{
				File f = new File(node.mstrThumbPath);
				if(f.exists())
					f.delete();
			}
			if(node.mstrPath != null)
			{
				File fv = new File(node.mstrPath);
				if(fv.exists())
					fv.delete();
			}
		}
		Integer index = mhmpVideos.get(seq);
		// The entry is dropped even if unknown, and later sequences are not renumbered: after
		// removing 1 from {0,1,2}, seq 2 still points to its old index.
		mhmpVideos.remove(seq);
		if(index != null)
		{
			dbManager.removeNode(index);
		}
		else
		{
			Alog.e(TAG, "failed remove");
			return -1;
		}
		
		return 0;
	}
	@Override
	public ITask publish(VideoNode videoNode, int iSns)
	{
		Publisher pl = null;
		if(videoNode != null)
		{
			pl = Publisher.createPublisher("Android");
			// The publisher is given only the video id, not a node copy as share and download do.
			pl.setVideoId(videoNode.miId);
			insertTask(AndroidUtil.getTaskMapKey(videoNode.miId), pl, ITask.TASK_TYPE.PUBLISH);
			pl.registerTaskCallback(this);
			AppEngine.mTaskEngine.insertTask(pl);
			AppEngine.mTaskEngine.startTask(pl);
		}
		return pl;
	}
	
	/**
	 * Any type other than download, share or publish gives null, which callers treat as nothing to
	 * do.
	 */
	protected HashMap<String, ITask> getTaskMapByType(ITask.TASK_TYPE tskType)
	{
		
		HashMap<String, ITask> hmpTasks = null;
		if(tskType == ITask.TASK_TYPE.DOWNLOAD)
		{
			hmpTasks = mhmpDownloadTasks;
		}
		else if(tskType == ITask.TASK_TYPE.SHARE)
		{
			hmpTasks = mhmpShareTasks;
		}
		else if(tskType == ITask.TASK_TYPE.PUBLISH)
		{
			hmpTasks = mhmpPublishTasks;
		}
		return hmpTasks;
	}
	
	/*协议加入*/
	protected int insertTask(String key, ITask tsk, ITask.TASK_TYPE tskType)
	{
		int iRet = 0;
		
		HashMap<String, ITask> hmpTasks = getTaskMapByType(tskType);
		
		if(hmpTasks == null)
		{
			return iRet;
		}
		
		// An existing entry under the same key is replaced by the new task.
		if(!hmpTasks.containsKey(key))
		{
			hmpTasks.put(key, tsk);
		}
		else
		{
			hmpTasks.remove(key);
			hmpTasks.put(key, tsk);
		}
		
		Alog.i(TAG, "insert task" + tsk.getTaskId());
		return iRet;
	}
	
	/*协议删除, 返回Key*/
	protected String removeTask(ITask tsk)
	{
		String strKey = null;
		
		HashMap<String, ITask> hmpTasks = getTaskMapByType(tsk.getType());
		if(hmpTasks == null) return strKey;
		
		//如果使用mhmpDownloadTasks.remove(tsk)下载失败会出问题的，这里不该是这样的，应该从mhmpDownloadTasks删除，更合理；
		//所以直接mhmpDownloadTasks.remove(tsk);对下载任务来说肯定会移除不了的
		int iTaskId = tsk.getTaskId();
		Alog.i(TAG, "remove task" + tsk.getTaskId());
		// Matches by task id rather than by key, removes only the first match and returns its key,
		// or null when no task matches.
		Iterator<Map.Entry<String, ITask>> iter = hmpTasks.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry<String, ITask> entry = iter.next();
			if(entry.getValue().getTaskId() == iTaskId)
			{
				Alog.i(TAG, "==remove task id:" + iTaskId);
				strKey = entry.getKey();
				iter.remove();
				break;
			}
		}
		
		return strKey;
	}
	
	
	public IDBManager getDBManager()
	{
		return dbManager;
	}
	@Override
	public void releaseData()
	{
		dbManager.releaseData();
	}
}
