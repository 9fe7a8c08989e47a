/*
 * Supplies three matching base classes, for tab, plain and list screens, that keep app-wide
 * foreground state and a custom title bar in step. They share state in the singleton instance
 * config. Each startActivity or startActivityForResult sets mbStartigActivity before launching, so
 * the launching screen's onPause skips the background report, and each onCreate clears the flag
 * again. onResume reports the app as in foreground and records itself as the top context. The
 * two-argument onCreate installs a title showing the account name when logged in, plus a progress
 * bar toggled by setTitleProgressVisible; the one-argument form skips the title, leaving both with
 * nothing to act on.
 */
package com.selmerio.videoshow;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.log.Alog;

public class ExtendActivitys {

	/**
	 * Tab screen base; Normal and List below repeat the same members over Activity and
	 * ListActivity.
	 */
	public static class Tab extends TabActivity {

		public static final String TAG = Alog
				.registerMod("ExtendActivitys.TabActivity");

		private TextView mRightText = null;

		private ProgressBar mProgressBar = null;

		@Override
		protected void onPause() {
			super.onPause();

			// The flag is true only between a start call here and the next onCreate of a class in
			// this file. A pause caused by opening one of these screens is therefore not taken as
			// the app leaving the foreground, while any other pause reports background.
			if (!Inst.Instance().mInstConfig.mbStartigActivity) {
				Inst.Instance().mevtAppStatusCallback.onBackground(true);
				Alog.i(TAG, "mSysConfig.mbBackground = true;");
			} else {
				Alog.i(TAG,
						"mbStartigActivity == true so mSysConfig.mbBackground = false;");
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			Inst.Instance().mevtAppStatusCallback.onBackground(false);
			// Records this screen as the top context each time it comes to the front.
			Inst.Instance().mInstConfig.mTopContext = this;
			Alog.i(TAG, "mSysConfig.mbBackground = false;");

			// Refreshes the account name, which may have changed while another screen was in
			// front.
			setCustomTitle(mRightText);
		}

		/**
		 * Shows the account name only while the login flag is set and blanks the text otherwise. A
		 * null view, as after the one-argument onCreate, is ignored.
		 */
		protected void setCustomTitle(TextView RightText) {
			if (RightText != null) {
				String userAccount =SettingConfig
						.Instance().getAccount();
				if (Inst.Instance().mInstConfig.mbLogin) {
					RightText.setText(userAccount);
				} else {
					RightText.setText("");
				}
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Clearing the flag here ends the start sequence begun by the launching screen, whose
			// onPause has already run by the time a new activity is created.
			Inst.Instance().mInstConfig.mbStartigActivity = false;

			super.onCreate(savedInstanceState);
		}

		protected void onCreate(Bundle savedInstanceState, int layoutResID) {
			Inst.Instance().mInstConfig.mbStartigActivity = false;

			super.onCreate(savedInstanceState);

			// Must come before setContentView, because Android rejects window feature requests
			// once content has been added.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			setContentView(layoutResID);

			// The title layout is attached only after the content view exists, replacing the
			// standard title bar.
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);

			mRightText = (TextView) findViewById(R.id.right_text);

			setCustomTitle(mRightText);

			// Looked up in the title layout; if it is null, setTitleProgressVisible has no effect.
			mProgressBar = (ProgressBar) findViewById(R.id.id_title_progressbar);
		}

		/**
		 * Uses GONE rather than INVISIBLE, so the hidden bar takes no space in the title.
		 */
		protected void setTitleProgressVisible(boolean bVisible) {
			if (mProgressBar != null) {
				if (bVisible) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void startActivity(Intent intent) {
			// Set before the call so that this screen's onPause, which the start triggers, sees
			// it.
			Inst.Instance().mInstConfig.mbStartigActivity = true;
			super.startActivity(intent);
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			Inst.Instance().mInstConfig.mbStartigActivity = true;
			super.startActivityForResult(intent, requestCode);
		}

	}

	/**
	 * Same behaviour as Tab over a plain Activity; About and Help build on it.
	 */
	public static class Normal extends Activity {

		public static final String TAG = Alog
				.registerMod("ExtendActivitys.Normal");

		private TextView mRightText = null;

		private ProgressBar mProgressBar = null;

		@Override
		protected void onPause() {
			super.onPause();

			// Same rule as in Tab: background is reported only for pauses not caused by a start
			// call here.
			if (!Inst.Instance().mInstConfig.mbStartigActivity) {
				Inst.Instance().mevtAppStatusCallback.onBackground(true);
				Alog.i(TAG, "mSysConfig.mbBackground = true;");
			} else {
				Alog.i(TAG,
						"mbStartigActivity == true so mSysConfig.mbBackground = false;");
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			Inst.Instance().mevtAppStatusCallback.onBackground(false);
			Inst.Instance().mInstConfig.mTopContext = this;
			Alog.i(TAG, "mSysConfig.mbBackground = false;");

			setCustomTitle(mRightText);
		}

		protected void setCustomTitle(TextView RightText) {
			if (RightText != null) {
				String userAccount = SettingConfig
						.Instance().getAccount();
				if (Inst.Instance().mInstConfig.mbLogin) {
					RightText.setText(userAccount);
				} else {
					RightText.setText("");
				}
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Ends the start sequence, as in Tab.onCreate.
			Inst.Instance().mInstConfig.mbStartigActivity = false;

			super.onCreate(savedInstanceState);
		}

		protected void onCreate(Bundle savedInstanceState, int layoutResID) {
			Inst.Instance().mInstConfig.mbStartigActivity = false;

			super.onCreate(savedInstanceState);

			// Requested before setContentView, as in Tab.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			setContentView(layoutResID);

			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);

			mRightText = (TextView) findViewById(R.id.right_text);

			setCustomTitle(mRightText);

			mProgressBar = (ProgressBar) findViewById(R.id.id_title_progressbar);
		}

		protected void setTitleProgressVisible(boolean bVisible) {
			if (mProgressBar != null) {
				if (bVisible) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void startActivity(Intent intent) {
			// Marks the start before launching, as in Tab.
			Inst.Instance().mInstConfig.mbStartigActivity = true;
			super.startActivity(intent);
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			Inst.Instance().mInstConfig.mbStartigActivity = true;
			super.startActivityForResult(intent, requestCode);
		}

	}

	/**
	 * Same behaviour as Tab over a ListActivity, used by list screens such as Blackwhitefriend.
	 */
	public static class List extends ListActivity {

		public static final String TAG = Alog
				.registerMod("ExtendActivitys.ListActivity");

		private TextView mRightText = null;

		private ProgressBar mProgressBar = null;

		@Override
		protected void onPause() {
			super.onPause();

			// Same background rule as in Tab.
			if (!Inst.Instance().mInstConfig.mbStartigActivity) {
				Inst.Instance().mevtAppStatusCallback.onBackground(true);
				Alog.i(TAG, "mSysConfig.mbBackground = true;");
			} else {
				Alog.i(TAG,
						"mbStartigActivity == true so mSysConfig.mbBackground = false;");
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			Inst.Instance().mevtAppStatusCallback.onBackground(false);
			Inst.Instance().mInstConfig.mTopContext = this;
			Alog.i(TAG, "mSysConfig.mbBackground = false;");

			setCustomTitle(mRightText);
		}

		protected void setCustomTitle(TextView RightText) {
			if (RightText != null) {
				String userAccount = SettingConfig
						.Instance().getAccount();
				if (Inst.Instance().mInstConfig.mbLogin) {
					RightText.setText(userAccount);
				} else {
					RightText.setText("");
				}
			}
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Ends the start sequence, as in Tab.onCreate.
			Inst.Instance().mInstConfig.mbStartigActivity = false;

			super.onCreate(savedInstanceState);
		}

		protected void onCreate(Bundle savedInstanceState, int layoutResID) {
			Inst.Instance().mInstConfig.mbStartigActivity = false;

			super.onCreate(savedInstanceState);

			// Requested before setContentView, as in Tab.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

			setContentView(layoutResID);

			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);

			mRightText = (TextView) findViewById(R.id.right_text);

			setCustomTitle(mRightText);

			mProgressBar = (ProgressBar) findViewById(R.id.id_title_progressbar);
		}

		protected void setTitleProgressVisible(boolean bVisible) {
			if (mProgressBar != null) {
				if (bVisible) {
					mProgressBar.setVisibility(View.VISIBLE);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void startActivity(Intent intent) {
			// Marks the start before launching, as in Tab.
			Inst.Instance().mInstConfig.mbStartigActivity = true;
			super.startActivity(intent);
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			Inst.Instance().mInstConfig.mbStartigActivity = true;
			super.startActivityForResult(intent, requestCode);
		}

	}
}
