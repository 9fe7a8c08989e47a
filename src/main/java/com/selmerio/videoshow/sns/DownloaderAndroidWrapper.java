/*
 * Runs one video download as a task. If the VideoNode has no play URI yet, start asks SNSManager
 * to resolve it from the page URI and parks itself in a static map; notifyGetVideoSource then
 * carries on. Once a play URI exists, startDownloadService writes the video's fields into the
 * download row with _id equal to the node id and watches that row's URI. DownloadContentObserver
 * reports progress on each change, and on completion copies the result into the node and
 * InBoxVideoManager. stop deletes the row and any thumbnail and video files.
 */
package com.selmerio.videoshow.sns;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.webkit.URLUtil;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.engine.TaskNode;
import com.selmerio.videoshow.interfaces.IDownloader;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.interfaces.MTask;
import com.selmerio.videoshow.log.Alog;

import java.io.File;
import java.util.HashMap;

public final class DownloaderAndroidWrapper extends Downloader {
	public static final String TAG = Alog.registerMod("DownloaderAndroidWrapper");
	
	/**
	 * Moves from INIT to PREPAREVIDEOSOURCE while waiting for the play URI, then to DOWNLOADLING
	 * once the row is filled in.
	 */
	enum STATUS{
		INIT,
		PREPAREVIDEOSOURCE,
		DOWNLOADLING,
	}
	protected STATUS mStatus = STATUS.INIT;
	/**
	 * Shared by all instances and keyed by page URI; an entry is added while the play URI is being
	 * resolved and removed once it arrives.
	 */
	public static HashMap<String, IDownloader> s_hmpNeedVideosourceDownloads = new HashMap<String, IDownloader>();
	// used for android DownloadProvider
	Uri mUriInDownloadDb;
	Uri mDownloadDbUri;
	
	
	public DownloaderAndroidWrapper() {
		super();
	}
	/**
	 * Acts only when the play URI is null or empty: it asks again for the video source and reports
	 * START. With a play URI present it does nothing and returns 0.
	 */
	@Override
	public int resume() {
		if(mVideoNode.mstrRemotePlayUri==null || mVideoNode.mstrRemotePlayUri.length()<=0)
		{
			Alog.e(TAG, "(Partial download), resume download(getVideoSource), id="+mVideoNode.miId);
			SNSManager.Instance().getVideoSource(mVideoNode.mstrRemotePageUri, mVideoNode.mstrSdiOnServer, Global.MIN_PRIORITY);
			s_hmpNeedVideosourceDownloads.put(mVideoNode.mstrRemotePageUri, this);
			mStatus = STATUS.PREPAREVIDEOSOURCE;
			notifyProccess(ITaskCallback.TASKRESULT.START, 0, 0);			
		}
		return 0;
	}
	@Override
	public int pause() {
		return 0;
	}
	@Override
	public void setVideoNode(VideoNode node) {
		mVideoNode = node;
	}
	/**
	 * Returns -1 without touching the database when MTask.isTaskCanbeRemoved reports true for this
	 * task; otherwise 0, even if there is no URI to download.
	 */
	private int startDownloadService(){
		if(MTask.isTaskCanbeRemoved(this)){
			Alog.i(TAG, "do nothing");
			return -1;
		}
		else
		{
			String strDownloadUri = null;
			if(mVideoNode!=null)
				strDownloadUri = mVideoNode.mstrRemotePlayUri;
			if(strDownloadUri!=null){
				Alog.i(TAG, "start download");
				ContentValues values = new ContentValues();
		        Alog.i(TAG, "start download :"+strDownloadUri);
		        values.put("uri", strDownloadUri);
		        values.put("title", mVideoNode.mstrTitle);

		        // Without a title, a file name guessed from the download URI is stored as the
		        // hint.
		        if (mVideoNode.mstrTitle == null) {
		        	values.put("hint", URLUtil.guessFileName(strDownloadUri, null, null));
		        }
		        values.put("duration", mVideoNode.mlDuration);
		        values.put("multi_duration", mVideoNode.mstrMultiDuration);
		        values.put("page_uri", mVideoNode.mstrRemotePageUri);
		        values.put("weburi", mVideoNode.mstrWebUri);
		        values.put("receive_from", mVideoNode.mstrReceiveFrom);
		        values.put("thumb_uri", mVideoNode.mstrThumbUri);
		        values.put("thumb_path", mVideoNode.mstrThumbPath);
		        values.put("resolution", mVideoNode.mstrResolution);
		        values.put("sdi_on_server", mVideoNode.mstrSdiOnServer);
		        
		     	ContentResolver cr = Inst.Instance().mInstConfig.mApplication.getContentResolver(); 		
		     	// Updates the existing row with this node's id instead of inserting one, so that
		     	// row must already be in the table.
		     	cr.update(AndroidDatabaseHelper.DATABASE_URI, values,
						"_id = " +mVideoNode.miId, null);
		     	// The row's own URI: the observer reports its progress and completion, and stop()
		     	// deletes the row through it.
		     	mUriInDownloadDb = ContentUris.withAppendedId(AndroidDatabaseHelper.DATABASE_URI, mVideoNode.miId);
		     	// notifyForDescendants is false, so only changes to this exact row URI fire. The
		     	// new Handler binds callbacks to the calling thread, which needs a Looper.
		     	cr.registerContentObserver(mUriInDownloadDb, false, new DownloadContentObserver(new Handler()));
				Alog.i(TAG, "(download)start "+mDownloadDbUri);
			}
			else{
				Alog.e(TAG, "uri for download is null");
			}
		}
		return 0;
	}
	/*****************************************
	 * 	public API
	 *****************************************/
	@Override
	public int start() {
		// Only null counts as missing here, while resume also treats an empty play URI as missing.
		if (mVideoNode.mstrRemotePlayUri == null) {	
			Alog.i(TAG, "(check download) start1: pageUrl=" + mVideoNode.mstrRemotePageUri);
			SNSManager.Instance().getVideoSource(mVideoNode.mstrRemotePageUri, mVideoNode.mstrSdiOnServer, Global.MIN_PRIORITY);
			s_hmpNeedVideosourceDownloads.put(mVideoNode.mstrRemotePageUri, this);
			mStatus = STATUS.PREPAREVIDEOSOURCE;
		}
		else {
			Alog.i(TAG, "(check download) start2: pageUrl=" + mVideoNode.mstrRemotePlayUri);
			startDownloadService();
			// The state is set to DOWNLOADLING whatever startDownloadService returns.
			mStatus = STATUS.DOWNLOADLING;
		}
		notifyProccess(ITaskCallback.TASKRESULT.START, 0, 0);
		return 0;
	}
	@Override
	public int stop() {
		// The row URI is set only after startDownloadService has run, so a task stopped while
		// still resolving its source has no row to delete.
		if (mUriInDownloadDb != null) {
			// Stop download when mUriInDownloadDb is not null.
			Alog.e(TAG, "stop " + mUriInDownloadDb);
			Inst.Instance().mInstConfig.mApplication.getContentResolver().delete(mUriInDownloadDb, null, null);
		}
		if(mVideoNode.mstrThumbPath!=null)
		{
			File f = new File(mVideoNode.mstrThumbPath);
			if(f.exists())
				f.delete();
		}
		if(mVideoNode.mstrPath!=null)
		{
			File fv = new File(mVideoNode.mstrPath);
			if(fv.exists())
				fv.delete();
		}
		notifyProccess(ITaskCallback.TASKRESULT.CANCEL, 0, 0);
		return 0;
	}
	@Override
	public int importTask(TaskNode node) {
		return 0;
	}
	@Override
	public TaskNode exportTask() {
		return null;
	}
	/**
	 * Reacts only when the page URI matches this node's page URI.
	 */
	@Override
	public void notifyGetVideoSource(String strPageUri, int errCode, VideoInfo vif) {
		Alog.i(TAG, "(check download) strPageUri="+strPageUri);
		Alog.i(TAG, "(check download) saved strPageUri="+mVideoNode.mstrRemotePageUri);
		Alog.i(TAG, "(check download) errCode="+errCode);
		if(errCode==0)
			Alog.i(TAG, "(check download) PlayPage="+vif.mvideosource);
		if(strPageUri.compareTo(mVideoNode.mstrRemotePageUri)==0)
		{
			if(errCode==0){
				// A success is applied only while waiting for the source, so a repeated callback
				// does not start the download twice.
				if (mStatus == STATUS.PREPAREVIDEOSOURCE) {
					Alog.i(TAG, "(check download) 111111111");
					mVideoNode.mstrRemotePlayUri = vif.mvideosource;
					mVideoNode.mstrMultiDuration = vif.mmultiDuration;
					AndroidUtil.getMutilDurationList(mVideoNode.mstrMultiDuration);
					s_hmpNeedVideosourceDownloads.remove(mVideoNode.mstrRemotePageUri);
					startDownloadService();	
					mStatus = STATUS.DOWNLOADLING;
				}
			}
			else{
				// On failure, status 500 is written to the row and FAIL is reported.
				Alog.e(TAG, "fail to get videosource");
				ContentValues values = new ContentValues();
		        values.put("status", 500);
		     	ContentResolver cr = Inst.Instance().mInstConfig.mApplication.getContentResolver(); 		
		     	cr.update(AndroidDatabaseHelper.DATABASE_URI, values,
						"_id = " +mVideoNode.miId, null);
				notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0);
			}
		}
		else{
			Alog.e(TAG, "not compare");
		}
	}
	/**
	 * Receives change events for this task's row and turns them into progress or completion
	 * callbacks.
	 */
	final class DownloadContentObserver extends ContentObserver {

        public DownloadContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ContentResolver cr = Inst.Instance().mInstConfig.mApplication.getContentResolver();
            Cursor cur = null;
            if(cr != null){
                cur = cr.query(mUriInDownloadDb, null, null, null, null);
            }
            if (cur == null) {
            	Alog.i(TAG, "exit generateNode because of cur is null");
            }
            else if (cur.moveToFirst()) {
                int iId = cur.getColumnIndex("_id") ;
                int iData = cur.getColumnIndex("_data") ;
                int iStatus = cur.getColumnIndex("status");
                int iTotalBytes = cur.getColumnIndex("total_bytes");
                int iCurBytes = cur.getColumnIndex("current_bytes");
                
                int percent = 0;
                // Percent is current over total bytes times 100, e.g. 250 of 1000 gives 25; a
                // total of 0 or less leaves it at 0.
                if(cur.getLong(iTotalBytes) > 0)
                {
                	percent = (int)(cur.getLong(iCurBytes)*100/cur.getLong(iTotalBytes));
                }
                Alog.i(TAG, cur.getString(iId)+" : "+cur.getString(iData) + " percent :"+percent+"%");
            	if(DownloadsImp.isStatusCompleted(cur.getInt(iStatus)))
            	{
            		// Unregisters first so later changes to the row do not report completion
            		// again.
            		Inst.Instance().mInstConfig.mApplication.getContentResolver().unregisterContentObserver(this);
            		Alog.i(TAG, "complete download: "+mUriInDownloadDb.toString());
            		mVideoNode.miStatus = cur.getInt(iStatus);
            		mVideoNode.mlTotal_bytes = cur.getLong(iTotalBytes);
            		mVideoNode.mlCurrent_bytes = cur.getLong(iCurBytes);
            		mVideoNode.mstrPath = cur.getString(iData);						
            		mVideoNode.mstrDownloadsDbUri = mUriInDownloadDb.toString();
            		InBoxVideoManager.Instance().update(mVideoNode.miId,mVideoNode);
            		
            		notifyProccess(ITaskCallback.TASKRESULT.COMPLETE, 100, 0);            			
            	}
            	else
            	{
            		// Non-complete statuses, including running ones, are reported as PROCESSING
            		// with the current percent.
            		notifyProccess(ITaskCallback.TASKRESULT.PROCESSING, percent, 0);
            	}
            	cur.close();
            }
            else {
            	cur.close();
            }
        }
	}

}
