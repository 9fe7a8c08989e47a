/*
 * Hosts the app's three-tab main screen (online videos, the user's own videos, and an inbox of
 * downloads), each tab backed by its own page activity. onCreate prepares files, starts the engine
 * and settings through initCore, registers with the message pump, builds the tabs and starts the
 * upload and download services; onDestroy undoes this through uninitCore. Engine results such as
 * logins, inbox updates, site lists, notices and storage or network events come back through
 * onMsg, which updates the shared Inst configuration, the title and the menus. Search and browser
 * VIEW intents arrive through onCreate or onNewIntent and are routed to the search page for the
 * current tab, or to DownloadFromBrowser. The static s_VideoBox lets DownloadFromBrowser reach the
 * live instance, so it needs onCreate to have run.
 */
package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.engine.Msg;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.engine.OnlineVideoManager;
import com.selmerio.videoshow.engine.OutBoxVideoManager;
import com.selmerio.videoshow.interfaces.IDownloader;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.providers.downloads.ArcDownloadService;
import com.selmerio.videoshow.sns.DownloaderAndroidWrapper;
import com.selmerio.videoshow.sns.NoticeInfo;
import com.selmerio.videoshow.sns.SNSManager;
import com.selmerio.videoshow.sns.SiteInfo;
import com.selmerio.videoshow.sns.UploadService;
import com.selmerio.videoshow.sns.VideoInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Receives engine messages through onMsg once onCreate registers it with the pump; the key from
 * that registration is what onDestroy passes back to unregister.
 */
public class VideoBox extends ExtendActivitys.Tab implements IMsgCallback {
	/**
	 * Log tag, registered as a module with the logger when the class loads.
	 */
	public static final String TAG = Alog.registerMod("VideoBox");
	/**
	 * Tab tags compared against getCurrentTabTag in the menu and search code; the order in which
	 * onCreate adds the tabs makes them indices 0, 1 and 2 for setTabIcons.
	 */
	public static final String TAB_ONLINE = "tab1";
	public static final String TAB_MYVIDEO = "tab2";
	public static final String TAB_INBOX = "tab3";
	/**
	 * Filled by getScreenWidthAndHeight and swapped if needed so the width is the shorter side,
	 * e.g. a 480x320 display is stored as width 320 and height 480.
	 */
	public static int miScreenWidth = 0;
	public static int miScreenHeight = 0;
	/**
	 * Set in initCore to the version string resource with its first nine characters dropped.
	 */
	public static String mstrVersion = null;

	/**
	 * Cap on s_listSearchKey; onNewIntent drops the oldest keyword once the list reaches this
	 * size.
	 */
	public static int MAX_SEARCH_KEYWORD = 6;
	public static List<String> s_listSearchKey = new ArrayList<String>();
	/**
	 * Custom title text view, static so setCustomTitle can refresh it from onResume and from login
	 * or logout messages.
	 */
	private static TextView mRightText = null;

	/**
	 * Key returned by registerMsgCallback; without it onDestroy could not unregister this activity
	 * from the pump.
	 */
	protected String mstrMsgCallbackKey;
	/**
	 * Assigned in registerPhoneStateListener during initCore; updateDataState and onDestroy both
	 * use it after that.
	 */
	private TelephonyManager mTelephonyManager = null;
	private TabHost tabHost = null;

	/**
	 * The running instance, set near the end of onCreate and cleared in onDestroy;
	 * DownloadFromBrowser uses it to switch to the inbox tab.
	 */
	public static VideoBox s_VideoBox = null;

	/**
	 * The menu last inflated for each tab; onMsg closes them on storage or Wi-Fi events so they
	 * are rebuilt with the new state.
	 */
	private Menu m_OnlineMenu = null;
	private Menu m_MyvideoMenu = null;
	private Menu m_InboxMenu = null;
	/**
	 * Tip text not yet shown; showTips consumes it one line per dialog and sets it back to null
	 * after the last line.
	 */
	private String mstrTips = null;
	/**
	 * Whether tips are shown; read from settings in initCore and re-read after the last tip.
	 */
	private boolean mbShowTips = true;
	/**
	 * Remembers whether the "don't show again" box was left unchecked, so each following tip
	 * dialog opens with the same box state.
	 */
	private boolean mbNotChecked = true;
	/**
	 * End of the tip currently shown, or -1 when it is the last one; the dialog's positive button
	 * reads it to decide whether to queue the next tip.
	 */
	private int miEnd = 0;
	/**
	 * Set when an auto login is sent and cleared when a successful login message arrives, so
	 * onResume and the Wi-Fi event do not send a second login while one is pending.
	 */
	private boolean mbAutoLogining = false;
    TextView mtvOnline;
    TextView mtvMyVideo;
    TextView mtvInBox;
    ImageView mivOnline;
    ImageView mivMyVideo;
    ImageView mivInBox;
    
    /**
     * Site ids shown by the chooser, sorted; the dialog's click index is looked up in this list,
     * so it must keep the same order as the displayed rows.
     */
    private ArrayList<String> SiteList = new ArrayList<String>();
    /**
     * The row the open site chooser shows checked; its click listener compares the pick with it.
     */
    private static int iCheck=0;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Alog.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Requesting the custom title feature must happen before any content is added; the title
        // layout itself is set later with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.PrepareForPlayer();
        // Both language branches set the same flag value, so the locale result does not change
        // INTERNAL_VERSION here.
        String strLanguage = this.getLocaleName();
        if (0 == strLanguage.compareTo("Chinese")) {
			Global.INTERNAL_VERSION = true;
		} else {
			Global.INTERNAL_VERSION = true;
		}

		// initCore runs first because it creates the AppEngine, reads settings and registers the
		// phone listener that the rest of onCreate and onDestroy depend on.
		this.initCore();
		// Empties the temp folder and creates the app data folders before any page starts writing
		// files.
		createFolder();

		// If the pump still does not exist after initCore, one is created here so the registration
		// below has something to register with.
		if (null == AppEngine.mMsgPump) {
			Alog.e(TAG, "AppEngine.mMsgPump is null");
			AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
		}
		mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);

		tabHost = getTabHost();
        FrameLayout fl = tabHost.getTabContentView();
        // Inflates the main layout into the tab content frame, alongside the tab activities added
        // below.
        LayoutInflater.from(this).inflate(R.layout.main,fl,true);
        tabHost.addTab(tabHost.newTabSpec(TAB_ONLINE)
    			.setIndicator(getString(R.string.str_online_title))
    			.setContent(new Intent(this, OnlinePage.class))); 
        
        // Child 0 of the tab widget is the online tab's indicator; its title and icon views are
        // kept so their text and images can be changed later.
        mtvOnline = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        mivOnline = (ImageView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.icon);
        // Tapping the online tab while it is already selected opens the site chooser; from another
        // tab the tap only switches to it and updates the icons.
        mtvOnline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(tabHost.getCurrentTab() == 0)
				{
					popWebSiteChoosen();
				}
				else
				{
					tabHost.setCurrentTab(0);
					setTabIcons(0);
				}
			}
		});
        
        // Same behaviour for the icon, so a tap anywhere on the indicator acts alike.
        mivOnline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(tabHost.getCurrentTab() == 0)
				{
					popWebSiteChoosen();
				}
				else
				{
					tabHost.setCurrentTab(0);
					setTabIcons(0);
				}
			}
		});
		tabHost.addTab(tabHost.newTabSpec(TAB_MYVIDEO)
				.setIndicator(getString(R.string.str_myvideo_title))
				.setContent(new Intent(this, MyVideoPage.class)));
		mtvMyVideo = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        mivMyVideo = (ImageView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.icon);      
	    tabHost.addTab(tabHost.newTabSpec(TAB_INBOX)
                .setIndicator(getString(R.string.str_videobox_title))
                .setContent(new Intent(this, InBoxPage.class)));
        
        mtvInBox = (TextView)tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title);
        mivInBox = (ImageView)tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.icon);
        // Sets the icons once for whichever tab is current at start; later changes come through
        // the listener below.
        setTabIcons(tabHost.getCurrentTab());
        // Maps tab tags back to indices 0, 1 and 2 for setTabIcons; an unknown tag leaves the
        // icons as they are.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
        	public void onTabChanged(String tabId)
        	{
        		if(tabId.compareTo(TAB_ONLINE) == 0)
        		{
        			setTabIcons(0);
        		}
        		else if(tabId.compareTo(TAB_MYVIDEO) == 0)
        		{
        			setTabIcons(1);
        		}
        		else if(tabId.compareTo(TAB_INBOX) == 0)
        		{
        			setTabIcons(2);
        		}
        	}
        });
        // Typing on the keyboard with no focused field starts a local search, which comes back as
        // an ACTION_SEARCH intent in onNewIntent.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		mRightText = (TextView) this.findViewById(R.id.right_text);
		AndroidUtil.setCustomTitle(mRightText,null);
		// Set only after the tabs exist, because DownloadFromBrowser, called next, switches tabs
		// through this reference.
		s_VideoBox = this;
		// A launch with a VIEW intent, such as a video link opened from the browser, is turned
		// into an inbox download at once.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
			DownloadFromBrowser(getIntent().getData());
		
        // Starts the upload service and then the download service; the download service is started
        // again in onMsg when Wi-Fi becomes available.
        Intent i = new Intent(this, UploadService.class);
        startService(i);
        
		Intent j = new Intent(this, ArcDownloadService.class);
		startService(j);
		
    }
	
    /**
     * Builds a single-choice dialog from the site map in the shared config, with rows in sorted id
     * order and the saved site preselected. Nothing happens when the map is null or empty. Picking
     * a different row saves that site and refreshes the online list.
     */
    private void popWebSiteChoosen() {
    	if (null != Inst.Instance().mInstConfig.mhmSite) {
			Iterator<Map.Entry<String, String>> it = Inst.Instance().mInstConfig.mhmSite
					.entrySet().iterator();

			int iWebSiteSize = Inst.Instance().mInstConfig.mhmSite.entrySet()
					.size();
			String str_temp;

			if (iWebSiteSize > 0) {
				// The list is rebuilt on each open, so sites added or removed by a TYPE_LISTSITES
				// reply appear the next time.
				SiteList.clear();
				while (it.hasNext()) {
					Map.Entry<String, String> entry = it.next();
					str_temp = entry.getKey();
					SiteList.add(str_temp);
					Alog.i(TAG, str_temp);
				}
				SiteList = AndroidUtil.customSort(SiteList);
				String strSiteSdi;
				String strDisp;
				int size=SiteList.size();
				CharSequence[] videosite = new CharSequence[size];
				// No row is checked when the saved site is not in the list, so any pick saves it.
				iCheck = -1;
				for (int i = 0; i < size; i++) {
					strSiteSdi = SiteList.get(i);
					// Matches the saved site id case-insensitively, e.g. with sorted ids [a, b, c]
					// and saved "B" the dialog opens with row 1 checked.
					if (SettingConfig.Instance().getWebsites()
							.equalsIgnoreCase(strSiteSdi))
						iCheck = i;
					// Rows show display names resolved from the ids, while the ids stay in
					// SiteList for the click handler.
					strDisp = AndroidUtil.getWebSiteStringBySdi(this, strSiteSdi);
					videosite[i] = strDisp;
				}

				new AlertDialog.Builder(this).setIcon(R.drawable.e_icon_info)
						.setTitle(R.string.setting_website)
						.setSingleChoiceItems(videosite, iCheck,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// With row 1 checked, picking row 1 just closes the
										// dialog; picking row 2 stores SiteList[2] as the website
										// and calls refresh(0) on the online manager.
										if (whichButton != iCheck) {
											String sdi = SiteList.get(whichButton);
											SettingConfig.Instance().putWebsites(sdi);										
											OnlineVideoManager.Instance().refresh(0);
										}
										dialog.cancel();
									}
								}).setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								}).create().show();
			}
		}
	}


	/**
	 * Copies MV2Plugin.ini from the app assets to PLAYER_INI_PATH, creating the parent folders,
	 * but only when the file does not exist yet, so an existing copy is never overwritten.
	 * Failures are logged and leave the app running.
	 */
	private void PrepareForPlayer() {
		String desFileName = new StringBuilder(Global.PLAYER_INI_PATH)
				.append("MV2Plugin.ini").toString();
		File iniFile = new File(desFileName);
		if (!iniFile.exists()) {
			File parent = iniFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			AssetManager am = Inst.Instance().mInstConfig.mApplication
					.getAssets();
			if (null != am) {
				InputStream is;
				FileOutputStream out;
				try {
					iniFile.createNewFile();
					// The stream opens in append mode, but the file was created just above, so it
					// starts empty.
					out = new FileOutputStream(desFileName, true);
					is = am.open("MV2Plugin.ini");
					// The whole asset is read into one buffer sized from available() and written
					// in one call.
					int size = is.available();
					byte[] buffer = new byte[size];
					is.read(buffer);
					out.write(buffer);
					out.flush();
					is.close();
					out.close();
				} catch (FileNotFoundException e) {
					Alog.e(TAG, e.getMessage());
				} catch (SecurityException e) {
					Alog.e(TAG, e.getMessage());
				} catch (IOException e) {
					Alog.e(TAG, e.getMessage());
				}
			}
		}
	}

	public static boolean DownloadFromBrowser(Uri uri) {
		String strUri = uri.toString();
		if (strUri.contains("youtube")) {
			if (strUri.startsWith("vnd.youtube:")) {
				String strKey = strUri.substring(
						strUri.indexOf("vnd.youtube:")
								+ "vnd.youtube:".length(), strUri
								.indexOf("?vndapp"));
				uri = Uri
						.parse("http://www.youtube.com/watch?v=" + strKey
								+ "&feature=youtube_gdata");
			} else {
				uri = Uri.parse(strUri + "&feature=youtube_gdata");
			}
		} else {
			uri = Uri.parse("http://vimeo.com/"
					+ strUri.substring(strUri.indexOf("clip_id=")
							+ "clip_id=".length()));

		}
		Alog.i(TAG, "<===========NeedURL:" + uri.toString() + "==========>");
		InBoxVideoManager.Instance().InsertInboxFromBrowser(uri.toString());
		// Reaches the activity through the static s_VideoBox, so this needs an instance created by
		// onCreate and not yet destroyed.
		s_VideoBox.tabHost.setCurrentTabByTag(VideoBox.TAB_INBOX);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the title, which may have changed while another activity was in front.
		AndroidUtil.setCustomTitle(mRightText,null);
		// Auto login only runs when the user is neither logged in nor explicitly logged out, the
		// network is up and no auto login is already pending; a saved account is also required.
		if (!Inst.Instance().mInstConfig.mbLogin
				&& !Inst.Instance().mInstConfig.mbLogout
				&& AndroidUtil.isNetworkAvailable() && !mbAutoLogining) {
			String strAccount = SettingConfig.Instance().getAccount();
			String strPasswd = SettingConfig.Instance().getPassword();
			if (null != strAccount && strAccount.length() > 0) {
				Alog.i(TAG,
						"(auto login), OnMsg-->auto login by Videobox resume");
				SNSManager.Instance().login(strAccount, strPasswd, Global.NORMAL_PRIORITY);
				// Cleared by a successful TYPE_LOGIN message in onMsg.
				mbAutoLogining = true;
			} else {
				Alog.d(TAG, "no auto login: no saved account");
			}
		} else {
			Alog.d(TAG, "no login 2");
		}
	}

	@Override
	protected void onDestroy() {
		Alog.e(TAG, "@@@@@Videobox onDEstroy");
		super.onDestroy();
		// Clears the static reference first so DownloadFromBrowser no longer sees this instance,
		// then drops the session's recent keywords.
		s_VideoBox = null;
		s_listSearchKey.clear();
		// Stops engine callbacks and phone-state callbacks before uninitCore tears down the engine
		// state they would touch.
		AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
		mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
		uninitCore();

	}

	/**
	 * Picks the menu resource from three inputs: whether storage is available, which tab is
	 * current, and whether the user is logged in. Without storage each tab gets its no-card menu.
	 * With storage the online and my-video tabs get a sign-in or no-sign-in variant, and the inbox
	 * tab without login also uses the no-card inbox menu. The inflated menu is kept per tab so
	 * onMsg can close it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		if (Inst.Instance().mInstConfig.mbSdcardAvailable) {
			if ((getTabHost().getCurrentTabTag().compareTo(TAB_ONLINE)) == 0) {
				if (!Inst.Instance().mInstConfig.mbLogin) {
					inflater.inflate(R.menu.onlinenosignin, menu);
				} else {
					inflater.inflate(R.menu.online, menu);
				}
				m_OnlineMenu = menu;
			} else if ((getTabHost().getCurrentTabTag()
					.compareTo(TAB_MYVIDEO)) == 0) {
				if (!Inst.Instance().mInstConfig.mbLogin) {
					inflater.inflate(R.menu.myvideonosignin, menu);
				} else {
					inflater.inflate(R.menu.myvideo, menu);
				}
				m_MyvideoMenu = menu;
			} else if ((getTabHost().getCurrentTabTag().compareTo(TAB_INBOX)) == 0) {
				if (!Inst.Instance().mInstConfig.mbLogin) {
					inflater.inflate(R.menu.inboxnocard, menu);
				} else {
					inflater.inflate(R.menu.inbox, menu);
				}
				m_InboxMenu = menu;
			}
		} else {
			if ((getTabHost().getCurrentTabTag().compareTo(TAB_ONLINE)) == 0) {
				inflater.inflate(R.menu.onlinenocard, menu);
				m_OnlineMenu = menu;
			} else if ((getTabHost().getCurrentTabTag().compareTo(TAB_MYVIDEO)) == 0) {
				inflater.inflate(R.menu.myvideonocard, menu);
				m_MyvideoMenu = menu;
			} else if ((getTabHost().getCurrentTabTag().compareTo(TAB_INBOX)) == 0) {
				inflater.inflate(R.menu.inboxnocard, menu);
				m_InboxMenu = menu;
			}
		}
		return true;
	}

	/**
	 * Clears and rebuilds the menu on every opening, so it always matches the current tab and
	 * login state instead of the one from the first opening.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Two passes over the item id. The first handles most items directly. For the five filter
	 * items it only sets the InBoxPage filter and breaks, so the second switch then opens
	 * InBoxSearchPage with that filter. The filter codes are 5 not downloaded, 2 downloading, 1
	 * downloaded, 3 failed and 4 all. Items that match neither switch return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search:
			// Searching online needs a network address, while searching local tabs needs storage;
			// each missing condition shows its own toast instead.
			if ((getTabHost().getCurrentTabTag().compareTo(TAB_ONLINE)) == 0) {
				if (null != AndroidUtil.GetLocalIpViaMobile())
					onSearchRequested();
				else
					Toast.makeText(this,
							getString(R.string.s_no_available_network),
							Toast.LENGTH_SHORT).show();
			} else {
				if (Inst.Instance().mInstConfig.mbSdcardAvailable) {
					onSearchRequested();
				} else {
					Toast.makeText(this, getString(R.string.s_no_storage),
							Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		case R.id.filter:
			// The filter parent item only opens its submenu, so it is consumed here.
			return true;
		case R.id.filter_notdownload:
			InBoxPage.setFilter(5);
			break;
		case R.id.filter_downloading:
			InBoxPage.setFilter(2);
			break;
		case R.id.filter_downloaded:
			InBoxPage.setFilter(1);
			break;
		case R.id.filter_failed:
			InBoxPage.setFilter(3);
			break;
		case R.id.filter_all:
			InBoxPage.setFilter(4);
			break;
		case R.id.setting:
			Intent intent = new Intent(this, Setting.class);
			startActivity(intent);
			return true;
		case R.id.status:
			Intent intent0 = new Intent(this, Status.class);
			startActivity(intent0);
			return true;
		case R.id.delete_all_video: {
			// After dispatching, the break lets the second switch run; it has no case for this id,
			// so the method returns false.
			AppEngine.mMsgPump.dispatch(new Msg(IMsg.TYPE.TYPE_REMOVE_ALL_INBOXVIDEO, 0, 0, 0));
			break;
		}
		case R.id.capture:
			if (Inst.Instance().mInstConfig.mbSdcardAvailable) {
				AndroidUtil.captureVideo(this);
			} else {
				Toast.makeText(this, getString(R.string.s_no_storage),
						Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.refresh:
			if ((getTabHost().getCurrentTabTag().compareTo(TAB_ONLINE)) == 0) {
				if (null != AndroidUtil.GetLocalIpViaMobile())  
					OnlineVideoManager.Instance().refresh(1);
				else
					Toast.makeText(this,
							getString(R.string.s_no_available_network),
							Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		switch (item.getItemId()) {
		case R.id.filter_notdownload:
		case R.id.filter_downloading:
		case R.id.filter_downloaded:
		case R.id.filter_failed:
		case R.id.filter_all: {
			Intent intent = new Intent();
			// Clears any previous inbox keyword so the search page lists everything that passes
			// the chosen filter.
			InBoxPage.mstrSearchKey = null;
			intent.setClass(this, InBoxSearchPage.class);
			intent.putExtra("strSearchKey", "");
			// The filter is read back through InBoxListView, which InBoxPage.setFilter above is
			// expected to have updated.
			intent.putExtra("strFilter", InBoxListView.getFilter());
			startActivity(intent);
			return true;
		}
		}

		return false;
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search UI with no initial text and no app data; local search only, not the
		// global search.
		this.startSearch(null, false, null, false);
		return true;
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		String action = newIntent.getAction();
		int flags = newIntent.getFlags();
		String queryString = newIntent.getStringExtra(SearchManager.QUERY);
		Alog.i(TAG, "onNewIntent() " + newIntent.getAction()
				+ "query string is : " + queryString);
		if (Intent.ACTION_MAIN.equals(action)
				|| ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)) {
			return;
		}
		AndroidUtil.closeSoftkeyBoard(this);
		// Choosing the "all videos" suggestion clears the keyword, so the search page receives
		// null and lists everything.
		if (queryString != null
				&& queryString.equals(getString(R.string.str_search_allvideo)))
			queryString = null;
		// Opens the search page for the current tab with the keyword; the inbox search always
		// starts with filter 4 (all).
		if (Intent.ACTION_SEARCH.equals(action)) {
			if ((getTabHost().getCurrentTabTag().compareTo(TAB_ONLINE)) == 0) {
				if (null != AndroidUtil.GetLocalIpViaMobile()) {
					Intent intent = new Intent();
					intent.setClass(this, OnlineSearchPage.class);
					intent.putExtra("strSearchKey", queryString);
					startActivity(intent);
				} else {
					Toast.makeText(this,
							getString(R.string.s_no_available_network),
							Toast.LENGTH_SHORT).show();
				}
			} else if ((getTabHost().getCurrentTabTag().compareTo(TAB_MYVIDEO)) == 0) {
				Intent intent = new Intent();
				intent.setClass(this, MyVideoSearchPage.class);
				intent.putExtra("strSearchKey", queryString);
				startActivity(intent);
			} else if ((getTabHost().getCurrentTabTag().compareTo(TAB_INBOX)) == 0) {
				Intent intent = new Intent();
				intent.setClass(this, InBoxSearchPage.class);
				intent.putExtra("strSearchKey", queryString);
				intent.putExtra("strFilter", 4);
				startActivity(intent);
			}
			// Keeps at most MAX_SEARCH_KEYWORD keywords in the recent-suggestion history. Below
			// the cap the new keyword is just saved and appended. At the cap the oldest is dropped
			// and the history is cleared and rewritten, e.g. with k1..k6 stored, searching k7
			// leaves k2..k7 saved in that order.
			if (null != s_listSearchKey) {
				if (s_listSearchKey.size() < MAX_SEARCH_KEYWORD) {
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
							this, SearchSuggestionSampleProvider.AUTHORITY,
							SearchSuggestionSampleProvider.MODE);
					suggestions.saveRecentQuery(queryString, null);
					s_listSearchKey.add(queryString);
				} else {
					s_listSearchKey.remove(0);
					s_listSearchKey.add(queryString);
					SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
							this, SearchSuggestionSampleProvider.AUTHORITY,
							SearchSuggestionSampleProvider.MODE);
					suggestions.clearHistory();
					for (int i = 0; i < MAX_SEARCH_KEYWORD; i++) {
						suggestions.saveRecentQuery(s_listSearchKey.get(i),
								null);
					}
				}
			}
		} else if (Intent.ACTION_VIEW.equals(action)) {
			DownloadFromBrowser(newIntent.getData());
		}
	}

	/**
	 * Only the online tab's text depends on the argument, a site id turned into its display name;
	 * tabs 1 and 2 are reset to fixed titles, and other indices do nothing.
	 */
	public void setTabString(int iTab,String str) {
    	if(0 == iTab)
    	{
    		mtvOnline.setText(AndroidUtil.getWebSiteStringBySdi(this,str));
    	}else if(1 == iTab)
    	{
    		mtvMyVideo.setText(getString(R.string.str_myvideo_title));
    	}
    	else if(2 == iTab)
    	{
    		mtvInBox.setText(getString(R.string.str_videobox_title));
    	}
    }
    /**
     * Shows the normal icon for the selected tab (0 online, 1 my videos, 2 inbox) and gray icons
     * for the others; any other index leaves the icons unchanged.
     */
    public void setTabIcons(int iCurTab) {
    	if(0 == iCurTab)
    	{
    		mivOnline.setImageResource(R.drawable.online_normal);
            mivMyVideo.setImageResource(R.drawable.myvideo_gray);
            mivInBox.setImageResource(R.drawable.inbox_gray);
    	}
    	else if(1 == iCurTab)
    	{
    		mivOnline.setImageResource(R.drawable.online_gray);
            mivMyVideo.setImageResource(R.drawable.myvideo_normal);
            mivInBox.setImageResource(R.drawable.inbox_gray);
    	}
    	else if(2 == iCurTab)
    	{
    		mivOnline.setImageResource(R.drawable.online_gray);
            mivMyVideo.setImageResource(R.drawable.myvideo_gray);
            mivInBox.setImageResource(R.drawable.inbox_normal);
    	}
    }

	/**
	 * Reads the default display size into the static fields and swaps them when the screen is
	 * landscape, so later code can treat width as the short side regardless of orientation.
	 */
	private void getScreenWidthAndHeight() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		miScreenWidth = display.getWidth();
		miScreenHeight = display.getHeight();
		Alog.e(TAG, String.format(
				"miScreenWidth = %d,miScreenHeight = %d",
				miScreenWidth, miScreenHeight));
		if (miScreenWidth > miScreenHeight) {
			int itemp = miScreenWidth;
			miScreenWidth = miScreenHeight;
			miScreenHeight = itemp;
		}
	}

	/**
	 * Returns "Chinese" when the locale language code is "zh" and "English" otherwise; showTips
	 * builds its asset file name from this result.
	 */
	private String getLocaleName() {
		String strSystemLanguage;
		if (getResources().getConfiguration().locale.getLanguage().compareTo(
				"zh") == 0) {
			strSystemLanguage = "Chinese";
		} else {
			strSystemLanguage = "English";
		}
		Alog.i(TAG, "strLanguage:" + strSystemLanguage);
		return strSystemLanguage;
	}

	/**
	 * Listens for both call state and data connection state; onDestroy stops both with
	 * LISTEN_NONE.
	 */
	private void registerPhoneStateListener() {
		mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		mTelephonyManager.listen(mCallStateListener,
				PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
	}

	/**
	 * Keeps the shared mbIsCalling flag in step with the phone: true while ringing or off hook,
	 * false once idle.
	 */
	private PhoneStateListener mCallStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			if (TelephonyManager.CALL_STATE_OFFHOOK == state
					|| TelephonyManager.CALL_STATE_RINGING == state) {
				Alog.e(TAG,
						"is Calling!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Inst.Instance().mInstConfig.mbIsCalling = true;
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				Alog.e(TAG,
						"is Idling!!!!!!!!!!!!!!!!!!!!!!!!!!");
				Inst.Instance().mInstConfig.mbIsCalling = false;
			}
		}

		// Each change in the data connection is forwarded to the network callback through
		// updateDataState.
		public void onDataConnectionStateChanged(int state) {
			updateDataState();
		}
	};

	 /**
	  * Sends the server two short codes describing the device. The resolution code is "1" for
	  * 320x480, "2" for 800x480 and "3" for 854x480, and "0" for any other size. The platform code
	  * is "1", "2" or "3" for releases exactly "1.5", "1.6" or "2.0", and "0" otherwise. For
	  * example an 800x480 screen on release "1.6" sends platform "2" and resolution "2".
	  */
	 private void getVersion() {
		String resolution = "0";
		String platform = "0";
		if (320 == AndroidUtil.GetScreenWidth()
				&& 480 == AndroidUtil.GetScreenHeight()) {
			resolution = "1";
		} else if (800 == AndroidUtil.GetScreenWidth()
				&& 480 == AndroidUtil.GetScreenHeight()) {
			resolution = "2";
		} else if (854 == AndroidUtil.GetScreenWidth()
				&& 480 == AndroidUtil.GetScreenHeight()) {
			resolution = "3";
		}
		if (0 == Build.VERSION.RELEASE.compareTo("1.5")) {
			platform = "1";
		} else if (0 == Build.VERSION.RELEASE.compareTo("1.6")) {
			platform = "2";
		} else if (0 == Build.VERSION.RELEASE.compareTo("2.0")) {
			platform = "3";
		}
		SNSManager.Instance().getVersion(platform, resolution, Global.NORMAL_PRIORITY);
	}

    /**
     * Seeds the site map with five default sites so the chooser works before the server answers,
     * then asks the server for its list at top priority. The TYPE_LISTSITES reply in onMsg
     * replaces this map.
     */
    private void listSites() {
		Inst.Instance().mInstConfig.mhmSite = new HashMap<String, String>();
		//在这里手动添加Sites
		Inst.Instance().mInstConfig.mhmSite.put(Global.SDI_ON_SERVER_SINA, "Sina");
		Inst.Instance().mInstConfig.mhmSite.put(Global.SDI_ON_SERVER_SOHU, "Sohu");
		Inst.Instance().mInstConfig.mhmSite.put(Global.SDI_ON_SERVER_YOUKU, "Youku");
		Inst.Instance().mInstConfig.mhmSite.put(Global.SDI_ON_SERVER_KU6, "Ku6");
		Inst.Instance().mInstConfig.mhmSite.put(Global.SDI_ON_SERVER_TUDOU, "Tudou");
		SNSManager.Instance().listSites(Global.MAX_PRIORITY);
	}
	
	/**
	 * The order matters. Screen size and the phone listener come first, then the engine and
	 * thumbnail thread, then settings, since read() must load them before showTips and the site
	 * and version requests use them. Inbox state is loaded before the welcome screen and before
	 * interrupted downloads are restored.
	 */
	private void initCore() {
		getScreenWidthAndHeight();
		registerPhoneStateListener();

		mstrVersion = getString(R.string.s_videobox_version).substring(9);
		Inst.Instance().mAppEngine = new AppEngine();
		HttpThumbnailView.startThread();

		// The value returned by read() is kept to decide below whether the welcome screen is
		// shown.
		int iPopWelcome = SettingConfig.Instance().read();
		mbShowTips = SettingConfig.Instance().getShowTips();
		// The first tip dialog opens with "don't show again" unchecked when tips are enabled.
		mbNotChecked = mbShowTips;
		showTips();
		SNSManager.Instance().init();

		listSites();
		getVersion();

		OutBoxVideoManager.Instance().updateFlag(1);
		InBoxVideoManager.Instance().readServerListFromFile();

		if (1 == iPopWelcome) {// first commer
			Intent intent = new Intent(this, Welcome.class);
			startActivity(intent);
		}

		// Interrupted download tasks are only restored when storage can be written.
		if (Inst.Instance().mInstConfig.mbSdcardAvailable) {
			InBoxVideoManager.Instance().revertTask(
					ITask.TASK_TYPE.DOWNLOAD);
		}
	}

	/**
	 * Saves the inbox server list, logs out an active session (dropping friends and the server
	 * list), clears the site map and top context, writes settings, shuts down the SNS layer and
	 * the thumbnail thread, deletes online thumbnails and clears search history.
	 */
	private void uninitCore() {
		InBoxVideoManager.Instance().saveServerListToFile();

		if (Inst.Instance().mInstConfig.mbLogin) { // sign out
			Inst.Instance().mInstConfig.mbLogin = false;
			Inst.Instance().mInstConfig.mlistFriends = null;
			SNSManager.Instance().logout();
			InBoxVideoManager.Instance().clearServerList();
		}
		Inst.Instance().mInstConfig.mhmSite = null;
		Inst.Instance().mInstConfig.mTopContext = null;

		SettingConfig.Instance().write();
		SNSManager.Instance().uninit();
		HttpThumbnailView.stopThread();
		HttpThumbnailView.deleteOnlineThumbnail();
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
				SearchSuggestionSampleProvider.AUTHORITY, SearchSuggestionSampleProvider.MODE);
		suggestions.clearHistory();
		System.gc();
	}

	/**
	 * Dispatches on message type. For most types a high parameter of 0 means success and the data
	 * object carries the result.
	 */
	public void onMsg(IMsg msg) {
		if (msg.getTye() == IMsg.TYPE.TYPE_LOGIN) {
			if (0 == msg.getHPara()) {
				Inst.Instance().mInstConfig.mbLogin = true;
				Inst.Instance().mInstConfig.mbLogout = false;
				// Leaves the title alone while it shows the loading text, so a login finishing
				// during a load does not hide that text.
				if(mRightText.getText().toString().compareTo(getString(R.string.str_title_loading)) != 0)
				{
					AndroidUtil.setCustomTitle(mRightText,null);
				}
				mbAutoLogining = false;
			}
		} else if (msg.getTye() == IMsg.TYPE.TYPE_LOGOUT) {
			AndroidUtil.setCustomTitle(mRightText,null);
		} else if (msg.getTye() == IMsg.TYPE.TYPE_GETINBOX) {
			// On success the data is a count of new inbox videos passed to the inbox manager; on
			// failure a value of 1 marks the final reply and clears the loading flag.
			if (null != msg.getData()) {
				String str = msg.getData().toString();
				if (0 == msg.getHPara()) { // success
					if (null != str && str.length() > 0) {
						InBoxVideoManager.Instance().onGetNewVideo(Integer.valueOf(str));
					}
				} else {
					if (Integer.valueOf(str) == 1) //final flag
						InBoxVideoManager.Instance().setLoadingVideosFromServerFlag(false);
				}
			}
		} else if (msg.getTye() == IMsg.TYPE.TYPE_START_GETINBOX_ALL) { // First time,load all
			InBoxVideoManager.Instance().setLoadingVideosFromServerFlag(true);
		} else if (msg.getTye() == IMsg.TYPE.TYPE_GETVIDEOSOURCE) {
			// The pending downloader for the URI is removed before it is notified, so a second
			// reply for the same URI finds nothing and each downloader hears back once: -1 on
			// failure, 0 on success.
			Alog.d(TAG, "Type:" + msg.getTye() + ",HPara:" + msg.getHPara());
			VideoInfo info = (VideoInfo) msg.getData();
			if (0 != msg.getHPara()) {
				if (null != info && null != info.muri) {
					IDownloader dl = DownloaderAndroidWrapper.s_hmpNeedVideosourceDownloads
							.remove(info.muri);
					if (null != dl) {
						dl.notifyGetVideoSource(info.muri, -1, info);
					}
				}
			} else {
				if (null != info && null != info.muri) {
					IDownloader dl = DownloaderAndroidWrapper.s_hmpNeedVideosourceDownloads
							.remove(info.muri);
					if (null != dl) {
						dl.notifyGetVideoSource(info.muri, 0, info);
					}
				}
			}

		} else if (msg.getTye() == IMsg.TYPE.TYPE_ADDITEM) {
			// On success the low parameter is the request id of the download task; the video id
			// the server returned is stored on that task's node and the node is saved through the
			// inbox manager. Ids of 0 or less are ignored.
			if (0 == msg.getHPara()) {
				int requestId = msg.getLPara();
				if (0 < requestId) {
					ITask task = InBoxVideoManager.Instance().getTask(
							AndroidUtil.getTaskMapKey(requestId),
							ITask.TASK_TYPE.DOWNLOAD);
					if (null != task) {
						VideoNode node = task.getVideoNode();
						if (null != node) {
							node.mstrVidOnServer = msg.getData().toString();
							Alog.i(TAG, "ACK from server, vid="
									+ node.mstrVidOnServer);
							InBoxVideoManager.Instance().update(node.miId, node);
						}
					}
				}
			}
		} else if (msg.getTye() == IMsg.TYPE.TYPE_DELETEITEM) {
			Alog.e(TAG, "delete item from server list ok");
		} else if (msg.getTye() == IMsg.TYPE.TYPE_SDCARD_FULL) {
			Toast.makeText(this, getString(R.string.str_download_sdcard_full),
					Toast.LENGTH_LONG).show();
		} else if (msg.getTye() == IMsg.TYPE.EVENT_SDCARD_NOTAVALAIBLE
				|| msg.getTye() == IMsg.TYPE.EVENT_SDCARD_AVALAIBLE
				|| msg.getTye() == IMsg.TYPE.EVENT_WIFI_AVALAIBLE
				|| msg.getTye() == IMsg.TYPE.EVENT_WIFI_NOTAVALAIBLE) {
			// Closing any open menu forces onPrepareOptionsMenu to rebuild it with the new storage
			// or network state when it is next opened.
			if (null != m_InboxMenu)
				m_InboxMenu.close();
			if (null != m_MyvideoMenu)
				m_MyvideoMenu.close();
			if (null != m_OnlineMenu)
				m_OnlineMenu.close();
			// When Wi-Fi comes back, an auto login is tried under the same conditions as in
			// onResume (except the network check), and the download service is started again.
			if (msg.getTye() == IMsg.TYPE.EVENT_WIFI_AVALAIBLE) {
				if (!Inst.Instance().mInstConfig.mbLogin
						&& !Inst.Instance().mInstConfig.mbLogout
						&& !mbAutoLogining) {
					String strAccount = SettingConfig.Instance().getAccount();
					String strPasswd = SettingConfig.Instance().getPassword();
					if (null != strAccount && strAccount.length() > 0) {
						Alog.i(TAG,
								"(auto login), OnMsg-->auto login by network available");
						SNSManager.Instance().login(strAccount, strPasswd, Global.NORMAL_PRIORITY);
						mbAutoLogining = true;
					}
				}
                Intent intent = new Intent(this, ArcDownloadService.class);
		        startService(intent);  
			}

		} else if (msg.getTye() == IMsg.TYPE.TYPE_NEXT_TIP) {
			showTips();
		} else if (msg.getTye() == IMsg.TYPE.TYPE_LISTSITES) {
			// Rebuilds the site map from the server reply, keeping only sites whose id appears in
			// the fixed id list, so the chooser never offers other sites.
			if (0 == msg.getHPara()) {
				@SuppressWarnings("unchecked")
				List<SiteInfo> list = (List<SiteInfo>) msg.getData();
				Inst.Instance().mInstConfig.mhmSite = new HashMap<String, String>();
				Iterator<SiteInfo> it = list.iterator();
				while (it.hasNext()) {
					SiteInfo tmp = it.next();
					//1017TuDou,1014KU6,1011YouKu,1016Sina,1015Sohu,
					if(("1017,1014,1011,1016,1015").contains(tmp.mstrSdi))
					{
						Inst.Instance().mInstConfig.mhmSite.put(tmp.mstrSdi,
								tmp.mstrName);
					}
				}
			}
		} else if (msg.getTye() == IMsg.TYPE.TYPE_NOTICE) {
			// Each notice in a successful reply is shown separately, in list order.
			if (0 == msg.getHPara()) {
				List<NoticeInfo> noticeInfoList = (List<NoticeInfo>) msg
						.getData();
				int iSize = noticeInfoList.size();
				for (int i = 0; i < iSize; i++) {
					NoticeInfo ni = noticeInfoList.get(i);
					AndroidUtil.showNotice(this, ni.mstrTitle, ni.mstrDescription);
				}
			}
		}
		else if (msg.getTye() == IMsg.TYPE.TYPE_START_SEARCH_ONLINE) {
			// Shows the currently saved site's display name as the online tab's text.
			setTabString(0,SettingConfig.Instance().getWebsites());
		}
	}
	
	/**
	 * Only DATA_DISCONNECTED and DATA_CONNECTED reach the network callback; other states such as
	 * connecting are ignored.
	 */
	private final void updateDataState() {
		Alog.i(TAG, "updateDataState");
		int state = mTelephonyManager.getDataState();
		switch (state) {
		case TelephonyManager.DATA_DISCONNECTED:
			Inst.Instance().mevtNetworkCallback.onDataConnected(false);
			break;
		case TelephonyManager.DATA_CONNECTED:
			Inst.Instance().mevtNetworkCallback.onDataConnected(true);
			break;
		}
	}

	/**
	 * Shows the tips one dialog at a time. The first call of a round loads the tips asset for the
	 * locale (falling back to the English file) and shows its first line. Pressing the positive
	 * button dispatches TYPE_NEXT_TIP, which brings onMsg back here for the next line. For example
	 * with text "A\r\nB", the first call shows A with a next button and leaves "B"; the next call
	 * finds no '\r', shows B with an OK button and resets the text to null.
	 */
	private void showTips() {
		String strTipsFile;
		String strLanguage = getLocaleName();
		strTipsFile = "tips_" + strLanguage + ".txt";
		if (mbShowTips) {
			if (null == mstrTips) {
				AssetManager am = Inst.Instance().mInstConfig.mApplication
						.getAssets();
				if (null != am) {
					InputStream is;
					try {
						is = am.open(strTipsFile);
						int size = is.available();
						byte[] buffer = new byte[size];
						// The result is kept only when read did not report end of stream.
						if (-1 != is.read(buffer))
							mstrTips = new String(buffer);
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							is = am.open("tips_" + "English" + ".txt");
							int size = is.available();
							byte[] buffer = new byte[size];
							if (-1 != is.read(buffer))
								mstrTips = new String(buffer);
							is.close();
						} catch (IOException e1) {
							e1.printStackTrace();
							return;
						}
					}

				}
			}
			String strTip;
			int iStart = 0, iTextid;
			miEnd = 0;
			miEnd = mstrTips.indexOf('\r', iStart);
			if (-1 == miEnd) // last item
			{
				iTextid = R.string.str_ok;
				// With no line break left, miEnd is -1, so iStart becomes 0 and the whole
				// remaining text is the last tip.
				iStart = miEnd + 1;
				strTip = mstrTips.substring(iStart);
				mstrTips = null;
				// After the last tip the show flag is re-read from settings, so unchecking the box
				// in this round takes effect for the next round.
				mbShowTips = SettingConfig.Instance().getShowTips();
			} else {
				iTextid = R.string.str_nexttip;
				strTip = mstrTips.substring(iStart, miEnd);
				// Skips two characters, the '\r' and the '\n' that follows it, so the next tip
				// starts at the next line.
				iStart = miEnd + 2; // \r\n
				mstrTips = mstrTips.substring(iStart);
			}

			// Tips of two characters or fewer produce no dialog, and since only the dialog
			// dispatches the next message, the sequence stops there.
			if (strTip.length() > 2) {
				final CheckBox ev;
				LayoutInflater factory = LayoutInflater.from(this);
				final View notificationView = factory.inflate(
						R.layout.notification_showup_check, null);
				ev = (CheckBox) notificationView
						.findViewById(R.id.notification_show_check);
				final TextView tv = (TextView) notificationView
						.findViewById(R.id.TV_TIP);
				tv.setText(strTip);
				if (mbNotChecked) {
					ev.setChecked(false);
				} else {
					ev.setChecked(true);
				}
				new AlertDialog.Builder(this).setTitle(getText(R.string.str_welcome)).setView(
						notificationView).setPositiveButton(
						iTextid,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// A checked box stores "don't show tips" in settings; the local
								// flag keeps the box state for the next dialog.
								if (ev.isChecked()) {
									SettingConfig.Instance()
											.putShowTips(false);
									mbNotChecked = false;
								} else {
									SettingConfig.Instance().putShowTips(true);
									mbNotChecked = true;
								}
								// The next tip is queued only while the current tip is not the
								// last one.
								if (-1 != miEnd)
									AppEngine.mMsgPump.dispatch(new Msg(
											IMsg.TYPE.TYPE_NEXT_TIP, 0, 0, null));
							}
						}).setNegativeButton(R.string.str_dismiss,
						new DialogInterface.OnClickListener() {
							// Dismiss saves the checkbox choice but queues nothing, so it ends the
							// round.
							public void onClick(DialogInterface dialog,
									int which) {
								if (ev.isChecked()) {
									SettingConfig.Instance()
											.putShowTips(false);
								} else {
									SettingConfig.Instance().putShowTips(true);
								}
							}
						}).create().show();
			}
		}

	}
	/**
	 * Deletes the files directly inside the temp folder, then removes the folder and creates it
	 * again empty. The data, download and search folders are created only when the app data root
	 * does not exist yet; if creating the root fails, the two subfolders are skipped.
	 */
	public void createFolder() {
		File subDir = new File(Global.TEMP_PATH);
		if (null != subDir) {
			if (subDir.exists()) {
				File[] subFile1 = subDir.listFiles();
				if (null != subFile1) {
					if (subFile1.length > 0) {
						Date curDate = new Date(System.currentTimeMillis());
						Alog.d(TAG, "Start delete files:" + curDate.toString());
						for (int i = 0; i < subFile1.length; i++) {
							subFile1[i].delete();
						}
						Date curDate1 = new Date(System.currentTimeMillis());
						Alog.d(TAG, "Stop delete files:" + curDate1.toString());
					}
				}
				// The folder is removed once its files are gone, and mkdirs below recreates it
				// empty.
				subDir.delete();
			}
			subDir.mkdirs();
		} else {
			Alog.e(TAG, "create folder:" + Global.TEMP_PATH + " failed");
		}

		File rootDir = new File(Global.APP_DATA_PATH);
		// The subfolders are only created together with a new root, so on later launches, when the
		// root exists, none of them are checked.
		if (rootDir != null && !rootDir.exists()) {
			if (rootDir.mkdirs()) {
				subDir = new File(Global.DOWNLOAD_PATH);
				if (null != subDir && !subDir.exists()) {
					subDir.mkdirs();
				} else {
					Alog.e(TAG, "create folder:" + Global.DOWNLOAD_PATH
							+ " failed");
				}
				subDir = new File(Global.SEARCH_PATH);
				if (null != subDir && !subDir.exists()) {
					subDir.mkdirs();
				} else {
					Alog.e(TAG, "create folder:" + Global.SEARCH_PATH
							+ " failed");
				}
			}
		} else {
			Alog.e(TAG, "create folder:" + Global.APP_DATA_PATH + " failed");
		}
	}

}
