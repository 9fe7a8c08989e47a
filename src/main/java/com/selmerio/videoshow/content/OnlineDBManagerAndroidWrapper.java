/*
 * Keeps online video search results in a named SQLite table, reads them back as VideoNode objects
 * and tells registered callbacks how a search went. setTableName picks the table that createTable,
 * insertNode, insertTransaction, search, getSearchedItemCount and CurrentTableExist all use, so it
 * must be set before them. search re-queries the whole table into a shared cursor; getNode then
 * moves that cursor to a row and buildNode maps the row to a node, until releaseData closes it.
 * Several IDBManager methods here return a fixed 0 or null without touching the database.
 */
package com.selmerio.videoshow.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.interfaces.IVideoCallback;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OnlineDBManagerAndroidWrapper extends OnlineDBManager {
	public static final String TAG = Alog.registerMod("OnlineDBManagerAndroidWrapper");

	/**
	 * Callbacks keyed by the UUID string registerCallback hands out; unRegisterCallback removes by
	 * that key.
	 */
	protected HashMap<String, IVideoCallback> mhmpCallbacks = new HashMap<String, IVideoCallback>();
	AndroidDatabaseSearch mDBHelper;
	/**
	 * Result cursor of the latest search, kept open so getNode can read rows by position; null
	 * before any search and after releaseData.
	 */
	private Cursor mCursor = null;

	private String mCurrentTableName = null;

	public OnlineDBManagerAndroidWrapper() {
		mDBHelper = new AndroidDatabaseSearch(
		                    Inst.Instance().mInstConfig.mApplication);
	}

	@Override
	public int doubleDownloadCheck(String remotePath) {
		return 0;
	}

	/**
	 * The cursor must already sit on a row. getColumnIndex gives -1 for a missing column, so each
	 * column named here must exist in the table. Returns null for a null cursor.
	 */
	public VideoNode buildNode(Cursor cur) {
		Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[buildNode]");

		VideoNode tmp = null;

		if (cur == null) {
			Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[buildNode] " +
			                            "illegal parameter");
		} else {
			int id = cur.getColumnIndex("ID");
			int title = cur
			                .getColumnIndex("title");
			int duration = cur
			                   .getColumnIndex("duration");
			int description = cur
			                      .getColumnIndex("description");
			int sdi = cur.getColumnIndex("sdi");
			int thumbnailuri = cur
			                       .getColumnIndex("thumbnailuri");
			int thumbnailpath = cur
			                        .getColumnIndex("thumbnailpath");
			int uri = cur.getColumnIndex("uri");
			int uploaddate = cur
			                     .getColumnIndex("uploaddate");
			int uploadtime = cur
			                     .getColumnIndex("uploadtime");
			int weburi = cur.getColumnIndex("weburi");

			tmp = new VideoNode();

			tmp.miId = cur.getInt(id);
			tmp.mstrTitle = cur.getString(title);
			tmp.mlDuration = cur.getLong(duration);
			tmp.mstrDescription = cur.getString(description);
			tmp.mstrSdiOnServer = cur.getString(sdi);
			tmp.mstrThumbUri = cur.getString(thumbnailuri);
			tmp.mstrThumbPath = cur.getString(thumbnailpath);
			tmp.mstrRemotePageUri = cur.getString(uri);
			tmp.mstrDate = cur.getString(uploaddate);
			tmp.mstrTime = cur.getString(uploadtime);
			tmp.mstrWebUri = cur.getString(weburi);

		}

		return tmp;
	}

	/**
	 * @category 获取下标为index的视频节点。
	 * @method public VideoNode getNode(int index)
	 * @param index
	 *	    - 内容表下标。
	 * @return VideoNode - 内容子项。
	 */
	@Override
	public VideoNode getNode(int index) {
		Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[getNode]");

		VideoNode node = null;

		// moveToPosition returns false past the last row, so an index at or beyond the row count
		// gives null, as does calling before search.
		if (index >= 0 && mCursor != null && mCursor.moveToPosition(index)) {
			node = buildNode(mCursor);
		}

		return node;
	}

	/**
	 *
	 * @method public VideoNode getNodeByPath(String strPath)
	 * @param strPath
	 *	    - 文件路径。
	 * @return VideoNode - 视频文件的详细信息。
	 */
	@Override
	public VideoNode getNodeByPath(String strPath) {
		return null;
	}

	@Override
	public VideoNode getNodebyTableId(int Id) {
		return null;
	}

	@Override
	public int queryShareDbBySourceDdId(int sourceId, int[] result) {
		return 0;
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert failed, and writes
	 * that same value into node.miId.
	 */
	@Override
	public int insertNode(VideoNode node) {
		Alog.i(TAG, "OnlineDBManagerAndroidWrapper: [insertNode]");
		int iRes = -1;

		if (node != null) {
			ContentValues values = new ContentValues();
			if (null != node.mstrTitle) {
				values.put("title", node.mstrTitle);
			}
			// Unlike the other fields, duration is left out when it is zero rather than null, so a
			// zero duration is not stored.
			if (0 != node.mlDuration) {
				values.put("duration", node.mlDuration);
			}
			if (null != node.mstrDescription) {
				values.put("description", node.mstrDescription);
			}
			if (null != node.mstrSdiOnServer) {
				values.put("sdi", node.mstrSdiOnServer);
			}
			if (null != node.mstrThumbUri) {
				values.put("thumbnailuri", node.mstrThumbUri);
			}
			if (null != node.mstrThumbPath) {
				values.put("thumbnailpath", node.mstrThumbPath);
			}
			if (null != node.mstrRemotePageUri) {
				values.put("uri", node.mstrRemotePageUri);
			}
			if (null != node.mstrDate) {
				values.put("uploaddate", node.mstrDate);
			}
			if (null != node.mstrTime) {
				values.put("uploadtime", node.mstrTime);
			}
			if (null != node.mstrWebUri) {
				values.put("weburi", node.mstrWebUri);
			}

			// The long row id is narrowed to int for the return value and the node id.
			iRes = (int) mDBHelper.getWritableDatabase().insert(mCurrentTableName,
			               null, values);
			Alog.i(TAG, "insert item to search table, id = " + iRes);
			node.miId = iRes;
		}

		return iRes;
	}

	@Override
	public void prepareThumbnail(int nodeId) {

	}

	@Override
	public String registerCallback(IVideoCallback callback) {
		// Draws a new UUID until it clashes with no existing key, so each registration gets its
		// own key and none overwrites another.
		String strKey = Global.generateUUID();

		while (mhmpCallbacks.containsKey(strKey)) {
			strKey = Global.generateUUID();
		}

		mhmpCallbacks.put(strKey, callback);

		return strKey;
	}

	@Override
	public int removeNode(int index) {
		return 0;
	}

	@Override
	public int removeNodeByPath(String strPath) {
		return 0;
	}

	@Override
	public int removeNodebyTableId(int id) {
		return 0;
	}

	/**
	 * Counts rows with its own short-lived query and closes it, leaving mCursor and getNode
	 * untouched; gives 0 when the current table does not exist.
	 */
	public int getSearchedItemCount() {
		int nItems = 0;
		Cursor cursor;
		if (CurrentTableExist()) {
			cursor = mDBHelper.getReadableDatabase().query(
			             mCurrentTableName, null, null, null, null, null, null);
			if (cursor != null) {
				nItems = cursor.getCount();
				cursor.close();
			}
		}
		return nItems;
	}

	/**
	 * The query has no selection, so it returns every row of the current table; strKey is only
	 * logged and filter is not read. Returns the row count, or 0 when the table is missing, and in
	 * that case no callback fires.
	 */
	@Override
	public int search(int displayIndex, String strKey, int filter) {
		Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[search]");

		int totalitem = 0;
		if (CurrentTableExist()) {
			// The previous result cursor is closed before it is replaced, so repeated searches do
			// not leave cursors open.
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			mCursor = mDBHelper.getReadableDatabase().query(
			              mCurrentTableName, null, null, null, null, null, null);
			if (mCursor == null) {
				Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[search]"
				                + "search none row in the db  "
				                + mCurrentTableName);
			} else {
				if (mCursor.moveToFirst()) {
					int index = 0;
					totalitem = mCursor.getCount();
					Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[search] "
					                + "the current keyword  is " + strKey);
					Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[search] "
					                + "the current table name is "
					                + mCurrentTableName);
					Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[search] "
					                + "the searched total item is " + totalitem);
					do {
						boolean done = false;
						Iterator<HashMap.Entry<String, IVideoCallback>> it = mhmpCallbacks
						                .entrySet().iterator();

						// Only the first callback the HashMap iterator yields is told; with
						// several registered, which one that is does not follow registration
						// order.
						if (it.hasNext()) {
							HashMap.Entry<String, IVideoCallback> en = it.next();
							// Sends the row's cursor position with done false, e.g. a three-row
							// table gives positions 0, 1, 2.
							en.getValue().onSearched(displayIndex,
							                         mCursor.getPosition(), done);
						}

						// The row ID is read here only for the log line below.
						index = mCursor.getInt(mCursor.getColumnIndex
						                       ("ID"));
						Alog.i(TAG, "the node id is" + index);
					} while (mCursor.moveToNext());

					Iterator<HashMap.Entry<String, IVideoCallback>> it = mhmpCallbacks.entrySet().iterator();
					if (it.hasNext()) {
						HashMap.Entry<String, IVideoCallback> en = it.next();
						// After the last row a final call with position 0 and done true marks the
						// search as finished.
						en.getValue().onSearched(displayIndex, 0, true);
					}
				} else { // 数据为空时，也触发搜索完毕的回调
					Iterator<HashMap.Entry<String, IVideoCallback>> it = mhmpCallbacks.entrySet().iterator();
					if (it.hasNext()) {
						HashMap.Entry<String, IVideoCallback> en = it.next();
						en.getValue().onSearched(displayIndex, 0, true);
					}
				}
			}

		} else {
			Alog.i(TAG, "OnlineDBManagerAndroidWrapper:[search] "
			                + mCurrentTableName + "doesn't exist");
		}

		return totalitem;
	}

	@Override
	public void unRegisterCallback(String strKey) {
		mhmpCallbacks.remove(strKey);
	}

	@Override
	public int updateNode(int index, VideoNode node) {
		return 0;
	}

	@Override
	public int updateNodeByPath(String strPath, VideoNode node) {
		return 0;
	}

	public void setTableName(String tn) {
		mCurrentTableName = tn;
	}

	/**
	 * Creates the table named by the last setTableName call.
	 */
	public void createTable() {
		mDBHelper.onCreateTable(mDBHelper.openWritableDB(), mCurrentTableName);
	}

	public void deleteTable(String name) {
		mDBHelper.onDeleteTable(mDBHelper.openWritableDB(), name);
	}

	/**
	 * Drops every table except downloads, shares and the platform tables android_metadata and
	 * sqlite_sequence. Names are collected first and dropped in a second loop.
	 */
	public void destroySearchTable() {

		List<String> list = mDBHelper.onQueryDBTable(mDBHelper.getReadableDatabase());
		List<String> tmp = new ArrayList<String>();

		for (String element : list) {
			if (element.compareTo("downloads") != 0 && element.compareTo("shares") != 0
			                && element.compareTo("android_metadata") != 0 && element.compareTo("sqlite_sequence") != 0) {
				tmp.add(element);
			}
		}

		for (String element : tmp) {
			deleteTable(element);
		}
	}

	public boolean CurrentTableExist() {
		boolean ret = false;
		List<String> list = mDBHelper.onQueryDBTable(mDBHelper.getReadableDatabase());
		for (String element : list) {
			// Case-sensitive exact match; false whenever no table name has been set.
			if (element != null && mCurrentTableName != null && element.compareTo(mCurrentTableName) == 0) {
				ret = true;
				break;
			}
		}

		return ret;
	}

	@Override
	public VideoNode fileIsUploaded(String filename) {
		return null;
	}

	@Override
	public void checkDBTask() {

	}

	@Override
	public int updateRemotePath(String localPath, String remoteUrl,
	                               String thumbnailPath) {
		return 0;
	}

	@Override
	public int updateFlag(int flag) {
		return 0;
	}

	/**
	 * After this getNode returns null until search runs again.
	 */
	@Override
	public void releaseData() {
		if (mCursor != null) {
			if (!mCursor.isClosed()) {
				mCursor.close();
			}
			mCursor = null;
		}
	}

	/**
	 * Inserts the whole list in one transaction: setTransactionSuccessful is reached only if every
	 * insert completed, and endTransaction in finally commits or rolls back. A null list is logged
	 * and nothing is written.
	 */
	@Override
	public void insertTransaction(List<VideoInfo> vlist) {
		if (vlist == null) {
			Alog.e(TAG, "search list is empty");
			return;
		}
		try {
			ContentValues values;
			mDBHelper.getReadableDatabase().beginTransaction();
			for (VideoInfo tmp : vlist) {
				// Each item gets a new local thumbnail path under a folder named after the current
				// table, built from a fresh UUID.
				String strThumbPath = Global.ONLINE_THUMB_ROOTPATH
				                      + mCurrentTableName + "/" + Global.generateUUID() + ".thp";

				values = new ContentValues();
				if (null != tmp.mtitle) {
					values.put("title", tmp.mtitle);
				}
				if (null != tmp.mduration) {
					// seconds to milliseconds
					values.put("duration", Long.parseLong(tmp.mduration) * 1000L);
				}
				if (null != tmp.mdescription) {
					values.put("description", tmp.mdescription);
				}
				if (null != tmp.msdi) {
					values.put("sdi", tmp.msdi);
				}
				if (null != tmp.mthumbnail) {
					values.put("thumbnailuri", tmp.mthumbnail);
				}
				if (null != strThumbPath) {
					values.put("thumbnailpath", strThumbPath);
				}
				if (null != tmp.muri) {
					values.put("uri", tmp.muri);
				}
				if (null != tmp.muploadDate) {
					values.put("uploaddate", tmp.muploadDate);
				}
				if (null != tmp.muploadTime) {
					values.put("uploadtime", tmp.muploadTime);
				}
				if (null != tmp.mwebUri) {
					values.put("weburi", tmp.mwebUri);
				}
				// SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
				// so such a row is skipped without stopping the loop.
				mDBHelper.getWritableDatabase().insert(mCurrentTableName, null,
				                                       values);
			}
			mDBHelper.getReadableDatabase().setTransactionSuccessful();
		} catch (SQLException e) {
			// transaction is rolled back by endTransaction
		} finally {
			mDBHelper.getReadableDatabase().endTransaction();
		}
	}

}
