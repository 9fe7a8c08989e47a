/*
 * Stores and reads inbox video rows through the content provider at
 * AndroidDatabaseHelper.DATABASE_URI, mapping each row to and from a VideoNode. search runs an
 * account-scoped query and keeps the result in mCursor, which getNode and removeNode then read by
 * position, so search must run before either of them. During search, the rows are also matched
 * against the server list held by InBoxVideoManager, and the in-memory nodes are updated from the
 * database. Results go to callbacks added by registerCallback, but each notification reaches only
 * the first entry the map's iterator yields. Several overrides return 0 or null without touching
 * the database.
 */
package com.selmerio.videoshow.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.IVideoCallback;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.providers.downloads.ArcDownloadReciever;
import com.selmerio.videoshow.sns.DownloadsImp;
import com.selmerio.videoshow.sns.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class InBoxDBManagerAndroidWrapper extends InBoxDBManager {
	public static final String	TAG					= Alog.registerMod(InBoxDBManagerAndroidWrapper.class
															.getSimpleName());
	/**
	 * Callbacks keyed by the UUID strings that registerCallback returns; every notification in
	 * this class calls only the first entry the iterator yields.
	 */
	protected HashMap<String, IVideoCallback>	mhmpCallbacks	= new HashMap<String, IVideoCallback>();
	/**
	 * Result of the most recent search, ordered by _id descending; it is replaced on each search
	 * and closed by releaseData, and getNode and removeNode read it directly.
	 */
	private Cursor	mCursor	= null;
	/**
	 * Counter returned and incremented by search; callbacks receive the caller's iSearchId
	 * instead, not this value.
	 */
	int								miSearchId	= 0;

	/**
	 * Used only by doubleDownloadCheck, which queries the SQLite table directly instead of going
	 * through the content resolver.
	 */
	AndroidDatabaseHelper			mDBHelper	= new AndroidDatabaseHelper(
														Inst.Instance().mInstConfig.mApplication);
	
	protected InBoxDBManagerAndroidWrapper() {
		
	}
	
	/**
	 * Reads the row the cursor is currently on, so the caller must position it first; column
	 * indexes are looked up by name on every call. Returns null only when the cursor is null.
	 */
	public VideoNode generateNode(Cursor cur) {
		VideoNode node = null;
		if (cur == null) {
			Alog.i(TAG, "exit generateNode because of cur is null");
			return node;
		}

		int iId = cur
				.getColumnIndex("_id");
		int iRemotePlayUri = cur
				.getColumnIndex("uri");
		int iData = cur
				.getColumnIndex("_data");
		int iTotalbytes = cur
				.getColumnIndex("total_bytes");
		int iCurrentbytes = cur
				.getColumnIndex("current_bytes");
		int iStatus = cur
				.getColumnIndex("status");
		int iMimiTye = cur
				.getColumnIndex("mimetype");
		int iTitle = cur
				.getColumnIndex("title");
		int iDesc = cur
				.getColumnIndex("description");
		int iDuration = cur
				.getColumnIndex("duration");
		int iMultiDuration = cur
				.getColumnIndex("multi_duration");
		int iResolution = cur
				.getColumnIndex("resolution");
		int iDownloadDbUri = cur.getColumnIndex("download_db_uri");
		int iThumbUri = cur.getColumnIndex("thumb_uri");
		int iThumbPath = cur.getColumnIndex("thumb_path");
		int iReceiveFrom = cur.getColumnIndex("receive_from");
		int iRemotePageUri = cur.getColumnIndex("page_uri");
		int iSdiOnServer = cur.getColumnIndex("sdi_on_server");
		int iVidOnServer = cur.getColumnIndex("vid_onserver");
		int iWebUri = cur.getColumnIndex("weburi");
		
		node = new VideoNode();
		node.miId = cur.getInt(iId);
		node.mstrRemotePlayUri = cur.getString(iRemotePlayUri);
		node.mstrPath = cur.getString(iData);
		node.mlTotal_bytes = cur.getLong(iTotalbytes);
		node.mlCurrent_bytes = cur.getLong(iCurrentbytes);
		node.miStatus = cur.getInt(iStatus);
		node.mstrMimeType = cur.getString(iMimiTye);
		node.mstrTitle = cur.getString(iTitle);
		node.mstrDescription = cur.getString(iDesc);
		node.mlDuration = cur.getLong(iDuration);
		node.mstrMultiDuration = cur.getString(iMultiDuration);
		node.mstrResolution = cur.getString(iResolution);
		node.mstrDownloadsDbUri = cur.getString(iDownloadDbUri);
		node.mstrThumbUri = cur.getString(iThumbUri);
		node.mstrThumbPath = cur.getString(iThumbPath);
		node.mstrReceiveFrom = cur.getString(iReceiveFrom);
		node.mstrRemotePageUri = cur.getString(iRemotePageUri);
		node.mstrSdiOnServer = cur.getString(iSdiOnServer);
		node.mstrVidOnServer = cur.getString(iVidOnServer);
		node.mstrWebUri = cur.getString(iWebUri);
		return node;
	}

	@Override
	public int queryShareDbBySourceDdId(int idInMyVideoDd, int[] outId) {
		return 0;
	}

	/**
	 * Looks a row up by its table _id with a fresh query, independent of mCursor; a negative index
	 * returns null without querying.
	 */
	@Override
	public VideoNode getNodebyTableId(int index) {
		VideoNode node = null;

		if (index >= 0) {
			ContentResolver cr = Inst.Instance().mInstConfig.mApplication
					.getContentResolver();
			Cursor inboxcur = cr.query(
					AndroidDatabaseHelper.DATABASE_URI, null,
					"_id = " + index, null, null);
			if (inboxcur == null) {
				Alog.i(TAG, "exit generateNode because of cur is null");
			}
			else {
				if (inboxcur.getCount() > 0) {
					if (inboxcur.moveToFirst()) {
						node = this.generateNode(inboxcur);
					}
				}
			}
			// The cursor is closed whether the row was found, the result was empty or moveToFirst
			// failed.
			if (inboxcur != null) {
				inboxcur.close();
				inboxcur = null;
			}
		}
		return node;
	}
	
	/**
	 * The index is a position in the last search's result, not a table id; a position out of range
	 * makes moveToPosition false and yields null.
	 */
	@Override
	public VideoNode getNode(int index) {
		VideoNode node = null;

		if (index >= 0 && mCursor.moveToPosition(index)) {
			node = generateNode(mCursor);
		}

		return node;
	}

	@Override
	public VideoNode getNodeByPath(String strPath) {
		return null;
	}

	/**
	 * Returns the new row id, or -1 for a null node or a null result Uri. It also mutates the
	 * node: status, thumb path and miId are written back to it.
	 */
	@Override
	public int insertNode(VideoNode node) {
		int iRes = -1;
		ContentResolver cr = Inst.Instance().mInstConfig.mApplication
				.getContentResolver();

		if (node != null) {
			ContentValues values = new ContentValues();

			if (node.mstrPath != null) {
				values.put("_data", node.mstrPath);
			}

			values.put("total_bytes", node.mlTotal_bytes);

			values.put("current_bytes", node.mlCurrent_bytes);

			// Status is forced to 190 whatever the node held, so a fresh row falls under search
			// filter 2 (status < 200).
			node.miStatus = 190;
			values.put("status", node.miStatus);

			if (node.mstrMimeType != null) {
				values.put("mimetype",
						node.mstrMimeType);
			}

			values.put(
					"useragent",
					"Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 (.NET CLR 3.5.30729)");

			if (node.mstrTitle != null) {
				values.put("title",
						node.mstrTitle);
				// The hint column receives the same title text.
				values.put("hint",
						node.mstrTitle);
			}

			if (node.mstrRemotePlayUri != null) {
				values.put("uri",
						node.mstrRemotePlayUri);
			}

			if (node.mstrDescription != null) {
				values.put(
						"description",
						node.mstrDescription);
			}

			values.put("duration",
					node.mlDuration);

			if (node.mstrWebUri != null) {
				values.put("weburi",
						node.mstrWebUri);
			}

			if (node.mstrRemotePageUri != null) {
				values.put("page_uri", node.mstrRemotePageUri);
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
			// A thumb path is kept only if it already lies under INBOX_THUMB_PATH; otherwise, or
			// when null, a new UUID-named ".thp" path there replaces it on both the row and the
			// node.
			if (node.mstrThumbPath != null) {
				if (node.mstrThumbPath.startsWith(Global.INBOX_THUMB_PATH)) {
					values.put("thumb_path", node.mstrThumbPath);
				}else {
					node.mstrThumbPath = Global.INBOX_THUMB_PATH
							+  Global.generateUUID() + ".thp" ;
					values.put("thumb_path", node.mstrThumbPath);
				}
			}else {
				node.mstrThumbPath = Global.INBOX_THUMB_PATH
						+  Global.generateUUID() + ".thp";
				values.put("thumb_path", node.mstrThumbPath);
			}
			if (node.mstrResolution != null) {
				values.put("resolution",
						node.mstrResolution);
			}
			if (node.mstrSdiOnServer != null) {
				values.put("sdi_on_server",
						node.mstrSdiOnServer);
			}
			// The current account is stored on every row; search and doubleDownloadCheck filter on
			// it case-insensitively.
			values.put("account", SettingConfig.Instance().getAccount());
			
			if (node.mstrVidOnServer != null) {
				// Stored as an Integer here, so a non-numeric string makes Integer.valueOf throw
				// NumberFormatException before any insert.
				values.put("vid_onserver",
						Integer.valueOf(node.mstrVidOnServer));
			}		
			//setvisible
			values.put("notificationpackage",
					Inst.Instance().mInstConfig.mApplication.getPackageName());
			// Together with the package name and visibility 1, this names the receiver class the
			// provider is given for the row.
			values.put("notificationclass",
					ArcDownloadReciever.class.getName());
			values.put("visibility",
					Integer.valueOf(1));


			Uri resUri = cr.insert(
					AndroidDatabaseHelper.DATABASE_URI, values);
			if (resUri != null) {
				// The id is the second path segment of the returned Uri; for segments [downloads,
				// 42] this gives 42.
				iRes = Integer.parseInt(resUri.getPathSegments().get(1));
				Alog.i(TAG, "insert item to inbox_db, id = " + iRes);
				node.miId = iRes;
			}
		}
		return iRes;
	}

	/**
	 * Draws new UUIDs until one is not already a key, so an existing callback is never
	 * overwritten; the key is what unRegisterCallback expects.
	 */
	@Override
	public String registerCallback(IVideoCallback callback) {
		String key = Global.generateUUID();

		while (mhmpCallbacks.containsKey(key)) {
			key = Global.generateUUID();
		}

		mhmpCallbacks.put(key, callback);
		return key;
	}

	/**
	 * Maps the search-result position to its _id and deletes that row; mCursor is not re-queried,
	 * so later positions stay those of the old result until the next search. Always returns 0.
	 */
	@Override
	public int removeNode(int index) {
		ContentResolver cr = Inst.Instance().mInstConfig.mApplication
				.getContentResolver();

		long id = 0l;
		if (mCursor.moveToPosition(index)) {
			int iIdIndex = mCursor
					.getColumnIndex("_id");
			id = mCursor.getLong(iIdIndex);
		}

		// An id of 0 means the position was invalid, so nothing is deleted and no callback fires.
		if (id > 0) {
			cr.delete(AndroidDatabaseHelper.DATABASE_URI,
					"_id = " + id, null);
			Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
					.entrySet().iterator();
			if (it.hasNext()) {
				it.next().getValue().onRemoved(null);
			}
			Alog.i(TAG, "removenode index:" + id);
		}
		return 0;
	}

	@Override
	public int removeNodeByPath(String strPath) {
		return 0;
	}

	/**
	 * Builds "account = ? COLLATE NOCASE", then " and title like ?" for a non-empty key, then the
	 * status clause. For example, filter 2 with key "cat" gives "account = ? COLLATE NOCASE and
	 * title like ? and status < 200" with args [account, "%cat%"]. Filters 1 to 3 map to status
	 * 200-299, below 200 and 400-599; any other value adds no status clause. Returns miSearchId
	 * before incrementing it.
	 */
	@Override
	public int search(int iSearchId, String strKey, int filter) {
		// 加入队列搜索，“下载”项实时查询，“共享”项从内存中查询是否在列表中
		
		if (Inst.Instance().mInstConfig.mbSdcardAvailable) {
			ContentResolver cr = Inst.Instance().mInstConfig.mApplication
					.getContentResolver();
			String sortOrder = "_id"
					+ " DESC";
			String strFilter = null;
			StringBuilder where = new StringBuilder();
			
			List<String> whereArgs = new ArrayList<String>();
			
			where.append("account" + " = ? COLLATE NOCASE");
			whereArgs.add(String.valueOf(SettingConfig.Instance().getAccount()));
			// The previous result is closed before requerying, so positions reported from now on
			// refer to the new cursor.
			if (mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
			
			switch (filter) {
				case 1://已完成
					strFilter = "status"
							+ " between 200 and 299";
					break;
				case 2://未完成
					strFilter = "status" + " < 200";
					break;
				case 3:
					strFilter = "status" + " between 400 and 599";
					break;
				default:
					break;
			}
			
			if (strKey != null && strKey.length() > 0) {
				where.append(" and " + "title"
						+ " like ?");
				whereArgs.add("%" + strKey + "%");
			}

			if (strFilter != null) {
				where.append(" and " + strFilter);
			}
		
			mCursor = cr.query(
					AndroidDatabaseHelper.DATABASE_URI, null,
					where.toString(), whereArgs.toArray(new String[whereArgs.size()]), sortOrder);
	
			// Filters 1 to 3 report every row position and ignore the server list entirely.
			if (filter == 1 || filter == 2 || filter == 3) {
				if (mCursor != null && mCursor.moveToFirst()) {
					do {
						Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
								.entrySet().iterator();
						if (it.hasNext()) {
							it.next().getValue().onSearched(iSearchId,
									mCursor.getPosition(), false);
						}
					} while (mCursor.moveToNext());
				}
			} 
			else if (mCursor != null && mCursor.getCount() != 0) {//①共同使用内存中列表,②本地数据库,③更新内存列表中数据
				Alog.i(TAG, "search result count" + mCursor.getCount());
				// 从Android数据库系统进行搜索，然后调用队列“共享”项

				if (InBoxVideoManager.Instance().getServerListSize() > 0) {
					for (int i = 0; i < InBoxVideoManager.Instance()
							.getServerListSize(); i++) {
						
						VideoNode node = InBoxVideoManager.Instance()
								.getNodeFromServerList(i);
						// A case-insensitive substring test. A node with a null title, or a null
						// or empty key, is never skipped; a null node is logged below.
						if (strKey != null && node != null
								&& node.mstrTitle != null
								&& node.mstrTitle.toLowerCase().indexOf(
										strKey.toLowerCase()) < 0) {
							continue;
						}
						
						if (node != null) {
							// The cursor is rewound for each server node, because the previous
							// node's scan left it on the matched row or past the end.
							if (mCursor.moveToFirst()) {//①在当前数据中查找是否存在内存中的item
								boolean bFind = false;
								// With a positive vid, a row matches if its vid_onserver equals
								// it, or if its own vid is 0 or below and its _id equals
								// node.miId. For example, nodeVid 7 and node.miId 12 match a row
								// with vid 0 and _id 12. The loop then continues, so the id-only
								// scan below is skipped.
								if (node.mstrVidOnServer != null) {
									int nodeVid = Integer
											.valueOf(node.mstrVidOnServer);
									if (nodeVid > 0) {
										do {
											int vidCol = mCursor
													.getColumnIndex("vid_onserver");
											int idCol = mCursor.getColumnIndex("_id");
											int vid = mCursor.getInt(vidCol);
											int id = mCursor.getInt(idCol);
											if (nodeVid == vid) {
												bFind = true;
												break;
											} else if (vid <= 0) {
												if (node.miId == id) {
													bFind = true;
													break;
												}
											}
										} while (mCursor.moveToNext());
										
										// On a match the database's thumb path and title overwrite
										// the in-memory node, non-null values only; the row
										// position is reported only when filter is 4.
										if (bFind) {
											//采用本地数据库的 缩略图路径、文件名称
											int iThumbPathCol = mCursor.getColumnIndex("thumb_path");
											String strThumbPathinDb = mCursor.getString(iThumbPathCol);
		
											int iTitleCol = mCursor.getColumnIndex("title");
											String strTitle = mCursor.getString(iTitleCol);
											if (strThumbPathinDb != null) {
												node.mstrThumbPath = strThumbPathinDb;
											}
											
											if (strTitle != null) {
												node.mstrTitle = strTitle;
											}
											
											if (filter == 4) {
												Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
														.entrySet().iterator();
												if (it.hasNext()) {
													it.next().getValue().onSearched(iSearchId, mCursor.getPosition(), false);
												}

											}
										}
										else {//此处，下载的视频不能在share中搜索到，需要补齐
											// An unmatched node with a positive vid goes to the
											// manager by its list index.
											InBoxVideoManager.Instance().onSearchedEx(i);
										}
										continue;
									}
								}
								// Reached when the vid is null or not positive; the cursor is
								// still on the first row, so every row is scanned by _id alone.
								do {
									int idCol = mCursor.getColumnIndex("_id");
									int id = mCursor.getInt(idCol);
									if (node.miId == id) {
										bFind = true;
										break;
									}
								} while (mCursor.moveToNext());
								// Unlike the vid branch, this match is reported for any filter,
								// and a miss is only logged, with no onSearchedEx call.
								if (bFind) {
									Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
											.entrySet().iterator();
									if (it.hasNext()) {
										it.next().getValue().onSearched(iSearchId, mCursor.getPosition(), false);
									}
								}
								else {
									Alog.e(TAG, "(synchronism server), download can not be found in database, id=" + node.miId);
								}
							}
						} else {
							Alog.e(TAG,
									"(synchronism server), node in serverlist is null, index="
											+ i);
						}
					}
				}
				else  {
					// With no server nodes, every row position is reported as a result.
					if (mCursor.moveToFirst()) {
						do {
							Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
									.entrySet().iterator();
							if (it.hasNext()) {
								it.next().getValue().onSearched(iSearchId, mCursor.getPosition(), false);
							}
						} while (mCursor.moveToNext());
					}
				}
			}
			else {
				// Also reached when the query returned null. Each server node that passes the key
				// test goes to onSearchedEx; a null node is skipped.
				Alog.i(TAG, "search none row");
				for (int i = 0; i < InBoxVideoManager.Instance().getServerListSize(); i++) {
					VideoNode node = InBoxVideoManager.Instance().getNodeFromServerList(i);
					if (node == null || strKey != null && node.mstrTitle != null && node.mstrTitle.toLowerCase().indexOf(strKey.toLowerCase()) < 0) {
						continue;
					}
					InBoxVideoManager.Instance().onSearchedEx(i);
				}
			}
			
			// After the results, a final onSearched with position 0 and true signals completion;
			// the SD-card-unavailable branch sends only this signal.
			Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
					.entrySet().iterator();
			if (it.hasNext()) {
				it.next().getValue().onSearched(iSearchId, 0, true);
			}
		} else {
			Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
					.entrySet().iterator();
			if (it.hasNext()) {
				it.next().getValue().onSearched(iSearchId, 0, true);
			}
		}

		return miSearchId++;
	}

	@Override
	public void unRegisterCallback(String strKey) {
		mhmpCallbacks.remove(strKey);
	}

	/**
	 * The index argument is not used; the row is chosen by node.miId. Only non-null fields are
	 * written, except duration, which always is; status, byte counts and account are left as
	 * stored. Returns the provider's count of updated rows, or -1 for a null node.
	 */
	@Override
	public int updateNode(int index, VideoNode node) {
		int iRes = -1;
		if (node != null) {
			ContentValues values = new ContentValues();
			if (node.mstrPath != null) {
				values.put("_data", node.mstrPath);
			}

			if (node.mstrMimeType != null) {
				values.put("mimetype",
						node.mstrMimeType);
			}

			if (node.mstrTitle != null) {
				values.put("title",
						node.mstrTitle);
			}

			if (node.mstrRemotePlayUri != null) {
				values.put("uri",
						node.mstrRemotePlayUri);
			}

			if (node.mstrDescription != null) {
				values.put(
						"description",
						node.mstrDescription);
			}

			values.put("duration",
					node.mlDuration);

			if (node.mstrWebUri != null) {
				values.put("weburi",
						node.mstrWebUri);
			}

			if (node.mstrRemotePageUri != null) {
				values.put("page_uri", node.mstrRemotePageUri);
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
			if (node.mstrThumbPath != null) {
				values.put("thumb_path", node.mstrThumbPath);
			}
			if (node.mstrResolution != null) {
				values.put("resolution",
						node.mstrResolution);
			}
			if (node.mstrVidOnServer != null) {
				// Unlike insertNode, the vid is put as the raw string.
				values.put("vid_onserver",
						node.mstrVidOnServer);
			}
			ContentResolver cr = Inst.Instance().mInstConfig.mApplication
					.getContentResolver();
			iRes = cr.update(AndroidDatabaseHelper.DATABASE_URI,
					values, "_id = "
							+ node.miId, null);
			Alog.i(TAG, "update item to inbox_db, id = " + node.miId
					+ " iRes = " + iRes);
		}
		return iRes;
	}

	@Override
	public int updateNodeByPath(String strPath, VideoNode node) {
		return 0;
	}

	@Override
	public void prepareThumbnail(int pos) {
	
	}
	
	/**
	 * Scans every row with no account filter. For each row whose status
	 * DownloadsImp.isStatusCompleted rejects, it passes the node, the DOWNLOAD task type and that
	 * row's own account to the first callback. A node is built for completed rows too, but is not
	 * used.
	 */
	@Override
	public void checkDBTask() {
		ContentResolver cr = Inst.Instance().mInstConfig.mApplication
				.getContentResolver();
		Cursor cur = cr.query(
				AndroidDatabaseHelper.DATABASE_URI, null,
				null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					VideoNode node = generateNode(cur);
					int iStatusCol = cur.getColumnIndex("status");
					int iStatus = cur.getInt(iStatusCol);
					if (!DownloadsImp.isStatusCompleted(iStatus)) {
						int iUserCol = cur.getColumnIndex("account");
						String user = cur.getString(iUserCol);
						Alog.i(TAG, "search from download db, task not complete");
						Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
								.entrySet().iterator();
						if (it.hasNext()) {
							it.next().getValue().onTaskChecked(node, ITask.TASK_TYPE.DOWNLOAD, user);
						}
					}
				} while (cur.moveToNext());
			}

			cur.close();
			cur = null;
		}
		else {
			Alog.e(TAG, "local dabase cur null");
		}
		
	}
	
	/**
	 * Deletes by table _id directly, unlike removeNode, which takes a search position; ids of 0 or
	 * below are ignored. Always returns 0.
	 */
	@Override
	public int removeNodebyTableId(int index) {
		ContentResolver cr = Inst.Instance().mInstConfig.mApplication
				.getContentResolver();

		if (index > 0) {
			cr.delete(AndroidDatabaseHelper.DATABASE_URI,
					"_id = " + index, null);
			Iterator<Map.Entry<String, IVideoCallback>> it = mhmpCallbacks
					.entrySet().iterator();
			if (it.hasNext()) {
				it.next().getValue().onRemoved(null);
			}
			Alog.i(TAG, "removenode index:" + index);
		}
		return 0;
	}
	
	/**
	 * Counts rows in the "downloads" table whose page_uri matches the url under LIKE for the
	 * current account. The url is not wrapped in %, so only its own % or _ characters act as
	 * wildcards. Returns 0 if the cursor is null.
	 */
	@Override
	public int doubleDownloadCheck(String url){
		SQLiteDatabase db = mDBHelper.getReadableDatabase();
		int iRet = 0;
		Alog.e(TAG, "doubleDownloadCheck url=" + url);
		Cursor cur = db.query("downloads", null, 
				"page_uri" +  " like ? and " +
				"account" + " = ? COLLATE NOCASE",
				new String[] { String.valueOf(url), String.valueOf(SettingConfig.Instance().getAccount()) },
				null, null, null);
		if (cur != null) {
			iRet = cur.getCount();
			cur.close();
			cur = null;
		}
		return iRet;
	}

	@Override
	public VideoNode fileIsUploaded(String localpath) {
		return null;
	}
	
	@Override
	public int updateRemotePath(String localpath, String remotepath, String thumbnailuri) {
		return 0;
	}
	
	@Override
	public int updateFlag(int flag) {
		
		return 0;
	}
	
	/**
	 * After this call, getNode and removeNode need another search first, since mCursor is null.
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

	@Override
	public void insertTransaction(List<VideoInfo> vlist) {
		
	}
}
