/*
 * Keeps the outgoing-share records in the SQLite "shares" table and serves them as VideoNode
 * objects, with a per-id cache in front of reads. Rows point back at a video through a
 * "myvideo:<id>" source string. generateNode resolves that id through MyVideoManager's DB manager
 * and lays the share columns over the node it gets back. Writes go through insertNode, updateNode,
 * the remote-path and flag updaters, and the two removals, which also keep the cache in step.
 * search, checkDBTask and the removals report through registered IVideoCallback objects, and each
 * report reaches only the first callback the map iterates.
 */
package com.selmerio.videoshow.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.MyVideoManager;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.IVideoCallback;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.SharesImp;
import com.selmerio.videoshow.sns.VideoInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief DB manager for all outgoing share data.
 */

final class OutBoxDBManagerAndroidWrapper extends OutBoxDBManager {

	public static final String TAG = Alog.registerMod(OutBoxDBManagerAndroidWrapper.class.getSimpleName());
	
	/**
	 * Keyed by the UUID string that registerCallback returns. Every notification loop breaks after
	 * its first entry, so when several callbacks are registered only one of them, chosen by
	 * HashMap iteration order, hears anything.
	 */
	protected HashMap<String,IVideoCallback> mhmpCallbacks = new HashMap<String,IVideoCallback>();
	/**
	 * Cache keyed by "_id". It holds null results too. search() and releaseData() clear it,
	 * updateNode() replaces single entries and the row removals drop theirs.
	 */
	protected HashMap<Integer,VideoNode> mhmpNodes = new HashMap<Integer,VideoNode>();
	
	/**
	 * search returns this with a post-increment, so the first search returns 0 and the next
	 * returns 1, whatever search id the caller passed in.
	 */
	int miSearchId = 0;
	AndroidDatabaseShareHelper mDBHelper;
	
	protected OutBoxDBManagerAndroidWrapper(){
		mDBHelper = new AndroidDatabaseShareHelper(Inst.Instance().mInstConfig.mApplication);
	}
	
	/**
	 * Builds a node only for rows whose share_source_db_id contains "myvideo:"; any other source,
	 * or a source with no linked video, yields null. The prefix is cut by its length from the
	 * front, so "myvideo:21" gives "21". The node for table id 21 is then fetched from
	 * MyVideoManager's DB manager, and this row's _id, source, status, byte count, play URI,
	 * recipient and flag are written over its fields. A suffix that is not an integer makes
	 * parseInt throw NumberFormatException. The cursor must already sit on a row.
	 */
	public VideoNode generateNode(Cursor cur) {
		VideoNode lNode = null;
		if(cur == null){
			Alog.i(TAG,"exit generateNode because of cur is null");
			return lNode;
		}
		int iId = cur.getColumnIndex("_id");
        int iShareSrc = cur.getColumnIndex("share_source_db_id");
        int iCurBytes = cur.getColumnIndex("current_bytes");
        int iPlayMeida = cur.getColumnIndex("play_uri");
        int iStatus = cur.getColumnIndex("status");
        
        int iSendto = cur.getColumnIndex("send_to");
        int iFlag = cur.getColumnIndex("flag");
        String sourceid = cur.getString(iShareSrc);
        if(sourceid!=null && sourceid.contains("myvideo:")){
        	sourceid = sourceid.substring("myvideo:".length());
        	Alog.d(TAG, ""+cur.getString(iShareSrc)+"===="+sourceid+"+++++++++"+Integer.parseInt(sourceid));

        	lNode = MyVideoManager.Instance().getDBManager().getNodebyTableId(Integer.parseInt(sourceid));
            if (lNode != null) {
                    lNode.miId = cur.getInt(iId);
                    lNode.mstrShareSrc = cur.getString(iShareSrc);
                    lNode.miStatus = cur.getInt(iStatus);
                    lNode.mlCurrent_bytes = cur.getLong(iCurBytes);
                    lNode.mstrRemotePlayUri = cur.getString(iPlayMeida);
                    lNode.mstrSentTo = cur.getString(iSendto);
                    lNode.miFlag = cur.getInt(iFlag);
            }
        }
		return lNode;
	}
	
	@Override
	public VideoNode getNodebyTableId(int iId) {
		if (mhmpNodes.containsKey(iId)) 
		{
			return mhmpNodes.get(iId);
		}

		VideoNode lNode = null;
		if(iId < 0 ){
			return lNode;
		}
		
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		Cursor cur =
              db.query(
            		  "shares",
                      null,
                      "_id = " + iId,
                      null,
                      null,
                      null,
                      null
                      );
        if(cur == null){
			Alog.i(TAG,"exit generateNode because of cur is null");
			mhmpNodes.put(iId,lNode);
			return lNode;
		}
        
        // Only the first matching row is used. generateNode may still return null, and that null
        // is cached like any other result.
        if(cur.getCount() > 0){
        	if( cur.moveToFirst()){
        		
        		lNode = generateNode(cur);

        	}
        }
        
        if(cur!=null){ 
			cur.close(); 
			cur=null; 
	    }
        mhmpNodes.put(iId,lNode);
		
		return lNode;
	}
	/**
	 * Fills outId with the _id of every row whose share_source_db_id equals "myvideo:" plus Id, so
	 * Id 21 matches "myvideo:21", and returns how many ids were written. The caller must size
	 * outId for all matches, because once the array is full the next store throws
	 * ArrayIndexOutOfBoundsException. A negative Id or a null cursor returns 0 and leaves outId
	 * untouched.
	 */
	@Override
	public int queryShareDbBySourceDdId(int Id,int[]outId) {
        //myvideo:21
        Alog.i(TAG,"queryShareDbBySourceDdId");
        if(Id < 0 ){
            return 0;
        }
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        String sharesource = String.format("%s%d", "myvideo:", Id);
        Alog.i(TAG,"queryShareDbBySourceDdId"+sharesource);
        Cursor cur =
              db.query(
                      "shares",
                      null,
                      "share_source_db_id = " +"\""+ sharesource+"\"",
                      null,
                      null,
                      null,
                      null
                      );
        if(cur == null){
            Alog.i(TAG,"exit generateNode because of cur is null");
            return 0;
        }
        int idnum = 0;
        if(cur.getCount() > 0){
            if( cur.moveToFirst()){
                int iId = cur.getColumnIndex("_id");
                do{
                    outId[idnum] = cur.getInt(iId);
                    Alog.i(TAG,"idnum="+idnum+";Id="+outId[idnum]);
                    idnum++;

                }while (cur.moveToNext());
            }
        }

        if(cur!=null){
            cur.close();
            cur=null;
        }
        return idnum;
    }
	@Override
	public VideoNode getNode(int iId) {
		return getNodebyTableId(iId);
	}
	
	@Override
	public VideoNode getNodeByPath(String strPath) {
		return null;
	}
	
	/**
	 * Inserts one row and writes the new _id back to node.miId. SQLiteDatabase.insert yields -1 on
	 * failure, and a null node also returns -1 with nothing written. The node's status is
	 * overwritten with 191 before saving, flag always starts at 0, and null strings leave their
	 * columns unset. The account comes from SettingConfig at insert time, so search can later
	 * filter on it.
	 */
	@Override
	public int insertNode(VideoNode node) {
		int iRes = -1;
		if (null != node) {
			ContentValues values = new ContentValues();
            node.miStatus=191;
            if (null != node.mstrShareSrc) {
				values.put("share_source_db_id", node.mstrShareSrc);
			}
			values.put("status", node.miStatus);
			
			if (null != node.mstrTitle) {
				values.put("title", node.mstrTitle);
			}
			
			if (null != node.mstrRemotePlayUri) {
				values.put("play_uri", node.mstrRemotePlayUri);
			}
			
			if (null != node.mstrSentTo) {
				values.put("send_to", node.mstrSentTo);
			}
			
			if(null != node.mstrPath){
				values.put("localpath", node.mstrPath);
			}
			values.put("flag",0);
			values.put("current_bytes",node.mlCurrent_bytes);
			values.put("duration",node.mlDuration);
			
			values.put("account",SettingConfig.Instance().getAccount());
	
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
			iRes = (int) db.insert("shares", null, values);
	        
			Alog.i(TAG,"insert item to share tbale, id = " + iRes);
			node.miId = iRes;

		}
		
		return iRes;
	}
	
	@Override
	public String registerCallback(IVideoCallback cb) {
		
		String ret = Global.generateUUID();
		
		// Draws a new UUID until it is not already a key, so an existing registration is never
		// overwritten.
		while(mhmpCallbacks.containsKey(ret))
		{
			ret = Global.generateUUID();
		}
		
		mhmpCallbacks.put(ret, cb);
		
		return ret;
	}
	
	/**
	 * Deletes the row and drops its cache entry, then sends onRemoved(null) to one callback. The
	 * return is always 0, whether or not a row existed.
	 */
	@Override
	public int removeNode(int id) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		db.delete("shares", 
	    		  "_id = " + id, 
	    		  null);
		mhmpNodes.remove(id);
		
		for(Map.Entry<String, IVideoCallback> item : mhmpCallbacks.entrySet())
		{
			item.getValue().onRemoved(null);
			break;
		}
		
		Alog.i(TAG, "removenode index:" + id);
		
		return 0;
	}
	
	@Override
	public int removeNodeByPath(String strPath) {
		return 0;
	}
	
	/**
	 * Clears the whole cache, then lists rows of the current account, matched case-insensitively,
	 * newest _id first. Each id is reported with onSearched(ijSearchId, id, false), and the run
	 * ends with onSearched(ijSearchId, 0, true), which is sent even when nothing matched. A key
	 * such as ab"c becomes title like "%ab""c%", with the quote doubled so it stays inside the
	 * literal.
	 */
	@Override
	public int search(int ijSearchId, String strKey, int filter) {
		
		mhmpNodes.clear();
		
		int columnIndex = 0;
		int iID = 0;

		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		String sortOrder = "_id DESC";
		
		StringBuilder stringBuilder = new StringBuilder();
		String write_status = " or status < 200 or status >= 300";
		String account = SettingConfig.Instance().getAccount();
        stringBuilder.append("account = ? COLLATE NOCASE");
		if(strKey!=null && strKey.length() > 0){
			String data = strKey.replace("\"", "\"\"");
			String expr = "title like \"%"+data+"%\"";
			stringBuilder.append(" and "+expr);
        }

		// the filter argument is not applied; flag 0 is required only of rows in status 2xx
		stringBuilder.append(" and (flag = 0" + write_status + ")");
		
		Cursor c =
				db.query("shares", null,
						 stringBuilder.toString(), new String[] { String.valueOf(account) },
						 null, null,
						 sortOrder);
		
		if( c == null){
			Alog.i(TAG, "search none row");
		}else{
			if (c.moveToFirst()) {
			
				columnIndex = c.getColumnIndex("_id");
				iID = c.getInt(columnIndex);
				
				for(Map.Entry<String, IVideoCallback> item : mhmpCallbacks.entrySet())
				{
					item.getValue().onSearched(ijSearchId, iID, false);
					break;
				}
				
				// The first row is handled before this loop because moveToFirst already positioned
				// the cursor on it; moveToNext then walks the rest.
				while (c.moveToNext())
				{
						
					iID = c.getInt(columnIndex);
			
					for(Map.Entry<String, IVideoCallback> item : mhmpCallbacks.entrySet())
					{
						item.getValue().onSearched(ijSearchId, iID, false);
						break;
					}
				}
			}
		}
	
		if(c!=null){  c.close(); c=null; }
		
		for(Map.Entry<String, IVideoCallback> item : mhmpCallbacks.entrySet())
		{
			item.getValue().onSearched(ijSearchId, 0, true);
			break;
		}
		
		return miSearchId++;
	}
	
	@Override
	public void unRegisterCallback(String str) {
		mhmpCallbacks.remove(str);
	}
	
	/**
	 * Always writes status, flag and current_bytes, and writes title, play_uri and send_to only
	 * when they are non-null. The row is chosen by info.miId while the cache is keyed by iId, so
	 * the two must agree for a later getNodebyTableId to reflect the table. Returns the number of
	 * rows changed, or -1 when info is null.
	 */
	@Override
	public int updateNode(int iId, VideoNode info) {
		
		int iRes = -1;
		
		if(null != info){
			ContentValues values = new ContentValues();

			values.put("status", info.miStatus);
			if (null != info.mstrTitle) {
				values.put("title", info.mstrTitle);
			}
			
			if(null != info.mstrRemotePlayUri){
				values.put("play_uri", info.mstrRemotePlayUri);
			}
			
			if(null != info.mstrSentTo){
				values.put("send_to", info.mstrSentTo);
			}
			values.put("flag", info.miFlag);
			values.put("current_bytes", info.mlCurrent_bytes);
			
			SQLiteDatabase db = mDBHelper.getWritableDatabase();
	        iRes = db.update("shares",
	        				 values,
	        				 "_id = " + info.miId,
	                         null);

			Alog.i(TAG, "update item to inbox_db, id = " + info.miId + " iRes = " + iRes);

			mhmpNodes.remove(iId);
			// The caller's own object is cached, so later changes to it show through
			// getNodebyTableId without another update.
			mhmpNodes.put(iId, info);
		}
		
		return iRes;
	}
	
	@Override
	public int updateNodeByPath(String strPath, VideoNode prop) {
		return 0;
	}
	
	@Override
	public void prepareThumbnail(int iId) {
	}

	/**
	 * Walks every row of the table regardless of account and hands each unfinished share to one
	 * callback through onTaskChecked, with type SHARE and the row's account. Rows that
	 * generateNode cannot resolve, and rows that SharesImp.isStatusCompleted accepts, are skipped.
	 */
	@Override
	public void checkDBTask() {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		int iUserCol;
		String user;
		Cursor cur =
	              db.query(
	            		  "shares",
	                      null,
	                      null,
	                      null,
	                      null,
	                      null,
	                      null
	                      );
		Alog.i(TAG,"cur Count:"+cur.getCount());
		if (cur != null) {
			if (cur.moveToFirst()) {
				do{
					VideoNode node = generateNode(cur);
					if (null == node) {
						Alog.e(TAG, "node null in outbox db");
						// Inside a do-while, continue jumps to the moveToNext condition, so
						// skipped rows still advance the cursor.
						continue;
					}

					if(SharesImp.isStatusCompleted(node.miStatus)){
						Alog.i(TAG, "need not restart");
						continue;
					}

					iUserCol = cur.getColumnIndex("account");
					user = cur.getString(iUserCol);

					Alog.i(TAG, "check share");

					for (Map.Entry<String, IVideoCallback> item : mhmpCallbacks.entrySet()) {
						item.getValue().onTaskChecked(node, ITask.TASK_TYPE.SHARE, user);
						break;
					}
				}while(cur.moveToNext());

			}
			cur.close();
			cur=null;

		} else {
			Alog.e(TAG, "local dabase cur null");
		}
	}

	@Override
	public int removeNodebyTableId(int id) {
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		db.delete("shares",
	    		  "_id = " + id, 
	    		  null);
		mhmpNodes.remove(id);
		
		for(Map.Entry<String, IVideoCallback> item : mhmpCallbacks.entrySet())
		{
			item.getValue().onRemoved(null);
			break;
		}
		
		Alog.i(TAG, "removenode index:" + id);
		
		return 0;
	}

	@Override
	public int doubleDownloadCheck(String strURL) {
		return 0;
	}

	/**
	 * Always returns a fresh node; a null or empty path gives one with a null remote path and
	 * thumbnail. Among rows with this localpath, the first with a non-empty remotepath supplies
	 * both values, and they are then written back to every row with the same localpath. With no
	 * such row, remotepath stays null, nothing is written, and the thumbnail reported is the one
	 * from the last row read.
	 */
	@Override
	public VideoNode fileIsUploaded(String localpath) {
		VideoNode result = new VideoNode();
		if(localpath == null || localpath.length() == 0){
			Alog.i(TAG, "OutBoxDBManagerAndroidWrapper:[fileIsUploaded] illegal parameter");
			return result;
		}
		
		String remotepath = null;
		String remoteThumbUri = null;
		
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		// Double quotes in the path are doubled, so a"b becomes localpath="a""b".
		String selection = "localpath" + "=" + "\"" + localpath.replace("\"", "\"\"") +  "\"";
        Cursor c =
              db.query(
                  "shares",
                  null,
                  selection,
                  null,
                  null,
                  null,
                  null
                  );

        if(c == null){
        	Alog.i(TAG, "OutBoxDBManagerAndroidWrapper:[fileIsUploaded]can't find the item");
        }else{
	        if (c.moveToFirst()) {
	        	do {
	        		int iLoacalPath = c.getColumnIndex("localpath");
		            int iRemotePath = c.getColumnIndex("remotepath");
		            int iThumb = c.getColumnIndex("thumbnailuri");
		            String path = c.getString(iLoacalPath);
		            String rp =  c.getString(iRemotePath);
		            remoteThumbUri =  c.getString(iThumb);
		            
		            if (rp != null && rp.length() != 0 && path.compareTo(localpath) == 0) {
		            	remotepath = rp;
		            	break;
					}
				} while (c.moveToNext());
	         }
	        
	        c.close();
	        // set remote path in this case
	        if (remotepath != null && remoteThumbUri != null) {
				ContentValues values = new ContentValues();
				
				values.put("remotepath", remotepath);
				values.put("thumbnailuri", remoteThumbUri);
				
				int affectedRows = mDBHelper.getWritableDatabase().update("shares", values, selection, null);
				Alog.i(TAG, "OutBoxDBManagerAndroidWrapper:[fileIsUploaded] affected rows is " + affectedRows);
			}
	        
	        result.mstrremotePath = remotepath;
	        result.mstrThumbUri = remoteThumbUri;
        }

		return result;
	}
	
	/**
	 * An empty path is only logged, and the update still runs. String.valueOf turns a null path
	 * into the text "null", which then becomes the value matched. remotepath and thumbnailuri are
	 * set on every row whose localpath matches, null arguments store SQL NULL, and the number of
	 * changed rows is returned.
	 */
	@Override
	public int updateRemotePath(String localpath, String remotePath, String thumbuuri) {
		if(localpath == null || localpath.length() == 0){
			Alog.i(TAG, "OutBoxDBManagerAndroidWrapper:[updateRemotePath] illegal parameter");
		}
		 SQLiteDatabase db = mDBHelper.getReadableDatabase();
		 String selection = "localpath" + "=" + "\"" + String.valueOf(localpath).replace("\"", "\"\"") +  "\"";
	        Cursor c =
	              db.query(
	            		  "shares",
	                      null,
	                      selection,
	                      null,
	                      null,
	                      null,
	                      null
	                      );

	        if(c == null){
	        	Alog.i(TAG, "OutBoxDBManagerAndroidWrapper:[updateRemotePath]can't find the item");
	        }else if (c.moveToFirst()) {
	        	do {
	        		int iLoacalPath = c.getColumnIndex("localpath");
		            int iRemotePath = c.getColumnIndex("remotepath");
		            String path = c.getString(iLoacalPath);
		            c.getString(iRemotePath);

		            if (remotePath != null && remotePath.length() != 0 && path.compareTo(localpath) == 0) {
		            	break;
					}
				} while (c.moveToNext());
	         }
	        
	        c.close();

			ContentValues values = new ContentValues();
			
			values.put("remotepath", remotePath);
			values.put("thumbnailuri", thumbuuri);
			
			return mDBHelper.getWritableDatabase().update("shares", values, selection, null);
	}
	
	/**
	 * Moves every row still at flag 0 to the given flag and returns how many changed. Passing 0 is
	 * only logged and still runs against the same rows. Once a row with a 2xx status leaves flag
	 * 0, search stops listing it. The database is closed after the update.
	 */
	@Override
	public int updateFlag(int flag) {
		if (flag == 0){
			Alog.i(TAG, "OutBoxDBManagerAndroidWrapper:[updateRemotePath] illegal parameter");
		}
		 String selection = "flag= 0";		

			ContentValues values = new ContentValues();
			
			values.put("flag", flag);
			
			int result = mDBHelper.getWritableDatabase().update("shares", values, selection, null);
			mDBHelper.getWritableDatabase().close();
			return result;
	}
	/**
	 * Drops every cached node, null results included, so the next lookups go back to the database.
	 */
	@Override
	public void releaseData() {
		if( mhmpNodes != null)
		   	 mhmpNodes.clear();
		};


	@Override
	public void insertTransaction(List<VideoInfo> vlist) {
		
	}
}
