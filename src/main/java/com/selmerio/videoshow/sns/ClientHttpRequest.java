package com.selmerio.videoshow.sns;

import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.ITaskCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

/**
 * One multipart/form-data POST. Each setParameter writes its part at once, so a file is streamed
 * rather than held in memory; post() ends the body and returns the reply. File parts report their
 * progress to the task.
 */
public class ClientHttpRequest
{
	private static final String	NEWLINE	= "\r\n";

	private HttpURLConnection	mConnection;
	private OutputStream		mOs		= null;
	private String				mBoundary;
	private ITask				mTask;
	/**
	 * Set by close(), which another thread calls to cancel the upload.
	 */
	private volatile boolean	mbClosed	= false;

	/**
	 * Opens the connection; nothing is sent before the first setParameter. taskId is the id of
	 * task, which gets the progress.
	 */
	public ClientHttpRequest(String url, ITask task, int taskId) throws IOException
	{
		mTask = task;
		mBoundary = "---------------------------" + Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
		mConnection = (HttpURLConnection) new URL(url).openConnection();
		mConnection.setDoOutput(true);
		mConnection.setRequestMethod("POST");
		mConnection.setChunkedStreamingMode(8 * 1024);
		mConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
	}

	public URLConnection getConnection()
	{
		return mConnection;
	}

	/**
	 * Fails with an Error once close() has been called, which the uploader takes as the user's
	 * cancel, and with the IOException otherwise.
	 */
	private void write(String s) throws IOException
	{
		byte[] b = s.getBytes("UTF-8");
		write(b, b.length);
	}

	private void write(byte[] b, int len) throws IOException
	{
		try
		{
			if (null == mOs)
			{
				mOs = mConnection.getOutputStream();
			}
			mOs.write(b, 0, len);
		} catch (IOException e)
		{
			cancelled();
			throw e;
		}
		cancelled();
	}

	private void cancelled()
	{
		if (mbClosed)
		{
			throw new Error("user cancel");
		}
	}

	/**
	 * Writes a form field; a null value is sent as "".
	 */
	public void setParameter(String name, String value) throws IOException
	{
		write("--" + mBoundary + NEWLINE);
		write("Content-Disposition: form-data; name=\"" + name + "\"" + NEWLINE + NEWLINE);
		write((null == value ? "" : value) + NEWLINE);
	}

	/**
	 * Writes a file part named after the last path segment of filename, copying is to the end and
	 * closing it. The task gets PROCESSING with the percent of this file sent, each time it grows.
	 */
	public void setParameter(String name, String filename, InputStream is) throws IOException
	{
		String type = URLConnection.guessContentTypeFromName(filename);
		write("--" + mBoundary + NEWLINE);
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + new File(filename).getName() + "\"" + NEWLINE);
		write("Content-Type: " + (null == type ? "application/octet-stream" : type) + NEWLINE + NEWLINE);
		try
		{
			long total = is.available();
			long sent = 0;
			int percent = -1;
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = is.read(buffer)) > 0)
			{
				write(buffer, len);
				sent += len;
				if (null != mTask && total > 0 && sent * 100 / total != percent)
				{
					percent = (int) (sent * 100 / total);
					mTask.notifyProccess(ITaskCallback.TASKRESULT.PROCESSING, percent, 0);
				}
			}
		} finally
		{
			is.close();
		}
		write(NEWLINE);
	}

	/**
	 * Ends the body and returns the reply stream.
	 */
	public InputStream post() throws IOException
	{
		write("--" + mBoundary + "--" + NEWLINE);
		try
		{
			mOs.close();
			return mConnection.getInputStream();
		} catch (IOException e)
		{
			cancelled();
			throw e;
		}
	}

	/**
	 * Cancels the request: the next write fails and a pending reply is cut off.
	 */
	public void close()
	{
		mbClosed = true;
		mConnection.disconnect();
	}
}
