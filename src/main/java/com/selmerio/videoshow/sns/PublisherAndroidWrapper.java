/*
 * Shares a local video by passing its MediaStore content URI to the system share chooser.
 * setVideoId stores the MediaStore id, and start looks the video up in external video media,
 * builds its content URI and opens an ACTION_SEND chooser from the top context. pause, resume,
 * stop and the task import and export do nothing.
 */
package com.selmerio.videoshow.sns;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.selmerio.videoshow.R;
import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.engine.TaskNode;
import com.selmerio.videoshow.log.Alog;

/**
 * m_VideoId starts at 0, so setVideoId must be called before start to share a real video.
 */
final class PublisherAndroidWrapper extends Publisher {
    public static final String TAG = Alog.registerMod("VideoBox-PublisherAndroidWrapper");

    Uri m_UriInPublisher;
    int m_VideoId;

    public PublisherAndroidWrapper() {
        m_UriInPublisher = null;
        m_VideoId = 0;
    }

    @Override
    public int resume() {
        return 0;
    }

    @Override
    public int pause() {
        return 0;
    }

    @Override
    public void setRemoteSiteConfig(int site, String strAccount, String strPasswd) {
    }

    /*****************************************
     * public API
     *****************************************/
    @Override
    public int start() {
        Alog.i(TAG, "start");
        Uri uri = getMediaFileUriById(m_VideoId);
        if (uri == null) {
            Alog.e(TAG, "Get uri failed!");
            return -1;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        Inst.Instance().mInstConfig.mTopContext.startActivity(
                Intent.createChooser(intent, Inst.Instance().mInstConfig.mTopContext.getString(R.string.str_publish_video))
        );
        return 0;
    }

    @Override
    public int stop() {
        return 0;
    }

    @Override
    public int importTask(TaskNode node) {
        return 0;
    }

    @Override
    public TaskNode exportTask() {
        return null;
    }

    @Override
    public void setVideoId(int id) {
        Alog.i(TAG, "VideoId=" + String.format("%d", id));
        m_VideoId = id;
    }

    /**
     * Filters external video media by _ID and returns the first match's content URI, or null when
     * the cursor is null or empty.
     */
    private Uri getMediaFileUriById(int id) {
        Uri uriVideo = null;
        ContentResolver cr = Inst.Instance().mInstConfig.mApplication.getContentResolver();
        final Cursor specCursor = cr.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Video.Media._ID + "=" + id,
                null,
                null
        );
        if (specCursor != null && specCursor.getCount() > 0) {
            specCursor.moveToFirst();
            uriVideo = getUriFromCursor(specCursor);
        }
        if (specCursor != null)
            specCursor.close();
        return uriVideo;
    }

    /**
     * Rebuilds the content URI from the row's own _ID, which is the requested id.
     */
    private static Uri getUriFromCursor(final Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }
}
