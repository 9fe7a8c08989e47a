/*
 * Runs a video-sharing task on Android. For a "myvideo:" source, start makes a thumbnail, checks
 * that the local files exist and asks OutBoxVideoManager whether the file was already uploaded. If
 * it was, the remote page and thumbnail URIs are filled in. If not, an upload is handed to
 * UploadService with this task as callback. Sources already on a server are resolved to a display
 * site name and passed to SNSManager. Each failure reports FAIL through notifyProccess and returns
 * -1; stop cancels the upload by task id and reports CANCEL.
 */
package com.selmerio.videoshow.sns;

import android.graphics.Bitmap;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.OutBoxVideoManager;
import com.selmerio.videoshow.engine.TaskNode;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.log.Alog;

import java.io.File;

final class SharerAndroidWrapper extends Sharer {

	public static final String TAG = Alog.registerMod("SharerAndroidWrapper");
	String mFriends;

	SharerAndroidWrapper() {
	}

	@Override
	public int importTask(TaskNode node) {
		return 0;
	}

	@Override
	public TaskNode exportTask() {
		return null;
	}

	// uploads the video if needed, then hands the node to SNSManager for sharing
	@Override
	public int start() {
		Alog.i(TAG, "SharerAndroidWrapper: [start]");
		String remotePath = null;
		String thumbnailuri = null;
		boolean fileIsUploaded = false;

		// Without a node there is nothing to share, so the task fails at once.
		if (mVideoNode == null) {
			Alog.i(TAG, "SharerAndroidWrapper: [start]:null pointer has taken place!");
			notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0);
			return -1;
		}
		// copy used only to look up the thumbnail by the local video id
		VideoNode item = new VideoNode(mVideoNode);
		if (item.mstrShareSrc != null && item.mstrShareSrc.startsWith("myvideo:")) {
			// The local id is the text after the prefix, e.g. "myvideo:42" gives 42; non-numeric
			// text throws NumberFormatException.
			item.miId = Integer.parseInt(item.mstrShareSrc.substring("myvideo:".length()));	
			// create thumbnail
			Bitmap bm = AndroidUtil.getVideoThumbnail(item, true);
			if (bm != null) {
				// If no bitmap is produced, the existing thumbnail path is kept and checked below.
				mVideoNode.mstrThumbPath = AndroidUtil.saveBitmaptoJPGFile(bm);
			}
			
			String file = mVideoNode.mstrPath;
			String thumbnail = mVideoNode.mstrThumbPath;
			String title = mVideoNode.mstrTitle;
			// Integer division by 1000, e.g. 125999 becomes "125".
			String duration = Long.toString(mVideoNode.mlDuration/1000);
			String description = mVideoNode.mstrDescription;

			// A null or empty path skips the check; only a named file that is missing fails the
			// task.
			if (file != null && file.length() > 0){
				File f = new File(file);
				if (!f.exists()) {
					Alog.e(TAG, "SharerAndroidWrapper: [start] video file does't exist.");
					notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0);
					return -1;						
				}
			}

			if (thumbnail != null && thumbnail.length() > 0){
				File f = new File(thumbnail);
				if (!f.exists()) {
					Alog.e(TAG, "SharerAndroidWrapper: [start] Fail to generate thumbnail");
					notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0);
					return -1;						
				}
			}
			
			if (file != null) {
				VideoNode outItem = OutBoxVideoManager.Instance().VideoIsUploaded(file);
				remotePath = outItem.mstrremotePath;
				thumbnailuri = outItem.mstrThumbUri;
				// A recorded remote path is what marks the file as already uploaded.
				if (remotePath != null) {
					fileIsUploaded = true;
				} else {
					fileIsUploaded = false;
				}						
			}

			if (fileIsUploaded) {
				mVideoNode.mstrRemotePageUri = remotePath;
				mVideoNode.mstrThumbUri = thumbnailuri;
			} else {
				if (mVideoNode.mstrShareSrc.startsWith("myvideo:")) {
					// A nonzero result from upload means failure; the task id lets stop cancel
					// this upload later.
					if (UploadService.Instance().upload(
							file, thumbnail, title, duration, description, this, this.getTaskId()) != 0) {
						Alog.i(TAG, "SharerAndroidWrapper: [start] fail!" );
						notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0);	
						return -1;
					}	
				}
			}
		}			
		// START is reported for every source that reaches here, including one whose upload has
		// just been queued.
		notifyProccess(ITaskCallback.TASKRESULT.START, 0, 0);
		// && binds tighter than ||, so "myvideo:" sources share here only when already uploaded.
		// "online::" and "inbox::" sources always share here; a null source never does.
		if (mVideoNode.mstrShareSrc != null && (mVideoNode.mstrShareSrc.startsWith("online::") || mVideoNode.mstrShareSrc.startsWith("inbox::") || 
				mVideoNode.mstrShareSrc.startsWith("myvideo:") && fileIsUploaded)) {
			// the video is on the server, so the sharing can be sent now
			if ((mVideoNode.mstrSdiOnServer != null) &&
			(mVideoNode.mstrSdiOnServer == null ||
					mVideoNode.mstrSdiOnServer.compareToIgnoreCase(Global.SDI_ON_SERVER_SELMERIO) != 0))
			{
				if (Inst.Instance().mInstConfig.mhmSite != null && mVideoNode.mstrSdiOnServer != null) {
					// The site name comes from the config map keyed by sdi; when the map is null,
					// the field keeps its previous value.
					mVideoNode.mstrShareSdiOnserver = Inst.Instance().mInstConfig.mhmSite.get(mVideoNode.mstrSdiOnServer);
				}
			} else {
				mVideoNode.mstrShareSdiOnserver = "Selmerio";
			}
			// Sent at Global.MAX_PRIORITY with this task as the callback for the share result.
			SNSManager.Instance().share(mVideoNode, this, Global.MAX_PRIORITY, null);  
		}
		return 0;
	}

	@Override
	public int resume() {
		return 0;
	}

	@Override
	public void setFriends(String strFriends) {
		mFriends = strFriends;
	}

	@Override
	public int stop() {
		// Cancels by task id whether or not an upload was started, then reports CANCEL.
		UploadService.Instance().cancelUpload(getTaskId());
		notifyProccess(ITaskCallback.TASKRESULT.CANCEL, 0, 0);
		return 0;
	}

	@Override
	public int pause() {
		return 0;
	}
}
