/*
 * Runs a background service that queues video uploads and passes them to a small worker pool.
 * upload checks its arguments, signs the request fields and stores them in an UploadThread on a
 * pending queue. A scheduler thread wakes every 800 ms and calls scheduleUpload. When a semaphore
 * permit is free, scheduleUpload moves one pending entry into the two-thread pool and records it
 * as active. cancelUpload looks up a task id in the active queue, then in the pending queue. The
 * scheduler reaches the service only through the static instance, which init sets on onStart and
 * which onDestroy or Release clear; until then scheduling does nothing.
 */
package com.selmerio.videoshow.sns;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.log.Alog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

public class UploadService extends Service
{
	public static final String	TAG	= Alog.registerMod("UploadService");						//Log调试信息

	/**
	 * Set by init; the scheduler calls scheduleUpload through it on each pass, so while it is null
	 * the thread keeps looping without scheduling anything.
	 */
	private static UploadService	mInstance;      								//当前上传实例

	private Queue<UploadThread>	mQueueUpload;  								//用于存储上传对象的队列
	/**
	 * Entries already handed to the pool; cancelUpload searches here first so it can close a
	 * request that is running.
	 */
	private Queue<UploadThread>	mActiveUploadNode;
	private final static int	MAX_THREADS	= 2;								//上传线程最大数目
	/**
	 * Fair semaphore with MAX_THREADS permits, matching the pool size, so at most two entries are
	 * handed out until permits come back.
	 */
	Semaphore					mAvailable;                        						//可用信号量，控制同时上传文件的个数限制
	UploadScheduleThread	mUploadThread;											//用于调度上传操作的线程
	/**
	 * Built in init with MAX_THREADS daemon threads from UploadThreadFactory; null before onStart
	 * and after onDestroy or uninit.
	 */
	private ExecutorService mThreadPool;

	//parameters
	private static final String	KEY_METHOD		= "method";
	private static final String	KEY_TOKEN		= "token";
	private static final String	KEY_TITLE		= "title";
	private static final String	KEY_DURATION	= "duration";
	private static final String	KEY_DESCRIPTION	= "description";
	private static final String	KEY_APPKEY		= "appkey";
	private static final String	KEY_APPSIG		= "appsig";
	private static final String	KEY_FILE		= "file";
	private static final String	KEY_THUMBNAIL	= "thumbnail";

	public UploadService()
	{
		super();
	}

	/**
	 * Returns null before onStart has run and after Release or onDestroy.
	 */
	public static UploadService Instance()
	{
		return (mInstance);
	}

	/**
	 * Only clears the static reference; the scheduler thread and pool keep running until the
	 * service is destroyed.
	 */
	public static void Release()
	{
		if (null != mInstance)
		{
			mInstance = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not offered; other code reaches the running service through Instance()
		// instead.
		return (null);
	}

	public void onCreate()
	{
		super.onCreate();
		Alog.i(TAG, "UploadService:[onCreate]");

		// Two permits, the same as the pool's thread count, so every permit granted can get a pool
		// thread.
		mAvailable = new Semaphore(MAX_THREADS, true);

		// The scheduler thread, the callers of upload and cancelUpload use both queues at once.
		mQueueUpload = new ConcurrentLinkedQueue<UploadThread>();
		mActiveUploadNode = new ConcurrentLinkedQueue<UploadThread>();
	} 

	public void onDestroy()
	{
		Alog.i(TAG, "UploadService:[onDestroy]");
		// The scheduler and the pool end with the service, and Instance() no longer returns it.
		synchronized (this)
		{
			if (null != mUploadThread)
			{
				// The flag alone: stopRequest also interrupts the thread that built the scheduler,
				// the main thread, which runs this.
				mUploadThread.mstopRequested = true;
				mUploadThread.interrupt();
				mUploadThread = null;
			}
			if (null != mThreadPool)
			{
				mThreadPool.shutdown();
				mThreadPool = null;
			}
			mInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Each start request calls init, which creates only the parts still missing, so later starts
	 * reuse the same scheduler, pool and instance.
	 */
	@Override
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid);
		Alog.i(TAG, "UploadService:[onStart]");
		init();
	}

	/**
	 * Synchronized on the service so onDestroy and uninit never see a half-built set. The
	 * scheduler starts before mInstance is set, but its loop skips a null instance, so scheduling
	 * begins on a later pass. Priority 2 is below the normal thread priority.
	 */
	private void init()
	{
		synchronized (this)
		{
			if (null == mUploadThread)
			{
				mUploadThread = new UploadScheduleThread();
				mUploadThread.setName("upload thread");
				mUploadThread.setPriority(2);
		        mUploadThread.start();
			}
			if (null == mInstance)
			{
				mInstance = this;
			}
			
			if (null == mThreadPool)
			{
				mThreadPool = Executors.newFixedThreadPool(MAX_THREADS, new UploadThreadFactory());
			}
		}
	}

	/**
	 * Tears everything down only when nothing is pending: it stops and joins the scheduler, clears
	 * the instance, shuts down the pool and stops the service. If uploads are still queued, it
	 * does nothing.
	 */
	private void uninit()
	{
		synchronized (this)
		{
			if (null != mQueueUpload)
			{
				if (mQueueUpload.isEmpty())
				{
					// The stop flag ends the loop, and the interrupt cuts the 800 ms sleep short,
					// so join returns after at most one more pass.
					mUploadThread.stopRequest();
					mUploadThread.interrupt();
					try
					{
						mUploadThread.join();
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					mUploadThread = null;									
					
					mInstance = null;
					mThreadPool.shutdown();
					mThreadPool = null;
					
					stopSelf();
					Alog.i(TAG, "UploadService:[uninit] stop!");
				}
			}
		}		
	}

	/**
	 * Starts at most one entry per call. Example: three uploads queued with both permits free; the
	 * first pass starts A (one permit left), the next starts B (none left), and C stays queued
	 * until a permit is released.
	 */
	void scheduleUpload()
	{
		if (null == mQueueUpload || mQueueUpload.isEmpty())
		{
			return;
		}
		// Checking permits before poll leaves the entry in the queue instead of blocking the
		// scheduler inside acquire.
		if (null != mAvailable && mAvailable.availablePermits() > 0)
		{
			UploadThread tmp = mQueueUpload.poll();
			try
			{
				mAvailable.acquire();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			
			try
			{
				// After onDestroy or uninit, mThreadPool is null; the NullPointerException handler
				// below logs that case instead of letting it end the scheduler thread.
				if(!mThreadPool.isShutdown())
				{
					mThreadPool.execute(tmp);
					
					mActiveUploadNode.add(tmp);					
				}
			}
			catch(RejectedExecutionException ree)
			{
				Alog.e(TAG, ree.toString());
			}
			catch(NullPointerException npe)
			{
				Alog.e(TAG, npe.toString());
			}
		}
	}

	/**
	 * Returns -1 if a required argument is null or SNSManager rejects the video or thumbnail;
	 * otherwise it queues the entry and returns 0. The transfer starts on a later scheduler pass.
	 * The SNSOperator only builds the sorted parameter list that the signature covers; the same
	 * values are copied into the UploadThread that sends them.
	 */
	public int upload(String filename, String thumbnail, String title, String duration, String description,ITask task, int TaskId)
	{
		Alog.i(TAG, "UploadService [upload]!");
		if (null == filename || null == thumbnail || null == title || null == duration || null == task)
		{
			Alog.i(TAG, "UploadService [upload] illegal parameter!");
			return (-1);
		}
		
		if (!SNSManager.Instance().videoIsValid(filename) || !SNSManager.Instance().thumbnailIsValid(thumbnail))
		{
			Alog.e(TAG, "UploadService [upload]:illegal parameter!");
			return -1;
		}

		UploadThread un = new UploadThread();
		SNSManager.SNSOperator sns = new SNSManager.SNSOperator(SNSManager.Instance());
		sns.setOperatorType(SNSManager.OPT_TYPE.UPLOAD);
		sns.pushHttpMethod("POST");
		sns.pushServerName(SettingConfig.Instance().getServerName());
		sns.pushServerMethod("video.upload");
		sns.pushTocken(SNSManager.Instance().mstrCurrentToken);
		sns.pushValue(KEY_TITLE, title);
		sns.pushValue(KEY_DURATION, duration);
		if (null != description)
		{
			sns.pushValue(KEY_DESCRIPTION, description);
		}
		sns.pushValue(KEY_APPKEY, "YOUR_APP_KEY");

		// 签名：密钥 + 排序后的参数串的MD5
		String md5 = MD5Digest.getMD5Digest("YOUR_APP_SECRET" + SNSManager.Instance().sort((ArrayList) sns.mList));
		sns.pushValue(KEY_APPSIG, md5);

		// The server name sent comes from SNSManager, while the operator used for signing got it
		// from SettingConfig.
		un.mServerName = SNSManager.Instance().mstrServerName;
		un.mMethod = "video.upload";
		un.mToken = SNSManager.Instance().mstrCurrentToken;
		un.mTitle = title;
		un.mDuration = duration;
		un.mAppKey = "YOUR_APP_KEY";
		un.mAppSig = md5;
		un.mFile = filename;
		un.mThumbnail = thumbnail;
		un.mDescription = description;
		un.mTask = task;
		un.mTaskId = TaskId;
		mQueueUpload.add(un);

		return 0;
	}
	
	/**
	 * Each search stops at its first match, and an unknown id changes nothing. An active entry has
	 * its live request closed but stays in the active queue. A pending entry is removed, so it
	 * never reaches the pool.
	 */
	public void cancelUpload(int TaskId)
	{
		Alog.i(TAG, "UploadService [cancelUpload]!");
		
		Iterator<UploadThread> iter = mActiveUploadNode.iterator();		
		while(iter.hasNext())
		{
			UploadThread tmp = iter.next();
			if (TaskId == tmp.mTaskId)
			{
				if (null != tmp.mClientHttpRequest)
				{
					tmp.mClientHttpRequest.close();
				}
				SNSManager.Instance().deleteTmpThumbnail(tmp.mTask);
				break;
			}
		}
		
		iter = mQueueUpload.iterator();
		while(iter.hasNext())
		{
			UploadThread tmp = iter.next();
			if (TaskId == tmp.mTaskId)
			{
				SNSManager.Instance().deleteTmpThumbnail(tmp.mTask);
				iter.remove();
				break;
			}
		}
	}

	/**
	 * Static nested class, so it reaches the service only through Instance() on each pass.
	 */
	static final class UploadScheduleThread extends Thread
	{
		private volatile boolean	mstopRequested	= false;
		private Thread				mMainThread;

		public UploadScheduleThread()
		{
			// Records the thread that built the scheduler, which is the one running init, so
			// stopRequest can interrupt it.
			mMainThread = Thread.currentThread();
		}

		public void run()
		{
		   while (!mstopRequested) 
		   {
		       if (null != UploadService.Instance())
		       {
		           UploadService.Instance().scheduleUpload();
		       }
		       try 
		       {
		           Thread.sleep(800);
		       }
		       catch (InterruptedException e)
		       {
		           // Sets the interrupt status again; only the stop flag in the loop condition
		           // ends the loop.
		           Thread.currentThread().interrupt();
		       }
		   }
		}

		public void stopRequest()
		{
			mstopRequested = true;
			if (mMainThread != null)
			{
				mMainThread.interrupt();
			}
		}

	}
	
	/**
	 * Daemon threads do not keep the process alive. They run at the lowest priority and all share
	 * one name.
	 */
	static final class UploadThreadFactory implements ThreadFactory 
	{
	
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r);
			t.setPriority(Thread.MIN_PRIORITY);
			t.setDaemon(true);
			t.setName("upload file thread");
			return t;
		}
	
	}
}
