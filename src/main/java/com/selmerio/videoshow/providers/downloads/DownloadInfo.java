package com.selmerio.videoshow.providers.downloads;

import com.selmerio.videoshow.sns.DownloadsImp;

/**
 * ArcDownloadService's copy of one row of the downloads table. The fields follow the columns;
 * retryAfter and redirectCount are the low 28 bits and the bits above them of "method".
 */
public class DownloadInfo {
	/**
	 * IDLE until the service starts a DownloadThread (RUNNING); the thread sets COMPLETE when it
	 * ends, whatever the result, and the service then drops the entry from its active list.
	 */
	public enum DownloadStatus {
		DOWNLOAD_STATUS_IDLE,
		DOWNLOAD_STATUS_RUNNING,
		DOWNLOAD_STATUS_COMPLETE
	}

	public int id;
	public String uri;
	public boolean noIntegrity;
	public String hint;
	public String filename;
	public String mimetype;
	public int destination;
	public int visibility;
	public int control;
	/**
	 * The service sets 490 here when the row of a running download disappears; the thread stops
	 * on it.
	 */
	public volatile int status;
	public int numFailed;
	public int retryAfter;
	public int redirectCount;
	public long lastMod;
	public String pckg;
	public String clazz;
	public String extras;
	public String cookies;
	public String userAgent;
	public String referer;
	public int totalBytes;
	public int currentBytes;
	public String etag;
	public boolean mediaScanned;
	public String account;
	public int currentSeg;
	public int totalSeg;
	public boolean hasActiveThread;
	public volatile DownloadStatus downloadStatus = DownloadStatus.DOWNLOAD_STATUS_IDLE;

	public DownloadInfo(int id, String uri, boolean noIntegrity, String hint, String filename, String mimetype,
			int destination, int visibility, int control, int status, int numFailed, int retryAfter,
			int redirectCount, long lastMod, String pckg, String clazz, String extras, String cookies,
			String userAgent, String referer, int totalBytes, int currentBytes, String etag, boolean mediaScanned,
			String account, int currentSeg, int totalSeg) {
		this.id = id;
		this.uri = uri;
		this.noIntegrity = noIntegrity;
		this.hint = hint;
		this.filename = filename;
		this.mimetype = mimetype;
		this.destination = destination;
		this.visibility = visibility;
		this.control = control;
		this.status = status;
		this.numFailed = numFailed;
		this.retryAfter = retryAfter;
		this.redirectCount = redirectCount;
		this.lastMod = lastMod;
		this.pckg = pckg;
		this.clazz = clazz;
		this.extras = extras;
		this.cookies = cookies;
		this.userAgent = userAgent;
		this.referer = referer;
		this.totalBytes = totalBytes;
		this.currentBytes = currentBytes;
		this.etag = etag;
		this.mediaScanned = mediaScanned;
		this.account = account;
		this.currentSeg = currentSeg;
		this.totalSeg = totalSeg;
	}

	/**
	 * False without a network, and while roaming for destination 3 (cache, no roaming).
	 */
	public boolean canUseNetwork(boolean available, boolean roaming) {
		if (!available) {
			return false;
		}
		return !(destination == 3 && roaming);
	}

	/**
	 * True for a finished row whose visibility (1) asks for a notification on completion.
	 */
	public boolean hasCompletionNotification() {
		return DownloadsImp.isStatusCompleted(status) && visibility == 1;
	}

	/**
	 * When a failed download may run again: lastMod plus retryAfter (ms) when the server gave one,
	 * else 30 s doubled for each failure after the first.
	 */
	public long restartTime() {
		if (retryAfter > 0) {
			return lastMod + retryAfter;
		}
		return lastMod + 30000L * (1 << (numFailed - 1));
	}
}
