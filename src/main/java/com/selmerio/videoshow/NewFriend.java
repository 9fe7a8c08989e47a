/*
 * Dialog-style screen for adding a friend by email address. OK first checks the address with
 * Global.ValidEmail. It then rejects the user's own account (only while logged in) and any email
 * already in the friend list. An accepted address is added through SNSManager with the default
 * nickname, white status and normal priority, and the screen finishes with RESULT_OK. A bad format
 * shows an inline error and leaves the screen open, while the other rejections show a dialog whose
 * OK button finishes the screen without setting a result. Cancel finishes with RESULT_CANCELED.
 */
package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.FriendInfo;
import com.selmerio.videoshow.sns.SNSManager;

public class NewFriend extends ExtendActivitys.Normal {
	private static final String TAG = Alog.registerMod("Videobox-NewFriend");
	EditText metText;
	TextView mtvTextAlert;

	private View.OnClickListener mBtnOkListener = new View.OnClickListener() {
		public void onClick(View v) {
			String strName = metText.getText().toString();

			int ret = Global.ValidEmail(strName);
			// A nonzero code is turned into localized text and shown under the field; the screen
			// stays open so the user can correct the address.
			if (ret != 0) {
				String strErr = AndroidUtil.getLocalErrStr(ret);
				mtvTextAlert.setText(strErr);
			} else if (isOwnself(strName)) {
				showErrorInfo(getString(R.string.str_setting_add_friend), getString(R.string.str_setting_isownself));
			} else if (isFriendExist(strName)) {
				showErrorInfo(getString(R.string.str_setting_add_friend), getString(R.string.str_setting_friendisexist));
			} else {
				// The result is set before finish so that the calling activity receives RESULT_OK.
				NewFriend.this.setResult(RESULT_OK);
				SNSManager.Instance().add(strName, Global.NEWFRIEND_DEFAULT_NICKNAME, Global.FriendStatus.WhiteStatus, Global.NORMAL_PRIORITY);
				NewFriend.this.finish();
			}

		}
	};

	private View.OnClickListener mBtnCancleListener = new View.OnClickListener() {
		public void onClick(View v) {
			NewFriend.this.setResult(RESULT_CANCELED);
			NewFriend.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.dlg_new_friend);

		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_dialog_menu_generic);

		Button btnSendButton = (Button) findViewById(R.id.btn_ok);
		btnSendButton.setOnClickListener(mBtnOkListener);

		Button btnRevertButton = (Button) findViewById(R.id.btn_cancel);
		btnRevertButton.setOnClickListener(mBtnCancleListener);

		metText = (EditText) findViewById(R.id.et_friend_name);
		InputFilter[] FilterArray = new InputFilter[1];  
		// Entry is limited to 64 characters.
		FilterArray[0] = new InputFilter.LengthFilter(64);
		
		metText.setFilters(FilterArray);

		mtvTextAlert = (TextView) findViewById(R.id.alert_input_friend);
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	public void showErrorInfo(String strTitle, String StrError) {
		// The dialog cannot be cancelled, so the user must press OK, which also closes this
		// screen.
		new AlertDialog.Builder(NewFriend.this).setCancelable(false).setIcon(R.drawable.alert_dialog_icon).setTitle(strTitle)
				.setMessage(StrError).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						NewFriend.this.finish();
					}
				}).create().show();
	}

	private boolean isOwnself(String username) {
		String strAccount = SettingConfig.Instance().getAccount();
		// The match must be exact and is case-sensitive. It applies only while logged in, so a
		// logged-out user can add their own address.
		if (Inst.Instance().mInstConfig.mbLogin && username.compareTo(strAccount) == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Scans the list linearly, skips null entries and needs an exact, case-sensitive email match.
	 * A null list counts as no match.
	 */
	private boolean isFriendExist(String username) {
		if (Inst.Instance().mInstConfig.mlistFriends != null) {

			int nCount = Inst.Instance().mInstConfig.mlistFriends.size();

			for (int i = 0; i < nCount; i++) {
				FriendInfo friendInfo = Inst.Instance().mInstConfig.mlistFriends.get(i);
				if (friendInfo != null) {
					if (friendInfo.memail.compareTo(username) == 0) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
