package com.selmerio.videoshow.consts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmerio.videoshow.R;
import com.selmerio.videoshow.ShareTo;
import com.selmerio.videoshow.VideoBox;
import com.selmerio.videoshow.VideoPlayer;
import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.config.SettingConfig;
import com.selmerio.videoshow.content.LocalVideoInfoManager;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.interfaces.IVideoManager;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.providers.downloads.Helpers;
import com.selmerio.videoshow.sns.DownloadsImp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Android side of the screens and managers: the shared dialogs and actions on a video (play,
 * share, delete, rename, information, download again, capture), the device state, the error
 * texts and the video thumbnails.
 */
public final class AndroidUtil {

	public static final String TAG = Alog.registerMod("AndroidUtil");

	/**
	 * Characters a video name may not hold, the ones file systems refuse.
	 */
	private static final String BAD_NAME_CHARS = "\\/:*?\"<>|";

	/**
	 * Thumbnails made so far, by MediaStore video id. The list asks for them on the UI thread and
	 * makes them on its worker thread.
	 */
	private static final Map<Integer, Bitmap> s_mapThumbnails = new ConcurrentHashMap<Integer, Bitmap>();

	/**
	 * The application context that VideoBoxApp sets, or the top activity before that.
	 */
	private static Context getContext() {
		Inst.InstConfig config = Inst.Instance().mInstConfig;
		return (null != config.mApplication) ? config.mApplication : config.mTopContext;
	}

	/**
	 * The key of a task in the managers' task maps. The managers parse the id back from it.
	 */
	public static String getTaskMapKey(int id) {
		return String.valueOf(id);
	}

	/**
	 * The local file(s) of the node, or null when it plays from the network: MyVideo rows are
	 * files, InBox rows once their download has succeeded.
	 */
	private static String getLocalPath(VideoNode node, int pageNum) {
		boolean bLocal = Global.VideoPageNumber.MyVideoPage == pageNum
				|| (Global.VideoPageNumber.InboxPage == pageNum && DownloadsImp.isStatusSuccess(node.miStatus));
		return (bLocal && !TextUtils.isEmpty(node.mstrPath)) ? node.mstrPath : null;
	}

	/**
	 * Opens VideoPlayer on the video: a local file as a file:// URI, otherwise its play URI, or its
	 * page URI when the player still has to ask the server for the source.
	 */
	public static void playVideo(Context ctx, IVideoManager man, int pos, int pageNum) {
		VideoNode node = man.getNode(pos);
		if (null == node)
			return;

		Uri uri;
		String strPath = getLocalPath(node, pageNum);
		if (null != strPath) {
			if (!Inst.Instance().mInstConfig.mbSdcardAvailable) {
				Toast.makeText(ctx, R.string.str_sdcard_for_play, Toast.LENGTH_SHORT).show();
				return;
			}
			if (!new File(getVideoSourceList(strPath).get(0)).exists()) {
				Toast.makeText(ctx, R.string.str_no_such_file, Toast.LENGTH_SHORT).show();
				return;
			}
			uri = Uri.parse(Global.LOCAL_MEDIAFILE_PERFIX + strPath);
		} else if (!TextUtils.isEmpty(node.mstrRemotePlayUri)) {
			uri = Uri.parse(node.mstrRemotePlayUri);
		} else {
			uri = Uri.parse(node.mstrRemotePageUri);
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, uri, ctx, VideoPlayer.class);
		intent.putExtra("com.selmerio.videoshow.videotitle", node.mstrTitle);
		intent.putExtra("com.selmerio.videoshow.pagenumber", pageNum);
		intent.putExtra("com.selmerio.videoshow.position", pos);
		ctx.startActivity(intent);
	}

	/**
	 * Opens ShareTo on a copy of the node, because ShareTo writes the recipients and the source
	 * into it.
	 */
	public static void share(Context ctx, IVideoManager man, int pos, int pageNum) {
		VideoNode node = man.getNode(pos);
		if (null == node)
			return;

		ShareTo.s_VideoNode = new VideoNode(node);
		ShareTo.s_Man = man;
		ShareTo.s_iPageNum = pageNum;
		ctx.startActivity(new Intent(ctx, ShareTo.class));
	}

	/**
	 * Asks first. The manager's remove deletes the file(s) and the row, and its message makes the
	 * page search again.
	 */
	public static void deleteVideo(Context ctx, final IVideoManager man, final int pos) {
		new AlertDialog.Builder(ctx)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.str_dialog_warning_title)
				.setMessage(R.string.str_dialog_delete_message)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						man.remove(pos);
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.show();
	}

	/**
	 * Appends "label value" as a line when there is a value.
	 */
	private static void appendInfo(Context ctx, StringBuilder sb, int iLabel, String strValue) {
		if (!TextUtils.isEmpty(strValue)) {
			if (sb.length() > 0)
				sb.append('\n');
			sb.append(ctx.getString(iLabel)).append(' ').append(strValue);
		}
	}

	/**
	 * The information dialog (layout videoinfos). Resolution, frame rate and format of a local
	 * file come from the file itself.
	 */
	public static void ShowVideoInfo(Context ctx, IVideoManager man, int pos, int pageNum) {
		VideoNode node = man.getNode(pos);
		if (null == node)
			return;

		String strNA = ctx.getString(R.string.str_info_na);
		String strSize = strNA;
		String strResolution = TextUtils.isEmpty(node.mstrResolution) ? strNA : node.mstrResolution;
		String strFrameRate = strNA;
		String strFormat = TextUtils.isEmpty(node.mstrMimeType) ? strNA : node.mstrMimeType;
		String strPath = getLocalPath(node, pageNum);
		if (null != strPath) {
			ArrayList<String> files = getVideoSourceList(strPath);
			long lSize = 0;
			for (String strFile : files)
				lSize += new File(strFile).length();
			strSize = Formatter.formatFileSize(ctx, lSize);

			LocalVideoInfoManager infoManager = new LocalVideoInfoManager();
			LocalVideoInfoManager.VideoInfo info = infoManager.getVideoInfo(files.get(0));
			infoManager.release();
			if (null != info) {
				if (info.miDimensionWidth > 0 && info.miDimensionHeight > 0)
					strResolution = info.miDimensionWidth + ctx.getString(R.string.str_video_info_dimension_x)
							+ info.miDimensionHeight;
				if (info.miFrameRate > 0)
					strFrameRate = String.valueOf(info.miFrameRate);
				if (!TextUtils.isEmpty(info.mstrVideoFormat))
					strFormat = info.mstrVideoFormat;
			}
		} else if (node.mlTotal_bytes > 0) {
			strSize = Formatter.formatFileSize(ctx, node.mlTotal_bytes);
		}

		StringBuilder sbMore = new StringBuilder();
		appendInfo(ctx, sbMore, R.string.str_video_info_description, node.mstrDescription);
		appendInfo(ctx, sbMore, R.string.str_video_info_videosource,
				(Global.VideoPageNumber.OnlinePage == pageNum) ? getWebSiteStringBySdi(ctx, node.mstrSdiOnServer)
						: node.mstrReceiveFrom);
		appendInfo(ctx, sbMore, R.string.str_video_info_url,
				TextUtils.isEmpty(node.mstrWebUri) ? node.mstrRemotePageUri : node.mstrWebUri);
		appendInfo(ctx, sbMore, R.string.str_video_info_publishtime, node.mstrDate);

		View view = LayoutInflater.from(ctx).inflate(R.layout.videoinfos, null);
		ImageView ivIcon = (ImageView) view.findViewById(R.id.httpicon);
		Bitmap bm = (Global.VideoPageNumber.MyVideoPage == pageNum) ? getVideoThumbnail(node, true) : null;
		if (null != bm)
			ivIcon.setImageBitmap(bm);
		else if (null != node.mstrThumbPath && new File(node.mstrThumbPath).exists())
			ivIcon.setImageURI(Uri.parse(node.mstrThumbPath));
		((TextView) view.findViewById(R.id.id_video_info_filename)).setText(node.mstrTitle);
		((TextView) view.findViewById(R.id.id_video_info_size)).setText(strSize);
		((TextView) view.findViewById(R.id.id_video_info_resolution)).setText(strResolution);
		((TextView) view.findViewById(R.id.id_video_info_duration)).setText(Global.StringFromTime((int) node.mlDuration));
		((TextView) view.findViewById(R.id.id_video_info_framerate)).setText(strFrameRate);
		((TextView) view.findViewById(R.id.id_video_info_video_format)).setText(strFormat);
		((TextView) view.findViewById(R.id.id_show_full_description)).setText(sbMore);

		new AlertDialog.Builder(ctx)
				.setTitle(R.string.popmenu_information)
				.setView(view)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}

	/**
	 * The rename dialog (layout rename_video). An empty name, or one holding a character file
	 * names may not hold, is refused; otherwise the title is written through the manager.
	 */
	public static void RenameVideo(final Context ctx, final IVideoManager man, int pos, int pageNum) {
		final VideoNode node = man.getNode(pos);
		if (null == node)
			return;

		View view = LayoutInflater.from(ctx).inflate(R.layout.rename_video, null);
		final EditText etName = (EditText) view.findViewById(R.id.ed_rename);
		etName.setText(node.mstrTitle);
		new AlertDialog.Builder(ctx)
				.setTitle(R.string.popmenu_rename)
				.setView(view)
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strName = etName.getText().toString().trim();
						boolean bBad = strName.length() <= 0;
						for (int i = 0; i < strName.length(); i++) {
							if (BAD_NAME_CHARS.indexOf(strName.charAt(i)) >= 0)
								bBad = true;
						}
						if (bBad) {
							Toast.makeText(ctx, R.string.str_rename_bad_parameters, Toast.LENGTH_SHORT).show();
							return;
						}
						node.mstrTitle = strName;
						if (man.update(node.miId, node) > 0)
							Toast.makeText(ctx, R.string.str_rename_video_success, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(ctx, R.string.str_rename_video_failed, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, null)
				.show();
	}

	/**
	 * Downloads a failed InBox video again. While ArcDownloadService runs, it keeps the entry of a
	 * finished row marked complete and never starts a thread for it again, so the row and its
	 * partial files go, and the video is queued as a new row, as a download from the server list
	 * is.
	 */
	public static void reDownload(Context ctx, IVideoManager man, int pos) {
		VideoNode node = man.getNode(pos);
		if (null == node)
			return;

		man.remove(pos);
		node.mstrPath = null;
		node.mlCurrent_bytes = 0;
		node.mlTotal_bytes = 0;
		man.insert(node);
		ITask task = man.download(node);
		if (null != task) {
			AppEngine.mTaskEngine.insertTask(task);
			AppEngine.mTaskEngine.startTask(task);
		}
	}

	/**
	 * Starts the camera to record a video; MyVideo finds the clip in MediaStore afterwards.
	 */
	public static void captureVideo(Activity activity) {
		try {
			activity.startActivity(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
		} catch (ActivityNotFoundException e) {
			new AlertDialog.Builder(activity)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.str_dialog_error_title)
					.setMessage(R.string.str_dialog_nocamera_message)
					.setPositiveButton(R.string.str_ok, null)
					.show();
		}
	}

	/**
	 * The right-hand text of the custom title: the given text, or with null the account while
	 * logged in and nothing otherwise.
	 */
	public static void setCustomTitle(TextView tv, String text) {
		if (null == tv)
			return;
		if (null != text)
			tv.setText(text);
		else
			tv.setText(Inst.Instance().mInstConfig.mbLogin ? SettingConfig.Instance().getAccount() : "");
	}

	/**
	 * The screen size VideoBox measured, in portrait order; 0 before VideoBox started.
	 */
	public static int GetScreenWidth() {
		return VideoBox.miScreenWidth;
	}

	public static int GetScreenHeight() {
		return VideoBox.miScreenHeight;
	}

	/**
	 * The first IPv4 address of any interface but loopback, whichever network carries it; null
	 * when there is none.
	 */
	public static String GetLocalIpViaMobile() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
			Alog.e(TAG, "GetLocalIpViaMobile: " + e.getMessage());
		}
		return null;
	}

	/**
	 * The Wi-Fi address as a dotted quad, or null when Wi-Fi has none.
	 */
	public static String GetLocalIpViaWiFi() {
		WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		if (0 == ip)
			return null;
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}

	public static boolean isNetworkAvailable() {
		return Helpers.isNetworkAvailable(getContext());
	}

	/**
	 * Reads the storage state only: Inst's constructor calls this.
	 */
	public static boolean isSDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The text of a server result code, or of the client's transport codes (Global 501 to 504).
	 */
	public static String getRemoteErrStr(int code) {
		int id;
		switch (code) {
		case 1000: id = R.string.r_e_1000; break;
		case 1002: id = R.string.r_e_1002; break;
		case 1100: id = R.string.r_e_1100; break;
		case 1101: id = R.string.r_e_1101; break;
		case 1103: id = R.string.r_e_1103; break;
		case 1104: id = R.string.r_e_1104; break;
		case 1105: id = R.string.r_e_1105; break;
		case 1106: id = R.string.r_e_1106; break;
		case 1107: id = R.string.r_e_1107; break;
		case 1108: id = R.string.r_e_1108; break;
		case 1112: id = R.string.r_e_1112; break;
		case 1201: id = R.string.r_e_1201; break;
		case 1330: id = R.string.r_e_1330; break;
		case 1331: id = R.string.r_e_1331; break;
		case 1416: id = R.string.r_e_1416; break;
		case 1417: id = R.string.r_e_1417; break;
		case 1445: id = R.string.r_e_1445; break;
		case 1550: id = R.string.r_e_1550; break;
		case 1600: id = R.string.r_e_1600; break;
		case 1896: id = R.string.r_e_1896; break;
		case 9000: id = R.string.r_e_9000; break;
		case Global.GATEWAY_TIMEOUT:
		case Global.NETWORK_ERROR:
		case Global.NETWORK_EXCEPTION:
		case Global.FATAL_ERROR: id = R.string.str_network_error; break;
		default: id = R.string.r_e_code_undefined; break;
		}
		return getContext().getString(id);
	}

	/**
	 * The text of a Global.ValidEmail result.
	 */
	public static String getLocalErrStr(int code) {
		int id;
		switch (code) {
		case Global.Errno.S_OK: id = R.string.l_ok; break;
		case Global.Errno.EMAIL_INVALID: id = R.string.l_e_email_invalid; break;
		case Global.Errno.EMAIL_ENDWITH_DOT: id = R.string.l_e_email_endwith_dot; break;
		case Global.Errno.EMAIL_ENDWITH_AT: id = R.string.l_e_email_endwith_at; break;
		case Global.Errno.EMAIL_SHORT_LEN: id = R.string.l_e_email_short; break;
		case Global.Errno.EMAIL_LOST_AT: id = R.string.l_e_email_without_at; break;
		case Global.Errno.EMAIL_LOST_DOT: id = R.string.l_e_email_without_dot; break;
		default: id = R.string.r_e_code_undefined; break;
		}
		return getContext().getString(id);
	}

	/**
	 * The thumbnail of a MyVideo video (node.miId is its MediaStore id). Without bCreate only one
	 * made before is returned; with it, MediaStore makes it. null when there is none.
	 */
	public static Bitmap getVideoThumbnail(VideoNode node, boolean bCreate) {
		if (null == node)
			return null;
		Bitmap bm = s_mapThumbnails.get(node.miId);
		if (null == bm && bCreate) {
			bm = MediaStore.Video.Thumbnails.getThumbnail(getContext().getContentResolver(), node.miId,
					MediaStore.Video.Thumbnails.MICRO_KIND, null);
			if (null != bm)
				s_mapThumbnails.put(node.miId, bm);
		}
		return bm;
	}

	/**
	 * Writes the bitmap as a JPEG into the temp folder and returns its path, or null.
	 */
	public static String saveBitmaptoJPGFile(Bitmap bm) {
		File dir = new File(Global.TEMP_PATH);
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			Alog.e(TAG, "saveBitmaptoJPGFile failed: " + file.getPath());
			return null;
		}
		return file.getPath();
	}

	/**
	 * The card is gone: the thumbnails made from its videos are dropped.
	 */
	public static void closeMiniThumbFile() {
		s_mapThumbnails.clear();
	}

	/**
	 * Splits sources (play URIs, file paths) joined by Global.SEPRATOR; empty for null.
	 */
	public static ArrayList<String> getVideoSourceList(String s) {
		ArrayList<String> list = new ArrayList<String>();
		if (null != s) {
			for (String item : s.split(Pattern.quote(Global.SEPRATOR))) {
				if (item.length() > 0)
					list.add(item);
			}
		}
		return list;
	}

	/**
	 * Splits the segment durations joined by Global.SEPRATOR (whole seconds; the first is the
	 * whole video's).
	 */
	public static ArrayList<String> getVideoDurationList(String s) {
		return getVideoSourceList(s);
	}

	public static ArrayList<String> getMutilDurationList(String s) {
		return getVideoDurationList(s);
	}

	/**
	 * The site ids in the order of Global.SDI_ON_SERVER_ALL, any other id after them.
	 */
	public static ArrayList<String> customSort(ArrayList<String> l) {
		ArrayList<String> sorted = new ArrayList<String>();
		for (String sdi : Global.SDI_ON_SERVER_ALL.split(Global.COMMA_SEPRATOR)) {
			if (l.contains(sdi))
				sorted.add(sdi);
		}
		for (String sdi : l) {
			if (!sorted.contains(sdi))
				sorted.add(sdi);
		}
		return sorted;
	}

	/**
	 * The names of the sites whose ids sdi holds, comma-separated as the ids are. An id without a
	 * name of its own takes the one the server listed, or stays as it is.
	 */
	public static String getWebSiteStringBySdi(Context ctx, String sdi) {
		if (null == sdi)
			return "";
		Map<String, String> sites = Inst.Instance().mInstConfig.mhmSite;
		ArrayList<String> names = new ArrayList<String>();
		for (String strSdi : sdi.split(Global.COMMA_SEPRATOR)) {
			int id = 0;
			switch (strSdi) {
			case Global.SDI_ON_SERVER_YOUTUBE: id = R.string.str_webname_youtube; break;
			case Global.SDI_ON_SERVER_VIMEO: id = R.string.str_webname_vimeo; break;
			case Global.SDI_ON_SERVER_YOUKU: id = R.string.str_webname_youku; break;
			case Global.SDI_ON_SERVER_KU6: id = R.string.str_webname_ku6; break;
			case Global.SDI_ON_SERVER_SOHU: id = R.string.str_webname_sohu; break;
			case Global.SDI_ON_SERVER_SINA: id = R.string.str_webname_sina; break;
			case Global.SDI_ON_SERVER_TUDOU: id = R.string.str_webname_tudou; break;
			}
			if (0 != id)
				names.add(ctx.getString(id));
			else if (null != sites && sites.containsKey(strSdi))
				names.add(sites.get(strSdi));
			else
				names.add(strSdi);
		}
		return TextUtils.join(Global.COMMA_SEPRATOR, names);
	}

	public static String getClientVersion() {
		Context ctx = getContext();
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return VideoBox.mstrVersion;
		}
	}

	public static void closeSoftkeyBoard(Context ctx) {
		if (ctx instanceof Activity) {
			InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(((Activity) ctx).getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * Shows one notice from the server.
	 */
	public static void showNotice(Context ctx, String title, String desc) {
		new AlertDialog.Builder(ctx)
				.setIcon(R.drawable.e_icon_info)
				.setTitle(title)
				.setMessage(desc)
				.setPositiveButton(R.string.str_ok, null)
				.show();
	}

	/**
	 * Empties the temp folder, where the player buffers, and makes it again.
	 */
	public static void resetAppTempDir() {
		deleteDirectory(Global.TEMP_PATH);
		new File(Global.TEMP_PATH).mkdirs();
	}

	/**
	 * Deletes the folder with everything in it; true when it is gone (or never was).
	 */
	public static boolean deleteDirectory(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (null != files) {
			for (File file : files) {
				if (file.isDirectory())
					deleteDirectory(file.getPath());
				else
					file.delete();
			}
		}
		dir.delete();
		return !dir.exists();
	}
}
