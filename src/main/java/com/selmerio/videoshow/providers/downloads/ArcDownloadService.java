package com.selmerio.videoshow.providers.downloads;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;

import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.DownloadsImp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Performs the background downloads requested by applications that use the
 * Downloads provider.
 */
public class ArcDownloadService extends Service {
	public final static String TAG = Alog.registerMod("ArcDownloadService");
	
    // list of downloads known to the service
    private ArrayList<DownloadInfo> mDownloads = new ArrayList<DownloadInfo>();
    /**
     * Downloads chosen from mDownloads to run now. insertDownload and updateDownload add to it
     * only while it holds fewer than two entries.
     */
    private ArrayList<DownloadInfo> mActiveDownload =  new ArrayList<DownloadInfo>();
    /**
     * The account whose rows are loaded. When it changes, every loaded download is paused and
     * dropped before the new account's rows are read.
     */
    private String mCurUser = null;

    /**
     * These are scratch buffers that stringFromCursor reuses, so it can compare cursor text
     * without building a new String on every pass.
     */
    private CharArrayBuffer oldChars;
    private CharArrayBuffer newChars;

    private UpdateThread updateThread;

    private boolean pendingUpdate;
    
    private DownloadManagerContentObserver mObserver;

    // notifications
    private DownloadNotification mNotifier;

    /* variables that contains the download thread parameters */
    public static int iDownloadThreadCount = 0;
    
    public ArcDownloadService() {
    }

    /**
     * This method should never be called directly - it will be called by the system when it
     * binds to this service on your behalf.
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    public IBinder onBind(Intent i) {
        // This is a start-only service, so binding always throws.
        throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
    }

    /**
     * This method is called once by the system when the service is started - before
     * any calls to {@link #onStart} are made.
     *
     * @see android.app.Service#onCreate()
     */
    public void onCreate() {
        super.onCreate();
        Alog.i(TAG, "Service create ...");
        // attach the content tracker
        mObserver = new DownloadManagerContentObserver();
        // Observes the whole provider URI including its descendants, so any row change calls
        // updateFromProvider. This includes the service's own status writes.
        getContentResolver().registerContentObserver(AndroidDatabaseHelper.DATABASE_URI, true, mObserver);
        
        mNotifier = new DownloadNotification(this);
        // Removes notifications left by an earlier process before the current state is posted.
        mNotifier.mNotificationMgr.cancelAll();
        mNotifier.updateNotification();

        // remove spurious files, if any
        removeSpuriousFiles();

        // start the service running
        updateFromProvider();
    }

    /**
     * This method will only be called if onCreate() has completed succesfully.
     *
     * @see android.app.Service#onDestroy()
     */
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        super.onDestroy();
    }

    /**
     * This method may be called multiple times if multiple downloads are requested.
     * EVery call will be handled by a single instance of the service.
     *
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        updateFromProvider();
    }

    /**
     * Starts the update thread, if it is not already running, to parse data
     * from the content provider into the private array
     */
    private void updateFromProvider() {
        // Takes the same lock as the stop path in UpdateThread. This keeps at most one
        // UpdateThread per service. Calls made while the thread is running only set the flag.
        synchronized (this) {
            pendingUpdate = true;
            if (updateThread == null) {
                updateThread = new UpdateThread();
                updateThread.start();
            }
        }

    }

    /**
     * Clears the service thread state. This method should always be called when the thread exits
     * as a cleanup step.
     */
    private void clearThread() {
        // Callers hold the service lock. Once updateThread is null, the next updateFromProvider
        // starts a fresh thread.
        mDownloads.clear();
        mActiveDownload.clear();
        updateThread = null;
    }

    /**
     * Parses data from the content provider into private array
     */
    private class UpdateThread extends Thread {
    	
        public UpdateThread() {
            super("Download Service");
        }
        public void run() {
        	Alog.e(TAG, "Download Service Run...");
            // Background priority keeps this polling loop from competing with the main thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            // Each pass re-reads every row for the current account, merges the rows into
            // mDownloads and starts the queued downloads. It then sleeps 500 ms. The loop stops
            // after a pass with no row in status 190 to 193, or with no network, unless a row
            // changed meanwhile.
            while (true) {
                synchronized (ArcDownloadService.this) {
                    pendingUpdate = false;
                }
                /*
                * when an update requested is received, it first checks network
                * connectivity status and available running threads. Then it
                * queries the service provider database for downloads started by
                * current user. If any of the file status is not complete, it
                * will start a new thread to start the download.
                */
                final boolean networkAvailable = Helpers.isNetworkAvailable(ArcDownloadService.this);
                final boolean networkRoaming = Helpers.isNetworkRoaming(ArcDownloadService.this);
                final long now = System.currentTimeMillis();

                String startUserAccount = SettingConfig.Instance().getAccount();
                /*
                 * check for user account in local preference. if user is log in,
                 * startUserAccount will return the account chosen by current
                 * user. if the startUserAccount is null, no user is login. quit
                 * service.
                 */
                if (startUserAccount == null) {
                    // Nulling the field lets a later updateFromProvider start a new thread.
                    updateThread = null;
                    break;
                }

                /*
                 * an empty account: quit service.
                 */
                if (startUserAccount.length() <= 0) {
                    updateThread  = null;
                    break;
                } else {
                    // The account comparison ignores case. The old user's entries are paused in
                    // memory and then forgotten.
                    if (mCurUser != null &&
                        mCurUser.compareToIgnoreCase(startUserAccount) != 0) {
                        // stop running threads
                        int count = mDownloads.size();
                        for (int i = 0;i < count;i++) {
                            pauseDownload(i);
                        }
                        mDownloads.clear();
                        mActiveDownload.clear();
                    }
                    mCurUser = startUserAccount;
                    // drop completed downloads from the active list
                    for (int i = 0;i < mActiveDownload.size();i++) {
                        DownloadInfo di = mActiveDownload.get(i);
                        if (di.downloadStatus == DownloadInfo.DownloadStatus.DOWNLOAD_STATUS_COMPLETE) {
                            mActiveDownload.remove(i--);
                        }
                    }
                    
                    

                    // Ordering by _id lets the merge below walk the cursor and mDownloads side by
                    // side. The account is compared whole, ignoring case.
                    Cursor cursor = getContentResolver().query(AndroidDatabaseHelper.DATABASE_URI, null,
                    		"account = ? COLLATE NOCASE", new String[] { mCurUser }, "_id");

                    // A null cursor ends the thread but leaves the service running.
                    if (cursor == null) {
                        updateThread = null;
                        break;
                    }

                    boolean keepService = false;
                    // Walk the cursor and remove DownloadInfo entries that have no corresponding
                    // rows in the database anymore
                    int arrayPos = 0;
                    final int idColumn = cursor.getColumnIndexOrThrow("_id");
                    final int statusColumn = cursor.getColumnIndexOrThrow("status");
                    cursor.moveToFirst();
                    boolean cursorAfterLast = cursor.isAfterLast();
                    while (!cursorAfterLast || arrayPos < mDownloads.size()) {
                        if(cursorAfterLast) {
                            // We have more downloads than the provider knows about
                            deleteDownload(arrayPos);
                            // No advance is needed. deleteDownload shrinks mDownloads, so arrayPos
                            // already points at the next cached entry.
                            continue;
                        }

                        int status = cursor.getInt(statusColumn);
                        // Any row in 190 to 193 keeps the loop alive for another pass.
                        if (status >= 190 && status <= 193) {
                            keepService = true;
                        }

                        if (arrayPos == mDownloads.size()) {
                            insertDownload(cursor, arrayPos, networkAvailable, networkRoaming, now);
                            arrayPos++;
                            cursor.moveToNext();
                        } else if(arrayPos < mDownloads.size()) {
                            DownloadInfo currDownload = mDownloads.get(arrayPos);
                            int currDownloadId = cursor.getInt(idColumn);

                            // Any mismatch drops the cached entry, even if its row appears later
                            // in the cursor. In that case the row comes back as a new entry with
                            // fresh state.
                            if (currDownloadId != currDownload.id) {
                                deleteDownload(arrayPos);
                            } else {
                                updateDownload(cursor, arrayPos, networkAvailable, networkRoaming, now);
                                arrayPos++;
                                cursor.moveToNext();
                            }
                        }
                        cursorAfterLast = cursor.isAfterLast();
                    }
                    // With no network nothing can start, so the service stops instead of polling.
                    if(!networkAvailable)
                    	keepService = false;

                    if (keepService) {
                        // set download threads into mDownload list
                        synchronized (Global.DownloadThreadLock) {
                            startDownload();
                        }
                        /* update notification message */
                        mNotifier.updateNotification();

                    } else {
                        mNotifier.mNotificationMgr.cancelAll();
                    }

                    cursor.close();
                    try{
                    	// Fixed pause between passes. An interrupt only shortens it.
                    	Thread.sleep(500);
                    }catch (InterruptedException e) {
                    	e.printStackTrace();
                    }

                    // The stop runs under the lock that updateFromProvider takes. A start request
                    // that arrives after this block creates a new thread instead of relying on
                    // this one.
                    synchronized (ArcDownloadService.this) {
                        if (!keepService && !pendingUpdate) {
                            clearThread();
                            Alog.e(TAG, "Download Service stop");
                            stopSelf();
                            return;
                        }
                    }
                }
            }// end of while(true)
        }
    }

    /**
     * Starts a download thread for each active download that has none yet.
     */
    private void startDownload() {
        for (int i = 0;i < mActiveDownload.size(); i++) {
            DownloadInfo di = mActiveDownload.get(i);
            if (!di.hasActiveThread && 
                di.downloadStatus != DownloadInfo.DownloadStatus.DOWNLOAD_STATUS_COMPLETE) {
                // Writes status 192 to the provider before the thread starts. That row change also
                // fires the content observer, which only sets the flag while this thread exists.
                if(di.status != 192) {
                	 di.status = 192;
                	 ContentValues values = new ContentValues();
                     values.put("status", di.status);
                     getContentResolver().update(ContentUris.withAppendedId(AndroidDatabaseHelper.DATABASE_URI, di.id), values, null, null);
                }
               
                DownloadThread downloader = new DownloadThread(ArcDownloadService.this,di);
                Alog.e("AcrDownloadService","(Partial download, thread check), thread:" + downloader.toString() + 
                		" start, info.id="+di.id);
                // The flags are set before start(), so later passes skip this entry while
                // hasActiveThread stays true.
                di.downloadStatus = DownloadInfo.DownloadStatus.DOWNLOAD_STATUS_RUNNING;
                di.hasActiveThread = true;
                downloader.start();
            }
        }
    }
    
    /**
     * Removes files that may have been left behind in the cache directory
     */
    private void removeSpuriousFiles() {
        // Every file in the cache directory whose path no row's _data holds is deleted. Paths are
        // compared as exact strings. lost+found and recovery are always kept.
        File downloadCacheDir = Environment.getDownloadCacheDirectory();
        File[] files = downloadCacheDir.listFiles();

        if (files == null) {
            // The cache folder doesn't appear to exist
            return;
        }

        final HashSet<String> fileSet = new HashSet<String>();
        
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().equals("lost+found")) {
                continue;
            }
            if (files[i].getName().equalsIgnoreCase("recovery")) {
                continue;
            }
            fileSet.add(files[i].getPath());
        }

        Cursor cursor = getContentResolver().query(AndroidDatabaseHelper.DATABASE_URI, new String[] { 
        		"_data" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    fileSet.remove(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        Iterator<String> iterator = fileSet.iterator();
        while (iterator.hasNext()) {
            String filename = iterator.next();
            if (Constants.LOGV) {
                Alog.v("DownloadManager", "deleting spurious file " + filename);
            }
            new File(filename).delete();
        }
    }

    /**
     * Initializes the local DownloadInfo struct with the data from the cursor.
     * This function is for insert a NEW DownloadInfo into you mDownloadInfo
     */
    private void insertDownload(Cursor cursor, int arrayPos,
            boolean networkAvailable, boolean networkRoaming, long now) {
        // get the relevant columns
        final int statusColumn = cursor.getColumnIndexOrThrow("status");
        final int failedColumn = cursor.getColumnIndexOrThrow("numfailed");
        // The method column packs two values: the low 28 bits are retryAfter and the higher bits
        // are redirectCount. Example: 0x30000064 gives retryAfter 100 and redirectCount 3.
        final int methodColumn = cursor.getColumnIndexOrThrow("method");

        // add new downloads to end of list
        mDownloads.add(arrayPos, new DownloadInfo(
                cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("uri")),
                (cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1),
                cursor.getString(cursor.getColumnIndexOrThrow("hint")),
                cursor.getString(cursor.getColumnIndexOrThrow("_data")),
                cursor.getString(cursor.getColumnIndexOrThrow("mimetype")),
                cursor.getInt(cursor.getColumnIndexOrThrow("destination")),
                cursor.getInt(cursor.getColumnIndexOrThrow("visibility")),
                cursor.getInt(cursor.getColumnIndexOrThrow("control")),
                cursor.getInt(statusColumn),
                cursor.getInt(failedColumn),
                cursor.getInt(methodColumn) & 0xfffffff,
                cursor.getInt(methodColumn) >> 28,
                cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")),
                cursor.getString(cursor.getColumnIndexOrThrow("notificationpackage")),
                cursor.getString(cursor.getColumnIndexOrThrow("notificationclass")),
                cursor.getString(cursor.getColumnIndexOrThrow("notificationextras")),
                cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")),
                cursor.getString(cursor.getColumnIndexOrThrow("useragent")),
                cursor.getString(cursor.getColumnIndexOrThrow("referer")),
                cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")),
                cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")),
                cursor.getString(cursor.getColumnIndexOrThrow("etag")),
                cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("account")),
                cursor.getInt(cursor.getColumnIndexOrThrow("current_seg")),
                cursor.getInt(cursor.getColumnIndexOrThrow("total_seg"))));
        
        DownloadInfo downloadinfo = mDownloads.get(arrayPos);

        // If this entry cannot use the network, a 192 or 193 row is set to 193 in memory and in
        // the provider. Other statuses are left alone and nothing is queued.
        if (!downloadinfo.canUseNetwork(networkAvailable, networkRoaming)) {
        	if(192 == downloadinfo.status || 193 == downloadinfo.status) {
        		downloadinfo.status = 193;
        		Uri uriRef = ContentUris.withAppendedId(AndroidDatabaseHelper.DATABASE_URI, downloadinfo.id);
        		ContentValues values = new ContentValues();
                values.put("status", 193);
                getContentResolver().update(uriRef, values, null, null);
        	}
        } else {
        	// Enqueue this download if it's not currently active.
            if (!downloadinfo.hasActiveThread && 
                ((downloadinfo.status == 192) ||
                 (downloadinfo.status == 193)) &&
                mActiveDownload.size() < 2 &&
                !mActiveDownload.contains(downloadinfo) &&
                downloadinfo.uri != null && downloadinfo.uri.length() > 0) {
                // Queued only for status 192 or 193, a non-empty uri and fewer than two active
                // entries. Rows in 190 or 191 wait for a later pass, where updateDownload accepts
                // them.
                mActiveDownload.add(downloadinfo);
            }
        }        
    }

    /**
     * Updates the local cache of a download entry.
     */
    private void updateDownload(Cursor cursor, int arrayPos,
        boolean networkAvailable, boolean networkRoaming, long now) {
        DownloadInfo downloadinfo = mDownloads.get(arrayPos);
        final int statusColumn = cursor.getColumnIndexOrThrow("status");
        final int failedColumn = cursor.getColumnIndexOrThrow("numfailed");
        final int methodColumn = cursor.getColumnIndexOrThrow("method");

        downloadinfo.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

        downloadinfo.uri = stringFromCursor(downloadinfo.uri, cursor, "uri");
        downloadinfo.noIntegrity =
            (cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1);
        downloadinfo.hint = stringFromCursor(downloadinfo.hint, cursor, "hint");
        downloadinfo.filename = stringFromCursor(downloadinfo.filename, cursor, "_data");
        downloadinfo.mimetype =
            stringFromCursor(downloadinfo.mimetype, cursor, "mimetype");
        downloadinfo.destination =
            cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
        final int newVisibility =
            cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
        // A change of visibility from 0 to nonzero on a completed download removes its
        // notification.
        if (downloadinfo.visibility == 0 &&
            newVisibility != 0 &&
            DownloadsImp.isStatusCompleted(downloadinfo.status)) {
            mNotifier.mNotificationMgr.cancel(downloadinfo.id);
        }
        
        downloadinfo.visibility = newVisibility;
        synchronized(downloadinfo) {
            downloadinfo.control =
                cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        }
        // Cancels only on the transition into a completed status. Later passes leave any
        // notification for the finished row in place.
        final int newStatus = cursor.getInt(statusColumn);
        if(!DownloadsImp.isStatusCompleted(downloadinfo.status) &&
           DownloadsImp.isStatusCompleted(newStatus)) {
        	mNotifier.mNotificationMgr.cancel(downloadinfo.id);
        }
        downloadinfo.status = newStatus;
        downloadinfo.numFailed = cursor.getInt(failedColumn);

        // Same packing as in insertDownload: the low 28 bits and the bits above them.
        final int method = cursor.getInt(methodColumn);
        downloadinfo.retryAfter = method & 0xfffffff;
        downloadinfo.redirectCount = method >> 28;

        downloadinfo.lastMod =
            cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
        downloadinfo.pckg = stringFromCursor(downloadinfo.pckg, cursor,
                                         "notificationpackage");
        downloadinfo.clazz = stringFromCursor(downloadinfo.clazz, cursor,
                                          "notificationclass");
        downloadinfo.cookies = stringFromCursor(downloadinfo.cookies, cursor,
                                            "cookiedata");
        downloadinfo.userAgent = stringFromCursor(downloadinfo.userAgent, cursor,
                                              "useragent");
        downloadinfo.referer = stringFromCursor(downloadinfo.referer, cursor, "referer");
        downloadinfo.totalBytes =
            cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes"));
        downloadinfo.currentBytes =
            cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes"));
        downloadinfo.etag = stringFromCursor(downloadinfo.etag, cursor, "etag");
        downloadinfo.mediaScanned =
            (cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1);
        
        // Unlike insertDownload, statuses 190 and 191 also qualify here. Entries already in
        // mActiveDownload are not added twice.
        if (downloadinfo.canUseNetwork(networkAvailable, networkRoaming) &&
            !downloadinfo.hasActiveThread &&
            ((downloadinfo.status == 190) ||
             (downloadinfo.status == 191) ||
             (downloadinfo.status == 192) ||
             (downloadinfo.status == 193)) &&
            mActiveDownload.size() < 2 &&
            !mActiveDownload.contains(downloadinfo) &&
            downloadinfo.uri != null && downloadinfo.uri.length() > 0) {
            mActiveDownload.add(downloadinfo);
        }
    }

    /**
     * Removes the local copy of the info about a download.
     */
    private void deleteDownload(int arrayPos) {
        DownloadInfo info = mDownloads.get(arrayPos);
        // A 192 entry is only marked 490 in memory, and its file is kept. Any other entry loses
        // its file when destination is nonzero.
        if (info.status == 192) {
            info.status = 490;
        } else if (info.destination != 0 && info.filename != null) {
            new File(info.filename).delete();
        }
        mNotifier.mNotificationMgr.cancel(info.id);

        mActiveDownload.remove(info);
        mDownloads.remove(arrayPos);
    }

    /**
     * Marks a running or paused download as paused and cancels its notification.
     *
     */
    private void pauseDownload(int arrayPos) {
        DownloadInfo info = mDownloads.get(arrayPos);
        // Only 192 and 193 become 193, and only in memory. The provider row is not written here.
        if (info.status == 192 ||
        	info.status == 193) {
            info.status = 193;
        }
        mNotifier.mNotificationMgr.cancel(info.id);
    }

    /**
     * Returns the new value for a local string reference of a download entry. It reuses the local
     * string reference if no changes have occurred.
     *
     * @param old The current value of the local copy
     * @param cursor The cursor from which to read the updated value
     * @param column The column from which to read the updated value
     * @return old if the cached local copy didn't change, or a new value if it's changed
     */
    private String stringFromCursor(String old, Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        if (old == null) {
            return cursor.getString(index);
        }
        if (newChars == null) {
            newChars = new CharArrayBuffer(128);
        }
        cursor.copyStringToBuffer(index, newChars);
        int length = newChars.sizeCopied;
        // A different length means the value changed, so a fresh String is read.
        if (length != old.length()) {
            return cursor.getString(index);
        }
        // oldChars only grows and is reused while it is large enough.
        if (oldChars == null || oldChars.sizeCopied < length) {
            oldChars = new CharArrayBuffer(length);
        }
        char[] oldArray = oldChars.data;
        char[] newArray = newChars.data;
        old.getChars(0, length, oldArray, 0);
        // Compares from the last character. On a difference the new text is built from newChars
        // without reading the cursor again. When nothing differs, the same old String instance is
        // returned.
        for (int i = length - 1; i >= 0; --i) {
            if (oldArray[i] != newArray[i]) {
                return new String(newArray, 0, length);
            }
        }
        return old;
    }

    /**
     * Returns whether the download has a visible notification after
     * completion.
     */
    private boolean visibleNotification(int arrayPos) {
        DownloadInfo info = mDownloads.get(arrayPos);
        return info.hasCompletionNotification();
    }

    /**
     * Return the next action to take on the download.
     */
    private long nextAction(int arrayPos, long now) {
        // Returns -1 for a completed download, 0 to act now, otherwise milliseconds to wait. Only
        // a 193 entry with failures and a future restartTime waits. For example, restartTime at
        // now + 30000 returns 30000.
        DownloadInfo info = mDownloads.get(arrayPos);
        if (DownloadsImp.isStatusCompleted(info.status)) {
            return -1;
        }
        
        if (info.status != 193) {
            return 0;
        }

        if (info.numFailed == 0)
            return 0;
        long when = info.restartTime();
        if (when <= now) {
            return 0;
        }
        return when - now;
    }
    
    private class DownloadManagerContentObserver extends ContentObserver {

        public DownloadManagerContentObserver() {
            // new Handler() binds to the creating thread's looper. The observer is built in
            // onCreate, so onChange runs on the main thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            if (Constants.LOGVV) {
                Alog.v("DownloadManager", "Service ContentObserver received notification");
            }
            // Every change, including this service's own writes, only flags the update thread or
            // starts it.
            updateFromProvider();
        }
    }
}
