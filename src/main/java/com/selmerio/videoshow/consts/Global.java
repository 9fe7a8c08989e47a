/*
 * Holds the app-wide constants (error codes, menu ids, video-service ids and tags, storage paths
 * and prefixes) plus a few static helpers: email checking, random id strings, duration formatting
 * and thumbnail download. The storage paths are built once, when the class loads, from the
 * external storage and data directories. saveRemoteThumbnail downloads into a fixed temp file
 * under ONLINE_THUMB_ROOTPATH and then renames it to the target. The network, SD card and IP
 * helpers only pass the call on to AndroidUtil. Apart from the constants, the only shared state is
 * two public lock objects and the mutable INTERNAL_VERSION flag.
 */
package com.selmerio.videoshow.consts;

import android.os.Environment;
import android.view.Menu;

import com.selmerio.videoshow.R;
import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.log.Alog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Random;

public class Global {

	public static final String TAG = Alog.registerMod("Videobox.Global");

	/**
	 * ValidEmail returns these codes. The email codes run from 1004 to 1009, so they never clash
	 * with the general codes 0 to 4.
	 */
	public static final class Errno {
		public static final int EMAIL_BASE = 1000;
		public static final int EMAIL_INVALID = EMAIL_BASE + 9;
		public static final int EMAIL_ENDWITH_DOT = EMAIL_BASE + 8;
		public static final int EMAIL_ENDWITH_AT = EMAIL_BASE + 7;
		public static final int EMAIL_SHORT_LEN =  EMAIL_BASE + 6;
		public static final int EMAIL_LOST_AT =  EMAIL_BASE + 5;
		public static final int EMAIL_LOST_DOT =  EMAIL_BASE + 4;

		public static final int S_OK = 0;
		public static final int S_FAIL = 1;
		public static final int S_UNSUPPORT = 2;
		public static final int S_UNIMPLEMENT = 3;
		public static final int INVALIDATA_PARAMETR = 4;
	}

	// Http GET返回状态码扩展
	public static final int GATEWAY_TIMEOUT = 501;
	public static final int NETWORK_ERROR = 502;
	public static final int NETWORK_EXCEPTION = 503;
	public static final int FATAL_ERROR = 504;

	public static final int AdView_HEIGHT = 48;
	public static final int MAX_NAME_LEN = 15;

	public static final String WHICH_PLAT = "Android";
	public static final String PLAT_ANDROID = "Android";

	public static final boolean HAS_ADVERTISEMENT = true;

	public static final int MIN_PRIORITY = 1;
	public static final int NORMAL_PRIORITY = 5;
	public static final int MAX_PRIORITY = 10;
	public static final String PREFERENCE_FILE = "com_selmerio_videoshow_prefs";
	/**
	 * As a plain string this is three characters. Read as a regular expression it is a character
	 * class that matches a single '='.
	 */
	public static final String SEPRATOR = "[=]";
	public static final String COMMA_SEPRATOR = ",";
	public static final String HTTP_PERFIX = "http://";
	public static final String THUMBNAIL_SURFIX = ".thp";

	public static final String SDI_ON_SERVER_TUDOU = "1017";
	public static final String SDI_ON_SERVER_KU6 = "1014";
	public static final String SDI_ON_SERVER_YOUKU = "1011";
	public static final String SDI_ON_SERVER_SOHU = "1015";
	public static final String SDI_ON_SERVER_SINA = "1016";
	public static final String SDI_ON_SERVER_YOUTUBE = "1003";
	public static final String SDI_ON_SERVER_VIMEO = "1010";
	public static final String SDI_ON_SERVER_SELMERIO = "1100";
	/**
	 * Holds only five ids, with Sina before Sohu: "1017,1014,1011,1016,1015". YouTube, Vimeo and
	 * Selmerio are left out.
	 */
	public static final String SDI_ON_SERVER_ALL = SDI_ON_SERVER_TUDOU + ","
			+ SDI_ON_SERVER_KU6 + "," + SDI_ON_SERVER_YOUKU + ","
			+ SDI_ON_SERVER_SINA + "," + SDI_ON_SERVER_SOHU;

	public static final String SHARE_SDI_TUDOU = "Tudou";
	public static final String SHARE_SDI_KU6 = "Ku6";
	public static final String SHARE_SDI_YOUKU = "Youku";
	public static final String SHARE_SDI_SOHU = "Sohu";
	public static final String SHARE_SDI_SINA = "Sina";
	public static final String SHARE_SDI_YOUTUBE = "Youtube";
	public static final String SHARE_SDI_VIMEO = "Vimeo";
	public static final String SHARE_SDI_SELMERIO = "Selmerio";

	public static final String YOUTUBE_TAG = "youtube";
	public static final String KU6_TAG = "ku6";
	public static final String TUDOU_TAG = "tudou";
	public static final String YOUKU_TAG = "youku";
	public static final String SOHU_TAG = "sohu";
	public static final String SINA_TAG = "sina";
	public static final String VIMEO_TAG = "vimeo";

	public static final String YOUTUBE_DOWNLOADURL_WWW_PREFIX = "http://www.youtube.com/watch?v=";
	public static final String YOUTUBE_DOWNLOADURL_VND_PREFIX = "vnd.youtube:";
	public static final String YOUTUBE_DOWNLOADURL_SUFFIX = "&feature=youtube_gdata";
	public static final String YOUTUBE_DOWNLOADURL_VND_INFIX = "?vndapp";
	public static final String VIMEO_DOWNLOADURL_KEYWORD = "clip_id=";
	public static final String VIMEO_DOWNLOADURL_PREFIX = "http://vimeo.com/";

	public static final String INBOX_PERFIX = "inbox::";
	public static final String OUTBOX_PERFIX = "outbox::";
	public static final String ONLINE_PERFIX = "online::";
	public static final String MYVIDEO_PERFIX = "myvideo:";
	public static final String LOCAL_MEDIAFILE_PERFIX = "file://";
	/**
	 * Evaluated once at class load, so a storage directory that changes later is not picked up.
	 * This path and TEMP_PATH end in '/', so callers can append file names directly.
	 */
	public static final String APP_DATA_PATH = Environment
			.getExternalStorageDirectory().toString()
			+ "/selmerio/videoshow/";
	/**
	 * Unlike APP_DATA_PATH, this path and SEARCH_PATH have no trailing '/', so callers must add
	 * the separator before a file name.
	 */
	public static final String DOWNLOAD_PATH = Environment
			.getExternalStorageDirectory().toString()
			+ "/selmerio/videoshow/download";
	public static final String SEARCH_PATH = Environment
			.getExternalStorageDirectory().toString()
			+ "/selmerio/videoshow/search";
	public static final String TEMP_PATH = Environment
			.getExternalStorageDirectory().toString()
			+ "/selmerio/videoshow/temp/";
	/**
	 * saveRemoteThumbnail writes its temp file directly under this directory, which lives in the
	 * app's data directory rather than on external storage.
	 */
	public static final String ONLINE_THUMB_ROOTPATH = Environment
			.getDataDirectory().toString()
			+ "/data/com.selmerio.videoshow/onlinethumbnail/";
	public static final String INBOX_THUMB_PATH = Environment
			.getDataDirectory().toString()
			+ "/data/com.selmerio.videoshow/inboxthumbnail/";
	public static final String PLAYER_INI_PATH = Environment
			.getDataDirectory().toString()
			+ "/data/com.selmerio.videoshow/";
	/**
	 * APP_DATA_PATH already ends in '/', so the file name is appended without a separator.
	 */
	public static final String PRESEARCH_FILE = APP_DATA_PATH
			+ "searchresponse.xml";
	public static final String TEMP_ONLINETHUMBNAIL_FILENAME = "temp_thumbnail.thp";

	public static final String USER_AGENT = "Mozilla/5.0 "
			+ "(Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) "
			+ "Gecko/20100115 Firefox/3.6 (.NET CLR 3.5.30729)";

	public static final String ID_SPLIT = ":";
	public static final String INBOX_PAGE_TITLE = "VideoBox";
	public static final String ONLINE_PAGE_TITLE = "Online";
	public static final String MYVIDEO_PAGE_TITLE = "MyVideo";
	public static final String NEWFRIEND_DEFAULT_NICKNAME = "nickname";
	public static final int MPAPP_BUFFER_SHORT_SIZE = 64;
	public static final int MAX_WAIT_FOR_GETVIEOSOURCE = 40 * 1000;
	/**
	 * Not final, so any code can change it at run time, unlike the constants around it.
	 */
	public static boolean INTERNAL_VERSION = true;

	/**
	 * Plain monitor objects for synchronized blocks. Because neither field is final, reassigning
	 * one would leave threads locking different objects.
	 */
	public static Object MyVideoCursorLock = new Object();
	public static Object DownloadThreadLock = new Object();

	public static final class VideoPageNumber {
		public static final int NotVideoBox = 0;
		public static final int OnlinePage = 1;
		public static final int MyVideoPage = 2;
		public static final int InboxPage = 3;
	}

	public static final class MenuIdofGroup {
		public static final int Play = 1;
		public static final int Share = 3;
		public static final int publish = 2;
	}
	
	public static final class OnlineMenuIdofGroup {
		public static final int Play = 1;
		public static final int Download = 2;
		public static final int Share = 3;
		public static final int Info = 4;
		public static final int CancelDownload = 5;
	}
	
	public static final class MenuIdofWBList {
		public static final int ADDTO = 1;
		public static final int REMOVE = 2;
	}
	
	public static final class MyVideoMenuIdofGroup {
		public static final int Play = 1;
		public static final int Share = 3;
		public static final int publish = 2;
		public static final int Info = 4;
		public static final int Delete = 5;
		public static final int CancelShare = 6;
	}

	/**
	 * Every id from 1 to 9 is used exactly once, so the ids stay distinct even though they are not
	 * listed in numeric order.
	 */
	public static final class InBoxMenuIdofGroup {
		public static final int Play = 1;
		public static final int Share = 3;
		public static final int Information = 2;
		public static final int Rename = 4;
		public static final int CancelDownload = 6;
		public static final int ReDownload = 7;
		public static final int Remove = 5;
		public static final int RemoveFromServerList = 8;
		public static final int Download = 9;
	}

	public static final class InBoxItemLocaltionType {
		public static final int LOCATION_TYPE_LOCAL = 1;
		public static final int LOCATION_TYPE_SERVER = 2;
		public static final int LOCATION_TYPE_UNKNOWN = 3;
	}

	public static final class InboxFilter {
		public static final int Downloaded = 1;
		public static final int Downloading = 2;
		public static final int Failed = 3;
		public static final int All = 4;
		public static final int NotDownload = 5;
	}

	public static final class FriendStatus {
		public static final String BlackStatus = "1";
		public static final String WhiteStatus = "2";
	}

	public static final class OutBoxMenuIdofGroup {
		public static final int Delete = 1;
		public static final int ReUpload = 2;
	}

	public static final class OptionMenuFriend {
		/**
		 * Uses Android's Menu.FIRST as the id of the first option item.
		 */
		public final static int Add = Menu.FIRST;
	}

	public static final class WelcomeOption {
		public final static int iWelcomeToSignin = 1;
		public final static int iWelcomeToSignup = 2;

		public final static String welcometosignin = "welcome_signin";
		public final static String welcometosignup = "welcome_signup";
	}

	public static final class StatusWB {
		public final static int WhiteList = 0;
		public final static int BlackList = 1;
	}


	public static final int GET_INBOX_ALL = 1;
	public static final int GET_INBOX_RECENT = 2;
	
	public static String GetLocalIpViaMobile() {
		return AndroidUtil.GetLocalIpViaMobile();
	}

	public static String GetLocalIpViaWiFi() {
		return AndroidUtil.GetLocalIpViaWiFi();
	}

	/**
	 * Accepts only ASCII letters, ASCII digits and the four characters _ - . @, so any non-ASCII
	 * letter makes ValidEmail fail.
	 */
	private static boolean isValidChar(char c) {
		if (c >= 'a' && c <= 'z')
			return true;
		if (c >= 'A' && c <= 'Z')
			return true;
		if (c >= '0' && c <= '9')
			return true;
		if ('_' == c || '-' == c || '.' == c || '@' == c)
			return true;
		return false;
	}

	/**
	 * Returns Errno.S_OK or the first rule that fails, checked in order: length, first character,
	 * allowed characters, last character, the counts of '@' and of dots after it, the position of
	 * '@', and the characters next to '@'.
	 */
	public static int ValidEmail(String strEmail) {
		if (null == strEmail)
			return Errno.S_FAIL;
		// The length is checked first, so the later charAt(0) and the loop always have at least
		// five characters.
		if (strEmail.length() < 5)
			return Errno.EMAIL_SHORT_LEN;

		//  0-9 A-Z a-z begin
		char c = strEmail.charAt(0);
		// The first character must be a letter or digit, so an address that starts with '@', '.',
		// '_' or '-' is rejected here.
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
				|| (c >= '0' && c <= '9'))
		{
			;
		} else {
			return Errno.EMAIL_INVALID;
		}

		// check begin
		int iDotNum = 0;
		int iAt = 0;
		// Only dots after the first '@' are counted. Once the loop ends, c holds the last
		// character, which the next checks test for a trailing '@' or '.'.
		for (int i = 1; i < strEmail.length(); i++) {
			c = strEmail.charAt(i);
			if (!isValidChar(c))
				return Errno.EMAIL_INVALID;

			if ('@' == c)
				iAt++;
			else if (iAt > 0 && '.' == c)
				iDotNum++;
		}

		// check end
		if ('@' == c)
			return Errno.EMAIL_ENDWITH_AT;

		if ('.' == c)
			return Errno.EMAIL_ENDWITH_DOT;
		// exactly one @ and one to three dots after it
		if (iAt != 1 || iDotNum < 1 || iDotNum > 3)
			return Errno.EMAIL_INVALID;

		// at least two characters before @
		if (strEmail.indexOf("@") < 2)
			return Errno.EMAIL_INVALID;

		if (!strEmail.contains(".@") && !strEmail.contains("@."))
			return Global.Errno.S_OK;

		return Global.Errno.EMAIL_INVALID;
	}

	/**
	 * Builds a string of random decimal numbers, not a real UUID. Each pass adds one number, the
	 * count is capped at 100, and a zero or negative iNum returns an empty string.
	 */
	public static String generateUUID(int iNum) {
		String strRet = "";
		if (iNum >= 100)
			iNum = 100;

		Random rd = new SecureRandom();
		for (int index = 0; index < iNum; ++index) {
			// nextInt() % 25 lies in -24..24, so each value lies in 42..90 and always adds two
			// digits. For example, iNum 3 gives a six-digit string such as "667042".
			strRet += (rd.nextInt() % 25 + 66);
		}

		return strRet;
	}

	/**
	 * Produces 32 random lowercase hex digits in the 8-4-4-4-12 grouping, 36 characters in all. It
	 * sets no version or variant bits.
	 */
	public static String generateUUID() {
		String strRet = "";
		char c;

		Random rd = new SecureRandom();
		for (int index = 0; index < 32; ++index) {
			c = (char) rd.nextInt(16);
			c = (c < 10) ? (char) (c + '0') : (char) (c - 10 + 'a');
			strRet += c;
			// A dash goes after digit indexes 7, 11, 15 and 19, which gives the groups of 8, 4, 4,
			// 4 and 12.
			if (index == 7 || index == 11 || index == 15 || index == 19) {
				strRet += "-";
			}
		}

		return strRet;
	}
	public static boolean isNetworkAvailable() {
		return AndroidUtil.isNetworkAvailable();
	}
	public static boolean isSDCardAvailable() {
		return AndroidUtil.isSDCardAvailable();
	}
	
	/**
	 * Takes a duration in milliseconds and returns "mm:ss". Zero returns the localized "unknown"
	 * string, which needs Inst's top context to be set.
	 */
	public static String StringFromTime(int iDur) {
		if (0 == iDur) {
			return Inst.Instance().mInstConfig.mTopContext
					.getString(R.string.str_unknown);
		}
		// Integer division drops the leftover milliseconds. 125000 gives 125 s, which is 2 min and
		// 5 s, so "02:05". Minutes never roll into hours, so 3725000 gives "62:05".
		int iSec = iDur / 1000;
		iDur = iSec;
		int iMin = iDur / 60;
		iSec -= iMin * 60;

		return String.format("%02d:%02d", iMin, iSec);
	}
	
	/**
	 * Returns 0 only when the download finishes and the rename to strTarget succeeds. It returns
	 * -1 for a null or empty URL, any IOException, or a failed rename.
	 */
	public static int saveRemoteThumbnail(String strThumbnailUrl, String strTarget) {
		//====>save thumbnail
		File tmpFileThumbnail  = null;
		int iResult = -1;
		if (null != strThumbnailUrl && strThumbnailUrl.length() > 0) 
		{
			InputStream input = null;
			URL url = null;
			URLConnection conn = null;
			try {
				url = new URL(strThumbnailUrl);
				conn = url.openConnection();
				conn.connect();
				input = conn.getInputStream();
				try {
					File fileTarget = new File(strTarget);
					// Every call writes through this same fixed temp path, so the file is only in
					// place once the rename succeeds.
					File fileTemp = new File(ONLINE_THUMB_ROOTPATH+ TEMP_ONLINETHUMBNAIL_FILENAME);
					tmpFileThumbnail = fileTemp;
					OutputStream out = new FileOutputStream(fileTemp);
					try {
						byte[] buf = new byte[1024];
						int len;
						// read returns -1 at the end of the stream, which ends the copy. The
						// finally block closes the output even when a read or write throws.
						while ((len = input.read(buf)) > 0)
						{
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
					}
					// After a successful rename the temp file no longer exists, so the cleanup
					// below skips it. If the rename fails, the downloaded data stays in the temp
					// file and is deleted there.
					if (fileTemp.renameTo(fileTarget)) 
					{
						iResult = 0;
					}
				} catch (IOException e) {
					Alog.e(TAG,
							"Error getting FileOutputStream, url:"
									+ strThumbnailUrl);
				}
				// Runs after the inner catch as well, so the input stream is closed even when
				// writing the file failed.
				input.close();
			} catch (IOException e) {
				Alog.e(TAG, "Error getting getInputStream, url:"
						+ strThumbnailUrl);
			}
		}
		// remove the temp file if it was left behind
		if (null != tmpFileThumbnail && tmpFileThumbnail.exists()) {
			// Removes any partial or unrenamed download, so a later call starts with no leftover
			// temp file.
			tmpFileThumbnail.delete();
		}
		return iResult;
		//<=====end of save thumbnail
	}
}
