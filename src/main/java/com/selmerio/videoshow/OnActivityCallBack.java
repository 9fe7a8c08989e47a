package com.selmerio.videoshow;

/**
 * 连接VideoPlayer与VideoShow的接口
 */
interface OnActivityCallBack {
	/**
	 * 播放结束
	 */
	void onFinishPlayback();

	/**
	 * 播放出错
	 */
	void onErrorAppeared(VideoPlayer.VideoPlayerError error);

	/**
	 * 播放中缓冲
	 * 
	 * @param percent
	 */
	void onBufferingback(int percent);

	/**
	 * VideoView初始化
	 */
	void onSetVideoViewLayout();
	
	/**
	 * 视频载入完成
	 */
	void onPreparedPlayback();
	
	/**
	 * 视频播放完成
	 */
	void onCompletePlayback();
}
