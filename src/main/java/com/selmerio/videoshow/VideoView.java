/*
 * Shows video from a native player on a SurfaceView and runs that player for the VideoPlayer
 * screen. openMediaFile needs both a URI and a live surface. On the first call it creates the
 * native manager handle, then it opens the URI. The library reports back through
 * AMMP_Player_Notify: its "opened" event stores the duration and picture size and calls
 * onPrepared, which applies any stored seek and may start playback. Later progress, buffering,
 * pause, stop and completion events update the shared position and state fields and push UI
 * changes into the VideoPlayer, whose flags this view also reads. Until a handle exists and
 * preparation is done, play, pause and seek do nothing and the getters return defaults.
 */
package com.selmerio.videoshow;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import arcsoft.android.ArcAMMPJNI.ArcAMMPDef;
import arcsoft.android.ArcAMMPJNI.ArcAMMPJNI;
import arcsoft.android.ArcAMMPJNI.IArcMessageCallback;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.log.Alog;

import java.util.Date;

/**
 * 视频展示View
 * 
 */
public class VideoView extends SurfaceView implements ArcMediaPlayerControl,
		SurfaceHolder.Callback, IArcMessageCallback {
	/**
	 * Log tag registered with Alog once, when the class loads.
	 */
	private static final String TAG = Alog.registerMod("VideoBox-VideoView");

	/**
	 * Source to open, set by setVideoURI and the playlist methods; openMediaFile does nothing
	 * while it is null.
	 */
	private Uri m_uri = null;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; openMediaFile also requires it to be
	 * non-null.
	 */
	public SurfaceHolder m_SurfaceHolder = null;
	private OnActivityCallBack m_ActivityCallBack = null;

	/**
	 * Set only by onPrepared. Cleared before each open and after a successful stop, so play,
	 * pause, the getters and seekTo wait for the next "opened" notification.
	 */
	private boolean m_isPrepared = false; // 视频源是否已经初始化完成
	private boolean m_isStopped = true; // 视频播放器是否已经停止
	boolean m_isPaused = false; // 视频播放器是否已经暂停

	private int m_iVideoWidth = 0; // 视频宽度
	private int m_iVideoHeight = 0; // 视频高度
	/**
	 * Seek target kept until onPrepared can apply it. Written by seekTo before preparation and by
	 * recordCurPlayingPos; 0 means nothing is pending.
	 */
	private int m_iSeekPosWhenPrepared = 0; // 视频播放器初始化前需要设置的偏移量
	/**
	 * Clip length in milliseconds, taken from dwParam3 of the "opened" notification and reset to 0
	 * on the "stopped" one; onCompletion treats 0 or less as an error.
	 */
	private int m_iDuration = 0; // 视频长度

	/**
	 * Makes the unsupported-video-codec UI update run once per clip; the completion notification
	 * clears it.
	 */
	boolean m_bVideoCodecUnsupport = false;
	private VideoPlayer m_VideoPlayer = null;
	/**
	 * Last seek target that passed the threshold check in seekTo; onPrepared sets it back to 0.
	 */
	private int m_iPreSeek = 0;
	/**
	 * Directory under the app's data folder that the static block passes to
	 * ArcAMMPJNI.loadLibrary.
	 */
	private static final String configpath = Environment.getDataDirectory()
			.toString() + "/data/com.selmerio.videoshow/lib/";
	/**
	 * Fraction of the clip length (3 percent) that a new seek target must move before seekTo acts
	 * on it.
	 */
	private final double SEEK_THRESHOLD = 0.03;

	/**
	 * 视频播放器的状态，与底层的枚举值对应
	 */
	public int m_PlayerState = 0;

	/**
	 * Created in openMediaFile with this view as its message callback; every jr_ wrapper calls
	 * through it, so none may run before the first open.
	 */
	private ArcAMMPJNI m_AMMPJNI = null;
	/**
	 * 0 means no native player exists; every control method checks this before calling into the
	 * library.
	 */
	private long m_lAMMPPlayerMgr = 0; // 播放器管理器句柄
	/**
	 * Playback position in milliseconds, set by progress notifications and successful seeks and
	 * reset to 0 by stop and the "stopped" notification.
	 */
	private int m_lAMMPCurrentTime = 0;// 当前播放时间

	static {
		// The native library is loaded once per process, before any instance can create a player.
		Alog.i(TAG, "static loadlibrary");
		ArcAMMPJNI.loadLibrary(configpath);
	}

	public VideoView(Context context) {
		super(context);
		Alog.d(TAG, "VideoView 1");
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Alog.d(TAG, "VideoView 3");
		initVideoView();
	}

	public VideoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		Alog.d(TAG, "VideoView 2");
		// initVideoView adds this view as a holder callback, so surfaceCreated and
		// surfaceDestroyed drive opening and surface binding.
		initVideoView();
	}

	public void setVideoPlayer(VideoPlayer videoplayer) {
		m_VideoPlayer = videoplayer;
	}

	private void initVideoView() {
		Alog.i(TAG, "initVideoView");
		m_iVideoWidth = 0;
		m_iVideoHeight = 0;
		getHolder().addCallback(this);
		// Push-buffer type is asked for here; surfaceCreated later switches the holder to normal
		// with RGB_565.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	/**
	 * Removes the surface callback first so no later surface event can reopen the player. It then
	 * destroys the native manager if one exists and drops the callback and VideoPlayer references.
	 */
	void uninitVideoView() {
		Alog.i(TAG, "uninitVideoView");
		getHolder().removeCallback(this);
		if (0 != m_lAMMPPlayerMgr) {
			Date curDate = new Date(System.currentTimeMillis());
			Alog.d(TAG, "AMMP_Destroy start time=" + curDate.toString());
			jr_AMMP_Destroy(m_lAMMPPlayerMgr);
			// Resetting the handle makes every later control call a no-op, and makes a later
			// openMediaFile create a new manager.
			m_lAMMPPlayerMgr = 0;
			curDate = new Date(System.currentTimeMillis());
			Alog.d(TAG, "AMMP_Destroy stop time=" + curDate.toString());
		}
		m_ActivityCallBack = null;
		m_VideoPlayer = null;
	}

	/***
	 * 当视频源在播放前准备完毕后，回调此函数
	 */
	public void onPrepared() {
		Alog.d(TAG, "onPrepared ,isPrepared:" + m_isPrepared);
		m_isPrepared = true;

		// A position stored by seekTo or recordCurPlayingPos before preparation is applied here
		// and then cleared, so it is used only once. The clip now starts at 0, so that is the
		// last target the threshold check compares with.
		m_iPreSeek = 0;
		if (m_iSeekPosWhenPrepared > 0) {
			seekTo(m_iSeekPosWhenPrepared);
			m_iSeekPosWhenPrepared = 0;
		}

		// Playback starts only if the user has not paused and the activity is not paused. The
		// playlist must not be showing and no call may be in progress; otherwise the clip stays
		// prepared but idle.
		if ((false == m_isPaused) && (false == m_VideoPlayer.m_bActivityPause)
				&& (!m_VideoPlayer.m_bShowPlaylist)
				&& (!Inst.Instance().mInstConfig.mbIsCalling)) {
			play();
		}
		if (null != m_ActivityCallBack) {
			m_ActivityCallBack.onPreparedPlayback();
		}
	}

	/***
	 * 当视频源播放完成后，回调此函数
	 */
	public void onCompletion() {
		Alog.d(TAG, "onCompletion");
		// A completed clip with no known duration is reported as an exception error, not as a
		// normal end.
		if (m_iDuration <= 0) {
			if (null != m_ActivityCallBack) {
				m_ActivityCallBack
						.onErrorAppeared(VideoPlayer.VideoPlayerError.EXCEPTION_ERROR);
			}
		} else {
			if (null != m_ActivityCallBack) {
				m_ActivityCallBack.onCompletePlayback();
			}
		}
	}

	/**
	 * 当视频源播放过程中出现异常时，展示出错信息 异常信息包括:
	 * 
	 * STORAGE_UNENOUGH_ERROR, NETWORK_ERROR, STREAMING_TIMEOUT_ERROR,
	 * STREAMING_SERVER_ERROR, UNSUPPORT_FILE_ERROR
	 * 
	 */
	public boolean onError(int iErrorCode) {
		Alog.d(TAG, "onError");
		// The return value tells AMMP_Player_Notify whether the code was handled. Only the default
		// branch returns false, and there the notify method may add an EXCEPTION_ERROR report for
		// event 10.
		switch (iErrorCode) {
		case ArcAMMPDef.MV2_ERR_STORAGE_UNENOUGH:
			stop();
			if (null != m_ActivityCallBack) {
				m_ActivityCallBack
						.onErrorAppeared(VideoPlayer.VideoPlayerError.STORAGE_UNENOUGH_ERROR);
			}
			return true;
		case ArcAMMPDef.MV2_ERR_HTTP_NETWORK:
			stop();
			if (null != m_ActivityCallBack) {
				m_ActivityCallBack
						.onErrorAppeared(VideoPlayer.VideoPlayerError.NETWORK_ERROR);
			}
			return true;
		// This error does not stop playback. The UI is told once, and the flag blocks repeats
		// until the clip completes.
		case ArcAMMPDef.MV2_ERR_VIDEOCODEC_UNSUPPORT:
			if (m_bVideoCodecUnsupport == false) {
				m_bVideoCodecUnsupport = true;
				m_VideoPlayer.updateVideoCodecUnsupportUI();
			}
			return true;
		// An unsupported audio codec is treated as handled without stopping or telling the UI.
		case ArcAMMPDef.MV2_ERR_AUDIOCODEC_UNSUPPORT:
			return true;
		case ArcAMMPDef.MV2_ERR_STREAMING_N_TIMEOUT:
			stop();
			if (null != m_ActivityCallBack) {
				m_ActivityCallBack
						.onErrorAppeared(VideoPlayer.VideoPlayerError.STREAMING_TIMEOUT_ERROR);
			}
			break;
		case ArcAMMPDef.MV2_ERR_STREAMING_S_BAD_REQUEST:
		case ArcAMMPDef.MV2_ERR_STREAMING_S_INTERNAL_SERVER_ERROR:
			stop();
			if (null != m_ActivityCallBack) {
				m_ActivityCallBack
						.onErrorAppeared(VideoPlayer.VideoPlayerError.STREAMING_SERVER_ERROR);
			}
			break;
		case ArcAMMPDef.MV2_ERR_NOTSUPPORT_FILE:
			stop();
			if (null != m_ActivityCallBack) {
				m_ActivityCallBack
						.onErrorAppeared(VideoPlayer.VideoPlayerError.UNSUPPORT_FILE_ERROR);
			}
			break;
		default:
			stop();
			return false;
		}

		return true;
	}

	public void onBufferingUpdate(int percent) {
		Alog.i(TAG, "onBufferingUpdate");
		if (null != m_ActivityCallBack) {
			m_ActivityCallBack.onBufferingback(percent);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Alog.i(TAG, "surfaceChanged,w:" + w + "h:" + h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Alog.i(TAG, "surfaceCreated");
		// This holder is kept until surfaceDestroyed; openMediaFile and the resume path both take
		// their Surface from it.
		m_SurfaceHolder = holder;
		m_SurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		m_SurfaceHolder.setFormat(PixelFormat.RGB_565);

		// 设置videoview的宽和高，位置为（0,0）
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
		lp.x = 0;
		lp.y = 0;
		lp.height = m_VideoPlayer.m_iScreemHight_L;
		lp.width = m_VideoPlayer.m_iScreemWidth_L;
		setLayoutParams(lp);

		// A new surface with no native manager opens the source, unless the VideoPlayer still has
		// to fetch it. With an existing manager, the player is only rebound to the surface, and
		// only if it is already prepared.
		if ((m_VideoPlayer.m_bNeedGetVideoSource == false)
				&& (0 == m_lAMMPPlayerMgr)) {
			openMediaFile();
		} else if (0 != m_lAMMPPlayerMgr) {
			if (m_isPrepared) {
				m_AMMPJNI.Native_AMMP_Player_SetSurface(m_lAMMPPlayerMgr,
						m_SurfaceHolder.getSurface(), 4);
				m_AMMPJNI.Native_AMMP_Player_Refresh(m_lAMMPPlayerMgr);
				// Playback resumes after the surface comes back only if the user had not paused
				// before the activity paused, no playlist is showing and no call is active.
				if (m_VideoPlayer.m_bPausedBeforeAcivityPause == false
						&& (!m_VideoPlayer.m_bShowPlaylist)
						&& (!Inst.Instance().mInstConfig.mbIsCalling)) {
					play();
					m_VideoPlayer.updatePlayPauseBtn();
				}
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Alog.i(TAG, "surfaceDestroyed");
		if (m_AMMPJNI != null && 0 != m_lAMMPPlayerMgr) {
			// Detaches the native player from the surface before the holder becomes unusable, so
			// frames are no longer pushed to it.
			m_AMMPJNI.Native_AMMP_Player_SetSurface(m_lAMMPPlayerMgr, null, 4);
		}
		// after we return from this we can't use the m_SurfaceHolder
		m_SurfaceHolder = null;
	}

	@Override
	public void setVideoURI(Uri uri) {
		Alog.i(TAG, "setVideoURIto:" + uri.toString());
		m_uri = uri;
		// A new source drops any pending seek and starts with cleared pause and stop flags.
		m_iSeekPosWhenPrepared = 0;
		m_isPaused = false;
		m_isStopped = false;
	}

	public void stopPlayback() {
		Alog.i(TAG, "stopPlayback");
		if (m_lAMMPPlayerMgr != 0) {
			Date curDate = new Date(System.currentTimeMillis());
			Alog.d(TAG, "stop start time=" + curDate.toString());
			// The native stop is only attempted when the state says PLAYING; close runs whenever a
			// manager exists.
			if ((m_PlayerState == ArcAMMPDef.AMMP_PLAYERS_PLAYING)
					&& (jr_AMMP_Player_Stop(m_lAMMPPlayerMgr) == 0)) {
				m_PlayerState = ArcAMMPDef.AMMP_PLAYERS_STOPPED;
			}
			jr_AMMP_Player_Close(m_lAMMPPlayerMgr);
			curDate = new Date(System.currentTimeMillis());
			Alog.d(TAG, "stop end time=" + curDate.toString());

			// Zero height makes the next "opened" or progress notification query the video size
			// again and recompute the display rectangle.
			m_iVideoHeight = 0;
			m_iVideoWidth = 0;
		}
	}

	/***
	 * 初始化视频源，并打开ArcMediaPlayer
	 */
	public void openMediaFile() {
		Alog.i(TAG, "openMediaFile m_uri:" + m_uri);
		if (m_uri != null && (m_SurfaceHolder != null)) {

			// 在播放视频之前先暂停其他正在播放音乐的应用程序
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			getContext().sendBroadcast(i);

			String strUrl;
			// With an existing manager, the previous source is closed and the same handle is
			// reused. Otherwise the JNI wrapper and manager are created and streaming and log
			// options are set once, before the surface and URL are applied.
			if (m_lAMMPPlayerMgr != 0) {
				jr_AMMP_Player_Close(m_lAMMPPlayerMgr);
				m_AMMPJNI.Native_AMMP_Player_SetSurface(m_lAMMPPlayerMgr,
						m_SurfaceHolder.getSurface(), 4);
				strUrl = m_uri.toString();
				if (strUrl.startsWith("file://")) {
					strUrl = strUrl.substring("file://".length());
				}
				// Cleared before opening so the coming "opened" notification runs onPrepared, not
				// just a size refresh.
				m_isPrepared = false;

				m_AMMPJNI.m_HttpInfo.strHttpUserAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 (.NET CLR 3.5.30729)";
				Alog.i(TAG, "User-Agent:" + m_AMMPJNI.m_HttpInfo.strHttpUserAgent);
				jr_AMMP_Player_Set_Http_Info(m_lAMMPPlayerMgr,
						m_AMMPJNI.m_HttpInfo);
				jr_AMMP_Player_SetTempFilePath(m_lAMMPPlayerMgr,
						Global.TEMP_PATH);
				// A nonzero result means the open failed. stopPlayback closes the handle and the
				// method returns before the play/pause button is updated.
				if (jr_AMMP_Player_Open(m_lAMMPPlayerMgr, strUrl) != 0) {
					Alog.e(TAG, "jr_AMMP_Player_Open uri:" + strUrl);
					stopPlayback();
					return;
				}
				if (m_VideoPlayer != null) {
					m_VideoPlayer.keepScreenOn(true);
				}
			} else {
				m_AMMPJNI = new ArcAMMPJNI(this);
				m_lAMMPPlayerMgr = jr_AMMP_Create(Global.PLAYER_INI_PATH);
				Alog.i(TAG, "jr_AMMP_Create End" + m_lAMMPPlayerMgr);
				// Fixed file type value set on the clip info before the streaming parameters are
				// applied.
				m_AMMPJNI.m_clipinfo.nFileType = 30;
				jr_AMMP_Player_SetStreamingParam(m_lAMMPPlayerMgr);
				jr_AMMP_Player_SetLogOptions(m_lAMMPPlayerMgr);

				m_AMMPJNI
						.Native_AMMP_Player_SetSurface(m_lAMMPPlayerMgr,
								m_SurfaceHolder.getSurface(), 4);
				strUrl = m_uri.toString();
				if (strUrl.startsWith("file://")) {
					strUrl = strUrl.substring("file://".length());
				}
				m_isPrepared = false;

				m_AMMPJNI.m_HttpInfo.strHttpUserAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 Firefox/3.6 (.NET CLR 3.5.30729)";
				Alog.i(TAG, "User-Agent:" + m_AMMPJNI.m_HttpInfo.strHttpUserAgent);
				jr_AMMP_Player_Set_Http_Info(m_lAMMPPlayerMgr,
						m_AMMPJNI.m_HttpInfo);
				jr_AMMP_Player_SetTempFilePath(m_lAMMPPlayerMgr,
						Global.TEMP_PATH);
				if (jr_AMMP_Player_Open(m_lAMMPPlayerMgr, strUrl) != 0) {
					Alog.e(TAG, "jr_AMMP_Player_Open uri:" + strUrl);
					stopPlayback();
					return;
				}
				if (m_VideoPlayer != null) {
					m_VideoPlayer.keepScreenOn(true);
				}
			}

			// Runs only after a successful open on either path, so the button reflects the new
			// state.
			if (m_VideoPlayer != null) {
				m_VideoPlayer.updatePlayPauseBtn();
			}
		}
	}

	/***
	 * 设置播放器回调监听
	 */
	public void setOnActivityCallBack(OnActivityCallBack activityCallBack) {
		Alog.i(TAG, "setOnGetSizeListener");
		m_ActivityCallBack = activityCallBack;
	}

	/***
	 * 播放指定位置的视频源
	 */
	public void playSegment(int iSegment) {
		// Only an index below the list size is acted on; the current source is stopped and closed
		// before the new URI is set and opened.
		if (m_VideoPlayer.m_playList != null) {
			if (iSegment < m_VideoPlayer.m_playList.size()) {
				Toast.makeText(
						m_VideoPlayer,
						Inst.Instance().mInstConfig.mApplication.getString(R.string.s_playnewsegment), Toast.LENGTH_LONG)
						.show();
				stop();
				close();
				m_uri = Uri.parse(m_VideoPlayer.m_playList.get(iSegment));
				setVideoURI(m_uri);
				openMediaFile();
			}
		}
	}

	/***
	 * 播放当前准备播放的下一个视频源
	 */
	public void playNext() {
		Alog.i(TAG, "playNext");
		if (m_VideoPlayer.m_playList != null
				&& m_VideoPlayer.m_playList.size() > 1) {
			// Moves forward only when the list has more than one entry and the current index is
			// not the last; the index is advanced before the source is replaced.
			if (m_VideoPlayer.m_iPlayList < m_VideoPlayer.m_playList.size() - 1) {
				Toast.makeText(
						m_VideoPlayer,
						Inst.Instance().mInstConfig.mApplication.getString(R.string.s_playnext), Toast.LENGTH_LONG)
						.show();
				m_VideoPlayer.m_iPlayList = m_VideoPlayer.m_iPlayList + 1;
				stop();
				close();
				m_uri = Uri.parse(m_VideoPlayer.m_playList
						.get(m_VideoPlayer.m_iPlayList));
				setVideoURI(m_uri);
				openMediaFile();
			}
		}
	}

	/***
	 * 播放当前准备播放的前一个视频源
	 */
	public void playPrevious() {
		Alog.i(TAG, "playPrevious");
		if (m_VideoPlayer.m_playList != null
				&& m_VideoPlayer.m_playList.size() > 1) {
			// Moves back only when the current index is above 0, mirroring playNext.
			if (m_VideoPlayer.m_iPlayList > 0) {
				Toast.makeText(
						m_VideoPlayer,
						Inst.Instance().mInstConfig.mApplication.getString(R.string.s_playprevious),
						Toast.LENGTH_LONG).show();
				m_VideoPlayer.m_iPlayList = m_VideoPlayer.m_iPlayList - 1;
				stop();
				close();
				m_uri = Uri.parse(m_VideoPlayer.m_playList
						.get(m_VideoPlayer.m_iPlayList));
				setVideoURI(m_uri);
				openMediaFile();
			}
		}
	}

	@Override
	public void play() {
		Alog.i(TAG, "play");

		// Requires a handle and a prepared clip. State and flags change only when the native call
		// returns 0, so a failed play leaves them as they were.
		if (m_lAMMPPlayerMgr != 0 && m_isPrepared
				&& (jr_AMMP_Player_Play(m_lAMMPPlayerMgr) == 0)) {
			if (m_VideoPlayer != null) {
				m_VideoPlayer.keepScreenOn(true);
			}

			m_PlayerState = ArcAMMPDef.AMMP_PLAYERS_PLAYING;
			m_isStopped = false;
			m_isPaused = false;
		}
	}

	@Override
	public void stop() {
		Alog.i(TAG, "stop");
		if (m_lAMMPPlayerMgr != 0) {
			Date curDate = new Date(System.currentTimeMillis());
			Alog.d(TAG, "stop start time=" + curDate.toString());
			// All resets happen only if the native stop returns 0. After a successful stop,
			// m_isPrepared is false, so play does nothing until a reopen brings a new "opened"
			// notification.
			if (jr_AMMP_Player_Stop(m_lAMMPPlayerMgr) == 0) {
				if (m_VideoPlayer != null) {
					m_VideoPlayer.keepScreenOn(false);
				}
				m_PlayerState = ArcAMMPDef.AMMP_PLAYERS_STOPPED;
				m_isStopped = true;
				m_isPaused = false;
				m_isPrepared = false;
				m_lAMMPCurrentTime = 0;
				if (m_VideoPlayer != null) {
					m_VideoPlayer.m_bIsPerpared = false;
					m_VideoPlayer.m_bBuffer100 = false;
					m_VideoPlayer.m_iBufferPercent = 0;
					m_VideoPlayer.setProgress();
					m_VideoPlayer.setSecondaryProgress();
				}
			}
			curDate = new Date(System.currentTimeMillis());
			Alog.d(TAG, "stop end time=" + curDate.toString());
		}
	}

	/**
	 * Releases the open source but keeps the manager handle, so openMediaFile can reopen on the
	 * same handle.
	 */
	private void close() {
		Alog.i(TAG, "close");
		if (m_lAMMPPlayerMgr != 0) {
			jr_AMMP_Player_Close(m_lAMMPPlayerMgr);
		}
	}

	@Override
	public void pause() {
		Alog.i(TAG, "pause");
		// Like play, the state changes only after a successful native call on a prepared clip.
		if (m_lAMMPPlayerMgr != 0 && m_isPrepared
				&& (jr_AMMP_Player_Pause(m_lAMMPPlayerMgr) == 0)) {
			if (m_VideoPlayer != null) {
				m_VideoPlayer.keepScreenOn(false);
			}
			m_PlayerState = ArcAMMPDef.AMMP_PLAYERS_PAUSED;
			m_isPaused = true;
		}
	}

	@Override
	public int getDuration() {
		// Returns 0 until the clip is prepared, so progress bars see no length before then.
		if (m_lAMMPPlayerMgr == 0 || !m_isPrepared) {
			return 0;
		}
		return m_iDuration;
	}

	@Override
	public int getCurrentPosition() {
		if (m_lAMMPPlayerMgr == 0 || !m_isPrepared) {
			return 0;
		}
		return m_lAMMPCurrentTime;
	}

	@Override
	public void seekTo(int msec) {
		// Skips small moves. Say the clip is 200000 ms: 3 percent is 6000 ms, and the last
		// accepted target was 50000. A request for 54000 moves only 2 percent, so it returns,
		// unless the position already sits at least 6000 ms past 54000. A jump to 60000 (5
		// percent) goes through.
		double dbDuration = m_iDuration;
		if (msec > m_iPreSeek) {
			double dbInterval = (msec - m_iPreSeek) / dbDuration;
			if (dbInterval < SEEK_THRESHOLD) {
				// An empty branch lets the seek go on: the playhead is well ahead of the target
				// even though the target is near the last one.
				if (m_lAMMPCurrentTime > msec
						&& ((m_lAMMPCurrentTime - msec) / dbDuration) >= SEEK_THRESHOLD) {

				} else {
					return;
				}
			}
		} else {
			double dbInterval = (m_iPreSeek - msec) / dbDuration;
			if (dbInterval < SEEK_THRESHOLD) {
				if (m_lAMMPCurrentTime > msec
						&& ((m_lAMMPCurrentTime - msec) / dbDuration) >= SEEK_THRESHOLD) {

				} else {
					return;
				}
			}
		}

		// The threshold baseline is updated even when the seek is only stored for later or skipped
		// by the buffer check below.
		m_iPreSeek = msec;
		Alog.i(TAG, String.format("start seekTo %d", msec));
		Date curDate = new Date(System.currentTimeMillis());
		Alog.d(TAG, "seek start time=" + curDate.toString());
		if (m_lAMMPPlayerMgr != 0 && m_isPrepared) {
			if (m_VideoPlayer.m_lUriType == VideoPlayer.VideoFileType.HTTP
					&& !m_VideoPlayer.m_bBuffer100) {
				// For HTTP sources not yet fully buffered, the target's percentage of the clip
				// must not exceed the downloaded percentage. With a 200000 ms clip, a seek to
				// 50000 needs 25 percent buffered; at 20 it returns without seeking. An unknown (zero)
				// duration skips this check.
				if (m_iDuration > 0 && m_VideoPlayer.m_iBufferPercent < (msec * 100 / m_iDuration)) {
					return;
				}
			}
			if (jr_AMMP_Player_Seek(m_lAMMPPlayerMgr, msec) == 0) {
				// The position is set at once so getCurrentPosition shows the target before the
				// next progress notification.
				m_lAMMPCurrentTime = msec;
				Alog.i(TAG, String.format("seekTo %d over.", msec));
			} else {
				Alog.e(TAG, String.format("seekTo %d failed!", msec));
			}
		} else {
			// Before preparation the target is stored, and onPrepared seeks to it.
			m_iSeekPosWhenPrepared = msec;
		}
		curDate = new Date(System.currentTimeMillis());
		Alog.d(TAG, "seek end time=" + curDate.toString());
	}

	@Override
	public boolean isPlaying() {
		if (m_lAMMPPlayerMgr == 0 || !m_isPrepared) {
			return false;
		} else {
			return m_PlayerState == ArcAMMPDef.AMMP_PLAYERS_PLAYING;
		}
	}

	@Override
	public boolean isPaused() {
		if (m_lAMMPPlayerMgr == 0 || !m_isPrepared) {
			return false;
		} else {
			return m_isPaused;
		}
	}

	@Override
	public boolean isStopped() {
		// An unprepared or missing player counts as stopped, unlike isPlaying and isPaused, which
		// report false.
		if (m_lAMMPPlayerMgr == 0 || !m_isPrepared) {
			return true;
		} else {
			return m_isStopped;
		}
	}

	/***
	 * 记录当前视频播放的位置，准备完成后跳转到该位置
	 */
	public void recordCurPlayingPos(int iposition) {
		Alog.i(TAG, "getBufferPercentage");
		// Zero or negative positions are ignored, so any earlier pending seek is kept.
		if (iposition > 0) {
			m_iSeekPosWhenPrepared = iposition;
		}
	}

	/***
	 * 获取视频文件的宽度
	 */
	public int getVideoWidth() {
		return m_iVideoWidth;
	}

	/***
	 * 获取视频文件的高度
	 */
	public int getVideoHeight() {
		return m_iVideoHeight;
	}

	/***
	 * 设置展示视频的大小
	 */
	public void SetDisplayRect() {
		Alog.e(TAG, "SetDisplayRect");
		int width = getVideoWidth();
		int height = getVideoHeight();
		Alog.i(TAG, String.format("width = %d,height = %d", width, height));
		int m_iSreenWidth = m_VideoPlayer.m_iScreemWidth_L;
		int m_iSreenHeight = m_VideoPlayer.m_iScreemHight_L;
		// Without a known video size, the screen's own size is used, so the picture fills the
		// screen.
		if (width <= 0 || height <= 0) {
			width = m_iSreenWidth;
			height = m_iSreenHeight;
		}
		int nWidth, nHeight;
		// Fits the video inside the screen and keeps its aspect ratio. Screen 1280x720, video
		// 640x480: 1280*480/640 = 960 > 720, so height is 720 and width is 640*720/480 = 960. For
		// a 1920x800 video the else branch gives 1280x533.
		if (m_iSreenWidth * height / width > m_iSreenHeight) {
			nHeight = m_iSreenHeight;
			nWidth = width * nHeight / height;
			if (nWidth > m_iSreenWidth) {
				nWidth = m_iSreenWidth;
				nHeight = height * nWidth / width;
			}
		} else {
			nWidth = m_iSreenWidth;
			nHeight = height * nWidth / width;
			if (nHeight > m_iSreenHeight) {
				nHeight = m_iSreenHeight;
				nWidth = width * nHeight / height;
			}
		}
		// Centres the fitted picture: 960x720 on 1280x720 gives x = 160, y = 0, so the clip
		// rectangle is 160,0 to 1120,720.
		int y = (m_iSreenHeight - nHeight) / 2;
		int x = (m_iSreenWidth - nWidth) / 2;
		Alog.i(TAG,
				String.format("Set DisplayRect:x = %d,y = %d;Width=%d, Hight=%d",
						x, y, nWidth, nHeight));
		if (m_lAMMPPlayerMgr != 0) {
			// The first rectangle is the whole screen, the second the centred clip area inside it.
			jr_AMMP_Player_SetDisplayRect(m_lAMMPPlayerMgr, 0, 0, m_iSreenWidth,
					m_iSreenHeight, x, y, x + nWidth, y + nHeight);
		}
	}

	/***
	 * 播放器播放状态消息回调函数，包括播放时长、当前进度、服务器缓存进度、播放错误信息
	 */
	@Override
	public int AMMP_Player_Notify(int lhPlayerMgr, int dwParam1, int dwParam2,
			int dwParam3, int dwParam4) {
		int res = 0;

		Alog.d(TAG, String.format(
				"playback dwParam1=%d, dwParam2=%d, dwParam3=%d, dwParam4=%d",
				dwParam1, dwParam2, dwParam3, dwParam4));

		// onError runs for every nonzero dwParam4 whatever the event. An extra EXCEPTION_ERROR is
		// sent only when onError does not handle the code and the event is 10.
		if ((dwParam4 != 0) && !onError(dwParam4)
				&& (10 == dwParam1)
				&& (m_ActivityCallBack != null)) {
			m_ActivityCallBack
					.onErrorAppeared(VideoPlayer.VideoPlayerError.EXCEPTION_ERROR);
		}

		switch (dwParam1) {
		case 2: // 播放进度更新
			m_lAMMPCurrentTime = dwParam2;
			// For HTTP sources not yet fully buffered, each progress event also reads the download
			// percent and passes it on as a buffering update.
			if (m_VideoPlayer != null
					&& m_VideoPlayer.m_lUriType == VideoPlayer.VideoFileType.HTTP
					&& !m_VideoPlayer.m_bBuffer100) {
				jr_AMMP_Player_Query_Http_Info(m_lAMMPPlayerMgr,
						m_AMMPJNI.m_HttpInfo);
				onBufferingUpdate(m_AMMPJNI.m_HttpInfo.nHttpDownloadPercent);
			}
			// The size is read on progress events as well as on open, because it may still be zero
			// when the "opened" event arrives.
			if (m_iVideoHeight == 0) {
				Alog.d(TAG, String.format(
						"AMMP_PLAYERS_OPENED_1:m_iVideoHeight= %d",
						m_iVideoHeight));
				jr_AMMP_Player_GetVideoInfo(m_lAMMPPlayerMgr,
						m_AMMPJNI.m_videoinfo);
				m_iVideoWidth = m_AMMPJNI.m_videoinfo.nPicWidth;
				m_iVideoHeight = m_AMMPJNI.m_videoinfo.nPicHeight;
				Alog.d(TAG, String.format(
						"AMMP_PLAYERS_OPENED_2:m_iVideoHeight= %d",
						m_iVideoHeight));
				if (m_iVideoHeight != 0) {
					SetDisplayRect();
				}
			}
			// Once progress arrives, the buffering indicator is hidden.
			if (m_VideoPlayer != null && m_VideoPlayer.m_bStreamBufUIVisible) {
				m_VideoPlayer.StreamBufferringUIVisible(false);
			}
			break;
		case 1: // 已打开
			if (m_iVideoHeight == 0) {
				Alog.d(TAG, String.format(
						"AMMP_PLAYERS_OPENED_1:m_iVideoHeight= %d",
						m_iVideoHeight));
				jr_AMMP_Player_GetVideoInfo(m_lAMMPPlayerMgr,
						m_AMMPJNI.m_videoinfo);
				m_iVideoWidth = m_AMMPJNI.m_videoinfo.nPicWidth;
				m_iVideoHeight = m_AMMPJNI.m_videoinfo.nPicHeight;
				Alog.d(TAG, String.format(
						"AMMP_PLAYERS_OPENED_2:m_iVideoHeight= %d",
						m_iVideoHeight));
				if (m_iVideoHeight != 0) {
					SetDisplayRect();
				}
			}
			// Only the first "opened" event after an open prepares the clip; repeated ones only
			// refresh the size.
			if (!m_isPrepared) {
				m_lAMMPCurrentTime = 0;
				m_iDuration = dwParam3;
				onPrepared();
			}
			break;
		case 4: // 开始缓冲
			if (m_VideoPlayer != null && !m_VideoPlayer.m_bStreamBufUIVisible) {
				m_VideoPlayer.StreamBufferringUIVisible(true);
			}
			break;
		case 3: // 已暂停
			m_PlayerState = ArcAMMPDef.AMMP_PLAYERS_PAUSED;
			m_isPaused = true;
			// VideoPlayer is used here before the null check below, so this event requires it to
			// be set.
			m_VideoPlayer.updatePlayPauseBtn();
			if (m_VideoPlayer != null
					&& m_VideoPlayer.m_lUriType == VideoPlayer.VideoFileType.HTTP
					&& !m_VideoPlayer.m_bBuffer100) {
				jr_AMMP_Player_Query_Http_Info(m_lAMMPPlayerMgr,
						m_AMMPJNI.m_HttpInfo);
				onBufferingUpdate(m_AMMPJNI.m_HttpInfo.nHttpDownloadPercent);
			}
			break;
		case 7: // 已停止
			// The raw event value is stored as the player state. isPlaying then reports false,
			// since it is not the PLAYING constant.
			m_PlayerState = 7;
			m_lAMMPCurrentTime = 0;
			m_iDuration = 0;
			if (m_VideoPlayer != null
					&& m_VideoPlayer.m_lUriType == VideoPlayer.VideoFileType.HTTP
					&& !m_VideoPlayer.m_bBuffer100) {
				jr_AMMP_Player_Query_Http_Info(m_lAMMPPlayerMgr,
						m_AMMPJNI.m_HttpInfo);
				onBufferingUpdate(m_AMMPJNI.m_HttpInfo.nHttpDownloadPercent);
			}
			break;
		case 6: // 播放完成
			m_bVideoCodecUnsupport = false;
			// Clears the app temp directory on a background thread; the single null argument is
			// not read.
			new DeleteFilesTask().execute(new Void[] { null });

			// Auto-advances while the playlist has more entries after the current index; on the
			// last entry, or with a single source, onCompletion reports the end or an error.
			if (!m_VideoPlayer.m_bFinished) {
				if (m_VideoPlayer.m_playList != null
						&& 1 < m_VideoPlayer.m_playList.size()
						&& m_VideoPlayer.m_iPlayList != m_VideoPlayer.m_playList
								.size() - 1) {
					playNext();
					m_VideoPlayer.updatePlayNextPreviousBtn();
				} else {
					onCompletion();
				}
			}
			break;
		default:
			break;
		}

		return res;
	}

	@Override
	public int AMMP_Player_Event_Notify(int dwNotifyID, int dwParam1,
			int dwParam2) {
		// This second callback of the interface takes no action and returns 0.
		return 0;
	}

	/***
	 * 删除临时文件线程处理类
	 */
	private class DeleteFilesTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... urls) {
			AndroidUtil.resetAppTempDir();
			return 1;
		}
	}

	/***
	 * 播放器封装的接口
	 */
	private long jr_AMMP_Create(String strConfigPath) {
		// Each jr_ wrapper passes its arguments straight to m_AMMPJNI and returns the native
		// result; 0 counts as success at every call site that checks it.
		return m_AMMPJNI.Native_AMMP_Player_Create(strConfigPath);
	}

	private int jr_AMMP_Destroy(long lPlayerMgr) {
		return m_AMMPJNI.Native_AMMP_Player_Destroy(lPlayerMgr);
	}

	private int jr_AMMP_Player_Open(long lPlayerMgr, String strURL) {
		return m_AMMPJNI.Native_AMMP_Player_Open(lPlayerMgr, strURL);
	}

	private int jr_AMMP_Player_Stop(long lPlayerMgr) {
		return m_AMMPJNI.Native_AMMP_Player_Stop(lPlayerMgr);
	}

	private int jr_AMMP_Player_Close(long lPlayerMgr) {
		return m_AMMPJNI.Native_AMMP_Player_Close(lPlayerMgr);
	}

	private int jr_AMMP_Player_Play(long lPlayerMgr) {
		return m_AMMPJNI.Native_AMMP_Player_Play(lPlayerMgr);
	}

	private int jr_AMMP_Player_Pause(long lPlayerMgr) {
		return m_AMMPJNI.Native_AMMP_Player_Pause(lPlayerMgr);
	}

	private int jr_AMMP_Player_SetDisplayRect(long lPlayerMgr, int nSreenLeft,
			int nSreenTop, int nSreenRight, int nSreenBottom, int nClipLeft,
			int nClipTop, int nClipRight, int nClipBottom) {
		return m_AMMPJNI.Native_AMMP_Player_SetDisplayRect(lPlayerMgr,
				nSreenLeft, nSreenTop, nSreenRight, nSreenBottom, nClipLeft,
				nClipTop, nClipRight, nClipBottom);
	}

	/**
	 * Passes a show flag for the display through to the native player.
	 */
	private int jr_AMMP_Player_ShowDisplay(long lPlayerMgr, int nIsShow) {
		return m_AMMPJNI.Native_AMMP_Player_ShowDisplay(lPlayerMgr, nIsShow);
	}

	@SuppressWarnings("unused")
	private int jr_AMMP_Player_GetClipInfo(long lhPlayerMgr,
			Object ammpClipInfo) {
		// Logs the handle and info object before the native call.
		Log.e("StreamingPlayer", "jr_AMMP_Player_GetClipInfo 1,status:"
				+ lhPlayerMgr);
		Log.e("StreamingPlayer", "jr_AMMP_Player_GetClipInfo 1,status:"
				+ ammpClipInfo);
		return m_AMMPJNI.Native_AMMP_Player_GetClipInfo(lhPlayerMgr,
				ammpClipInfo);
	}

	@SuppressWarnings("unused")
	private int jr_AMMP_Player_GetAudioInfo(long lhPlayerMgr,
			Object ammpAudioInfo) {
		return m_AMMPJNI
				.Native_AMMP_Player_GetAudioInfo(lhPlayerMgr, ammpAudioInfo);
	}

	/**
	 * Fills the given info object; the callers read nPicWidth and nPicHeight from m_videoinfo
	 * after this call.
	 */
	private int jr_AMMP_Player_GetVideoInfo(long lhPlayerMgr,
			Object ammpVideoInfo) {
		return m_AMMPJNI
				.Native_AMMP_Player_GetVideoInfo(lhPlayerMgr, ammpVideoInfo);
	}

	/**
	 * Refreshes the given HTTP info object; callers then read nHttpDownloadPercent from it.
	 */
	private int jr_AMMP_Player_Query_Http_Info(long lhPlayerMgr,
			Object ammpHttpInfo) {
		return m_AMMPJNI.Native_AMMP_Player_Query_Http_Info(lhPlayerMgr,
				ammpHttpInfo);
	}

	private int jr_AMMP_Player_Set_Http_Info(long lhPlayerMgr,
			Object ammpHttpInfo) {
		return m_AMMPJNI.Native_AMMP_Player_Set_Http_Info(lhPlayerMgr,
				ammpHttpInfo);
	}

	private int jr_AMMP_Player_Seek(long lhPlayerMgr, int nSeekTime) {
		return m_AMMPJNI.Native_AMMP_Player_Seek(lhPlayerMgr, nSeekTime);
	}

	private int jr_AMMP_Player_SetTempFilePath(long lhPlayerMgr,
			String tempfilepath) {
		return m_AMMPJNI.Native_AMMP_Player_SetTempFilePath(lhPlayerMgr,
				tempfilepath);
	}

	private void jr_AMMP_Player_SetStreamingParam(long lhPlayerMgr) {
		// Fixed streaming settings are written into the wrapper's shared parameter object and sent
		// in one native call. Nothing is sent if that object is null.
		if (m_AMMPJNI.m_AMMPStreamingParam != null) {
			m_AMMPJNI.m_AMMPStreamingParam.nBandwidth = 384;
			m_AMMPJNI.m_AMMPStreamingParam.nConnectTimeout = 30;
			m_AMMPJNI.m_AMMPStreamingParam.nLeastTime = 1;
			m_AMMPJNI.m_AMMPStreamingParam.nMostTime = 15;
			m_AMMPJNI.m_AMMPStreamingParam.nPlayTime = 1;
			m_AMMPJNI.m_AMMPStreamingParam.nProxyPort = 0;
			m_AMMPJNI.m_AMMPStreamingParam.nRTPDataTimeOut = 30;
			m_AMMPJNI.m_AMMPStreamingParam.nRTPRangeFrom = 6091;
			m_AMMPJNI.m_AMMPStreamingParam.nRTPRangeTo = 32121;
			m_AMMPJNI.m_AMMPStreamingParam.nRTSPRequestTimeout = 60;
			m_AMMPJNI.m_AMMPStreamingParam.nSendExPacket = 0;
			m_AMMPJNI.m_AMMPStreamingParam.nSendRTCPInterval = 60;
			m_AMMPJNI.m_AMMPStreamingParam.nTransportType = 0;
			m_AMMPJNI.m_AMMPStreamingParam.strProxyIP = " ";
			m_AMMPJNI.m_AMMPStreamingParam.strUAProf = "ArcSoft Streaming Player2.0";
			m_AMMPJNI.Native_AMMP_Player_SetStreamingParam(lhPlayerMgr,
					m_AMMPJNI.m_AMMPStreamingParam);
		}
	}

	public int jr_AMMP_Player_SetLogOptions(long lhPlayerMgr) {
		int nValue = 0;
		// Returns 0 without calling the library if no log options object exists; otherwise it
		// returns the native result.
		if (m_AMMPJNI.m_AMMPLogOptions != null) {
			// 关闭播放器与流媒体日志
			m_AMMPJNI.m_AMMPLogOptions.strLogLocation = "/sdcard/";
			m_AMMPJNI.m_AMMPLogOptions.nStreamingLog = 0;
			m_AMMPJNI.m_AMMPLogOptions.nPlayerLog = 0;
			nValue = m_AMMPJNI.Native_AMMP_Player_SetLogOptions(lhPlayerMgr,
					m_AMMPJNI.m_AMMPLogOptions);
		}
		return nValue;
	}

	/**
	 * Three kinds of source: local file, HTTP and RTSP stream.
	 */
	enum VideoFileType {
		NORMAL, // 本地视频
		HTTP, // http协议视频
		RTSP, // rtsp流视频源
	}

}
