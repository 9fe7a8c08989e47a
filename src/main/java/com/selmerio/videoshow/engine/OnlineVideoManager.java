/*
 * Keeps the list of online search results and starts downloads of chosen videos. search, nextPage
 * and refresh each take a new search id from a shared counter, announce the start, and pass the
 * stored keyword to SNSManager. Results come back through onSearched, which keeps only those
 * tagged with the current id and maps list positions to node ids in mhmpVideos. download copies
 * the node into the inbox manager, starts it as a task through the app task engine, and registers
 * it with SNSManager. Task progress returns through onProcessTask as pump messages.
 */
package com.selmerio.videoshow.engine;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.OnlineDBManager;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.interfaces.IVideoCallback;
import com.selmerio.videoshow.interfaces.MTask;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.SNSManager;

public  class OnlineVideoManager extends BaseVideoManager implements IVideoCallback  {
	public static final String TAG = Alog.registerMod("OnlineVideoManager");

	/**
	 * Static counter handing out node ids in insert, so ids stay distinct across every search.
	 */
	static private int s_iVideoIdBase = 0;
	/**
	 * Static counter for search ids; each new search takes the next value, which makes results
	 * from earlier searches stale.
	 */
	static private int s_iSearchIdBase = 0;
	
	/**
	 * Keyword of the last search() call, reused by query, nextPage and refresh.
	 */
	private String mCurrentKeyword = null;
	/**
	 * Search id that last delivered a result to onSearched.
	 */
	protected int miOldSearchedId = -1;

	protected static OnlineVideoManager mInstance = null;
	protected String mstrCallbackKey;
	
	protected OnlineVideoManager(){}
	
	/**
	 * @return Get the Object of OnlineVideoManager
	 */
	public static OnlineVideoManager Instance(){
		if ( null == mInstance  ){
			mInstance = new OnlineVideoManager();
			mInstance.dbManager = OnlineDBManager.createDBManager("Android");			
			mInstance.mstrCallbackKey = mInstance.dbManager.registerCallback(mInstance);
		} 
		return mInstance;
	}
	
	//IVideoEngine
	
	/**
	 * Search Videos by the given keywords
	 */
	@Override
	public int search(String strKeyword,int filter){
		Alog.i(TAG,"OnlineVideoManager:[search]");
		// Post-increment: if the base is 5, this search gets id 5 and the next search gets 6.
		miSearchId = s_iSearchIdBase++;
		Alog.e(TAG, "+++++++++++++++++++++++++++++++++++++");
        Alog.e(TAG, "miSearchId is :"+miSearchId);
		// A new search starts the position map at zero and drops every task map held by the base
		// class.
		miVideoIndex = 0;
		mhmpVideos.clear();
		mhmpDownloadTasks.clear();
		mhmpShareTasks.clear();
		mhmpPublishTasks.clear();	
		// == Notify that a search is starting. ==
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_START_SEARCH_ONLINE, getCount(), 0, null));
		mCurrentKeyword = strKeyword;
		SNSManager.Instance().search(strKeyword,miSearchId,false,false);
		return 0;
	}
	
	public int search(String strKeyword,int filter,int page){
		return 0;	
	}
	
	/**
	 * Query the total videos from online website
	 */
	public void query() {
		Alog.i(TAG,"OnlineVideoManager:[query]");
		// Restarts the position map, then re-runs the DB search with the current id and keyword so
		// that onSearched accepts the results.
		miVideoIndex = 0;
		mhmpVideos.clear();
		SNSManager.Instance().activateCurrentTable();
		mInstance.dbManager.search(miSearchId,mCurrentKeyword,0);
	}

	public int prevPage() {
		return -1;
	}

	public int nextPage() {
		
		Alog.i(TAG,"OnlineVideoManager:[nextPage]");
		// Unlike search and refresh, mhmpVideos is not cleared, so results for the new page are
		// appended after the existing positions.
		miSearchId = s_iSearchIdBase++;
		Alog.e(TAG, "-----------------------------------------");
        Alog.e(TAG, "miSearchId is :"+miSearchId);
		SNSManager.Instance().activateCurrentTable();
		//== Notify that a search is starting. ==
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_START_SEARCH_ONLINE, getCount(), 0, null));
		SNSManager.Instance().search(mCurrentKeyword,miSearchId,false,true);
		return 0;	
	}

	public int refresh(int page) {
		Alog.i(TAG,"OnlineVideoManager:[refresh]");
		// Clears the videos and download tasks but keeps the share and publish task maps, then
		// searches again under a new id.
		miVideoIndex = 0;
		mhmpVideos.clear();
		mhmpDownloadTasks.clear();
		miSearchId = s_iSearchIdBase++;
		//== Notify that a search is starting. ==
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_START_SEARCH_ONLINE, getCount(), 0, null));
		SNSManager.Instance().search(mCurrentKeyword,miSearchId,true,false);
		return 0;	
	}
	
	@Override
	public ITask download(VideoNode node){		
		// Returns null for a null node; otherwise the task comes from the inbox manager's download
		// of a copy of the node.
		ITask dl = null;
		if(node != null){
			VideoNode cpNode = new VideoNode(node);
			InBoxVideoManager.Instance().insert(cpNode);
			dl = InBoxVideoManager.Instance().download(cpNode);
			//call server api.
			if (InBoxVideoManager.Instance().getHasGetAllVideosFlag()){
				InBoxVideoManager.Instance().insertServerList(cpNode,true);
			}else
			{
				InBoxVideoManager.Instance().insertTmpDownloadList(cpNode);
			}

			String from = null;
			// Only nodes with a server source are added to SNS. "Selmerio" is matched ignoring
			// case, and other sources are looked up in mhmSite. Duration goes from milliseconds to
			// whole seconds, for example 95500 gives "95".
			if (cpNode.mstrSdiOnServer != null){
				if (0 == cpNode.mstrSdiOnServer.compareToIgnoreCase("Selmerio")){
					from  = "Selmerio";
				}
				else 
				{
					if (Inst.Instance().mInstConfig.mhmSite != null)
						from  = Inst.Instance().mInstConfig.mhmSite.get(cpNode.mstrSdiOnServer);
				}
			
				SNSManager.Instance().addItem(cpNode.mstrTitle, cpNode.mstrRemotePageUri, cpNode.mstrWebUri, cpNode.mstrThumbUri, from, cpNode.mstrDescription, String.valueOf(cpNode.mlDuration / 1000), Global.NORMAL_PRIORITY, cpNode.miId);
			}
			// The task is keyed by the node id, and this manager is registered as its callback so
			// progress reaches onProcessTask before the engine starts it.
			insertTask(AndroidUtil.getTaskMapKey(node.miId),dl,ITask.TASK_TYPE.DOWNLOAD);
			dl.registerTaskCallback(this);
			AppEngine.mTaskEngine.insertTask(dl);
			AppEngine.mTaskEngine.startTask(dl);
			Alog.i(TAG, "download " + node.miId);
		}
		return dl;
	}
	

	@Override
	public int cancelTask(ITask task){
		// Removes the task from the inbox manager as well as from this manager's maps.
		InBoxVideoManager.Instance().removeTask(task);
		super.cancelTask(task);	
		return 0;
	}
	
	//IDBManagerCallback
	
	@Override
	public void onInserted(String strKey){}
	@Override
	public void onRemoved(String strKey){
    }
	@Override
	public void onSearched(int iSearchId,int index,boolean bCompleted){
		Alog.i(TAG,"OnlineVideoManager:[onSearched]");
		// Callbacks from an older search id are ignored, so late results from a replaced search
		// never mix into the list.
		if(iSearchId == miSearchId){
			miOldSearchedId = iSearchId;
			if(!bCompleted){
				// Each partial result takes the next list position; the completed call adds
				// nothing and only announces the count.
				Integer key =  miVideoIndex ++;
				Alog.i(TAG,"OnlineVideoManager:[onSearched] key :"+miVideoIndex+"nodeid :"+ index);
				mhmpVideos.put(key, index);
			}else{
				AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SEARCH_ONLINE_COMPLETED, getCount(), 0, null));
			}
		}
	};
	
	@Override 
	public int insert(VideoNode node){
		Integer key ;
		// Example: with miVideoIndex 2 and s_iVideoIdBase 10, the node gets miId 10, position 2
		// maps to 10, and 2 is returned and sent as both message arguments.
		int nid = s_iVideoIdBase++;
		key  =  miVideoIndex++;
		node.miId = nid;
		mhmpVideos.put(key, nid);
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_INSERT_ONLINE, getCount(), key, key));
		return key;
	};
	
	
	@Override
	public int remove(int index) {
		return 0;	
	}

	@Override
	public int rename(int index, String strNewName) {
		return 0;
	};
	
	@Override
	public int update(int index, VideoNode node){
		return 0;
	}

	//TaskCallback

	@Override
	public void onProcessTask(ITask task,ITaskCallback.TASKRESULT resultCode,int percent,int errCode)
	{
		// Finished tasks leave the task maps first; share progress and other task progress then go
		// out under different message types, each with errCode, percent and resultCode.
		if(MTask.isTaskCanbeRemoved(task)){
			removeTask(task);
		}
		if(task.getType() == ITask.TASK_TYPE.SHARE){

			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SHAREVIDEO_ONLINE,errCode,percent,resultCode));

		}else
		{
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_ONLINE_TASK,errCode,percent,resultCode));
		}
	}

	@Override
	public void onThumbnailPrepared(int pos) {
	}

	@Override
	public void prepareThumbnail(int pos) {
	}

	@Override
	public void onTaskChecked(VideoNode node, ITask.TASK_TYPE tskType, String user) {
	}

	@Override
	public int revertTask(ITask.TASK_TYPE tskType) {
		return 0;
	}

	@Override
	public int doubleDownloadCheck(String url) {
		return 0;
	}


}
