/*
 * Manages an inbox of videos that merges local database rows with entries reported by a server,
 * and drives their downloads. Positions shown to callers come from the miVideoIndex counter. Each
 * position maps either to a database index in mhmpVideos or to an index into vServerList in
 * mhmpServerList, so getCount, getNode and getItemLocationType consult both maps. New entries,
 * from a browser link or a server sync, are inserted into the database and given a Downloader.
 * They are then placed in vServerList, or held in vtmpDownloadList until a full inbox fetch sets
 * the all-videos flag. Changes reach the UI as messages on the application message pump, and
 * vServerList is saved to and restored from serverlist.xml under the app data path.
 */
package com.selmerio.videoshow.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.content.InBoxDBManager;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.interfaces.IDBManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.interfaces.IVideoCallback;
import com.selmerio.videoshow.interfaces.MTask;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.providers.downloads.ArcDownloadReciever;
import com.selmerio.videoshow.sns.Downloader;
import com.selmerio.videoshow.sns.DownloadsImp;
import com.selmerio.videoshow.sns.SAXServerListHandler;
import com.selmerio.videoshow.sns.SNSManager;
import com.selmerio.videoshow.sns.VideoInfoInbox;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class InBoxVideoManager extends BaseVideoManager implements IVideoCallback {
	public static final String TAG = Alog.registerMod("InBoxVideoManager");
	/**
	 * Created on the first Instance() call and returned by every later call.
	 */
	protected static InBoxVideoManager mInstance = null;
	
	/**
	 * Set once onGetNewVideo finishes a GET_INBOX_ALL fetch. Decides whether nodes go straight
	 * into vServerList or wait in vtmpDownloadList, and which list removeTask cleans.
	 */
	private boolean mbHasGetAllVideosFlag = false; 
	private boolean mbLoadingVideosFromServerFlag = false;					//loading recommend video in progress
	/**
	 * Indexed by the values stored in mhmpServerList. Also holds locally started downloads once
	 * the full server list is known.
	 */
	protected List<VideoNode> vServerList = new ArrayList<VideoNode>();		//video nodes from server
	/**
	 * Maps a position taken from miVideoIndex to an index into vServerList. Filled by onSearchedEx
	 * and emptied at the start of every search.
	 */
	protected HashMap<Integer, Integer> mhmpServerList = new HashMap<Integer, Integer>();
	/**
	 * Downloads started before the full server list arrived, newest first. A GET_INBOX_ALL fetch
	 * moves them into vServerList.
	 */
	protected List<VideoNode> vtmpDownloadList = new ArrayList<VideoNode>();

	public InBoxVideoManager() {
		super();
	}
	
	/**
	 * Builds the singleton on first use, gives it the Android database manager and registers it
	 * for database callbacks, keeping the returned key in mstrCallbackKey.
	 */
	public static InBoxVideoManager Instance() {
		if(mInstance == null) {
			mInstance = new InBoxVideoManager();
			mInstance.dbManager = InBoxDBManager.createDBManager("Android");
			mInstance.mstrCallbackKey = mInstance.dbManager.registerCallback(mInstance);
		}
		
		return mInstance;
	}
	
	public void setHasGetAllVideosFlag(boolean flag)
	{
		mbHasGetAllVideosFlag = flag;
	}
	
	public boolean getHasGetAllVideosFlag()
	{
		return mbHasGetAllVideosFlag;
	}
	
	public void setLoadingVideosFromServerFlag(boolean flag)
	{
		mbLoadingVideosFromServerFlag = flag;
	}
	
	public boolean getLoadingvideosFromServerFlag()
	{
		return mbLoadingVideosFromServerFlag;
	}
	
	/**
	 * Adds at the head so the most recent download comes first; a null node is ignored.
	 */
	public void insertTmpDownloadList(VideoNode node)
	{
		if(node!=null)
		{
			vtmpDownloadList.add(0, node);
		}
	}
	
	/**
	 * The server delete runs whenever the node has a non-empty server id, even when the node was
	 * not in the held list.
	 */
	public void deleteFromTmpDownloadList(VideoNode node)
	{
		if(node!=null)
		{
			if(vtmpDownloadList.contains(node))
				vtmpDownloadList.remove(node);
			if(node.mstrVidOnServer!=null && node.mstrVidOnServer.length()>0)
			{
				SNSManager.Instance().deleteItem(node.mstrVidOnServer, false, Global.NORMAL_PRIORITY);
			}
		}
	}
	
	/**
	 * true puts the node first, as for a fresh download; false appends, as when rebuilding the
	 * list in received order.
	 */
	public void insertServerList(VideoNode node, boolean bAddtoHead)
	{
		if(node!=null)
		{
			if (bAddtoHead)
			{
				vServerList.add(0, node);
			}
			else
			{
				vServerList.add(node);
			}
		}
	}
	
	/**
	 * Case-insensitive match on the thumbnail path. remove() uses it to keep a thumbnail file that
	 * another server-list entry still names.
	 */
	public boolean isContainVideoNodebyThumb(String strThumbPath)
	{
		if (strThumbPath != null)
		{
			for(int i=0; i<getServerListSize(); i++)
			{
				VideoNode node = vServerList.get(i);
				if (node != null && node.mstrThumbPath != null && (node.mstrThumbPath.compareToIgnoreCase(strThumbPath)==0))
					return true;
			}
			return false;
		}
		
		return false;
	}
	
	/**
	 * Removes every entry whose server id matches case-insensitively, not only the first. It then
	 * asks the server to delete the item and posts TYPE_UPDATE_INBOX, but only when the id is
	 * non-empty.
	 */
	public void deleteServerList(VideoNode node)
	{
		if(node!=null && node.mstrVidOnServer != null)
		{
			for(int i=0; i<getServerListSize(); i++)
			{
				String strVidOnServer = getNodeFromServerList(i).mstrVidOnServer;
				// Stepping i back after a removal keeps the loop on the element that slid into the
				// freed slot. Example with ids [a, a, b] and a deleted: i=0 removes, i returns to
				// 0 and removes again, then b stays.
				if (strVidOnServer != null && (node.mstrVidOnServer.compareToIgnoreCase(strVidOnServer)==0))
					vServerList.remove(i--);
			}

			if(node.mstrVidOnServer.length()>0)
			{
				SNSManager.Instance().deleteItem(node.mstrVidOnServer, false, Global.NORMAL_PRIORITY);
				AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_INBOX,0,0,Integer.valueOf(0)));
			}
		}
	}
	
	public void clearServerList()
	{
		if(vServerList!=null)
			vServerList.clear();
	}
	
	/**
	 * Returns null instead of throwing for an index outside the list.
	 */
	public VideoNode getNodeFromServerList(int index)
	{
		VideoNode node = null;
		if (index >=0 && index < vServerList.size())
			node = vServerList.get(index);
		
		return node;
	}
	
	public int getServerListSize()
	{
		return vServerList.size();
	}

	/**
	 * Deletes each node's video files and thumbnail from storage, then empties the list. Database
	 * rows and server entries are left untouched.
	 */
	public void deleteAll() {
		
		if (vServerList !=null && vServerList.size()>0){
			for(int i=0; i<vServerList.size(); i++){
				VideoNode node = vServerList.get(i);
				if (node != null)
				{
					if (node.mstrPath != null && node.mstrPath.length() > 0)
					{
						// Every path returned for mstrPath is deleted if it exists.
						ArrayList<String> videoList = AndroidUtil
								.getVideoSourceList(node.mstrPath);
						for (int j = 0; j < videoList.size(); j++) {
							String strPath = videoList.get(j);
							File f = new File(strPath);
							if (f.exists())
								f.delete();
						}
					}

					if (node.mstrThumbPath != null
							&& node.mstrThumbPath.length() > 0) {
						File f = new File(node.mstrThumbPath);
						if (f.exists())
							f.delete();
					}
				}
			}
		}
		clearServerList();
	}
	
	/**
	 * Reads the singleton's manager rather than this object's own field.
	 */
	public IDBManager getDBManager()
	{
		return mInstance.dbManager;
	}
	
	public void onInserted(String strKey){}
	
	/**
	 * Posts TYPE_REMOVE_INBOXVIDEO for any removal; strKey is not used.
	 */
	public void onRemoved(String strKey){
        AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_REMOVE_INBOXVIDEO, 0,0,Integer.valueOf(0)));
    }

	/**
	 * Called once per database match during a search. Each hit takes the next position from
	 * miVideoIndex, mapped to its database index, and TYPE_SEARCH_INBOX carries the current total
	 * count and that position. The completion call posts only the final count.
	 */
	public void onSearched(int iSearchId, int index, boolean bCompleted){
		if(!bCompleted) {
			Integer key = Integer.valueOf(miVideoIndex++);
			mhmpVideos.put(key, Integer.valueOf(index));
            AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SEARCH_INBOX, getCount(), key.intValue(), key));
		}
		else
            AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SEARCH_INBOX_COMPLETED, getCount(), 0, null));
	}
    
    //handle download element from server
    public void onSearchedEx(int index) {        
        // Server results draw positions from the same counter as database hits, so a position
        // belongs to only one of the two maps.
        Integer key = Integer.valueOf(miVideoIndex++);
        mhmpServerList.put(key, Integer.valueOf(index));
    }
	
	public int getCount() {
		
		// Example: 3 database hits and 2 server entries give 5.
		return mhmpVideos.size() + mhmpServerList.size();
	}
	
	/**
	 * Tries the database map first and falls back to the server-list map only when the position is
	 * absent there. An unknown position, or a server index now outside vServerList, yields null.
	 */
	public VideoNode getNode(int index) {
		VideoNode node=null;
		Integer key = mhmpVideos.get(Integer.valueOf(index));
		if(key != null)
			node = dbManager.getNode(key);
		else 
		{
			Integer key2 = mhmpServerList.get(Integer.valueOf(index));
			if (key2 != null)
				node = getNodeFromServerList(key2);
		}
		
		return node;
	}


	/**
	 * Uses the same order as getNode, so a position present in both maps counts as local.
	 */
	public int getItemLocationType(int iPos){
		int res;
		if (mhmpVideos.containsKey(iPos)){
			res = Global.InBoxItemLocaltionType.LOCATION_TYPE_LOCAL;
		}
		else if (mhmpServerList.containsKey(iPos)){
			res = Global.InBoxItemLocaltionType.LOCATION_TYPE_SERVER;
		}
		else {
			res = Global.InBoxItemLocaltionType.LOCATION_TYPE_UNKNOWN;
		}
		
		return res;
	}

	/**
	 * Clears server-list positions before the base search refills the database map through
	 * onSearched. The start message reports the count at that moment. Always returns 0.
	 */
	public int search(String strKeyword, int filter) {
		mhmpServerList.clear();
		
        AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_START_SEARCH_INBOX, getCount(), 0, null));
		
		super.search(strKeyword, filter);
		return 0;
	}
	
	/**
	 * On success, returns the new position rather than the database index. Example: the base
	 * returns 7 while the counter is 12, so mhmpVideos gains 12→7 and 12 is returned. A negative
	 * base result is passed back unchanged.
	 */
	public int insert(VideoNode node) {
		int iRes = super.insert(node);
		if(iRes>=0){
			Integer key = Integer.valueOf(miVideoIndex++);
			mhmpVideos.put(key, Integer.valueOf(iRes));
            AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_INSERT_INBOX, getCount(), key, key));    // 本地的InboxVideo发生了更改(插入)
			iRes = key;
		}
		
		return iRes;
	}
	
	public int update(int index, VideoNode node) {
		int iRet = super.update(index, node);
		
		// Posted whatever iRet is.
		AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_INBOX,0,0,Integer.valueOf(0)));
		
		return iRet;
	}
	
	/**
	 * A finished task is dropped through the base removeTask directly, so this class's removeTask,
	 * with its database and list cleanup, is not run here. Share tasks report on
	 * TYPE_SHAREVIDEO_INBOX and all others on TYPE_UPDATE_INBOX_TASK. Both carry errCode and
	 * percent as the integers and the result code as payload.
	 */
	public void onProcessTask(ITask task, ITaskCallback.TASKRESULT resultCode, int percent, int errCode){
		if(MTask.isTaskCanbeRemoved(task) ){
			super.removeTask(task);
		}
		
		if (task.getType() == ITask.TASK_TYPE.SHARE)
		{
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SHAREVIDEO_INBOX, errCode, percent, resultCode));
		}
		else
		{
			if(resultCode != ITaskCallback.TASKRESULT.COMPLETE)
			{
				ITaskCallback.TASKRESULT taskresult = ITaskCallback.TASKRESULT.FAIL;
			}
			
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_INBOX_TASK,errCode,percent,resultCode));
		}	
	}

	/**
	 * Builds a downloader for the node under the current account, stores it in the task map under
	 * the key built from miId and sets this object as its callback. It is not started here;
	 * callers queue and start it in the task engine. Returns null for a null node.
	 */
	public ITask download(VideoNode node) {
        Downloader dl = null;
		if(node!=null){
            dl = Downloader.createDownloader("Android");
			dl.setVideoNode(node);
			dl.setTaskUser(SettingConfig.Instance().getAccount());
			insertTask(AndroidUtil.getTaskMapKey(node.miId), dl, ITask.TASK_TYPE.DOWNLOAD);

			dl.registerTaskCallback(this);
			Alog.i(TAG, "download");
		}
		return dl;
	}

	/**
	 * The task key's text after the first '/' is parsed as the database table id and that row is
	 * removed; a key ending in "/15" removes row 15. The node then leaves vServerList or
	 * vtmpDownloadList, depending on the all-videos flag, and both paths also delete it on the
	 * server.
	 */
	protected String removeTask(ITask task) {
		String key = super.removeTask(task);
		if (dbManager != null && key != null) {
			// A key without '/' is parsed whole, since indexOf returns -1. Non-numeric text makes
			// Integer.valueOf throw.
			int index = Integer.valueOf(key.substring(key.indexOf('/')+1));
			Alog.i(TAG, "remove Task, index=" + index);
			dbManager.removeNodebyTableId(index);
		} 
		
		VideoNode node = task.getVideoNode();
		if (node != null)
		{
			if (getHasGetAllVideosFlag())
			{
				deleteServerList(node);
			}
			else
			{
				deleteFromTmpDownloadList(node);
			}
		}
		

		return key;
	}

	/**
	 * Local records and the server entry go first, then the base cancel runs, and the task is also
	 * removed from the online manager's map. Always returns 0.
	 */
	public int cancelTask(ITask task)
	{
		removeTask(task);
		super.cancelTask(task);
		//search online's list
		OnlineVideoManager.Instance().removeTask(task);
		
		return 0;
	}

    public void onThumbnailPrepared(int pos) {
    }
    public void prepareThumbnail(int pos) {
    }

	/**
	 * The thumbnail gets a new random file name under INBOX_THUMB_PATH, and the same path also
	 * serves as its URI. Source name and server sdi are set only when the link contains one of the
	 * two host words below.
	 */
	public void InsertInboxFromBrowser(String strUri)
	{
		VideoNode node = new VideoNode();
		node.mstrRemotePageUri = strUri;
		node.mstrThumbPath    = Global.INBOX_THUMB_PATH+Global.generateUUID()+".thp";
		node.mstrThumbUri     = node.mstrThumbPath;
		
		// contains is case-sensitive, and the first matching word wins.
		if(strUri.contains("youtube"))
		{
			node.mstrReceiveFrom = "Youtube";
            node.mstrSdiOnServer = Global.SDI_ON_SERVER_YOUTUBE;
		}
		else if(strUri.contains("vimeo"))
		{
			node.mstrReceiveFrom = "Vimeo";    
			node.mstrSdiOnServer = Global.SDI_ON_SERVER_VIMEO;
		}

		// The database insert happens before the downloader is built from the same node.
		insert(node);
		ITask dl = download(node);

		//insert server list, or hold it until the whole inbox has come from the server
		if (getHasGetAllVideosFlag())
			insertServerList(node, true);
		else
			insertTmpDownloadList(node);

		// The download is queued and started only after the node is placed in a list.
		if (dl != null)
        {
            AppEngine.mTaskEngine.insertTask(dl);
            AppEngine.mTaskEngine.startTask(dl);
        }
	}
	
    /**
     * Merges the server's inbox reply into the lists. Items with sync status "0" are new shares:
     * for any fetch type they are inserted, downloaded and put at the head of vServerList. Other
     * items are listed only on a GET_INBOX_ALL fetch, which first rebuilds vServerList from the
     * held downloads.
     */
    public void onGetNewVideo(int getInboxType)
    {
        if (getInboxType == Global.GET_INBOX_ALL)
        {
       	   clearServerList();
       	
       	   // Held downloads are appended in their held order, newest first, ahead of the server
       	   // items.
       	   for(int i=0; i<vtmpDownloadList.size(); i++)
       	   {
       		   VideoNode tmpNode = vtmpDownloadList.get(i);
       		   if (tmpNode != null)
       			   insertServerList(tmpNode, false);
       	   }
       	
       	   vtmpDownloadList.clear();
        }
    	
		List<VideoInfoInbox> vlist = SNSManager.Instance().getInboxVideo();

		if (vlist != null)
		{
			for (int i = 0; i < vlist.size(); i++)
			{
				VideoInfoInbox vinfo = vlist.get(i);
				if (vinfo != null)
				{
					VideoNode node = new VideoNode();
					node.mstrTitle = vinfo.mtitle;
					int iDuration = 0;
					Alog.d(TAG,"receive video's duration is:"+vinfo.mduration);
					if (vinfo.mduration!=null
							&& vinfo.mduration.length()>0)
					{
						// The text value is multiplied by 1000 below, so "90" is stored as 90000.
						// A missing or empty value gives 0, and non-numeric text makes parseInt
						// throw.
						iDuration = Integer
								.parseInt(vinfo.mduration);
					}
					node.mstrRemotePageUri = vinfo.muri;
					node.mlDuration = iDuration * 1000;
					// real paly uri
					node.mstrRemotePlayUri = null;
					// Items from "Selmerio" show the recommending user. Other sources show the
					// source name when the item is the account's own, and otherwise show the
					// sender.
					if (vinfo.mfrom.compareToIgnoreCase("Selmerio") == 0) {
						node.mstrReceiveFrom = vinfo.muser;			//some one recommend
					}else
					{
						if(vinfo.muser.compareToIgnoreCase(SettingConfig.Instance().getAccount()) == 0)
						{
							node.mstrReceiveFrom = vinfo.mfrom;		//inbox video from other social media
						}
						else
							node.mstrReceiveFrom = vinfo.muser;		//some one recommend
					}

					if (vinfo.mwebUri != null) {
						node.mstrWebUri = vinfo.mwebUri;
					}

					node.mstrThumbUri = vinfo.mthumbnail;
					node.mstrDescription = vinfo.mdescription;
					node.mstrSdiOnServer = vinfo.msdi;
					node.mstrVidOnServer = vinfo.mvid;
					// The file name joins the hash of the lowercased account with the server video
					// id. The same item for the same account therefore maps to the same thumbnail
					// file on every fetch.
					int userHash = SettingConfig.Instance().getAccount()
							.toLowerCase().hashCode();
					node.mstrThumbPath = Global.INBOX_THUMB_PATH + userHash
							+ vinfo.mvid + ".thp";

					Alog.d(TAG, i + "page uri:" + node.mstrRemotePageUri
							+ "play uri: " + node.mstrRemotePlayUri + " from :"
							+ node.mstrReceiveFrom + "thumb uri :"
							+ node.mstrThumbUri);

					// Status "0" means download now, whatever getInboxType is. Every other status
					// falls through to the listing branch below.
					if (vinfo.msynstatus.compareTo("0") == 0)
					{
						Alog.i(TAG, "synchronism server, get recent shared video, download");
						insert(node);
						ITask dl = download(node);
						insertServerList(node, true);

						if (dl != null) {
							AppEngine.mTaskEngine.insertTask(dl);
							AppEngine.mTaskEngine.startTask(dl);
						}
					} else if (getInboxType == Global.GET_INBOX_ALL) {
						// Other items are appended on a full fetch, except one whose page URI
						// equals that of the current first entry.
						if (vServerList.size() > 0) {
							VideoNode vnode= vServerList.get(0);
							if(vnode != null 
								&& vnode.mstrRemotePageUri.equals(node.mstrRemotePageUri))
							{
								//same as the first item in serverlist, skip it
							}
							else
							{
								insertServerList(node, false);											//get new item which is not existed in serverlist
 							}
						} 
						else
						{
							insertServerList(node, false);
						}
					}
				}
				else
				{
					Alog.e(TAG, "vinfo is null");
				}
			}
			
			// Only a full fetch marks the list complete, clears the loading flag and rewrites
			// serverlist.xml. Each happens once, after all items are placed.
			if(getInboxType == Global.GET_INBOX_ALL)
			{
				setHasGetAllVideosFlag(true);
				setLoadingVideosFromServerFlag(false);
				saveServerListToFile();
			}

			int iSize = vlist.size();
			// An empty reply still refreshes the view on a full fetch, since the list was rebuilt.
			// An empty partial reply posts nothing.
			if (iSize>0 || (iSize==0 && getInboxType==Global.GET_INBOX_ALL))
			{
	            AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_INBOX, 0,0,Integer.valueOf(0)));            
			}
		}
    }

	/**
	 * Only DOWNLOAD makes dbManager check its stored tasks; other types do nothing. Always returns
	 * 0.
	 */
	public int revertTask(ITask.TASK_TYPE tskType) {
		if(tskType == ITask.TASK_TYPE.DOWNLOAD) {
			dbManager.checkDBTask();
		}
		
		return 0;
	}
	
	/**
	 * With no download task under the node's key, this builds a downloader on a copy of the node
	 * for the given user, registers it and resumes it. An existing task is resumed instead, and
	 * other task types are ignored.
	 */
	public void onTaskChecked(VideoNode node, ITask.TASK_TYPE tskType, String user){
		if(tskType == ITask.TASK_TYPE.DOWNLOAD) {			
			ITask t = getTask(AndroidUtil.getTaskMapKey(node.miId), ITask.TASK_TYPE.DOWNLOAD);
			if(t == null) {
				VideoNode cpNode = new VideoNode(node);
				
		        Downloader dl = Downloader.createDownloader("Android");
				dl.setVideoNode(cpNode);
				dl.setTaskUser(user);
				insertTask(AndroidUtil.getTaskMapKey(node.miId), dl, ITask.TASK_TYPE.DOWNLOAD);

				dl.registerTaskCallback(this);
				dl.resume();
			}
			else{
				Alog.d(TAG, "downloading");
				t.resume();
			}				
		}
	}
	
	public int doubleDownloadCheck(String url) {	
		return dbManager.doubleDownloadCheck(url);
	}
	
	/**
	 * Deletes a local entry by position: files first, then the position mapping and the database
	 * row. Returns -1 when the position is not in mhmpVideos.
	 */
	public int remove(int index)
	{
		VideoNode node = getNode(index);
		if(node!=null)
		{
			// A finished download is also removed from the server list and on the server, first,
			// so that its own server entry does not keep the thumbnail below.
			if (DownloadsImp.isStatusSuccess(node.miStatus)){
				deleteServerList(node);
			}

			if(node.mstrThumbPath != null && (!isContainVideoNodebyThumb(node.mstrThumbPath)))
			{
				File f = new File(node.mstrThumbPath);
				if(f.exists())
					f.delete();
			}
			
			if(node.mstrPath != null)
			{
				ArrayList<String> fileList = AndroidUtil.getVideoSourceList(node.mstrPath);
				if(fileList!=null)
				{
					for(int i=0; i<fileList.size(); i++)
					{
						File fv = new File(fileList.get(i));
						if(fv.exists())
							fv.delete();
					}
				}
			}
		}
		
		// The mapping is dropped before the key is checked, so a missing key still leaves the map
		// unchanged.
		Integer key = mhmpVideos.get(Integer.valueOf(index));
        mhmpVideos.remove(Integer.valueOf(index));
        if(key != null)
        	dbManager.removeNode(key.intValue());
        else
        {
        	Alog.e(TAG, "failed remove");
        	return -1;
        }
        	
		return 0;
	}
	
	/**
	 * Scans the account's download folder on external storage. Each file is matched to a
	 * server-list entry by title, and matches are re-inserted into the downloads database.
	 */
	private void revertDatabase()
	{
		File dir = new File(Environment.getExternalStorageDirectory().toString()
					+ "/selmerio/videoshow/download/"
					+ SettingConfig.Instance().getAccount());
		


		boolean bFindUserlist = false;
		if (dir.isDirectory() && dir.exists()) {
			bFindUserlist = true;
		}
		
		if (bFindUserlist)
		{
			File[] videolist = dir.listFiles();
			if (videolist != null) {
				for (int j = 0; j < videolist.length; j++) {
					for (int k = 0; k < vServerList.size(); k++) {

						VideoNode n = vServerList.get(k);
						if (n.mstrTitle != null) {
							// The characters \ / : " ' < > ; become underscores before comparing.
							// Example: title a:b becomes a_b, and a file named a_b.mp4 matches it.
							String tempTitle = n.mstrTitle.replace(
									"\\", "_").replace("/", "_").replace(":",
									"_").replace("\"", "_").replace("'", "_")
									.replace("<", "_").replace(">", "_")
									.replace(";", "_");

							String filename = videolist[j].getName();
							if (filename != null) {
								int iLastDotIndex = filename.lastIndexOf('.');
								// A name with no dot, or whose only dot is first, is skipped.
								if (iLastDotIndex > 0) {
									String comparename = filename.substring(0,
											iLastDotIndex);
									// Containment, not equality, so a short base name can match a
									// longer title. The break keeps only the first matching entry
									// for each file.
									if (tempTitle.indexOf(comparename) >= 0) {
										revertDatabaseInsert(n, videolist[j]
												.getPath());
										break;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Inserts the node through the content resolver as a row with status 200 and visibility 1 for
	 * the current account, with the app's receiver as notification class. Returns the new row id,
	 * also stored in node.miId, or -1 when node is null or no URI comes back.
	 */
	private int revertDatabaseInsert(VideoNode node, String path) {
		int iRes = -1;
		ContentResolver cr = Inst.Instance().mInstConfig.mApplication
				.getContentResolver();

		if (node != null) {
			ContentValues values = new ContentValues();
			if (path != null)
				values.put("_data", path);

			values.put("total_bytes", Long.valueOf(node.mlTotal_bytes));
			values.put("current_bytes",
					Long.valueOf(node.mlCurrent_bytes));

			if (node.mstrMimeType != null)
				values.put("mimetype", node.mstrMimeType);

			if (node.mstrTitle != null) {
				values.put("title", node.mstrTitle);
				values.put("hint", node.mstrTitle);
			}
			if (node.mstrRemotePlayUri != null) {
				values.put("uri", node.mstrRemotePlayUri);
			}

			if (node.mstrDescription != null)
				values.put("description",
						node.mstrDescription);
			values.put("duration", Long.valueOf(node.mlDuration));
			if (node.mstrWebUri != null) {
				values.put("weburi", node.mstrWebUri);
			}

			if (node.mstrRemotePageUri != null) {
				values.put("page_uri",
						node.mstrRemotePageUri);
			}

			if (node.mstrDownloadsDbUri != null) {
				values.put("download_db_uri",
						node.mstrDownloadsDbUri);
			}

			if (node.mstrReceiveFrom != null) {
				values.put("receive_from",
						node.mstrReceiveFrom);
			}

			if (node.mstrThumbUri != null) {
				values.put("thumb_uri", node.mstrThumbUri);
			}
			// A thumbnail path outside INBOX_THUMB_PATH, or a missing one, is replaced by a new
			// random path under it, and the node is updated to match.
			if (node.mstrThumbPath != null) {
				if (node.mstrThumbPath.startsWith(Global.INBOX_THUMB_PATH)) {
					values.put("thumb_path",
							node.mstrThumbPath);
				} else {
					node.mstrThumbPath = Global.INBOX_THUMB_PATH
							+ Global.generateUUID() + ".thp";
					values.put("thumb_path",
							node.mstrThumbPath);
				}
			} else {
				node.mstrThumbPath = Global.INBOX_THUMB_PATH
						+ Global.generateUUID() + ".thp";
				values.put("thumb_path",
						node.mstrThumbPath);
			}

			if (node.mstrResolution != null)
			{
				values.put("resolution",
						node.mstrResolution);
			}

			if (node.mstrSdiOnServer != null)
				values.put("sdi_on_server",
						node.mstrSdiOnServer);

			values.put("account",
					SettingConfig.Instance().getAccount());

			if (node.mstrVidOnServer != null) // save the video id on server
			{
				// Stored as an integer, so the server id must be numeric text or Integer.valueOf
				// throws.
				values.put("vid_onserver",
						Integer.valueOf(node.mstrVidOnServer));
			}

			values.put("notificationpackage",
					Inst.Instance().mInstConfig.mApplication.getPackageName());
			values.put("notificationclass",
					ArcDownloadReciever.class.getName());
			values.put("visibility",
					Integer.valueOf(1));
			values.put("status",
					Integer.valueOf(200));

			Uri resUri = cr
					.insert(AndroidDatabaseHelper.DATABASE_URI, values);
			if (resUri != null) {
				// The row id is the second path segment of the returned URI.
				iRes = Integer.parseInt(resUri.getPathSegments().get(1));
				Alog.i(TAG, "insert item to inbox_db, id = " + iRes);
				node.miId = iRes;
			}

		}
		return iRes;
	}

	/**
	 * Rewrites serverlist.xml from scratch. It holds a serverlist root with a size attribute and
	 * one videonode per entry. Duration is always written; each other field is written only when
	 * not null. readServerListFromFile parses this same file.
	 */
	public void saveServerListToFile()
	{
		if(vServerList.size()>=0)
		{
	        File xmlFile = new File(Global.APP_DATA_PATH+"serverlist.xml");
	        if(xmlFile.exists())
	        {
	        	Alog.d(TAG, "==========delete xml file=============");
	        	// The old file is removed before the new one is opened.
	        	xmlFile.delete();
	        }
	        
		    XmlSerializer serializer=Xml.newSerializer();
		    StringWriter writer=new StringWriter();
		    OutputStream os = null;
		    try
		    {
		    	os = new FileOutputStream(xmlFile);
		  
		    	serializer.setOutput(os,"UTF-8");
		       
		    	serializer.startDocument("UTF-8", true);
			    serializer.startTag("", "serverlist");
			    serializer.attribute("", "size", String.valueOf(vServerList.size()));
			    for(int i=0;i<vServerList.size();i++)
			    {
		    		VideoNode node = vServerList.get(i);

		    		serializer.startTag("","videonode");
		    		
		    		if(node.mstrTitle != null)
		    		{
		    			serializer.startTag("","title");
				        serializer.text(node.mstrTitle);
				        serializer.endTag("","title");
		    		}
		    		
		    		if(node.mstrRemotePageUri != null)
		    		{
		    			serializer.startTag("","pageurl");
						serializer.text(node.mstrRemotePageUri);
				        serializer.endTag("","pageurl");
		    		}
		    		
		    		if(node.mstrWebUri != null)
		    		{
		    			serializer.startTag("","weburl");
						serializer.text(node.mstrWebUri);
				        serializer.endTag("","weburl");
		    		}
		    		
		    		serializer.startTag("","duration");
					serializer.text(String.valueOf(node.mlDuration));
			        serializer.endTag("","duration");
			        
			        if(node.mstrReceiveFrom != null)
			        {
			        	serializer.startTag("","receivefrom");
						serializer.text(node.mstrReceiveFrom);
				        serializer.endTag("","receivefrom");
			        }
			        
			        if(node.mstrThumbUri != null)
			        {
			        	serializer.startTag("","thumbnailurl");
						serializer.text(node.mstrThumbUri);
				        serializer.endTag("","thumbnailurl");
			        }
			        
			        if(node.mstrThumbPath != null)
			        {
			        	serializer.startTag("","thumbnailpath");
						serializer.text(node.mstrThumbPath);
				        serializer.endTag("","thumbnailpath");
			        }
			        
			        if(node.mstrDescription != null)
			        {
			        	serializer.startTag("","description");
						serializer.text(node.mstrDescription);
				        serializer.endTag("","description");
			        }
			        
			        if (node.mstrSdiOnServer != null)
			        {
			        	serializer.startTag("","sdi");
						serializer.text(node.mstrSdiOnServer);
				        serializer.endTag("","sdi");
			        }
			        
			        if (node.mstrVidOnServer != null)
			        {
			        	serializer.startTag("","vid");
						serializer.text(node.mstrVidOnServer);
				        serializer.endTag("","vid");
			        }
			        
				    serializer.endTag("","videonode");
			        
			    }
			    
			    serializer.endTag("","serverlist");
			    serializer.endDocument();
		    	
			    try
			    {
			    	os.flush();
			        os.close();
			    } catch (FileNotFoundException e) {
			    	e.printStackTrace();	        
			    } catch (IOException e) {
			        e.printStackTrace();
			    }
		    }catch (Exception e)
		    {
		    	e.printStackTrace();
		    	if (os != null)
		    	{
		    		try { os.close(); } catch (IOException e1) { e1.printStackTrace(); }
		    	}
		    }
		      
		    try {
		        writer.close();
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
	}
	
	/**
	 * Parses serverlist.xml with SAXServerListHandler. When the handler yields a list, vServerList
	 * is replaced by its nodes in file order. Without the file, the list stays as it is;
	 * mhmpServerList is not touched either way.
	 */
	public void readServerListFromFile()
	{
		SAXParser sp = null;
		XMLReader xr = null;
        File xmlFile = new File(Global.APP_DATA_PATH+"serverlist.xml");
	    if(xmlFile.exists())
	    {
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	spf.setNamespaceAware(true);
	        SAXServerListHandler myhandler= new SAXServerListHandler();  	
        	try {
				sp = spf.newSAXParser();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} 
        	
        	try {
				xr = sp.getXMLReader();
			} catch (SAXException e) {
				e.printStackTrace();
			} 
        	
        	xr.setContentHandler(myhandler);
        	
        	// do not resolve external entities from the stored list
        	try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
        	
        	FileInputStream fis = null;
        	try {
				fis = new FileInputStream(Global.APP_DATA_PATH+"serverlist.xml");
				if (fis == null)
					return;
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
        	InputSource is = new InputSource(fis);
        	
        	if(is == null)
        	{
        		if (fis != null) {
    				try {
    					fis.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
        		return;
        	}

			try {
				xr.parse(is);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// A null handler list keeps the current entries, while an empty one clears them.
			if(myhandler.mlist!=null)
			{
				clearServerList();
				for(int i=0; i<myhandler.mlist.size(); i++)
				{
					VideoNode node = myhandler.mlist.get(i);
					insertServerList(node, false);
				}
			}
			
	    	// Closed after parsing and list rebuilding, whether parsing succeeded or not.
	    	if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    }
	}
}
