/*
 * Presents a fixed two-row settings list, white list then black list, and each row opens the
 * friend list screen with an index saying which list. Login is checked on creation. When the
 * shared instance config reports no login, the account screen is started for a result.
 * onActivityResult then either asks the social manager to list friends once login succeeds or
 * closes this screen. Rows are built by the inner adapter, which recycles row views through a
 * holder tag, and the highlighted or clicked position is kept in miTemplateIndex.
 */
package com.selmerio.videoshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.SNSManager;

public class Blackwhitefriend extends ExtendActivitys.List {

	private static final String TAG = Alog
			.registerMod("Videobox-Blackwhitefriend");

	/**
	 * Request code for the account screen, matched in onActivityResult to pick out its result.
	 */
	private static final int SETTING_ACCOUNT = 1;

	EfficientAdapter mAdapter;

	EditText metName;

	int[] miPhotosindexs;

	int miCount;

	String mstrMsgCallbackKey;

	/**
	 * Position of the last selected or clicked row, or -1 until either happens.
	 */
	int miTemplateIndex = -1;

	@Override
	public void onCreate(Bundle bundle) {
		Alog.i("info", "enter blackwhitefriend");
		super.onCreate(bundle, R.layout.black_white_friend);
		((TextView) findViewById(R.id.left_text))
				.setText(R.string.setting_option_friends);

		// if not login ,redirect to login page
		if (!Inst.Instance().mInstConfig.mbLogin) {
			// Goes through the base class override, which marks an activity start so the pause it
			// causes here is not reported as going to background.
			startActivityForResult(new Intent(this, SettingAccount.class),
					SETTING_ACCOUNT);
		}

		this.getListView().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// Keyboard or trackball highlight also updates the stored row, then the
						// list is redrawn.
						miTemplateIndex = position;
						mAdapter.notifyDataSetChanged();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});

		setListAdapter(mAdapter = new EfficientAdapter(this));
	}

	@Override
	protected void onDestroy() {
		setListAdapter(null);
		mAdapter = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only RESULT_OK with the login flag now set leads to fetching the friend list. RESULT_OK
		// without login and RESULT_CANCELED both close this screen, and any other result code
		// leaves it open.
		case SETTING_ACCOUNT:
			if (resultCode == Activity.RESULT_OK) {
				if (Inst.Instance().mInstConfig.mbLogin) {
					SNSManager.Instance().list(Global.NORMAL_PRIORITY);
				} else {
					Alog.e(TAG, "failed to login");
					finish();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Alog.d(TAG, "cancel login!");
				finish();
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		miTemplateIndex = position;

		Bundle bundle = new Bundle();

		Alog.i("info", " position = " + position);

		// Position 0 opens the white list and 1 the black list, passed as the "index" extra. The
		// adapter has only two rows, so no other position arises.
		switch (position) {
		case 0:
			Alog.i("info", "prepare enter white");
			Intent intent = new Intent(this, SettingFriends.class);
			bundle.putInt("index", 0);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case 1:
			Alog.i("info", "prepare enter black");
			Intent intent1 = new Intent(this, SettingFriends.class);
			bundle.putInt("index", 1);
			intent1.putExtras(bundle);
			startActivity(intent1);
			break;
		}

	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Always two rows, matching the two cases in getView and onListItemClick.
		 */
		public int getCount() {
			Alog.i("info", "getCount");
			return 2;
		}

		public Object getItem(int position) {
			Alog.i("info", "getItem");
			return position;
		}

		public long getItemId(int position) {
			Alog.i("info", "getItemId");
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Alog.i("info", "getview");
			ViewsHolder viewsHolder;
			View convert = null;
			// A new row is inflated and its text view cached in a holder set as the tag. A
			// recycled row reuses that holder, so findViewById runs once per row view.
			if (convertView == null) {
				convert = mInflater.inflate(R.layout.setting_list_item, null);

				viewsHolder = new ViewsHolder();
				viewsHolder.tvSettingDesc = (TextView) convert
						.findViewById(R.id.setting_desc);
				convert.setTag(viewsHolder);
			} else {
				viewsHolder = (ViewsHolder) convertView.getTag();
				convert = convertView;
			}

			// The text is set on every call because a recycled view may still show the other row's
			// label.
			switch (position) {
			case 0:
				viewsHolder.tvSettingDesc
						.setText(R.string.str_setting_white_list);
				break;
			case 1:
				viewsHolder.tvSettingDesc
						.setText(R.string.str_setting_black_list);
				break;
			}

			return convert;
		}

		class ViewsHolder {
			TextView tvSettingDesc;
		}
	}

}
