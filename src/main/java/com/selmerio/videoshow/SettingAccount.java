/*
 * Lets the user sign in, sign out or register an account, switching one activity between a login
 * layout and a signup layout. Button handlers check the input, show a waiting dialog and pass the
 * request to SNSManager or the message pump. The result comes back through onMsg, which updates
 * the shared login flags in Inst, stores credentials in SettingConfig and finishes with RESULT_OK.
 * The static instance and the message-pump callback are set up in onCreate and released in
 * onDestroy, so their lifetimes match the activity.
 */
package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.engine.Msg;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.providers.downloads.ArcDownloadService;
import com.selmerio.videoshow.sns.SNSManager;

public class SettingAccount extends ExtendActivitys.Normal implements IMsgCallback {
    
	/**
	 * Module tag registered with Alog and used for every log line in this class.
	 */
	private static final String TAG = Alog
			.registerMod(SettingAccount.class.getSimpleName());
	
	/**
	 * Static handle to the live activity; set in onCreate and reset to null in onDestroy, so
	 * callers must check for null.
	 */
	public static SettingAccount mSettingAccount = null;
	
	/**
	 * Key returned by registerMsgCallback; it must be kept so onDestroy can unregister this
	 * activity from the pump.
	 */
	private String mstrMsgCallbackKey;
	
	/**
	 * Request code checked in onActivityResult; a RESULT_OK for it ends this activity with
	 * RESULT_OK as well.
	 */
	private static final int SIGN_UP = 0;
	/**
	 * Tracks which layout is on screen, so the back key can tell whether it should return from
	 * signup to login.
	 */
	private int mCurLayoutID = R.layout.setting_account;
	
	private Button mbtnBeginSignup = null;
	private TextView mtvSignUp = null;
	private Button mbtnSignin = null;
	private Button mbtnSignout = null;
	private CheckBox mCheckBox = null;
	protected Context mContext = this;
	
	private EditText metAccount;
	private EditText metPasswd;
	
	private EditText mSignupetAccount;
	private EditText mSignupetPasswd;
	private EditText mSignupetCfPasswd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base class is given the login layout, so the login views below exist until
		// switchLoginPage(false) replaces them.
		super.onCreate(savedInstanceState, R.layout.setting_account);
		
		TextView textView = (TextView) findViewById(R.id.left_text);
		textView.setText(R.string.setting_option_account);		
		
		mbtnBeginSignup = (Button) findViewById(R.id.btn_begin_signup);
		mbtnBeginSignup.setOnClickListener(mBeginSignupListener);
		
		mtvSignUp = (TextView) findViewById(R.id.tv_signup);
		
		mbtnSignin = (Button) findViewById(R.id.btn_signin);
		mbtnSignin.setOnClickListener(mBtnSigninListener);
		
		mbtnSignout = (Button) findViewById(R.id.btn_signout);
		mbtnSignout.setOnClickListener(mBtnSignoutListener);
		
		metAccount = (EditText) findViewById(R.id.et_login_usrname);
		metPasswd = (EditText) findViewById(R.id.et_login_usrpwd);
		
		// When already signed in, the signup entry is hidden and both fields become non-focusable,
		// so the stored credentials can only be viewed.
		if (Inst.Instance().mInstConfig.mbLogin) {
			mbtnBeginSignup.setVisibility(View.INVISIBLE);
			mtvSignUp.setVisibility(View.INVISIBLE);
		
			metAccount.setFocusable(false);

			String strPassword = SettingConfig.Instance().getPassword();
			if (strPassword != null && strPassword.length() > 0) {
				metPasswd.setText(strPassword);
			}

			metPasswd.setFocusable(false);
		} else {
			mbtnBeginSignup.setVisibility(View.VISIBLE);
			mtvSignUp.setVisibility(View.VISIBLE);
		}
		
		String strName = SettingConfig.Instance().getAccount();
		if (strName != null && strName.length() > 0) {
			metAccount.setText(strName);
		}

		// Published before updateAccountStatus and the callback registration, so the static handle
		// is set while the activity can receive messages.
		mSettingAccount = this;

		updateAccountStatus();
		
		// Creates a pump if none exists yet, so registering the callback below never runs on a
		// null pump.
		if (AppEngine.mMsgPump == null) {
			Alog.e(TAG, "AppEngine.mMsgPump is null");
			AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
		}
		
		// From here onMsg receives login, logout and register results until onDestroy unregisters
		// the key.
		mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);	
		
		//判断是否是从欢迎界面直接点signup signin 过来 
		Bundle bundle = getIntent().getExtras(); 
		if ( bundle != null ) {
			// getInt returns 0 for a missing key, so only an explicit value of 2 opens the signup
			// page at once; a signin value of 1 keeps the login page and is only logged.
			if ( bundle.getInt("welcome_signup") == 2) {
				Alog.i("SettingAccount","signup from welcome");
				// 如果从欢迎界面点 立即注册，则切换到注册页面
				switchLoginPage(false);
			} else if (bundle.getInt("welcome_signin") == 1) {
				Alog.i("SettingAccount","signin from welcome");
			}
		}
		Alog.i(TAG, "oncreate");
	}
    
    @Override
    protected void onResume() {
		super.onResume();
		// Reloads the saved account and, when signed in, the password, because another screen may
		// have changed them while this one was paused.
		String strName = SettingConfig.Instance()
				.getAccount();
		if (strName != null && strName.length() > 0) {
			metAccount.setText(strName);
		}

		if (Inst.Instance().mInstConfig.mbLogin) {
			String strPassword = SettingConfig.Instance()
					.getPassword();
			if (strPassword != null && strPassword.length() > 0) {
				metPasswd.setText(strPassword);
			}
		}
		updateAccountStatus();
	}

    @Override
	protected void onDestroy() {
    	// Cleared first so no other code reaches this instance while it is being torn down.
    	mSettingAccount = null;
    	
    	mContext = null;
    	
    	// The TYPE_UPDATE_ONLINE message is sent before the callback is unregistered, while this
    	// activity is still registered with the pump.
    	AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_UPDATE_ONLINE, 0, 0, null));		
		AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
		
		super.onDestroy();
	}
    
    private View.OnClickListener mBeginSignupListener = new View.OnClickListener() {

		public void onClick(View v) {
			switchLoginPage(false);
		}
	};
    
    /**
     * Swaps the whole content view; true restores the login layout and false loads the signup
     * layout. Every view reference and listener is looked up again, because the views of the
     * previous layout are gone after setContentView.
     */
    private void switchLoginPage (boolean bLogin)
    {
    	if (bLogin) {
    		this.setContentView(R.layout.setting_account);
    		mCurLayoutID = R.layout.setting_account;
    		metAccount = (EditText) findViewById(R.id.et_login_usrname);
    		metPasswd = (EditText) findViewById(R.id.et_login_usrpwd);
    		
    		Button btnBeginSignup = (Button) findViewById(R.id.btn_begin_signup);
    		btnBeginSignup.setOnClickListener(mBeginSignupListener);
    		
    		mbtnSignin = (Button) findViewById(R.id.btn_signin);
    		mbtnSignin.setOnClickListener(mBtnSigninListener);
    		
    		mbtnSignout = (Button) findViewById(R.id.btn_signout);
    		mbtnSignout.setOnClickListener(mBtnSignoutListener);
    		
    		// Shows the sign-in or sign-out button for the newly bound views according to the
    		// current login flag.
    		updateAccountStatus();
    		
    		if (Inst.Instance().mInstConfig.mbLogin) {
    			mbtnBeginSignup.setVisibility(View.INVISIBLE);
    			mtvSignUp.setVisibility(View.INVISIBLE);
    		} else {
    			mbtnBeginSignup.setVisibility(View.VISIBLE);
    			mtvSignUp.setVisibility(View.VISIBLE);
    		}
    	} else {
    		this.setContentView(R.layout.setting_signup);
    		mCurLayoutID = R.layout.setting_signup;
			Button btnSignup = (Button) findViewById(R.id.btn_signup);
			btnSignup.setOnClickListener(mBtnSignupListener);
			
			mSignupetAccount = (EditText) findViewById(R.id.et_usrname);
			
			mSignupetPasswd = (EditText) findViewById(R.id.et_usrpwd);
			
			mSignupetCfPasswd = (EditText) findViewById(R.id.et_usrpwd_confirm);
			
			mCheckBox = (CheckBox) findViewById(R.id.checkitem);			
			
			TextView textTermOfUse = (TextView) findViewById(R.id.termofuse);

			// Builds the terms-of-use text from HTML and copies it into a SpannableString, but
			// puts back only URLSpans. Other spans from fromHtml, such as bold, are dropped. A
			// link whose URL starts with "callback:" becomes a CallbackSpan, so tapping it opens
			// TermOfUse inside the app instead of following the URL.
			Spanned cs = Html.fromHtml(getString(R.string.s_terms_of_use_choice));
			SpannableString sp =  new SpannableString(cs.toString() );
			Object[] spans = cs.getSpans(0, cs.length(), Object.class);
			for (Object o : spans) {
				int start = cs.getSpanStart(o);
				int end = cs.getSpanEnd(o);
				int flags = cs.getSpanFlags(o);
				if (o instanceof URLSpan) {
					URLSpan existSpan = (URLSpan) o;
					if (existSpan.getURL().startsWith(CallbackSpan.PREFIX)) {
						o = new CallbackSpan(existSpan.getURL());
					}
					sp.setSpan(o, start, end, flags);
				}
			}		
			textTermOfUse.setText(sp);
			// Text, links and touch highlight are all white; LinkMovementMethod is needed so the
			// spans react to taps.
			textTermOfUse.setTextColor(Color.WHITE);
			textTermOfUse.setLinkTextColor(Color.WHITE);
			textTermOfUse.setHighlightColor(Color.WHITE);
			textTermOfUse.setMovementMethod(LinkMovementMethod.getInstance());
    	}
    }
    

    private View.OnClickListener mBtnSigninListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Checks are made in order: empty account, then ValidEmail (any non-zero code is shown
			// as a localized error), then empty password. The login request is sent only when all
			// three pass.
			String strAccount = metAccount.getText().toString();
			String strPasswd = metPasswd.getText().toString();
                        if (strAccount != null && strAccount.length() > 0) 
			{
                                int nErr = Global.ValidEmail(strAccount);
				if (nErr != 0) {
					Toast.makeText(SettingAccount.this, AndroidUtil.getLocalErrStr(nErr), Toast.LENGTH_SHORT).show();
				} else {
					if (strPasswd != null && strPasswd.length() > 0) {

						// The waiting dialog stays open until onMsg gets the TYPE_LOGIN result and
						// dismisses it.
						showDialog(DIALOG_WAITING_SIGN_IN);

						// close the soft keyboard before signing in
						AndroidUtil.closeSoftkeyBoard(mContext);
						
						SNSManager.Instance().login(strAccount, strPasswd, Global.NORMAL_PRIORITY);
					} else {
						Toast.makeText(SettingAccount.this, getString(R.string.msgbox_passwd_null), Toast.LENGTH_SHORT).show();
					}
				}
			} 
			else
			{
				Toast.makeText(SettingAccount.this, getString(R.string.msgbox_account_null), Toast.LENGTH_SHORT).show();
			}
		}
	};
    
    private View.OnClickListener mBtnSignoutListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Login flags and the friend list are cleared at once, before any reply; the toast and
			// finish happen when onMsg handles TYPE_LOGOUT.
			showDialog(DIALOG_WAITING_SIGN_OUT);
			Inst.Instance().mInstConfig.mbLogin = false;
			
			Inst.Instance().mInstConfig.mbLogout = true;
			Inst.Instance().mInstConfig.mlistFriends = null;
			
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_LOGOUT, 0, 0, null));
		}
	};

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	private static final int DIALOG_WAITING_SIGN_IN = 1;
	private static final int DIALOG_WAITING_SIGN_OUT = 2;
	private static final int DIALOG_WAITING_SIGN_UP = 3;
	
	/**
	 * The one progress dialog currently in use; onMsg dismisses it when any login, logout or
	 * register result arrives.
	 */
	private ProgressDialog mdlgWaitingRegistServer = null;
	
	private View.OnClickListener mBtnSignupListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Before signup, we must ensure the checkBox is checked.
			if (!mCheckBox.isChecked()){
				new AlertDialog.Builder(mContext)
				.setCancelable(false)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getString(R.string.videobox_hint))
				.setMessage(getString(R.string.unchecked_termsofuser))
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
					}
				}).create().show();				
			} else {
				// Validation order: empty account, ValidEmail code, empty password, then the
				// password must exactly equal the confirmation (compareTo == 0). Each failure
				// shows its own toast.
				String strAccount = mSignupetAccount.getText().toString();
				String strPasswd = mSignupetPasswd.getText().toString();
				String strCfPasswd = mSignupetCfPasswd.getText().toString();
				if (strAccount != null && strAccount.length() > 0) {
                                        int nErr = Global.ValidEmail(strAccount);
					if (nErr != 0) {
						Toast.makeText(SettingAccount.this, AndroidUtil.getLocalErrStr(nErr), Toast.LENGTH_SHORT).show();
					} else {
						if (strPasswd != null && strPasswd.length() > 0) {
							if (strCfPasswd != null
									&& strPasswd.compareTo(strCfPasswd) == 0) {
								if (mCheckBox.isChecked()) {
									// Account and password are written to SettingConfig before the
									// server answers, so they stay saved even if registration
									// later fails.
									SettingConfig.Instance().putAccount(strAccount);
									SettingConfig.Instance().putPassword(strPasswd);
									SettingConfig.Instance().write();

									showDialog(DIALOG_WAITING_SIGN_UP);

									// The region is a fixed string. The platform code comes from
									// the exact screen size: for example a 800 x 480 screen gives
									// "2". Any size not listed, such as 480 x 854, leaves
									// strPlatform null.
									String strRegion = "hangzhou";
									String strPlatform = null;
									// Client version is sent as "Android <OS release>,<client
									// version>".
									String strClientVer = "Android " + Build.VERSION.RELEASE + "," + AndroidUtil.getClientVersion();
									if (320 == AndroidUtil.GetScreenWidth()
											&& 480 == AndroidUtil.GetScreenHeight()) {
										strPlatform = "1";
									} else if (800 == AndroidUtil.GetScreenWidth()
											&& 480 == AndroidUtil.GetScreenHeight()) {
										strPlatform = "2";
									} else if (854 == AndroidUtil.GetScreenWidth()
											&& 480 == AndroidUtil.GetScreenHeight()) {
										strPlatform = "3";
									} 

									SNSManager.Instance().register(strAccount, strPasswd, strRegion, strPlatform, strClientVer, Global.NORMAL_PRIORITY);
								}
							} else {
								Toast.makeText(SettingAccount.this, getString(R.string.msgbox_passwd_not_equal), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(SettingAccount.this, getString(R.string.msgbox_passwd_null), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(SettingAccount.this, getString(R.string.msgbox_account_null), Toast.LENGTH_SHORT).show();
				}
			}		
		}
	};	
	
	/**
	 * Clickable span for the terms-of-use link; it is made only for URLs with the callback prefix.
	 */
	public final class CallbackSpan extends ClickableSpan
    {
        public static final String PREFIX = "callback:";
        private String m_data;

        public CallbackSpan(String url)
        {
            // Removes the prefix when it is present, so "callback:terms" stores "terms"; any other
            // URL is kept whole.
            m_data = url.substring(url.startsWith(PREFIX) ? PREFIX.length() : 0);
        }

        @Override
        public void onClick(View view)
        {
        	Alog.e(TAG, "HTML click");
        	// Every click opens the TermOfUse activity, whatever data the span holds.
        	startActivity(new Intent(SettingAccount.this, TermOfUse.class));
		}
    };
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean bRet = false;
		// On the signup page, Back returns to the login layout and is consumed. Otherwise the case
		// falls through to default, so the base class handles it and the activity can close.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:{
				Alog.i(TAG, "back key down");
				// 如果当前在注册页面，那么就切换到登录页面
				if (mCurLayoutID == R.layout.setting_signup) {
					switchLoginPage(true);
					bRet = true;
					break;
				}
				// otherwise fall through to the default handling
			}
			default:
				bRet = super.onKeyDown(keyCode, event);
				break;
		}
		return bRet;
	}	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Each case first dismisses and drops any dialog still held in the field, then builds a
		// new cancelable indeterminate one, so the field always points at the dialog onMsg will
		// dismiss.
		case DIALOG_WAITING_SIGN_IN: {
				if (mdlgWaitingRegistServer != null) {
					mdlgWaitingRegistServer.dismiss();
					mdlgWaitingRegistServer = null;
				}
				mdlgWaitingRegistServer = new ProgressDialog(this);
				mdlgWaitingRegistServer
						.setMessage(getString(R.string.s_wait_for_sign_in));
				mdlgWaitingRegistServer.setIndeterminate(true);
				mdlgWaitingRegistServer.setCancelable(true);
				return mdlgWaitingRegistServer;
			}
		case DIALOG_WAITING_SIGN_OUT: {
				if (mdlgWaitingRegistServer != null) {
					mdlgWaitingRegistServer.dismiss();
					mdlgWaitingRegistServer = null;
				}
				mdlgWaitingRegistServer = new ProgressDialog(this);
				mdlgWaitingRegistServer
						.setMessage(getString(R.string.s_wait_for_sign_out));
				mdlgWaitingRegistServer.setIndeterminate(true);
				mdlgWaitingRegistServer.setCancelable(true);
				return mdlgWaitingRegistServer;
			}
		case DIALOG_WAITING_SIGN_UP: {
				if (mdlgWaitingRegistServer != null) {
					mdlgWaitingRegistServer.dismiss();
					mdlgWaitingRegistServer = null;
				}
				mdlgWaitingRegistServer = new ProgressDialog(this);
				mdlgWaitingRegistServer
						.setMessage(getString(R.string.s_wait_for_sign_up));
				mdlgWaitingRegistServer.setIndeterminate(true);
				mdlgWaitingRegistServer.setCancelable(true);
				return mdlgWaitingRegistServer;
			}
		default:
			break;
		}

		// Unknown ids return null, so showDialog with such an id shows nothing.
		return null;
	}
	
	/**
	 * Shows exactly one of the sign-in and sign-out buttons, based on the shared login flag; both
	 * button fields must already be bound to the current layout.
	 */
	private void updateAccountStatus() {
		if (Inst.Instance().mInstConfig.mbLogin) {
			mbtnSignin.setVisibility(View.GONE);
			mbtnSignout.setVisibility(View.VISIBLE);
		} else {
			mbtnSignin.setVisibility(View.VISIBLE);
			mbtnSignout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SIGN_UP && resultCode == RESULT_OK) {
			updateAccountStatus();
			setResult(RESULT_OK);
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Does nothing when the signup layout has not been loaded, because the checkbox is only bound
	 * there.
	 */
	public void setTermChecked(boolean bCheck) {
		if (mCheckBox != null) {
			mCheckBox.setChecked(bCheck);
		}
	}
	
	@Override
	public void onMsg(IMsg msg) {
		// For TYPE_LOGIN, TYPE_LOGOUT and TYPE_REGISTER the waiting dialog is dismissed first. The
		// high parameter is a result code: 0 means success and any other value is an error. For
		// login, 1896 gets its own modal alert and other codes a toast.
		if (msg.getTye() == IMsg.TYPE.TYPE_LOGIN) {
			if (mdlgWaitingRegistServer != null) {
				mdlgWaitingRegistServer.dismiss();
			}
			if (msg.getHPara() != 0) {
				if (1896 == msg.getHPara()) {
					 new AlertDialog.Builder(this)
						     .setCancelable(false)
						     .setIcon(R.drawable.alert_dialog_icon)
						     .setTitle(getString(R.string.videoboxerror))
						     .setMessage(getString(R.string.r_e_1896))
						     .setPositiveButton(R.string.str_ok,
						    		 new DialogInterface.OnClickListener() 
						    		 {
									 public void onClick(DialogInterface dialog,int whichButton)
									 {
									 dialog.dismiss();
									 }
						    }).create().show();
				} else {
					 Toast.makeText(this, AndroidUtil.getRemoteErrStr(msg.getHPara()), Toast.LENGTH_SHORT).show();
				}
			} else {
				// On login success the credentials saved are those still in the fields, not values
				// returned by the server.
				SettingConfig.Instance().putAccount(metAccount.getText().toString());
				SettingConfig.Instance().putPassword(metPasswd.getText().toString());
				SettingConfig.Instance().write();

				Toast.makeText(this, getString(R.string.msgbox_signin_ok), Toast.LENGTH_SHORT).show();

				Inst.Instance().mInstConfig.mbLogin = true;
				
				Inst.Instance().mInstConfig.mbLogout = false;
				
				updateAccountStatus();
				
				// The inbox flag is reset to false after login and logout, but set to true after a
				// successful registration below.
				InBoxVideoManager.Instance().setHasGetAllVideosFlag(false);
				
				// Begin download service.
				startService(new Intent(SettingAccount.this,
						ArcDownloadService.class));
				
				setResult(RESULT_OK);
				finish();
			}
		} else if (msg.getTye() == IMsg.TYPE.TYPE_LOGOUT) {
			if (mdlgWaitingRegistServer != null) {
				mdlgWaitingRegistServer.dismiss();
			}

			Toast.makeText(this, getString(R.string.msgbox_signout_ok), Toast.LENGTH_SHORT).show();

			Inst.Instance().mInstConfig.mbLogin = false;
			
			Inst.Instance().mInstConfig.mbLogout = true;
			
			updateAccountStatus();
			InBoxVideoManager.Instance().setHasGetAllVideosFlag(false);

			// Tells the inbox page that a sign-out happened, before this activity finishes with
			// RESULT_OK.
			InBoxPage.SetSignedOutFlag(true);		
			
			setResult(RESULT_OK);
			finish();
		} else if (msg.getTye() == IMsg.TYPE.TYPE_REGISTER) {
			if (mdlgWaitingRegistServer != null) {
				mdlgWaitingRegistServer.dismiss();
			}

			Alog
			.i(TAG,"rc = " + msg.getHPara());
			
			// A failed registration only shows the remote error; the credentials saved before the
			// request stay in SettingConfig.
			if (msg.getHPara() != 0) 
			{
				 Toast.makeText(this, AndroidUtil.getRemoteErrStr(msg.getHPara()), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.msgbox_signup_ok), Toast.LENGTH_SHORT).show();
				// A successful registration marks the user as logged in without a separate login
				// request.
				Inst.Instance().mInstConfig.mbLogin = true;
				Inst.Instance().mInstConfig.mbLogout = false;
							
				setResult(RESULT_OK);
				InBoxVideoManager.Instance().setHasGetAllVideosFlag(true);

				finish();
			}
		}
	}
}
