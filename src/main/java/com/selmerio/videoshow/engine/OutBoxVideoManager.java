/*
 * Manages the outbox, meaning the shared videos stored in OutBoxDBManager, and the share tasks
 * that upload them. As in the other managers, mhmpVideos maps list positions to DB row ids and is
 * filled by insert and onSearched. share and onTaskChecked build Sharer tasks on copies of nodes
 * and register this manager as their callback. onProcessTask then writes the share status and byte
 * count back to the DB and sends outbox messages. Cancelling a task also removes it from
 * MyVideoManager, which can hold the same Sharer.
 */
package com.selmerio.videoshow.engine;

import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.content.OutBoxDBManager;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.interfaces.IDBManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.interfaces.IVideoCallback;
import com.selmerio.videoshow.interfaces.MTask;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.Sharer;

import java.util.Iterator;

public  class OutBoxVideoManager extends BaseVideoManager implements IVideoCallback{
	public static final String TAG = Alog.registerMod("OutBoxVideoManager");

	protected static OutBoxVideoManager mInstance = null;

	/**
	 * Lazily creates the single instance, attaches its DB manager and registers it as that
	 * manager's callback.
	 */
	public static OutBoxVideoManager Instance(){
		if ( null == mInstance  ){
			mInstance = new OutBoxVideoManager();
			mInstance.dbManager = OutBoxDBManager.createDBManager("Android");
			mInstance.mstrCallbackKey = mInstance.dbManager.registerCallback(mInstance);
		} 
		return mInstance;
	}
	
	@Override
	public IDBManager getDBManager(){
		return mInstance.dbManager;
	}

	@Override
	public void onInserted(String strKey){
		
	};
	
	@Override
	public void onRemoved(String strKey){
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_REMOVE_OUTBOXVIDEO,0,0,Integer.valueOf(0)));
	};

	@Override
	public void onSearched(int iSearchId,int index,boolean bCompleted){
		// Every search result is accepted with no search-id check, appended at the next position
		// and announced one by one.
		if(!bCompleted){
			Integer key =  miVideoIndex++;
			mhmpVideos.put(key, index);
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SEARCH_OUTBOX,getCount(),key,key));
		}else{
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SEARCH_OUTBOX_COMPLETED,getCount(),0,null));
		}
	};

	@Override
	public int search(String strKeyword,int filter){
		// The start message goes out before the base search, so listeners see it before any
		// onSearched result.
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_START_SEARCH_OUTBOX, 0, 0, null));
		super.search(strKeyword,filter);
		return 0;
	}

	@Override
	protected String removeTask(ITask task){
		String key = super.removeTask(task);
		if(dbManager!=null &&key!=null){
			// Parses the text after the first '/' of the task key as the DB table id, so "x/12"
			// gives 12; the DB row is deleted along with the task.
			int index = Integer.valueOf(key.substring(key.indexOf('/')+1));
			Alog.i(TAG,"remove Task, index="+index);
			dbManager.removeNodebyTableId(index);
		}
		return key;
	}

	@Override
	public int cancelTask(ITask task){
		// Removes the task from the pool and the DB, cancels it through the base class, then drops
		// MyVideoManager's entry for the same task.
		removeTask(task);
		super.cancelTask(task);
		MyVideoManager.Instance().removeTask(task);
		return 0;
	}

	@Override
	public ITask share(VideoNode node,String friends,boolean reShare){
		Sharer sh = Sharer.createSharer("Android");
		VideoNode cpNode = new VideoNode(node);
		sh.setVideoNode(cpNode);
		sh.setFriends(friends);
		sh.setTaskUser(SettingConfig.Instance().getAccount());
		insertTask(AndroidUtil.getTaskMapKey(node.miId),sh,ITask.TASK_TYPE.SHARE);
		sh.registerTaskCallback(this);
		return sh;
	}

	@Override 
	public int insert(VideoNode node){
		// A negative result from the base insert is returned unchanged; otherwise the new DB index
		// is mapped to the next list position, and that position is returned.
		int iRes = super.insert(node);
		if(iRes>=0){
			Integer key =  miVideoIndex++;
			mhmpVideos.put(key, iRes);
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_INSERT_OUTBOX,getCount(),key,key));
			iRes = key;
		}
		return iRes;
	}
	
	@Override
	public int update(int index,VideoNode node){
		super.update(index, node);
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_OUTBOX,0,0,Integer.valueOf(0)));
		return 0;	
	}

	@Override
	public void onProcessTask(ITask task,ITaskCallback.TASKRESULT resultCode,int percent,int errCode)
	{
		Alog.d(TAG,"task percent:"+percent);
		if(MTask.isTaskCanbeRemoved(task)){
			// The own removeTask override would also delete the DB row, which this method still
			// has to update below.
			super.removeTask(task);//Use super.removeTask here, just remove from working pool.
		}
		if(resultCode==ITaskCallback.TASKRESULT.COMPLETE){
			VideoNode node = task.getVideoNode();
			node.miStatus = 200;//OK
			// Bytes done scale with the task's percent, for example 2000 total bytes at 100
			// percent gives 2000; on failure at 45 percent it gives 900.
			node.mlCurrent_bytes = node.mlTotal_bytes * task.getPercent() / 100;
			dbManager.updateNode(node.miId,node);
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SHAREVIDEO_MYVIDEO,errCode,percent,resultCode));
		}else if(resultCode==ITaskCallback.TASKRESULT.FAIL){
			VideoNode node = task.getVideoNode();
			node.miStatus = 491;
			node.mlCurrent_bytes = node.mlTotal_bytes * task.getPercent() / 100;
			dbManager.updateNode(node.miId,node);
		}else if(resultCode==ITaskCallback.TASKRESULT.CANCEL){
			
		}else if(resultCode==ITaskCallback.TASKRESULT.PROCESSING){
			// Progress is throttled to percents divisible by 7 (0, 7, 14 ...); every non-progress
			// result is always sent below, so a completed share sends two messages.
			if(percent % 7==0){
				AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_OUTBOX_TASK,errCode,percent,resultCode));
			}
		}
		if(resultCode!=ITaskCallback.TASKRESULT.PROCESSING){
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_OUTBOX_TASK,errCode,percent,resultCode));
		}
	}

	@Override
	public void onThumbnailPrepared(int pos) {
		
	}

	@Override
	public void prepareThumbnail(int pos) {
	}


	@Override
	public int revertTask(ITask.TASK_TYPE tskType) {
		// Only share tasks trigger a DB task check; other types do nothing.
		if(tskType==ITask.TASK_TYPE.SHARE){
			dbManager.checkDBTask();
		}
		return 0;
	}

	@Override
	public int doubleDownloadCheck(String url){
		return 0;
	}

	@Override
	public void onTaskChecked(VideoNode node, ITask.TASK_TYPE tskType, String user) {
		if(tskType==ITask.TASK_TYPE.SHARE){
			// Rebuilds a share only when none is already registered for this node, using the
			// node's stored recipients and the given user.
			ITask t = getTask(AndroidUtil.getTaskMapKey(node.miId),ITask.TASK_TYPE.SHARE);
			if(t==null){
				VideoNode cpNode = new VideoNode(node);
				Sharer sh = Sharer.createSharer("Android");
				sh.setVideoNode(cpNode);
				sh.setFriends(node.mstrSentTo);
				sh.setTaskUser(user);
				Alog.d(TAG, "revoke share to "+node.mstrSentTo);
				insertTask(AndroidUtil.getTaskMapKey(node.miId), sh, ITask.TASK_TYPE.SHARE);
				String pos;
				int idForLocal;
				// A source such as "myvideo:7" also registers the Sharer in MyVideoManager under
				// id 7, so both managers get its callbacks; the task then starts at once.
				if(node.mstrShareSrc!=null && node.mstrShareSrc.startsWith("myvideo:")){
					pos = node.mstrShareSrc.substring("myvideo:".length());
					idForLocal=Integer.parseInt(pos);
					MyVideoManager.Instance().insertTask(AndroidUtil.getTaskMapKey(idForLocal), sh, ITask.TASK_TYPE.SHARE);
					sh.registerTaskCallback(MyVideoManager.Instance());
				}
				sh.registerTaskCallback(this);
				sh.start();
			}else{
				Alog.d(TAG, "shareing");
			}
		}
	}
	
	public VideoNode VideoIsUploaded(String localpath){
		return dbManager.fileIsUploaded(localpath);
	};
	
	public int updateRemotePath(String localpath,String remotepath,String thumbnailuri){
		dbManager.updateRemotePath(localpath, remotepath, thumbnailuri);	
		return 0;	
	};
	
	public int updateFlag(int flag){
		dbManager.updateFlag(flag);	
		return 0;	
	};

	@Override
	public int remove(int index){		
		// The position is always dropped from the map; -1 is returned when it had no DB row.
		Integer key = mhmpVideos.get(index);
		mhmpVideos.remove(index);
		int iRes = -1;
		if(key != null){
			dbManager.removeNode(key);
			iRes = 0;
		}else{
			Alog.e(TAG, "failed remove");
		}
		return iRes;
	}
	
	public int queryShareDbBySourceDdId(int idInMyVideoDd,int[] outId){
		return dbManager.queryShareDbBySourceDdId(idInMyVideoDd, outId);
	}
	
	/**
	 * Deletes the DB row, then scans for the first position mapped to that id and removes it so
	 * the list no longer shows the row.
	 */
	public int removeNodeByDBId(int iDbId){
		dbManager.removeNode(iDbId);
		if(mhmpVideos.containsValue(iDbId)){
			int iKey=-1;
			for(Iterator<Integer> it=mhmpVideos.keySet().iterator();it.hasNext();){
				iKey=it.next();
				if(mhmpVideos.get(iKey)==iDbId){
					break;
				}
			}
			if(-1!=iKey){
				mhmpVideos.remove(iKey);
			}
		}
		return 0;
	}
	
}
