/*
 * Holds one queued video upload and performs it when the service's pool runs it.
 * UploadService.upload fills the fields before queuing, and cancelUpload reads mTaskId, mTask and
 * mClientHttpRequest from another thread. run sends the signed fields, the thumbnail and the video
 * as one request through ClientHttpRequest. On HTTP 200 it reads the body and passes it to
 * SNSManager to parse. The failure paths set hasException, and the finally block disconnects,
 * returns the service permit when hasException is set, and deletes the thumbnail file.
 */
package com.selmerio.videoshow.sns;

import android.os.Process;

import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.Msg;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;
import com.selmerio.videoshow.log.Alog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class UploadThread extends Thread
{
	public static final String	TAG					= Alog.registerMod("UploadThread");		//Log调试信息
	private static final String	KEY_METHOD			= "method";
	private static final String	KEY_TOKEN			= "token";
	private static final String	KEY_TITLE			= "title";
	private static final String	KEY_DURATION		= "duration";
	private static final String	KEY_DESCRIPTION	= "description";
	private static final String	KEY_APPKEY			= "appkey";
	private static final String	KEY_APPSIG			= "appsig";
	private static final String	KEY_FILE			= "file";
	private static final String	KEY_THUMBNAIL	= "thumbnail";

	HttpURLConnection				mhuc;			  						//http连接对象
	/**
	 * Set at the start of run and cleared in finally; cancelUpload closes it while it is non-null.
	 */
	ClientHttpRequest				mClientHttpRequest;
	String							mFile				= null;				//视频文件
	String							mThumbnail			= null;				//视频缩略图
	String							mMethod				= null;
	String							mToken				= null;
	String							mTitle				= null;
	String							mDuration			= null;
	String							mAppKey				= null;
	String							mAppSig				= null;
	String							mDescription		= null;
	String							mServerName				= null;
	ITask							mTask				= null;
	/**
	 * The id cancelUpload matches against; it is set by upload from the caller's TaskId.
	 */
	int								mTaskId;

	/**
	 * Set on each failure path; finally returns a semaphore permit when it is true and then resets
	 * it.
	 */
	public boolean hasException							= false;								//用于标示是否有异常抛出

	public void run()
	{		
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		try
		{
			mClientHttpRequest = new ClientHttpRequest(mServerName, mTask, mTaskId);//建立一个HTTP的连接，上传数据
			mhuc = (HttpURLConnection) mClientHttpRequest.getConnection();


			mClientHttpRequest.setParameter(KEY_METHOD, mMethod);
			mClientHttpRequest.setParameter(KEY_TOKEN, mToken);
			mClientHttpRequest.setParameter(KEY_TITLE, mTitle);
			mClientHttpRequest.setParameter(KEY_DURATION, mDuration);
			mClientHttpRequest.setParameter(KEY_APPKEY, mAppKey);
			mClientHttpRequest.setParameter(KEY_APPSIG, mAppSig);
			if (null != mDescription)
			{
				mClientHttpRequest.setParameter(KEY_DESCRIPTION, mDescription);
			}

			// Both FileInputStreams are opened here. A missing file raises FileNotFoundException,
			// an IOException, which lands in the outermost catch and reports FAIL to the task.
			mClientHttpRequest.setParameter(KEY_THUMBNAIL, mThumbnail, new FileInputStream(mThumbnail));
				try
				{
					// Half-second pause between adding the thumbnail and the video; an
					// interruption is printed and the upload goes on.
					sleep(500);
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			mClientHttpRequest.setParameter(KEY_FILE, mFile, new FileInputStream(mFile));
			try
			{
				InputStream is = null;
				try
				{
					is = mClientHttpRequest.post();
				} catch (IOException e)
				{
					Alog.i(TAG, e.toString());
					if(null!= mTask)
						mTask.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0xFFFF);
					hasException = true;
					return;
				}catch(NullPointerException npe)
				{
					Alog.i(TAG, "the connection has been closed");
					if(null!= mTask)
						mTask.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0xFFFF);
					hasException = true;
					return;
				}
				
				//read the response from the server
				if (mhuc.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					// Reads the body in 1 KB chunks until read returns 0 or -1; for example, a
					// 2500-byte reply arrives as 1024, 1024 and 452 bytes.
					byte[] buffer = new byte[1024];
					int len = 0;
					ByteArrayOutputStream ret = new ByteArrayOutputStream();
					try
					{
						if (is != null)
						{
							while ((len = is.read(buffer)) > 0)
							{
								ret.write(buffer, 0, len);
							}
						}
					} catch (IOException e)
					{
						Alog.i(TAG, "the exception is :" + e.toString());
						// A reply cut short is not parsed: the I/O failure below reports it.
						throw e;
					}
					// Decodes with the platform default charset.
					String resp = new String(ret.toByteArray());
					// An empty body fails the upload without parsing; the finally block returns
					// the permit.
					if(resp == null || resp.length() == 0)
					{
						if(null!= mTask)
							mTask.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0xFFFF);
						hasException = true;
						return ;
					}
					// Parsing the reply and acting on it is left to SNSManager, which receives the
					// task, file and token.
					SNSManager.Instance().parseUploadResponse(resp, mTask, mFile, mToken);
					
				} else
				{
					AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPLOAD, Global.NETWORK_ERROR, 0, null));
					if(null!= mTask)
						mTask.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0xFFFF);
					hasException = true;
				}
			} catch (IOException e)
			{
				Alog.i(TAG, "UploadNode [run] exception caught!");
				Alog.i(TAG, "the exception is :" + e.toString());
				AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPLOAD, Global.NETWORK_EXCEPTION, 0, null));
				if(null!= mTask)
					mTask.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0xFFFF);
				hasException = true;
			}
			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			Alog.i(TAG, e.toString());
			if(null!= mTask)
				mTask.notifyProccess(ITaskCallback.TASKRESULT.FAIL, 0, 0xFFFF);
			hasException = true;
		} 
		catch(Error e)
		{
			Alog.i(TAG, "the user cancel file upload operation");
			hasException = true;
		}
		finally
		{
			// Runs after each return above as well, so every ending disconnects and clears the
			// request.
			if (null != this.mhuc)
			{
				mhuc.disconnect();
			}
			mClientHttpRequest = null;
			mhuc = null;
			if (hasException)
			{
				UploadService.Instance().mAvailable.release();
				hasException = false;
			}
			// The thumbnail file is deleted whether the upload succeeded or failed.
			if (null != mThumbnail)
			{
				File f = new File(mThumbnail);
				if (f.exists() && f.isFile())
				{
					f.delete();
				}
			}
			try
			{
				finalize();
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		
	}
}
