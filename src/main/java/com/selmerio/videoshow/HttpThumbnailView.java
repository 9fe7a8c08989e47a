/*
 * An image view that shows a video thumbnail picked by the prefix of its source string. An "http"
 * source is shown from its local file when that file exists and is non-empty; otherwise the view
 * joins a static queue that one background thread drains, saving the remote thumbnail to the local
 * path and handing it to the view's IDispThumbnail callback. A "myvideo:" source is loaded from a
 * MyVideoManager node, and the view is queued for a second try if that fails; "outbox::" resolves
 * through OutBoxVideoManager, and any other string is read as a local file path. setBpSource adds
 * to the queue and the worker removes from it, both under mLock. startThread must run before
 * queued views are served, and for http sources setHttpThumbnailViewPara must set the local path
 * before setBpSource.
 */
package com.selmerio.videoshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selmerio.videoshow.HttpThumbnailViewDispRunnable.IDispThumbnail;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.MyVideoManager;
import com.selmerio.videoshow.engine.OutBoxVideoManager;
import com.selmerio.videoshow.log.Alog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *  thread to load http thumbnail,
 *      it will load the thumbnail to local and then disply it,
 */
public class HttpThumbnailView extends ImageView {

    public final static String TAG = Alog.registerMod("HttpThumbnailView");

    /**
     * Matched with startsWith, so any source beginning with these four letters, "https" included,
     * takes the download path.
     */
    private static final String HTTP_PERFIX = "http";

    /**
     * Source key of the current binding; the worker compares it with the key it dequeued to tell
     * whether the view was rebound meanwhile.
     */
    private String mstrBpSource = null;
    private String mstrBpOnlineLocalPath = null;

    /**
     * mLock guards the view queue, mBitmapLock serialises the http branch of setBpSource, and
     * mBadThumbLock guards the no-thumbnail table and its counter.
     */
    private static Object mLock = new Object();
    private static Object mBitmapLock = new Object();
    private static Object mBadThumbLock = new Object();
    /**
     * cacheView drops the head only when size exceeds 10 and then appends, so the queue peaks at
     * 11 views: 11 becomes 10 then 11, and 10 becomes 11.
     */
    private static final int MAX_CACHE_VIEWS = 10;
    /**
     * Same rule as the view queue: at most 31 bitmaps are held before the oldest is recycled.
     */
    private static final int MAX_RECYCLE_BPS = 30;
    /**
     * Keys come from the running counter only to keep entries distinct; lookups use containsValue
     * on the video ids, a linear scan.
     */
    protected static HashMap<Integer, Integer> mhmpNoThumbnailVideos = new HashMap<Integer, Integer>();
    protected static int iNoThumbnailVideoCount = 0;

    public HttpThumbnailView(Context context) {
        super(context);
    }

    public HttpThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getOnlineLocalPath() {
        return mstrBpOnlineLocalPath;
    }

    /**
     * FIFO of bitmaps: once more than 30 are held, the oldest is taken off and recycled if not
     * already, then the new one is appended.
     */
    public static void recycleBitmap(Bitmap bp) {
        if (mhmpRecycle.size() > MAX_RECYCLE_BPS) {
            Bitmap bm = mhmpRecycle.get(0);
            mhmpRecycle.remove(0);

            if (bm != null && !bm.isRecycled())
                bm.recycle();
        }
        mhmpRecycle.add(bp);
    }

    /**
     * Removing v first means a view requested again moves to the tail instead of being queued
     * twice.
     */
    private static void cacheView(String strSource, HttpThumbnailView v) {
        synchronized (mLock) {
            // first remove this view if it is already cached
            getViews().remove(v);

            // Dropping the head discards the oldest pending request; that view keeps the default
            // image.
            if (getViews().size() > MAX_CACHE_VIEWS)
                getViews().remove(0);
            getViews().add(v);
        }
    }

    private static ArrayList<Bitmap> mhmpRecycle = new ArrayList<Bitmap>();

    private static ArrayList<HttpThumbnailView> mhmpViews = new ArrayList<HttpThumbnailView>();

    /**
     * Builds the worker and stores it in mThread but does not start it; startThread does that.
     */
    private static Thread createThread() {
        mThread = new Thread() {
            public void run() {
                String strSource;
                String strOnlineLocalPath;

                HttpThumbnailView v;

                // mkdir makes only the last level of the root; each file's parent folders are made
                // later with mkdirs.
                File file = new File(Global.ONLINE_THUMB_ROOTPATH);
                file.mkdir();

                while (mbRunning) {
                    strSource = null;
                    strOnlineLocalPath = null;

                    try {
                        // Dequeue and copy the source and path while holding mLock, so the
                        // download uses the values bound at that moment.
                        synchronized (HttpThumbnailView.mLock) {
                            v = HttpThumbnailView.removeHeadView();

                            if (v == null) {
                                strSource = null;
                                strOnlineLocalPath = null;
                            } else {
                                strSource = v.mstrBpSource;
                                strOnlineLocalPath = v.mstrBpOnlineLocalPath;

                                if (strSource == null) {
                                    Alog.e(TAG, "src bp is null");
                                }
                            }
                        }

                        if (strSource != null) {
                            if (strSource.startsWith(HTTP_PERFIX)) {
                                // A queued view with no local path is dropped without any display.
                                if (v.mstrBpOnlineLocalPath == null) {
                                    // no local path set for this view, so just skip it
                                } else {
                                    File lpFile = new File(strOnlineLocalPath);
                                    if (!lpFile.exists()) {
                                        Alog.e(TAG, "local thumbnail path=" + strOnlineLocalPath);
                                        // The parent folder is the path cut at its last slash,
                                        // e.g. "/t/a/b.jpg" gives "/t/a".
                                        int iLastIndex = strOnlineLocalPath.lastIndexOf("/");
                                        String strPathName = strOnlineLocalPath.substring(0,
                                                iLastIndex);
                                        File f = new File(strPathName);
                                        if (!f.exists()) {
                                            f.mkdirs();
                                        }

                                        // Only a result of 0 leads to display; any other result
                                        // leaves the default image and the view is not queued
                                        // again.
                                        if (Global
                                                .saveRemoteThumbnail(strSource, strOnlineLocalPath) == 0) {
                                            // If setBpSource rebound the view to another source
                                            // during the download, the file is kept but not shown.
                                            if (strSource.compareTo(v.mstrBpSource) == 0)
                                                v.mDisp.dispThumbnail(v, strOnlineLocalPath);
                                            else {
                                                Alog.e(TAG, "http key=" + strSource + "  bpsource="
                                                        + v.mstrBpSource);
                                            }
                                        }
                                    } else {
                                        // The file already exists, for instance saved for an
                                        // earlier request, so it is shown without downloading.
                                        if (strSource.compareTo(v.mstrBpSource) == 0)
                                            v.mDisp.dispThumbnail(v, strOnlineLocalPath);
                                        else {
                                            Alog.e(TAG, "http key=" + strSource + "  bpsource="
                                                    + v.mstrBpSource);
                                        }
                                    }
                                }
                            } else if (strSource.startsWith("myvideo:")) {
                                // The text after the prefix is the node position, e.g. "myvideo:3"
                                // asks for getNode(3).
                                String pos = strSource.substring("myvideo:".length());
                                Bitmap bp = null;
                                VideoNode node;
                                synchronized (Global.MyVideoCursorLock) {
                                    node = MyVideoManager.Instance().getNode(Integer.parseInt(pos));
                                }
                                // The worker passes true here where setBpSource passes false for
                                // the same node.
                                bp = AndroidUtil.getVideoThumbnail(node, true);
                                if (bp != null) {
                                    if (strSource.compareTo(v.mstrBpSource) == 0)
                                        v.mDisp.dispThumbnail(v, bp);
                                    else {
                                        Alog.e(TAG, "myvideo key=" + strSource + "  bpsource="
                                                + v.mstrBpSource);
                                    }
                                } else {
                                    // Recording the id makes setBpSource stop queuing this video
                                    // until the table is cleared when the worker exits.
                                    synchronized (mBadThumbLock) {
                                        if (!mhmpNoThumbnailVideos.containsValue(node.miId)) {
                                            mhmpNoThumbnailVideos.put(iNoThumbnailVideoCount++,
                                                    node.miId);
                                        }
                                    }

                                }
                            }
                        }

                        // The pause paces the loop; an interrupt from stopThread wakes it and the
                        // empty catch lets the loop re-check mbRunning.
                        sleep(10);
                    } catch (InterruptedException e) {
                    }
                }

                Alog.d(TAG, "exit http thumbnail tread");

                // The failed ids are reset so the next thread retries them. Cached views drop
                // mDisp so they stop referencing their callbacks.
                // Each under its lock, as setBpSource and a new worker use them meanwhile.
                synchronized (mBadThumbLock) {
                    HttpThumbnailView.mhmpNoThumbnailVideos.clear();
                    HttpThumbnailView.iNoThumbnailVideoCount = 0;
                }

                synchronized (mLock) {
                    int iViewSize = mhmpViews.size();
                    for (int i = 0; i < iViewSize; i++) {
                        HttpThumbnailView iv = mhmpViews.get(i);

                        // release the callback reference held by the cached view
                        iv.mDisp = null;
                    }
                    mhmpViews.clear();
                    // The recycle list is emptied without calling recycle on its bitmaps.
                    mhmpRecycle.clear();
                }
            }
        };
        return mThread;
    }

    /**
     * Volatile so the worker's loop sees the false written by stopThread.
     */
    static volatile boolean mbRunning = false;
    static Thread mThread = null;
    static Thread getThread() {
        if (mThread == null)
            createThread();
        return mThread;
    }

    /**
     * A second call while running does nothing, so only one worker exists at a time.
     */
    public static void startThread() {
        if (mbRunning)
            return;

        mbRunning = true;
        getThread().start();
    }

    /**
     * Forgetting the thread makes the next startThread build a new one, since a Java thread can be
     * started only once.
     */
    public static void stopThread() {
        if (!mbRunning)
            return;

        mbRunning = false;
        getThread().interrupt();
        mThread = null;
    }

    static ArrayList<HttpThumbnailView> getViews() {
        return mhmpViews;
    }

    /**
     * Callers hold mLock; returns null when the queue is empty.
     */
    static HttpThumbnailView removeHeadView() {
        HttpThumbnailView v = null;
        if (mhmpViews.size() > 0)
            v = mhmpViews.remove(0);
        return v;
    }

    /**
     * Null or empty arguments return false and leave the previous values in place.
     */
    public boolean setHttpThumbnailViewPara(String strURL, String strLocalPath) {
        if (strLocalPath == null || strLocalPath.length() <= 0 || strURL == null
                || strURL.length() <= 0)
            return false;

        mstrBpSource = strURL;
        mstrBpOnlineLocalPath = strLocalPath;
        return true;
    }

    /**
     * Removes the whole online thumbnail folder and reports whether that succeeded.
     */
    static public boolean deleteOnlineThumbnail() {
        if (!AndroidUtil.deleteDirectory(Global.ONLINE_THUMB_ROOTPATH)) {
            Alog.e(TAG, "deleteOnlineThumbnail failed!!!");
            return false;
        } else {
            Alog.i(TAG, "Delete Online Thumbnail files! ");
            return true;
        }
    }

    /**
     * Display callback the worker calls from its own thread; set by setBpSource and cleared when
     * the worker exits.
     */
    private IDispThumbnail mDisp;

    public void setBpSource(String url, IDispThumbnail iDisp) {
        mstrBpSource = url;
        mDisp = iDisp;

        if (mstrBpSource.startsWith(HTTP_PERFIX)) {
            synchronized (mBitmapLock) {
                if (mstrBpOnlineLocalPath == null || mstrBpOnlineLocalPath.length() <= 0) {
                    return;
                }

                File file = new File(mstrBpOnlineLocalPath);
                // An empty file counts as missing, so the view is queued and shows the default
                // until the worker displays it.
                if (!file.exists() || file.length() == 0) {
                    HttpThumbnailView.cacheView(mstrBpSource, this);
                    setImageResource(R.drawable.default_thumbnail);
                } else {
                    setImageURI(Uri.parse(mstrBpOnlineLocalPath));
                }
            }
        } else if (mstrBpSource.startsWith("myvideo:")) {

            if (mstrBpOnlineLocalPath != null) {
                Alog.e(TAG, "MyVideo thumbnailview mstrBpOnlineLocalPath=" + mstrBpOnlineLocalPath);
            }

            String pos = mstrBpSource.substring("myvideo:".length());
            Bitmap bp = null;
            VideoNode node;
            node = MyVideoManager.Instance().getNode(Integer.parseInt(pos));
            bp = AndroidUtil.getVideoThumbnail(node, false);
            // A queued retry is skipped for ids already in the no-thumbnail table.
            if (bp == null) {
                setImageResource(R.drawable.default_thumbnail);
                synchronized (mBadThumbLock) {
                    if (!mhmpNoThumbnailVideos.containsValue(node.miId)) {
                        HttpThumbnailView.cacheView(mstrBpSource, this);
                    }
                }
            } else {
                setImageBitmap(bp);
            }
        } else if (mstrBpSource.startsWith("outbox::")) {

            // The outbox entry's share source must carry a "myvideo:" number, e.g. "outbox::5"
            // whose share source is "myvideo:42" loads id 42; an id of zero or less keeps the
            // default, and outbox views are never queued.
            String pos = mstrBpSource.substring("outbox::".length());
            Bitmap bp = null;
            VideoNode node = new VideoNode(OutBoxVideoManager.Instance().getNode(
                    Integer.parseInt(pos)));
            int id = Integer.parseInt(node.mstrShareSrc.substring("myvideo:".length()));
            if (id > 0) {
                node.miId = id;
                bp = AndroidUtil.getVideoThumbnail(node, false);
            }
            if (bp == null) {
                setImageResource(R.drawable.default_thumbnail);
            } else {
                setImageBitmap(bp);
            }
        } else {
            // Any other source is a file path; an empty or missing path shows the default image.
            if (mstrBpSource.length() <= 0) {
                setImageResource(R.drawable.default_thumbnail);
            } else {
                File file = new File(mstrBpSource);
                if (!file.exists()) {
                    setImageResource(R.drawable.default_thumbnail);
                } else {
                    setImageURI(Uri.parse(mstrBpSource));
                }
            }
        }
    }
}
