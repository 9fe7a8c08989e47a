package com.selmerio.videoshow.providers.downloads;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.log.Alog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one row over HTTP: each segment of its uri (split like AndroidUtil.getVideoSourceList)
 * goes to its own file in Global.DOWNLOAD_PATH/<account>/. The row gets the segment number and
 * count, the segment's size and bytes so far, then the final status and, on success, the files
 * joined with Global.SEPRATOR in _data. A cancelled row (deleted, or status 490 in the entry) stops
 * the thread and loses its files, as does any failure. The row's receiver then gets
 * DOWNLOAD_COMPLETE or DOWNLOAD_ERROR with the status as "errorCode", and the entry is marked
 * complete so the service frees its slot.
 */
public class DownloadThread extends Thread {
	public static final String TAG = Alog.registerMod("DownloadThread");

	private static final int BUFFER_SIZE = 4096;
	/** Progress goes to the row at most once in this many milliseconds. */
	private static final long MIN_PROGRESS_TIME = 500;

	private Context mContext;
	private DownloadInfo mInfo;
	private Uri mRowUri;

	public DownloadThread(Context context, DownloadInfo info) {
		mContext = context;
		mInfo = info;
		mRowUri = ContentUris.withAppendedId(AndroidDatabaseHelper.DATABASE_URI, info.id);
	}

	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		try {
			ArrayList<String> sources = AndroidUtil.getVideoSourceList(mInfo.uri);
			ArrayList<String> files = new ArrayList<String>();
			// 400 stays when the uri holds no source.
			int status = 400;
			for (int i = 0; i < sources.size(); i++) {
				status = downloadSegment(sources.get(i), i + 1, sources.size(), files);
				if (status != 200) {
					break;
				}
			}
			ContentValues values = new ContentValues();
			values.put("status", status);
			if (status == 200) {
				values.put("_data", TextUtils.join(Global.SEPRATOR, files));
			} else {
				for (String file : files) {
					new File(file).delete();
				}
			}
			mContext.getContentResolver().update(mRowUri, values, null, null);
			Alog.i(TAG, "download " + mInfo.id + " ends with " + status);
			notifyCompleted(status);
		} finally {
			mInfo.downloadStatus = DownloadInfo.DownloadStatus.DOWNLOAD_STATUS_COMPLETE;
		}
	}

	/**
	 * Downloads segment iSeg (from 1) of iSegCount into a new file, added to files as soon as it
	 * exists. Returns 200, the HTTP error code, 490 when cancelled, 497 when the SD card is full,
	 * 492 for another file error, 494 for an unexpected HTTP code, 495 when the transfer fails.
	 */
	private int downloadSegment(String strUrl, int iSeg, int iSegCount, ArrayList<String> files) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		File dir = new File(Global.DOWNLOAD_PATH + "/" + mInfo.account);
		boolean bWriting = false;
		try {
			conn = (HttpURLConnection) new URL(strUrl).openConnection();
			if (mInfo.userAgent != null) {
				conn.setRequestProperty("User-Agent", mInfo.userAgent);
			}
			if (mInfo.cookies != null) {
				conn.setRequestProperty("Cookie", mInfo.cookies);
			}
			if (mInfo.referer != null) {
				conn.setRequestProperty("Referer", mInfo.referer);
			}
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				Alog.e(TAG, "download " + mInfo.id + ": HTTP " + code + " for " + strUrl);
				return (code >= 400 && code < 600) ? code : 494;
			}
			int total = conn.getContentLength();
			in = conn.getInputStream();

			bWriting = true;
			dir.mkdirs();
			File file = newFile(dir, strUrl, iSeg, iSegCount);
			files.add(file.getPath());
			out = new FileOutputStream(file);
			bWriting = false;
			long available = getAvailableBytes(dir);
			if (total > 0 && available >= 0 && available < total) {
				return 497;
			}

			if (!writeProgress(iSeg, iSegCount, Math.max(total, 0), 0)) {
				return 490;
			}
			byte[] buf = new byte[BUFFER_SIZE];
			int current = 0;
			long lastUpdate = System.currentTimeMillis();
			int len;
			while ((len = in.read(buf)) >= 0) {
				if (mInfo.status == 490) {
					return 490;
				}
				bWriting = true;
				out.write(buf, 0, len);
				bWriting = false;
				current += len;
				long now = System.currentTimeMillis();
				if (now - lastUpdate >= MIN_PROGRESS_TIME) {
					lastUpdate = now;
					if (!writeProgress(iSeg, iSegCount, Math.max(total, 0), current)) {
						return 490;
					}
				}
			}
			if (total > 0 && current != total) {
				return 495;
			}
			if (!writeProgress(iSeg, iSegCount, current, current)) {
				return 490;
			}
			return 200;
		} catch (IOException e) {
			Alog.e(TAG, "download " + mInfo.id + ": " + e);
			if (!bWriting) {
				return 495;
			}
			long available = getAvailableBytes(dir);
			return (available >= 0 && available < BUFFER_SIZE) ? 497 : 492;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				Alog.e(TAG, "close: " + e);
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Writes the segment and byte counts to the row. False when the row is gone (cancelled).
	 */
	private boolean writeProgress(int iSeg, int iSegCount, int total, int current) {
		ContentValues values = new ContentValues();
		values.put("current_seg", iSeg);
		values.put("total_seg", iSegCount);
		values.put("total_bytes", total);
		values.put("current_bytes", current);
		return mContext.getContentResolver().update(mRowUri, values, null, null) > 0;
	}

	/**
	 * <hint>.<ext>, with "_<segment>" before the dot when there are several segments and "-1",
	 * "-2"... when the name is taken. The hint (the title) gets the same character replacements as
	 * InBoxVideoManager uses to match files to titles; the extension comes from the URL, else mp4.
	 */
	private File newFile(File dir, String strUrl, int iSeg, int iSegCount) {
		String strExt = MimeTypeMap.getFileExtensionFromUrl(strUrl);
		if (strExt == null || strExt.length() == 0) {
			strExt = "mp4";
		}
		String strName = mInfo.hint;
		if (strName == null || strName.length() == 0) {
			strName = URLUtil.guessFileName(strUrl, null, null);
		}
		if (strName.toLowerCase().endsWith("." + strExt.toLowerCase())) {
			strName = strName.substring(0, strName.length() - strExt.length() - 1);
		}
		strName = strName.replace("\\", "_").replace("/", "_").replace(":", "_").replace("\"", "_")
				.replace("'", "_").replace("<", "_").replace(">", "_").replace(";", "_");
		if (iSegCount > 1) {
			strName += "_" + iSeg;
		}
		File file = new File(dir, strName + "." + strExt);
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, strName + "-" + i + "." + strExt);
		}
		return file;
	}

	/**
	 * Free bytes where dir lies, or -1 when unknown (no such folder, or StatFs reports a total of 0).
	 */
	private static long getAvailableBytes(File dir) {
		if (!dir.isDirectory()) {
			return -1;
		}
		StatFs stat = new StatFs(dir.getPath());
		if (stat.getTotalBytes() == 0) {
			return -1;
		}
		return stat.getAvailableBytes();
	}

	/**
	 * Sends DOWNLOAD_COMPLETE (200) or DOWNLOAD_ERROR to the row's receiver, with the status as
	 * "errorCode" and the row URI as data.
	 */
	private void notifyCompleted(int status) {
		if (mInfo.pckg == null || mInfo.clazz == null) {
			return;
		}
		Intent intent = new Intent(status == 200 ? "com.selmerio.videoshow.intent.action.DOWNLOAD_COMPLETE"
				: "com.selmerio.videoshow.intent.action.DOWNLOAD_ERROR");
		intent.setClassName(mInfo.pckg, mInfo.clazz);
		intent.setData(mRowUri);
		intent.putExtra("errorCode", status);
		mContext.sendBroadcast(intent);
	}
}
