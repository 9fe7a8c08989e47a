/*
 * Lists the videos in external storage through the MediaStore content provider and removes them.
 * search builds one cursor that skips download folders and can filter by title, then reports each
 * row to a registered callback. getNode and removeNode read positions in that cursor. mCursor is
 * shared and guarded by Global.MyVideoCursorLock in getNode, removeNode, search and releaseData.
 * removeNode also removes matching outbox entries before deleting the MediaStore row. Many
 * interface methods here do nothing and return 0 or null.
 */
package com.selmerio.videoshow.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore.Video.Media;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.OutBoxVideoManager;
import com.selmerio.videoshow.interfaces.IVideoCallback;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.VideoInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*
 * Android wrapper class read video files from sdcard. Utilize ContentProvider
 * on Android platform.
 */
public class MyVideoDBManagerAndroidWrapper extends MyVideoDBManager {
	public static final String TAG = Alog
			.registerMod("MyVideoDBManagerAndroidWrapper");

	// The download folder on external storage, excluded from the video list.
	public static final String DOWNLOAD_BUCKET_NAME = Environment
			.getExternalStorageDirectory().toString() + "/download";

	// The download folder's bucket id, matched against the MediaStore
	// bucket_id column.
	public static final String DOWNLOAD_BUCKET_ID = getBucketId(DOWNLOAD_BUCKET_NAME);

	
	// The app's own download folder; its subfolders are excluded from the
	// video list.
	public static final String VIDEOBOX_DOWNLOAD_BUCKET_NAME = Environment
			.getExternalStorageDirectory().toString()
			+ "/selmerio/videoshow/download";

	// The app's download folder's bucket id.
	public static final String VIDEOBOX_DOWNLOAD_BUCKET_ID = getBucketId(VIDEOBOX_DOWNLOAD_BUCKET_NAME);

	// get the Hash string of the path
	public static String getBucketId(String path) {
		// The bucket id is the decimal hashCode of the lower-cased path, so "A" and "a" both give
		// "97".
		return String.valueOf(path.toLowerCase().hashCode());
	}


	/**
	 * Keys are generated UUIDs. This map is used without a lock. Notifications go only to the
	 * first entry in the map's iteration order.
	 */
	protected HashMap<String, IVideoCallback> mhmpCallbacks = new HashMap<String, IVideoCallback>();
	/**
	 * Holds the result of the last search. It is null before the first search and after
	 * releaseData, and getNode and removeNode index into it.
	 */
	private Cursor mCursor = null;

	/**
	 * Reads the row the cursor is already on without moving it, so the caller must position it
	 * first.
	 */
	public VideoNode generateNode(Cursor cur) {
		if (cur == null) {
			Alog.i(TAG, "exit generateNode because of cur is null");
			return null;
		}
		int iId = cur.getColumnIndex(Media._ID);
		int iData = cur.getColumnIndex(Media.DATA);
		int iSize = cur.getColumnIndex(Media.SIZE);
		int iMimiTye = cur.getColumnIndex(Media.MIME_TYPE);
		int iTitle = cur.getColumnIndex(Media.TITLE);
		int iDuration = cur.getColumnIndex(Media.DURATION);
		int iResolution = cur.getColumnIndex(Media.RESOLUTION);
		int iDesc = cur.getColumnIndex(Media.DESCRIPTION);
		int iAddDate = cur.getColumnIndex(Media.DATE_ADDED);
		VideoNode node = new VideoNode();
		node.miId = cur.getInt(iId);
		node.mstrPath = cur.getString(iData);
		node.mlTotal_bytes = cur.getLong(iSize);
		node.mstrMimeType = cur.getString(iMimiTye);
		node.mstrTitle = cur.getString(iTitle);
		node.mlDuration = cur.getLong(iDuration);
		node.mstrResolution = cur.getString(iResolution);
		node.mstrDescription = cur.getString(iDesc);
		node.mlAddDate = cur.getLong(iAddDate);
		return node;
	}

	public VideoNode getNodebyTableId(int index) {
		VideoNode node = null;
		// A negative index skips the query and returns null.
		if(index >= 0) {
			ContentResolver cr = Inst.Instance().mInstConfig.mApplication
					.getContentResolver();
			Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, null, "_id = " + index,
					null, null);
			if(cur != null) {
				if(cur.moveToFirst()) {
					node = generateNode(cur);
				}
				// The cursor is closed whether or not a row was found.
				cur.close();
			}
		}
		return node;
	}	

	/*
	 * (non-Javadoc) @see
	 * com.selmerio.videoshow.interfaces.IDBManager#getNode(int)
	 */

	public VideoNode getNode(int index) {
		VideoNode node = null;
		synchronized (Global.MyVideoCursorLock) {
			// search must have run first, because mCursor is null before that. moveToFirst returns
			// false on an empty cursor, which leaves node null.
			if (index >= 0 && mCursor.moveToFirst()) {
				mCursor.moveToPosition(index);
				node = generateNode(mCursor);
			}
		}
		return node;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#getNodeByPath(java.lang
	 * .String)
	 */
	@Override
	public VideoNode getNodeByPath(String strPath) {
		// Always returns null; no path lookup takes place.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#insertNode(com.selmerio
	 * .videoshow.content.VideoNode)
	 */
	@Override
	public int insertNode(VideoNode node) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#registerCallback(com.selmerio
	 * .videoshow.interfaces.IVideoCallback)
	 */
	@Override
	public String registerCallback(IVideoCallback callback) {
		String strKey = Global.generateUUID();
		// Generates keys until it finds one not already in use, so a registered callback is never
		// overwritten.
		while (mhmpCallbacks.containsKey(strKey)) {
			strKey = Global.generateUUID();
		}
		mhmpCallbacks.put(strKey, callback);
		return strKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#removeNode(int)
	 */
	@Override
	public int removeNode(int index) {
		ContentResolver cr = Inst.Instance().mInstConfig.mApplication
				.getContentResolver();
		// id stays 0 when index is not a valid cursor position, so the outbox lookup below runs
		// with 0 and the delete is skipped.
		long id = 0;
		synchronized (Global.MyVideoCursorLock) {
			if (mCursor.moveToPosition(index)) {
				int iIdIndex = mCursor.getColumnIndex(Media._ID);
				id = mCursor.getLong(iIdIndex);
			}
		}
		Alog.i(TAG, "removeNode");
		
		// remove the outbox entries that came from this video
		int[] iDsofShareDb = new int[10];
		int iRes = OutBoxVideoManager.Instance().queryShareDbBySourceDdId((int)id, iDsofShareDb);
		if(iRes > 0) {
			for(int i = 0; i < iRes; i++) {
				Alog.i(TAG, "removeNode myvideo:"+iDsofShareDb[i]);
				OutBoxVideoManager.Instance().removeNodeByDBId(iDsofShareDb[i]);
			}
		}
		int iRet = 0;
		if (id > 0) {
			// Deletes by MediaStore _id. Only a positive delete count triggers the callback.
			iRet = cr.delete(Media.EXTERNAL_CONTENT_URI, "_id = " + id, null);
			if (iRet > 0) {
				Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
						.entrySet().iterator();
				// Only the first registered callback is told, and with a null argument.
				if (it.hasNext()) {
					Map.Entry<String, IVideoCallback> entry = it.next();
					entry.getValue().onRemoved(null);
				}
			}
		}
		// Always returns 0, whatever the delete returned.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#removeNodeByPath(java.lang
	 * .String)
	 */
	@Override
	public int removeNodeByPath(String strPath) {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#search(int,
	 * java.lang.String, int)
	 */
	@Override
	public int search(int iSearchId, String strKey, final int filter) {
		// With no sdcard, callers get only the final completion callback.
		if (Inst.Instance().mInstConfig.mbSdcardAvailable) {
			ContentResolver cr = Inst.Instance().mInstConfig.mApplication
					.getContentResolver();
			synchronized (Global.MyVideoCursorLock) {
				// The old cursor is closed before the new query, so positions from an earlier
				// search no longer apply.
				if (mCursor != null) {
					mCursor.close();
					mCursor = null;
				}
				File dir = null;
				StringBuilder where = new StringBuilder();
				where.append(Media.BUCKET_ID + " != \"" + DOWNLOAD_BUCKET_ID
						+ "\"");// skip the download folder
				// Each direct subfolder of the app's download folder adds its own bucket-id
				// exclusion, because MediaStore buckets are per folder. Files placed directly in
				// that folder are not excluded by this loop.
				dir = new File(VIDEOBOX_DOWNLOAD_BUCKET_NAME);
				if(dir.isDirectory() && dir.exists()){
					File[] filelist = dir.listFiles();
					if(filelist != null){
						for (int i = 0; i < filelist.length; i++) {
							if(filelist[i].isDirectory()){
								where.append(" and " + Media.BUCKET_ID + " != \""+ getBucketId(filelist[i].getPath())+ "\"");
							}
						}
					}
				}
				// A key of ab"c becomes the clause title like "%ab""c%".
				if (strKey != null && strKey.length() > 0) {
					String temp = strKey.replace("\"", "\"\"");//escape to prevent SQL injection attack
					where.append(" and " + Media.TITLE + " like \"%" + temp + "%\"");
				}
				// Newest ids come first because of the descending _ID sort.
				mCursor = cr.query(Media.EXTERNAL_CONTENT_URI, null,
						where.toString(), null, Media._ID + " DESC");
				Alog.i(TAG, "search where:" + where.toString());
				if (null == mCursor) {
					Alog.i(TAG, "search none row");
				} else {
					// Each row is reported as onSearched(id, position, false), and the call after
					// the lock then sends onSearched(id, 0, true) to mark the end.
					if (mCursor.moveToFirst()){
						do {
							Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
								.entrySet().iterator();
							if (it.hasNext()) {
								Map.Entry<String, IVideoCallback> entry = it.next();
								entry.getValue().onSearched(iSearchId,
										mCursor.getPosition(), false);
							}
						} while (mCursor.moveToNext());
					}
				}
			}// end of lock
			// This completion call is made even when the query returned null.
			Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
					.entrySet().iterator();
			if (it.hasNext()) {
				Map.Entry<String, IVideoCallback> entry = it.next();
				entry.getValue().onSearched(iSearchId, 0, true);

			}
		} else {
			Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
					.entrySet().iterator();
			if (it.hasNext()) {
				Map.Entry<String, IVideoCallback> entry = it.next();
				entry.getValue().onSearched(iSearchId, 0, true);

			}
		}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#unRegisterCallback(java
	 * .lang.String)
	 */
	@Override
	public void unRegisterCallback(String strKey) {
		// Removing an unknown key does nothing.
		mhmpCallbacks.remove(strKey);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#updateNode(int,
	 * com.selmerio.videoshow.content.VideoNode)
	 */

	public int updateNode(int index, VideoNode node) {
		return 0;
	}

	public int updateNodeThumbMagaicById(long id, long magicId) {
		ContentResolver cr = Inst.Instance().mInstConfig.mApplication
				.getContentResolver();
		ContentValues values = new ContentValues();
		// Stores magicId in the MINI_THUMB_MAGIC column of the row with this _id. The method
		// returns 0 whatever update affects.
		values.put(Media.MINI_THUMB_MAGIC, magicId);
		cr.update(Media.EXTERNAL_CONTENT_URI, values, "_id=" + id, null);
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#updateNodeByPath(java.lang
	 * .String, com.selmerio.videoshow.content.VideoNode)
	 */
	@Override
	public int updateNodeByPath(String strPath, VideoNode node) {
		return 0;
	}

	@Override
	public void prepareThumbnail(int iPos) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selmerio.videoshow.interfaces.IDBManager#checkDBTask()
	 */
	@Override
	public void checkDBTask() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selmerio.videoshow.interfaces.IDBManager#removeNodebyTableId(int)
	 */
	@Override
	public int removeNodebyTableId(int index) {
		return 0;
	}

	public int queryShareDbBySourceDdId(int idInMyVideoDd, int[] outId) {
		// Returns 0 and leaves outId untouched.
		return 0;
	}

	@Override
	public int doubleDownloadCheck(String localpath) {
		return 0;
	}

	@Override
	public VideoNode fileIsUploaded(String localpath) {
		return null;
	}

	@Override
	public int updateRemotePath(String localpath, String remotepath,
			String thumbnailuri) {
		return 0;
	}

	@Override
	public int updateFlag(int flag) {
		return 0;
	}

	@Override
	public void releaseData() {
		// A second call does nothing because mCursor is then null. Same lock as search and getNode.
		synchronized (Global.MyVideoCursorLock) {
			if (mCursor != null) {
				// The cursor is closed only if it is still open, and the field is then cleared.
				if (!mCursor.isClosed()) {
					mCursor.close();
				}
				mCursor = null;
			}
		}
	}
	@Override
	public void insertTransaction(List<VideoInfo> vlist) {
	}

}
