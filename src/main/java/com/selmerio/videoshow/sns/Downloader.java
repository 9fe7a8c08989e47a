/*
 * Base type for download tasks, with a factory that builds the Android-backed downloader and tags
 * it as a download task.
 */
package com.selmerio.videoshow.sns;

import com.selmerio.videoshow.interfaces.IDownloader;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.MTask;

public abstract class Downloader extends MTask implements
		IDownloader{
	protected Downloader(){

	}
	/**
	 * Only the exact name "Android" gives an instance; any other name returns null.
	 */
	public static Downloader createDownloader(String strPlatName){
		Downloader in = null;
		if(strPlatName.compareTo("Android")==0)
		{
			in = new DownloaderAndroidWrapper();
			in.mType = ITask.TASK_TYPE.DOWNLOAD;
		}
		return in;
	}	
	
	
}
