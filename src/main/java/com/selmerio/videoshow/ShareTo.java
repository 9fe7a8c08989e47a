/*
 * Lets the user choose email recipients and shares the video node held in the static fields
 * through s_Man.share. onCreate wires the send and revert buttons, the address field and the
 * recipients list, and registers with the message pump. When logged in it requests the friend
 * list; otherwise it opens account settings first. onMsg stores the returned list, syncList keeps
 * the white-status friends and updateRecipients copies their addresses into marrStrFriends, which
 * both the suggestions and the recipients list read. The caller must set s_VideoNode, s_Man and
 * s_iPageNum before launch, because sendTo writes to and calls through them.
 */
package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.IVideoManager;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.FriendInfo;
import com.selmerio.videoshow.sns.SNSManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IMsgCallback so that the friend-list replies, requested in onCreate and
 * onActivityResult, reach onMsg through the pump registered in onCreate.
 */
public class ShareTo extends ExtendActivitys.Normal implements IMsgCallback {
    private final static String TAG = Alog.registerMod("ShareTo");
    private final static int SETTING_ACCOUNT = 1;

    /**
     * Column indexes into PROJECTION_EMAIL: 3 is DATA (the address) and 4 is NAME. The synthetic
     * friend rows built in runQueryOnBackgroundThread use the same positions.
     */
    public final static int EMAIL_COLUMN = 3;
    public final static int NAME_COLUMN = 4;

    /**
     * Shared with the opening screen and cleared in onDestroy. sendTo dereferences s_VideoNode and
     * s_Man without a null check.
     */
    public static VideoNode s_VideoNode = null;
    public static IVideoManager s_Man = null;
    /**
     * Chooses the share-source prefix in sendTo; a value that matches none of the three pages
     * leaves mstrShareSrc unchanged.
     */
    public static int s_iPageNum = -1;



    MultiAutoCompleteTextView.CommaTokenizer mToker;
    /**
     * Addresses of whitelisted friends; entry i is shown in recipients-list row i + 1.
     */
    String[] marrStrFriends;

    ListView mlvRecipients;
    EfficientAdapter mFriendAdapter = null;
    String mstrMsgCallbackKey;

    /**
     * Size of mwhiteList after the last syncList, and therefore the length of marrStrFriends and
     * the number of friend rows shown when the list is expanded.
     */
    int miFriendCount = 0;
    /**
     * Toggled by clicking the header row; while false, the list shows only that header.
     */
    boolean mbExpand = false;

    private List<FriendInfo> mwhiteList = new ArrayList<FriendInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.share_to);
        TextView tv = (TextView) findViewById(R.id.left_text);
        tv.setText(R.string.popmenu_share);

        Button sendButton = (Button) findViewById(R.id.send);
        sendButton.setOnClickListener(mBtnSendListener);

        Button revertButton = (Button) findViewById(R.id.revert);
        revertButton.setOnClickListener(mBtnRevertListener);

        mtvEmail = (MultiAutoCompleteTextView) findViewById(R.id.mactv_email);
        ContentResolver content = getContentResolver();
        // This first cursor holds every contact method, not only emails, sorted by name. Typing
        // replaces it with the filtered cursor from runQueryOnBackgroundThread.
        Cursor emailCursor = content.query(Contacts.ContactMethods.CONTENT_URI, PROJECTION_EMAIL, null, null, "name ASC");
        ContactListAdapter adapter = new ContactListAdapter(this, emailCursor);

        mtvEmail.setAdapter(adapter);

        // Creates a pump if none exists, so that registration below does not fail.
        if (AppEngine.mMsgPump == null) {
            Alog.e(TAG, "AppEngine.mMsgPump is null");
            AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
        }
        // The key is kept so that onDestroy can unregister; after that, replies no longer reach
        // this activity.
        mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);

        // A cached list is shown at once, and a fresh one is requested; it arrives later in onMsg.
        // Without a login, the settings screen's result is handled in onActivityResult.
        if (Inst.Instance().mInstConfig.mbLogin) {
            if (Inst.Instance().mInstConfig.mlistFriends != null) {
                syncList();
            }

            SNSManager.Instance().list(Global.NORMAL_PRIORITY);
        }
        else {
            Intent setting = new Intent(this, SettingAccount.class);
            startActivityForResult(setting, SETTING_ACCOUNT);
        }

        // Has an effect only when syncList above found friends; otherwise marrStrFriends stays
        // null until onMsg fills it.
        updateRecipients();
        mlvRecipients = (ListView) this.findViewById(R.id.lv_recipients);
        mFriendAdapter = new EfficientAdapter(this);
        mlvRecipients.setAdapter(mFriendAdapter);

        mlvRecipients.setOnItemClickListener(mOnItemClickListener);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops onMsg from using mFriendAdapter after it is set to null below.
        AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
        // Closes the contacts cursor the suggestions hold.
        ((ContactListAdapter) mtvEmail.getAdapter()).changeCursor(null);
        mlvRecipients.setAdapter(null);
        mFriendAdapter = null;
        s_VideoNode = null;
        s_Man = null;
        mwhiteList.clear();
        mwhiteList = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled settings screen, or one that returns without a login, closes this screen,
        // since sharing needs an account. A successful login requests the list at the highest
        // priority.
        if (requestCode == SETTING_ACCOUNT) {
            if (resultCode == RESULT_OK) {
                if (Inst.Instance().mInstConfig.mbLogin) {
                    SNSManager.Instance().list(Global.MAX_PRIORITY);
                } else {
                    Alog.e(TAG, "failed to login");
                    this.finish();
                }
            } else {
                this.finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds marrStrFriends from the first miFriendCount entries of mwhiteList. A null entry
     * leaves a null slot, and a count of zero keeps the previous array. The comma tokenizer makes
     * suggestions run on each comma-separated token rather than on the whole field.
     */
    public void updateRecipients() {
        Alog.i(TAG, "updateRecipients miFriendCount is " + miFriendCount);

        if (miFriendCount > 0) {
            marrStrFriends = null;
            marrStrFriends = new String[miFriendCount];

            FriendInfo fi;
            for (int i = 0; i < miFriendCount; i++) {
                fi = mwhiteList.get(i);
                if (fi != null) {
                    marrStrFriends[i] = fi.memail;
                }
            }

            mToker = null;
            mToker = new MultiAutoCompleteTextView.CommaTokenizer();
            mtvEmail.setTokenizer(mToker);
        }
    }

    MultiAutoCompleteTextView mtvEmail;
    /**
     * The order here fixes the column indexes used by EMAIL_COLUMN and NAME_COLUMN and by the
     * synthetic friend rows, so reordering breaks all three.
     */
    public final static String[] PROJECTION_EMAIL =
    {
        Contacts.ContactMethods._ID,
        Contacts.ContactMethods.PERSON_ID,
        Contacts.ContactMethods.TYPE,
        Contacts.ContactMethods.DATA,
        Contacts.ContactMethods.NAME,
        Contacts.ContactMethods.KIND
    };

    /**
     * Supplies suggestions for the address field; each row shows a name and an address, and
     * choosing one inserts the text from convertToString.
     */
    public class ContactListAdapter extends CursorAdapter implements Filterable {
        private ContentResolver mContent;

        public ContactListAdapter(Context context, Cursor c) {
            super(context, c);
            mContent = context.getContentResolver();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.list_item_email, parent, false);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv = (TextView) view.findViewById(R.id.name);
            tv.setText(cursor.getString(NAME_COLUMN));

            tv = (TextView) view.findViewById(R.id.email);
            tv.setText(cursor.getString(EMAIL_COLUMN));
        }

        @Override
        public String convertToString(Cursor cursor) {
            return generateContactEmail(cursor);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

            // A filter query provider set on the adapter takes over completely.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }

            Cursor emailCursor = null;

            if (constraint != null) {
                String testEmail = "((" + Contacts.ContactMethods.NAME + " LIKE " + DatabaseUtils.sqlEscapeString(constraint.toString() + '%') + ") OR (" + Contacts.ContactMethods.DATA + " LIKE " + DatabaseUtils.sqlEscapeString(constraint.toString() + '%') + "))" + " AND " + Contacts.ContactMethods.KIND + " = " + Contacts.KIND_EMAIL;
                Alog.d(TAG, "sql email =" + testEmail);
                try {
                    emailCursor = mContent.query(Contacts.ContactMethods.CONTENT_URI, PROJECTION_EMAIL, testEmail, null, "name ASC");
                } catch (SQLiteException sqle) {
                    Alog.e(TAG, "Catch a SQLiteException when query: ");
                }

                // Diagnostic logging only: each pass returns to the first row and logs one column
                // of it.
                Alog.d(TAG, "email column count =" + emailCursor.getColumnCount());
                int number = emailCursor.getColumnCount();
                int nValueCount = emailCursor.getCount();
                Alog.d(TAG, "row count =" + nValueCount);

                if (nValueCount > 0) {
                    for (int i = 0; i < number; i++) {
                        emailCursor.moveToFirst();
                        Alog.d(TAG, emailCursor.getColumnName(i));
                        String value = emailCursor.getString(i);
                        if (value != null)
                            Alog.d(TAG, value);
                        else {
                            Alog.d(TAG, "NULL string");
                        }
                    }
                }
            }

            // With a null constraint no query runs, and null is returned.
            if (emailCursor == null) {
                return emailCursor;
            } else {

                int nCount = emailCursor.getCount();
                Alog.d(TAG, (String.format("email count = %d", nCount)));

                int friendCount = 0;

                if (marrStrFriends != null) {
                    friendCount = marrStrFriends.length;
                }

                ArrayList<ArrayList> wrap = new ArrayList<ArrayList>();

                for (int i = 0; i < friendCount; i++) {
                    if (marrStrFriends[i].startsWith(constraint.toString())) {
                        ArrayList result = new ArrayList();
                        result.add(-1);
                        result.add(-1);
                        result.add(3);
                        result.add(marrStrFriends[i]);
                        result.add("");
                        result.add(Contacts.KIND_EMAIL);

                        wrap.add(result);
                    }
                }

                ArrayListCursor xtraRows = new ArrayListCursor(PROJECTION_EMAIL, wrap);
                Cursor cursor;
                if (xtraRows != null) {
                    // The friend rows come before the contact rows in the merged result.
                    cursor = new MergeCursor(new Cursor[]{xtraRows, emailCursor});
                } else {
                    cursor = emailCursor;
                }
                return cursor;
            }
        }

        private String generateContactEmail(Cursor cursor) {
            String strReturn = "";

            String name = cursor.getString(NAME_COLUMN);

            if (name == null || name.length() <= 0) {
                strReturn = cursor.getString(EMAIL_COLUMN);
            } else {
                strReturn = cursor.getString(NAME_COLUMN) + "<" + cursor.getString(EMAIL_COLUMN) + ">";
            }

            return strReturn;
        }
    }

    /**
     * Drives the recipients list. Row 0 is an expand/collapse header, and rows 1 to miFriendCount
     * are friends with a checkbox. The three icons are decoded once here and reused for every row.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        Bitmap mIconMax;
        Bitmap mIconMin;
        Bitmap mIconUser;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mIconMax = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.expander_ic_maximized);
            mIconMin = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.expander_ic_minimized);
            mIconUser = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.recipients);
        }

        /**
         * Returns 1 when collapsed and miFriendCount + 1 when expanded; three friends give four
         * rows.
         */
        public int getCount() {
            int iCount = 1;
            if (mbExpand) {
                iCount = miFriendCount + 1;
            }
            return iCount;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored in the view's tag, so findViewById
         * runs only for newly inflated rows.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_recipient_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.frname = (TextView) convertView.findViewById(R.id.tv_recipient);
                holder.cbBox = (CheckBox) convertView.findViewById(R.id.cb_recipient);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The header shows the maximized icon while expanded. Its checkbox is INVISIBLE rather
            // than GONE, so the row keeps its width.
            if (position == 0) {
                if (mbExpand) {
                    holder.icon.setImageBitmap(mIconMax);
                } else {
                    holder.icon.setImageBitmap(mIconMin);
                }
                holder.icon.setVisibility(View.VISIBLE);
                holder.frname.setText(getString(R.string.str_recipients));
                holder.cbBox.setVisibility(View.INVISIBLE);
            } else {
                // Position 1 maps to marrStrFriends[0]. The box is checked when the address
                // already appears as a whole entry in the field.
                final int pos = position - 1;
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageBitmap(mIconUser);
                holder.frname.setText(marrStrFriends[pos]);
                boolean bcheck = CheckIsContained(mtvEmail.getText().toString().trim(), marrStrFriends[pos]);
                holder.cbBox.setChecked(bcheck);
                holder.cbBox.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView frname;
            CheckBox cbBox;
        }
    }

    /**
     * Parses the field and shares with the resulting addresses. It returns false after showing a
     * dialog (the user's own address, or an invalid one), so the screen stays open. It returns
     * true otherwise, including when no address remains and nothing is shared.
     */
    public boolean sendTo() {
        boolean result = true;
        boolean containedself = false;
        ArrayList<String> toSend = new ArrayList<String>();

        String strText = mtvEmail.getText().toString();

        //there maybe not the right comma
        String[] arrStr = strText.split(",");

        String strTmp;
        for (int i = 0; i < arrStr.length; i++) {
            strTmp = arrStr[i].trim();
            Alog.d(TAG, "email =" + strTmp);

            // Empty tokens, such as the one after a trailing comma, are skipped.
            if (strTmp == null || strTmp.length() == 0)
                continue;

            String[] arrayNameEmail;

            // "name<address>" keeps only the address
            arrayNameEmail = strTmp.split("<");
            if (arrayNameEmail != null && 1 < arrayNameEmail.length && arrayNameEmail[1] != null) {
                String strEmail = arrayNameEmail[1].substring(0, arrayNameEmail[1].length() - 1);
                strTmp = strEmail;
            }

            // Duplicates are ignored. When logged in, an exact match with the account address
            // stops parsing and triggers the self-share dialog.
            if (!toSend.contains(strTmp) && strTmp.length() > 0) {
                if (!Inst.Instance().mInstConfig.mbLogin || SettingConfig.Instance().getAccount().compareTo(strTmp) != 0) {
                    toSend.add(strTmp);
                } else {
                    containedself = true;
                    break;
                }
            }
        }

        arrStr = null;

        if (containedself) {
            new AlertDialog.Builder(ShareTo.this).setCancelable(false).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.str_share_with_self_title).setMessage(R.string.str_share_with_self).setPositiveButton(R.string.str_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
            return false;
        }

        String strShareAddr = "";

        // A nonzero result from ValidEmail marks an invalid address: a dialog is shown and nothing
        // is shared, though addresses earlier in the list may already have been added as friends.
        for (int i = 0; i < toSend.size(); i++) {


            if (Global.ValidEmail(toSend.get(i)) != 0) {
                Alog.i(TAG, toSend.get(i) + "is not a validate email address");

                new AlertDialog.Builder(ShareTo.this).setCancelable(false).setIcon(R.drawable.alert_dialog_icon).setTitle(R.string.str_share_with_self_title).setMessage(toSend.get(i) + getString(R.string.str_is_not_avalidate_email)).setPositiveButton(R.string.str_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
                return false;
            } else {
                // When a friend list is cached, an address that matches no friend exactly is added
                // as a white-status friend.
                if(Inst.Instance().mInstConfig.mlistFriends != null) {
                    String strNewAddress = toSend.get(i);
                    boolean bIsFriend = false;
                    int iFriends = Inst.Instance().mInstConfig.mlistFriends.size();

                    FriendInfo fi;
                    for(int j = 0; j < iFriends; j++) {
                        fi = Inst.Instance().mInstConfig.mlistFriends.get(j);
                        if(fi != null && fi.memail.contentEquals(strNewAddress)) {
                            bIsFriend = true;
                            break;
                        }
                    }

                    if (!bIsFriend) {
                        SNSManager.Instance().add(toSend.get(i), Global.NEWFRIEND_DEFAULT_NICKNAME, Global.FriendStatus.WhiteStatus, Global.NORMAL_PRIORITY);
                    }
                }
            }


            // Joins the addresses with commas and no trailing comma; a,b gives "a,b".
            strShareAddr += toSend.get(i);
            if (i < toSend.size() - 1) {
                strShareAddr += ",";
            }
        }

        // Records the recipients and the page-specific source on the node before handing it to
        // s_Man.
        if (strShareAddr != null && strShareAddr.length() > 0) {
            Alog.i(TAG, "share to " + strShareAddr);
            s_VideoNode.mstrSentTo = strShareAddr;

            if(s_iPageNum == Global.VideoPageNumber.MyVideoPage){
                s_VideoNode.mstrShareSrc = Global.MYVIDEO_PERFIX + s_VideoNode.miId;
            }
            else if(s_iPageNum == Global.VideoPageNumber.InboxPage){
                s_VideoNode.mstrShareSrc = Global.INBOX_PERFIX + s_VideoNode.miId;
            }
            else if(s_iPageNum == Global.VideoPageNumber.OnlinePage){
                s_VideoNode.mstrShareSrc = Global.ONLINE_PERFIX + s_VideoNode.miId;
            }

            s_Man.share(s_VideoNode, strShareAddr, false);
        }

        return result;
    }

    /**
     * Clicking the header toggles expansion. Clicking a friend row adds the address, with a comma
     * on each side as needed, or removes it with ReplaceUser when it is already present.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            if (position == 0) {
                mbExpand = !mbExpand;
            } else {
                position = position - 1;

                boolean bcheck = CheckIsContained(mtvEmail.getText().toString().trim(), marrStrFriends[position]);
                if (bcheck == false) {
                    String str = mtvEmail.getText().toString().trim();
                    if (!str.endsWith(",") && str.length() > 0) {
                        mtvEmail.append(",");
                    }

                    mtvEmail.append(marrStrFriends[position]);
                    mtvEmail.append(",");
                } else {
                    String str = ReplaceUser(mtvEmail.getText().toString(), marrStrFriends[position]);
                    mtvEmail.setText(str);
                }
            }

            // Refreshes the row count and every checkbox after either change.
            mFriendAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Only a completely empty field triggers this alert; text made of spaces or commas goes to
     * sendTo, which then shares nothing and returns true.
     */
    private View.OnClickListener mBtnSendListener = new View.OnClickListener() {
        public void onClick(View v) {
            String strText = mtvEmail.getText().toString();
            if (strText.length() == 0) {
                MyAlertDialog dlg = new MyAlertDialog(ShareTo.this);
                dlg.setIcon(android.R.drawable.ic_dialog_alert);
                dlg.setTitle(getString(R.string.str_share_with_empty_address));
                dlg.setButton(getString(R.string.alert_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                dlg.show();
            } else {
                if (sendTo()) {
                    finish();
                }
            }
        }
    };

    private View.OnClickListener mBtnRevertListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clearing the field and refreshing unchecks every friend row.
            mtvEmail.setText("");
            mFriendAdapter.notifyDataSetChanged();
        }
    };

    private boolean CheckIsContained(String strSrc, String strKeyWords) {
        boolean bRes = false;
        String[] arrSrc;
        int iLen;   //count the array's length

        if (strSrc.length() <= 0) {
            return false;
        }

        arrSrc = strSrc.split(",");
        iLen = arrSrc.length;

        if (iLen > 0) {
            for (int iIndex = 0; iIndex < iLen; iIndex++) {
                if (arrSrc[iIndex].trim().equalsIgnoreCase(strKeyWords)) {
                    bRes = true;
                    break;
                }
            }
        } else {
            bRes = arrSrc[0].trim().equalsIgnoreCase(strKeyWords);
        }

        return bRes;
    }

    private String ReplaceUser(String strSrc, String strKeyWords) {
        String strResult = "";
        String[] arrSrc;
        int iLen;

        arrSrc = strSrc.split(",");

        iLen = arrSrc.length;
        if (iLen > 0) {
            for (int iIndex = 0; iIndex < iLen; iIndex++) {
                if (arrSrc[iIndex].trim().length() > 0 && !arrSrc[iIndex].trim().equalsIgnoreCase(strKeyWords)) {
                    strResult += arrSrc[iIndex].trim() + ",";
                }
            }
        } else {
            if (arrSrc[0].trim().length() > 0 && !arrSrc[0].trim().equalsIgnoreCase(strKeyWords)) {
                strResult += arrSrc[0].trim() + ",";
            }
        }

        return strResult;
    }

    /**
     * Refills mwhiteList from the shared friend list and updates miFriendCount. updateRecipients
     * must follow for marrStrFriends to change, as onMsg does.
     */
    private void syncList() {
        if (Inst.Instance().mInstConfig.mlistFriends != null) {
            mwhiteList.clear();

            FriendInfo fi;
            for (int j = 0; j < Inst.Instance().mInstConfig.mlistFriends.size(); j++) {
                fi = Inst.Instance().mInstConfig.mlistFriends.get(j);

                // keep only friends with whitelist status
                if (fi.mstatus.compareTo(Global.FriendStatus.WhiteStatus) == 0) {
                    mwhiteList.add(fi);
                }
            }

            miFriendCount = mwhiteList.size();
        }
    }

    /**
     * Handles only list replies: a nonzero high parameter is an error code and is logged. Zero
     * means the data carries the friend list, which is stored, filtered and shown.
     */
    public void onMsg(IMsg e) {
        final IMsg msg = e;

        if (msg.getTye() == IMsg.TYPE.TYPE_LIST) {
            Alog.i(TAG, "rc = " + msg.getHPara());

            if (msg.getHPara() != 0) {
                Alog.e(TAG, "fail to get friend list err is:" + AndroidUtil.getRemoteErrStr(msg.getHPara()));
            } else {
                // Stored in the shared config, so later screens and sendTo's friend check see the
                // same list.
                Inst.Instance().mInstConfig.mlistFriends = ((List<FriendInfo>) msg.getData());

                if (Inst.Instance().mInstConfig.mlistFriends != null) {
                    syncList();

                    updateRecipients();
                    mFriendAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
