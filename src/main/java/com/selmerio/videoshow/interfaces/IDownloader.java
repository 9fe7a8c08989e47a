/*
 * Receives the result of looking up the video source of a page URI: an error code and the video
 * info.
 */
package com.selmerio.videoshow.interfaces;

import com.selmerio.videoshow.sns.VideoInfo;

public interface IDownloader
{
	void notifyGetVideoSource(String strPageUri, int errCode, VideoInfo vif);
}
