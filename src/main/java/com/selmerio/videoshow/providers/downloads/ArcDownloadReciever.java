/*
 * Reacts to download broadcasts, and only the error action does any work. An error code of 497
 * sends an SD-card-full message to the app's message pump. Any error then marks the matching
 * download task as failed. The task is found from the numeric second path segment of the intent's
 * data URI, which is turned into a task-map key and looked up among download tasks.
 */
package com.selmerio.videoshow.providers.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.engine.Msg;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.log.Alog;

public  class ArcDownloadReciever extends BroadcastReceiver {
	 public static final String TAG = "ArcDownloadReciever";
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 Alog.e(TAG, "intent action" + intent.getAction());
		 if(intent.getAction().equals("com.selmerio.videoshow.intent.action.DOWNLOAD_COMPLETE")) {
			 
		 }
		 else if(intent.getAction().equals("com.selmerio.videoshow.intent.action.DOWNLOAD_ERROR")) {
			 // If the extra is missing, the code defaults to 500, so no SD-card message is sent.
			 int error = intent.getIntExtra("errorCode", 500);
			 if(error == 497) {
				 AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_SDCARD_FULL, 0, 0, Integer.valueOf(0)));
			 }
			 
			 Uri uri = intent.getData();
			 if(uri != null) {
				 // For example, a path of /x/12 gives "12" and id 12. A shorter path or a
				 // non-numeric segment throws.
				 String downloadId = uri.getPathSegments().get(1);
				 int nId = Integer.valueOf(downloadId).intValue();
				 if(nId > 0) {
					 Alog.e(TAG, "current task failed" + "1");
					 ITask task = InBoxVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(nId), ITask.TASK_TYPE.DOWNLOAD);
					 if(task != null) {
						 Alog.e(TAG, "current task failed" + "2");
						 task.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0);
					 }
				 }
			 }
		 }
	 }
}
