/*
 * Builds status-bar notifications for downloads from rows of the app's download table.
 * updateNotification queries the current account's rows whose status lies between 100 and 199 and
 * turns each into a NotificationItem in mNotifications. It then posts one ongoing notification per
 * item, with a progress bar and percent text, using the row's _id as the notification id.
 * updateCompletedNotification walks the rows selected by WHERE_COMPLETED and posts a done or
 * failed notification for each, with tap and dismiss broadcasts to ArcDownloadReciever. Since the
 * notification id is the row id, a later pass replaces the earlier notification for the same
 * download.
 */
package com.selmerio.videoshow.providers.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RemoteViews;

import com.selmerio.videoshow.R;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.sns.DownloadsImp;

import java.util.HashMap;

public class DownloadNotification {

    static final String LOGTAG = "DownloadNotification";

    Context mContext;
    public NotificationManager mNotificationMgr;

    /**
     * Rebuilt on each active pass and keyed by the row _id as text, so each row yields one item.
     */
    HashMap<String, NotificationItem> mNotifications;

    /**
     * Selects rows whose status is between 100 and 199; the active pass adds an account filter to
     * it.
     */
    static final String WHERE_RUNNING = "(status >= '100') AND (status <= '199')";

    static final String WHERE_COMPLETED = "status >= '200')";

    /**
     * Package-private; the NotificationManager is fetched once here and reused for every notify
     * call.
     */
    DownloadNotification(Context ctx) {
        mContext = ctx;
        mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifications = new HashMap<String, NotificationItem>();
    }

    public void updateNotification() {
        updateActiveNotification();
    }

    private void updateActiveNotification() {

        // Limits the running rows to the current account, so other accounts' downloads get no
        // progress notification.
        String downloadingQueryWhere = WHERE_RUNNING + "AND (account = ? COLLATE NOCASE)";
        // The account is bound and compared whole, ignoring case. A null account becomes the text
        // "null".
        String[] downloadingQueryArgs = new String[]{String.valueOf(SettingConfig.Instance().getAccount())};
        Cursor c = mContext.getContentResolver().query(
                AndroidDatabaseHelper.DATABASE_URI,
                new String[]{
                        "_id",
                        "title",
                        "description",
                        "notificationpackage",
                        "notificationclass",
                        "current_bytes",
                        "total_bytes",
                        "status",
                        "_data",
                        "current_seg",
                        "total_seg"
                }, downloadingQueryWhere, downloadingQueryArgs, "_id");

        // A null cursor posts nothing and leaves mNotifications as it was from the last pass.
        if (c != null) {
            mNotifications.clear();
            // On an empty cursor isAfterLast is already true, so the loop is skipped; the map has
            // been cleared, and notifications posted earlier are left as they are.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String packageName = c.getString(3);
                int currentBytes = c.getInt(5);
                int totalBytes = c.getInt(6);
                int currentSeg = c.getInt(9);
                int totalSeg = c.getInt(10);
                // Progress is kept on a 0 to 100 scale, so totalTotal is fixed at 100 and
                // totalCurrent is the percent.
                int totalCurrent = 0;
                int totalTotal = 100;
                // Guards both divisors, total bytes and segment count, and needs a 1-based current
                // segment; if any is zero the bar stays at 0.
                if (totalBytes > 0 && totalSeg > 0 && currentSeg > 0) {
                    // Treats each segment as totalBytes long: finished segments plus bytes in this
                    // one, over all segments. Example: segment 2 of 4, 500 of 1000 bytes gives
                    // ((1*1000+500)*100)/1000/4 = 37. The long cast keeps the product from
                    // overflowing int.
                    totalCurrent = (int) ((((currentSeg - 1) * (long) totalBytes + currentBytes) * 100L) / totalBytes / totalSeg);
                }
                String title = c.getString(1);
                if (title == null || title.length() == 0) {
                    title = mContext.getResources().getString(R.string.str_download_unknown_title);
                }
                NotificationItem item = new NotificationItem();
                item.id = c.getInt(0);
                item.packageName = packageName;
                item.description = c.getString(2);
                item.totalCurrent = totalCurrent;
                item.totalTotal = totalTotal;
                item.title = title;
                mNotifications.put(Integer.toString(item.id), item);
                c.moveToNext();
            }

            c.close();

            // HashMap order is unspecified, but each item posts under its own id, so order does
            // not matter.
            for (NotificationItem item : mNotifications.values()) {
                Notification n = new Notification();
                n.icon = android.R.drawable.stat_sys_download;
                // Ongoing notifications cannot be swiped away by the user.
                n.flags |= Notification.FLAG_ONGOING_EVENT;

                RemoteViews expandedView = new RemoteViews(
                        "com.selmerio.videoshow", R.layout.status_bar_ongoing_event_progress_bar);
                expandedView.setTextViewText(R.id.title, item.title);
                expandedView.setProgressBar(R.id.progress_bar, item.totalTotal, item.totalCurrent,
                        false);
                // Called with total 100 and the percent, so the text matches the bar, e.g. "37%".
                expandedView
                        .setTextViewText(R.id.progress_text, getDownloadingText(item.totalTotal, item.totalCurrent));
                expandedView.setImageViewResource(R.id.appIcon, android.R.drawable.stat_sys_download);

                n.contentView = expandedView;

                Intent intent = new Intent("android.intent.action.DOWNLOAD_LIST");
                intent.setClassName("com.selmerio.videoshow", ArcDownloadReciever.class.getName());
                // The row-specific data URI keeps each download's PendingIntent distinct even
                // though every request code is 0.
                intent.setData(Uri.parse(AndroidDatabaseHelper.DATABASE_URI.toString() + "/"
                        + item.id));
                // titleCount is only ever set to 0 in this file, so this extra is false here.
                intent.putExtra("multiple", item.titleCount > 1);
                n.contentIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                mNotificationMgr.notify(item.id, n);

            }
        }
    }

    /**
     * Uses status and destination to choose the caption and the tap action, and adds a dismiss
     * intent so the row can be hidden.
     */
    private void updateCompletedNotification() {
        Cursor c = mContext.getContentResolver().query(
                AndroidDatabaseHelper.DATABASE_URI,
                new String[]{
                        "_id",
                        "title",
                        "description",
                        "notificationpackage",
                        "notificationclass",
                        "current_bytes",
                        "total_bytes",
                        "status",
                        "_data",
                        "lastmod",
                        "destination"
                }, WHERE_COMPLETED, null, "_id");

        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                Notification n = new Notification();
                n.icon = android.R.drawable.stat_sys_download_done;

                String title = c.getString(1);
                if (title == null || title.length() == 0) {
                    title = mContext.getResources().getString(R.string.str_download_unknown_title);
                }
                Uri contentUri = Uri.parse(AndroidDatabaseHelper.DATABASE_URI.toString() + "/"
                        + c.getInt(0));

                String caption;
                Intent intent;
                // Column 7 is status; DownloadsImp decides whether it counts as an error, which
                // gives the failed caption and the list action.
                if (DownloadsImp.isStatusError(c.getInt(7))) {
                    caption = mContext.getResources()
                            .getString(R.string.notification_download_failed);
                    intent = new Intent("android.intent.action.DOWNLOAD_LIST");
                } else {
                    caption = mContext.getResources().getString(
                            R.string.notification_download_complete);
                    // Column 10 is destination: 0 opens the file on tap, and any other value shows
                    // the download list.
                    if (c.getInt(10) == 0) {
                        intent = new Intent("android.intent.action.DOWNLOAD_OPEN");
                    } else {
                        intent = new Intent("android.intent.action.DOWNLOAD_LIST");
                    }
                }
                intent.setClassName("com.selmerio.videoshow", ArcDownloadReciever.class.getName());
                intent.setData(contentUri);
                // Sets title, caption and the tap broadcast in one call.
                n.setLatestEventInfo(mContext, title, caption, PendingIntent.getBroadcast(mContext, 0,
                        intent, 0));

                // Fired when the user dismisses the notification, so the receiver can hide that
                // row.
                intent = new Intent("android.intent.action.DOWNLOAD_HIDE");
                intent.setClassName("com.selmerio.videoshow", ArcDownloadReciever.class.getName());
                intent.setData(contentUri);
                n.deleteIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                // Column 9 (lastmod) is used as the notification's timestamp.
                n.when = c.getLong(9);

                mNotificationMgr.notify(c.getInt(0), n);

                c.moveToNext();
            }

            c.close();
        }
    }

    /**
     * Returns the whole percent as text, or an empty string when the total is not positive.
     * Example: total 100, current 37 gives "37%"; total 0 gives "".
     */
    private String getDownloadingText(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return "";
        }
        long progress = currentBytes * 100 / totalBytes;
        StringBuilder sb = new StringBuilder();
        sb.append(progress);
        sb.append('%');
        return sb.toString();
    }

    /**
     * Holds one running row's display data between the query and the posting loop.
     */
    static class NotificationItem {
        int id;
        String packageName; // to which app this notification item belongs
        String description;
        String title;
        int titleCount;

        int totalCurrent = 0;
        int totalTotal = 0;

        NotificationItem() {
            titleCount = 0;
        }
    }

}
