package com.selmerio.videoshow;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * as on picture view only in UI thread, so notify UI thread to set the
 * bitmap in UI thread
 */
public final class HttpThumbnailViewDispRunnable implements Runnable {

    /**
     * The worker thread calls these. Implementers post the change to the UI thread, as this
     * runnable does.
     */
    public static interface IDispThumbnail {

        public void dispThumbnail(HttpThumbnailView view, String uri);

        public void dispThumbnail(HttpThumbnailView view, Bitmap bp);

    }

    Bitmap mBp;
    String mstrURI = null;
    HttpThumbnailView mView;

    HttpThumbnailViewDispRunnable(HttpThumbnailView v, Bitmap bp) {
        mView = v;
        mBp = bp;
    }

    HttpThumbnailViewDispRunnable(HttpThumbnailView v, String strURI) {
        mView = v;
        mstrURI = strURI;
    }

    @Override
    public void run() {
        // the view may have been reused for another source,
        // so check that its local path still matches before showing the uri
        if (mstrURI == null || mstrURI.length() <= 0) {
            // A null or empty uri selects the bitmap, with no stale-view check. The uri is applied
            // only if it still equals the view's local path, ignoring case.
            mView.setImageBitmap(mBp);
        } else {
            if (mView.getOnlineLocalPath().compareToIgnoreCase(mstrURI) == 0)
                mView.setImageURI(Uri.parse(mstrURI));
        }
    }

}
