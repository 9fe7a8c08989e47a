/*
 * Inbox list page that listens to the app message pump while visible and, on a remove-all message,
 * asks the user to confirm deleting every inbox video of the current account. onResume registers
 * with the pump and resets search and filter; onPause unregisters with the key that registration
 * returned, so the two must stay paired.
 */
package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.AndroidDatabaseHelper;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.SNSManager;

public class InBoxPage extends InBoxListView implements IMsgCallback, HttpThumbnailViewDispRunnable.IDispThumbnail {

    public final static String TAG = Alog.registerMod("InBoxPage");

    @Override
    protected void onPause() {
        AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // A missing pump is created here so registration never runs against null.
        if (AppEngine.mMsgPump == null) {
            Alog.e(TAG, "AppEngine.mMsgPump is null");
            AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
        }

        mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);

        // Each resume returns the list to the unfiltered inbox with no search text.
        mstrSearchKey = null;
        miFilter = Global.InboxFilter.All;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the manager's all-videos flag and releases its data when the page is destroyed.
        InBoxVideoManager.Instance().setHasGetAllVideosFlag(false);
        InBoxVideoManager.Instance().releaseData();
        super.onDestroy();
    }

    public void onMsg(IMsg msg) {
        super.onMsg(msg);
        // The base class handles the message first; only the remove-all type gets extra handling
        // here.
        if (IMsg.TYPE.TYPE_REMOVE_ALL_INBOXVIDEO == msg.getTye()) {
            deleteAllVideoNotify();
        }
    }

    private void deleteAllVideoNotify() {
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getText(R.string.str_dialog_warning_title))
                .setMessage(R.string.str_dialog_delete_all_message)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                ITask task[] = InBoxVideoManager.Instance().getTasks(ITask.TASK_TYPE.DOWNLOAD);
                if (task != null) {
                    // cancel the current account's downloading tasks
                    for (int i = 0; i < task.length; i++) {
                        // Only download tasks whose user matches the current account, ignoring
                        // case, are cancelled.
                        if (task[i].getTaskUser().compareToIgnoreCase(
                                SettingConfig.Instance().getAccount()) == 0) {
                            InBoxVideoManager.Instance().cancelTask(task[i]);
                        }
                    }

                }

                // delete the current account's records in database
                InBoxVideoManager.Instance().deleteAll();
                ContentResolver cr = Inst.Instance().mInstConfig.mApplication.getContentResolver();
                // COLLATE NOCASE matches the account ignoring case, the same rule as the task
                // check above.
                cr.delete(AndroidDatabaseHelper.DATABASE_URI, "account = ? COLLATE NOCASE",
                        new String[] { String.valueOf(SettingConfig.Instance().getAccount()) });

                SNSManager.Instance().deleteItem(null, true, Global.NORMAL_PRIORITY);

                // Running the search again with the current key and filter refreshes the list
                // after the deletion.
                InBoxVideoManager.Instance().search(mstrSearchKey, miFilter);
            }
        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        switch (keyCode) {
        // Back stops the timer and detaches the adapter before the default key handling runs.
        case KeyEvent.KEYCODE_BACK:
            
            this.stopTimer();
            mAdapter = null;
            this.setListAdapter(null);
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
