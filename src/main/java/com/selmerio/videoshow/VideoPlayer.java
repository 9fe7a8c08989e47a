package com.selmerio.videoshow;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selmerio.videoshow.config.Inst;
import com.selmerio.videoshow.consts.AndroidUtil;
import com.selmerio.videoshow.consts.Global;
import com.selmerio.videoshow.content.VideoNode;
import com.selmerio.videoshow.engine.AppEngine;
import com.selmerio.videoshow.engine.InBoxVideoManager;
import com.selmerio.videoshow.engine.MsgPump;
import com.selmerio.videoshow.engine.MyVideoManager;
import com.selmerio.videoshow.engine.OnlineVideoManager;
import com.selmerio.videoshow.interfaces.IMsg;
import com.selmerio.videoshow.interfaces.IMsgCallback;
import com.selmerio.videoshow.interfaces.ITask;
import com.selmerio.videoshow.log.Alog;
import com.selmerio.videoshow.sns.SNSManager;
import com.selmerio.videoshow.sns.VideoInfo;

import java.util.ArrayList;
import java.util.Date;

public class VideoPlayer extends ExtendActivitys.Normal implements OnActivityCallBack,  
	View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, IMsgCallback {
	private static final String TAG = Alog
			.registerMod("VideoBox-VideoPlayer");

	/**
	 * What codes for mHandler. SETTING_ACCOUNT_FOR_DOWNLOAD below shares the value 1 with
	 * HIDE_LAN_CTRL_BAR but is only used as an activity request code, so the two never meet.
	 */
	private static final int HIDE_LAN_CTRL_BAR = 1;
	private static final int REFRESH_PROGRESS_BAR = 2;
	private static final int SET_TITLE_FOCUS = 3;
	private static final int SETTING_ACCOUNT_FOR_DOWNLOAD = 1;

	private static final String SPLIT = "\\[=\\]";
	/**
	 * Period in milliseconds of the SET_TITLE_FOCUS loop, which hands focus back to the title
	 * view.
	 */
	private final static int m_iSetTitleFocusFreq = 3000;
	/**
	 * Seek bar range: progress is kept in thousandths of the duration, so position 30000 ms of
	 * 120000 ms shows as 250.
	 */
	private final int m_iProgressMax = 1000;

	private String m_strVideoTitle = "Title";
	private int m_iPageNum = 0;
	private int m_iPosition = 0;
	/**
	 * Duration taken from the VideoNode. For inbox videos it is still 0 until onPreparedPlayback
	 * copies the player's duration into it and into the node.
	 */
	private long m_iServerDuration = 0;
	private String m_strBuffering = "                 ";
	/**
	 * Milliseconds the control bars stay visible after an interaction before HIDE_LAN_CTRL_BAR
	 * hides them.
	 */
	private int m_iShowStatusBarTime = 5000;
	/**
	 * Set only when the landscape dimensions computed in onCreate are exactly 480 by 320.
	 */
	private boolean m_bHVGA = false;
	private String m_strDEFAULT_VIDEO_TIME = "00:00:00";
	
	private Uri m_uri = null;
	/**
	 * Segment URLs split from a node's play URI by AndroidUtil.getVideoSourceList. m_durationList
	 * holds one label per segment for the playlist dialog, and m_iPlayList is the index of the
	 * segment now playing.
	 */
	public ArrayList<String> m_playList = new ArrayList<String>();
	public ArrayList<String> m_durationList = new ArrayList<String>();
	public int m_iPlayList = 0;
	public VideoFileType m_lUriType = VideoFileType.HTTP;
	/**
	 * m_bBuffer100 is reset on every buffering callback and set again only when exactly 100 is
	 * reported. m_iBufferPercent keeps the last reported percent for HTTP sources.
	 */
	public boolean m_bBuffer100 = false;
	public int m_iBufferPercent = 0;

	private VideoView m_videoView = null;
	/**
	 * Whether the top and bottom bars are visible; setProgress only writes the bar and time texts
	 * while this is true.
	 */
	private boolean m_isLanCtrlBarShowing = true;
	/**
	 * m_bProgressTouched marks a user drag in progress. m_bDragging turns true on the first
	 * touch-driven change, and setProgress then returns early so the refresh loop does not move
	 * the thumb under the finger.
	 */
	private boolean m_bDragging = false;
	private boolean m_bProgressTouched = false;
	private boolean m_isErrorOccured = false;
	private int m_iCurOrientation = 0;
	/**
	 * Tracks whether m_StorageStateReceiver is registered so that onDestroy unregisters it only
	 * once. Being static, it is shared by every instance of this activity.
	 */
	private static boolean m_bDoStoreageReg = false;
	private Animation m_rlAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);

	private ImageButton m_imgBtnPlayPause = null;
	private ImageButton m_imgBtnShare = null;
	private ImageButton m_imgBtnDownload = null;
	private ImageButton m_ResumeButton = null;
	private ImageButton m_PlayNext = null;
	private ImageButton m_PlayPrevious = null;
	private TextView m_TextView = null;
	private ProgressBar m_ProgressBar = null;
	private TextView m_tvDuration = null;
	private TextView m_tvCurrentTime = null;

	/**
	 * Last HTTP playback position seen while still buffering. When the position moves,
	 * m_bHadStarted is set and the loading spinner may later be hidden once playback stops.
	 */
	private long m_iPrePositon = 0;
	private boolean m_bHadStarted = false;
	public boolean m_bStreamBufUIVisible = false;
	public boolean m_bIsPerpared = false;
	public boolean m_bFinished = false;
	public boolean m_bNeedGetVideoSource = false;
	protected String mstrMsgCallbackKey = null;
	/**
	 * Landscape screen size used for fitting the video. onCreate fills the width from the screen
	 * height and the height from the screen width.
	 */
	public int m_iScreemHight_L = 0;
	public int m_iScreemWidth_L = 0;

	private boolean m_bStartFromMainUI = false;

	boolean m_bActivityPause = false;
	boolean m_bShowPlaylist = false;

	/**
	 * Whether the VideoView was already paused when the activity was paused.
	 */
	boolean m_bPausedBeforeAcivityPause = false;

	@Override
	public void onSetVideoViewLayout() {
		Alog.d(TAG, "SetVideoViewLayout");

		m_iCurOrientation = getResources().getConfiguration().orientation;
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) m_videoView
				.getLayoutParams();
		int width = m_videoView.getVideoWidth();
		int height = m_videoView.getVideoHeight();
		Alog.i(
				TAG,
				String.format(
						"width = %d,height = %d;m_iScreemWidth_L=%d, m_iScreemHight_L=%d",
						width, height, m_iScreemWidth_L, m_iScreemHight_L));
		int iScreenWidth = m_iScreemWidth_L;
		int iScreenHeight = m_iScreemHight_L;

		// An unknown video size (0 or negative) falls back to the screen size, which avoids
		// dividing by zero and simply fills the screen.
		if (width <= 0 || height <= 0) {
			width = m_iScreemWidth_L;
			height = m_iScreemHight_L;
		}

		int fitinHeight, fitinWidth;
		// Integer arithmetic: this checks whether scaling to the full screen width would overflow
		// the screen height. The inner checks clamp the other side again if rounding pushes it
		// past the screen.
		if (iScreenWidth * height / width > iScreenHeight) {
			fitinHeight = iScreenHeight;
			fitinWidth = iScreenHeight * width / height;
			if (fitinWidth > iScreenWidth) {
				fitinWidth = iScreenWidth;
				fitinHeight = iScreenWidth * height / width;
			}
		} else {
			fitinWidth = iScreenWidth;
			fitinHeight = iScreenWidth * height / width;
			if (fitinHeight > iScreenHeight) {
				fitinHeight = iScreenHeight;
				fitinWidth = iScreenHeight * width / height;
			}
		}

		lp.y = (iScreenHeight - fitinHeight) / 2;
		lp.x = (iScreenWidth - fitinWidth) / 2;
		lp.height = fitinHeight;
		lp.width = fitinWidth;
		Alog.i(
				TAG,
				String.format(
						"Set Surface:x = %d,y = %d;Width=%d, Hight=%d",
						lp.x, lp.y, fitinWidth, fitinHeight));
		m_videoView.setLayoutParams(lp);
	}

	@Override
	public void onCompletePlayback() {
		Alog.d(TAG, "OnCompletePlayback");
		if (mHandler != null) {
			mHandler.removeMessages(REFRESH_PROGRESS_BAR);
		}
		if (m_tvCurrentTime != null) {
			m_tvCurrentTime.setText(m_strDEFAULT_VIDEO_TIME);
		}
		finish();
	}

	@Override
	public void onBufferingback(int percent) {
		Alog.i(TAG, "OnBufferingback:" + percent);
		updatePlayPauseBtn();
		m_bBuffer100 = false;
		if (m_lUriType == VideoFileType.HTTP) {
			m_iBufferPercent = percent;
			m_ProgressBar
					.setSecondaryProgress(percent * m_iProgressMax / 100);
			if (!m_videoView.isPlaying()) {
				setProgress();
			}
		}
		// Only a report of exactly 100 marks the stream fully buffered, restarts the refresh loop
		// and lets setProgress hide the spinner.
		if (100 == percent) {
			m_bBuffer100 = true;

			if (mHandler != null) {
				mHandler.sendEmptyMessage(REFRESH_PROGRESS_BAR);
			}
			updatePlayPauseBtn();
		}
	}

	@Override
	public void onFinishPlayback() {
		Alog.i(TAG, "OnCompletePlayback");
		m_ProgressBar.setEnabled(false);
		finish();
	}

	@Override
	public void onPreparedPlayback() {
		Alog.i(TAG, "OnPreparedPlayback");
		m_bIsPerpared = true;
		updatePlayPauseBtn();
		// Inbox nodes may carry no duration, so the player's value is written back through
		// InBoxVideoManager.update for later listings.
		if (m_iPageNum == Global.VideoPageNumber.InboxPage && 0 == m_iServerDuration) {
			m_iServerDuration = m_videoView.getDuration();
			VideoNode node = InBoxVideoManager.Instance().getNode(m_iPosition);
			if (node != null) {
				node.mlDuration = m_iServerDuration;
				InBoxVideoManager.Instance().update(m_iPosition, node);
			}
		}
		if (mHandler != null) {
			mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
			mHandler.sendEmptyMessage(REFRESH_PROGRESS_BAR);
		}
		m_ProgressBar.setEnabled(true);
		hideLandscapeCtrlBar(false);
		setProgress();
	}

	@Override
	public void onErrorAppeared(VideoPlayerError error) {
		Alog.i(TAG, "OnErrorAppeared");
		if (error == VideoPlayerError.EXCEPTION_ERROR) {
			m_isErrorOccured = true;
			showWarningDlg(
					getString(R.string.str_videoplayer_cannot_play_title),
					getString(R.string.str_videoplayer_cannot_play_content));
		} else if (error == VideoPlayerError.NETWORK_ERROR) {
			m_isErrorOccured = true;
			showWarningDlg(getString(R.string.app_name),
					getString(R.string.str_network_error));
		} else if (error == VideoPlayerError.STORAGE_UNENOUGH_ERROR) {
			m_isErrorOccured = true;
			showWarningDlg(getString(R.string.app_name),
					getString(R.string.str_storage_unenough_for_buffer));
		} else if (error == VideoPlayerError.STREAMING_TIMEOUT_ERROR) {
			m_isErrorOccured = true;
			showWarningDlg(getString(R.string.app_name),
					getString(R.string.str_streaming_timeout));
		} else if (error == VideoPlayerError.UNSUPPORT_FILE_ERROR) {
			m_isErrorOccured = true;
			showWarningDlg(getString(R.string.app_name),
					getString(R.string.str_unsupport_file));
		} else if (error == VideoPlayerError.GETVIDEOSOURCE_ERROR) {
			m_isErrorOccured = true;
			showWarningDlg(getString(R.string.app_name),
					getString(R.string.str_getvideosource_failed));
		} else if (error == VideoPlayerError.STREAMING_SERVER_ERROR) {
			m_isErrorOccured = true;
			showWarningDlg(getString(R.string.app_name),
					getString(R.string.str_streaming_server_error));
		}
	}

	/**
	 * The dialog cannot be cancelled, so the only way out is OK, which dismisses it and finishes
	 * the player.
	 */
	private void showWarningDlg(String strTitle, String strContent) {
		new AlertDialog.Builder(VideoPlayer.this)
				.setCancelable(false)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(strTitle)
				.setMessage(strContent)
				.setPositiveButton(R.string.str_ok,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								finish();
							}
						}).create().show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.but_play_pausel:
			Alog.i(TAG, "Pause onClick");
			doPauseResume();
			break;
		case R.id.btn_share:
			Alog.i(TAG, "share onClick");
			break;
		case R.id.btn_download:
			Alog.i(TAG, "upload onClick");
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the segment labels as a single-choice list with the current segment checked, pausing
	 * playback while the dialog is open. Choosing another index calls playSegment. Choosing the
	 * same one resumes, or opens the file if it was never prepared. Cancelling resumes.
	 */
	private void showPlayList() {
		int size = m_durationList.size();
		CharSequence[] duration = new String[size];

		for (int i = 0; i < size; i++) {
			duration[i] = m_durationList.get(i);
		}

		AlertDialog AlertPlaylist = new AlertDialog.Builder(VideoPlayer.this)
				.setSingleChoiceItems(duration, m_iPlayList,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								m_bShowPlaylist = false;
								if (whichButton != m_iPlayList) {
									m_iPlayList = whichButton;
									m_videoView.playSegment(m_iPlayList);
								} else {
									if (m_bIsPerpared) {
										m_videoView.play();
									} else {
										m_videoView.openMediaFile();
									}
									updatePlayPauseBtn();
								}
								dialog.cancel();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						m_bShowPlaylist = false;
						m_videoView.play();
						updatePlayPauseBtn();
					}
				}).create();

		// Keeps the dialog window full-screen as well, so the status bar does not reappear over
		// the player.
		AlertPlaylist.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AlertPlaylist.show();
		m_bShowPlaylist = true;
		m_videoView.pause();
		updatePlayNextPreviousBtn();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        int icID = -1;
        switch(v.getId()){
       case R.id.resumebutton:
    	   if(event.getAction() == MotionEvent.ACTION_UP){
    		   doPauseResume();
    	   }else if(event.getAction() == MotionEvent.ACTION_DOWN){
    		   m_ResumeButton.setImageResource(R.drawable.resume_down);
    	   }
    	   break;
       case R.id.btn_previous:
    	   if(event.getAction() == MotionEvent.ACTION_DOWN){
        	   icID = R.drawable.play_previous_push;
           }else if(MotionEvent.ACTION_UP == event.getAction()){
        	   icID = R.drawable.play_previous_normal;
        	   if(m_videoView != null){
        		   m_videoView.playPrevious();
        		   updatePlayNextPreviousBtn();
        	   }
           }
           if(-1 != icID){
           	m_PlayPrevious.setImageResource(icID);
           }
           break;
       // The "next" button opens the segment list rather than stepping to the next segment.
       case R.id.btn_next:
           if(event.getAction() == MotionEvent.ACTION_DOWN){
        	   icID = R.drawable.play_list_light;
           }else if(MotionEvent.ACTION_UP == event.getAction()){
        	   icID = R.drawable.play_list_normal;
        	   if(m_videoView != null){
        		   showPlayList();
        	   }
           }
           if(-1 != icID){
           	m_PlayNext.setImageResource(icID);
           }
           break;
       // The pressed image follows the current state (pause while playing, play otherwise). Every
       // event on this button restarts the auto-hide countdown.
       case R.id.but_play_pausel:
           if(event.getAction() == MotionEvent.ACTION_DOWN){
        	   // pressed image
        	   if (m_videoView.isPlaying()) {
        		   icID = R.drawable.btn_pause_down;
        	   } else {
        		   icID = R.drawable.btn_play_down;
        	   }
			   if(-1 != icID){
				   m_imgBtnPlayPause.setImageResource(icID);
			   }
           }else if(MotionEvent.ACTION_UP == event.getAction()){
        	   doPauseResume();
           }
           if(mHandler != null){
        		mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
            	mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
           }
           break;
       case R.id.btn_share:
           if(event.getAction() == MotionEvent.ACTION_DOWN){
        	   icID = R.drawable.ic_share_light;
           }else if(MotionEvent.ACTION_UP == event.getAction()){
        	   icID = R.drawable.ic_share;
        	   Doshare();
           }
           if(mHandler != null){
        		mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
            	mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
           }
           if(-1 != icID){
           	m_imgBtnShare.setImageResource(icID);
           }
           break;
       // The download state is worked out again on each event. With no download task the state is
       // idle. A task whose node has a non-empty mstrVidOnServer counts as downloading, and any
       // other task as waiting. On release, downloading cancels the task and idle starts a
       // download, while waiting ignores the tap.
       case R.id.btn_download:
       		DownloadStatus ds = DownloadStatus.DOWNLOAD_STATUS_IDLE;
       		VideoNode node = OnlineVideoManager.Instance().getNode(m_iPosition);
       		ITask task = null;
       		if (node != null) {
       			task = OnlineVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), ITask.TASK_TYPE.DOWNLOAD);
       			if (task != null) {//waiting or downloading
       				VideoNode TaskNode = task.getVideoNode();
       				if (TaskNode.mstrVidOnServer != null && TaskNode.mstrVidOnServer.length() > 0) {// downloading
       					ds = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;
           			} else {// waiting
           				ds = DownloadStatus.DOWNLOAD_STATUS_WAITING;
           			}
       			}
       		}

       		ImageButton iv = (ImageButton)v;
       		if(event.getAction() == MotionEvent.ACTION_DOWN){
       			if (DownloadStatus.DOWNLOAD_STATUS_IDLE == ds) {
       				iv.setImageResource(R.drawable.btn_vp_download_pressed);
       			}else if(DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING == ds){
       				iv.setImageResource(R.drawable.btn_vp_cancel_pressed);
       			}
       		}else if(MotionEvent.ACTION_UP == event.getAction()){
       			if (DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING == ds) {
       				OnlineVideoManager.Instance().cancelTask(task);
       				iv.setImageResource(R.drawable.btn_vp_download_normal);
       			}else if(DownloadStatus.DOWNLOAD_STATUS_IDLE == ds) {
       				download(m_iPosition);
       			}
       		}
       		if(mHandler != null){
       			mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
       			mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
       		}
       		break;
       default:
    	   break;
       }
       return event.getAction() == MotionEvent.ACTION_DOWN;
	}

  @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTING_ACCOUNT_FOR_DOWNLOAD && resultCode == RESULT_OK) {
            if (Inst.Instance().mInstConfig.mbLogin) {
                download(m_iPosition);
            } else {
                Alog.e(TAG, "failed to login to download");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns -1 and shows a prompt when there is no SD card. When not logged in it also returns
	 * -1 but launches the account screen, whose result comes back through onActivityResult.
	 * Otherwise it returns 0, even when no node exists at that position.
	 */
	private int download(int position) {
		Alog.i(TAG, "download"+position);
		int iReturnValue = -1;
        if (!Inst.Instance().mInstConfig.mbSdcardAvailable) {
            new android.app.AlertDialog.Builder(VideoPlayer.this)
                    .setTitle(R.string.str_dialog_warning_title)
                    .setMessage(R.string.str_insert_sdcard)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                }
                            }).show();
            iReturnValue = -1;
        } else if (!Inst.Instance().mInstConfig.mbLogin) {
            Intent intent = new Intent(this, SettingAccount.class);
            startActivityForResult(intent, SETTING_ACCOUNT_FOR_DOWNLOAD);
            iReturnValue = -1;
        } else {
            final VideoNode node = OnlineVideoManager.Instance().getNode(position);
            if (node != null) {
                // Works on a copy so the listed node keeps its fields. mstrReceiveFrom is set to a
                // site label only when the node has a remote page URI, and stays empty otherwise.
                VideoNode downloadNode = new VideoNode(node);
                downloadNode.mstrReceiveFrom = "";
                if (node.mstrRemotePageUri != null) {
                	if (node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_YOUTUBE)) {
                		downloadNode.mstrReceiveFrom = "Youtube";
					} else if (node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_VIMEO)) {
                        downloadNode.mstrReceiveFrom = "Vimeo";
					} else if (node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_YOUKU)) {
						downloadNode.mstrReceiveFrom = "Youku";
					} else if (node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_KU6)) {
						downloadNode.mstrReceiveFrom = "Ku6";
					} else if (node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_SOHU)) {
						downloadNode.mstrReceiveFrom = "Sohu";
					} else if (node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_SINA)) {
						downloadNode.mstrReceiveFrom = "Sina";
					} else if (node.mstrSdiOnServer.equals(Global.SDI_ON_SERVER_TUDOU)) {
						downloadNode.mstrReceiveFrom = "Tudou";
					}
                }
                // A positive result from doubleDownloadCheck means the page was downloaded before,
                // so the user is asked before queueing it again.
                if (InBoxVideoManager.Instance().doubleDownloadCheck(node.mstrRemotePageUri) > 0) {
                	doubleDownloadNotification(downloadNode);
                } else {
                	OnlineVideoManager.Instance().download(downloadNode);
                }
            }

            iReturnValue = 0;
        }
        return iReturnValue;
	}

	/**
	 * OK queues the copied node. Cancel only resets the download button image that was left in its
	 * pressed state.
	 */
	private void doubleDownloadNotification(final VideoNode node) {
		new android.app.AlertDialog.Builder(VideoPlayer.this)
				.setTitle(getText(R.string.str_dialog_warning_title))
				.setMessage(R.string.str_double_download_check)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								OnlineVideoManager.Instance().download(node);
							}
						})
				.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								m_imgBtnDownload
										.setImageResource(R.drawable.btn_vp_download_normal);
							}
						}).show();
	}

	private void Dopublish() {
        Alog.i(TAG, "m_uri:" + m_uri.toString());
        String strfullpath = m_uri.toString().substring("file://".length());
        Uri uri = getMediaFileUriByUri(strfullpath);
        if (null == uri) {
        	Alog.e(TAG, "uploadUri is null!");
        	return;
        }
        /* 构造intent */
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("video/*"); /* 类型 */
        intent.putExtra(Intent.EXTRA_STREAM, uri); /* 需分享的内容 */
        Alog.i(TAG, "Dopublish uri:" + uri.toString());
        Inst.Instance().mInstConfig.mTopContext.startActivity(Intent.createChooser(intent, getString(R.string.str_publish_video)));
	}

	/**
	 * Sends the share to the manager that owns the current page. Any other page number does
	 * nothing.
	 */
	private void Doshare() {
		if (m_iPageNum == Global.VideoPageNumber.MyVideoPage) {
			AndroidUtil.share(VideoPlayer.this, MyVideoManager.Instance(), m_iPosition, m_iPageNum);
		}else if (m_iPageNum == Global.VideoPageNumber.OnlinePage) {
			AndroidUtil.share(VideoPlayer.this, OnlineVideoManager.Instance(), m_iPosition, m_iPageNum);
		}else if (m_iPageNum == Global.VideoPageNumber.InboxPage) {
			AndroidUtil.share(VideoPlayer.this, InBoxVideoManager.Instance(), m_iPosition, m_iPageNum);
		}
	}

	/**
	 * Matches the path exactly against the DATA column of external video and takes the first row.
	 * It returns null when the cursor is null or empty, and closes the cursor on both paths.
	 */
	private Uri getMediaFileUriByUri(String strFullPath) {
		/* 根据video的完整native路径,到Media库找其对应的id,再转换成uri形式返回 */
		ContentResolver cr = Inst.Instance().mInstConfig.mApplication
				.getContentResolver();
		String vpath[] = { strFullPath };
		String filter = MediaStore.Video.Media.DATA + "=?";
		Cursor specCursor = cr.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, filter,
				vpath, null);
		Uri uri = null;
		if (null != specCursor && specCursor.getCount() > 0) {
			specCursor.moveToFirst();
			uri = getUriFromCursor(specCursor);
			specCursor.close();
		} else {
			if (null != specCursor) {
				specCursor.close();
			}
		}
		return uri;
	}

	/**
	 * The Images _ID constant is the shared "_id" base column, so it also indexes video rows. The
	 * id is appended to the external video content URI.
	 */
	private static Uri getUriFromCursor(Cursor mediaCursor) {
		int idColumn = mediaCursor
				.getColumnIndex(MediaStore.Images.ImageColumns._ID);
		long videoId = mediaCursor.getLong(idColumn);
		return ContentUris.withAppendedId(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		Alog.i(TAG, "onStartTrackingTouch");
		m_bProgressTouched = true;
		if (mHandler != null) {
			mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
			hideLandscapeCtrlBar(false);
		}
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromtouch) {
		Alog.i(TAG, "onProgressChanged,fromtouch:" + fromtouch);
		if (m_videoView == null) {
			return;
		}

		if (m_videoView.isStopped()) {
			setProgress();
		} else if (fromtouch) {
			if (m_bProgressTouched) {
				m_bDragging = true;
			}
			long lSeekToTime = m_videoView.getDuration() / m_iProgressMax
					* progress;
			m_videoView.seekTo((int) lSeekToTime);
			if (m_tvCurrentTime != null) {
				m_tvCurrentTime.setText(stringForTime((int) lSeekToTime));
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		Alog.i(TAG, "onStopTrackingTouch");
		if (mHandler != null) {
			if (m_bProgressTouched) {
				m_bDragging = false;
				m_bProgressTouched = false;
			}

			mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
			hideLandscapeCtrlBar(false);
			mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
			setProgress();
			updatePlayPauseBtn();
		}
	}

	/**
	 * Runs on the main thread. HIDE_LAN_CTRL_BAR is skipped while the codec-unsupported image is
	 * shown, so the bars stay visible over it.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_LAN_CTRL_BAR:
				if ((m_videoView == null || !m_videoView.m_bVideoCodecUnsupport)) {
					hideLandscapeCtrlBar(true);
				}
				break;
			// Reschedules itself to land just after the next whole second of playback. Position
			// 12340 gives a delay of 1000-340 = 660 ms, while 12700 gives 300, which is raised to
			// the 500 ms minimum. The loop stops once finished or after an error.
			case REFRESH_PROGRESS_BAR: {
				int pos = setProgress();
				removeMessages(REFRESH_PROGRESS_BAR);
				if (!m_bFinished && !m_isErrorOccured) {
					pos = 1000 - (pos % 1000);
					if (pos < 500) {
						pos = 500;
					}
					sendEmptyMessageDelayed(REFRESH_PROGRESS_BAR, pos);
				}
			}
				break;
			case SET_TITLE_FOCUS: {
				// give the title view focus again periodically
				m_TextView.requestFocus();
				removeMessages(SET_TITLE_FOCUS);
				sendEmptyMessageDelayed(SET_TITLE_FOCUS,
						m_iSetTitleFocusFreq);
			}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		m_iScreemWidth_L = AndroidUtil.GetScreenHeight();
		m_iScreemHight_L = AndroidUtil.GetScreenWidth();
		if (m_iScreemWidth_L == 480 && m_iScreemHight_L == 320) {
			m_bHVGA = true;
		}
		Alog.i(TAG, String.format(
				"onCreate:m_iScreemWidth_L =%d,m_iScreemHight_L =%d",
				m_iScreemWidth_L, m_iScreemHight_L));
		if (0 == m_iScreemWidth_L || 0 == m_iScreemHight_L) {
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			m_iScreemWidth_L = display.getWidth();
			m_iScreemHight_L = display.getHeight();
			Alog.e(TAG, String.format(
					"m_iScreemWidth_L = %d,m_iScreemHight_L = %d",
					m_iScreemWidth_L, m_iScreemHight_L));
		}
		mVideoRunnable = null;
		// Any runnable left from an earlier start is dropped before the new source is resolved.
		super.onCreate(icicle);

		Intent intent = getIntent();
		if (intent == null) {
			Alog.i(TAG, "intent is null!");
			finish();
			return;
		}
		// Only ACTION_VIEW intents with a data URI are played. Anything else closes the activity
		// at once.
		if (intent.getAction().compareTo(Intent.ACTION_VIEW) != 0) {
			Alog.i(TAG, "Intent.ACTION is not ACTION_VIEW!");
			finish();
			return;
		}
		m_uri = intent.getData();
		if (m_uri == null) {
			Alog.i(TAG, "m_uri is null!");
			finish();
			return;
		}
		m_strVideoTitle = intent
				.getStringExtra("com.selmerio.videoshow.videotitle");
		m_iPageNum = intent.getIntExtra(
				"com.selmerio.videoshow.pagenumber", 0);
		m_iPosition = intent.getIntExtra("com.selmerio.videoshow.position",
				0);
		Configuration c = getResources().getConfiguration();
		m_iCurOrientation = c.orientation;
		// Window features must be requested before setContentView, which is why the full-screen
		// and no-title setup comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.videoplayer);

		// A message pump is created if none exists, so registerMsgCallback can deliver the
		// TYPE_GETVIDEOSOURCE replies handled in onMsg.
		if (AppEngine.mMsgPump == null) {
			Alog.e(TAG, "AppEngine.mMsgPump is null");
			AppEngine.mMsgPump = MsgPump.createMsgPump("Android");
		}
		mstrMsgCallbackKey = AppEngine.mMsgPump.registerMsgCallback(this);

		m_videoView = (VideoView) findViewById(R.id.surface);
		m_videoView.setVideoPlayer(this);
		m_videoView.setVideoURI(m_uri);
		resetControlBar();

		String sUrl = m_uri.toString();
		if (!sUrl.startsWith("file://", 0)) {
			m_lUriType = VideoFileType.HTTP;
			if (!m_bStreamBufUIVisible) {
				StreamBufferringUIVisible(true);
			}
		} else {
			m_lUriType = VideoFileType.NORMAL;
		}

		if (VideoFileType.HTTP == m_lUriType) {
			if (m_iPageNum == Global.VideoPageNumber.OnlinePage) {
				VideoNode node = OnlineVideoManager.Instance().getNode(
						m_iPosition);
				if (node != null) {
					m_iServerDuration = node.mlDuration;
					// Online node without a play URI: an empty URI is set, the source is
					// requested, and VideoRunnable is posted as a timeout after
					// MAX_WAIT_FOR_GETVIEOSOURCE. If onMsg gets the source first, it reposts the
					// runnable immediately.
					if (node.mstrRemotePlayUri != null
							&& node.mstrRemotePlayUri.length() > 0) {
						m_uri = Uri.parse(node.mstrRemotePlayUri);
						m_videoView.setVideoURI(m_uri);
					} else {
						m_uri = Uri.parse("");
						SNSManager.Instance().getVideoSource(
								node.mstrRemotePageUri, node.mstrSdiOnServer,
								Global.MAX_PRIORITY);
						m_bNeedGetVideoSource = true;
						Alog.e(TAG, "Need GetVideoSource!!!");
						mVideoRunnable = new VideoRunnable(m_iPosition);
						mVideoHandler.removeCallbacks(mVideoRunnable);
						mVideoHandler.postDelayed(mVideoRunnable,
								Global.MAX_WAIT_FOR_GETVIEOSOURCE);
					}
				}
			} else if (m_iPageNum == Global.VideoPageNumber.InboxPage) {
				VideoNode node = InBoxVideoManager.Instance().getNode(
						m_iPosition);
				if (node != null) {
					m_iServerDuration = node.mlDuration;
					if (node.mstrRemotePlayUri != null
							&& node.mstrRemotePlayUri.length() > 0) {
						// A play URI may hold several segment URLs. With more than one, the first
						// duration entry is the whole video and is dropped when the list has more
						// than two entries, leaving one per segment for the playlist button.
						m_playList = AndroidUtil
								.getVideoSourceList(node.mstrRemotePlayUri);
						if (m_playList.size() > 1) {
							m_uri = Uri.parse(m_playList.get(m_iPlayList));
							m_durationList = AndroidUtil
									.getVideoDurationList(node.mstrMultiDuration);
							if (m_durationList.size() > 2) {
								// Delete whole video duration
								m_durationList.remove(0);
								convertDurations();
								m_PlayNext.setVisibility(View.VISIBLE);
							}
						} else {
							m_uri = Uri.parse(node.mstrRemotePlayUri);
						}
						m_videoView.setVideoURI(m_uri);
					} else {
						// As for an online video: an empty m_uri makes the 40 s timeout report
						// an error.
						m_uri = Uri.parse("");
						SNSManager.Instance().getVideoSource(
								node.mstrRemotePageUri, node.mstrSdiOnServer,
								Global.MAX_PRIORITY);
						m_bNeedGetVideoSource = true;
						Alog.e(TAG, "Need GetVideoSource!!!");
						mVideoRunnable = new VideoRunnable(m_iPosition);
						mVideoHandler.removeCallbacks(mVideoRunnable);
						mVideoHandler.postDelayed(mVideoRunnable,
								Global.MAX_WAIT_FOR_GETVIEOSOURCE);
					}
				}
			}
		} else {
			// Local files go through the same segment split, but their durations always come from
			// the inbox node at this position.
			m_playList = AndroidUtil.getVideoSourceList(sUrl);
			if (m_playList.size() > 1) {
				m_uri = Uri.parse(m_playList.get(m_iPlayList));
				VideoNode node = InBoxVideoManager.Instance().getNode(
						m_iPosition);
				m_durationList = AndroidUtil.getVideoDurationList(node.mstrMultiDuration);
				if (m_durationList.size() > 2) {
					// Delete whole video duration
					m_durationList.remove(0);
					convertDurations();
					m_PlayNext.setVisibility(View.VISIBLE);
				}
			} else {
				m_uri = Uri.parse(sUrl);
			}
			m_videoView.setVideoURI(m_uri);
		}

		updatePlayPauseBtn();
		m_videoView.setOnActivityCallBack(this);

		// Players started outside the app's pages hide share and download. Online videos show the
		// download button with its current task state.
		if (m_iPageNum == Global.VideoPageNumber.NotVideoBox) {
			m_imgBtnShare.setVisibility(View.INVISIBLE);
			m_imgBtnDownload.setVisibility(View.INVISIBLE);
		} else if (m_iPageNum == Global.VideoPageNumber.OnlinePage) {
            m_imgBtnDownload.setVisibility(View.VISIBLE);
            // first time, show downloading status
            setDownloadStatusBtn();
		}

		m_videoView.requestFocus();
		mHandler.sendEmptyMessageDelayed(SET_TITLE_FOCUS,
				m_iSetTitleFocusFreq);

		// Watches storage events so playback can stop when the card goes away.
		// addDataScheme("file") is needed because these broadcasts carry file: data URIs, which a
		// filter without a scheme would not match.
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		intentFilter.addDataScheme("file");
		registerReceiver(m_StorageStateReceiver, intentFilter);
		m_bDoStoreageReg = true;

	}

    /**
     * Worked out from the download task, in setDownloadStatusBtn and in onTouch, to choose both
     * the button image and what a tap does.
     */
    protected enum DownloadStatus {
        DOWNLOAD_STATUS_IDLE, // no task yet, video can be added to the download queue
        DOWNLOAD_STATUS_WAITING, // task queued but not downloading yet
        DOWNLOAD_STATUS_DOWNLOADING; // video is downloading
    }

    /**
     * Same task lookup as in onTouch, used only to pick the resting image: cancel while
     * downloading, pressed while waiting, normal when idle. It always returns true.
     */
    private boolean setDownloadStatusBtn() {
        DownloadStatus ds = DownloadStatus.DOWNLOAD_STATUS_IDLE;
        VideoNode node = OnlineVideoManager.Instance().getNode(m_iPosition);
        ITask task = null;
        if (node != null) {
            task = OnlineVideoManager.Instance().getTask(AndroidUtil.getTaskMapKey(node.miId), ITask.TASK_TYPE.DOWNLOAD);
            if (task != null) {// waiting or downloading
                VideoNode TaskNode = task.getVideoNode();
                if (TaskNode.mstrVidOnServer != null
                        && TaskNode.mstrVidOnServer.length() > 0) {// downloading
                    ds = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;
                } else {// waiting
                    ds = DownloadStatus.DOWNLOAD_STATUS_WAITING;
                }
            }
        }
        if (null != m_imgBtnDownload) {
            if (DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING == ds) {
                m_imgBtnDownload.setImageResource(R.drawable.btn_vp_cancel_normal);
            } else if (DownloadStatus.DOWNLOAD_STATUS_WAITING == ds) {
                m_imgBtnDownload.setImageResource(R.drawable.btn_vp_download_pressed);
            } else if (DownloadStatus.DOWNLOAD_STATUS_IDLE == ds) {
                m_imgBtnDownload.setImageResource(R.drawable.btn_vp_download_normal);
            }
        }
        return true;
    }

	/**
	 * The old orientation is checked before the new one is stored. Leaving landscape asks for the
	 * bars to hide, which only takes effect while playing; otherwise they are just marked as
	 * showing.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Alog.i(TAG, "onConfigurationChanged");

		if (Configuration.ORIENTATION_LANDSCAPE == m_iCurOrientation) {
			hideLandscapeCtrlBar(true);
		} else {
			m_isLanCtrlBarShowing = true;
		}

		m_iCurOrientation = newConfig.orientation;
		// Views are looked up again and their listeners reattached, then the text, button and
		// progress state are rebuilt.
		resetControlBar();
		updatePlayPauseBtn();
		setProgress();
		if (mHandler != null) {
			mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
			mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
		}

		// The secondary progress is restored to full for a fully buffered stream and cleared for
		// local files. A partly buffered stream keeps whatever value it had.
		if (m_lUriType == VideoFileType.HTTP) {
			if (m_bBuffer100) {
				m_ProgressBar.setSecondaryProgress(m_iProgressMax);
			}
		} else {
			m_ProgressBar.setSecondaryProgress(0);
		}

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Binds every control view, attaches this activity as touch and seek listener, and sets the
	 * bar range to 1000. It is called from both onCreate and onConfigurationChanged.
	 */
	private void resetControlBar() {
		Alog.i(TAG, "initMediaPlayer");
		m_imgBtnPlayPause = (ImageButton) findViewById(R.id.but_play_pausel);
		m_PlayNext = (ImageButton) findViewById(R.id.btn_next);
		m_PlayPrevious = (ImageButton) findViewById(R.id.btn_previous);
		m_imgBtnShare = (ImageButton) findViewById(R.id.btn_share);
		m_imgBtnDownload = (ImageButton) findViewById(R.id.btn_download);
		m_ProgressBar = (ProgressBar) findViewById(R.id.progressBarl);
		m_tvDuration = (TextView) findViewById(R.id.timel);
		m_tvCurrentTime = (TextView) findViewById(R.id.time_currentl);
		m_ResumeButton = (ImageButton) findViewById(R.id.resumebutton);
		m_TextView = (TextView) findViewById(R.id.tv_title);
		m_TextView.setText(m_strVideoTitle);
		m_imgBtnPlayPause.setOnTouchListener(this);
		m_PlayNext.setOnTouchListener(this);
		m_imgBtnShare.setOnTouchListener(this);
		m_PlayPrevious.setOnTouchListener(this);
		m_imgBtnDownload.setOnTouchListener(this);
		m_ResumeButton.setOnTouchListener(this);

		if (m_ProgressBar != null) {
			if (m_ProgressBar instanceof SeekBar) {
				SeekBar seeker = (SeekBar) m_ProgressBar;
				seeker.setOnSeekBarChangeListener(this);
			}
			m_ProgressBar.setMax(m_iProgressMax);
		}
	}

	/**
	 * Does nothing before preparation. Pausing stops the refresh and auto-hide loops so the bars
	 * stay up, and playing starts both again.
	 */
	private void doPauseResume() {
		Alog.i(TAG, "doPauseResume");
		if (!m_bIsPerpared) {
			return;
		}
		if (m_videoView.isPlaying()) {
			Alog.i(TAG, "doPause");
			m_videoView.pause();
			mHandler.removeMessages(REFRESH_PROGRESS_BAR);
			mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
		} else {
			Alog.i(TAG, "doStart");
			m_videoView.play();
			mHandler.sendEmptyMessage(REFRESH_PROGRESS_BAR);
			mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
		}
		updatePlayPauseBtn();
	}

	/**
	 * Resets the bar and time text to zero after stopping, so the UI matches a stopped player.
	 */
	private void doStop() {
		Alog.i(TAG, "doStop");
		m_ProgressBar.setEnabled(false);
		m_videoView.stop();
		mHandler.removeMessages(REFRESH_PROGRESS_BAR);
		updatePlayPauseBtn();
		if (m_ProgressBar != null) {
			m_ProgressBar.setProgress(0);
			m_ProgressBar.setSecondaryProgress(0);
			if (m_videoView != null && m_tvCurrentTime != null) {
				m_tvCurrentTime.setText(m_strDEFAULT_VIDEO_TIME);
			}
		}
	}

	/**
	 * When the VideoView has flagged its codec as unsupported, it shows the app image and keeps
	 * the bars visible.
	 */
	void updateVideoCodecUnsupportUI() {
		if (m_videoView.m_bVideoCodecUnsupport) {
			ImageView iv = (ImageView) findViewById(R.id.AppImageView);
			iv.setVisibility(View.VISIBLE);
			hideLandscapeCtrlBar(false);
		}
	}

	public void updatePlayNextPreviousBtn() {
	}

	/**
	 * While playing, the resume overlay is hidden and the pause icon shown. When not playing, a
	 * prepared player shows the resume overlay and drops the spinner, while an unprepared one
	 * shows the spinner.
	 */
	public void updatePlayPauseBtn() {
		Alog.i(TAG, "updatePausePlay");
		if (m_imgBtnPlayPause != null) {
			int icID;
			if(m_videoView != null && m_videoView.isPlaying()){
				m_ResumeButton.setVisibility(View.INVISIBLE);
				icID = R.drawable.btn_pause;
			} else {
				m_ResumeButton.setImageResource(R.drawable.resume);
				if (m_bIsPerpared) {
					m_ResumeButton.setVisibility(View.VISIBLE);
					if (m_bStreamBufUIVisible) {
						StreamBufferringUIVisible(false);
					}
					
				} else {
					m_ResumeButton.setVisibility(View.INVISIBLE);
					if (!m_bStreamBufUIVisible) {
						StreamBufferringUIVisible(true);
					}
				}
				icID = R.drawable.btn_play;
			}
			m_imgBtnPlayPause.setImageResource(icID);
		}
	}

	/**
	 * Records the spinner state so that callers can check m_bStreamBufUIVisible before toggling it
	 * again.
	 */
	public void StreamBufferringUIVisible(boolean bVisibile) {
		Alog.i(TAG, "StreamBufferringUIVisible");
		m_bStreamBufUIVisible = bVisibile;
        if (bVisibile) {
            Alog.i(TAG, "Visibile");
            findViewById(R.id.LoadingProgressBar).setVisibility(View.VISIBLE);
        } else {
            Alog.i(TAG, "InVisibile");
            findViewById(R.id.LoadingProgressBar).setVisibility(View.INVISIBLE);
		}
	}

	public int setSecondaryProgress() {
		m_ProgressBar.setSecondaryProgress(m_iBufferPercent);
		return m_iBufferPercent;
	}

	/**
	 * Returns the playback position in ms, which the refresh loop uses to align its next tick, or
	 * 0 while dragging or after an error. For streams it also decides when to hide the spinner.
	 */
	public int setProgress() {
		if (m_videoView == null || m_bDragging || m_isErrorOccured) {
			return 0;
		}
		long duration = m_videoView.getDuration();
		long position = m_videoView.getCurrentPosition();
		if (m_lUriType == VideoFileType.HTTP) {
            if (m_videoView.isPlaying()){
                // Until the stream reports 100% buffered, a moving position is taken as proof that
                // playback has really started.
                if (!m_bBuffer100) {
                	if (m_iPrePositon != position) {
						m_bHadStarted = true;
						m_iPrePositon = position;
					}
                } else if (m_bStreamBufUIVisible) {
                	StreamBufferringUIVisible(false);
                }
            } else if (m_bHadStarted && m_bStreamBufUIVisible) {
            	StreamBufferringUIVisible(false);
			}
		}

		if (m_isLanCtrlBarShowing) {
			if (m_ProgressBar != null) {
				if (duration > 0) {
					// Position 45000 ms of 180000 ms sets the bar to 250. The 1000L keeps the
					// product in long arithmetic.
					long pos = 1000L * position / duration;
					m_ProgressBar.setProgress((int) pos);
				} else {
					m_ProgressBar.setProgress(0);
				}
			}
			if (m_tvDuration != null) {
				m_tvDuration.setText(stringForTime(duration));
			}
			if (m_tvCurrentTime != null) {
				m_tvCurrentTime.setText(stringForTime(position));
			}
		}

		return (int) position;
	}

	/**
	 * Formats milliseconds as hh:mm:ss, dropping the remainder below a second. For example,
	 * 3725000 ms is 3725 s, which gives 01:02:05.
	 */
	private String stringForTime(long timeMs) {
		int totalSeconds = (int) (timeMs / 1000);
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);

	}

	/**
	 * m_bFinished stops any queued refresh from rescheduling, and playback is stopped before the
	 * activity closes.
	 */
	public void finish() {
		Alog.i(TAG, "finish");
		m_bFinished = true;
		if (mHandler != null) {
			mHandler.removeMessages(REFRESH_PROGRESS_BAR);
		}
		if (m_videoView != null) {
			m_videoView.stopPlayback();
		}

		super.finish();
	}

	/**
	 * Only used in landscape. While playing, a tap inside the bottom or top bar bounds (raw
	 * coordinates against the views' edges) keeps the bars and restarts their timer. A tap
	 * elsewhere toggles them. When not playing, the bars are forced visible and the auto-hide is
	 * cancelled.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (mHandler == null) {
			return false;
		}
		if (Configuration.ORIENTATION_LANDSCAPE == m_iCurOrientation) {
			if (m_videoView.isPlaying()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (event.getRawX() >= findViewById(R.id.bottomview).getLeft()
							&& event.getRawX() <= findViewById(R.id.bottomview).getRight()
							&& event.getRawY() <= findViewById(R.id.bottomview).getBottom()
							&& event.getRawY() >= findViewById(R.id.bottomview).getTop()
						|| event.getRawX() >= findViewById(R.id.topbar).getLeft()
							&& event.getRawX() <= findViewById(R.id.topbar).getRight()
							&& event.getRawY() <= findViewById(R.id.topbar).getBottom()
							&& event.getRawY() >= findViewById(R.id.topbar).getTop()) {

						mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
						hideLandscapeCtrlBar(false);
						mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
					} else if (m_isLanCtrlBarShowing) {
						if (m_videoView == null
								|| !m_videoView.m_bVideoCodecUnsupport) {
							hideLandscapeCtrlBar(true);
						}
					} else {
						mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
						hideLandscapeCtrlBar(false);
						mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
					}
				}
			} else {
				mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
				if (!m_isLanCtrlBarShowing) {
					hideLandscapeCtrlBar(false);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Saves whether the view was already paused, then pauses playback and stops the refresh loop
	 * while in the background.
	 */
	protected void onPause() {
		Alog.i(TAG, "onPause");
		m_bActivityPause = true;
		m_bPausedBeforeAcivityPause = m_videoView.m_isPaused;
		if (m_videoView != null && m_uri != null) {
			if (m_videoView.isPlaying()) {
				m_videoView.pause();
			}
		}
		if (mHandler != null) {
			mHandler.removeMessages(REFRESH_PROGRESS_BAR);
		}
		super.onPause();
	}

	/**
	 * Clears m_bFinished so the refresh loop can run again, shows the bars with a fresh auto-hide
	 * timer, and refreshes the download button in case a task changed meanwhile.
	 */
	protected void onResume() {
		Alog.i(TAG, "onResume");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_bActivityPause = false;
		m_bFinished = false;
		if (mHandler != null) {
			mHandler.removeMessages(REFRESH_PROGRESS_BAR);
			mHandler.sendEmptyMessage(REFRESH_PROGRESS_BAR);
			mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
			hideLandscapeCtrlBar(false);
			mHandler.sendEmptyMessageDelayed(HIDE_LAN_CTRL_BAR, m_iShowStatusBarTime);
		}

        setDownloadStatusBtn();
		super.onResume();
	}

	/**
	 * The bars hide only when asked and the video is playing, so a paused video always keeps them.
	 * Showing them restarts the refresh and title-focus loops.
	 */
	private void hideLandscapeCtrlBar(boolean bHide) {
		Alog.i(TAG, "hideLandscapeCtrlBar");

		View mView = findViewById(R.id.bottomview);
		if (mView == null) {
			return;
		}
		m_isLanCtrlBarShowing = !(bHide && m_videoView.isPlaying());
		if (!m_isLanCtrlBarShowing) {
			mView.setVisibility(View.GONE);
			findViewById(R.id.topview).setVisibility(View.INVISIBLE);
		} else {
			setProgress();
			mView.setVisibility(View.VISIBLE);
			findViewById(R.id.topview).setVisibility(View.VISIBLE);
			if (mHandler != null) {
				mHandler.removeMessages(REFRESH_PROGRESS_BAR);
				mHandler.sendEmptyMessage(REFRESH_PROGRESS_BAR);
				mHandler.removeMessages(SET_TITLE_FOCUS);
				mHandler.sendEmptyMessageDelayed(SET_TITLE_FOCUS, m_iSetTitleFocusFreq);
			}
		}

	}

	/**
	 * Sets or clears FLAG_KEEP_SCREEN_ON on this activity's window.
	 */
	public void keepScreenOn(boolean bOn) {
		if (bOn) {
			getWindow()
					.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Teardown order: stop a playing video and release the view, unregister the message callback
	 * and storage receiver, cancel the source timeout, then clear all mHandler messages and null
	 * it. Code that checks mHandler != null then skips its work.
	 */
	protected void onDestroy() {
		Alog.e(TAG, "onDestroy");

		Date curDate = new Date(System.currentTimeMillis());
		String str = curDate.toString();
		Alog.d(TAG, "start onDestroy=" + str);

		if (m_videoView != null && m_videoView.isPlaying()) {
			doStop();
		}
		if (m_videoView != null) {
			m_videoView.uninitVideoView();
			m_videoView = null;
		}

		if (mstrMsgCallbackKey != null) {
			AppEngine.mMsgPump.unregisterMsgCallback(mstrMsgCallbackKey);
			mstrMsgCallbackKey = null;
		}
		if (m_bDoStoreageReg) {
			unregisterReceiver(m_StorageStateReceiver);
			m_bDoStoreageReg = false;
		}
		if (mVideoHandler != null) {
			mVideoHandler.removeCallbacks(mVideoRunnable);
			mVideoHandler = null;
		}
		mVideoRunnable = null;
		if (mHandler != null) {
			mHandler.removeMessages(REFRESH_PROGRESS_BAR);
			mHandler.removeMessages(HIDE_LAN_CTRL_BAR);
			mHandler.removeMessages(SET_TITLE_FOCUS);
			mHandler = null;
		}
		super.onDestroy();

		Date curDate1 = new Date(System.currentTimeMillis());
		String str1 = curDate1.toString();
		Alog.d(TAG, "stop onDestroy=" + str1);
	}

	/**
	 * Rewrites m_durationList in place, turning per-segment seconds into labels with a running
	 * time span and the segment's ordinal. Entries [30, 45] give spans 0 to 30 s and 31 to 75 s.
	 * An entry that is not a number makes Integer.valueOf throw NumberFormatException.
	 */
	private void convertDurations() {
		ArrayList<String> tempList = m_durationList;
		int iDuration = 0;
		String strDurationEnd, strDurationStart;
		strDurationEnd = strDurationStart = "00:00";

		for (int i = 0; i < tempList.size(); i++) {
			iDuration += Integer.valueOf(tempList.get(i));
			strDurationEnd = Global.StringFromTime(iDuration * 1000);
			m_durationList.set(i, new StringBuilder().append(strDurationStart)
					.append("-").append(strDurationEnd).append("        ")
					.append(getString(R.string.str_the)).append(" ")
					.append(valueOfSegment(i + 1))
					.append(getString(R.string.str_segment)).toString());
			strDurationStart = Global.StringFromTime((iDuration + 1) * 1000);
		}
	}

	@Override
	public void onMsg(IMsg msg) {
		if (msg.getTye() == IMsg.TYPE.TYPE_GETVIDEOSOURCE && mVideoRunnable != null) {
			Alog.d(TAG, "videosource Type:" + msg.getTye() + ",HPare="
					+ msg.getHPara());
			VideoNode node = null;
			if (m_iPageNum == Global.VideoPageNumber.InboxPage) {
				node = InBoxVideoManager.Instance().getNode(mVideoRunnable.miPos);
			} else if (m_iPageNum == Global.VideoPageNumber.OnlinePage) {
				node = OnlineVideoManager.Instance().getNode(mVideoRunnable.miPos);
			}
			if (node == null || node.mstrRemotePageUri == null) {
				return;
			}
			VideoInfo info = (VideoInfo) msg.getData();
			if (info == null
					|| node.mstrRemotePageUri.compareTo(info.muri) != 0) {
				Alog.i(TAG, "RemotePageUri:"
						+ node.mstrRemotePageUri);
				return;
			}
			Alog.i(TAG, "page: " + info.muri);
			Alog.i(TAG, "play: " + info.mvideosource);
			Alog.i(TAG, "stat: " + info.mstatus);
			Alog.i(TAG, "duration:" + info.mmultiDuration);
			Alog.i(TAG, "site:" + info.msdi);

			if (msg.getHPara() != 0) {
				mVideoHandler.removeCallbacks(mVideoRunnable);
				onErrorAppeared(VideoPlayerError.GETVIDEOSOURCE_ERROR);
			} else {
				if (0 == info.mstatus.compareTo("0")
						&& node.mstrRemotePageUri.contains("vimeo")) {
					showWarningDlg(
							getString(R.string.str_videoplayer_cannot_play_title),
							getString(R.string.str_not_moblie_video_format));
					mVideoHandler.removeCallbacks(mVideoRunnable);
				} else {
					node.mstrRemotePlayUri = info.mvideosource;
					m_bNeedGetVideoSource = false;
					m_playList = AndroidUtil.getVideoSourceList(node.mstrRemotePlayUri);
					if (m_playList.size() > 1) {
						m_uri = Uri.parse(m_playList.get(m_iPlayList));
						m_durationList = AndroidUtil.getVideoDurationList(info.mmultiDuration);
						if (m_durationList.size() > 2) {
							// Delete whole video duration
							m_durationList.remove(0);
							convertDurations();
							m_PlayNext.setVisibility(View.VISIBLE);
						}
					} else {
						m_uri = Uri.parse(node.mstrRemotePlayUri);
					}
					m_videoView.setVideoURI(m_uri);
					mVideoHandler.removeCallbacks(mVideoRunnable);
					mVideoHandler.post(mVideoRunnable);
				}
			}
			// Clearing the field makes later replies no-ops. The posted runnable still runs,
			// because the handler holds its own reference.
			mVideoRunnable = null;
		} else if (msg.getTye() == IMsg.TYPE.TYPE_ADDITEM) {
			m_imgBtnDownload.setImageResource(R.drawable.btn_vp_cancel_normal);
		}
	}

	enum VideoFileType {
		NORMAL, HTTP
	}

	/**
	 * Serves both as the source-lookup timeout and as the opener posted by onMsg. It opens the
	 * media when a URI has been set, and otherwise raises EXCEPTION_ERROR, whose dialog closes the
	 * player.
	 */
	private final class VideoRunnable implements Runnable {
		public int miPos;

		VideoRunnable(int position) {
			miPos = position;
		}

		public void run() {
			if (m_uri.toString() != null && m_uri.toString().length() > 0) {
				if (m_videoView != null) {
					m_videoView.openMediaFile();
				}
			} else {
				onErrorAppeared(VideoPlayerError.EXCEPTION_ERROR);
			}
			mVideoRunnable = null;
		}
	}

	enum VideoPlayerError {
		EXCEPTION_ERROR,
		STORAGE_UNENOUGH_ERROR,
		UNSUPPORT_FILE_ERROR,
		NETWORK_ERROR,
		STREAMING_TIMEOUT_ERROR,
		STREAMING_SERVER_ERROR,
		VIDEOCODEC_UNSUPPORT_ERROR,
		AUDIOCODEC_UNSUPPORT_ERROR,
		GETVIDEOSOURCE_ERROR
	}

	/**
	 * Created on the activity's thread, so VideoRunnable runs there and can touch the views.
	 */
	private Handler mVideoHandler = new Handler();
	VideoRunnable mVideoRunnable;

	/**
	 * Maps a 1-based segment number to its localized ordinal word. Outside 1..60 it returns null,
	 * which StringBuilder in convertDurations appends as the text "null".
	 */
	private String valueOfSegment(int iSegment) {
		String str = null;
		switch (iSegment) {
		case 1:
			str = getString(R.string.str_first);
			break;
		case 2:
			str = getString(R.string.str_second);
			break;
		case 3:
			str = getString(R.string.str_third);
			break;
		case 4:
			str = getString(R.string.str_fourth);
			break;
		case 5:
			str = getString(R.string.str_fifth);
			break;
		case 6:
			str = getString(R.string.str_sixth);
			break;
		case 7:
			str = getString(R.string.str_seventh);
			break;
		case 8:
			str = getString(R.string.str_eighth);
			break;
		case 9:
			str = getString(R.string.str_ninth);
			break;
		case 10:
			str = getString(R.string.str_tenth);
			break;
		case 11:
			str = getString(R.string.str_eleventh);
			break;
		case 12:
			str = getString(R.string.str_twelfth);
			break;
		case 13:
			str = getString(R.string.str_thirteenth);
			break;
		case 14:
			str = getString(R.string.str_fourteenth);
			break;
		case 15:
			str = getString(R.string.str_fifteenth);
			break;
		case 16:
			str = getString(R.string.str_sixteenth);
			break;
		case 17:
			str = getString(R.string.str_seventeenth);
			break;
		case 18:
			str = getString(R.string.str_eighteenth);
			break;
		case 19:
			str = getString(R.string.str_nineteenth);
			break;
		case 20:
			str = getString(R.string.str_20th);
			break;
		case 21:
			str = getString(R.string.str_21st);
			break;
		case 22:
			str = getString(R.string.str_22nd);
			break;
		case 23:
			str = getString(R.string.str_23rd);
			break;
		case 24:
			str = getString(R.string.str_24th);
			break;
		case 25:
			str = getString(R.string.str_25th);
			break;
		case 26:
			str = getString(R.string.str_26th);
			break;
		case 27:
			str = getString(R.string.str_27th);
			break;
		case 28:
			str = getString(R.string.str_28th);
			break;
		case 29:
			str = getString(R.string.str_29th);
			break;
		case 30:
			str = getString(R.string.str_30th);
			break;
		case 31:
			str = getString(R.string.str_31st);
			break;
		case 32:
			str = getString(R.string.str_32nd);
			break;
		case 33:
			str = getString(R.string.str_33rd);
			break;
		case 34:
			str = getString(R.string.str_34th);
			break;
		case 35:
			str = getString(R.string.str_35th);
			break;
		case 36:
			str = getString(R.string.str_36th);
			break;
		case 37:
			str = getString(R.string.str_37th);
			break;
		case 38:
			str = getString(R.string.str_38th);
			break;
		case 39:
			str = getString(R.string.str_39th);
			break;
		case 40:
			str = getString(R.string.str_40th);
			break;
		case 41:
			str = getString(R.string.str_41st);
			break;
		case 42:
			str = getString(R.string.str_42nd);
			break;
		case 43:
			str = getString(R.string.str_43rd);
			break;
		case 44:
			str = getString(R.string.str_44th);
			break;
		case 45:
			str = getString(R.string.str_45th);
			break;
		case 46:
			str = getString(R.string.str_46th);
			break;
		case 47:
			str = getString(R.string.str_47th);
			break;
		case 48:
			str = getString(R.string.str_48th);
			break;
		case 49:
			str = getString(R.string.str_49th);
			break;
		case 50:
			str = getString(R.string.str_50th);
			break;
		case 51:
			str = getString(R.string.str_51st);
			break;
		case 52:
			str = getString(R.string.str_52nd);
			break;
		case 53:
			str = getString(R.string.str_53rd);
			break;
		case 54:
			str = getString(R.string.str_54th);
			break;
		case 55:
			str = getString(R.string.str_55th);
			break;
		case 56:
			str = getString(R.string.str_56th);
			break;
		case 57:
			str = getString(R.string.str_57th);
			break;
		case 58:
			str = getString(R.string.str_58th);
			break;
		case 59:
			str = getString(R.string.str_59th);
			break;
		case 60:
			str = getString(R.string.str_60th);
			break;
		default:
			break;
		}

		return str;
	}

	/**
	 * Only an unmounted or removed storage ends playback with an error dialog. The other
	 * registered media actions are received and ignored.
	 */
	private BroadcastReceiver m_StorageStateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_REMOVED)) {
				onErrorAppeared(VideoPlayerError.EXCEPTION_ERROR);
			}
		}
	};
}
